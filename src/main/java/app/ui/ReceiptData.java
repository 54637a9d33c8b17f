package app.ui;

/**
 * What one receipt shows. The producers fill the fields and ReceiptActivity.launch sends each one
 * as an extra; a null field adds no row.
 */
public final class ReceiptData {
    /** Activation wins over renewal in every title; neither means a top-up receipt. */
    public boolean activation;
    public boolean renewal;
    public String card;
    public String distributor;
    public String amount;
    public String date;
    public String expiry;
    public String balanceAfter;
    public String name;
    public String reference;
    public String note;
}
