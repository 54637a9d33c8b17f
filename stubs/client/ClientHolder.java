// Bare declaration for Media3's MediaSourceEventListener dispatch owner (app.ui.DispatchRunnable default branch, which no job reaches).
package client;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

public class ClientHolder {
    public Client client;

    public static class Client {
        public MediaSourceEventListener manager;
    }
}
