/*
 * Registers a persisted periodic job with id 1 that runs every fifteen minutes on any network.
 * Each run works on its own thread: it creates the notification channels, asks Updater for a
 * background check, and when paired with background mode on runs Sync and restarts LinkService if
 * no link is connected. Failures in those steps are swallowed, so every run reaches jobFinished.
 */
package uk.fennora.tipugpu;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic job: checks for updates every quarter hour and keeps the link up. */
public class CheckJob extends JobService {
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job with id 1 is kept as it is, so repeated calls do not reset its
        // period.
        if (scheduler.getPendingJob(1) != null) return;
        scheduler.schedule(new JobInfo.Builder(1,
                new ComponentName(context, CheckJob.class))
                .setPeriodic(15 * 60 * 1000L)   // the platform floor
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());   // survives reboots
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            Notes.channels(this);
            try { Updater.backgroundCheck(this); } catch (Exception ignored) {}
            // Catch up and restart the link service if it is not connected.
            if (Store.paired(this) && Store.background(this)) {
                try { Sync.run(this); } catch (Exception ignored) {}
                if (!LinkService.connected) LinkService.start(this);
            }
            jobFinished(parameters, false);
        }).start();
        // True tells the scheduler the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // False: a stopped run is not retried on its own; the periodic schedule carries on.
        return false;
    }
}
