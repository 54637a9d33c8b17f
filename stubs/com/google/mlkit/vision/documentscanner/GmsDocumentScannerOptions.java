// Stand-in for ML Kit's GmsDocumentScannerOptions (play-services-mlkit-document-scanner is not
// served). The constant values are this stand-in's own: RESULT_FORMAT_JPEG = 101,
// SCANNER_MODE_FULL = 1, SCANNER_MODE_BASE = 2.
package com.google.mlkit.vision.documentscanner;

import java.util.Arrays;

public final class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;
    public static final int SCANNER_MODE_BASE = 2;

    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;
    final int scannerMode;

    GmsDocumentScannerOptions(Builder b) {
        this.galleryImportAllowed = b.galleryImportAllowed;
        this.pageLimit = b.pageLimit;
        this.resultFormats = b.resultFormats;
        this.scannerMode = b.scannerMode;
    }

    public static final class Builder {
        private boolean galleryImportAllowed;
        private int pageLimit = Integer.MAX_VALUE;
        private int[] resultFormats = {RESULT_FORMAT_JPEG};
        private int scannerMode = SCANNER_MODE_FULL;

        public Builder setGalleryImportAllowed(boolean allowed) {
            this.galleryImportAllowed = allowed;
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            if (pageLimit < 1) throw new IllegalArgumentException("pageLimit must be at least 1");
            this.pageLimit = pageLimit;
            return this;
        }

        public Builder setResultFormats(int format, int... moreFormats) {
            int[] all = Arrays.copyOf(new int[] {format}, 1 + moreFormats.length);
            System.arraycopy(moreFormats, 0, all, 1, moreFormats.length);
            this.resultFormats = all;
            return this;
        }

        public Builder setScannerMode(int mode) {
            this.scannerMode = mode;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
