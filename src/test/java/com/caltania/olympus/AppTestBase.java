/*
 * Gives each test a local update server over a fresh copy of stubs/sample and points the
 * olympus.server property at it, so every URL ClientUpdater.open builds is sent there. The static
 * fields of Chronicles, DeliverasApp and FileProvider are reset by reflection before each test,
 * and the property is cleared afterwards. Subclasses then use chronicle(), runStartedService() and
 * waitFor() to drive the app's threads and services.
 */
package com.caltania.olympus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.UpdateServer;

/// each test gets the stand-in update server on its own copy of stubs/sample, and the app's
/// static state as a fresh process has it (Robolectric keeps app and library classes loaded
/// between tests, while each test gets new data folders).
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected Path serverRoot;
    protected UpdateServer server;

    @Before
    public void startServer() throws Exception {
        serverRoot = tmp.newFolder("server").toPath();
        Path sample = Paths.get("stubs/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // The method reference turns the stream into an Iterable, and the try-with-resources
            // closes the walk.
            for (Path f : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(f)) {
                    // Each file keeps its path relative to stubs/sample, so the server folder
                    // mirrors the sample layout.
                    Path to = serverRoot.resolve(sample.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to);
                }
        }
        server = new UpdateServer(serverRoot);
        System.setProperty("olympus.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // Gives StatFs fixed numbers for the data directory, so storage sizes and percentages
        // shown in tests don't depend on the host machine.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // A list left from an earlier test would hold chronicles whose folders point at that
        // test's deleted data dirs.
        setStatic(Chronicles.class, "list", new ArrayList<>());
        setStatic(Chronicles.class, "loaded", false);
        Chronicles.downloading = Chronicles.queuedDownload = null;
        DeliverasApp.state = DeliverasApp.State.CHECKING;
        setStatic(DeliverasApp.class, "serverVersion", -1L);
        setStatic(DeliverasApp.class, "apkSha", "");
        setStatic(DeliverasApp.class, "readyApk", null);
        setStatic(DeliverasApp.class, "checking", false);
        setStatic(DeliverasApp.class, "downloading", false);
        // FileProvider caches its path setup per authority; emptying it makes the provider resolve
        // against this test's folders.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void stopServer() {
        server.close();
        // Cleared so later code outside these tests is not redirected to a closed server.
        System.clearProperty("olympus.server");
    }

    /**
     * Reflection reaches private static fields that have no setters.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Tests assume the sample server lists a single chronicle first, the Interlude client.
     */
    protected Chronicle chronicle() {
        return Chronicles.get(app).get(0);
    }

    /// what Android does with startForegroundService: runs the service the app asked for.
    protected void runStartedService() {
        // getNextStartedService takes the intent off Robolectric's queue, so each started service
        // is run once.
        Intent i = shadowOf(app).getNextStartedService();
        assertTrue("no service was started", i != null);
        // The startCommand call passes flags 0 and start id 1, as the first start of a service
        // would.
        Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
    }

    /// lets the app's threads work and the main looper run, until the condition holds (10 s at most).
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; idleFor runs main-looper work such as posted
        // callbacks and the 500 ms ticker, and the sleep gives background threads real time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
