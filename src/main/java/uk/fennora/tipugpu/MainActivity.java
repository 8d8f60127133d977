/*
 * The app's one screen, built in code with Ui. Unpaired it asks for the PC name and the pairing
 * code; once paired it shows the first-run note once, then three tabs chosen by the "tab" extra or
 * the bar at the bottom: the queue with approvals and file sending, the history of finished
 * renders with their images, and the settings. Network calls run on their own threads and come
 * back through runOnUiThread, and any failure is shown on the screen.
 */
package uk.fennora.tipugpu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Pairing, the queue, the history and the settings. */
public class MainActivity extends Activity {
    /**
     * Request code for the document picker. onActivityResult acts only on a result that carries
     * this code, RESULT_OK and non-null data.
     */
    private static final int PICK = 1;
    /**
     * Decides which tab show() builds. open() replaces it from the "tab" extra, and the bar
     * replaces it on a tap. Any value other than "history" or "settings" falls to the queue in
     * show()'s switch.
     */
    private String tab = "queue";
    /**
     * show() replaces this column on every rebuild, so views added to an earlier body leave the
     * screen with it.
     */
    private LinearLayout body;
    /**
     * Made anew in each show() and placed by whichever screen method runs, so say() always writes
     * into the current screen's copy.
     */
    private TextView message;
    /**
     * Created only by queue(), hidden until send() starts an upload.
     */
    private ProgressBar progress;

    /** Work for a thread of its own. */
    interface Task<T> {
        /**
         * Unlike Runnable, it can return a value and throw checked exceptions, which work() turns
         * into the on-screen message.
         */
        T run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // These three calls run on every creation, paired or not, before the screen is built from
        // the launching intent; the tests expect scheduled job 1 to be pending even on the pairing
        // screen.
        Notes.channels(this);
        CheckJob.schedule(this);
        LinkService.start(this);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the intent that first launched
        // the activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // An intent without the extra keeps the current tab, so a re-delivered intent with no
        // "tab" leaves History on History.
        String wanted = intent.getStringExtra("tab");
        if (wanted != null) tab = wanted;
        show();
    }

