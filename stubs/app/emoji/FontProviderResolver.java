// Bare declaration for emoji2's DefaultEmojiCompatConfig font-provider lookup (app.form.ActionRunnable case 3, which no job reaches).
package app.emoji;

import android.content.Context;

public final class FontProviderResolver {
    public static androidx.emoji2.text.f_2 resolve(Context context) {
        return null;
    }
}
