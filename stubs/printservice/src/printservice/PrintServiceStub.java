// Stand-in for the print service's servers (upload, remote import, log), which no registry
// serves. JDK only: HTTPS on 127.0.0.1:443 with stubs/printservice/stub.p12, reached under the
// code's own host names through stubs/printservice/hosts. Files are kept in memory.
// Alone (as root): java stubs/printservice/src/printservice/PrintServiceStub.java
// In-process: PrintServiceStub.start()
package printservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Serves uploads, URL imports and log posts from one HTTPS handler. Every stored file stays in a
 * static map for the life of the JVM, so state carries from one test to the next. Stored files are
 * served back by GET without any Authorization. If binding port 443 fails, start returns without a
 * server, and a later call tries again because server stays null. A stored name is a running
 * counter plus the extension, so the first upload of photo.PNG becomes 1.png.
 */
public final class PrintServiceStub {

    private static final String FILES = "/spa/v3/Files";
    private static final Map<String, byte[]> STORED = new ConcurrentHashMap<>();
    private static final List<String> LOGS = new CopyOnWriteArrayList<>();
    private static final List<String> UPLOADS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static HttpsServer server;

    private PrintServiceStub() {
    }

    /** Bodies of the log entries received, in order. */
    public static List<String> logs() {
        return LOGS;
    }

    /** ResourceLocation of every file stored, in order. */
    public static List<String> uploads() {
        return UPLOADS;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("print-service stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts the server once; does nothing when it runs already or the port is served. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        SSLContext context;
        final SSLParameters parameters;
        // Robolectric puts Conscrypt first, and the JDK's TLS server then fails to initialise:
        // build the context without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try (InputStream in = new FileInputStream(System.getProperty("printservice.keystore", "stubs/printservice/stub.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            parameters = context.createSSLEngine().getSSLParameters();
            // Conscrypt also serves the handshake's key exchange and fails on X25519 and X448, so
            // the server keeps to the other groups.
            parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
                @Override
                public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                    return !algorithm.matches("(?i)x25519|x448|xdh");
                }

                @Override
                public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                    return true;
                }

                @Override
                public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
                    return permits(primitives, algorithm, parameters);
                }
            });
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(parameters);
            }
        });
        created.createContext("/", PrintServiceStub::handle);
        created.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "print-service-stub");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "https://" + (host == null ? "localhost" : host) + FILES + "/";
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(FILES + "/")) {
                String name = path.substring(FILES.length() + 1);
                byte[] data = STORED.get(name);
                if (data == null) {
                    reply(exchange, 404, "text/plain", "no such file");
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    reply(exchange, 200, type == null ? "application/octet-stream" : type, data);
                }
                return;
            }
            // Read before any refusal, so a client still sending its body gets the reply, not a reset.
            byte[] body = readAll(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any Authorization header with non-empty text after its first '=' passes, for example
            // "key=abc"; no key is checked, so an invalid API key is never refused here.
            if (auth == null || auth.indexOf('=') < 0 || auth.substring(auth.indexOf('=') + 1).trim().isEmpty()) {
                reply(exchange, 401, "text/plain", "missing API key");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "POST only");
                return;
            }
            if (path.equals(FILES)) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                String[] file = contentType == null ? null : filePart(body, contentType);
                if (file == null) {
                    reply(exchange, 400, "text/plain", "no multipart field 'file'");
                    return;
                }
                String location = store(base, file[0], file[1].getBytes(StandardCharsets.ISO_8859_1));
                reply(exchange, 200, "application/json", "{\"ResourceLocation\":\"" + location + "\"}");
            } else if (path.equals(FILES + "/urls")) {
                importUrls(exchange, base, new String(body, StandardCharsets.UTF_8));
            } else if (path.replace("//", "/").matches("/spa/v3/logs/log/?")) {
                LOGS.add(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, "application/json", "{\"Status\":{\"Code\":200,\"Message\":\"OK\"}}");
            } else {
                reply(exchange, 404, "text/plain", "unknown path " + path);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Fetches each image with its own Authorization header, stores it and reports its size. */
    private static void importUrls(HttpExchange exchange, String base, String json) throws IOException {
        // The body is scanned with a regular expression rather than parsed, so each Url is paired
        // with an AuthorizationHeader only by order, and only the \/, \" and \\ escapes are
        // undone.
        List<String> urls = strings(json, "Url");
        List<String> headers = strings(json, "AuthorizationHeader");
        if (urls.isEmpty()) {
            reply(exchange, 400, "text/plain", "no image URL in body");
            return;
        }
        StringBuilder answer = new StringBuilder("[");
        for (int i = 0; i < urls.size(); i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls.get(i)).openConnection();
            if (i < headers.size()) {
                connection.setRequestProperty("Authorization", headers.get(i));
            }
            // The first image that fails to fetch or decode makes the whole request answer 400,
            // and the images stored before it stay stored.
            if (connection.getResponseCode() / 100 != 2) {
                reply(exchange, 400, "text/plain", "fetching " + urls.get(i) + " gave " + connection.getResponseCode());
                return;
            }
            byte[] data = readAll(connection.getInputStream());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                reply(exchange, 400, "text/plain", urls.get(i) + " is not an image");
                return;
            }
            String location = store(base, new URL(urls.get(i)).getPath(), data);
            answer.append(i > 0 ? "," : "").append("{\"ResourceLocation\":\"").append(location)
                    .append("\",\"ImageWidth\":").append(image.getWidth())
                    .append(",\"ImageHeight\":").append(image.getHeight()).append('}');
        }
        reply(exchange, 200, "application/json", answer.append(']').toString());
    }

    private static String store(String base, String fileName, byte[] data) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Without a dot, or with a dot only before a later slash (as in a/b.c/d), the extension is
        // .jpg.
        String extension = dot < 0 || fileName.indexOf('/', dot) >= 0 ? ".jpg" : fileName.substring(dot).toLowerCase();
        String name = NEXT_ID.getAndIncrement() + extension;
        STORED.put(name, data);
        UPLOADS.add(base + name);
        return base + name;
    }

    /** The file name and bytes (as ISO-8859-1 text) of the multipart field "file", or null. */
    private static String[] filePart(byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            return null;
        }
        String delimiter = "--" + boundary.group(1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) {
                continue;
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new String[] {fileName.find() ? fileName.group(1) : null, content};
        }
        return null;
    }

    /** Every string value of the given key anywhere in a JSON text, in order. */
    private static List<String> strings(String json, String key) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (matcher.find()) {
            values.add(matcher.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
