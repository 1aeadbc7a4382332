// Stand-in for the Livit server: start-up and the HTTP front (API, uploads, storage images, HLS, 360fly camera status).
package livit.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Main {

    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        int port = 18080;
        String host = "127.0.0.1", dates = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        boolean camera = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--camera-connected": camera = true; break;
                default:
                    System.err.println("usage: livit-server [--port N] [--camera-connected]");
                    System.exit(2);
            }
        }
        int socketPort = port + 1;
        Livit app = new Livit(host, port, socketPort, dates);
        app.rt = new Realtime(host, socketPort, app);
        app.rt.start();
        final boolean cameraConnected = camera;
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 64);
        http.createContext("/", ex -> {
            try {
                handle(ex, app, cameraConnected);
            } catch (Exception e) {
                System.err.println("livit-server: " + ex.getRequestURI() + ": " + e);
                send(ex, 400, "application/json", JSON.writeValueAsBytes(Livit.err(400, String.valueOf(e.getMessage()))));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("livit-server listening on " + port);
        System.out.flush();
    }

    private static void handle(HttpExchange ex, Livit app, boolean camera) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = uri.getPath() == null ? "/" : uri.getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (host.equals("storage.googleapis.com")) {
            byte[] img = app.image(path.substring(1));
            send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
        } else if (path.equals("/360fly/status")) {
            send(ex, 200, "application/json", JSON.writeValueAsBytes(Livit.m("connected", camera)));
        } else if (path.startsWith("/hls/")) {
            String[] p = path.split("/");
            String list = p.length == 4 && p[3].equals("playlist.m3u8") ? app.playlist(p[2]) : null;
            if (list != null) send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
            else send(ex, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("/api/fileupload/group/") || path.startsWith("/api/streamfileupload/")) {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "") : "";
            send(ex, 200, "application/json", JSON.writeValueAsBytes(app.upload(path.split("/"), multipart(body, boundary))));
        } else if (path.startsWith("/api/") && ex.getRequestMethod().equals("POST")) {
            JsonNode b = JSON.readTree(body.length == 0 ? "{}".getBytes() : body);
            Object r = b.isObject() ? app.api(path.substring(5), b) : Livit.err(400, "Body must be a JSON object");
            send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(r));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    /** Lenient multipart reader: the app ends its lines with a bare LF. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0 && !boundary.isEmpty()) {
            int start = at + delim.length, next = indexOf(body, delim, start);
            if (next < 0) break;
            String head = new String(body, start, Math.min(next - start, 1024), StandardCharsets.ISO_8859_1);
            int sep = head.indexOf("\n\n"), sepLen = 2;
            if (head.indexOf("\r\n\r\n") >= 0 && (sep < 0 || head.indexOf("\r\n\r\n") < sep)) {
                sep = head.indexOf("\r\n\r\n");
                sepLen = 4;
            }
            int k = head.indexOf("name=\"");
            if (sep > 0 && k >= 0 && k < sep) {
                String name = head.substring(k + 6, head.indexOf('"', k + 6));
                int from = start + sep + sepLen, to = next;
                if (to > from && body[to - 1] == '\n') to--;
                if (to > from && body[to - 1] == '\r') to--;
                parts.put(name, Arrays.copyOfRange(body, from, to));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
