/*
 * Prompt callback that sets BiometricLock.lockSuspended before running the supplied action, so the
 * flag is already set when the action runs. Failures and errors keep the superclass's empty
 * default handlers.
 */
package app.ui;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final Runnable onSuccess;

    public BiometricAuthCallback(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
        BiometricLock.lockSuspended = true;
        this.onSuccess.run();
    }
}
