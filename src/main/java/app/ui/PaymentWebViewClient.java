package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ly.lsat.subscriber.PaymentActivity;

/**
 * Keeps the checkout WebView on https ezonepay.ly and its subdomains. Any navigation elsewhere,
 * including the return link to the app, is not loaded; the order status is checked instead.
 */
public final class PaymentWebViewClient extends WebViewClient {
    public final PaymentActivity activity;
    public final TextView hostLabel;

    public PaymentWebViewClient(PaymentActivity activity, TextView hostLabel) {
        this.activity = activity;
        this.hostLabel = hostLabel;
    }

    // The same rule openCheckout applies to the first URL.
    public static boolean isCheckoutHost(Uri uri) {
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null && (host.equals("ezonepay.ly") || host.endsWith(".ezonepay.ly")) && uri.getUserInfo() == null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (isCheckoutHost(request.getUrl())) return false;
        // Posted rather than run here, because checkStatus destroys this WebView.
        activity.mainHandler.post(new PaymentActionTask(activity, 0));
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        hostLabel.setText(Uri.parse(url).getHost());
    }
}
