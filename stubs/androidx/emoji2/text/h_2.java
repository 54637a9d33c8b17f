// Bare declaration for emoji2's obfuscated metadata-repo loader interface, named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

public interface h_2 {
    void a(j_2 callback);
}
