package selection;

import android.view.View;

import java.util.ArrayList;

/** The rows of an option grid or radio list, and the index of the selected one. */
public final class SelectionState {
    public int selected;
    public final ArrayList<View> items = new ArrayList<>();
}
