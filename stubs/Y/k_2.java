// Bare declaration for Media3's obfuscated PlayerId (its LogSessionId holder b), named by app.ui.DealTask's default branch, which no job reaches.
package Y;

public class k_2 {
    public L2.b_2 b;
}
