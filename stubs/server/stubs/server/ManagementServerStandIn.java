// Stand-in for the management server the client enrols with and connects to, which cannot be had
// here: HTTPS on 127.0.0.1 with the JDK's own server. It answers the enrolment code, engine.php
// with the <document> the client parses (from what its operator queued), the async token poll, the
// app-storage catalogue (appstorage.xml in its folder, as the operator writes it), a managed user's
// login, the call home at a locked boot (bootaware.txt), and stores every request it receives in a
// folder. Start it with (see README):
//   java stubs/server/stubs/server/ManagementServerStandIn.java --port 8443 --code 123456 --dir target/server
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagementServerStandIn {

    /** Password of the key store and of the trust store made at the first start. */
    public static final String STORE_PASSWORD = "changeit";
    /** Server version sent in every document (the client compares it, e.g. against "6.08"). */
    private static final String VERSION = "6.17.01";
    private static final String PAGE = "mdm";
    private static final long ASYNC_EXPIRATION_SECONDS = 600;
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final String code;
    private final Path dir;
    /** Enrolled devices: device password -> device id (also the bearer token). */
    private final Properties devices = new Properties();
    /** Uploads in progress: upload id -> {target file, full size}. */
    private final Map<String, String[]> uploads = new LinkedHashMap<>();
    private long seq;
    private HttpsServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        int port = 8443;
        String code = null;
        String dir = "target/server";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--code": code = args[i + 1]; break;
                case "--dir": dir = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (code == null || args.length % 2 != 0) {
            System.err.println("usage: ManagementServerStandIn [--port 8443] --code CODE [--dir target/server]");
            System.exit(2);
        }
        ManagementServerStandIn s = new ManagementServerStandIn(port, code, Paths.get(dir)).start();
        System.out.println("listening on https://127.0.0.1:" + s.port() + " (code " + code + "), data in "
                + s.dir.toAbsolutePath() + ", client trust store " + s.trustStore().toAbsolutePath());
    }

    /** Port 0 takes a free port; port() tells which. */
    public ManagementServerStandIn(int port, String code, Path dir) {
        this.requestedPort = port;
        this.code = code;
        this.dir = dir;
    }

    public ManagementServerStandIn start() throws Exception {
        for (String d : new String[]{"queue", "sent", "received", "uploads", "files", "async"}) {
            Files.createDirectories(dir.resolve(d));
        }
        makeCertificate();
        Path devicesFile = dir.resolve("devices.properties");
        if (Files.exists(devicesFile)) {
            try (InputStream in = Files.newInputStream(devicesFile)) {
                devices.load(in);
            }
        }
        try (Stream<Path> old = Files.list(dir.resolve("received"))) {
            seq = old.count();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The trust store the client JVM is pointed at (-Djavax.net.ssl.trustStore=...). */
    public Path trustStore() {
        return dir.resolve("truststore.p12");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Self-signed certificate for 127.0.0.1/localhost, made once by the JDK's keytool. */
    private void makeCertificate() throws Exception {
        if (Files.exists(trustStore())) {
            return;
        }
        Path ks = dir.resolve("server.p12");
        Path crt = dir.resolve("server.crt");
        Files.deleteIfExists(ks);
        Files.deleteIfExists(crt);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1,dns:localhost,dns:enrollment.example",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", ks.toString(),
                "-storepass", STORE_PASSWORD, "-file", crt.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", crt.toString(),
                "-keystore", trustStore().toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** One request: its parameters (query, form or multipart), file parts and raw body. */
    private static final class Request {
        final HttpExchange ex;
        final byte[] body;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String device;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                multipart(ct.substring(ct.indexOf("boundary=") + 9));
            } else if (body.length > 0 && body[0] != '{') {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void multipart(String boundary) {
            // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the split.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
                if (!m.find()) continue;
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) {
                    files.put(m.group(1), bytes);
                } else {
                    p.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        /** A string or number field of the JSON body. */
        String json(String key) {
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(new String(body, StandardCharsets.UTF_8));
            return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        long n = ++seq;
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int code = 200;
        String note = "";
        try {
            Request r = new Request(ex);
            String pwd = r.p.get("pwd");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.device = pwd != null ? devices.getProperty(pwd) : null;
            if (r.device == null && auth != null && auth.startsWith("Bearer ") && devices.containsValue(auth.substring(7))) {
                r.device = auth.substring(7);
            }
            switch (name) {
                case "engine.php": note = engine(r); break;
                case "async_response.php": code = asyncResponse(r); break;
                case "upload2.php": upload(r); break;
                case "download2.php": download(r); break;
                case "push_report.php": send(ex, 200, "text/plain", "0".getBytes()); break;
                case "gps.php": send(ex, 200, "application/json", "{\"status\":\"success\"}".getBytes()); break;
                case "service.php": service(r); break;
                case "bootaware.php": bootAware(r); break;
                case "enroll.php": enrollJson(r); break;
                case "appstorage.php": send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(dir.resolve("appstorage.xml"))); break;
                default: code = enrolment(r, name);
            }
            store(n, name, r, code, note);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("//MDM//" + e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(n + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + note);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean refused(Request r) throws IOException {
        if (r.device != null) return false;
        send(r.ex, 200, "text/plain", "//MDM//Device not enrolled".getBytes());
        return true;
    }

    private String newDevice() throws IOException {
        String id = hex(8);
        devices.setProperty(hex(16), id);
        try (var out = Files.newOutputStream(dir.resolve("devices.properties"))) {
            devices.store(out, "device password = device id");
        }
        return id;
    }

    private String passwordOf(String device) {
        for (String pwd : devices.stringPropertyNames()) {
            if (devices.getProperty(pwd).equals(device)) return pwd;
        }
        return "";
    }

    /**
     * The alphanumeric enrolment fetches /<sha1("dateservice"+code+"System.out.println")>.json; only
     * the code this server was started with answers, any other name is 404 (the client's failure).
     */
    private int enrolment(Request r, String name) throws Exception {
        if (!name.equals(sha1("dateservice" + code + "System.out.println") + ".json")) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return 404;
        }
        String device = newDevice();
        send(r.ex, 200, "application/json", ("{\"payload\":\"" + activationPayload(device) + "\"}").getBytes(StandardCharsets.UTF_8));
        r.device = device;
        return 200;
    }

    /** The device's activation payload, encoded as the client reads it. */
    private String activationPayload(String device) {
        // PIN,web,page,port,password,,activation id,flags,code (ActivationPayload); PIN 1234 asks none
        String payload = "1234,https://127.0.0.1," + PAGE + "," + port() + "," + passwordOf(device) + ",,"
                + code + ",00000000," + code;
        return "{" + java.util.Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "}";
    }

    /**
     * service.php: a managed user's first login (secondary-user-login, mode createProfile) makes the new user a
     * device of its own and answers its id and activation payload; any other call succeeds.
     */
    private void service(Request r) throws IOException {
        String answer = "{\"status\":\"success\"}";
        if (r.json("action").equals("secondary-user-login") && r.json("mode").equals("createProfile")) {
            String user = newDevice();
            answer = "{\"status\":\"success\",\"response\":{\"managedUserId\":\"" + user + "\",\"activationPayload\":\""
                    + activationPayload(user) + "\"}}";
        }
        send(r.ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * bootaware.php: an enrolled device's call home at a locked boot gets the command its operator left in
     * bootaware.txt (e.g. wipe or unlock), taken once and moved to sent/; with none, the command "none".
     */
    private void bootAware(Request r) throws IOException {
        if (refused(r)) return;
        Path file = dir.resolve("bootaware.txt");
        String command = "none";
        if (Files.exists(file)) {
            command = Files.readString(file).trim();
            Files.move(file, dir.resolve("sent").resolve(String.format("%06d-bootaware.txt", seq)));
        }
        send(r.ex, 200, "application/json", ("{\"status\":\"success\",\"command\":\"" + command + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * enroll.php (provisioning): the token must be the activation code. A device whose user picked a
     * work profile (enrollment_type 4) gets MANAGED_PROFILE, any other FULLY_MANAGED_DEVICE. The policy
     * compliance answer carries the operator's enrolment commands: the JSON array in compliance.json.
     */
    private void enrollJson(Request r) throws IOException {
        String answer;
        if (r.json("mode").equals("GET_PROVISIONING_MODE") && r.json("token").equals(code)) {
            r.device = newDevice();
            String mode = r.json("enrollment_type").equals("4") ? "MANAGED_PROFILE" : "FULLY_MANAGED_DEVICE";
            answer = "{\"status\":\"success\",\"provisioning_mode\":\"" + mode + "\",\"device_unique_id\":\"" + r.device + "\"}";
        } else if (r.json("mode").equals("POLICY_COMPLIANCE") && devices.containsValue(r.json("device_unique_id"))) {
            Path commands = dir.resolve("compliance.json");
            answer = "{\"status\":\"success\",\"commands\":"
                    + (Files.exists(commands) ? Files.readString(commands).trim() : "[]") + "}";
        } else {
            answer = "{\"status\":\"error\",\"errorCode\":1,\"error_description\":\"Invalid activation code\"}";
        }
        send(r.ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The document: the device's connection settings and auth token, settings.xml, the inventory
     * timestamp the client sent, then every queued fragment (queue/*.xml, in name order, each taken
     * once and moved to sent/). If one of them is named *.async.xml the document is parked under a token and the
     * client gets QUEUED, to fetch it from async_response.php?t=TOKEN.
     */
    private String engine(Request r) throws IOException {
        // A QR enrolment carries no device password: the first connection with the activation code
        // as its activation id enrols the device, which takes the password from <pwd> below.
        if (r.device == null && code.equals(r.p.get("activationid"))) {
            r.device = newDevice();
        }
        if (refused(r)) return "refused";
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n");
        doc.append("<version>").append(VERSION).append("</version>\n<web>https://127.0.0.1</web>\n")
                .append("<port>").append(port()).append("</port>\n<page>").append(PAGE).append("</page>\n")
                .append("<pwd>").append(passwordOf(r.device)).append("</pwd>\n")
                .append("<auth_token>").append(r.device).append("</auth_token>\n");
        // settings.xml holds the device's settings (e.g. <nc>30</nc>): sent in every document, as a
        // document without them sets the client back to its defaults.
        if (Files.exists(dir.resolve("settings.xml"))) {
            doc.append(Files.readString(dir.resolve("settings.xml")).trim()).append('\n');
        }
        String ts = r.p.getOrDefault("inventory_timestamp", "");
        if (ts.matches("\\d+")) {
            doc.append("<inventory_timestamp>").append(ts).append("</inventory_timestamp>\n");
        }
        List<Path> items = new ArrayList<>();
        try (Stream<Path> queue = Files.list(dir.resolve("queue"))) {
            queue.filter(f -> f.toString().endsWith(".xml")).sorted().forEach(items::add);
        }
        boolean async = false;
        StringBuilder sent = new StringBuilder();
        for (Path item : items) {
            doc.append(Files.readString(item).trim()).append('\n');
            async |= item.getFileName().toString().endsWith(".async.xml");
            Files.move(item, dir.resolve("sent").resolve(String.format("%06d-%s", seq, item.getFileName())));
            sent.append(' ').append(item.getFileName());
        }
        doc.append("</document>\n");
        String answer = doc.toString();
        if (async) {
            String token = hex(16);
            Files.writeString(dir.resolve("async").resolve(token + ".xml"), answer);
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n<status>QUEUED</status>\n<token>" + token
                    + "</token>\n<expiration_seconds>" + ASYNC_EXPIRATION_SECONDS + "</expiration_seconds>\n</document>\n";
            sent.append(" queued as ").append(token);
        }
        send(r.ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        return items.isEmpty() ? "nothing queued" : "sent" + sent;
    }

    private int asyncResponse(Request r) throws IOException {
        String token = r.p.getOrDefault("t", "");
        Path parked = dir.resolve("async").resolve(token + ".xml");
        if (!token.matches("[0-9a-f]+") || !Files.exists(parked)) {
            send(r.ex, 409, "text/plain", "//MDM//Passed response token not found".getBytes());
            return 409;
        }
        byte[] answer = Files.readAllBytes(parked);
        Files.move(parked, dir.resolve("sent").resolve(String.format("%06d-async-%s.xml", seq, token)));
        send(r.ex, 200, "text/xml; charset=utf-8", answer);
        return 200;
    }

    /**
     * upload2.php: a folder ("fn" ending in /) or a file check answers "0" (with MDM-UploadID and
     * MDM-Start-Range for a file); each chunk ("uploadid", "range" bytes=a-b, file part "str", its
     * "md5checksum") is written to uploads/<device>/; "0" asks for more, the full size ends it.
     */
    private void upload(Request r) throws Exception {
        if (refused(r)) return;
        String id = r.p.get("uploadid");
        String fn = r.p.getOrDefault("fn", "");
        if (id == null) {
            if (!fn.endsWith("/")) {
                id = hex(8);
                Path target = dir.resolve("uploads").resolve(r.device).resolve(fn.replaceAll("[^A-Za-z0-9._-]", "_"));
                Files.createDirectories(target.getParent());
                Files.deleteIfExists(target);
                uploads.put(id, new String[]{target.toString(), r.p.getOrDefault("filesize", "0")});
                r.ex.getResponseHeaders().set("MDM-UploadID", id);
                r.ex.getResponseHeaders().set("MDM-Start-Range", "0");
            }
            send(r.ex, 200, "text/plain", "0".getBytes());
            return;
        }
        String[] upload = uploads.get(id);
        byte[] data = r.files.getOrDefault("str", new byte[0]);
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(r.p.getOrDefault("range", ""));
        if (upload == null || !range.matches() || !md5(data).equalsIgnoreCase(r.p.getOrDefault("md5checksum", ""))) {
            send(r.ex, 200, "text/plain", "//MDM//Invalid upload chunk".getBytes());
            return;
        }
        try (RandomAccessFile f = new RandomAccessFile(upload[0], "rw")) {
            f.seek(Long.parseLong(range.group(1)));
            f.write(data);
        }
        boolean done = Long.parseLong(range.group(2)) + 1 >= Long.parseLong(upload[1]);
        if (done) uploads.remove(id);
        send(r.ex, 200, "text/plain", (done ? upload[1] : "0").getBytes());
    }

    /**
     * download2.php serves files/<id>: "id" alone starts ("0" plus the MDM-* headers), "downloadid"
     * with "range" a-b/total sends that slice with its MD5, "range" done confirms with "1".
     */
    private void download(Request r) throws Exception {
        if (refused(r)) return;
        String id = r.p.containsKey("downloadid") ? r.p.get("downloadid").replace("download-", "") : r.p.getOrDefault("id", "");
        Path file = dir.resolve("files").resolve(id);
        if (!id.matches("\\d+") || !Files.isRegularFile(file)) {
            send(r.ex, 200, "text/plain", "//MDM//File not found".getBytes());
            return;
        }
        var h = r.ex.getResponseHeaders();
        String modified = Long.toString(Files.getLastModifiedTime(file).toMillis());
        h.set("MDM-Modified-FileDate", modified);
        String range = r.p.get("range");
        if (range == null) {
            h.set("MDM-DownloadID", "download-" + id);
            h.set("MDM-FileSize", Long.toString(Files.size(file)));
            h.set("MDM-FileHash", md5(Files.readAllBytes(file)));
            send(r.ex, 200, "text/plain", "0".getBytes());
        } else if (range.equals("done")) {
            send(r.ex, 200, "text/plain", "1".getBytes());
        } else {
            Matcher m = Pattern.compile("(\\d+)-(\\d+)/\\d+").matcher(range);
            byte[] all = Files.readAllBytes(file);
            if (!m.matches() || Integer.parseInt(m.group(2)) >= all.length) {
                send(r.ex, 200, "text/plain", "//MDM//Invalid range".getBytes());
                return;
            }
            byte[] slice = java.util.Arrays.copyOfRange(all, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + 1);
            h.set("MDM-MD5", md5(slice));
            send(r.ex, 200, "application/octet-stream", slice);
        }
    }

    /** received/<number>-<endpoint>.txt: request line, headers that matter, answer, parameters. */
    private void store(long n, String name, Request r, int code, String note) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append(r.ex.getRequestMethod()).append(' ').append(r.ex.getRequestURI()).append('\n');
        for (String header : new String[]{"Authorization", "Content-Type", "User-Agent"}) {
            String v = r.ex.getRequestHeaders().getFirst(header);
            if (v != null) s.append(header).append(": ").append(v).append('\n');
        }
        s.append("device: ").append(r.device).append("\nanswer: ").append(code).append(' ').append(note).append("\n\n");
        if (r.body.length > 0 && r.body[0] == '{') {
            s.append(new String(r.body, StandardCharsets.UTF_8)).append('\n');
        }
        r.p.forEach((k, v) -> s.append(k).append('=').append(v).append('\n'));
        r.files.forEach((k, v) -> s.append(k).append("=<").append(v.length).append(" bytes>\n"));
        String stem = name.replaceAll("\\.(php|json)$", "").replaceAll("[^A-Za-z0-9_-]", "_");
        if (stem.length() > 20) stem = "enrolment";
        Files.writeString(dir.resolve("received").resolve(String.format("%06d-%s.txt", n, stem)), s);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(byte[] data) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static String sha1(String s) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
