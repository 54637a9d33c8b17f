// Stand-in for Media3's RenderersFactory (androidx.media3 cannot run here; nothing is rendered, so
// it has no members).
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
