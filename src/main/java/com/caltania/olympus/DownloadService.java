/*
 * Runs a queued game download inside a foreground service, holding a partial wake lock and a
 * high-performance Wi-Fi lock while it works. onStartCommand takes the download waiting in
 * Chronicles.queuedDownload, clears that slot and starts one worker thread. run hands the updater
 * a listener that stores progress on the Chronicle and throttles text and notification updates.
 * When apply returns or throws, run records the outcome, posts a result notification, releases the
 * locks and stops the service.
 */
package com.caltania.olympus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import gr.olympusl2.R;

import java.util.Locale;

/** Long downloads run here so they survive backgrounding and screen-off. */
public class DownloadService extends Service {
    private NotificationManager nm;
    private Thread worker;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW keeps the frequent progress updates silent.
        if (nm.getNotificationChannel("olympus_download") == null)
            nm.createNotificationChannel(new NotificationChannel("olympus_download",
                    "Game downloads", NotificationManager.IMPORTANCE_LOW));
        Chronicle c = Chronicles.queuedDownload;
        // The foreground notification is posted on every start, even one that stops right away; it
        // shows an indeterminate bar until progress arrives, and progress later reuses id 7701 to
        // replace it.
        startForeground(7701, build(c != null ? c.title : "Olympus", "Starting download...", 0, 0, true));
        // When a worker is already running, a new start neither consumes the queued entry nor
        // stops the service; it only reposts the notification.
        if (c != null && worker == null) {
            Chronicles.queuedDownload = null;
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L2Olympus:download");
            // The wake lock times out after 6 hours (21,600,000 ms) even if release is never
            // reached.
            wakeLock.acquire(6 * 3600 * 1000L);
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "L2Olympus:download");
                wifiLock.acquire();
            }
            worker = new Thread(() -> run(c), "olympus-download");
            worker.start();
        } else if (worker == null) stopSelf();
        return START_NOT_STICKY;
    }

    private void run(final Chronicle c) {
        final long started = System.currentTimeMillis();
        boolean finished = false;
        try {
            c.updater.apply(c.plan, new ClientUpdater.Listener() {
                long lastUi, lastNotify;

                @Override
                public void onStatus(String s) {
                }

                @Override
                public void onProgress(long done, long total) {
                    c.done = done;
                    c.total = total;
                    long now = System.currentTimeMillis();
                    // done and total are stored on every callback, but the text refreshes at most
                    // every 300 ms and the notification at most every 1000 ms.
                    if (now - lastUi < 300) return;
                    lastUi = now;
                    // Speed is the average since run began, with elapsed time floored at 1 s; for
                    // example, 50,000,000 bytes after 20 s gives 2.5 MB/s, and 100,000,000 bytes
                    // remaining gives an ETA of "40s".
                    double speed = done / Math.max(1.0, (now - started) / 1000.0);
                    String eta = speed > 0 ? " - " + fmtTime((long) ((total - done) / speed)) + " left" : "";
                    c.status = "Downloading " + Chronicles.mb(done) + " / " + Chronicles.mb(total);
                    c.detail = String.format(Locale.US, "%.1f MB/s", speed / 1_000_000.0) + eta;
                    // Progress is in tenths of a percent against a max of 1000; for example, 250
                    // MB done of 1000 MB gives 250.
                    int pm = total > 0 ? (int) (done * 1000 / total) : 0;
                    if (now - lastNotify >= 1000) {
                        lastNotify = now;
                        nm.notify(7701, build(c.title, c.status + "  " + c.detail, pm, 1000, false));
                    }
                }
            });
            finished = true;
        } catch (InterruptedException e) {
            c.state = Chronicle.State.PAUSED;
            c.status = "Download paused";
            c.detail = "Tap Continue to resume";
        } catch (Exception e) {
            c.state = Chronicle.State.PAUSED;
            c.status = "Download stopped";
            c.detail = Chronicles.msg(e);
        }
        Chronicles.downloading = null;
        // Chronicles.check runs only after apply returned normally.
        if (finished) Chronicles.check(c);
        // The ongoing 7701 notification is removed; the result goes under 7702 so it outlives the
        // service and is dismissed on tap.
        stopForeground(true);
        if (finished || c.state == Chronicle.State.PAUSED)
            nm.notify(7702, new Notification.Builder(this, "olympus_download")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Lineage 2 " + c.title)
                    .setContentText(finished ? "Download complete, tap to play"
                            : c.status + ": " + c.detail)
                    .setContentIntent(openApp())
                    .setAutoCancel(true)
                    .build());
        // Release runs here and again in onDestroy; the isHeld checks make the second call do
        // nothing.
        release();
        stopSelf();
    }

    private Notification build(String title, String text, int progress, int max, boolean indeterminate) {
        return new Notification.Builder(this, "olympus_download")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Lineage 2 " + title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(max, progress, indeterminate)
                .setContentIntent(openApp())
                .build();
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that opens the launcher.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String fmtTime(long s) {
        // For example, 3725 s gives "1h 2m" and 125 s gives "2m 5s".
        if (s >= 3600) return (s / 3600) + "h " + (s % 3600 / 60) + "m";
        if (s >= 60) return (s / 60) + "m " + (s % 60) + "s";
        return s + "s";
    }

    private void release() {
        // Each lock has its own try, so a failure releasing the wake lock does not leave the Wi-Fi
        // lock held.
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
