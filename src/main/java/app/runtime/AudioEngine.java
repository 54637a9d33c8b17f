/*
 * Holds a context, a replaceable output sink, a load callback and a mute flag. The constructor
 * fixes ChoiceCallback.DEFAULT and the START and END modes.
 */
package app.runtime;

import android.content.Context;

import app.load.LoadCallback;
import app.media.AudioConfig;

public final class AudioEngine {

    public final Context context;
    public AudioConfig outputSink;
    public LoadCallback callback;
    public final ChoiceCallback config;
    public final Mode modeStart;
    public final Mode modeEnd;
    public boolean muted;

    public AudioEngine(Context context) {
        this.context = context;
        this.config = ChoiceCallback.DEFAULT;
        this.modeStart = Mode.START;
        this.modeEnd = Mode.END;
    }
}
