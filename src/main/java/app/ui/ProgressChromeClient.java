/*
 * Mirrors a WebView's page load progress on a ProgressBar.
 */
package app.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class ProgressChromeClient extends WebChromeClient {
    public final ProgressBar progressBar;

    public ProgressChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        ProgressBar progressBar = this.progressBar;
        progressBar.setProgress(progress);
        // At 100 the bar becomes INVISIBLE (4) and keeps its space; below 100 it is VISIBLE (0).
        progressBar.setVisibility(progress >= 100 ? 4 : 0);
    }
}
