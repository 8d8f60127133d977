/*
 * The app's start on its host, Robolectric, which stands in for the phone: main runs this class's
 * one test, which launches the real MainActivity with the real manifest and resources and runs
 * the services the app starts, against the relay stand-in, which it starts where relay_base points.
 * It then takes typed steps from stdin and prints the screen after each; it is not part of the
 * test run. Steps: tap <text>, type <field> <text>, press <action> (on the newest notification
 * that has it), wait, show, notes, shot <file.png>, pc <relay command>, quit.
 */
package uk.fennora.tipugpu;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Each service the app started, created once as Android does. */
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    public static void main(String[] args) {
        var result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        var relay = Host.relay();
        System.out.println(relay.command("code"));
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            var step = line.trim().split(" ", 2);
            var rest = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "tap" -> Host.tap(activity, rest);
                case "type" -> {
                    for (var hint : new String[]{"PC name", "Pairing code"})
                        if (rest.startsWith(hint + " ")) Host.type(activity, hint, rest.substring(hint.length() + 1));
                }
                case "press" -> {
                    try { Host.press(rest); } catch (AssertionError none) { System.out.println(none.getMessage()); }
                }
                case "wait", "show" -> { }
                case "notes" -> Host.notes().forEach(System.out::println);
                case "shot" -> shot(activity, rest);
                case "pc" -> System.out.println(relay.command(rest));
                case "quit" -> { return; }
                default -> System.out.println("Steps: tap, type, press, wait, show, notes, shot, pc, quit");
            }
            settle(activity);
        }
    }

    /** Runs what the app started for two seconds, then prints the screen. */
    private static void settle(Activity activity) throws Exception {
        var end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            var started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                @SuppressWarnings("unchecked")
                var type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                SERVICES.computeIfAbsent(type, t -> Robolectric.buildService(t, started).create())
                        .withIntent(started).startCommand(0, 1);
            }
            Thread.sleep(50);
        }
        System.out.println("---");
        Host.screen(activity).forEach(System.out::println);
    }

    private static void shot(Activity activity, String file) throws Exception {
        var view = activity.getWindow().getDecorView();
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
