// Stand-in for Media3's C constants (androidx.media3 cannot run here): the ones the app uses. They
// equal android.media.AudioAttributes.USAGE_MEDIA and CONTENT_TYPE_MOVIE.
package androidx.media3.common;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;

    private C() {
    }
}
