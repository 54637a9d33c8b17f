// Stand-in for ML Kit's GmsDocumentScanningResult (the document scanner library is not served). It
// reads the scanned pages from the result Intent's EXTRA_PAGE_IMAGE_URIS extra (an ArrayList<Uri>,
// one image per page), which is how a test hands in what the device's scanner produced.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GmsDocumentScanningResult {
    public static final String EXTRA_PAGE_IMAGE_URIS = "com.google.mlkit.vision.documentscanner.PAGE_IMAGE_URIS";

    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = Collections.unmodifiableList(pages);
    }

    /** The result carried by the scanner's result Intent, or null when it carries none. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(EXTRA_PAGE_IMAGE_URIS);
        if (uris == null) return null;
        List<Page> pages = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) pages.add(new Page(uri));
        }
        return new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return pages;
    }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
