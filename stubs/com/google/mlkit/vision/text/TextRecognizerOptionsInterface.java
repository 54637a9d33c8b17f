// Stand-in for ML Kit's TextRecognizerOptionsInterface (the ML Kit text recognition library cannot
// be had here): what TextRecognition.getClient accepts.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
