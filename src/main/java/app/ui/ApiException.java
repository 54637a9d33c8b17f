/*
 * Checked exception holding a numeric error code, its message and whether the request is marked
 * retryable.
 */
package app.ui;

public final class ApiException extends Exception {
    public final int code;
    public final boolean retryable;

    public ApiException(int code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }
}
