package options;

import android.app.Dialog;

import java.util.function.IntConsumer;

/** A row of an options dialog: closes the dialog, then reports the row's index. */
public final class OptionPickAction implements Runnable {
    public final Dialog dialog;
    public final IntConsumer onSelected;
    public final int index;

    public OptionPickAction(Dialog dialog, IntConsumer onSelected, int index) {
        this.dialog = dialog;
        this.onSelected = onSelected;
        this.index = index;
    }

    @Override
    public void run() {
        dialog.dismiss();
        onSelected.accept(index);
    }
}
