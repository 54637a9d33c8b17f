package app.form;

/**
 * The app-update policy from update.php: a build whose version code is under hardLimit must update,
 * one under softLimit is offered the update, and url is where the update is.
 */
public final class PolicyInfo {
    public int hardLimit;
    public int softLimit;
    public String url;
}
