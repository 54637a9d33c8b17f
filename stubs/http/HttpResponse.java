// Bare declaration for Media3's MediaPeriodId (app.ui.DispatchRunnable default branch, which no job reaches).
package http;

public class HttpResponse {
}
