// Stand-in for the app's API server, which can't be had: a plain face-recognition server on 127.0.0.1.
// It answers what the app sends and reads: /api/face/exist, /api/uploadSave, /api/faceCompareApp, and
// GET of any file in its folder. Faces are found and compared on grey pixels the way the ArcSoft
// stand-in does, through its FaceLuma.
// Start: java -cp target/classes server.ApiServer PORT FOLDER
package server;

import com.arcsoft.face.FaceLuma;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ApiServer {

    private final Path folder;
    private final HttpServer server;
    private final AtomicInteger uploads = new AtomicInteger();

    public ApiServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(this.folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // A comparison fetches pictures from this server itself, so requests need threads of their own
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("API server on http://127.0.0.1:" + args[0] + ", files in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/api/")) {
                Map<String, byte[]> form = parseMultipart(exchange);
                switch (path) {
                    case "/api/face/exist":
                        BufferedImage picture = read(form.get("files"));
                        boolean face = picture != null && feature(picture) != null;
                        reply(exchange, 200, "{\"result\":\"" + (face ? "SUCCESS" : "FAIL") + "\"}");
                        return;
                    case "/api/uploadSave":
                        reply(exchange, 200, ok("{\"path\":\"" + save(form.get("file")) + "\"}"));
                        return;
                    case "/api/faceCompareApp":
                        reply(exchange, 200, compare(new String(form.get("sourcepath"), StandardCharsets.UTF_8),
                                new String(form.get("targetpath"), StandardCharsets.UTF_8)));
                        return;
                    default:
                        break;
                }
            } else if ("GET".equals(exchange.getRequestMethod())) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                    return;
                }
            }
            reply(exchange, 404, "{\"msgCode\":404,\"msg\":\"not found\"}");
        } catch (Exception e) {
            reply(exchange, 200, "{\"msgCode\":500,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
    }

    private String save(byte[] picture) throws IOException {
        if (picture == null || read(picture) == null) {
            throw new IOException("no picture");
        }
        String name = "upload/" + uploads.incrementAndGet() + ".jpg";
        Files.createDirectories(folder.resolve("upload"));
        Files.write(folder.resolve(name), picture);
        return name;
    }

    private String compare(String sourceUrl, String targetUrl) throws IOException {
        BufferedImage source = fetch(sourceUrl);
        BufferedImage target = fetch(targetUrl);
        if (source == null || target == null) {
            return "{\"msgCode\":400,\"msg\":\"picture can't be read\"}";
        }
        byte[] sourceFeature = feature(source);
        byte[] targetFeature = feature(target);
        float score = sourceFeature == null || targetFeature == null ? 0 : FaceLuma.similarity(sourceFeature, targetFeature);
        return ok("{\"xiangsidu\":\"" + score + "\",\"huoti\":\"" + (sourceFeature != null ? 1 : 0) + "\"}");
    }

    private static BufferedImage fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] feature(BufferedImage image) {
        byte[] luma = luma(image);
        int[] box = FaceLuma.findFace(luma, image.getWidth(), image.getHeight());
        return box == null ? null : FaceLuma.feature(luma, image.getWidth(), box);
    }

    private static byte[] luma(BufferedImage image) {
        byte[] luma = new byte[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                luma[y * image.getWidth() + x] = (byte) ((299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        return luma;
    }

    private static BufferedImage read(byte[] picture) throws IOException {
        return picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
    }

    private static String ok(String data) {
        return "{\"msgCode\":200,\"data\":\"" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The form's fields by name: a file's bytes or a text's UTF-8 bytes. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                form.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), value);
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
