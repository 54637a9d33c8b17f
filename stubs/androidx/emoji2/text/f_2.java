// Bare declaration for an obfuscated emoji2 config class (its loader field b), named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

public class f_2 {
    public Object b;
}
