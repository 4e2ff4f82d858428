/*
 * keeps the shared chronicle list and runs every update check on one worker thread, so checks
 * never overlap. get() is safe from any thread and falls back to the built in list.
 * loadAndCheckAll() loads once and checks everything; checkNow() turns an updater plan or error
 * into state, status and detail text. startDownload() marks one chronicle as downloading and
 * starts DownloadService, which allows one download at a time.
 */
package com.caltania.olympus;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Chronicles {
    /**
     * replaced as a whole, never edited in place, and always under the class lock.
     */
    private static List<Chronicle> list = new ArrayList<>();
    private static boolean loaded;

    /// the chronicle being downloaded right now and the one handed to the download service.
    /// volatile, they are read from the ui thread and from the checker thread.
    static volatile Chronicle downloading, queuedDownload;

    /// just what is known so far, and always safe from a ui thread. it does no work, falling
    /// back to the built in entries while nothing has been loaded.
    public static synchronized List<Chronicle> get(Context ctx) {
        // a new built in list is made only when the list is empty, so a loaded list is returned as
        // it is.
        if (list.isEmpty())
            list = Chronicle.builtIn(ctx.getApplicationContext());
        return list;
    }

    /**
     * one thread, so a load and all checks run in the order they were queued and never at the same
     * time.
     */
    private static final ExecutorService checker = Executors.newSingleThreadExecutor();

    /// load the list once, then scan the disk and compare with the server for every chronicle,
    /// on the worker thread so it never blocks the ui. safe to call every time the app comes to
    /// the front. onListChanged runs (on the worker thread) after the first load, the caller
    /// should rebuild the shelf there. the chronicle being downloaded is skipped, a second pass
    /// would race the writer on the same files.
    public static void loadAndCheckAll(Context ctx, Runnable onListChanged) {
        final Context app = ctx.getApplicationContext();
        checker.execute(() -> {
            // loaded is only read and set on this worker thread, so the load and onListChanged
            // happen only on the first run.
            if (!loaded) {
                List<Chronicle> fresh = Chronicle.load(app);
                synchronized (Chronicles.class) {
                    list = fresh;
                    loaded = true;
                }
                if (onListChanged != null) onListChanged.run();
            }
            // goes through get() so a list still empty after loading gets the built in entries.
            for (Chronicle c : get(app)) {
                if (c != downloading) checkNow(c);
            }
        });
    }

    /// check a single chronicle in the background, the caller does not have to be on a ui thread.
    /// skips it while a download is on it for the same reason as above.
    public static void check(Chronicle c) {
        checker.execute(() -> {
            if (c != downloading) checkNow(c);
        });
    }

    /// the check itself, runs on the worker thread
    private static void checkNow(Chronicle c) {
        // CHECKING and its status are set before the network call, so the ui shows the check while
        // it runs.
        c.state = Chronicle.State.CHECKING;
        c.status = "Checking the game files...";
        c.detail = "";
        try {
            ClientUpdater.Plan plan = c.updater.check(new ClientUpdater.Listener() {
                public void onStatus(String s) {     // shows what the check is working on
                    // empty updates are ignored, so detail keeps the last real message.
                    if (!s.isEmpty()) c.detail = s;
                }
                public void onProgress(long done, long total) {}
            });
            c.plan = plan;
            // clears the last progress message before the result text is written.
            c.detail = "";
            if (plan.isUpToDate()) {
                c.state = Chronicle.State.READY;
                c.status = "Ready to play";
            } else if (plan.freshInstall) {
                c.state = Chronicle.State.NEED_DOWNLOAD;
                c.status = "Not installed yet";
                c.detail = plan.toDownload.size() + " files";
            } else {
                c.state = Chronicle.State.NEED_UPDATE;
                c.status = "Update available";
                c.detail = plan.toDownload.size() + " files";
            }
        } catch (Exception e) {
            // if it is already on disk you can still play it
            if (c.updater.isInstalled()) {
                c.state = Chronicle.State.READY;
                c.status = "Ready to play";
                c.detail = "Could not check for updates";
            } else {
                c.state = Chronicle.State.ERROR;
                c.status = "Could not reach the server";
                // msg() falls back to the exception's class name when it has no message.
                c.detail = msg(e);
            }
        }
    }

    /// start the download that checkNow() already worked out (c.plan). returns false if there
    /// is no plan to download or another chronicle is downloading. the actual downloading is done
    /// by DownloadService, this just hands c over to it.
    public static boolean startDownload(Context ctx, Chronicle c) {
        // only one download at a time; downloading is set here and read by checks, which skip it.
        if (downloading != null) return false;
        if (c.plan == null) return false;
        downloading = c;
        // the same chronicle is also queued for DownloadService to pick up.
        queuedDownload = c;
        c.state = Chronicle.State.DOWNLOADING;
        c.status = "Starting download...";
        c.detail = "";
        Intent i = new Intent(ctx, DownloadService.class);
        // started as a foreground service so the download can keep going in the background.
        ctx.startForegroundService(i);
        return true;
    }

    /// cancel the download in flight. it just asks the updater to stop.
    public static void cancelDownload() {
        // read once into a local, so a download ending between the test and the call cannot make
        // it null.
        Chronicle c = downloading;
        if (c != null) c.updater.cancel();
    }

    static String msg(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    static String gb(long b) {
        // decimal units, e.g. 1_500_000_000 bytes gives "1.50 GB"; Locale.US keeps the dot as the
        // decimal mark.
        return String.format(Locale.US, "%.2f GB", b / 1e9);
    }

    static String mb(long b) {
        // under one billion bytes it shows MB with one decimal, e.g. 25_300_000 gives "25.3 MB";
        // from 1e9 up it switches to gb().
        return b >= 1_000_000_000L ? gb(b) : String.format(Locale.US, "%.1f MB", b / 1e6);
    }


}
