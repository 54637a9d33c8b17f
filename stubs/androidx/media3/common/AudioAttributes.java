// Stand-in for Media3's AudioAttributes (androidx.media3 cannot run here). Values are the C.USAGE_*
// and C.AUDIO_CONTENT_TYPE_* constants; the defaults are usage MEDIA and content type 0 (unknown).
package androidx.media3.common;

public final class AudioAttributes {
    private AudioAttributes() {
    }

    public static final class Builder {
        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
