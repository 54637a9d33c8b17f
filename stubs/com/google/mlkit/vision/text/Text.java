// Stand-in for ML Kit's Text (a text recognition result); the ML Kit library cannot be had here.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    /** All recognised text, lines separated by "\n"; "" when nothing was recognised. */
    public String getText() {
        return text;
    }
}
