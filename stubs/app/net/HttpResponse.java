// Bare declaration for Media3's MediaPeriodId as MediaPeriodQueueTracker holds it (app.form.ActionRunnable case 1, which no job reaches).
package app.net;

public class HttpResponse {
}
