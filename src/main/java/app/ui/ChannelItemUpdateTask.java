package app.ui;

import selection.SelectionState;

/** Stores the value on the item, then runs one of the helper's deferred updates with it. */
public final class ChannelItemUpdateTask implements Runnable {
    /** 0 = update backgrounds, otherwise update tints. */
    public final int mode;

    public final ThemeLayoutHelper loader;
    public final SelectionState item;
    public final int value;

    public ChannelItemUpdateTask(ThemeLayoutHelper loader, SelectionState item, int value, int mode) {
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
                item.selected = value;
                loader.updateSelectionBackgrounds(item);
                break;
            default:
                item.selected = value;
                loader.updateSelectionTints(item);
                break;
        }
    }
}
