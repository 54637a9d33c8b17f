// Stand-in for ML Kit's TextRecognizer, which cannot run here (its model is native code or a Play
// services module). process() completes, off the calling thread, with the text that travels with
// the image (see InputImage); a Text with "" means nothing was recognised.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TextRecognizer {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        if (image == null) return Tasks.forException(new NullPointerException("image"));
        return Tasks.call(WORKER, () -> new Text(image.getCarriedText()));
    }
}
