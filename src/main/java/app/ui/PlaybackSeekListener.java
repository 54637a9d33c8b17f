/*
 * Maps user drags of a 0 to 100 seek bar to the channels screen's volume, then runs a task to
 * apply it. Progress changes made in code are ignored.
 */
package app.ui;

import android.widget.SeekBar;

import app.runtime.ActionTask;

import ly.lsat.subscriber.ChannelsActivity;

public final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ChannelsActivity activity;
    public final ActionTask onChange;

    public PlaybackSeekListener(ChannelsActivity channels, ActionTask actionTask) {
        this.activity = channels;
        this.onChange = actionTask;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skipping changes made in code stops progress set by the program from feeding back into
        // the volume.
        if (fromUser) {
            ChannelsActivity channels = this.activity;

            // For example, progress 35 gives volume 0.35.
            float percent = progress / 100.0f;
            channels.volume = percent;

            // Remember the last non-zero level
            if (progress > 0) {
                // Dragging to 0 keeps lastVolume, so the mute toggle in ActionClickListener can still
                // restore the old level.
                channels.lastVolume = percent;
            }

            this.onChange.run();
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
