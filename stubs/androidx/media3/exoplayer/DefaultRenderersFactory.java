// Stand-in for Media3's DefaultRenderersFactory (androidx.media3 cannot run here). Nothing is
// decoded, so the decoder-fallback setting has no effect.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
        if (context == null) throw new NullPointerException("context");
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        return this;
    }
}
