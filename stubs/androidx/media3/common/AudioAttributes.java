// Stand-in for Media3's AudioAttributes (androidx.media3 cannot run here). Nothing plays sound, so
// the usage and content type set on the builder have no effect.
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
