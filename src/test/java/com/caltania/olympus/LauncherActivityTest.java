/*
 * Runs LauncherActivity against the sample server: the shelf and Deliveras rows built from the
 * server's data, the launcher's own update offer leading to the package installer, an update file
 * that is not this app being dropped, and Deliveras going from Install through the installer to
 * Play. Each test waits for the screen with helpers that read visibility and text, and catches
 * started activities from Robolectric's queue.
 */
package com.caltania.olympus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import gr.olympusl2.R;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LauncherActivityTest extends AppTestBase {
    /**
     * JUnit makes a new test object per test, so each test gets its own controller.
     */
    private final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
    private Intent started;

    private LauncherActivity start() throws InterruptedException {
        LauncherActivity a = controller.setup().get();
        // Install on the Deliveras button means its first check has finished.
        waitFor(() -> shows(a, R.id.BTDeliveras, "Install"));
        return a;
    }

    private static boolean shows(View root, int id, String text) {
        TextView v = root.findViewById(id);
        // isShown needs the view and all its parents visible, so a hidden row or button never
        // matches.
        return v.isShown() && v.getText().toString().equals(text);
    }

    private static boolean shows(LauncherActivity a, int id, String text) {
        return shows(a.getWindow().getDecorView(), id, text);
    }

    private Intent nextStarted(LauncherActivity a) throws InterruptedException {
        // Keeps the intent in a field because the lambda can't assign a local.
        waitFor(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        return started;
    }

    @Test
    public void startShowsChronicleAndDeliverasRowsFromServer() throws Exception {
        LauncherActivity a = start();
        View row = ((android.view.ViewGroup) a.findViewById(R.id.LLShelf)).getChildAt(0);
        // The row's button reads Download only after the chronicle's check has finished.
        waitFor(() -> shows(row, R.id.BTAction, "Download"));
        assertTrue(shows(row, R.id.TVTitle, "Interlude"));
        assertTrue(shows(row, R.id.TVStatus, "Not installed yet"));
        assertTrue(shows(row, R.id.TVDetail, "3 files"));
        assertTrue(shows(a, R.id.TVDeliverasStatus, "Deliveras is not installed yet."));
    }

    @Test
    public void appUpdateOfferLeadsToInstaller() throws Exception {
        LauncherActivity a = start();
        waitFor(() -> a.findViewById(R.id.LLAppUpdate).isShown());
        // The offer names the installed launcher version.
        assertTrue(((TextView) a.findViewById(R.id.TVAppUpdate)).getText().toString().contains("1.0"));
        a.findViewById(R.id.BTAppUpdate).performClick();
        Intent i = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The installer gets a content URI from the app's FileProvider.
        assertEquals("gr.olympusl2.FileProvider", i.getData().getAuthority());
        assertTrue(i.getData().getPath().endsWith("OlympusLauncher.apk"));
    }

    @Test
    public void appUpdateThatIsNotThisAppIsDroppedAndNotOfferedAgain() throws Exception {
        // Puts the Deliveras package where the launcher's update is served, so the download is not
        // this app and the offer is hidden.
        Files.copy(serverRoot.resolve("deliverasandroid/Deliveras.apk"),
                serverRoot.resolve("launcher/OlympusLauncher.apk"), StandardCopyOption.REPLACE_EXISTING);
        LauncherActivity a = start();
        waitFor(() -> a.findViewById(R.id.LLAppUpdate).isShown());
        a.findViewById(R.id.BTAppUpdate).performClick();
        waitFor(() -> !a.findViewById(R.id.LLAppUpdate).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once dropped, the same file is not offered again.
        assertNull(new AppUpdater(a).check());
    }

    @Test
    public void deliverasInstallsThenPlays() throws Exception {
        LauncherActivity a = start();
        a.findViewById(R.id.BTDeliveras).performClick();
        Intent installer = nextStarted(a);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("Deliveras.apk"));

        // the installer put Deliveras on the device; back in the launcher it is ready to play
        PackageInfo p = new PackageInfo();
        // Simulates the installer's work: a package at version code 2 with a launcher activity, so
        // it can be found and started.
        p.packageName = "com.example.deliveras";
        p.setLongVersionCode(2);
        shadowOf(a.getPackageManager()).installPackage(p);
        ComponentName main = new ComponentName(p.packageName, "com.example.deliveras.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Pause and resume run onResume again, whose Deliveras check now finds the package.
        controller.pause().resume();
        waitFor(() -> shows(a, R.id.BTDeliveras, "Play"));
        a.findViewById(R.id.BTDeliveras).performClick();
        // Play starts the package's launcher activity.
        assertEquals(main, nextStarted(a).getComponent());
    }
}
