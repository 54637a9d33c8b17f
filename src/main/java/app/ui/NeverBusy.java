package app.ui;

/** The busy check a screen has before it sets its own: never busy. */
public final class NeverBusy implements BusyCheck {
    @Override
    public boolean isBusy() {
        return false;
    }
}
