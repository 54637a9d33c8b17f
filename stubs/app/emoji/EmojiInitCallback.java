// Bare declaration for emoji2's EmojiCompat.MetadataRepoLoaderCallback (app.form.ActionRunnable case 3, which no job reaches).
package app.emoji;

public interface EmojiInitCallback {
    void onFailure(Throwable throwable);
}
