package app.ui;

import android.content.pm.ActivityInfo;

import ly.lsat.subscriber.ChannelsActivity;

/**
 * Type 0 closes the channels screen and 1 closes the player dialog. 2, 3 and 4 set the screen to
 * landscape, portrait or sensor rotation.
 */
public final class ChannelMenuAction implements Runnable {
    public final ChannelsActivity host;
    public final int type;

    public ChannelMenuAction(ChannelsActivity host, int type) {
        this.host = host;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                host.finish();
                break;
            case 1:
                // The dismiss listener releases the player and restores the orientation.
                if (host.dialog != null) host.dialog.dismiss();
                break;
            case 2:
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }
}
