// Bare declaration for Media3's obfuscated Log/Assertions utility (B = Log.w, i = checkState), named by app.ui.DealTask's default branch, which no job reaches.
package S;

public final class a_2 {
    public static void B(String tag, String message) {
    }

    public static void i(boolean expression) {
    }
}
