// Stand-in for ML Kit's GmsDocumentScanner, whose scanner screen lives in Google Play services and
// cannot run here. getStartScanIntent gives the IntentSender of an immutable PendingIntent for a
// plain Intent. Whoever plays the
// device's scanner (a test) finishes that request with an Intent whose
// GmsDocumentScanningResult.EXTRA_PAGE_IMAGE_URIS holds the page image Uris.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class GmsDocumentScanner {
    private static final AtomicInteger REQUEST_CODES = new AtomicInteger();

    GmsDocumentScanner() {
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent();
        // A fresh request code per scan, so an earlier PendingIntent is never handed back.
        PendingIntent pending = PendingIntent.getActivity(activity, REQUEST_CODES.incrementAndGet(),
                scan, PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) {
            return Tasks.forException(new IllegalStateException("Failed to create IntentSender"));
        }
        return Tasks.forResult(pending.getIntentSender());
    }
}
