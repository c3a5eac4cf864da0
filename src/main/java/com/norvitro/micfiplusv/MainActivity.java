/*
 * Serves as the launcher screen: it requests storage permissions, makes sure three capture folders
 * exist under a storage root, and routes menu choices to the live microscope view, the gallery or
 * help. Folders are created in three places (createFolders on older platforms, the permission
 * callback after a grant, and each menu selection), so they appear whichever path runs first. The
 * microscope entry also requires the device's Wi-Fi address to fall in a fixed subnet before
 * MjpegActivity is launched.
 */
package com.norvitro.micfiplusv;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Requested together under code 101; onRequestPermissionsResult relies on this order when it
     * reads grantResults[0] and [1].
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on and fixes landscape orientation while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // requestWindowFeature must run before setContentView, or the framework throws because
        // content already exists.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String saveFolderImages      = getStorageRoot() + "/MicFiImage/";
        String saveFolderVideos      = getStorageRoot() + "/MicFiVideo/";
        String saveFolderPath        = getStorageRoot() + "/MicFiSavedPath/";

        // From M onward this only triggers the permission request, and the folders are then made
        // in the permission callback.
        createFolders(saveFolderImages, saveFolderVideos, saveFolderPath);
    }

    public void createFolders(String saveFolderImages, String saveFolderVideos, String saveFolderPath)
    {
        //checking the necessary permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || android.support.v4.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The request is asynchronous; its result arrives in onRequestPermissionsResult
                // with the same code 101.
                requestPermissions(PERMISSIONS, 101);
            }
        }else             //versions below 6.0
        {
                // mkdir creates only the last path component, so it relies on the storage root
                // already existing.
                File saveCaptureImages = new File(saveFolderImages);
                if (!saveCaptureImages.exists())
                    saveCaptureImages.mkdir();
                File saveCaptureVideo = new File(saveFolderVideos);
                if (!saveCaptureVideo.exists())
                    saveCaptureVideo.mkdir();
                File saveCapturePath  = new File(saveFolderPath);
                if (!saveCapturePath.exists())
                    saveCapturePath.mkdir();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101){
            // Both results must be granted; an empty array, which the platform can deliver when
            // the request is interrupted, falls through to the toast.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                String saveFolderImages      = getStorageRoot() + "/MicFiImage/";
                String saveFolderVideos      = getStorageRoot() + "/MicFiVideo/";
                String saveFolderPath        = getStorageRoot() + "/MicFiSavedPath/";

                File saveCaptureImages = new File(saveFolderImages);
                if (!saveCaptureImages.exists())
                    saveCaptureImages.mkdir();
                File saveCaptureVideo = new File(saveFolderVideos);
                if (!saveCaptureVideo.exists())
                    saveCaptureVideo.mkdir();
                File saveCapturePath  = new File(saveFolderPath);
                if (!saveCapturePath.exists())
                    saveCapturePath.mkdir();
            }
            else
               Toast.makeText(getApplicationContext(),"Permission denied, please enable permission",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        String saveFolderImages      = getStorageRoot() + "/MicFiImage/";
        String saveFolderVideos      = getStorageRoot() + "/MicFiVideo/";
        String saveFolderPath        = getStorageRoot() + "/MicFiSavedPath/";

        // Runs on every selection: below M it creates any missing folder, while from M onward it
        // only requests permissions if they are missing, so the checks below may still find a
        // folder absent.
        createFolders(saveFolderImages, saveFolderVideos, saveFolderPath);


        // Each tap creates at most one missing folder and stops with a toast, so the user repeats
        // the selection until all three exist; only then is the Wi-Fi check made.
        if (id == R.id.action_microscope)
        {
            File saveCaptureImages = new File(saveFolderImages);
            if (!saveCaptureImages.exists())
            {
                saveCaptureImages.mkdir();
                Toast.makeText(getApplicationContext(),"The folder is created successfully, click twice to enter", Toast.LENGTH_SHORT).show();
            }   else
            {
                File saveCaptureVideo = new File(saveFolderVideos);
                if (!saveCaptureVideo.exists())
                {
                    saveCaptureVideo.mkdir();
                    Toast.makeText(getApplicationContext(),"The folder is created successfully, click once to enter", Toast.LENGTH_SHORT).show();
                }   else
                 {
                     File saveCapturePath  = new File(saveFolderPath);
                     if (!saveCapturePath.exists())
                     {
                         saveCapturePath.mkdir();
                         Toast.makeText(getApplicationContext(),"Permission denied, please enable permission", Toast.LENGTH_SHORT).show();
                     }
                     else {
                     // When disconnected, getWifiIpAddress returns text that never matches the
                     // prefix, so that case shows the connect prompt.
                     if (getWifiIpAddress().contains("10.10.1."))
                     {
                         // Overwrites a stored setting in a named preferences file, opened in
                         // private mode, before the stream screen opens.
                         SharedPreferences.Editor editor = getSharedPreferences("HiviewPlus3Preferences", 0).edit();
                         editor.putString("nMagSet", "0-0");
                         editor.apply();
                         Intent intent = new Intent();
                         intent.setClass(MainActivity.this, MjpegActivity.class);
                         startActivity(intent);
                     } else
                         Toast.makeText(getApplicationContext(), "Please connect wifi microscope", Toast.LENGTH_SHORT).show();
                     }
                 }
            }
        } else if (id == R.id.action_gallery)
        {
            // Follows the same one-folder-per-tap rule as the microscope branch, without toasts;
            // the gallery opens only once all three folders exist.
            File saveCaptureImages = new File(saveFolderImages);
            if (!saveCaptureImages.exists())
                saveCaptureImages.mkdir();
            else {
                File saveCaptureVideo = new File(saveFolderVideos);
                if (!saveCaptureVideo.exists())
                    saveCaptureVideo.mkdir();
                else {
                    File saveCapturePath = new File(saveFolderPath);
                    if (!saveCapturePath.exists())
                        saveCapturePath.mkdir();
                    else {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, GalleryActivity.class);
                        intent.putExtra("StorageRoot", getStorageRoot());
                        startActivity(intent);
                    }
                }
           }
        }else if (id == R.id.action_help)
        {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivityAbout.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats the current Wi-Fi IPv4 address as dotted text from the int that WifiManager reports.
     */
    private String getWifiIpAddress()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Zero means no address is held; the fixed text returned cannot match any address prefix.
        if (ipAddress == 0)
        {
            return "No connected wifi";
        }

        // The lowest byte holds the first octet
        return (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "."
                + (ipAddress >> 24 & 0xff);
    }

    /**
     * Resolves the base directory for the capture folders: above Q the app-specific external files
     * directory, otherwise the shared storage root above it. Both branches throw
     * NullPointerException if external storage is unavailable and getExternalFilesDir returns
     * null.
     */
    String getStorageRoot() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath();
        }
        else {
            // Walk up from the app's files dir to the storage root above "/Android"
            File root = getExternalFilesDir(null);
            // For example, from /storage/emulated/0/Android/data/<pkg>/files the loop steps to
            // .../<pkg>, .../data, .../Android, then /storage/emulated/0, the first parent whose
            // path lacks /Android, and stops there.
            do {
                root = Objects.requireNonNull(root).getParentFile();
            } while (Objects.requireNonNull(root).getAbsolutePath().contains("/Android"));
            return Objects.requireNonNull(root).getAbsolutePath();
        }
    }
}
