// Bare declaration for Media3's LoadEventInfo (app.ui.DispatchRunnable default branch, which no job reaches).
package http;

public class RequestData {
}
