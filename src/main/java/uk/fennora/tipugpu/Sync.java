/*
 * Turns one poll of the machine's state into notifications: an approval prompt for each job
 * awaiting approval, a result for each job that finished or failed since the last poll, and
 * clearing of notes for jobs that are queued, rendering, cancelled, rejected or expired. run walks
 * the job list once while tracking the newest finish time, and writes it back to seenFinished only
 * after the loop; describe builds the body text both kinds of notification share.
 */
package uk.fennora.tipugpu;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Polls the machine's job list and raises the notifications for it. Finished
 * jobs are compared against the newest finish time already seen, so a missed
 * poll only delays a notification.
 */
final class Sync {
    /**
     * What a job is in a notification: filename, frame count and resolution.
     */
    static String describe(JSONObject job) {
        // A missing frames_total reads as 0 and gives "0 frames"; for example "a.blend", 1 and
        // "1920x1080" give "a.blend · 1 frame · 1920 × 1080".
        var frames = job.optInt("frames_total");
        return job.optString("filename") + " \u00B7 " + frames
            + (frames == 1 ? " frame \u00B7 " : " frames \u00B7 ")
            + job.optString("res").replace("x", " \u00D7 ");
    }

    /**
     * The lock is class-wide, so overlapping polls run one after another and cannot both start
     * from the same seenFinished. It returns early, leaving seenFinished as it was, when unpaired
     * or when the state has no jobs array.
     */
    static synchronized void run(Context ctx) throws IOException {
        if (!Store.paired(ctx)) return;
        var state = Api.get(ctx, "state");
        var jobs = state.optJSONArray("jobs");
        if (jobs == null) return;

        // Whether you want "finished" messages at all is a preference on the
        // machine.
        var wantFinished = state.optBoolean("notify_finished", true);

        double seen = Store.preferences(ctx).getLong("seenFinished", 0);
        var newest = seen;
        for (var i = 0; i < jobs.length(); i++) {
            var j = jobs.optJSONObject(i);
            var id = j.optString("id");
            var status = j.optString("state");
            if (status.equals("awaiting_approval")) {
                // The key is per job id, so a job that stays awaiting approval across many polls
                // raises its prompt once.
                if (Store.firstTimeNotified(ctx, "approve:" + id))
                    Notes.approval(ctx, id, describe(j));
            } else {
                if (status.equals("queued") || status.equals("rendering") ||
                    status.equals("cancelled") || status.equals("rejected") ||
                    status.equals("expired")) Notes.clear(ctx, id);
                var finished = j.optDouble("finished", 0);
                // Only moments that happened since the last check, so old
                // history is never re-announced.
                if ((status.equals("done") || status.equals("failed")) &&
                    finished > seen + 1) {
                    // newest advances even when finished notices are switched off, so switching
                    // them back on does not announce the backlog.
                    newest = Math.max(newest, finished);
                    if (wantFinished && Store.firstTimeNotified(ctx, status + ":" + id))
                        Notes.result(ctx, id,
                            status.equals("done") ? "Render finished" : "Render failed",
                            describe(j));
                }
            }
        }
        Store.preferences(ctx).edit().putLong("seenFinished", (long) newest).apply();
    }
}
