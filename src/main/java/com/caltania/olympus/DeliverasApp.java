/*
 * Tracks a separate game package against a server manifest and version file, then downloads and
 * hash-checks its APK, hands it off for installation, or launches it. check and download each run
 * on their own background thread. They publish results through shared volatile static fields
 * (state, status, done, total) that other code can poll. The checking and downloading flags stop a
 * second check or download from starting while one runs. refreshState derives the state from the
 * installed version code and the last fetched server version and hash, so a check has to complete
 * before download will start.
 */
package com.caltania.olympus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks / installs / launches the separate Deliveras.apk game client. */
public abstract class DeliverasApp {
    private static final String PACKAGE = "com.example.deliveras";
    static final String BASE = "https://updates.example/olympuslauncher/deliverasandroid/";

    public enum State {CHECKING, NOT_INSTALLED, UPDATE, READY, DOWNLOADING, ERROR}

    public static volatile State state = State.CHECKING;
    public static volatile String status = "";
    public static volatile long done, total;

    private static volatile long serverVersion = -1;
    private static volatile String serverName = "";
    private static volatile String apkSha = "";
    private static volatile long apkSize;
    private static volatile File readyApk;
    private static volatile boolean checking, downloading;

    public static long installedVersion(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(PACKAGE, 0);
            // P and later expose the 64-bit long version code, while older releases only have the
            // int versionCode field; -1 for a missing package is what refreshState reads as not
            // installed.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void check(Context context) {
        if (checking || downloading) return;
        checking = true;
        Context ctx = context.getApplicationContext();
        // Keeps a known READY, UPDATE or NOT_INSTALLED result on display during a re-check, so
        // CHECKING only shows when there is no result yet, for example after ERROR.
        if (state != State.READY && state != State.UPDATE && state != State.NOT_INSTALLED)
            state = State.CHECKING;
        new Thread(() -> {
            try {
                JSONArray files = new JSONObject(ClientUpdater.httpGetString(BASE + "manifest")).getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    // The APK entry is matched case-insensitively; if several entries match, the
                    // last one wins, and if none match, apkSha keeps its previous value.
                    if (f.getString("path").equalsIgnoreCase("Deliveras.apk")) {
                        apkSha = f.getString("sha256").toLowerCase(Locale.ROOT);
                        apkSize = f.optLong("size", 0);
                    }
                }
                // The version file holds a numeric version code, optionally followed by whitespace
                // and a display name; for example "42 1.3.0" gives serverVersion 42 and serverName
                // "1.3.0".
                String[] v = ClientUpdater.httpGetString(BASE + "file/version.txt")
                        .trim().split("\\s+", 2);
                serverVersion = Long.parseLong(v[0]);
                serverName = v.length > 1 ? v[1] : "";
            } catch (Exception ignored) {
                // Any network or parse failure leaves serverVersion at -1, which refreshState
                // reports as ERROR when nothing is installed and as READY when something is.
                serverVersion = -1;
            } finally {
                // checking is cleared before refreshState runs, so a failed first check reports
                // ERROR rather than staying on CHECKING.
                checking = false;
            }
            refreshState(ctx);
        }, "deliveras-check").start();
    }

    public static void refreshState(Context ctx) {
        // While a download thread owns the state, DOWNLOADING and its progress text are left
        // untouched.
        if (downloading) return;
        long mine = installedVersion(ctx);
        if (mine < 0) {
            state = serverVersion > 0 && !apkSha.isEmpty()
                    ? State.NOT_INSTALLED : (checking ? State.CHECKING : State.ERROR);
            status = state == State.ERROR
                    ? "Could not reach the server. Check your internet and retry."
                    : "Deliveras is not installed yet.";
        } else if (serverVersion > mine && !apkSha.isEmpty()) {
            state = State.UPDATE;
            status = "New version " + serverName + " is out.";
        } else {
            state = State.READY;
            status = "Ready to play!";
        }
    }

    public static String sizeText() {
        return apkSize > 0 ? Chronicles.mb(apkSize) : "";
    }

    public static void download(Activity activity) {
        // Without the manifest hash the file could not be verified, so nothing starts until a
        // check has filled apkSha.
        if (downloading || apkSha.isEmpty()) return;
        downloading = true;
        state = State.DOWNLOADING;
        status = "Downloading Deliveras...";
        done = 0;
        total = apkSize;
        Context ctx = activity.getApplicationContext();
        new Thread(() -> {
            File dir = new File(ctx.getFilesDir(), "update");
            dir.mkdirs();
            File apk = new File(dir, "Deliveras.apk");
            try {
                apk.delete();
                HttpURLConnection c = ClientUpdater.open(BASE + "file/Deliveras.apk");
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
                    // Falls back to the HTTP Content-Length when the manifest gave no size;
                    // getContentLength returns -1 when the header is absent.
                    if (total <= 0) total = c.getContentLength();
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(apk)) {
                        // Uses a 256 KiB buffer (1 << 18 = 262144 bytes); each chunk is written,
                        // fed to the digest and added to done, so progress and hash stay in step.
                        byte[] buf = new byte[1 << 18];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                        }
                    }
                } finally {
                    c.disconnect();
                }
                StringBuilder sb = new StringBuilder();
                // Lowercase two-digit hex matches the format of apkSha, which check lowercased.
                for (byte b : md.digest()) sb.append(String.format("%02x", b));
                if (!sb.toString().equals(apkSha)) {
                    apk.delete();
                    throw new IOException("The download was damaged, please retry.");
                }
                readyApk = apk;
                // downloading has to be false before refreshState, which otherwise returns early;
                // the status set right after replaces the message refreshState chose.
                downloading = false;
                refreshState(ctx);
                status = "Tap Install on the next screen.";
                activity.runOnUiThread(() -> AppUpdater.install(activity, apk));
            } catch (Exception e) {
                downloading = false;
                state = State.ERROR;
                status = "Download failed: " + e.getMessage();
            }
        }, "deliveras-download").start();
    }

    public static void play(Activity activity) {
        Intent i = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (i != null) activity.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Deletes the staged APK once the installed version has caught up with the server. */
    public static void cleanUp(Context ctx) {
        File apk = readyApk;
        // Keeps the staged file while the installed code is below the server's; for example,
        // installed 41 against server 42 keeps it.
        if (apk != null && installedVersion(ctx) >= serverVersion) {
            apk.delete();
            readyApk = null;
        }
    }
}
