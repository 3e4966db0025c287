// Stand-in for the schedule host schedule-host.example: an HTTPS server on this machine's port 443 that
// serves a schedule file, read afresh on each request, at /lecture-schedule.json, and 404 while there is
// none. Its keytool-made certificate for schedule-host.example is stubs/schedule-host.p12.
package schedulehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ScheduleHost {

    public static HttpsServer start(final Path schedule) throws Exception {
        char[] password = "schedule".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/schedule-host.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/lecture-schedule.json", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.exists(schedule) ? Files.readAllBytes(schedule) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) { exchange.getResponseBody().write(body); }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
