/*
 * Checks for, downloads and installs app updates. fetch reads /version.json through Api.publicJson
 * and caches it together with its fetch time. decision and deadline read that cache and pass the
 * installed version code and the release list to Policy, so they need no network. backgroundCheck
 * throttles fetches and notifies once per version. download fetches afresh and streams the file
 * into the cache directory while checking its size and SHA-256, and install writes the verified
 * file into a PackageInstaller session.
 */
package uk.fennora.tipugpu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Update checks, download and install. Whether an update is offered is
 * decided on the device from the release list in the manifest.
 */
final class Updater {
    interface Progress {
        /** Percent downloaded, 0 to 100. */
        void percent(int percent);
    }

    /** The installed version code, or 0 if it cannot be read. */
    static int installed(Context ctx) {
        try {
            return ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * Falls back to "?" when the package info cannot be read.
     */
    static String installedName(Context ctx) {
        try {
            return ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** Last manifest seen, for showing status without blocking anything. */
    static JSONObject cached(Context ctx) {
        try {
            // Any parse failure, including nothing stored yet, gives null, which decision and
            // deadline treat as having no manifest.
            return new JSONObject(Store.preferences(ctx)
                .getString("manifest", ""));
        } catch (Exception e) { return null; }
    }

    static JSONObject fetch(Context ctx) throws IOException {
        var m = Api.publicJson(ctx, "/version.json");
        Store.preferences(ctx).edit()
            .putString("manifest", m.toString())
            .putLong("manifestAt", System.currentTimeMillis() / 1000)
            .apply();
        return m;
    }

    /**
     * Each row is {versionCode, released}; missing fields read as 0, and a missing releases array
     * gives no rows.
     */
    private static long[][] releases(JSONObject m) {
        var r = m.optJSONArray("releases");
        if (r == null) return new long[0][];
        var out = new long[r.length()][];
        for (var i = 0; i < r.length(); i++)
            out[i] = new long[]{r.optJSONObject(i).optLong("versionCode"),
                r.optJSONObject(i).optLong("released")};
        return out;
    }

    static int decision(Context ctx) {
        var m = cached(ctx);
        if (m == null) return Policy.CURRENT;
        // Uses the later of the current time and when the manifest was
        // fetched.
        var now = Math.max(System.currentTimeMillis() / 1000,
            Store.preferences(ctx).getLong("manifestAt", 0));
        // backgroundCheck treats any result but CURRENT as an update on offer.
        return Policy.decide(installed(ctx), releases(m), now);
    }

    /** 0 without a cached manifest, otherwise the policy's deadline. */
    static long deadline(Context ctx) {
        var m = cached(ctx);
        return m == null ? 0 : Policy.deadline(installed(ctx), releases(m));
    }

    static void backgroundCheck(Context ctx) throws IOException {
        // Never check more than once every ten minutes.
        var last = Store.preferences(ctx).getLong("manifestAt", 0);
        // manifestAt is also written by the fetch inside download, so a manual update resets this
        // throttle too; with a fetch at 1000 s, a call at 1500 s returns here.
        if (System.currentTimeMillis() / 1000 - last < 600) return;
        var m = fetch(ctx);
        // One notification per release.
        if (decision(ctx) != Policy.CURRENT &&
            Store.firstTimeNotified(ctx, "update:" + m.optInt("versionCode")))
            Notes.update(ctx, m.optString("versionName"));
    }

    /** Download and verify; hash and exact size before anything installs. */
    static File download(Context ctx, Progress progress) throws Exception {
        var m = fetch(ctx); // latest manifest
        var apk = m.getString("apk");
        // Keeps the request to a path under /download/ on the Api.base host.
        if (!apk.startsWith("/download/"))
            throw new IOException("unexpected download address");
        var want = m.getLong("size");
        // Always the same cache file, overwritten by each download.
        var out = new File(ctx.getCacheDir(), "update.apk");
        var c = (HttpURLConnection) new URL(Api.base(ctx) + apk).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", Api.agent(ctx));
        var code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            throw new IOException("download failed (" + code + ")");
        }
        var sha = MessageDigest.getInstance("SHA-256");
        long got = 0;
        try (InputStream in = c.getInputStream();
             OutputStream o = new FileOutputStream(out)) {
            var b = new byte[32768];
            for (int n; (n = in.read(b)) > 0;) {
                got += n;
                // Stops as soon as the stream outgrows the announced size, instead of writing the
                // excess.
                if (got > want) throw new IOException("the file is larger than announced");
                o.write(b, 0, n);
                sha.update(b, 0, n);
                // An integer percent of the announced size: with 2,000,000 bytes announced,
                // 500,000 received reports 25.
                progress.percent((int) (got * 100 / want));
            }
        }
        var hex = new StringBuilder();
        // %02x prints each byte as two lowercase hex digits, treating negative bytes as unsigned,
        // so the digest gives 64 characters to compare with the manifest's sha256.
        for (var x : sha.digest()) hex.append(String.format("%02x", x));
        // got != want catches a stream that ended early, which the size check inside the loop
        // cannot see.
        if (got != want || !hex.toString().equals(m.getString("sha256")))
            throw new IOException("the download is damaged, try again");
        return out;
    }

    /**
     * Hands the APK to the system installer through a session.
     */
    static void install(Context ctx, File apk) throws Exception {
        var pi = ctx.getPackageManager().getPackageInstaller();
        var params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        // On 12+ the update installs without an extra confirmation where the
        // system allows it.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(PackageInstaller.SessionParams
                .USER_ACTION_NOT_REQUIRED);
        var id = pi.createSession(params);
        try (var session = pi.openSession(id)) {
            try (var in = new FileInputStream(apk);
                 var out = session.openWrite("tipu", 0, apk.length())) {
                var b = new byte[65536];
                for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
                session.fsync(out);
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id doubles as the request code, keeping each session's PendingIntent
            // distinct. The system reports the outcome to InstallReceiver through this broadcast,
            // and FLAG_MUTABLE lets it add its status extras on 12+.
            session.commit(PendingIntent.getBroadcast(ctx, id,
                new Intent(ctx, InstallReceiver.class), flags).getIntentSender());
        } catch (Exception e) {
            pi.abandonSession(id);
            throw e;
        }
    }
}
