// Bare declaration for Media3's obfuscated PlayerId.LogSessionIdApi31 holder (its id h), named by app.ui.DealTask's default branch, which no job reaches.
package L2;

public class b_2 {
    public Object h;
}
