package app.ui;

/**
 * Reports whether the screen is busy with a request, so that a tap is ignored.
 */
public interface BusyCheck {
  boolean isBusy();
}
