// Bare declaration for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader, named by app.form.ActionRunnable case 3, which no job reaches.
// LoadCallback stands for the anonymous callback that its doLoad hands the metadata loader.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

public class EmojiCompatInitializer {
    public static class BackgroundDefaultLoader {
        public Context mContext;

        public static class LoadCallback extends EmojiCompat.MetadataRepoLoaderCallback {
            public LoadCallback(EmojiCompat.MetadataRepoLoaderCallback loaderCallback, ThreadPoolExecutor executor) {
            }

            @Override
            public void onFailed(Throwable throwable) {
            }
        }
    }
}
