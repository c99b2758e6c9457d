// Stand-in for the enrollment service the app talks to, written for running
// the app and its tests here. Plain JDK only (no org.json, no frameworks).
package enrollmentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EnrollmentServer {
    private final int port;
    private final File baseDir = new File(System.getProperty("enrollment.dir", "stubs/enrollmentserver"));
    private File versionFile = new File(baseDir, "ImageUploaderAppVersion.json");
    private File uploadDir = new File("target/uploads");
    private HttpsServer server;
    private ExecutorService executor;

    public EnrollmentServer(int port) {
        this.port = port;
    }

    public void setVersionFile(File f) { this.versionFile = f; }

    public void setUploadDir(File d) { this.uploadDir = d; }

    public void start() throws Exception {
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        String storePass = System.getProperty("javax.net.ssl.trustStorePassword", "");
        if (storePath == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        char[] pass = storePass.toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType()); // PKCS12 type also reads JKS
        try (InputStream in = new FileInputStream(storePath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new EnrollmentServer(port).start();
        System.out.println("[enrollment-server] listening on https://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            if ("GET".equals(method) && path.endsWith("ImageUploaderAppVersion.json")) {
                if (versionFile.isFile()) {
                    status = send(ex, 200, "application/json", Files.readAllBytes(versionFile.toPath()));
                } else {
                    status = send(ex, 404, "text/plain; charset=utf-8", bytes("version file not found"));
                }
            } else if ("POST".equals(method)
                    && (path.endsWith("/documentImageCodeVerify") || path.endsWith("/documentImageUpload"))) {
                status = handleDocument(ex, path.endsWith("/documentImageUpload"));
            } else {
                status = send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            }
        } catch (Exception e) {
            status = 500;
            try {
                send(ex, 500, "text/plain; charset=utf-8", bytes("server error: " + e));
            } catch (IOException | RuntimeException ignored) {
                ex.close(); // headers were already sent
            }
        }
        System.out.println("[enrollment-server] " + method + " " + path + " -> " + status);
    }

    private int handleDocument(HttpExchange ex, boolean upload) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return json(ex, 400, error("AUTHORIZATION_MISSING"));
        }
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] order = findOrder(form.get("token")); // token,intake,userId,imageCode,imageMaxSize
        if (order == null) {
            return json(ex, 400, error("SECURITY_TOKEN_INVALID"));
        }
        if (!order[2].equals(form.get("userId")) || !order[3].equals(form.get("documentImageCode"))
                || !order[1].equals(form.get("intake"))) {
            return json(ex, 200, "{\"result\":\"Invalid\"}");
        }
        int maxSize = Integer.parseInt(order[4].trim());
        if (!upload) {
            return json(ex, 200, "{\"result\":\"Success\",\"imageMaxSize\":" + maxSize + "}");
        }
        String b64 = form.getOrDefault("documentImage", "");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        int n = image.length;
        if (n < 4 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8
                || (image[n - 2] & 0xFF) != 0xFF || (image[n - 1] & 0xFF) != 0xD9) {
            return json(ex, 400, error("IMAGE_INVALID"));
        }
        if (b64.length() / 1000 > maxSize) {
            return json(ex, 400, error("IMAGE_TOO_LARGE:Limit " + maxSize + " KB"));
        }
        uploadDir.mkdirs();
        File out = new File(uploadDir, order[0] + "-" + order[3] + "-" + System.currentTimeMillis() + ".jpg");
        Files.write(out.toPath(), image);
        return json(ex, 200, "{\"result\":\"Success\"}");
    }

    private String[] findOrder(String token) throws IOException {
        if (token == null) return null;
        List<String> lines = Files.readAllLines(new File(baseDir, "orders.csv").toPath(), StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            String[] cols = lines.get(i).trim().split(",", -1);
            if (cols.length >= 5 && cols[0].trim().equals(token)) {
                for (int c = 0; c < cols.length; c++) cols[c] = cols[c].trim();
                return cols;
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String error(String message) {
        return "{\"result\":\"Error\",\"ExceptionMessage\":\"" + message + "\"}";
    }

    private static int json(HttpExchange ex, int status, String body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", bytes(body));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        return status;
    }
}
