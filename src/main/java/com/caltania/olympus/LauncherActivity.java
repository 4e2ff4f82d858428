/*
 * the app's start screen. it shows a row for each chronicle and one for Deliveras, each with the
 * button its state offers, re-reads their volatile state twice a second while resumed, offers
 * the launcher's own update when the server has one, and opens the storage dialog.
 */
package com.caltania.olympus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltania.container.Container;
import com.caltania.contentdialog.StorageInfoDialog;

import gr.olympusl2.R;

import java.io.File;

/**
 * Each shelf row carries its Chronicle as the view tag, and refresh() rebuilds labels, texts and
 * progress from that tag and from DeliverasApp's static fields, so the screen only ever shows
 * state read on the main thread.
 */
public class LauncherActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself 500 ms after each refresh, giving the twice-a-second loop; onResume starts
     * the chain and onPause removes it, so one chain runs while resumed.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Holds one inflated chronicle_row per Chronicle, rebuilt whole by buildShelf().
     */
    private LinearLayout shelf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        shelf = findViewById(R.id.LLShelf);
        buildShelf();
        findViewById(R.id.BTDeliveras).setOnClickListener((v) -> {
            // NOT_INSTALLED and UPDATE both download; any state without a case, such as CHECKING
            // or DOWNLOADING, does nothing, and refresh() hides the button in those states anyway.
            switch (DeliverasApp.state) {
                case NOT_INSTALLED:
                case UPDATE:
                    DeliverasApp.download(this);
                    break;
                case READY:
                    DeliverasApp.play(this);
                    break;
                case ERROR:
                    DeliverasApp.check(this);
                    break;
            }
            // Redraws at once so the new state's label shows without waiting for the next tick.
            refresh();
        });
        // A new Container is made on each tap, so it reads the folder's .container data afresh
        // every time.
        findViewById(R.id.BTStorage).setOnClickListener((v) ->
                new StorageInfoDialog(this, new Container(new File(getFilesDir(), "container"))).show());
        // The update check touches the network, so it runs on its own thread and only hops to the
        // UI thread when there is an offer; it runs once per onCreate, not on every resume.
        AppUpdater updater = new AppUpdater(this);
        new Thread(() -> {
            AppUpdater.Info info = updater.check();
            if (info != null) runOnUiThread(() -> offerUpdate(updater, info));
        }, "app-update-check").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is wrapped in runOnUiThread so the rows are rebuilt on the main thread
        // whichever thread finishes the load.
        Chronicles.loadAndCheckAll(this, () -> runOnUiThread(this::buildShelf));
        DeliverasApp.cleanUp(this);
        // Checking on every resume is what lets the button turn to Play after returning from the
        // system installer.
        DeliverasApp.check(this);
        // post rather than postDelayed, so the first refresh comes right away.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        // Stopping the ticker while paused keeps it from touching views and state in the
        // background.
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    private void buildShelf() {
        shelf.removeAllViews();
        for (Chronicle c : Chronicles.get(this)) {
            // Inflated without attaching, so the row's own layout params apply; it joins the shelf
            // only after its tag and listener are set.
            View row = getLayoutInflater().inflate(R.layout.chronicle_row, shelf, false);
            // refresh() casts this tag back to Chronicle, so every child of the shelf must carry
            // one.
            row.setTag(c);
            ((TextView) row.findViewById(R.id.TVTitle)).setText(c.title);
            row.findViewById(R.id.BTAction).setOnClickListener((v) -> {
                // cancelDownload takes no chronicle, so DOWNLOADING cancels whatever download is
                // running; READY has no case and its button is hidden by refresh().
                switch (c.state) {
                    case NEED_DOWNLOAD:
                    case NEED_UPDATE:
                    case PAUSED:
                        Chronicles.startDownload(this, c);
                        break;
                    case DOWNLOADING:
                        Chronicles.cancelDownload();
                        break;
                    case ERROR:
                        Chronicles.check(c);
                        break;
                }
                refresh();
            });
            shelf.addView(row);
        }
        refresh();
    }

    /**
     * Only reads state and writes views, so it is safe to call as often as the ticker and the
     * click handlers do.
     */
    private void refresh() {
        for (int i = 0; i < shelf.getChildCount(); i++) {
            View row = shelf.getChildAt(i);
            Chronicle c = (Chronicle) row.getTag();
            ((TextView) row.findViewById(R.id.TVStatus)).setText(c.status);
            ((TextView) row.findViewById(R.id.TVDetail)).setText(c.detail);
            // The bar shows only while DOWNLOADING; in other states it is hidden even if done and
            // total hold old values.
            showProgress(row.findViewById(R.id.PBProgress), c.state == Chronicle.State.DOWNLOADING, c.done, c.total);
            // A null label hides the button, which is what happens for READY, CHECKING and any
            // state not listed.
            String label = null;
            switch (c.state) {
                case NEED_DOWNLOAD: label = "Download"; break;
                case NEED_UPDATE: label = "Update"; break;
                case PAUSED: label = "Continue"; break;
                case DOWNLOADING: label = "Cancel"; break;
                case ERROR: label = "Retry"; break;
            }
            showButton(row.findViewById(R.id.BTAction), label);
        }
        ((TextView) findViewById(R.id.TVDeliverasStatus)).setText(DeliverasApp.status);
        ((TextView) findViewById(R.id.TVDeliverasSize)).setText(DeliverasApp.sizeText());
        showProgress(findViewById(R.id.PBDeliveras), DeliverasApp.state == DeliverasApp.State.DOWNLOADING,
                DeliverasApp.done, DeliverasApp.total);
        // DOWNLOADING has no label here, so the Deliveras button disappears for the whole
        // download.
        String label = null;
        switch (DeliverasApp.state) {
            case NOT_INSTALLED: label = "Install"; break;
            case UPDATE: label = "Update"; break;
            case READY: label = "Play"; break;
            case ERROR: label = "Retry"; break;
        }
        showButton(findViewById(R.id.BTDeliveras), label);
    }

    /// the launcher's own update: the offer, then on a tap its download and the installer.
    private void offerUpdate(AppUpdater updater, AppUpdater.Info info) {
        View offer = findViewById(R.id.LLAppUpdate);
        TextView text = findViewById(R.id.TVAppUpdate);
        offer.setVisibility(View.VISIBLE);
        // versionName reports the version installed on the device, so the text names what the user
        // has now.
        text.setText("A new launcher version is out, you have " + AppUpdater.versionName(this) + ".");
        findViewById(R.id.BTAppUpdate).setOnClickListener((button) -> {
            // Disabled so a second tap can't start a second download thread; it is enabled again
            // only when the download fails.
            button.setEnabled(false);
            new Thread(() -> {
                try {
                    // The progress callback comes from the download thread, so each update is
                    // posted to the UI thread before touching the bar.
                    File apk = updater.download(info, (done, total) -> runOnUiThread(() ->
                            showProgress(findViewById(R.id.PBAppUpdate), true, done, total)));
                    runOnUiThread(() -> {
                        // null: the download is not newer than this build
                        if (apk == null) offer.setVisibility(View.GONE);
                        else AppUpdater.install(this, apk);
                    });
                } catch (Exception e) {
                    // On failure the message replaces the offer text and the button comes back, so
                    // the user can try again.
                    runOnUiThread(() -> {
                        text.setText(Chronicles.msg(e));
                        button.setEnabled(true);
                    });
                }
            }, "app-update-download").start();
        });
    }

    /**
     * Example: done 512 of total 2048 gives 512 * 1000 / 2048 = 250, a quarter of the bar; a total
     * of 0 shows 0 instead of dividing by zero.
     */
    private static void showProgress(ProgressBar bar, boolean visible, long done, long total) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // per mille of the bar's max of 1000
        bar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
    }

    /**
     * The text is set only for a shown button, so a hidden one keeps its last label.
     */
    private static void showButton(Button button, String label) {
        button.setVisibility(label != null ? View.VISIBLE : View.GONE);
        if (label != null) button.setText(label);
    }
}
