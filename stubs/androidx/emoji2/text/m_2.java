// Bare declaration for emoji2's obfuscated font-request metadata loader (lock j, executor l), named by app.form.ActionRunnable case 3, which no job reaches.
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public class m_2 implements h_2 {
    public final Object j = new Object();
    public Executor l;

    @Override
    public void a(j_2 callback) {
    }
}
