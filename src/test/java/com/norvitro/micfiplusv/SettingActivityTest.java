/*
 * Tests SettingActivity opened the way the live view opens it: WiFiORIMAGE set to true and the
 * MicroscopeStandIn's current video page as SettingContent. Each test gets a fresh server and a
 * fresh screen. The tests check that Default sends commands and resets the preferences, that
 * Restore copies folders or refuses when they are missing, that Up in the action bar returns, and
 * that the Internet button opens a web view.
 */
package com.norvitro.micfiplusv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.norvitro.micfiplusv.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera settings screen as the live view opens it, on the microscope stand-in's page. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private MicroscopeStandIn microscope;
    private SettingActivity settings;
    private SharedPreferences prefs;

    @Before
    public void open() throws Exception {
        microscope = MicroscopeStandIn.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("WiFiORIMAGE", true)
                .putExtra("SettingContent", microscope.videoPage());
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        microscope.close();
    }

    @Test
    public void defaultSendsTheFactoryControlValuesAndResetsTheDisplaySettings() throws Exception {
        // Every value is first set away from its default, so each later assertion shows a reset
        // rather than a value that was never touched.
        prefs.edit().putString("currentunit", "inch").putInt("currentdecimal", 5)
                .putInt("currentcolor", Color.BLUE).putInt("currentfontsize", 40).commit();

        settings.findViewById(R.id.DefaultButton).performClick();

        // The server starts these controls at 10 and 40, and its factory values are 0 and 32. The
        // condition therefore holds only after both commands have arrived from the app's threads.
        // The preference checks run right after, on the assumption that the reset is done by then.
        waitFor("both control commands", () -> microscope.control(9963776) == 0 && microscope.control(9963777) == 32);
        assertEquals("mm", prefs.getString("currentunit", null));
        assertEquals(2, prefs.getInt("currentdecimal", 0));
        assertEquals(Color.RED, prefs.getInt("currentcolor", 0));
        assertEquals(25, prefs.getInt("currentfontsize", 0));
        assertEquals(2, prefs.getInt("currentlinesize", 0));
    }

    @Test
    public void restoreCopiesTheThreeFoldersIntoTheAppsFolder() throws Exception {
        // Both paths come from the activity itself, so the test writes exactly where Restore reads
        // and checks exactly where it writes.
        String root = settings.getStorageRoot();
        String app = settings.getAppExternalDir();
        for (String folder : new String[]{"MicFiImage", "MicFiSavedPath", "MicFiVideo"}) {
            new File(root, folder + "/old").mkdirs();
            // Each folder gets a top-level file holding the folder's own name and a two-byte file
            // one level down. This checks that the copy recurses and that folders are not mixed
            // up.
            Files.write(new File(root, folder + "/a.jpg").toPath(), folder.getBytes());
            Files.write(new File(root, folder + "/old/b.jpg").toPath(), new byte[]{1, 2});
        }

        settings.findViewById(R.id.RestoreButton).performClick();

        // The copy finishes off the main thread, so its final toast serves as the signal that it
        // is done.
        waitFor("the copy", () -> "Recovery complete".equals(ShadowToast.getTextOfLatestToast()));
        for (String folder : new String[]{"MicFiImage", "MicFiSavedPath", "MicFiVideo"}) {
            assertEquals(folder, new String(Files.readAllBytes(new File(app, folder + "/a.jpg").toPath())));
            assertEquals(2, new File(app, folder + "/old/b.jpg").length());
        }
    }

    @Test
    public void restoreWithoutTheFoldersToastsAndCopiesNothing() {
        // Only one of the three folders exists. The toast is expected at once, without waiting,
        // and even that one folder must not be copied.
        new File(settings.getStorageRoot(), "MicFiImage").mkdirs();

        settings.findViewById(R.id.RestoreButton).performClick();

        assertEquals("Recovery cannot be completed without data.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(settings.getAppExternalDir(), "MicFiImage").exists());
    }

    @Test
    public void upInTheActionBarReturnsToTheCaller() {
        // Home-as-up must be on, or the Up item would not show in the action bar.
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Robolectric delivers the android.R.id.home item to the activity's menu handling, as a
        // tap on Up would.
        shadowOf(settings).clickMenuItem(android.R.id.home);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void internetOpensTheDevicesOwnSettingsPages() {
        settings.findViewById(R.id.InternetButton).performClick();

        // Read without waiting, so the click must start InternetActivity synchronously.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(InternetActivity.class.getName(), intent.getComponent().getClassName());
        InternetActivity internet = Robolectric.buildActivity(InternetActivity.class, intent).setup().get();
        WebView webView = internet.findViewById(R.id.internetView);
        // The shadow records the URL passed to the WebView. Nothing is fetched.
        assertEquals("http://10.10.1.1/", shadowOf(webView).getLastLoadedUrl());
    }
}
