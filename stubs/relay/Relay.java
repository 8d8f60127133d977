/*
 * Relay stand-in: a small working replacement, for runs and tests on this machine, of the relay
 * server that the app talks to and that can't be had here. It serves one PC over TLS on one local
 * port, with the self-signed localhost certificate the build makes (relay.keystore): the app's
 * REST calls under /<pc>/api/app/, the /<pc>/events WebSocket, and /version.json with the apk
 * under /download/. The PC's side is typed on stdin: code, add, finish, fail, notify, publish,
 * jobs. The rendering itself is not done: finish makes a plain image of the job's resolution.
 */
package relay;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Relay {
    private final String pc;
    private final SSLServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Map<String, byte[]> results = new HashMap<>();
    /** The open event sockets. */
    private final List<OutputStream> listeners = new ArrayList<>();
    private final byte[] apk;
    private final JSONArray releases = new JSONArray();
    private JSONObject version = new JSONObject();
    private String code;
    private boolean notifyFinished = true;
    private int next = 1;

    /** Listens on port for the app of pc, serving apk as the update. */
    public Relay(int port, String pc, Path keystore, Path apk) throws Exception {
        this.pc = pc;
        this.apk = Files.readAllBytes(apk);
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keystore.toFile())) { keys.load(in, "changeit".toCharArray()); }
        var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        var tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port);
        code = String.format("%06d", random.nextInt(1_000_000));
        command("publish 1 1.0 0");
        var accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    var socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) { /* closed */ }
            }
        }, "relay");
        accept.setDaemon(true);
        accept.start();
    }

    /** java relay.Relay [pc]: the relay on relay.port, read from the system properties. */
    public static void main(String[] args) throws Exception {
        var relay = new Relay(Integer.getInteger("relay.port", 8443), args.length > 0 ? args[0] : "desk",
                Path.of(System.getProperty("relay.keystore")), Path.of(System.getProperty("relay.apk")));
        System.out.println("Relay for PC " + relay.pc + " on port " + relay.server.getLocalPort()
                + ", pairing code " + relay.code);
        System.out.println("Commands: code | add <file> <frames> <WxH> | finish <job> | fail <job> | "
                + "notify on|off | publish <versionCode> <versionName> <days ago> | jobs | quit");
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
            if (!line.isBlank()) System.out.println(relay.command(line.trim()));
        System.exit(0);
    }

    public void close() throws IOException {
        server.close();
    }

    /** One command of the PC's side; returns what it prints. */
    public synchronized String command(String line) {
        var word = line.split(" +");
        try {
            switch (word[0]) {
                case "code": return "Pairing code " + code;
                case "add": {
                    var job = job("j" + next++, word[1], Integer.parseInt(word[2]), word[3], "awaiting_approval");
                    push("approve", job, "Approve this render?");
                    return "Added " + job.getString("id");
                }
                case "finish":
                case "fail": {
                    var job = jobs.get(word[1]);
                    if (job == null) return "No job " + word[1];
                    var done = word[0].equals("finish");
                    job.put("state", done ? "done" : "failed").put("finished", System.currentTimeMillis() / 1000.0);
                    if (done) results.put(word[1], image(job.getString("res")));
                    push(done ? "done" : "failed", job, done ? "Render finished" : "Render failed");
                    return job.getString("id") + " " + job.getString("state");
                }
                case "notify":
                    notifyFinished = word[1].equals("on");
                    return "Finished notices " + word[1];
                case "publish": {
                    var released = System.currentTimeMillis() / 1000 - Long.parseLong(word[3]) * 86400;
                    releases.put(new JSONObject().put("versionCode", Integer.parseInt(word[1])).put("released", released));
                    var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
                    version = new JSONObject().put("apk", "/download/tipugpu.apk").put("size", apk.length)
                            .put("sha256", sha).put("versionCode", Integer.parseInt(word[1]))
                            .put("versionName", word[2]).put("releases", releases);
                    return "Published " + word[2];
                }
                case "jobs": return state().toString(2);
                default: return "Unknown command " + word[0];
            }
        } catch (Exception e) {
            return "Could not: " + e;
        }
    }

    private JSONObject job(String id, String filename, int frames, String res, String state) throws Exception {
        var job = new JSONObject().put("id", id).put("state", state).put("filename", filename)
                .put("frames_total", frames).put("res", res).put("finished", 0);
        jobs.put(job.getString("id"), job);
        return job;
    }

    /** The render's stand-in: one plain colour at a tenth of the job's resolution. */
    private static byte[] image(String res) throws IOException {
        var size = res.split("x");
        var picture = new BufferedImage(Math.max(1, Integer.parseInt(size[0]) / 10),
                Math.max(1, Integer.parseInt(size[1]) / 10), BufferedImage.TYPE_INT_RGB);
        for (var x = 0; x < picture.getWidth(); x++)
            for (var y = 0; y < picture.getHeight(); y++) picture.setRGB(x, y, 0x3C78B4);
        var out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private JSONObject state() throws Exception {
        return new JSONObject().put("jobs", new JSONArray(jobs.values())).put("notify_finished", notifyFinished);
    }

    /** Sends an event to every open event socket, dropping those that fail. */
    private void push(String kind, JSONObject job, String title) throws Exception {
        int frames = job.getInt("frames_total");
        var body = job.getString("filename") + " \u00B7 " + frames + (frames == 1 ? " frame" : " frames")
                + " \u00B7 " + job.getString("res");
        var event = new JSONObject().put("kind", kind).put("job", job.getString("id"))
                .put("title", title).put("body", body).toString();
        listeners.removeIf(out -> {
            try {
                frame(out, event);
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    /** One unmasked text frame. */
    private static void frame(OutputStream out, String text) throws IOException {
        var data = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(0x81);
            if (data.length < 126) out.write(data.length);
            else { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xff); }
            out.write(data);
            out.flush();
        }
    }

    private static String line(DataInputStream in) throws IOException {
        var line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** One request a connection. */
    private void serve(Socket socket) {
        try (socket) {
            var in = new DataInputStream(socket.getInputStream());
            var out = socket.getOutputStream();
            var request = line(in).split(" ");
            var headers = new HashMap<String, String>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                var colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            var body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            var target = request[1].split("\\?", 2);
            var query = new HashMap<String, String>();
            if (target.length > 1) for (var pair : target[1].split("&")) {
                var kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            var path = target[0];
            var authorised = tokens.contains(headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""));
            if (path.equals("/" + pc + "/events")) {
                if (!authorised) { answer(out, 403, "Forbidden", "text/plain", new byte[0]); return; }
                events(in, out, headers.get("sec-websocket-key"));
            } else if (path.equals("/version.json")) {
                synchronized (this) { json(out, 200, version); }
            } else if (path.equals("/download/tipugpu.apk")) {
                answer(out, 200, "OK", "application/vnd.android.package-archive", apk);
            } else if (!path.startsWith("/" + pc + "/api/app/")) {
                json(out, 404, new JSONObject().put("error", "No such PC"));
            } else {
                var call = path.substring(pc.length() + 10);
                if (call.equals("pair")) {
                    var asked = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    if (!code.equals(asked.optString("pair"))) {
                        json(out, 403, new JSONObject().put("error", "Wrong pairing code"));
                        return;
                    }
                    var seed = new byte[16];
                    random.nextBytes(seed);
                    var token = HexFormat.of().formatHex(seed);
                    tokens.add(token);
                    System.out.println("Paired with " + asked.optString("name"));
                    json(out, 200, new JSONObject().put("token", token));
                } else if (!authorised) {
                    json(out, 401, new JSONObject().put("error", "Not paired"));
                } else {
                    synchronized (this) { app(out, call, query, body); }
                }
            }
        } catch (Exception e) { /* the connection ends */ }
    }

    /** The app's calls once its token is checked. */
    private void app(OutputStream out, String call, Map<String, String> query, byte[] body) throws Exception {
        switch (call) {
            case "state" -> json(out, 200, state());
            case "action" -> {
                var asked = new JSONObject(new String(body, StandardCharsets.UTF_8));
                var job = jobs.get(asked.optString("job_id"));
                var action = asked.optString("action");
                if (job == null) json(out, 404, new JSONObject().put("error", "No such job"));
                else if (!action.equals("approve") && !action.equals("reject"))
                    json(out, 400, new JSONObject().put("error", "Unknown action " + action));
                else if (!job.getString("state").equals("awaiting_approval"))
                    json(out, 409, new JSONObject().put("error", "The job is not awaiting approval"));
                else {
                    job.put("state", action.equals("approve") ? "queued" : "rejected");
                    json(out, 200, new JSONObject().put("ok", true));
                }
            }
            case "upload/chunk" -> {
                var id = query.getOrDefault("job", "");
                if (id.isEmpty()) {
                    id = "j" + next++;
                    uploads.put(id, new ByteArrayOutputStream());
                }
                var upload = uploads.get(id);
                var offset = Long.parseLong(query.getOrDefault("offset", "-1"));
                if (upload == null) json(out, 404, new JSONObject().put("error", "No such upload"));
                else if (offset != upload.size())
                    json(out, 409, new JSONObject().put("error", "Wrong offset, " + upload.size() + " bytes received"));
                else {
                    upload.write(body);
                    // An empty chunk ends the upload, which becomes a job in the queue.
                    if (body.length == 0) {
                        uploads.remove(id);
                        job(id, "upload-" + id, 0, "", "queued");
                    }
                    json(out, 200, new JSONObject().put("job", id).put("received", upload.size()));
                }
            }
            case "result" -> {
                var image = results.get(query.get("job"));
                if (image == null) json(out, 404, new JSONObject().put("error", "No result"));
                else answer(out, 200, "OK", "image/png", image);
            }
            default -> json(out, 404, new JSONObject().put("error", "Unknown call " + call));
        }
    }

    /** The upgrade, then each "ping" text answered with "pong" until the socket ends. */
    private void events(DataInputStream in, OutputStream out, String key) throws Exception {
        var accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        synchronized (this) { listeners.add(out); }
        try {
            for (;;) {
                var op = in.readUnsignedByte() & 0xf;
                var length = in.readUnsignedByte() & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                var mask = new byte[4];
                in.readFully(mask);
                var data = new byte[length];
                in.readFully(data);
                for (var i = 0; i < length; i++) data[i] ^= mask[i & 3];
                if (op == 0x8) return;
                if (op == 0x1 && new String(data, StandardCharsets.UTF_8).equals("ping")) frame(out, "pong");
            }
        } finally {
            synchronized (this) { listeners.remove(out); }
        }
    }

    private static void json(OutputStream out, int status, JSONObject body) throws IOException {
        answer(out, status, status < 300 ? "OK" : "Error", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(OutputStream out, int status, String reason, String type, byte[] body)
            throws IOException {
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
