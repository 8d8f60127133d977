/*
 * A WebSocket client on a TLS socket. The constructor connects, checks the hostname, sends the
 * HTTP upgrade with a bearer token and accepts only a 101 reply, throwing Api.Failed otherwise.
 * send writes one masked text frame of at most 125 bytes. read loops over incoming frames,
 * answering pings and returning the next text message, and it shares the single buffered input
 * stream with line. frame is synchronized, so a pong sent from read cannot interleave with a frame
 * from send.
 */
package uk.fennora.tipugpu;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A hand-rolled WebSocket client: the client half of RFC 6455 over TLS,
 * with no compression and only short outgoing messages.
 */
final class Ws {
    private final SecureRandom rng = new SecureRandom();
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    Ws(String url, String token, String userAgent) throws IOException {
        var uri = URI.create(url);
        // No explicit port means 443, the TLS default.
        var port = uri.getPort() > 0 ? uri.getPort() : 443;
        var plain = new Socket();
        try {
        plain.connect(new InetSocketAddress(uri.getHost(), port), 15000);
        var tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(plain, uri.getHost(), port, true);
        // Verify the hostname: the default SSLSocketFactory does NOT, so
        // without this a wrong cert for some other valid domain passes.
        var p = tls.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(p);
        // A 20 s read timeout covers the handshake and the upgrade reply; it is raised to 150 s
        // once the connection is upgraded.
        tls.setSoTimeout(20000);
        tls.startHandshake();
        socket = tls;
        in = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
        out = tls.getOutputStream();

        // 16 random bytes, base64-encoded, as the protocol requires for the upgrade key.
        var key = new byte[16];
        rng.nextBytes(key);
        var req = "GET " + uri.getRawPath() + " HTTP/1.1\r\n" +
            "Host: " + uri.getHost() + "\r\n" +
            "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Version: 13\r\n" +
            "Sec-WebSocket-Key: " + Base64.encodeToString(
                key, Base64.NO_WRAP) + "\r\n" +
            "User-Agent: " + userAgent + "\r\n" +
            "Authorization: Bearer " + token + "\r\n\r\n";
        out.write(req.getBytes(StandardCharsets.UTF_8));
        var status = line();
        // Discards the reply's headers up to the blank line that ends them.
        while (!line().isEmpty()) { /* headers */ }
        if (!status.contains(" 101 ")) {
            close();
            // Only 403 is passed through; any other status that is not 101 is reported as 500.
            var code = status.contains(" 403 ") ? 403 : 500;
            throw new Api.Failed(code, status);
        }
        tls.setSoTimeout(150000);
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    /**
     * Reads one header line byte by byte and drops carriage returns; end of stream, or more than
     * 8000 bytes, throws.
     */
    private String line() throws IOException {
        var buf = new ByteArrayOutputStream();
        for (;;) {
            var c = in.read();
            if (c == '\n') return buf.toString("UTF-8");
            if (c < 0 || buf.size() > 8000) throw new IOException("closed");
            if (c != '\r') buf.write(c);
        }
    }

    void send(String text) throws IOException {
        frame(0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void frame(int op, byte[] data) throws IOException {
        // Only the 7-bit length form is written, and it fits 0 to 125 bytes.
        if (data.length > 125) throw new IOException("message too long");
        var mask = new byte[4];
        rng.nextBytes(mask);
        var b = new byte[data.length + 6];
        // The first byte is the FIN bit plus the opcode. The second sets the mask bit along with
        // the length, followed by four mask bytes and the payload XORed with them in turn. Sending
        // "hi" produces 8 bytes.
        b[0] = (byte) (0x80 | op);
        b[1] = (byte) (0x80 | data.length);
        System.arraycopy(mask, 0, b, 2, 4);
        for (var i = 0; i < data.length; i++) b[6 + i] = (byte) (data[i] ^ mask[i & 3]);
        out.write(b);
        out.flush();
    }

    /** Blocks until the next text message; pings are answered and other frames skipped. */
    String read() throws IOException {
        for (;;) {
            var b0 = in.readUnsignedByte();
            var b1 = in.readUnsignedByte();
            long len = b1 & 0x7f;
            // A length of 126 or 127 means the real length follows as 16 or 64 bits. Anything over
            // 65536 bytes, or a negative 64-bit value, is refused before any allocation.
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            if (len < 0 || len > 65536) throw new IOException("message too large");
            var data = new byte[(int) len];
            in.readFully(data);
            var op = b0 & 0xf;
            if (op == 0x8) throw new IOException("closed by server");
            // A ping is answered with a pong carrying the same payload; frame types other than
            // close, ping and text are read and dropped.
            if (op == 0x9) { frame(0xa, data); continue; }
            if (op == 0x1) return new String(data, StandardCharsets.UTF_8);
        }
    }

    void close() { try { socket.close(); } catch (IOException ignored) { } }
}
