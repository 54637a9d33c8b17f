package legacy;

import android.hardware.biometrics.BiometricPrompt;

/** API 29: the screen lock is offered beside the biometric in the prompt. */
public final class LegacyPromptCalls {
    private LegacyPromptCalls() {
    }

    @SuppressWarnings("deprecation")
    public static void allowDeviceCredential(BiometricPrompt.Builder builder) {
        builder.setDeviceCredentialAllowed(true);
    }
}
