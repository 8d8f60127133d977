/*
 * Runs a foreground service whose one worker thread keeps a WebSocket open to the relay's events
 * endpoint for the stored pc. onStartCommand posts the ongoing link notification and starts the
 * loop thread and a network callback only once. The loop connects, catches up through Sync, shows
 * each message, and after a failure waits with doubling backoff, woken early when a network
 * appears. onDestroy ends it by clearing running, closing the socket and interrupting the thread,
 * and CheckJob reads the static connected flag to decide on a restart.
 */
package uk.fennora.tipugpu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * The background half: one WebSocket held open through the relay, so approvals
 * arrive over a connection rather than a scheduler. Foreground service with
 * connected-device type.
 */
public class LinkService extends Service {
    /**
     * Cleared only by onDestroy; the loop and the pinger both poll it.
     */
    private volatile boolean running;
    /**
     * The live connection, kept so onDestroy can close it and the pinger can tell whether its
     * connection is still current.
     */
    private volatile Ws socket;
    private Thread thread;
    private final Object wake = new Object();
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Static so other components can check the link without binding; true from a successful Ws
     * construction until that connection ends.
     */
    static volatile boolean connected;

    static void start(Context context) {
        // Does nothing unless paired with background mode on.
        if (!Store.paired(context) || !Store.background(context)) return;
        try { context.startForegroundService(new Intent(context, LinkService.class)); }
        catch (Exception ignored) {}  // denied by the system
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, LinkService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notes.channels(this);
        String status = connected ? "Listening for approvals on " + Store.pc(this) : "Connecting to your PC";
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(Notes.LINK_ID, Notes.link(this, status),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else
                startForeground(Notes.LINK_ID, Notes.link(this, status));
        } catch (Exception e) {
            stopSelf();   // started without the right to run: fail quietly
            return START_NOT_STICKY;
        }
        // Checked only after startForeground, since a service started with startForegroundService
        // must call it even when it is about to stop.
        if (!Store.paired(this) || !Store.background(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start only reposts the notification; the existing thread and callback are
        // reused.
        if (thread == null) {
            running = true;
            thread = new Thread(this::loop, "tipu-link");
            thread.start();
            // A network coming back cuts the reconnect wait short.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    synchronized (wake) { wake.notifyAll(); }
                }
            };
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(networkCallback);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        connected = false;
        // A blocking read can't be interrupted by this thread, so closing the
        // socket is the real cancellation.
        Ws current = socket;
        // Closed on a separate thread so onDestroy does not wait on close.
        if (current != null) new Thread(current::close).start();
        if (thread != null) thread.interrupt();
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    private void status(String text) {
        if (running) Notes.manager(this).notify(Notes.LINK_ID, Notes.link(this, text));
    }

    /** Connect, read until it breaks, back off, repeat for as long as we're wanted. */
    private void loop() {
        PowerManager.WakeLock wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tipu:message");
        // Starts at 2 s, resets on each connect, and doubles after each wait up to 5 minutes: 2,
        // 4, 8 … 256, then 300 s.
        long retry = 2000;
        while (running && Store.paired(this)) {
            Ws ws = null;
            try {
                // A base beginning with https becomes wss, followed by the pc name and /events.
                String url = Api.base(this).replaceFirst("^https", "wss")
                        + "/" + Store.pc(this) + "/events";
                ws = new Ws(url, Store.token(this), Api.agent(this));
                socket = ws;
                connected = true;
                retry = 2000;
                status("Listening for approvals on " + Store.pc(this));
                Ws current = ws;
                Thread pinger = new Thread(() -> {
                    try {
                        // Keep-alive every minute.
                        while (running && socket == current) {
                            Thread.sleep(60_000);
                            current.send("ping");
                        }
                    } catch (InterruptedException ignored) {
                    } catch (Exception e) {
                        current.close();
                    }
                }, "tipu-ping");
                pinger.start();
                try {
                    // Catch up once connected.
                    try { Sync.run(this); } catch (Exception ignored) {}
                    while (running) {
                        String text = ws.read();
                        // Keep-alive replies are skipped without taking the wake lock.
                        if (text.equals("pong")) continue;
                        wakeLock.acquire(15_000);   // let the notification reach the screen
                        // A message that is not JSON throws here, ending this connection and
                        // leading to a reconnect.
                        show(new JSONObject(text));
                    }
                } finally {
                    pinger.interrupt();
                }
            } catch (Api.Failed e) {
                // Auth failures wait at least 30 s before the next try, e.g. 2 s becomes 30 s and
                // then 60 s after doubling; other errors keep the current backoff.
                if (e.code == 401 || e.code == 403) retry = Math.max(retry, 30_000);
            } catch (Exception ignored) {
            } finally {
                socket = null;
                connected = false;
                if (ws != null) ws.close();
            }
            if (!running) break;
            status("Reconnecting…");
            synchronized (wake) {
                // An interrupt from onDestroy ends the loop during the wait.
                try { wake.wait(retry); } catch (InterruptedException e) { return; }
            }
            retry = Math.min(retry * 2, 300_000);
        }
    }

    /**
     * firstTimeNotified keys such as "approve:" or "done:" plus the job id keep a repeated message
     * for the same kind and job from notifying twice; the fallback under the "test" tag has no
     * such check.
     */
    private void show(JSONObject message) {
        String kind = message.optString("kind");
        String job = message.optString("job");
        if (kind.equals("approve")) {
            if (Store.firstTimeNotified(this, "approve:" + job))
                Notes.approval(this, job, message.optString("body"));
        } else if (kind.equals("done") || kind.equals("failed")) {
            // The approval notification is cleared even when the result itself is a repeat and is
            // not shown again.
            Notes.clear(this, job);
            if (Store.firstTimeNotified(this, kind + ":" + job))
                Notes.result(this, job, message.optString("title"), message.optString("body"));
        } else {
            // Any other kind is shown as-is under the "test" tag.
            Notes.result(this, "test", message.optString("title"), message.optString("body"));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
