package com.alnotra.alnotra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alnotra.alnotra.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example, left out of the test run: starts the app from LaunchActivity under
 * Robolectric against the stand-in server, and prints each screen it shows (its activity and
 * texts). On this first launch it takes the first-launch screens' default button (the language
 * as it is, Next, closing the welcome campaign) until MainActivity shows.
 * <pre>mvn -B -q test -Dtest=StartApp</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
        Host.firstLaunch();
        int[] defaults = {R.id.dialog_button_done, R.id.first_button_next, R.id.share_button_close};
        for (int step = 0; step < 10 && !(Host.current() instanceof MainActivity); step++) {
            print();
            for (int id : defaults) {
                if (Host.view(id) != null) {
                    Host.click(id);
                    break;
                }
            }
            Host.settle(2000);
        }
        Host.settle(3000);
        print();
    }

    private static void print() {
        System.out.println("== " + Host.current().getClass().getSimpleName());
        for (String text : Host.texts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
