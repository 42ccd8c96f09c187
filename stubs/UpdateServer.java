/*
 * Stands in for the release server, which can't be had here. It serves on 127.0.0.1 the release
 * metadata that AppUpdates polls and the APK file it names, and prints the address it listens on
 * as its first line. The size and SHA-256 are computed once at start; the APK's bytes are read on
 * each request, so a file changed after start is served as changed.
 *
 * Usage: java stubs/UpdateServer.java PORT VERSION_CODE VERSION_NAME APK_FILE (port 0 picks one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path apk = Path.of(args[3]);
        byte[] bytes = Files.readAllBytes(apk);
        String apkPath = "/downloads/" + apk.getFileName();
        String metadata = "{\"version_code\":" + Integer.parseInt(args[1])
            + ",\"version_name\":\"" + args[2] + "\""
            + ",\"apk_path\":\"" + apkPath + "\""
            + ",\"size\":" + bytes.length
            + ",\"sha256\":\"" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"}";

        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.equals("/android-client-release.json")) {
                send(exchange, 200, metadata.getBytes(StandardCharsets.UTF_8));
            } else if (get && path.equals(apkPath)) {
                send(exchange, 200, Files.readAllBytes(apk));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
