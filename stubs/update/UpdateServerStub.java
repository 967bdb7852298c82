/*
 * Stand-in for the software-update server that webupdate.WebUpdateDialog asks (it is not the real
 * server): a plain HTTP server on loopback that answers each GET with the file of that name from
 * a folder given on the command line, and 404 for anything else. The program reaches it through
 * the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 *   java stubs/update/UpdateServerStub.java FOLDER [PORT]
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServerStub {

    private final HttpServer server;

    private UpdateServerStub(HttpServer server) {
        this.server = server;
    }

    /** Serves folder on 127.0.0.1:port (0: any free port). */
    public static UpdateServerStub start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange ex) -> {
            // through a proxy the request line holds the whole URL: only the file name counts
            String path = ex.getRequestURI().getPath();
            File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            byte[] body = null;
            if (ex.getRequestMethod().equals("GET") && f.isFile())
                body = Files.readAllBytes(f.toPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        return new UpdateServerStub(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        UpdateServerStub stub = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("UpdateServerStub serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + stub.getPort());
    }
}
