/*
 * Keeps a process-wide offset between server and local time, and signs requests with the Hawk 1
 * scheme for one id and key. currentTimeMillis adds the offset that syncServerTime stored.
 * createHeader takes its timestamp from that corrected time, so once a server time has been given,
 * signed requests carry times near the server's own. createHeader hashes the payload when one is
 * given, builds the normalized string, computes an HMAC over it with the key, and assembles the
 * quoted header fields.
 */
package co.garlador.garlador;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Server-synced time (static) and, per instance, a Hawk 1 request signer for one set of
 * credentials.
 */
class Clock {
    /** Server time minus local time, in ms; set from a Hawk 401 challenge. */
    private static volatile long skewMs;

    private final String id;
    private final String key;

    Clock(String id, String key) {
        this.id = id;
        this.key = key;
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis() + skewMs;
    }

    static void syncServerTime(long serverTimeMs) {
        // Only the difference is stored, so later reads keep following the local clock: a server
        // time of 1,000,500 ms against a local 1,000,000 ms gives a skew of +500.
        skewMs = serverTimeMs - System.currentTimeMillis();
    }

    static long getSkewMs() {
        return skewMs;
    }

    /**
     * Builds the Authorization header value. payload null means no payload hash is sent.
     */
    String createHeader(URI uri, String method, String contentType, String ext, Buffer payload) {
        try {
            // Hawk timestamps are whole seconds; integer division drops the milliseconds.
            long ts = currentTimeMillis() / 1000;
            String nonce = SdkUtils.randomString(6);

            String hash = null;
            if (payload != null) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Payload hash input is the fixed prefix line, the content type line, the raw body
                // bytes and a closing newline. snapshot reads the buffer without consuming it, so
                // the body can still be sent.
                digest.update(("hawk.1.payload\n" + contentType + "\n").getBytes(StandardCharsets.UTF_8));
                digest.update(payload.snapshot().toByteArray());
                digest.update((byte) '\n');
                hash = Base64.getEncoder().encodeToString(digest.digest());
            }

            // The resource is the raw path plus the raw query, kept percent-encoded as it goes on
            // the wire.
            String resource = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            // With no explicit port, the scheme's default is used: 443 for https, 80 for anything
            // else.
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            // Each field sits on its own line in this fixed order, and an absent hash or ext
            // leaves an empty line, because the server rebuilds this string to check the mac.
            // Backslashes and newlines in ext are escaped, so ext can't add lines.
            String normalized = "hawk.1.header\n"
                    + ts + "\n"
                    + nonce + "\n"
                    + method.toUpperCase(Locale.ROOT) + "\n"
                    + resource + "\n"
                    + uri.getHost().toLowerCase(Locale.ROOT) + "\n"
                    + port + "\n"
                    + (hash != null ? hash : "") + "\n"
                    + (ext != null ? ext.replace("\\", "\\\\").replace("\n", "\\n") : "") + "\n";

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));

            // The id and ext are escaped for backslashes and quotes because they sit inside quoted
            // header values; ts, hash and mac are digits or Base64.
            StringBuilder header = new StringBuilder("Hawk id=\"").append(escape(id))
                    .append("\", ts=\"").append(ts)
                    .append("\", nonce=\"").append(nonce).append('"');
            if (hash != null) {
                header.append(", hash=\"").append(hash).append('"');
            }
            if (ext != null) {
                header.append(", ext=\"").append(escape(ext)).append('"');
            }
            header.append(", mac=\"").append(signature).append('"');
            return header.toString();
        } catch (GeneralSecurityException e) {
            // SHA-256 and HmacSHA256 are always available
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
