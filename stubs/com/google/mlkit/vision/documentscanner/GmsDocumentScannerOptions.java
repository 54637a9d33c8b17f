// Stand-in for ML Kit's GmsDocumentScannerOptions (play-services-mlkit-document-scanner is not
// served). The constant values are this stand-in's own: RESULT_FORMAT_JPEG = 101,
// SCANNER_MODE_FULL = 1, SCANNER_MODE_BASE = 2.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;
    public static final int SCANNER_MODE_BASE = 2;

    private GmsDocumentScannerOptions() {
    }

    public static final class Builder {
        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            if (pageLimit < 1) throw new IllegalArgumentException("pageLimit must be at least 1");
            return this;
        }

        public Builder setResultFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder setScannerMode(int mode) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions();
        }
    }
}
