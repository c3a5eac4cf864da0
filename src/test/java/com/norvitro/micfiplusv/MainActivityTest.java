/*
 * Tests the main screen under Robolectric: the toolbar title and menu, the storage permission
 * request and its outcomes, the Microscope entry's checks on folders and Wi-Fi, and the Help
 * entry. Permission answers come back as the result of the permission request activity, as the
 * system delivers them, rather than by calling onRequestPermissionsResult directly. Wi-Fi is faked
 * by giving the shadow WifiManager a connection whose IP each test sets.
 */
package com.norvitro.micfiplusv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folders the main screen creates under its external files dir once storage is granted.
     */
    private static final String[] FOLDERS = {"MicFiImage", "MicFiVideo", "MicFiSavedPath"};
    private MainActivity activity;
    private File root;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built with the launch intent, as the launcher starts it; idling runs the work posted
        // during start, including the permission request.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        root = activity.getExternalFilesDir(null);
    }

    /** The user's answer to the permission request, handed back the way the system does. */
    private void grant(int result) {
        // The permission request shows up as a started activity carrying the asked names.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting in the shadow too keeps the application's permission state in line with the
        // answer it receives.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(asked);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private void onMicroscopeWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Each test picks an IP that the main screen either accepts as the microscope's network or
        // refuses.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void choose(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void startShowsTitleAndMenuAndMakesFoldersOnceGranted() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("MicFi Plus", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertEquals(3, menu.size());
        // The menu order is fixed: Microscope, Gallery, Help.
        assertEquals("Microscope", menu.getItem(0).getTitle().toString());
        assertEquals("Gallery", menu.getItem(1).getTitle().toString());
        assertEquals("Help", menu.getItem(2).getTitle().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // Write is asked before read, both under request code 101.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // No folder is made before the answer arrives.
        for (String folder : FOLDERS) assertFalse(new File(root, folder).exists());

        grant(PackageManager.PERMISSION_GRANTED);
        for (String folder : FOLDERS) assertTrue(folder, new File(root, folder).isDirectory());
    }

    @Test
    public void deniedOrInterruptedPermissionToastsAndMakesNoFolder() {
        // an interrupted request comes back with no results at all
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Permission denied, please enable permission", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees only the denial's own toast.
        ShadowToast.reset();
        grant(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied, please enable permission", ShadowToast.getTextOfLatestToast());
        for (String folder : FOLDERS) assertFalse(new File(root, folder).exists());
    }

    @Test
    public void microscopeOnItsWifiResetsCalibrationAndOpensLiveView() throws Exception {
        grant(PackageManager.PERMISSION_GRANTED);
        // A stored calibration in magnification-dash-scale form, which opening the live view must
        // reset to 0-0.
        activity.getSharedPreferences("HiviewPlus3Preferences", 0).edit().putString("nMagSet", "1.0-28.4").commit();
        onMicroscopeWifi("10.10.1.23");

        choose(R.id.action_microscope);

        assertEquals("0-0", activity.getSharedPreferences("HiviewPlus3Preferences", 0).getString("nMagSet", null));
        assertEquals(MjpegActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void microscopeMakesAMissingFolderFirstAndRefusesOffItsWifi() throws Exception {
        grant(PackageManager.PERMISSION_GRANTED);
        // With one folder deleted, the first choice only recreates it and stops, so a second
        // choice is needed to go on.
        assertTrue(new File(root, "MicFiImage").delete());
        onMicroscopeWifi("192.168.1.5");

        choose(R.id.action_microscope);
        assertEquals("The folder is created successfully, click twice to enter", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "MicFiImage").isDirectory());
        assertNull(shadowOf(activity).getNextStartedActivity());

        choose(R.id.action_microscope);
        // With the folders complete, the IP outside the microscope's network now gets the refusal
        // and still no live view.
        assertEquals("Please connect wifi microscope", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void helpShowsTheHelpAndAboutText() {
        // Help opens even with storage permission denied.
        grant(PackageManager.PERMISSION_DENIED);
        choose(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivityAbout.class.getName(), intent.getComponent().getClassName());

        HelpActivityAbout help = Robolectric.buildActivity(HelpActivityAbout.class, intent).setup().get();
        String text = ((TextView) help.findViewById(R.id.helpText)).getText().toString();
        assertTrue(text.contains("Wi-Fi") && text.contains("Calibrate") && text.contains("MicFiSavedPath"));
        // The about line is compared word for word.
        assertEquals("MicFi Plus, version 1.0", ((TextView) help.findViewById(R.id.aboutText)).getText().toString());
    }
}