    /** Builds the whole screen anew: pairing, the first-run note, or the chosen tab. */
    private void show() {
        // The root column holds the header row, then the scrolling body, then the tab bar, but
        // only on tab screens.
        var root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        var head = Ui.row(this);
        var icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_gpu);
        head.addView(icon);
        var title = Ui.bold(this, "Farlit", 20, Ui.INK);
        title.setPadding(Ui.dp(this, 10), 0, 0, 0);
        head.addView(title);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 4));
        root.addView(head);
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 16));
        var scroll = new ScrollView(this);
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll take whatever height the header and bar
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Built before the screen is chosen so each screen method can place it; its text starts
        // empty.
        message = Ui.text(this, "", 14, Ui.BAD);
        // Order matters: unpaired goes to pairing, paired but not onboarded goes to the first-run
        // note, and only then a tab. Neither of the first two gets the bar.
        if (!Store.paired(this)) pairing();
        else if (!Store.preferences(this).getBoolean("onboarded", false)) onboarding();
        else {
            switch (tab) {
                case "history" -> history();
                case "settings" -> settings();
                default -> queue();
            }
            // Added after the scroll, so the bar sits at the bottom.
            root.addView(nav());
        }
        // Replaces the whole view tree, which is how every rebuild discards the previous screen.
        setContentView(root);
    }

    /**
     * The three parallel arrays share index i. The current tab is drawn in ACCENT and the others
     * in DIM, and zero width with weight 1 gives each item an equal share of the row.
     */
    private View nav() {
        var nav = Ui.row(this);
        nav.setBackgroundColor(Ui.NAV);
        String[] tabs = {"queue", "history", "settings"};
        String[] labels = {"Queue", "History", "Settings"};
        int[] icons = {R.drawable.ic_queue, R.drawable.ic_history, R.drawable.ic_settings};
        for (var i = 0; i < tabs.length; i++) {
            String name = tabs[i];
            var item = Ui.bold(this, labels[i], 12, name.equals(tab) ? Ui.ACCENT : Ui.DIM);
            item.setGravity(Gravity.CENTER);
            item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            item.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            // Tapping the tab already shown also rebuilds it, which reloads its data.
            item.setOnClickListener(v -> {
                tab = name;
                show();
            });
            nav.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        return nav;
    }

    private void say(String text) {
        message.setText(text);
    }

    /** Runs task off the main thread, then done with its result on it; a failure is shown. */
    private <T> void work(Task<T> task, Consumer<T> done) {
        // A fresh thread per call. done runs on the main thread only on success. On failure,
        // String.valueOf turns a null exception message into the text "null".
        new Thread(() -> {
            try {
                T result = task.run();
                runOnUiThread(() -> done.accept(result));
            } catch (Exception e) {
                runOnUiThread(() -> say(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private EditText field(String hint) {
        var f = new EditText(this);
        f.setHint(hint);
        f.setSingleLine(true);
        f.setTextColor(Ui.INK);
        f.setHintTextColor(Ui.DIM);
        // Rounded background in the page colour with a line-coloured border, radius 14.
        f.setBackground(Ui.shape(this, Ui.BG, Ui.LINE, 14));
        f.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return f;
    }

    private void pairing() {
        var card = Ui.card(this);
        card.addView(Ui.bold(this, "Pair with your PC", 20, Ui.INK));
        card.addView(Ui.text(this, "Enter your PC's name and the pairing code it shows.", 14, Ui.DIM),
                Ui.wide(this, 6));
        var pc = field("PC name");
        var code = field("Pairing code");
        card.addView(pc, Ui.wide(this, 14));
        card.addView(code, Ui.wide(this, 8));
        // Placed under the fields, so the empty-field note and any pairing failure appear inside
        // the card.
        card.addView(message, Ui.wide(this, 8));
        card.addView(Ui.button(this, "Pair", true, v -> {
            String name = pc.getText().toString().trim();
            String pairing = code.getText().toString().trim();
            // Both inputs are trimmed first, so a field of only spaces counts as empty.
            if (name.isEmpty() || pairing.isEmpty()) {
                say("Enter the PC name and the pairing code.");
                return;
            }
            say("Pairing\u2026");
            work(() -> {
                // The device's model string goes as the fourth argument. The link service is
                // started only after pairing succeeds, and show() then picks the next screen from
                // the stored state.
                Api.pair(this, name, pairing, Build.MODEL);
                LinkService.start(this);
                return null;
            }, nothing -> show());
        }), Ui.wide(this, 12));
        body.addView(card);
    }

    /** Shown once after each pairing, which resets the flag. */
    private void onboarding() {
        var card = Ui.card(this);
        card.addView(Ui.bold(this, "Paired with " + Store.pc(this), 20, Ui.INK));
        card.addView(Ui.text(this, "Render jobs that need your yes or no arrive as notifications: "
                + "approve or reject them there, or here in the queue. Finished renders land in "
                + "History.", 14, Ui.DIM), Ui.wide(this, 6));
        card.addView(Ui.button(this, "Continue", true, v -> {
            // The flag is written before show(), so the rebuild goes straight to the tabs. On SDK
            // 33 and up, posting notifications needs a runtime grant, so it is requested here with
            // request code 1.
            Store.preferences(this).edit().putBoolean("onboarded", true).apply();
            if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            show();
        }), Ui.wide(this, 16));
        body.addView(card);
    }

    /** Loads the state and hands on its jobs, finished or not, to add. */
    private void jobs(LinearLayout list, boolean finished, Task<JSONObject> load,
                      Consumer<JSONObject> add) {
        // The load runs off the main thread. Filtering and adding run on it, keeping jobs whose
        // state is "done" or "failed" when finished is true and all others when false. For
        // example, a "rejected" job lands in the queue, not in History.
        work(load, state -> {
            var jobs = state.optJSONArray("jobs");
            // The null check in the loop condition makes a missing "jobs" array read as an empty
            // list.
            for (var i = 0; jobs != null && i < jobs.length(); i++) {
                var job = jobs.optJSONObject(i);
                var status = job.optString("state");
                if (finished == (status.equals("done") || status.equals("failed"))) add.accept(job);
            }
            // Checked after the loop; both callers add their cards synchronously, so an empty list
            // here means nothing matched.
            if (list.getChildCount() == 0)
                list.addView(Ui.text(this, finished ? "No finished renders yet." : "Nothing in the queue.",
                        14, Ui.DIM), Ui.wide(this, 10));
        });
    }

    /**
     * Any state not listed, including an empty one, gets DIM.
     */
    private static int colour(String state) {
        return switch (state) {
            case "awaiting_approval" -> Ui.ACCENT;
            case "queued", "rendering", "done" -> Ui.GOOD;
            case "failed", "rejected", "cancelled", "expired" -> Ui.BAD;
            default -> Ui.DIM;
        };
    }

    private LinearLayout card(JSONObject job) {
        var card = Ui.card(this);
        var top = Ui.row(this);
        // The description takes the row's spare width, leaving the pill at the right edge.
        top.addView(Ui.text(this, Sync.describe(job), 15, Ui.INK),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        var state = job.optString("state");
        // Underscores become spaces in the pill, for example "awaiting_approval" becomes "awaiting
        // approval".
        top.addView(Ui.pill(this, state.replace('_', ' '), colour(state)));
        card.addView(top);
        return card;
    }

    private void queue() {
        // Opens the system document picker for any openable type; the chosen file comes back
        // through onActivityResult under PICK.
        var send = Ui.button(this, "Send a file", true, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), PICK));
        send.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_send, 0, 0, 0);
        body.addView(send);
        progress = Ui.bar(this, 0, Ui.ACCENT);
        progress.setVisibility(View.GONE);
        body.addView(progress, Ui.wide(this, 8));
        body.addView(message, Ui.wide(this, 8));
        body.addView(Ui.heading(this, "Queue"), Ui.wide(this, 12));
        var list = Ui.column(this);
        body.addView(list);
        // Refresh simply rebuilds the screen, which reruns the load below.
        body.addView(Ui.button(this, "Refresh", false, v -> show()), Ui.wide(this, 12));
        jobs(list, false, () -> {
            // The queue runs Sync.run on the worker thread before reading the state; History reads
            // the state without it.
            Sync.run(this);
            return Api.get(this, "state");
        }, job -> {
            var card = card(job);
            var id = job.optString("id");
            // Only jobs awaiting approval get the two equal-width buttons, with a 10 dp gap before
            // Reject.
            if (job.optString("state").equals("awaiting_approval")) {
                var buttons = Ui.row(this);
                buttons.addView(Ui.button(this, "Approve", true, v -> act("approve", id)),
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                var reject = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                reject.leftMargin = Ui.dp(this, 10);
                buttons.addView(Ui.button(this, "Reject", false, v -> act("reject", id)), reject);
                card.addView(buttons, Ui.wide(this, 12));
            }
            list.addView(card, Ui.wide(this, 10));
        });
    }

    private void act(String action, String job) {
        // The same rule as on the notification: a required update blocks acting on jobs.
        if (Updater.decision(this) == Policy.REQUIRED) {
            say("Update needed: update Farlit in Settings, then approve.");
            return;
        }
        work(() -> {
            Api.action(this, action, job);
            Notes.clear(this, job);
            return null;
        }, nothing -> show());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == PICK && result == RESULT_OK && data != null) send(data.getData());
    }

    /** The size the picker reports, or -1. */
    private long size(Uri uri) {
        // try-with-resources closes the cursor. A null cursor, an empty one, or any exception all
        // yield -1.
        try (var cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Uploads in chunks of 1 MiB: the first goes with no job and the relay's answer names the new
     * job, and an empty last chunk ends the upload.
     */
    private void send(Uri uri) {
        // Read on the main thread before the worker starts; the value is used only for the
        // percentage.
        long size = size(uri);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        say("Sending\u2026");
        work(() -> {
            // The first chunk goes with an empty job; each reply's "job" is carried into the next
            // call.
            var job = "";
            long offset = 0;
            // 1 << 20 is 1,048,576 bytes. readNBytes fills the buffer unless the stream ends, so
            // every data chunk but the last is a full MiB. A file of 1 MiB + 5 bytes sends
            // 1,048,576 bytes at offset 0, then 5 at offset 1,048,576, then the empty chunk at
            // 1,048,581.
            var buffer = new byte[1 << 20];
            try (var in = getContentResolver().openInputStream(uri)) {
                for (int n; (n = in.readNBytes(buffer, 0, buffer.length)) > 0; ) {
                    job = Api.chunk(this, job, offset, buffer, n).getString("job");
                    offset += n;
                    // Computed in long to avoid overflow. An unknown size of -1, or 0, shows 0
                    // percent. After the first chunk of a 1,048,581-byte file this gives 1,048,576
                    // × 100 / 1,048,581 = 99.
                    int percent = size > 0 ? (int) (offset * 100 / size) : 0;
                    runOnUiThread(() -> progress.setProgress(percent));
                }
            }
            // A zero-length chunk at the final offset ends the upload. For an empty file the loop
            // never runs, so this is the only chunk, sent with job "" at offset 0.
            return Api.chunk(this, job, offset, buffer, 0).getString("job");
        }, job -> {
            // say() comes after show() because show() replaces the message view it writes into.
            tab = "queue";
            show();
            say("Sent to your PC as job " + job + ".");
        });
    }

    private void history() {
        body.addView(message);
        body.addView(Ui.heading(this, "History"), Ui.wide(this, 4));
        var list = Ui.column(this);
        body.addView(list);
        jobs(list, true, () -> Api.get(this, "state"), job -> {
            var card = card(job);
            list.addView(card, Ui.wide(this, 10));
            // Failed jobs keep a bare card; each done job starts its own fetch, so images arrive
            // independently of one another.
            if (!job.optString("state").equals("done")) return;
            var image = new ImageView(this);
            image.setAdjustViewBounds(true);
            card.addView(image, Ui.wide(this, 12));
            work(() -> Api.bytes(this, "result?job=" + job.optString("id")),
                    bytes -> image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
        });
    }

    private void settings() {
        body.addView(message);
        var pair = Ui.card(this);
        pair.addView(Ui.heading(this, "Paired PC"));
        pair.addView(Ui.bold(this, Store.pc(this), 18, Ui.INK), Ui.wide(this, 6));
        var background = new Switch(this);
        background.setText("Keep the link open in the background");
        background.setTextColor(Ui.INK);
        background.setChecked(Store.background(this));
        // The choice is stored and the service started or stopped at once to match it.
        background.setOnCheckedChangeListener((view, on) -> {
            Store.background(this, on);
            if (on) LinkService.start(this);
            else LinkService.stop(this);
        });
        pair.addView(background, Ui.wide(this, 12));
        pair.addView(Ui.button(this, "Unpair", false, v -> {
            // After unpairing, show() falls back to the pairing screen.
            Store.unpair(this);
            LinkService.stop(this);
            show();
        }), Ui.wide(this, 12));
        body.addView(pair, Ui.wide(this, 4));

        var update = Ui.card(this);
        update.addView(Ui.heading(this, "Updates"));
        update.addView(Ui.text(this, "Installed: " + Updater.installedName(this), 15, Ui.INK),
                Ui.wide(this, 6));
        var manifest = Updater.cached(this);
        var decision = Updater.decision(this);
        // No cached manifest reads "Not checked yet." whatever the decision. The default branch
        // covers REQUIRED and any other value.
        var status = manifest == null ? "Not checked yet." : "Latest: " + manifest.optString("versionName")
                + " \u00B7 " + switch (decision) {
                    case Policy.CURRENT -> "up to date";
                    case Policy.OPTIONAL -> "update by " + DateFormat.getDateTimeInstance()
                            .format(new Date(Updater.deadline(this) * 1000));
                    default -> "update required";
                };
        update.addView(Ui.text(this, status, 14, decision == Policy.REQUIRED ? Ui.BAD : Ui.DIM),
                Ui.wide(this, 4));
        update.addView(Ui.button(this, "Check", false,
                v -> work(() -> Updater.fetch(this), fetched -> show())), Ui.wide(this, 12));
        // Shown for an optional or a required update, started as a foreground service.
        if (decision != Policy.CURRENT)
            update.addView(Ui.button(this, "Update now", true, v -> {
                startForegroundService(new Intent(this, UpdateService.class));
                say("Downloading the update\u2026");
            }), Ui.wide(this, 8));
        body.addView(update, Ui.wide(this, 12));
    }
}
