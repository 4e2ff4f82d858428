/*
 * Drives the storage dialog from the launcher's Storage button over a container folder with known
 * files, a 2048-byte drive_c file, a 1024-byte .cache file and a 512-byte file in the app cache,
 * then checks the sizes shown and what Clear Cache removes and keeps.
 */
package com.caltania.contentdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.caltania.container.Container;
import com.caltania.olympus.AppTestBase;
import com.caltania.olympus.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import gr.olympusl2.R;

import java.io.File;
import java.nio.file.Files;

public class StorageInfoDialogTest extends AppTestBase {
    /**
     * Writes size zero bytes, creating parent folders, and returns the file for later checks.
     */
    private static File write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSizesThenClearsCaches() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        File root = new File(a.getFilesDir(), "container");
        write(new File(root, ".wine/drive_c/windows/system.reg"), 2048);
        write(new File(root, ".cache/shader.bin"), 1024);
        File appCache = write(new File(a.getCacheDir(), "tmp.bin"), 512);
        // The two extras are saved first, so the test can see that clearing drops desktopTheme
        // from .container while wineVersion survives.
        Container container = new Container(root);
        container.putExtra("desktopTheme", "dark");
        container.putExtra("wineVersion", "9.0");
        container.saveData();

        a.findViewById(R.id.BTStorage).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Waits because the total need not be filled in when the dialog first shows; 3584 bytes is
        // 2048 of drive_c plus 1536 of caches, and formatBytes turns "3.50" into "3.5 KB".
        waitFor(() -> text(d, R.id.TVTotalSize).equals("3.5 KB"));
        assertEquals("2 KB", text(d, R.id.TVDriveCSize));
        // The cache figure is the .cache file plus the app cache file, 1024 + 512 = 1536 bytes.
        assertEquals("1.5 KB", text(d, R.id.TVCacheSize));
        assertEquals("0%", text(d, R.id.TVUsedSpace));

        // The dialog relabels the shared BTCancel button, so the clear action is its cancel
        // callback followed by dismiss.
        assertEquals("Clear Cache", text(d, R.id.BTCancel));
        d.findViewById(R.id.BTCancel).performClick();
        assertFalse(d.isShowing());
        // .cache itself stays and only its contents go, while drive_c is untouched.
        assertEquals(0, new File(root, ".cache").list().length);
        assertTrue(new File(root, ".wine/drive_c/windows/system.reg").exists());
        assertFalse(appCache.exists());
        String saved = new String(Files.readAllBytes(new File(root, ".container").toPath()));
        assertFalse(saved, saved.contains("desktopTheme"));
        assertTrue(saved, saved.contains("wineVersion"));
    }
}
