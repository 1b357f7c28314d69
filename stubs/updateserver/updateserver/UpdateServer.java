package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's update server, which cannot be had here. The SDK reaches it through the
 * JVM's http.proxyHost/http.proxyPort, so it answers requests in absolute form under the code's
 * own host names.
 *
 * - chksdkupdate.php, for hosts under its domains: an info for each module archive it holds that
 *   is newer than the version the query sends. Archives are named type-version-flag.zip (type main,
 *   must, ui or vm) and are indexed, with their size and md5, when the server starts.
 * - files/NAME: an archive, a Range request answered with 206.
 * - getbk.php: the backup domain it is started with.
 *
 * Start: java stubs/updateserver/updateserver/UpdateServer.java PORT ARCHIVE_DIR BACKUP_DOMAIN [DOMAIN...]
 */
public class UpdateServer {

    private static final Map<String, String> VERSION_PARAMS = new HashMap<String, String>();

    static {
        VERSION_PARAMS.put("main", "mainver");
        VERSION_PARAMS.put("must", "mustver");
        VERSION_PARAMS.put("ui", "uiver");
        VERSION_PARAMS.put("vm", "compver");
    }

    /** Each request as "host path" (with " Range=..." when asked for), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File archiveDir;
    private final String backupDomain;
    private final List<String> domains = new ArrayList<String>();
    private final List<String[]> archives = new ArrayList<String[]>();

    public UpdateServer(int port, File archiveDir, String backupDomain, String... domains) throws Exception {
        this.archiveDir = archiveDir;
        this.backupDomain = backupDomain;
        this.domains.add(backupDomain);
        this.domains.addAll(Arrays.asList(domains));
        File[] files = archiveDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String[] parts = file.getName().replace(".zip", "").split("-");
                if (file.getName().endsWith(".zip") && parts.length == 3) {
                    // type, version, flag, name, size, md5
                    archives.add(new String[]{parts[0], parts[1], parts[2], file.getName(),
                            String.valueOf(file.length()), md5(file)});
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    private boolean serves(String host) {
        for (String domain : domains) {
            if (host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(host + " " + path + (range != null ? " Range=" + range : ""));
        System.out.println("update server: " + requests.get(requests.size() - 1));
        try {
            if (path.endsWith("/chksdkupdate.php") && serves(host)) {
                Map<String, String> params = query(uri);
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update>");
                for (String[] archive : archives) {
                    String sent = params.get(VERSION_PARAMS.get(archive[0]));
                    if (sent != null && Integer.parseInt(archive[1]) > Integer.parseInt(sent)) {
                        xml.append("<info tp=\"").append(archive[0]).append("\" flag=\"").append(archive[2])
                                .append("\" source=\"http://").append(host).append("/files/").append(archive[3])
                                .append("\" vcode=\"").append(archive[1]).append("\" vsize=\"").append(archive[4])
                                .append("\" vmd5=\"").append(archive[5]).append("\"/>");
                    }
                }
                send(exchange, 200, xml.append("</update>").toString());
            } else if (path.endsWith("/getbk.php")) {
                String domain = "." + backupDomain + "/";
                send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dlist sn=\"" + domain
                        + "\" ln=\"" + domain + "\" sl=\"0\"/>");
            } else if (path.startsWith("/files/") && new File(archiveDir, path.substring(7)).isFile()) {
                sendFile(exchange, new File(archiveDir, path.substring(7)), range);
            } else {
                send(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        long start = 0;
        long length = file.length();
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buffer = new byte[4096];
            OutputStream out = exchange.getResponseBody();
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), args[2],
                Arrays.copyOfRange(args, 3, args.length));
        System.out.println("update server on port " + server.getPort());
    }
}
