/*
 * Builds and posts every notification the app shows: it creates four channels, wraps each tap in a
 * PendingIntent that opens MainActivity on a chosen tab, and posts under fixed ids. Job
 * notifications share JOB_ID with the job id as tag, so an approval, a result and clear for one
 * job replace each other. Update notices share UPDATE_ID and likewise replace each other, and the
 * link notice uses LINK_ID, which LinkService also passes to startForeground.
 */
package uk.fennora.tipugpu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

/** Every notification this app can show, and where it goes when tapped. */
final class Notes {
    static final String APPROVALS = "approvals";
    static final String RESULTS = "results";
    static final String LINK = "link";
    static final String UPDATES = "updates";
    static final int LINK_ID = 1;
    static final int UPDATE_ID = 2;
    static final int JOB_ID = 10;   // job notifications share this id and are told apart by tag

    static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Creating a channel that already exists does not duplicate it, so entry points call this
     * before posting.
     */
    static void channels(Context context) {
        NotificationChannel approvals = new NotificationChannel(APPROVALS,
                "Approval requests", NotificationManager.IMPORTANCE_HIGH);
        approvals.setDescription("A job is waiting for your yes or no");
        NotificationChannel results = new NotificationChannel(RESULTS,
                "Finished renders", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel link = new NotificationChannel(LINK,
                "Background connection", NotificationManager.IMPORTANCE_MIN);
        link.setDescription("Keeps the line to your PC open so approvals arrive at once");
        link.setShowBadge(false);
        NotificationChannel updates = new NotificationChannel(UPDATES,
                "App updates", NotificationManager.IMPORTANCE_DEFAULT);
        for (NotificationChannel channel : new NotificationChannel[]{approvals, results, link, updates}) {
            manager(context).createNotificationChannel(channel);
        }
    }

    /**
     * The request code keeps PendingIntents apart: with the same code and the same target,
     * FLAG_UPDATE_CURRENT would overwrite the tab extra of the existing one.
     */
    private static PendingIntent openApp(Context context, String tab, int request) {
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, request, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Builder with the app's icon and colour. */
    private static Notification.Builder builder(Context context, String channel,
                                                String title, String body) {
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Ui.ACCENT)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body));
    }

    static Notification link(Context context, String text) {
        return builder(context, LINK, "Farlit", text)
                .setGroup(LINK).setOngoing(true)
                .setContentIntent(openApp(context, "queue", LINK_ID))
                .build();
    }

    private static Notification.Action action(Context context, String label, String verb,
                                              String jobId) {
        Intent intent = new Intent(context, ActionReceiver.class)
                .setAction(verb).putExtra("job", jobId);
        // The request code comes from verb plus job id, giving Approve and Reject for each job
        // their own PendingIntent.
        PendingIntent pending = PendingIntent.getBroadcast(context, (verb + jobId).hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action.Builder builder = new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat), label, pending);
        // On API 31 and up the device must be unlocked before the action is sent.
        if (Build.VERSION.SDK_INT >= 31) builder.setAuthenticationRequired(true);
        return builder.build();
    }

    static void approval(Context context, String jobId, String body) {
        Notification.Builder builder = builder(context, APPROVALS,
                "Approve this render?", body)
                .setContentIntent(openApp(context, "queue", jobId.hashCode()))
                .setCategory(Notification.CATEGORY_STATUS)
                .setGroup("job-" + jobId).setAutoCancel(true);
        // Below API 31 the approval has no buttons and only opens the queue tab.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.addAction(action(context, "Approve", "approve", jobId))
                    .addAction(action(context, "Reject", "reject", jobId));
        }
        manager(context).notify(jobId, JOB_ID, builder.build());
    }

    static void result(Context context, String jobId, String title, String body) {
        manager(context).notify(jobId, JOB_ID,
                builder(context, RESULTS, title, body)
                        .setContentIntent(openApp(context, "history", jobId.hashCode()))
                        .setGroup("job-" + jobId).setAutoCancel(true)
                        .build());
    }

    static void clear(Context context, String jobId) {
        // Removes whichever notification holds this job's tag, approval or result.
        manager(context).cancel(jobId, JOB_ID);
    }

    static void update(Context context, String name) {
        Intent start = new Intent(context, UpdateService.class);
        // Update now starts UpdateService as a foreground service straight from the notification,
        // without opening the app.
        PendingIntent pending = PendingIntent.getForegroundService(context, 20, start,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action install = new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat), "Update now", pending).build();
        manager(context).notify(UPDATE_ID, builder(context, UPDATES,
                "Update available",
                "Farlit " + name + " is ready. Tap Update now: it downloads, installs and restarts by itself.")
                .setContentIntent(openApp(context, "settings", UPDATE_ID))
                .addAction(install)
                .setGroup("update").setAutoCancel(true)
                .build());
    }

    static void updateFailed(Context context, String detail) {
        manager(context).notify(UPDATE_ID, builder(context, UPDATES,
                "Update did not finish", detail + ". Tap to try again in the app.")
                .setContentIntent(openApp(context, "settings", UPDATE_ID + 1))
                .setAutoCancel(true).build());
    }

    static void installNeedsTap(Context context, Intent confirm) {
        // confirm is the installer's own intent, so the tap starts the system install prompt.
        PendingIntent pending = PendingIntent.getActivity(context, 21, confirm,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager(context).notify(UPDATE_ID, builder(context, UPDATES,
                "Finish the update", "Tap to let Android install the new Farlit.")
                .setContentIntent(pending).setAutoCancel(true).build());
    }

    static void updated(Context context, String name) {
        manager(context).notify(UPDATE_ID, builder(context, UPDATES,
                "Farlit updated", "Now on version " + name + ". Tap to open.")
                .setContentIntent(openApp(context, "queue", UPDATE_ID + 2))
                .setAutoCancel(true).setTimeoutAfter(6 * 60 * 60 * 1000)
                .build());
    }
}
