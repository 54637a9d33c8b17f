package app.ui;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import ly.lsat.subscriber.ChannelsActivity;

/**
 * Type 1 reloads the stream after a playback error: hides the retry control, shows the buffering
 * text again and restarts host's player on the same uri.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final ChannelsActivity host;
    public final TextView retryControl;
    public final TextView bufferingText;
    public final Uri uri;
    public final int type;

    public RetryClickListener(ChannelsActivity host, TextView retryControl, TextView bufferingText, Uri uri, int type) {
        this.host = host;
        this.retryControl = retryControl;
        this.bufferingText = bufferingText;
        this.uri = uri;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        retryControl.setVisibility(View.GONE);
        bufferingText.setVisibility(View.VISIBLE);
        host.player.setMediaItem(MediaItem.fromUri(uri));
        host.player.prepare();
        host.player.play();
    }
}
