/*
 * keeps one game client's folder in step with the update server. check() reads the server
 * manifest and compares every listed file on disk (size, then sha256) into a Plan; apply() then
 * downloads the planned files through a temporary file each, checking the hash before the file
 * is moved into place. cancel() stops a running apply at its next chunk. the static
 * httpGetString() and open() are the launcher's one way onto the network.
 */
package com.caltania.olympus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdater {
    /** both are called on the thread that runs check() or apply(). */
    public interface Listener {
        void onStatus(String s);
        void onProgress(long done, long total);
    }

    /** one file of the server manifest; path is relative to the client dir. */
    static class Entry {
        final String path, sha256;
        final long size;

        Entry(String path, String sha256, long size) {
            this.path = path;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /** what check() found: the files that are missing or differ, and their bytes together. */
    public static class Plan {
        public final List<Entry> toDownload = new ArrayList<>();
        public boolean freshInstall;
        long totalBytes;

        public boolean isUpToDate() {
            return toDownload.isEmpty();
        }
    }

    private final String base;
    private final File clientDir;
    private volatile boolean cancelled;

    public ClientUpdater(Context ctx, String client, File clientDir) {
        this.base = "https://updates.example/olympuslauncher/" + client + "/";
        this.clientDir = clientDir;
    }

    public File getClientDir() {
        return clientDir;
    }

    /// the client's files are on disk, i.e. its folder holds anything at all.
    public boolean isInstalled() {
        String[] names = clientDir.list();
        return names != null && names.length > 0;
    }

    /// compare the server manifest with the disk. throws when the server can't be read.
    public Plan check(Listener l) throws IOException, JSONException, NoSuchAlgorithmException {
        JSONArray files = new JSONObject(httpGetString(base + "manifest")).getJSONArray("files");
        Plan plan = new Plan();
        plan.freshInstall = !isInstalled();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            Entry e = new Entry(f.getString("path"), f.getString("sha256").toLowerCase(Locale.ROOT),
                    f.optLong("size", 0));
            l.onStatus("Checking " + e.path);
            if (!matches(new File(clientDir, e.path), e)) {
                plan.toDownload.add(e);
                plan.totalBytes += e.size;
            }
        }
        return plan;
    }

    /// download every planned file that does not match yet. throws InterruptedException when
    /// cancel() was called, IOException when a download fails or its hash is wrong.
    public void apply(Plan plan, Listener l) throws IOException, InterruptedException, NoSuchAlgorithmException {
        try {
            long done = 0;
            byte[] buf = new byte[1 << 16];
            for (Entry e : plan.toDownload) {
                File target = new File(clientDir, e.path);
                if (!matches(target, e)) {
                    target.getParentFile().mkdirs();
                    File tmp = new File(target.getPath() + ".part");
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    l.onStatus(e.path);
                    HttpURLConnection c = open(base + "file/" + e.path);
                    try {
                        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
                        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                if (cancelled) throw new InterruptedException();
                                out.write(buf, 0, n);
                                md.update(buf, 0, n);
                                done += n;
                                l.onProgress(done, plan.totalBytes);
                            }
                        }
                        if (!AppUpdater.hex(md.digest()).equals(e.sha256))
                            throw new IOException("The download of " + e.path + " was damaged, please retry.");
                        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        c.disconnect();
                        tmp.delete();
                    }
                } else {
                    // already in place from an earlier, interrupted run
                    done += e.size;
                    l.onProgress(done, plan.totalBytes);
                }
            }
        } finally {
            cancelled = false;
        }
    }

    /// ask a running (or the next) apply to stop at its next chunk.
    public void cancel() {
        cancelled = true;
    }

    private static boolean matches(File f, Entry e) throws IOException, NoSuchAlgorithmException {
        if (!f.isFile() || f.length() != e.size) return false;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return AppUpdater.hex(md.digest()).equals(e.sha256);
    }

    /// a GET whose body comes back as UTF-8 text; any status but 200 throws.
    public static String httpGetString(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /// a connection with timeouts. the system property olympus.server (e.g.
    /// "http://127.0.0.1:8080"), when set, takes the place of the url's scheme and host.
    public static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("olympus.server");
        if (server != null && !server.isEmpty())
            url = server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        return c;
    }
}
