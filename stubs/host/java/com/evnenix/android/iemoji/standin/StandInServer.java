/*
 * Stand-in for the app's servers (templates.example, backend.example, static.example,
 * app.example), which can't be had here. Host side: compiled with the tests.
 */
package com.evnenix.android.iemoji.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * One server for the four hosts the app calls: two MockWebServers sharing one Dispatcher, on
 * 127.0.0.1:443 (TLS, certificate from {@code certs.sh}) and 127.0.0.1:80 (plain), routed on the
 * Host header ({@code :authority} over HTTP/2). The JVM must resolve the names through
 * {@code -Djdk.net.hosts.file=<certDir>/hosts} and trust {@code <certDir>/truststore.p12}.
 *
 * <p>API:
 * <ul>
 * <li>{@link #start(File, File)}: starts the server, or returns the running one. Once per JVM:
 *     a call from another class loader (another Robolectric sandbox) gets a handle on the same
 *     servers, found through the platform MBean server.</li>
 * <li>{@link #dataDir()}: the folder served from.</li>
 * </ul>
 *
 * <p>Every answer is computed from the files in dataDir, read again on each request, so a test
 * may rewrite them between requests (pass a copy of stubs/server/data if it does):
 * <ul>
 * <li>templates.json: array of templates with the keys of data/TemplateProtocol ("template",
 *     "title", "image_url", "gif_url", "video_url", "subtitles_url", "placeholders"), plus the
 *     stand-in's own "colour" (0xRRGGBB, for the generated media; not served).
 *     {@code https://templates.example/get_item_template?page=P&count=N} answers the 1-based
 *     page P of N templates, {@code []} past the end.</li>
 * <li>{@code https://templates.example/files/NAME}: dataDir/files/NAME if present; for NAME.ass,
 *     dataDir/files/NAME.ass.txt (plain ASS template) with every byte XOR 0x5A, the native
 *     stand-in's subtitle encryption; otherwise a medium a template names (.mp4, .png/.jpg,
 *     .gif), made with ffmpeg into certDir/media (at start for all templates, later on demand;
 *     delete that folder to remake them).</li>
 * <li>{@code https://backend.example/config}: config.json (ConfigProtocol).</li>
 * <li>{@code https://backend.example/get_latest_version?channel=C}: version.json (VersionInfo:
 *     "versionCode", "version", "url", "msg"), for any channel.</li>
 * <li>{@code http://static.example/info.json}: info.json (InformationProtocol).</li>
 * <li>{@code http://app.example/feedback}: feedback.html.</li>
 * </ul>
 * Anything else, or a host on the wrong scheme, is 404; methods other than GET are 405.
 */
public final class StandInServer {

    /** A string literal is interned, so this lock is the same object in every class loader. */
    private static final String LOCK = "com.evnenix.android.iemoji.standin.StandInServer";
    private static final String PASSWORD = "changeit";
    private static final byte XOR_KEY = 0x5A;
    private static final String[] TEMPLATE_KEYS = {
            "template", "title", "image_url", "gif_url", "video_url", "subtitles_url", "placeholders"};
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*");
    private static final Pattern COLOUR = Pattern.compile("0x[0-9A-Fa-f]{6}");

    private static StandInServer running;

    private final File dataDir;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the servers, or returns the running ones; dataDir is then the running one's. */
    public static StandInServer start(File dataDir, File certDir) throws IOException {
        synchronized (LOCK) {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = objectName();
            if (mbs.isRegistered(name)) {
                if (running == null) {
                    try {
                        running = new StandInServer(
                                new File((String) mbs.getAttribute(name, "DataDir")));
                    } catch (JMException e) {
                        throw new IOException(e);
                    }
                }
                return running;
            }
            Servers servers = new Servers(dataDir.getAbsoluteFile(), certDir.getAbsoluteFile());
            servers.start();
            try {
                mbs.registerMBean(new StandardMBean(servers, ControlMBean.class), name);
            } catch (JMException e) {
                servers.shutdown();
                throw new IOException(e);
            }
            running = new StandInServer(servers.dataDir);
            return running;
        }
    }

    public File dataDir() {
        return dataDir;
    }

    private static ObjectName objectName() {
        try {
            return new ObjectName("com.evnenix.android.iemoji.standin:type=StandInServer");
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Management interface of the running servers; internal (shared across class loaders). */
    public interface ControlMBean {
        String getDataDir();
    }

    private static final class Servers implements ControlMBean {
        final File dataDir;
        final File certDir;
        final File mediaDir;
        final MockWebServer https = new MockWebServer();
        final MockWebServer http = new MockWebServer();
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final Object mediaLock = new Object();

        Servers(File dataDir, File certDir) {
            this.dataDir = dataDir;
            this.certDir = certDir;
            this.mediaDir = new File(certDir, "media");
        }

        void start() throws IOException {
            makeAllMedia();
            Dispatcher dispatcher = new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    try {
                        return answer(request);
                    } catch (Exception e) {
                        return text(500, e.toString());
                    }
                }
            };
            https.setDispatcher(dispatcher);
            http.setDispatcher(dispatcher);
            https.useHttps(sslContext().getSocketFactory(), false);
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            https.start(loopback, 443);
            try {
                http.start(loopback, 80);
            } catch (IOException e) {
                https.shutdown();
                throw e;
            }
        }

        @Override
        public String getDataDir() {
            return dataDir.getPath();
        }

        /** Stops both servers; start() calls it when the MBean can't be registered. */
        void shutdown() {
            try {
                https.shutdown();
            } catch (IOException ignored) {
                // already stopped
            }
            try {
                http.shutdown();
            } catch (IOException ignored) {
                // already stopped
            }
        }

        private SSLContext sslContext() throws IOException {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(new File(certDir, "server.p12").toPath())) {
                    keyStore.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                return context;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        // ---- routing

        private MockResponse answer(RecordedRequest request) throws IOException {
            if (!"GET".equals(request.getMethod())) {
                return text(405, "only GET").setHeader("Allow", "GET");
            }
            HttpUrl url = request.getRequestUrl();
            boolean tls = request.getHandshake() != null;
            String path = url.encodedPath();
            switch (host(request)) {
                case "templates.example":
                    if (!tls) break;
                    if (path.equals("/get_item_template")) return templatePage(url);
                    if (path.startsWith("/files/")) return file(url);
                    break;
                case "backend.example":
                    if (!tls) break;
                    if (path.equals("/config")) return json(new File(dataDir, "config.json"));
                    if (path.equals("/get_latest_version")) return json(new File(dataDir, "version.json"));
                    break;
                case "static.example":
                    if (tls) break;
                    if (path.equals("/info.json")) return json(new File(dataDir, "info.json"));
                    break;
                case "app.example":
                    if (tls) break;
                    if (path.equals("/feedback")) return fileBody(new File(dataDir, "feedback.html"));
                    break;
                default:
                    break;
            }
            return text(404, "not found");
        }

        private static String host(RecordedRequest request) {
            String host = request.getHeader("Host");
            if (host == null) host = request.getHeader(":authority");
            if (host == null) return "";
            host = host.trim().toLowerCase(Locale.ROOT);
            int colon = host.lastIndexOf(':');
            return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
        }

        // ---- templates.example

        private MockResponse templatePage(HttpUrl url) throws IOException {
            int page = positiveInt(url.queryParameter("page"));
            int count = positiveInt(url.queryParameter("count"));
            if (page < 1 || count < 1) {
                return text(400, "page and count must be positive integers");
            }
            JsonArray templates = templates();
            JsonArray out = new JsonArray();
            long start = (long) (page - 1) * count;
            for (long i = start; i < Math.min(start + count, templates.size()); i++) {
                JsonObject template = templates.get((int) i).getAsJsonObject();
                JsonObject protocol = new JsonObject();
                for (String key : TEMPLATE_KEYS) {
                    if (template.has(key)) protocol.add(key, template.get(key));
                }
                out.add(protocol);
            }
            return jsonBody(gson.toJson(out));
        }

        private JsonArray templates() throws IOException {
            return parse(new File(dataDir, "templates.json")).getAsJsonArray();
        }

        private MockResponse file(HttpUrl url) throws IOException {
            List<String> segments = url.pathSegments();
            String name = segments.size() == 2 ? segments.get(1) : "";
            if (!FILE_NAME.matcher(name).matches()) return text(404, "not found");
            File plain = new File(dataDir, "files/" + name);
            if (plain.isFile()) return fileBody(plain);
            File assSource = new File(dataDir, "files/" + name + ".txt");
            if (name.endsWith(".ass") && assSource.isFile()) {
                byte[] bytes = Files.readAllBytes(assSource.toPath());
                for (int i = 0; i < bytes.length; i++) bytes[i] ^= XOR_KEY;
                return body(bytes, "application/octet-stream");
            }
            for (JsonElement element : templates()) {
                JsonObject template = element.getAsJsonObject();
                if (mediaOf(template).contains(name)) {
                    makeMedia(template);
                    File made = new File(mediaDir, name);
                    if (made.isFile()) return fileBody(made);
                }
            }
            return text(404, "not found");
        }

        // ---- media, made with ffmpeg

        private void makeAllMedia() throws IOException {
            for (JsonElement element : templates()) {
                makeMedia(element.getAsJsonObject());
            }
        }

        /** Names under /files/ that this template's image, gif and video URLs point at. */
        private static List<String> mediaOf(JsonObject template) {
            List<String> names = new ArrayList<>();
            for (String key : new String[] {"video_url", "image_url", "gif_url"}) {
                JsonElement value = template.get(key);
                HttpUrl url = value != null && value.isJsonPrimitive() ? HttpUrl.parse(value.getAsString()) : null;
                if (url == null) continue;
                List<String> segments = url.pathSegments();
                String name = segments.get(segments.size() - 1);
                if (segments.size() == 2 && segments.get(0).equals("files")
                        && FILE_NAME.matcher(name).matches() && kind(name) != null && !names.contains(name)) {
                    names.add(name);
                }
            }
            return names;
        }

        private static String kind(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".mp4")) return "video";
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image";
            if (lower.endsWith(".gif")) return "gif";
            return null;
        }

        /**
         * One ffmpeg run per template: 2 s at 160x120, 15 fps, a moving test pattern on the
         * template's colour; H.264 yuv420p mp4, first frame as image, palette gif.
         */
        private void makeMedia(JsonObject template) throws IOException {
            synchronized (mediaLock) {
                List<String> names = mediaOf(template);
                boolean missing = false;
                for (String name : names) missing |= !new File(mediaDir, name).isFile();
                if (!missing) return;
                Files.createDirectories(mediaDir.toPath());

                String colour = template.has("colour") ? template.get("colour").getAsString() : "";
                if (!COLOUR.matcher(colour).matches()) {
                    String id = template.has("template") ? template.get("template").getAsString() : "";
                    colour = String.format("0x%06X", id.hashCode() & 0xFFFFFF);
                }
                StringBuilder graph = new StringBuilder("[0][1]overlay=x='(W-w)*t/2':y=(H-h)/2:shortest=1");
                graph.append(names.size() > 1 ? ",split=" + names.size() : "");
                for (int i = 0; i < names.size(); i++) graph.append("[s").append(i).append(']');
                List<String> outputArgs = new ArrayList<>();
                List<File> parts = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);
                    File part = new File(mediaDir, name + ".part");
                    parts.add(part);
                    String in = "[s" + i + "]";
                    String out = "[o" + i + "]";
                    switch (kind(name)) {
                        case "video":
                            graph.append(';').append(in).append("null").append(out);
                            add(outputArgs, "-map", out, "-c:v", "libx264", "-preset", "veryfast",
                                    "-pix_fmt", "yuv420p", "-movflags", "+faststart", "-f", "mp4", part.getPath());
                            break;
                        case "image":
                            graph.append(';').append(in).append("null").append(out);
                            add(outputArgs, "-map", out, "-frames:v", "1", "-update", "1", "-f", "image2", "-c:v",
                                    name.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "mjpeg", part.getPath());
                            break;
                        default: // gif, with a palette made from its own frames
                            graph.append(';').append(in).append("split[a").append(i).append("][b").append(i)
                                    .append("];[a").append(i).append("]palettegen[p").append(i)
                                    .append("];[b").append(i).append("][p").append(i).append("]paletteuse").append(out);
                            add(outputArgs, "-map", out, "-f", "gif", part.getPath());
                            break;
                    }
                }
                List<String> command = new ArrayList<>();
                add(command, "ffmpeg", "-nostdin", "-v", "error", "-y",
                        "-f", "lavfi", "-i", "color=c=" + colour + ":s=160x120:r=15:d=2",
                        "-f", "lavfi", "-i", "testsrc=s=48x36:r=15:d=2",
                        "-filter_complex", graph.toString());
                command.addAll(outputArgs);
                run(command);
                for (int i = 0; i < names.size(); i++) {
                    Files.move(parts.get(i).toPath(), new File(mediaDir, names.get(i)).toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            }
        }

        private static void add(List<String> list, String... items) {
            for (String item : items) list.add(item);
        }

        private static void run(List<String> command) throws IOException {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = process.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) output.write(buffer, 0, n);
            }
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IOException("interrupted: " + command, e);
            }
            if (code != 0) {
                throw new IOException("ffmpeg failed (" + code + "): " + command + "\n"
                        + new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        }

        // ---- responses

        private JsonElement parse(File file) throws IOException {
            return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }

        private MockResponse json(File file) throws IOException {
            return jsonBody(gson.toJson(parse(file)));
        }

        private static MockResponse jsonBody(String json) {
            return body(json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        private static MockResponse fileBody(File file) throws IOException {
            return body(Files.readAllBytes(file.toPath()), contentType(file.getName()));
        }

        private static MockResponse body(byte[] bytes, String contentType) {
            // setBody sets Content-Length
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", contentType)
                    .setBody(new Buffer().write(bytes));
        }

        private static MockResponse text(int code, String message) {
            return new MockResponse().setResponseCode(code)
                    .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(message + "\n");
        }

        private static String contentType(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".mp4")) return "video/mp4";
            if (lower.endsWith(".png")) return "image/png";
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
            if (lower.endsWith(".gif")) return "image/gif";
            if (lower.endsWith(".json")) return "application/json; charset=utf-8";
            if (lower.endsWith(".html")) return "text/html; charset=utf-8";
            if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
            return "application/octet-stream";
        }

        private static int positiveInt(String value) {
            try {
                return value == null ? -1 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
