/*
 * Loads an Arabic font family from the app's "fonts" asset folder as a regular/bold/heavy triple,
 * and makes JSON calls over HTTPS that return a parsed object or throw. callApi turns an action
 * name into an endpoint and hands off to requestJson. requestJson sends a JSON body when one is
 * given, reads at most 1 MiB of the reply, and turns a non-2xx status or a false "ok" flag into a
 * ServiceException. loadFonts relies on findTypeface to match asset file names by family and
 * weight suffix. startPaymentActivity opens the payment screen with a dealer flag, and loadedFonts
 * is a shared static slot that nothing here writes.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONObject;

public abstract class ApiUtils {
  /**
   * Families are in priority order: loadFonts returns the first one that has a regular weight, so
   * earlier entries win.
   */
  public static final String[] fontFamilies =
      new String[] {
        "Dubai",
        "IBMPlexSansArabic",
        "Tajawal",
        "Cairo",
        "Almarai",
        "NotoKufiArabic",
        "NotoSansArabic"
      };
  public static Typeface[] loadedFonts;

  /**
   * Returns {regular, bold, heavy}, or null when the assets can't be listed, the folder is empty,
   * or no family has a regular file. Example: with only "Cairo-Regular.ttf" and "Cairo-Bold.ttf",
   * bold matches none of Medium/SemiBold/DemiBold and heavy finds Bold, so bold takes the heavy
   * face and the result is {Regular, Bold, Bold}.
   */
  public static Typeface[] loadFonts(Activity activity) {
    String[] assetFiles;

    try {
      assetFiles = activity.getAssets().list("fonts");
    } catch (Exception exception) {
      return null;
    }

    if ((assetFiles == null) || (assetFiles.length == 0)) {
      return null;
    }

    for (String family : ApiUtils.fontFamilies) {
      Typeface regular = ApiUtils.findTypeface(activity, assetFiles, family, "Regular", "Book", "Normal");

      if (regular == null) continue;

      Typeface bold = ApiUtils.findTypeface(activity, assetFiles, family, "Medium", "SemiBold", "DemiBold");
      // SemiBold is tried by both lookups, so a family whose only heavier file is SemiBold uses it
      // for both bold and heavy.
      Typeface heavy = ApiUtils.findTypeface(activity, assetFiles, family, "Bold", "SemiBold", "ExtraBold");

      if (bold == null) {
        bold = (heavy == null) ? regular : heavy;
      }

      // With no heavy file, a synthetic bold style of the chosen bold face fills the slot so it is
      // never null.
      if (heavy == null) {
        heavy = Typeface.create(bold, Typeface.BOLD);
      }

      return new Typeface[]{regular, bold, heavy};
    }

    return null;
  }

  public static JSONObject callApi(String action, JSONObject input, String bearerToken) {
    return ApiUtils.requestJson("https://card.provider.example/mobile/api.php?action=" + action, input, bearerToken);
  }

  /**
   * Suffixes are tried in order, each against every asset, so the first suffix that exists wins
   * whatever the asset order. Matching ignores case and needs the name to start with
   * "Family-Suffix." and end in .ttf or .otf: "cairo-regular.ttf" matches Cairo/Regular, but
   * "Cairo-RegularItalic.ttf" does not, because a dot must follow the suffix.
   */
  public static Typeface findTypeface(
      Activity activity, String[] assetFiles, String familyName, String... suffixes) {
    for (String suffix : suffixes) {
      for (String assetFile : assetFiles) {
        String file = assetFile.toLowerCase(Locale.ROOT);

        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(familyName).append("-").append(suffix).append(".");

        String candidateName = nameBuilder.toString();

        boolean matchesFamily =
            file.startsWith(candidateName.toLowerCase(Locale.ROOT));
        boolean matchesExtension =
            file.endsWith(".ttf") || file.endsWith(".otf");

        if (!matchesFamily || !matchesExtension) continue;

        // The path uses the asset name as listed, not the lower-cased copy, because asset lookup
        // goes by the exact name; a file that fails to load lets the search go on.
        try {
          return Typeface.createFromAsset(activity.getAssets(), "fonts/" + assetFile);
        } catch (Exception ignored) {
          // Continue searching.
        }
      }
    }

    return null;
  }

  public static void startPaymentActivity(Activity activity, boolean dealer) {
    Intent intent = new Intent(activity, PaymentActivity.class);
    intent.putExtra("dealer", dealer);

    activity.startActivity(intent);
  }

  /**
   * Uses POST with a UTF-8 JSON body when jsonBody is non-null, and otherwise the connection's
   * default method. Any failure, including the ServiceException thrown here, goes out unchanged
   * through sneakyThrow, and the connection is disconnected in every case.
   */
  public static JSONObject requestJson(
      String endpoint,
      JSONObject jsonBody,
      String bearer) {
    HttpsURLConnection connection = null;

    try {
      connection =
          (HttpsURLConnection) new URL(endpoint).openConnection();

      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(40_000);
      // A 3xx reply is not followed: its body is read and then fails either JSON parsing or the
      // 2xx check below.
      connection.setInstanceFollowRedirects(false);

      connection.setRequestProperty("Accept", "application/json");

      if (bearer != null) {
        connection.setRequestProperty(
            "Authorization",
            "Bearer " + bearer);
      }

      if (jsonBody != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=UTF-8");

        try (OutputStream out = connection.getOutputStream()) {
          out.write(
              jsonBody.toString()
                  .getBytes(StandardCharsets.UTF_8));
        }
      }

      int status = connection.getResponseCode();

      // A status of 400 or above carries its body on the error stream, which can be null; the next
      // check handles that.
      InputStream input =
          status >= 400
              ? connection.getErrorStream()
              : connection.getInputStream();

      if (input == null) {
        throw new ServiceException(
            status,
            "تعذر الاتصال بالخدمة.");
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      try (InputStream stream = input) {
        byte[] part = new byte[4096];
        int length;

        while ((length = stream.read(part)) != -1) {
          // The cap is checked before each write. With 1,048,000 bytes buffered, a 4096-byte chunk
          // would make 1,052,096, so reading stops with status 0 instead of growing further.
          if (buffer.size() + length > 1_048_576) {
            throw new ServiceException(0, "استجابة غير متوقعة من الخدمة.");
          }

          buffer.write(part, 0, length);
        }
      }

      JSONObject result = new JSONObject(
          buffer.toString(StandardCharsets.UTF_8.name()));

      // Even a 2xx reply is rejected unless its JSON has ok set to true. The exception carries the
      // server's message, or a default, plus safeToDiscard and reason.
      if ((status < 200) || (status >= 300) || !result.optBoolean("ok")) {
        ServiceException exception = new ServiceException(
            status,
            result.optString("message", "تعذر إكمال الطلب."));

        exception.safeToDiscard =
            result.optBoolean("safeToDiscard");

        exception.detail =
            result.optString("reason");

        throw exception;
      }

      return result;
    } catch (Throwable throwable) {
      throw ApiUtils.<RuntimeException>sneakyThrow(throwable);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
    // return type only lets callers write "throw".
    throw (T) thrown;
  }
}
