/*
 * STAND-IN for the launcher's update server, which can't be had here: a small working replacement
 * on the JDK's built-in HTTP server, serving one folder whose subfolders are the clients.
 *   GET /olympuslauncher/<client>/manifest     {"files":[{"path","sha256","size"}]}, computed from
 *                                              the files of <client>
 *   GET /olympuslauncher/<client>/file/<path>  the file's bytes, 404 when missing
 *   GET /olympuslauncher/launcher/android      {"url","sha256","size"} of the apk in launcher/,
 *                                              the url relative to the server root
 * Tests and the start command run it in-process on a free loopback port.
 */
package stubs;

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
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer implements AutoCloseable {
    private static final String PREFIX = "/olympuslauncher/";
    private final Path root;
    private final HttpServer server;

    public UpdateServer(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /// e.g. "http://127.0.0.1:40123", the value for the olympus.server setting
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(PREFIX.length()).split("/", 3);
        Path client = root.resolve(p[0]);
        byte[] body = null;
        try {
            if (p.length == 2 && p[1].equals("manifest") && Files.isDirectory(client)) {
                JSONArray files = new JSONArray();
                for (Path f : files(client))
                    files.put(describe(f).put("path", client.relativize(f).toString().replace('\\', '/')));
                body = new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8);
            } else if (p.length == 3 && p[1].equals("file") && Files.isRegularFile(client.resolve(p[2]))) {
                body = Files.readAllBytes(client.resolve(p[2]));
            } else if (p.length == 2 && p[0].equals("launcher") && p[1].equals("android")) {
                for (Path f : files(client))
                    if (f.toString().endsWith(".apk"))
                        body = describe(f).put("url", "olympuslauncher/launcher/file/" + f.getFileName())
                                .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static JSONObject describe(Path f) throws IOException, JSONException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(f);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        return new JSONObject().put("sha256", sha.toString()).put("size", bytes.length);
    }
}
