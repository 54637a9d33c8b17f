/*
 * Starts one of three dealer lookups from an input field. Mode 0 sends the card text as a "lookup"
 * request. Mode 1 normalizes the digits, checks the phone format and sends "lookup-phone". Any
 * other mode opens the ML Kit document scanner to read a card number. Each response handler is
 * built with its own kind number: 9 for card lookup, 11 for phone lookup and 2 for the scan.
 */
package app.ui;

import app.form.InputField;
import app.form.RefreshListener;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

import ly.lsat.subscriber.DealerActivity;

import org.json.JSONObject;

public final class LookupTask implements Runnable {
  public final int mode;
  public final DealerActivity dealer;
  public final InputField input;

  public LookupTask(DealerActivity dealer, InputField input, int mode) {
    this.mode = mode;
    this.dealer = dealer;
    this.input = input;
  }

  public final void run() {
    InputField input = this.input;
    DealerActivity dealer = this.dealer;
    switch (mode) {
      case 0:

        try {
          dealer.request(
              "lookup",
              new JSONObject().put("card", input.text()),
              new DealerResponseHandler(dealer, 9));
        } catch (Exception e) {
          dealer.showMessage("راجع رقم الكرت.");
        }
        return;
      case 1:

        String phone = DealerActivity.normalizeDigits(input.text().trim());

        // Accepts 10 digits with a leading 0, or 9 digits without it, both starting with 9:
        // "0912345678" and "912345678" pass, while "091234567" fails because matches needs the
        // whole string.
        if (!phone.matches("0?9[0-9]{8}")) {
          dealer.ui.showFieldError(input, "اكتب رقم الهاتف كاملًا (09xxxxxxxx).");
          return;
        }

        try {
          dealer.request(
              "lookup-phone",
              new JSONObject().put("phone", phone),
              new DealerResponseHandler(dealer, 11));
        } catch (Exception e) {
          dealer.showMessage("راجع رقم الهاتف.");
        }
        return;
      default:
        // No scan starts while a request is busy. The target field is stored on the activity
        // first, because the listeners only receive the activity, a kind number and the callback.
        if (!dealer.busy) {
          dealer.cardField = input;
          DealerResponseHandler callback = new DealerResponseHandler(dealer, 2);

          // Single page, result format 101, base scanner mode, no gallery import.
          GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
              .setGalleryImportAllowed(false)
              .setPageLimit(1)
              .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
              .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_BASE)
              .build();

          // This only gets the scanner intent: success passes it to RefreshListener and failure
          // goes to ScanFailureListener, and both share one callback.
          GmsDocumentScanning.getClient(options).getStartScanIntent(dealer)
              .addOnSuccessListener(new RefreshListener(dealer, 11, callback))
              .addOnFailureListener(new ScanFailureListener(callback, 1));
        }
        return;
    }
  }
}
