/*
 * Builds relay URLs as base, pc and /api/app/ plus a path, and runs every request through one
 * pipeline. open sets timeouts, the user agent and an optional bearer token, the caller adds the
 * method and body, and read collects the answer and throws Failed for any status of 300 or more.
 * Most calls take the pc name and token from Store. pair and publicJson send no token, and pair
 * saves the token the relay returns.
 */
package uk.fennora.tipugpu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HTTP calls to the relay, authorised by the PC's token. */
final class Api {
    static String base(Context context) {
        return context.getString(R.string.relay_base);
    }

    /**
     * Example: pc "desk" and path "action" give the base followed by /desk/api/app/action; a path
     * may carry its own query string, as chunk's does.
     */
    static String url(Context context, String pc, String path) {
        return base(context) + "/" + pc + "/api/app/" + path;
    }

    static String agent(Context context) {
        return "TipuGPU-Android/" + Updater.installedName(context);
    }

    private static HttpURLConnection open(Context context, String url, String token)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // Redirects are not followed, so a 3xx answer reaches read and is thrown as Failed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", agent(context));
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Statuses of 400 and up are read from the error stream, which can be null, hence the
        // check below.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) try (stream) {
            byte[] buffer = new byte[65536];
            for (int read; (read = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                // 40 << 20 is 40 MiB; the check runs after each write, so the buffer can pass the
                // limit by up to one 64 KiB read before this throws.
                if (out.size() > (40 << 20)) throw new IOException("answer too large");
            }
        }
        if (status >= 300) {
            String message = "Error " + status;
            try {
                // A JSON body with an error field supplies the message; otherwise it stays "Error
                // " plus the status, e.g. "Error 502".
                message = new JSONObject(out.toString("UTF-8")).optString("error", message);
            } catch (Exception ignored) {}
            throw new Failed(status, message);
        }
        return out.toByteArray();
    }

    private static JSONObject json(byte[] body) throws IOException {
        try {
            // Any body that is not a JSON object, including an empty one, surfaces as "unexpected
            // answer".
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("unexpected answer");
        }
    }

    static JSONObject get(Context context, String path) throws IOException {
        return json(read(open(context, url(context, Store.pc(context), path), Store.token(context))));
    }

    /** Raw GET that returns bytes instead of JSON. */
    static byte[] bytes(Context context, String path) throws IOException {
        return read(open(context, url(context, Store.pc(context), path), Store.token(context)));
    }

    /** GET without a token, relative to the relay base. */
    static JSONObject publicJson(Context context, String path) throws IOException {
        // The path is appended directly to the base, with no pc segment and no separator added.
        return json(read(open(context, base(context) + path, null)));
    }

    private static JSONObject send(Context context, String url, String token, JSONObject body)
            throws IOException {
        HttpURLConnection connection = open(context, url, token);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The known size is sent as Content-Length rather than chunked.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(payload);
        }
        return json(read(connection));
    }

    static JSONObject post(Context context, String path, JSONObject body) throws IOException {
        return send(context, url(context, Store.pc(context), path), Store.token(context), body);
    }

    static JSONObject chunk(Context context, String jobId, long offset, byte[] data, int length)
            throws IOException {
        String path = "upload/chunk?job=" + jobId + "&offset=" + offset;
        HttpURLConnection connection = open(context, url(context, Store.pc(context), path), Store.token(context));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Raises the 60 s read timeout from open to 120 s while the relay answers an upload.
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Only the first length bytes of data are sent, so the caller may pass a larger, reused
        // buffer.
        connection.setFixedLengthStreamingMode(length);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(data, 0, length);
        }
        return json(read(connection));
    }

    static void pair(Context context, String pc, String code, String deviceName) throws Exception {
        JSONObject body = new JSONObject().put("pair", code).put("name", deviceName);
        // There is no token yet, so this posts to the given pc rather than the stored one; an
        // answer without a token field throws from getString and nothing is stored.
        JSONObject answer = send(context, url(context, pc, "pair"), null, body);
        Store.pair(context, pc, answer.getString("token"));
    }

    static void action(Context context, String action, String jobId) throws Exception {
        JSONObject body = new JSONObject().put("action", action);
        // A null jobId leaves out job_id, so the action names no job.
        if (jobId != null) body.put("job_id", jobId);
        post(context, "action", body);
    }

    /**
     * Carries the HTTP status so callers can branch on it, as LinkService does for 401 and 403.
     */
    static final class Failed extends IOException {
        final int code;
        Failed(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
