/*
 * the start command's host, not a test (its name keeps it out of the normal test run):
 * Robolectric plays Android here. It serves stubs/sample through the stand-in update server,
 * points olympus.server at it, starts the app's MAIN/LAUNCHER activity from the manifest as
 * Android would, and prints what the screen shows each time it changes, until it settles.
 *   mvn -q test -Dtest=LauncherHost
 */
package com.caltania.olympus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherHost {
    @Test
    public void run() throws Exception {
        try (UpdateServer server = new UpdateServer(Paths.get("stubs/sample"))) {
            System.setProperty("olympus.server", server.url());
            Application app = RuntimeEnvironment.getApplication();
            Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity a = Robolectric.buildActivity(
                    Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
            String shown = "";
            // about 3 s without a change ends it, 2 min at the most
            for (int quiet = 0, i = 0; quiet < 12 && i < 480; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(250);
                String now = screen(a.getWindow().getDecorView(), new StringBuilder()).toString();
                if (now.equals(shown)) {
                    quiet++;
                } else {
                    System.out.println("---- screen ----\n" + now);
                    shown = now;
                    quiet = 0;
                }
            }
        }
    }

    /// the visible texts, one a line, buttons in brackets
    private static StringBuilder screen(View v, StringBuilder out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString();
            out.append(v instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
