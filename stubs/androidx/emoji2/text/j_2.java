// Bare declaration for emoji2's obfuscated loader callback, named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import app.emoji.EmojiInitCallback;

public class j_2 {
    public j_2(EmojiInitCallback callback, ThreadPoolExecutor executor) {
    }
}
