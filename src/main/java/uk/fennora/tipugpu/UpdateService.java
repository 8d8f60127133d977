/*
 * A foreground service that runs one update at a time. Each start posts the ongoing "updates"
 * notification under id 2 and enters the foreground. Unless a run is already in progress, it then
 * starts a thread that downloads through Updater.download, updating that same notification with
 * the percent, and hands the file to Updater.install. Any failure goes to Notes.updateFailed, and
 * the service leaves the foreground and stops itself once the thread ends.
 */
package uk.fennora.tipugpu;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Downloads and installs an update in the foreground, with the download
 * progress shown in the notification.
 */
public class UpdateService extends Service {
    /**
     * Set while a download thread exists; all starts share it, so a repeated start does not begin
     * a second download.
     */
    private static boolean running;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notes.channels(this);
        var note = new Notification.Builder(this, Notes.UPDATES)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(Ui.ACCENT)
            .setContentTitle("Updating Farlit")
            .setContentText("Downloading\u2026")
            .setOngoing(true)
            .setProgress(100, 0, true);
        // Entering the foreground comes before the running check, so a repeated start still meets
        // the foreground requirement before it returns.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(Notes.UPDATE_ID, note.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(Notes.UPDATE_ID, note.build());
        if (running) return START_NOT_STICKY;
        running = true;
        new Thread(() -> {
            try {
                // A one-element array, because the lambda cannot assign a local; it holds the last
                // percent posted, so a run of callbacks like 3, 3, 4 posts only twice.
                var last = new int[]{-1};
                var apk = Updater.download(this, pct -> {
                    if (pct == last[0]) return;
                    last[0] = pct;
                    Notes.manager(this).notify(Notes.UPDATE_ID, note
                        .setProgress(100, pct, false)
                        .setContentText("Downloading\u2026 " + pct + "%")
                        .build());
                });
                Notes.manager(this).notify(Notes.UPDATE_ID, note
                    .setProgress(0, 0, true)
                    .setContentText("Installing\u2026").build());
                Updater.install(this, apk);
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                Notes.updateFailed(this, String.valueOf(e.getMessage()));
            } finally {
                running = false;
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }
}
