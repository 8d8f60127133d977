/*
 * What the tests and Start do as the phone and its user: start the relay stand-in where relay_base
 * points, pair, wait for the main thread to catch up, read and tap the screen, and read the posted
 * notifications.
 */
package uk.fennora.tipugpu;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import relay.Relay;

final class Host {
    /** The relay stand-in on the port that relay_base names. */
    static Relay relay() throws Exception {
        var port = URI.create(Api.base(RuntimeEnvironment.getApplication())).getPort();
        return new Relay(port, "desk", Path.of(System.getProperty("relay.keystore")),
                Path.of(System.getProperty("relay.apk")));
    }

    static String code(Relay relay) {
        return relay.command("code").replace("Pairing code ", "");
    }

    static void pair(Relay relay) throws Exception {
        Api.pair(RuntimeEnvironment.getApplication(), "desk", code(relay), "test");
    }

    /** What state the relay reports for job, read as the app reads it. */
    static String state(String job) {
        try {
            var jobs = Api.get(RuntimeEnvironment.getApplication(), "state").getJSONArray("jobs");
            for (var i = 0; i < jobs.length(); i++)
                if (jobs.getJSONObject(i).getString("id").equals(job)) return jobs.getJSONObject(i).getString("state");
            return null;
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Runs the main thread until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (var i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Every text shown, buttons in brackets and fields as hint: text. */
    static List<String> screen(Activity activity) {
        var out = new ArrayList<String>();
        walk(activity.getWindow().getDecorView(), view -> {
            if (view instanceof EditText e) out.add(e.getHint() + ": " + e.getText());
            else if (view instanceof Button b) out.add("[" + b.getText() + "]");
            else if (view instanceof TextView t && t.length() > 0) out.add(t.getText().toString());
        });
        return out;
    }

    static boolean shows(Activity activity, String text) {
        return screen(activity).stream().anyMatch(line -> line.contains(text));
    }

    /** Clicks the first shown view whose text is label. */
    static void tap(Activity activity, String label) {
        var found = find(activity, TextView.class, t -> t.getText().toString().equals(label));
        if (found == null) throw new AssertionError("no " + label + " on " + screen(activity));
        found.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the type that passes test, or null. */
    static <T extends View> T find(Activity activity, Class<T> type, java.util.function.Predicate<T> test) {
        var found = new ArrayList<T>();
        walk(activity.getWindow().getDecorView(), view -> {
            if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        });
        return found.isEmpty() ? null : found.get(0);
    }

    static void type(Activity activity, String hint, String text) {
        walk(activity.getWindow().getDecorView(), view -> {
            if (view instanceof EditText e && hint.equals(String.valueOf(e.getHint()))) e.setText(text);
        });
    }

    /** Sends the action labelled label of the newest notification that has one. */
    static void press(String label) throws Exception {
        var notes = Shadows.shadowOf(Notes.manager(RuntimeEnvironment.getApplication())).getAllNotifications();
        for (var i = notes.size() - 1; i >= 0; i--)
            if (notes.get(i).actions != null)
                for (var action : notes.get(i).actions)
                    if (action.title.toString().equals(label)) {
                        action.actionIntent.send();
                        return;
                    }
        throw new AssertionError("no notification action " + label);
    }

    /** Title and text of each posted notification. */
    static List<String> notes() {
        var out = new ArrayList<String>();
        for (var note : Shadows.shadowOf(Notes.manager(RuntimeEnvironment.getApplication())).getAllNotifications())
            out.add(note.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + note.extras.getCharSequence(Notification.EXTRA_TEXT));
        return out;
    }

    private static void walk(View view, java.util.function.Consumer<View> each) {
        if (view.getVisibility() != View.VISIBLE) return;
        each.accept(view);
        if (view instanceof ViewGroup group)
            for (var i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), each);
    }
}
