package page;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * The views of one page, as ThemeLayoutHelper.createSheet builds them: root holds the header sheet,
 * the progress bar, the scroll view around content, and the footer.
 */
public final class PageSheet {
    public LinearLayout root;
    public LinearLayout sheet;
    public ProgressBar progressBar;
    public ScrollView scroll;
    public LinearLayout content;
    public LinearLayout footer;

    public PageSheet(int kind) {
    }
}
