// Stand-in for ML Kit's GmsDocumentScanner, whose scanner screen lives in Google Play services and
// cannot run here. getStartScanIntent gives the IntentSender of an immutable PendingIntent for an
// ACTION_SCAN_DOCUMENT Intent that carries the options as extras (EXTRA_*). Whoever plays the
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
    public static final String ACTION_SCAN_DOCUMENT = "com.google.mlkit.vision.documentscanner.SCAN";
    public static final String EXTRA_PAGE_LIMIT = "page_limit";
    public static final String EXTRA_GALLERY_IMPORT_ALLOWED = "gallery_import_allowed";
    public static final String EXTRA_RESULT_FORMATS = "result_formats";
    public static final String EXTRA_SCANNER_MODE = "scanner_mode";

    private static final AtomicInteger REQUEST_CODES = new AtomicInteger();

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN_DOCUMENT)
                .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
                .putExtra(EXTRA_GALLERY_IMPORT_ALLOWED, options.galleryImportAllowed)
                .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats.clone())
                .putExtra(EXTRA_SCANNER_MODE, options.scannerMode);
        // A fresh request code per scan, so an earlier PendingIntent is never handed back.
        PendingIntent pending = PendingIntent.getActivity(activity, REQUEST_CODES.incrementAndGet(),
                scan, PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) {
            return Tasks.forException(new IllegalStateException("Failed to create IntentSender"));
        }
        return Tasks.forResult(pending.getIntentSender());
    }
}
