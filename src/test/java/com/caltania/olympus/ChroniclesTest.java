/*
 * Exercises the Chronicles lifecycle against the sample interlude client of three files: the first
 * check, a full download run through DownloadService, a cancel and resume, a changed server file,
 * server failures and a download whose bytes no longer match. The checked() helper waits for a
 * given state after loading, download() starts the service and waits until the run ends ready or
 * paused, and assertInstalled() compares each file byte for byte with the server copy.
 */
package com.caltania.olympus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChroniclesTest extends AppTestBase {
    private Chronicle checked(Chronicle.State expected) throws InterruptedException {
        // A null callback, since these tests wait on the chronicle's state instead of rebuilding
        // any view.
        Chronicles.loadAndCheckAll(app, null);
        waitFor(() -> chronicle().state == expected);
        return chronicle();
    }

    private void download(Chronicle c) throws InterruptedException {
        // startDownload only asks for the service; runStartedService() is what actually runs the
        // download.
        assertTrue(Chronicles.startDownload(app, c));
        runStartedService();
        // A run that fails or is cancelled ends PAUSED, so waiting for either state keeps a
        // failure from turning into a timeout.
        waitFor(() -> c.state == Chronicle.State.READY || c.state == Chronicle.State.PAUSED);
    }

    private void assertInstalled(Chronicle c) throws Exception {
        for (String path : new String[]{"system/L2.exe", "system/l2.ini", "readme.txt"})
            assertArrayEquals(path, Files.readAllBytes(serverRoot.resolve("interlude/" + path)),
                    Files.readAllBytes(new File(c.updater.getClientDir(), path).toPath()));
    }

    @Test
    public void checkFindsClientNotInstalled() throws Exception {
        Chronicle c = checked(Chronicle.State.NEED_DOWNLOAD);
        assertEquals("Not installed yet", c.status);
        // On a fresh install all three manifest files are missing, so all three are planned.
        assertEquals("3 files", c.detail);
    }

    @Test
    public void downloadThroughServiceLeavesFilesAndEndsReady() throws Exception {
        Chronicle c = checked(Chronicle.State.NEED_DOWNLOAD);
        download(c);
        assertEquals(Chronicle.State.READY, c.state);
        assertEquals("Ready to play", c.status);
        assertInstalled(c);
        assertTrue(c.getExeFile().isFile());
    }

    @Test
    public void cancelPausesThenContinueFinishes() throws Exception {
        Chronicle c = checked(Chronicle.State.NEED_DOWNLOAD);
        assertTrue(Chronicles.startDownload(app, c));
        // The cancel comes before the service runs, yet the run is expected to end paused with no
        // exe written.
        Chronicles.cancelDownload();
        runStartedService();
        waitFor(() -> c.state == Chronicle.State.PAUSED);
        assertEquals("Download paused", c.status);
        assertEquals("Tap Continue to resume", c.detail);
        assertFalse(c.getExeFile().exists());

        // A second download finishes the install; files already matching are skipped by the
        // updater.
        download(c);
        assertEquals(Chronicle.State.READY, c.state);
        assertInstalled(c);
    }

    @Test
    public void changedFileOnServerNeedsUpdate() throws Exception {
        Chronicle c = checked(Chronicle.State.NEED_DOWNLOAD);
        download(c);
        // Only l2.ini changes on the server, so the next check plans exactly one file.
        Files.writeString(serverRoot.resolve("interlude/system/l2.ini"), "[Setup]\nLanguage=Greek\n");
        Chronicles.check(c);
        waitFor(() -> c.state == Chronicle.State.NEED_UPDATE);
        assertEquals("Update available", c.status);
        assertEquals("1 files", c.detail);
    }

    @Test
    public void serverFailureGivesErrorOrStillReadyWhenInstalled() throws Exception {
        // With the client folder moved away the manifest request returns 404, whose message "HTTP
        // 404" becomes the detail.
        Files.move(serverRoot.resolve("interlude"), serverRoot.resolve("gone"));
        Chronicle c = checked(Chronicle.State.ERROR);
        assertEquals("Could not reach the server", c.status);
        assertEquals("HTTP 404", c.detail);

        // With the server closed the check can't connect at all.
        server.close();

        File exe = c.getExeFile();
        // Any file in the client folder makes it count as installed, so a failed check leaves it
        // playable.
        exe.getParentFile().mkdirs();
        Files.writeString(exe.toPath(), "old build");
        Chronicles.check(c);
        waitFor(() -> c.state == Chronicle.State.READY);
        assertEquals("Could not check for updates", c.detail);
    }

    @Test
    public void damagedDownloadIsRefused() throws Exception {
        Chronicle c = checked(Chronicle.State.NEED_DOWNLOAD);
        // the server's file changes after the check, so its bytes no longer match the plan's hash
        Path exe = serverRoot.resolve("interlude/system/L2.exe");
        // Changed after the check, so the downloaded bytes no longer hash to the planned sha256
        // and the updater throws its damaged-download error.
        Files.writeString(exe, "tampered");
        download(c);
        assertEquals(Chronicle.State.PAUSED, c.state);
        assertEquals("Download stopped", c.status);
        assertTrue(c.detail, c.detail.contains("damaged"));
        assertFalse(c.getExeFile().exists());
        // apply() deletes the .part file in its finally block even when the hash check throws.
        assertFalse(new File(c.getExeFile().getPath() + ".part").exists());
    }
}
