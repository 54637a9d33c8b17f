/*
 * Checked exception holding a numeric code, a safeToDiscard flag and detail text that defaults to
 * empty.
 */
package app.ui;

public final class ServiceException extends Exception {
    public boolean safeToDiscard;
    public String detail = "";
    public final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }
}
