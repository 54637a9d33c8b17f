// Bare declaration for Media3's obfuscated DefaultAnalyticsCollector (its listener set l), named by app.ui.DealTask's default branch, which no job reaches.
package Y;

public class e {
    public Listeners l;

    public interface Listeners {
        void a(i_2 session);
    }
}
