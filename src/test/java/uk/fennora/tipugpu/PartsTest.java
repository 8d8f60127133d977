package uk.fennora.tipugpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import relay.Relay;

/** The parts that run without the screen: the link, notification actions, sync, updates. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Relay relay;

    @Before
    public void relay() throws Exception {
        relay = Host.relay();
    }

    @After
    public void close() throws Exception {
        relay.close();
    }

    @Test
    public void theLinkBringsApprovalsThatTheNotificationAnswers() throws Exception {
        Host.pair(relay);
        // Creating and starting the service opens the link; LinkService.connected is polled until
        // it turns true.
        var link = Robolectric.buildService(LinkService.class).create().startCommand(0, 1);
        Host.await(() -> LinkService.connected);
        // Past the catch-up poll on connecting, so the approval comes over the link.
        Thread.sleep(1000);
        relay.command("add a.blend 24 1920x1080");
        Host.await(() -> Host.notes().stream().anyMatch(note -> note.startsWith("Approve this render?: a.blend")));
        // Sends the PendingIntent behind the newest notification's Approve button, as a tap would.
        Host.press("Approve");
        Host.await(() -> Host.notes().contains("Approved: Rendering starts on your PC."));
        assertEquals("queued", Host.state("j1"));
        link.destroy();
    }

    @Test
    public void aRequiredUpdateBlocksTheNotificationsAnswer() throws Exception {
        Host.pair(relay);
        relay.command("publish 2 2.0 30");
        relay.command("add a.blend 1 1920x1080");
        Updater.fetch(app);
        // The broadcast goes straight to ActionReceiver with the action and job extra a
        // notification button carries; with the required update cached it posts the notice and
        // leaves j1 awaiting.
        app.sendBroadcast(new Intent(app, ActionReceiver.class).setAction("reject").putExtra("job", "j1"));
        Host.await(() -> Host.notes().contains("Update needed: Open Farlit and update it, then approve."));
        assertEquals("awaiting_approval", Host.state("j1"));
    }

    @Test
    public void syncAnnouncesFinishesSecondsApartOnce() throws Exception {
        Host.pair(relay);
        // Stored in seconds, 100 before now, so j1's finish just after counts as new.
        Store.preferences(app).edit().putLong("seenFinished", System.currentTimeMillis() / 1000 - 100).apply();
        relay.command("add a.blend 1 1920x1080");
        relay.command("add b.blend 1 1920x1080");
        relay.command("finish j1");
        Sync.run(app);
        // Clears j1's notice so only notices from later syncs are counted.
        Notes.manager(app).cancelAll();
        // Finishes under a second after the newest one seen are taken for it.
        Thread.sleep(1500);
        relay.command("fail j2");
        Sync.run(app);
        // A second sync with nothing new must not repeat j2's notice.
        Sync.run(app);
        assertEquals("[Render failed: b.blend \u00B7 1 frame \u00B7 1920 \u00D7 1080]", Host.notes().toString());
        // With finished notices off on the PC, a finish is passed over for good.
        relay.command("notify off");
        relay.command("add c.blend 1 1920x1080");
        relay.command("finish j3");
        Sync.run(app);
        // Turning notices back on and syncing again must not announce j3.
        relay.command("notify on");
        Notes.manager(app).cancelAll();
        Sync.run(app);
        assertEquals("[]", Host.notes().toString());
    }

    @Test
    public void theReplacedAppSaysSoAndRestartsItsParts() throws Exception {
        Host.pair(relay);
        // The broadcast goes to this package only; idling the looper lets the receiver run before
        // the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The notice names the installed version, 1.0 under test, and the check job and link
        // service come back.
        assertTrue(Host.notes().contains("Farlit updated: Now on version 1.0. Tap to open."));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        assertEquals(LinkService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void updatingDownloadsAndHandsTheFileToTheInstaller() throws Exception {
        relay.command("publish 2 2.0 0");
        // The service downloads the published build and opens an installer session.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        var installer = app.getPackageManager().getPackageInstaller();
        // The installer's verdict goes to InstallReceiver once the session is committed.
        Host.await(() -> {
            try {
                // get(0) throws while no session exists yet, and that RuntimeException means
                // retry.
                Shadows.shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
                return true;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        // The failed session's verdict reaches InstallReceiver, which posts this notice.
        Host.await(() -> Host.notes().stream().anyMatch(note -> note.startsWith("Update did not finish")));
    }

    @Test
    public void installVerdictsBecomeNotices() {
        var receiver = new InstallReceiver();
        // Success posts nothing.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("[]", Host.notes().toString());
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // Each list holds a single notice, so each verdict's notice takes the place of the one
        // before.
        assertEquals("[Finish the update: Tap to let Android install the new Farlit.]", Host.notes().toString());
        receiver.onReceive(app, new Intent());
        // An intent with no status is treated as a failure, and its missing message prints as
        // null.
        assertEquals("[Update did not finish: null. Tap to try again in the app.]", Host.notes().toString());
    }

    @Test
    public void notifiedKeysStartOverPast200() {
        // Fills the record with 200 distinct keys, each new on first sight.
        for (var i = 0; i < 200; i++) assertTrue(Store.firstTimeNotified(app, "k" + i));
        assertFalse(Store.firstTimeNotified(app, "k0"));
        // The 201st key is still new and the record starts over, so k0 counts as first-time again.
        assertTrue(Store.firstTimeNotified(app, "k200"));
        assertTrue(Store.firstTimeNotified(app, "k0"));
    }
}
