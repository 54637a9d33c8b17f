package prompt;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;

/** The biometric prompt's builder; callers add the subtitle and the allowed authenticators. */
public final class PromptBuilders {
    private PromptBuilders() {
    }

    public static BiometricPrompt.Builder createBuilder(Activity activity) {
        return new BiometricPrompt.Builder(activity);
    }

    public static BiometricPrompt.Builder prepareBuilder(BiometricPrompt.Builder builder) {
        return builder.setTitle("سنا");
    }
}
