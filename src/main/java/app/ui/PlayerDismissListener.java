package app.ui;

import android.content.DialogInterface;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import ly.lsat.subscriber.ChannelsActivity;

/**
 * Releases the dialog's player and restores the orientation recorded in host.savedOrientation when the
 * player dialog closes.
 */
public final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    public final ChannelsActivity host;
    public final PlayerView playerView;

    public PlayerDismissListener(ChannelsActivity host, PlayerView playerView) {
        this.host = host;
        this.playerView = playerView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Player player = playerView.getPlayer();
        playerView.setPlayer(null);
        if (player != null) player.release();
        // The dismiss arrives posted, so a newer player dialog may already own host's fields.
        if (host.player == player) host.player = null;
        if (host.dialog == dialog) {
            host.setRequestedOrientation(host.savedOrientation);
            host.dialog = null;
        }
    }
}
