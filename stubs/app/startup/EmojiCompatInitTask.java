// Bare declaration for emoji2's EmojiCompatInitializer loader (app.form.ActionRunnable case 3, which no job reaches).
package app.startup;

import android.content.Context;

public class EmojiCompatInitTask {
    public Context context;
}
