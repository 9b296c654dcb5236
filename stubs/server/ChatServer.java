// ChatServer: a small working stand-in for the chat server (PHP endpoints) the app talks to, for tests
// and the start. HTTPS on 127.0.0.1 only, JDK 17 alone, all state in memory.
// Usage: java stubs/server/ChatServer.java PORT VERSION_CODE APK_PATH [KEYSTORE.p12 (target/server/server.p12)]
// (bash stubs/server/run.sh PORT VERSION_CODE APK_PATH makes the keystore and truststore, then starts it.)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class ChatServer {
    static final String JSON = "application/json", BIN = "application/octet-stream";
    static final Set<String> JSON_POSTS = Set.of("/register.php", "/login_challenge.php", "/login_verify.php",
            "/send_message.php", "/update_fcm_token.php");
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, String[]> users = new HashMap<>(); // uuid -> {identity key, encryption key}
    static final Map<String, String> nonces = new HashMap<>(); // uuid -> pending nonce
    static final Map<String, String> tokens = new HashMap<>(); // token -> uuid
    static final Map<String, String> fcmTokens = new HashMap<>(); // token -> FCM token
    static final Map<String, List<String>> queues = new HashMap<>(); // uuid -> encrypted payloads
    static final Map<String, byte[]> blobs = new HashMap<>(); // blob id -> bytes
    static final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>(); // upload id -> chunks
    static final Set<String> finalized = new HashSet<>(); // finalized upload ids
    static int port, versionCode;
    static Path apk;

    record Resp(int code, String type, byte[] body) {}

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    public static void main(String[] a) throws Exception {
        port = Integer.parseInt(a[0]);
        versionCode = Integer.parseInt(a[1]);
        apk = Path.of(a[2]);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a.length > 3 ? a[3] : "target/server/server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ChatServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.err.println("ChatServer on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (ChatServer.class) { r = route(ex, body); }
        } catch (Exception e) { // Fail carries its status; bad numbers or escapes are 400, the rest 500
            int code = e instanceof Fail f ? f.code : e instanceof IllegalArgumentException ? 400 : 500;
            r = json(code, "{\"error\":" + q(e instanceof Fail ? e.getMessage() : e.toString()) + "}");
        }
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    static Resp route(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> in = new HashMap<>();
        String path = ex.getRequestURI().getPath();
        if (JSON_POSTS.contains(path)) in = parse(new String(body, StandardCharsets.UTF_8));
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) for (String kv : rq.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) in.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        switch (path) {
            case "/register.php": {
                String uuid = UUID.randomUUID().toString();
                users.put(uuid, new String[]{need(in, "identity_public_key"), need(in, "encryption_public_key")});
                queues.put(uuid, new ArrayList<>());
                return json(200, "{\"uuid\":" + q(uuid) + "}");
            }
            case "/login_challenge.php": {
                String uuid = need(in, "uuid");
                if (!users.containsKey(uuid)) throw new Fail(404, "unknown uuid");
                String nonce = random();
                nonces.put(uuid, nonce);
                return json(200, "{\"nonce\":" + q(nonce) + "}");
            }
            case "/login_verify.php": {
                String uuid = need(in, "uuid"), sig = need(in, "signature"), nonce = nonces.remove(uuid);
                if (nonce == null || !verify(users.get(uuid)[0], nonce, sig)) throw new Fail(401, "login rejected");
                String token = random();
                tokens.put(token, uuid);
                return json(200, "{\"token\":" + q(token) + "}");
            }
            case "/get_public_key.php": {
                String[] keys = users.get(need(in, "uuid"));
                if (keys == null) throw new Fail(404, "unknown uuid");
                return json(200, "{\"public_key\":" + q(keys[1]) + ",\"identity_public_key\":" + q(keys[0]) + "}");
            }
            case "/send_message.php": {
                user(need(in, "token"));
                List<String> queue = queues.get(need(in, "recipient_uuid"));
                String payload = need(in, "encrypted_payload");
                need(in, "ttl_days");
                if (queue == null) throw new Fail(404, "unknown recipient");
                queue.add(payload);
                return json(200, "{\"ok\":true}");
            }
            case "/fetch_messages.php": {
                List<String> queue = queues.get(user(need(in, "token")));
                StringJoiner sj = new StringJoiner(",", "{\"messages\":[", "]}");
                for (String p : queue) sj.add("{\"encrypted_payload\":" + q(p) + "}");
                queue.clear();
                return json(200, sj.toString());
            }
            case "/upload_blob.php": {
                user(header(ex, "X-Auth-Token"));
                String id = UUID.randomUUID().toString();
                blobs.put(id, body);
                return json(200, "{\"blob_id\":" + q(id) + "}");
            }
            case "/upload_chunk.php": {
                user(header(ex, "X-Auth-Token"));
                int index = Integer.parseInt(header(ex, "X-Chunk-Index"));
                uploads.computeIfAbsent(header(ex, "X-Upload-Id"), k -> new TreeMap<>()).put(index, body);
                return json(200, "{\"ok\":true}");
            }
            case "/finalize_upload.php": {
                user(header(ex, "X-Auth-Token"));
                String uploadId = header(ex, "X-Upload-Id");
                // An id with no chunks is an empty upload (UploadManager finalizes 0 bytes so); a finalized id is gone.
                if (!finalized.add(uploadId)) throw new Fail(404, "unknown upload id");
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] c : uploads.getOrDefault(uploadId, new TreeMap<>()).values()) joined.write(c);
                uploads.remove(uploadId);
                String id = UUID.randomUUID().toString();
                blobs.put(id, joined.toByteArray());
                return json(200, "{\"blob_id\":" + q(id) + "}");
            }
            case "/download_blob.php": {
                user(need(in, "token"));
                byte[] blob = blobs.get(need(in, "blob_id"));
                if (blob == null) throw new Fail(404, "unknown blob");
                return new Resp(200, BIN, blob);
            }
            case "/version.php": {
                String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
                return json(200, "{\"versionCode\":" + versionCode + ",\"versionName\":" + q("1.0." + versionCode)
                        + ",\"apk_url\":" + q("https://127.0.0.1:" + port + "/downloads/chatapp-release.apk") + ",\"sha256\":" + q(hex)
                        + ",\"min_supported_versionCode\":1,\"release_notes\":" + q("Version 1.0." + versionCode + " of the test server.") + "}");
            }
            case "/downloads/chatapp-release.apk":
                return new Resp(200, BIN, Files.readAllBytes(apk));
            case "/update_fcm_token.php": {
                String token = need(in, "token");
                user(token);
                fcmTokens.put(token, need(in, "fcm_token"));
                return json(200, "{\"ok\":true}");
            }
            default:
                throw new Fail(404, "no such endpoint");
        }
    }

    static Resp json(int code, String s) { return new Resp(code, JSON, s.getBytes(StandardCharsets.UTF_8)); }

    static String random() {
        byte[] b = new byte[32];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String user(String token) {
        String uuid = tokens.get(token);
        if (uuid == null) throw new Fail(401, "bad token");
        return uuid;
    }

    static String need(Map<String, String> in, String key) {
        String v = in.get(key);
        if (v == null) throw new Fail(400, "missing " + key);
        return v;
    }

    static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        if (v == null) throw new Fail(400, "missing header " + name);
        return v;
    }

    /** Ed25519 over the nonce's UTF-8 bytes; the stored identity key is the raw 32-byte key in base64. */
    static boolean verify(String rawKeyB64, String nonce, String sigB64) {
        try {
            byte[] x509 = HexFormat.of().parseHex("302a300506032b6570032100" + HexFormat.of().formatHex(Base64.getDecoder().decode(rawKeyB64)));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
            s.update(nonce.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(sigB64));
        } catch (Exception e) {
            return false;
        }
    }

    // Possessive, unrolled: long strings (thumbnails) must not overflow the regex engine's stack.
    static final String STR = "\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"";
    static final Pattern PAIR = Pattern.compile("\\s*" + STR + "\\s*:\\s*" + STR + "\\s*");
    static final Pattern OBJ = Pattern.compile("\\s*\\{(" + PAIR + "(," + PAIR + ")*)?\\}\\s*");

    /** A flat JSON object whose values are all strings (as ApiService sends them); anything else is a 400. */
    static Map<String, String> parse(String s) {
        if (!OBJ.matcher(s).matches()) throw new Fail(400, "invalid JSON");
        Map<String, String> m = new HashMap<>();
        Matcher p = PAIR.matcher(s);
        while (p.find()) m.put(unq(p.group(1)), unq(p.group(2)));
        return m;
    }

    static String unq(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            switch (c) {
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
