package ly.lsat.subscriber;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app the way the host does (the manifest's launcher activity,
 * CrashLog as the application) with the backend stand-in running, then writes a PNG of the screen
 * to target/ and prints the texts it shows. -Dlaunch.activity=DealerActivity (or another activity of
 * the manifest) and -Dlaunch.extras=key=value,... open another screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host.start();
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
}
