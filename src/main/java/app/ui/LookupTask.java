package app.ui;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity;

import java.util.Arrays;

import ly.lsat.subscriber.DealerActivity;

import T1.e3;

import U1.N5;
import U1.O5;
import U1.s0;
import U1.v6;

import org.json.JSONObject;

/**
 * Runs one of three dealer lookups picked by mode: 0 looks up a card number, 1 looks up a phone
 * number, and any other value launches the document scanner.
 */
public final class LookupTask implements Runnable {
  public final int mode;
  public final DealerActivity dealer;
  public final E2.F input;

  public LookupTask(DealerActivity dealer, E2.F input, int mode) {
    this.mode = mode;
    this.dealer = dealer;
    this.input = input;
  }

  public final void run() {
    E2.F input = this.input;
    DealerActivity dealer = this.dealer;
    switch (mode) {
      case 0:
        int defaultCode = DealerActivity.DEFAULT_CODE;

        try {
          // Building the JSON body can throw, and so can request. Any failure ends in the
          // card-number message instead of escaping run.
          dealer.request(
              "lookup",
              new JSONObject().put("card", input.j()),
              new DealerResponseHandler(dealer, 9));
        } catch (Exception e) {
          dealer.showMessage("راجع رقم الكرت.");
        }
        return;
      case 1:
        int defaultCode2 = DealerActivity.DEFAULT_CODE;

        // Digits are normalized before matching so the regex sees 0-9, and trim drops surrounding
        // spaces.
        String phone = DealerActivity.normalizeDigits(input.j().trim());

        // Accepts 9 followed by eight digits, with an optional leading 0. Both "0912345678" and
        // "912345678" pass, and the number is sent exactly as typed.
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
        // While the dealer screen is busy the scan request is ignored, so a second tap cannot open
        // a second scanner.
        if (!dealer.busy) {
          // The field is kept so the scan result can be written back into it.
          dealer.cardField = input;
          DealerResponseHandler callback = new DealerResponseHandler(dealer, 2);

          // Single page, result format 101, full scanner mode, no gallery import.
          Q2.a_2 optionsBuilder = new Q2.a_2();
          optionsBuilder.a = false;
          optionsBuilder.b = 1;
          int[] resultFormats = Arrays.copyOf(new int[0], 1);
          resultFormats[0] = 101;
          optionsBuilder.c = resultFormats;
          optionsBuilder.d = 3;
          optionsBuilder.e = false;
          optionsBuilder.f = false;
          optionsBuilder.g = false;
          optionsBuilder.h = false;
          R2.b_2 client = new R2.b_2(new Q2.b_2(optionsBuilder));
          // Both clocks are taken once and passed to every client.a report below, so each outcome
          // is logged against the same start.
          long startTimeMillis = SystemClock.elapsedRealtime();
          long startTime = System.currentTimeMillis();
          Context context = dealer.getApplicationContext();

          E2.H_2 eventBuilder = new E2.H_2(2);
          E2.F eventDetails = new E2.F(6, false);
          eventDetails.j = client.i;
          eventBuilder.l = new v6(eventDetails);
          client.j.a(new A0.c(eventBuilder), O5.ON_DEVICE_DOCUMENT_SCANNER_UI_CREATE);

          I2.a_2 scannerError;

          // getSystemService may return null. In that case the RAM check is skipped and the
          // scanner is allowed.
          ActivityManager manager =
              (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          if (manager == null) {
            scannerError = null;
          } else {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            manager.getMemoryInfo(memoryInfo);

            // Converts bytes to GiB by dividing by 1024 three times: 2,147,483,648 bytes gives
            // 2.0.
            float totalRam =
                memoryInfo.totalMem / 1024f / 1024f / 1024f;

            StringBuilder message = new StringBuilder(18);

            message.append("total RAM (GB) = ");
            message.append(totalRam);

            String messageString = message.toString();

            if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
              Log.d("GmsDocumentScannerImpl", messageString);
            }

            // Below 1.7, error code 18 is produced and no scanner is started. The outcome is
            // reported before the task is built.
            if (totalRam < 1.7f) {
              client.a(
                  N5.LOW_MEMORY,
                  startTimeMillis,
                  startTime);

              StringBuilder errorMessage = new StringBuilder(66);
              errorMessage.append(
                  "Device RAM is below the minimal requirement for this feature: 1.7 GB");

              scannerError = new I2.a_2(18, errorMessage.toString());
            } else {
              scannerError = null;
            }
          }

          b2.o_2 internalTask;

          if (scannerError != null) {
            // Errors are returned as a failed task rather than thrown, so the listeners attached
            // at the end handle every outcome.
            internalTask = e3.d(scannerError);
          } else {
            I2.a_2 updateError = null;

            // The static flag limits this setup call to once per process rather than once per
            // scan.
            if (!R2.b_2.l) {
              M2.j_2.b(
                  context,
                  client.h);

              R2.b_2.l = true;
            }

            int gmsVersion = A1.e.a(context);

            StringBuilder message = new StringBuilder(24);

            message.append("gmsVersion=");
            message.append(gmsVersion);

            String messageString = message.toString();

            if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
              Log.d("GmsDocumentScannerImpl", messageString);
            }

            boolean gmsVersionTooOld;

            // Versions below 233900000 count as lacking the scanner, and the package manager is
            // not queried.
            if (gmsVersion < 233900000) {
              gmsVersionTooOld = true;
            } else {
              gmsVersionTooOld = false;
            }

            boolean docScanActivityMissing;

            if (gmsVersionTooOld) {
              docScanActivityMissing = true;
            } else {
              PackageManager packageManager = context.getPackageManager();

              Intent intent = new Intent();

              // Resolving the scan action inside the Play services package shows whether its
              // activity exists. A null component means it does not.
              intent.setPackage("com.google.android.gms");
              intent.setAction(
                  "com.google.android.gms.mlkit.ACTION_SCAN_DOCUMENT");

              ComponentName componentName =
                  intent.resolveActivity(packageManager);

              docScanActivityMissing = componentName == null;

              Boolean isDocScanActivityAvailable =
                  !docScanActivityMissing;

              StringBuilder availabilityMessage = new StringBuilder(28);

              availabilityMessage.append("isDocScanActivityAvailable=");
              availabilityMessage.append(isDocScanActivityAvailable);

              String availabilityMessageString =
                  availabilityMessage.toString();

              if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
                Log.d("GmsDocumentScannerImpl", availabilityMessageString);
              }
            }

            // Both a version that is too old and a missing activity are reported as
            // VERSION_TOO_OLD with code 14.
            if (docScanActivityMissing) {
              client.a(
                  N5.GOOGLE_PLAY_SERVICES_VERSION_TOO_OLD,
                  startTimeMillis,
                  startTime);

              updateError = new I2.a_2(
                  14,
                  "Feature not available in the current version of the Google Play services");
            }

            if (updateError != null) {
              internalTask = e3.d(updateError);
            } else {
              R2.a_2 scannerCallbacks = new R2.a_2();

              scannerCallbacks.attachInterface(
                  scannerCallbacks,
                  "com.google.mlkit.vision.docscan.ui.aidls.IDocumentScannerCallbacks");

              // Intent has no way to carry a binder directly, so the callbacks travel inside a
              // Bundle extra.
              Bundle callbackBundle = new Bundle();

              callbackBundle.putBinder(
                  "bundle_binder_extra_callbacks",
                  scannerCallbacks);

              Intent scanIntent = new Intent(
                  dealer,
                  GmsDocumentScanningDelegateActivity.class);

              scanIntent.putExtra(
                  "boolean_extra_request_uris_in_result_intent",
                  true);

              // Scanner options are gathered in a separate Intent and merged with putExtras.
              // Values from client.g come from the builder above: one page and no gallery import.
              Intent requestIntent = new Intent();

              requestIntent.putParcelableArrayListExtra(
                  "uri_array_extra_initial_image_uris",
                  null);

              requestIntent.putExtra(
                  "int_extra_default_capture_mode",
                  1);

              requestIntent.putExtra(
                  "boolean_extra_flash_mode_change_allowed",
                  true);

              Q2.b_2 options = client.g;

              requestIntent.putExtra(
                  "boolean_extra_gallery_import_allowed",
                  options.a);

              requestIntent.putExtra(
                  "boolean_extra_enable_gallery_import_auto_transform",
                  true);

              requestIntent.putExtra(
                  "int_extra_page_limit_max",
                  options.b);

              requestIntent.putExtra(
                  "boolean_extra_page_edit_listener_enabled",
                  false);

              requestIntent.putExtra(
                  "int_array_extra_result_formats",
                  options.c);

              requestIntent.putExtra(
                  "boolean_extra_enable_all_new_features_by_default",
                  options.d);

              requestIntent.putExtra(
                  "boolean_extra_filter_allowed",
                  options.e);

              requestIntent.putExtra(
                  "boolean_extra_shadow_removal_allowed",
                  options.f);

              requestIntent.putExtra(
                  "boolean_extra_stain_removal_allowed",
                  options.g);

              requestIntent.putExtra(
                  "boolean_extra_enable_compute_hash_for_gallery_image",
                  false);

              requestIntent.putExtra(
                  "boolean_extra_enable_auto_enhancements",
                  options.h);

              requestIntent.putExtra(
                  "string_extra_camera_id",
                  "");

              scanIntent = scanIntent.putExtras(requestIntent);

              // 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION.
              scanIntent.setFlags(1);

              scanIntent.putExtra(
                  "bundle_binder_extra_callbacks",
                  callbackBundle);

              // When running inside the Play services package itself, the intent is pointed at
              // that package's scanning activity.
              if (context.getPackageName().equals(
                  "com.google.android.gms")) {
                scanIntent = GmsDocumentScanningDelegateActivity.i(context, scanIntent);

                scanIntent.setComponent(
                    new ComponentName(
                        "com.google.android.gms",
                        "com.google.android.gms.mlkit.docscan.ui.DocumentScanningActivity"));
              }

              // A static counter gives each PendingIntent its own request code, so a new scan does
              // not get back an earlier PendingIntent with an equal intent.
              int requestCode = R2.b_2.m++;

              ClipData clipData = s0.a;

              boolean explicitIntent =
                  scanIntent.getComponent() != null;

              // The intent must name its component. An implicit intent is refused before any
              // PendingIntent is created.
              if (!explicitIntent) {
                throw new IllegalArgumentException(
                    "Must set component on Intent.");
              }

              if (s0.a(0, 1)) {
                if (s0.a(67108864, 67108864)) {
                  throw new IllegalArgumentException(
                      "Cannot set mutability flags if "
                          + "PendingIntent.FLAG_IMMUTABLE is set.");
                }
              } else if (!s0.a(67108864, 67108864)) {
                throw new IllegalArgumentException(
                    "Must set PendingIntent.FLAG_IMMUTABLE for SDK >= 23 if no parts of intent are mutable.");
              }

              Intent unsafeIntent = new Intent(scanIntent);

              if (!s0.a(67108864, 67108864)) {
                if (unsafeIntent.getPackage() == null) {
                  unsafeIntent.setPackage(
                      unsafeIntent.getComponent().getPackageName());
                }

                if (!s0.a(0, 3) && unsafeIntent.getAction() == null) {
                  unsafeIntent.setAction("");
                }

                if (!s0.a(0, 9) && unsafeIntent.getCategories() == null) {
                  unsafeIntent.addCategory("");
                }

                if (!s0.a(0, 5) && unsafeIntent.getData() == null) {
                  unsafeIntent.setDataAndType(Uri.EMPTY, "*/*");
                }

                if (!s0.a(0, 17) && unsafeIntent.getClipData() == null) {
                  unsafeIntent.setClipData(s0.a);
                }
              }

              // 67108864 is PendingIntent.FLAG_IMMUTABLE, so the wrapped intent cannot be changed
              // by its receiver. A null result becomes code 13.
              PendingIntent pendingIntent =
                  PendingIntent.getActivity(
                      dealer,
                      requestCode,
                      unsafeIntent,
                      67108864);

              if (pendingIntent == null) {
                client.a(
                    N5.UNKNOWN_ERROR,
                    startTimeMillis,
                    startTime);

                internalTask =
                    e3.d(new I2.a_2(
                        13,
                        "Failed to create IntentSender"));
              } else {
                internalTask =
                    e3.e(pendingIntent.getIntentSender());
              }
            }
          }

          // Success and failure both reach the same handler of kind 2, including the early RAM and
          // version errors.
          E2.h_2 successResponse = new E2.h_2(dealer, 11, callback);

          internalTask.d(b2.i_2.a, successResponse);

          AudioTrackSession failureResponse =
              new AudioTrackSession(callback, 1);

          internalTask.b(failureResponse);
        }
        return;
    }
  }
}
