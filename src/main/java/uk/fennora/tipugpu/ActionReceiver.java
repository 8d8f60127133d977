/*
 * Handles the Approve and Reject buttons on a job notification. It removes the job's notification,
 * stops with an "Update needed" result while Updater reports a required update, and otherwise
 * posts the action to the relay through Api and replaces the notification with the outcome. The
 * work runs on its own thread under goAsync, and the finally block calls finish on every path,
 * including failures.
 */
package uk.fennora.tipugpu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Approve or Reject pressed on the notification itself. */
public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String job = intent.getStringExtra("job");
        // Intents without a job extra or with any other action return before goAsync, so no
        // pending result is left open.
        if (job == null || !("approve".equals(action) || "reject".equals(action))) return;
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                Notes.clear(context, job);
                // A required update blocks acting on the job from here.
                if (Updater.decision(context) == Policy.REQUIRED) {
                    Notes.result(context, job, "Update needed", "Open Farlit and update it, then approve.");
                    return;
                }
                Api.action(context, action, job);
                boolean approved = action.equals("approve");
                Notes.result(context, job, approved ? "Approved" : "Rejected",
                        approved ? "Rendering starts on your PC." : "The job was removed.");
            } catch (Exception e) {
                Notes.result(context, job, "Could not " + action, String.valueOf(e.getMessage()));
            } finally {
                pending.finish();
            }
        }).start();
    }
}
