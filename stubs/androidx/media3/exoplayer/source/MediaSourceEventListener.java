// Bare declaration for Media3's MediaSourceEventListener (app.ui.DispatchRunnable default branch, which no job reaches).
package androidx.media3.exoplayer.source;

import java.io.IOException;

import http.RequestData;
import http.RequestState;

public interface MediaSourceEventListener {
    void onLoadError(Integer windowIndex, MediaSource.MediaPeriodId mediaPeriodId, RequestData loadEvent,
            RequestState mediaLoadData, IOException error, boolean wasCanceled);
}
