// Bare declaration for Media3's MediaSourceEventListener.onLoadError receiver (app.ui.DispatchRunnable default branch, which no job reaches); not app.core.ProductState.
package product;

import java.io.IOException;

import http.HttpResponse;
import http.RequestData;
import http.RequestState;

public interface ProductState {
    void handleError(Integer windowIndex, HttpResponse mediaPeriodId, RequestData loadEvent,
            RequestState mediaLoadData, IOException error, boolean wasCanceled);
}
