// Bare declaration for Media3's MediaLoadData (app.ui.DispatchRunnable default branch, which no job reaches).
package http;

public class RequestState {
}
