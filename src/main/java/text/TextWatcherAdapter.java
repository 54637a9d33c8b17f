/*
 * Reacts only after an edit, since the other two callbacks do nothing. id decides how target is
 * cast and refreshed, so an id paired with the wrong kind of target throws ClassCastException at
 * the first keystroke.
 */
package text;

import android.text.Editable;
import android.text.TextWatcher;

import ly.lsat.subscriber.DirectoryActivity;
import ly.lsat.subscriber.FootballActivity;

/** Re-filters a list after each edit: 1 the directory, 2 the matches, 3 any Runnable filter. */
public final class TextWatcherAdapter implements TextWatcher {
    public final int id;
    public final Object target;

    public TextWatcherAdapter(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (id) {
            case 1:
                ((DirectoryActivity) target).renderResults();
                return;
            case 2:
                FootballActivity football = (FootballActivity) target;
                // Sets maxDisplayed back to 60 before renderMatches, whatever value it had before
                // this edit.
                football.maxDisplayed = 60;
                football.renderMatches();
                return;
            // Every id other than 1 and 2, not just 3, treats target as a Runnable.
            default:
                ((Runnable) target).run();
        }
    }
}
