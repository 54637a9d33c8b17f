package app.ui;

/**
 * Reports whether a value passes one check.
 */
public interface Validator {
  boolean isValid();
}
