// Bare declaration for Media3's obfuscated ExoPlayerImpl (its analytics collector s), named by app.ui.DealTask's default branch, which no job reaches.
package X;

public class E_2 {
    public Y.e s;
}
