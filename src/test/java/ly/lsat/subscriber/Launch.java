package ly.lsat.subscriber;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app the way the host does (the manifest's launcher activity,
 * CrashLog as the application) with the backend stand-in running, then writes a PNG of the screen
 * to target/ and prints the texts it shows. -Dlaunch.activity=DealerActivity (or another activity of
 * the manifest) and -Dlaunch.extras=key=value,... open another screen. -Dlaunch.login=PHONE,CARD first
 * logs that subscriber in through the app's own screens (welcome, login form), closes the app and
 * launches it again, so the second launch starts from the stored session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host.start();
        String login = System.getProperty("launch.login", "");
        if (!login.isEmpty()) logIn(login.split(",", 2));
        String name = System.getProperty("launch.activity", "MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].matches("true|false")) intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("ly.lsat.subscriber." + name);
        Activity activity = Robolectric.buildActivity(type, intent.setClassName("ly.lsat.subscriber", type.getName())).setup().get();
        Host.waitFor(() -> false);
        File png = new File("target/screen-" + name + ".png");
        Host.screenshot(activity, png);
        System.out.println("Screen written to " + png);
        for (String text : Host.texts(activity)) System.out.println("  " + text);
    }

    /** What a user does: opens the app, picks subscriber login, types phone and card, logs in, closes the app. */
    private static void logIn(String[] phoneAndCard) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ly.lsat.subscriber", MainActivity.class.getName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.click(app.get(), "دخول المشترك");
        Host.type(app.get(), "09xxxxxxxx", phoneAndCard[0]);
        Host.type(app.get(), "مثال: 123456", phoneAndCard[1]);
        Host.click(app.get(), "دخول إلى حسابي");
        if (Host.waitForText(app.get(), "تسجيل الخروج") != null) System.out.println("Logged in, closing the app");
        else System.out.println("Login did not finish: " + Host.texts(app.get()));
        app.pause().stop().destroy();
    }
}
