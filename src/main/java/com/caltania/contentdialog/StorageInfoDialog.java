/*
 * shows how much storage a container uses and lets the user wipe its caches. three background size
 * scans (the container's drive_c, its .cache folder and the app's cache dir) add bytes into shared
 * atomic counters, and each report also feeds a running total that is redrawn on the ui thread at
 * most every 30 ms, as text and as a percentage of internal storage. the dialog's cancel button is
 * relabeled to clear the caches.
 */
package com.caltania.contentdialog;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.caltania.container.Container;
import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.core.StringUtils;

import gr.olympusl2.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class StorageInfoDialog extends ContentDialog {
    public StorageInfoDialog(Activity activity, Container container) {
        super(activity, R.layout.container_storage_info_dialog);
        setTitle(R.string.storage_info);
        setIcon(R.drawable.icon_info);

        // atomics because the size callbacks add to these from outside the ui thread while
        // updateUI reads them.
        final AtomicLong driveCSize = new AtomicLong();
        final AtomicLong cacheSize = new AtomicLong();
        final AtomicLong totalSize = new AtomicLong();
        final TextView tvDriveCSize = findViewById(R.id.TVDriveCSize);
        final TextView tvCacheSize = findViewById(R.id.TVCacheSize);
        final TextView tvTotalSize = findViewById(R.id.TVTotalSize);
        final TextView tvUsedSpace = findViewById(R.id.TVUsedSpace);
        final CircularProgressIndicator circularProgressIndicator = findViewById(R.id.CircularProgressIndicator);
        // read once when the dialog opens, it is the denominator for every later percentage.
        final long internalStorageSize = FileUtils.getInternalStorageSize();

        final Runnable updateUI = () -> {
            tvDriveCSize.setText(StringUtils.formatBytes(driveCSize.get()));
            tvCacheSize.setText(StringUtils.formatBytes(cacheSize.get()));
            tvTotalSize.setText(StringUtils.formatBytes(totalSize.get()));
            // truncated to a whole percent, e.g. 3 GB used of 64 GB gives 4.6875, shown as 4%.
            int progress = (int) ((double)totalSize.get() / internalStorageSize * 100.0);
            tvUsedSpace.setText(progress+"%");
            circularProgressIndicator.setProgress(progress, true);
        };

        File rootDir = container.getRootDir();
        final File driveCDir = new File(rootDir, ".wine/drive_c");
        File containerCacheDir = new File(rootDir, ".cache");
        final File globalCacheDir = activity.getCacheDir();

        // time of the last redraw, shared by all three scans so together they redraw at most once
        // per 30 ms window.
        final AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
        final Callback<Long> onAddSize = (size) -> {
            // the total grows on every report, even when the redraw is skipped, so the next redraw
            // shows every byte counted so far; a skipped one is redrawn 30 ms later, so the last
            // reports are shown too.
            totalSize.addAndGet(size);
            long currTime = System.currentTimeMillis();
            if (currTime - lastTime.get() > 30) {
                activity.runOnUiThread(updateUI);
                lastTime.set(currTime);
            } else {
                tvTotalSize.removeCallbacks(updateUI);
                tvTotalSize.postDelayed(updateUI, 30);
            }
        };
        // drive_c bytes go into their own counter and the total; both cache folders below feed the
        // one cache counter.
        FileUtils.getSizeAsync(driveCDir, (size) -> {
            driveCSize.addAndGet(size);
            onAddSize.call(size);
        });
        FileUtils.getSizeAsync(containerCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });
        FileUtils.getSizeAsync(globalCacheDir, (size) -> {
            cacheSize.addAndGet(size);
            onAddSize.call(size);
        });

        ((TextView)findViewById(R.id.BTCancel)).setText(R.string.clear_cache);
        setOnCancelCallback(() -> {
            FileUtils.clear(containerCacheDir);
            FileUtils.clear(globalCacheDir);
            // the container's desktopTheme extra is dropped and saved with the caches, so it is
            // not kept after the wipe.
            container.putExtra("desktopTheme", null);
            container.saveData();
        });
    }
}
