/*
 * Packs a receiver, four untyped arguments, a flag and a kind selector so that one Runnable class
 * can carry deferred calls of several shapes. run copies the fields into locals and casts them to
 * match kind. If kind and the argument types given to the constructor do not agree, the mismatch
 * only shows up when run executes, as a ClassCastException. Every field is final, so an instance
 * stays as it was built.
 */
package app.ui;

import android.util.Pair;

import java.io.IOException;

import app.form.InputField;
import client.ClientHolder;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import http.RequestData;
import http.RequestState;
import ly.lsat.subscriber.DealerActivity;

import org.json.JSONObject;

/**
 * Kinds 0 and 1 forward to saveTechnician, with kind 1 passing the flag inverted. The default kind
 * unpacks a Pair of status code and response and forwards them with the request data to
 * MediaSourceEventListener.onLoadError.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * The receiver of the call: cast to DealerActivity for kinds 0 and 1, and to ClientHolder for
     * any other kind.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final boolean flag;
    /**
     * Picks the branch in run; every value other than 0 and 1 takes the default branch.
     */
    public final int kind;

    public DispatchRunnable(
            Object owner,
            Object first,
            Object second,
            Object third,
            Object fourth,
            boolean flag,
            int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.flag = flag;
    }

    @Override
    public final void run() {
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Object owner = this.owner;
        switch (kind) {
            case 0: {
                ((DealerActivity) owner).saveTechnician(
                        (JSONObject) first,
                        (InputField) second,
                        (InputField) third,
                        (InputField) fourth, flag);
                return;
            }

            case 1: {
                boolean value = !flag;
                ((DealerActivity) owner).saveTechnician(
                        (JSONObject) first,
                        (InputField) second,
                        (InputField) third,
                        (InputField) fourth, value);
                return;
            }

            default: {
                MediaSourceEventListener manager = ((ClientHolder) owner).client.manager;
                // The Pair fits two onLoadError arguments into the single first slot. Unboxing its
                // Integer throws NullPointerException if that element is null.
                Pair pair = (Pair) first;
                manager.onLoadError(
                        (Integer) pair.first,
                        (MediaSource.MediaPeriodId) pair.second,
                        (RequestData) second,
                        (RequestState) third,
                        (IOException) fourth, flag);
                return;
            }
        }
    }
}
