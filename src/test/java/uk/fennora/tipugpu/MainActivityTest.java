package uk.fennora.tipugpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Switch;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Relay relay;

    @Before
    public void relay() throws Exception {
        // A fresh relay per test on the port that relay_base names.
        relay = Host.relay();
    }

    @After
    public void close() throws Exception {
        // Closing it frees the port for the next test's relay.
        relay.close();
    }

    /** Paired and past the first-run note, on the given tab. */
    private Activity open(String tab) throws Exception {
        Host.pair(relay);
        // Set after pairing, so show() goes straight to the tab instead of the first-run note.
        Store.preferences(app).edit().putBoolean("onboarded", true).apply();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab))
                .setup().get();
    }

    @Test
    public void startsOnPairingWithTheCheckScheduled() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.screen(activity).toString(), Host.shows(activity, "Pair with your PC"));
        // Job id 1 is scheduled from onCreate even before pairing.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void pairsWithTheCodeThePcShows() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping with empty fields must show the note without any network call; the wrong code's
        // failure then arrives through work() as the exception message.
        Host.tap(activity, "Pair");
        assertTrue(Host.shows(activity, "Enter the PC name and the pairing code."));
        Host.type(activity, "PC name", "desk");
        Host.type(activity, "Pairing code", "000000x");
        Host.tap(activity, "Pair");
        Host.await(() -> Host.shows(activity, "Wrong pairing code"));
        Host.type(activity, "Pairing code", Host.code(relay));
        Host.tap(activity, "Pair");
        // With the relay's real code, pairing succeeds and show() moves on to the first-run note.
        Host.await(() -> Host.shows(activity, "Paired with desk"));
        Host.tap(activity, "Continue");
        Host.await(() -> Host.shows(activity, "Nothing in the queue."));
        assertEquals("desk", Store.pc(app));
    }

    @Test
    public void approvesAndRejectsQueuedJobs() throws Exception {
        relay.command("add a.blend 1 1920x1080");
        relay.command("add b.blend 24 640x480");
        var activity = open("queue");
        Host.await(() -> Host.shows(activity, "a.blend \u00B7 1 frame \u00B7 1920 \u00D7 1080"));
        // The first Approve belongs to j1. After the rebuild only j2 still awaits approval, so the
        // single Reject left belongs to j2.
        Host.tap(activity, "Approve");
        Host.await(() -> "queued".equals(Host.state("j1")) && Host.shows(activity, "queued"));
        Host.tap(activity, "Reject");
        Host.await(() -> "rejected".equals(Host.state("j2")));
    }

    @Test
    public void aRequiredUpdateBlocksApproving() throws Exception {
        relay.command("publish 2 2.0 30");
        relay.command("add a.blend 1 1920x1080");
        var activity = open("queue");
        // Fetched on the test thread so the cached manifest is in place before the tap.
        Updater.fetch(app);
        Host.await(() -> Host.shows(activity, "Approve"));
        Host.tap(activity, "Approve");
        // Asserted without waiting, because act() blocks on the main thread before any network
        // call.
        assertTrue(Host.shows(activity, "Update needed"));
        assertEquals("awaiting_approval", Host.state("j1"));
    }

    @Test
    public void sendsAFileInChunks() throws Exception {
        var file = Files.createTempFile("scene", ".blend");
        // One byte table of 1 MiB + 5 bytes forces a full chunk, a 5-byte chunk and the empty
        // closing chunk.
        Files.write(file, new byte[(1 << 20) + 5]);
        var activity = open("queue");
        Host.tap(activity, "Send a file");
        // Feeds the file's Uri to onActivityResult as if the picker had returned it.
        Shadows.shadowOf(activity).receiveResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.toFile())));
        Host.await(() -> Host.shows(activity, "Sent to your PC as job j1."));
        assertEquals("queued", Host.state("j1"));
    }

    @Test
    public void historyShowsTheResultImage() throws Exception {
        relay.command("add a.blend 1 320x200");
        relay.command("finish j1");
        // Finishing j1 first makes it "done", so History shows its card and fetches its image.
        var activity = open("history");
        Host.await(() -> Host.shows(activity, "a.blend"));
        // The result image, not the header's icon, is the one that adjusts its bounds.
        Host.await(() -> Host.find(activity, ImageView.class, v -> v.getAdjustViewBounds()
                && v.getDrawable() instanceof BitmapDrawable b && b.getBitmap() != null) != null);
    }

    @Test
    public void settingsSwitchTheLinkAndUnpair() throws Exception {
        var activity = open("settings");
        // setChecked fires the listener at once, which stores the choice and stops LinkService.
        Host.find(activity, Switch.class, v -> true).setChecked(false);
        assertFalse(Store.background(app));
        assertEquals(LinkService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Host.tap(activity, "Unpair");
        assertFalse(Store.paired(app));
        assertTrue(Host.shows(activity, "Pair with your PC"));
    }

    @Test
    public void checksForAnUpdate() throws Exception {
        relay.command("publish 2 2.0 0");
        var activity = open("settings");
        // Before Check nothing is cached, whatever the relay has published.
        assertTrue(Host.shows(activity, "Not checked yet."));
        Host.tap(activity, "Check");
        Host.await(() -> Host.shows(activity, "Latest: 2.0 \u00B7 update by"));
        // Drops the LinkService starts from onCreate, so the next started service must be
        // UpdateService.
        Shadows.shadowOf(app).clearStartedServices();
        Host.tap(activity, "Update now");
        assertEquals(UpdateService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
