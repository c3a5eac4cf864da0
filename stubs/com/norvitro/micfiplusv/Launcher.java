/*
 * The host's part of starting the app: Robolectric stands in for the device, and this class, run
 * by Robolectric's runner, starts the manifest's launcher activity with the microscope stand-in
 * serving, then prints what the screen shows. Run it with the README's start command.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        try (MicroscopeStandIn microscope = MicroscopeStandIn.start()) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            shadowOf(Looper.getMainLooper()).idle();

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Screen: " + launcher.getSimpleName());
            System.out.println("Title: " + toolbar.getTitle());
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++)
                System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
