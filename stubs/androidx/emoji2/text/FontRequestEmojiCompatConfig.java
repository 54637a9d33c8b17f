// Bare declaration for emoji2's FontRequestEmojiCompatConfig (its metadata loader, lock and executor), named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public class FontRequestEmojiCompatConfig {
    public EmojiCompat.MetadataRepoLoader mMetadataLoader;

    public static class FontRequestMetadataLoader implements EmojiCompat.MetadataRepoLoader {
        public final Object mLock = new Object();
        public Executor mExecutor;

        @Override
        public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
        }
    }
}
