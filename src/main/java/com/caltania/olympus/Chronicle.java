/*
 * describes one downloadable game client: fixed ids and paths, plus live state that the checker
 * thread writes and the ui reads. each instance owns a ClientUpdater rooted at its folder under
 * the shared base directory.
 */
package com.caltania.olympus;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/// a game client the launcher can download, update and start. each one lives in its own
/// folder and is kept up to date by its own ClientUpdater.
public class Chronicle {
    /**
     * the checker moves a chronicle between CHECKING, READY, NEED_DOWNLOAD, NEED_UPDATE and ERROR;
     * startDownload sets DOWNLOADING.
     */
    public enum State {UNKNOWN, CHECKING, NEED_DOWNLOAD, NEED_UPDATE, READY, DOWNLOADING, PAUSED, ERROR}

    public final String id;
    public final String client;     /// server manifest id
    public final String folder;     /// directory inside Download/OlympusLauncher
    public final String exe;        /// relative to the client directory, includes the subdirectory
    public final String title;
    public final ClientUpdater updater;

    /**
     * volatile so the ui thread sees what the checker thread writes without locking.
     */
    public volatile State state = State.UNKNOWN;
    public volatile String status = "";
    public volatile String detail = "";
    public volatile long done, total;
    /**
     * the last result of updater.check(); startDownload refuses while it is still null.
     */
    public volatile ClientUpdater.Plan plan;

    Chronicle(Context ctx, String id, String client, String folder, String exe, String title) {
        this.id = id;
        this.client = client;
        this.folder = folder;
        this.exe = exe;
        this.title = title;
        // e.g. folder "OlympusInterlude" puts the client in a directory of that name under
        // baseDir.
        this.updater = new ClientUpdater(ctx, client, new File(baseDir(ctx), folder));
    }

    /// absolute path of the game executable
    public File getExeFile() {
        // exe is resolved against the updater's client dir, e.g. "system/L2.exe" inside it.
        return new File(updater.getClientDir(), exe);
    }

    /// Download/OlympusLauncher, every chronicle lives in its own folder under here
    public static File baseDir(Context ctx) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "OlympusLauncher");
    }

    /// the former base directory, the app's external files directory
    public static File oldBaseDir(Context ctx) {
        return ctx.getExternalFilesDir(null);
    }

    /**
     * each call builds new Chronicle objects with new updaters, so two calls never share state.
     */
    static List<Chronicle> builtIn(Context ctx) {
        List<Chronicle> l = new ArrayList<>();
        l.add(new Chronicle(ctx, "l2interlude", "interlude", "OlympusInterlude", "system/L2.exe", "Interlude"));
        return l;
    }

    static List<Chronicle> load(Context ctx) {
        // currently the same list that builtIn gives.
        return builtIn(ctx);
    }
}
