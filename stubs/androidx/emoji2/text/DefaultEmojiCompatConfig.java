// Bare declaration for emoji2's DefaultEmojiCompatConfig, named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

import android.content.Context;

public final class DefaultEmojiCompatConfig {
    public static FontRequestEmojiCompatConfig create(Context context) {
        return null;
    }
}
