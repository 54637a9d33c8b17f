package callbacks;

import app.ui.Validator;

/** The busy check a screen has before it sets its own: never busy. */
public final class ListenerFactoryImpl implements Validator {
    public final int id;

    public ListenerFactoryImpl(int id) {
        this.id = id;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
