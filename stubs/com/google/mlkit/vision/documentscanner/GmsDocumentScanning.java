// Stand-in for ML Kit's GmsDocumentScanning entry point (the document scanner library is not
// served and its scanner is a Play services activity); see GmsDocumentScanner.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        if (options == null) throw new NullPointerException("options");
        return new GmsDocumentScanner();
    }
}
