/*
 * Adds two copies of the first tower to the backend state: one renamed, and one with id 9 and a
 * null name. It then opens the frequencies directory and checks that the listing loads with a
 * count of 4 and the renamed tower.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import backend.BackendServer;

import ly.lsat.subscriber.DirectoryActivity;
import ly.lsat.subscriber.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryLoaderTest {
    @Test
    public void dropsTowersWithoutASummary() throws Exception {
        Host.start();
        // All edits to the shared backend state in these tests are made while holding its monitor.
        synchronized (BackendServer.state()) {
            BackendServer.state().towers.add(new JSONObject(BackendServer.state().towers.get(0).toString()).put("name", "برج زوارة"));
            BackendServer.state().towers.add(new JSONObject(BackendServer.state().towers.get(0).toString()).put("id", 9).put("name", null));
        }
        DirectoryActivity towers = Robolectric.buildActivity(DirectoryActivity.class, new Intent().putExtra("section", "frequencies")).setup().get();
        assertNotNull(Host.waitForText(towers, "محدّث من دليل نجمة الرسمي"));
        // The count and the renamed tower must both appear; the null-named copy is the one the
        // test name expects to be dropped.
        assertNotNull(Host.find(towers, "4 برج"));
        assertNotNull(Host.find(towers, "برج زوارة"));
    }
}
