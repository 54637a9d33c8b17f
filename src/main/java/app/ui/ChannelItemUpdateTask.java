package app.ui;

/** Stores the value on the item, then runs one of the helper's deferred updates with it. */
public final class ChannelItemUpdateTask implements Runnable {
    /** 0 = update backgrounds, otherwise update tints. */
    public final int mode;

    public final ThemeLayoutHelper loader;
    public final A3.q_2 item;
    public final int value;

    public ChannelItemUpdateTask(ThemeLayoutHelper loader, A3.q_2 item, int value, int mode) {
        this.mode = mode;
        this.loader = loader;
        this.item = item;
        this.value = value;
    }

    @Override
    public final void run() {
        // Any mode other than 0 selects tints, not only 1. In both branches item.a is assigned
        // before the helper is called.
        switch (mode) {
            case 0:
                item.a = value;
                loader.updateSelectionBackgrounds(item);
                break;
            default:
                item.a = value;
                loader.updateSelectionTints(item);
                break;
        }
    }
}
