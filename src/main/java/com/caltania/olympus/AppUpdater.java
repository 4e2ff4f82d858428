/*
 * keeps the launcher app itself up to date. check() reads the server manifest and turns it into an
 * Info unless that build is already installed or was skipped. download() must then run on a worker
 * thread: it streams the apk into the app's files dir, checks its sha256, package name and version
 * code, and returns the file. install() finally passes that file from an activity to the system
 * installer. shared preferences hold the skipped build's hash and a cached hash of the installed
 * apk.
 */
package com.caltania.olympus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/// Launcher self update. Reads the update manifest from the server,
/// downloads the APK to internal storage and hands it off to Android for install. the app cannot
/// install in silence, the system asks once each update (or the user just taps install).
public class AppUpdater {

    /**
     * after check(), url is absolute, sha256 is lowercase hex and size is 0 when the manifest
     * leaves it out.
     */
    public static class Info {
        public String url;
        public String sha256;
        public long size;
    }

    /**
     * called after every chunk on the downloading thread, so a ui listener has to move to the ui
     * thread itself.
     */
    public interface Progress {
        void onProgress(long done, long total);
    }

    private final Context ctx;
    private final SharedPreferences prefs;

    public AppUpdater(Context c) {
        // only the application context is kept, so the updater never holds on to an activity.
        ctx = c.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /// ask the server what the newest version is. returns it as an Info if it is not the
    /// installed build and not something the user said to skip, otherwise null. throws nothing,
    /// a bad answer just means no update.
    public Info check() {
        try {
            JSONObject j = new JSONObject(ClientUpdater.httpGetString(
                    "https://launcher-host.example/olympuslauncher/launcher/android"));
            Info m = new Info();
            m.url = j.getString("url");
            // a relative path in the manifest is joined onto the server root; a value starting
            // with http is used as it is.
            if (!m.url.startsWith("http")) m.url = "https://launcher-host.example/" + m.url;
            m.size = j.optLong("size", 0);
            // lowercased so it matches hex(), which always writes lowercase digits.
            m.sha256 = j.getString("sha256").toLowerCase();
            // if hashing the installed apk fails, the exception lands in the catch below and
            // check() returns null.
            if (m.sha256.equals(installedSha256())) return null;          // already running it
            if (m.sha256.equals(prefs.getString("app_update_ignored_sha", ""))) return null; // skipped
            return m;
        } catch (Exception e) {
            return null;       // offline or server hiccup, do not nag the user about it
        }
    }

    /// download the apk, blocking, call from a worker thread. checks the server sha256 and that
    /// it is really this package first. returns the file to install, or null when the downloaded
    /// build turns out to be not newer than this one (nothing to install, never risk a downgrade).
    public File download(Info m, Progress p) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        File dir = new File(ctx.getFilesDir(), "update");
        dir.mkdirs();
        File apk = new File(dir, "OlympusLauncher.apk");
        // removes a file left by an earlier attempt before the new download starts.
        apk.delete();
        HttpURLConnection c = ClientUpdater.open(m.url);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            // the manifest size wins; otherwise the Content-Length header is used, which is -1
            // when the server sends none.
            long total = m.size > 0 ? m.size : c.getContentLength();
            long done = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                // each chunk is hashed as it is written, so the digest covers exactly the bytes in
                // the file.
                byte[] buf = new byte[256 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    p.onProgress(done, total);
                }
            }
            // a bad hash removes the file before throwing, so no damaged apk is left for
            // install().
            if (!hex(md.digest()).equals(m.sha256)) {
                apk.delete();
                throw new IOException("The download was damaged, please retry.");
            }
            // make sure the file is really this app, and really newer, before we give it to android
            PackageInfo archive = ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            PackageInfo mine = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // rejected when android cannot read the archive, when it belongs to another package,
            // or when its version code is not greater than the installed one.
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)
                    || version(archive) <= version(mine)) {
                // not a newer build of this app, remember it so we stop offering it every
                // launch, then drop the file instead of installing
                prefs.edit().putString("app_update_ignored_sha", m.sha256).apply();
                apk.delete();
                return null;
            }
            return apk;
        } finally {
            // runs on every path, including thrown errors and the null return.
            c.disconnect();
        }
    }

    private static long version(PackageInfo p) {
        // from API 28 the long version code is used, which includes the major version bits; older
        // systems only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    /// this build's display version, for showing next to the update offer
    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // any failure yields an empty string, so the caller can simply show nothing.
            return "";
        }
    }

    /// hand the downloaded apk to android's installer. the system shows its own confirm once.
    public static void install(Activity a, File apk) {
        // the authority must match the FileProvider this app declares, and the file must be inside
        // its configured paths or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".FileProvider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // the read grant lets the installer open the content uri; the new task flag starts it as
        // its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(i);
    }

    /// sha256 of the apk on disk. the apk only changes on a real update so the hash is cached
    /// under the install's update time plus version code and is recomputed only after an update.
    private String installedSha256() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageInfo mine = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // e.g. lastUpdateTime 123 and version 45 give "123:45"; any reinstall or upgrade changes
        // the key and forces a new hash.
        String key = mine.lastUpdateTime + ":" + version(mine);
        // on a cache hit the stored hash is returned without reading the apk again.
        if (key.equals(prefs.getString("app_sha_key", ""))) return prefs.getString("app_sha", "");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(ctx.getApplicationInfo().sourceDir)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        String s = hex(md.digest());
        prefs.edit().putString("app_sha_key", key).putString("app_sha", s).apply();
        return s;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // two lowercase hex digits per byte, with negative bytes printed unsigned: 10 gives "0a",
        // -1 gives "ff", and a 32 byte sha256 gives 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
