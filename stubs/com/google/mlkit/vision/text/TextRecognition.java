// Stand-in for ML Kit's TextRecognition entry point (the ML Kit text recognition library cannot be
// had here); see TextRecognizer.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        if (options == null) throw new NullPointerException("options");
        return new TextRecognizer();
    }
}
