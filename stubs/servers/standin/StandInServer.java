/*
 * Stand-in for the app's servers (the account API, the branded-app server and the vehicle list
 * service), for tests and runs on this machine. One small HTTP server on the loopback address,
 * built on the JDK's com.sun.net.httpserver; each service registers its paths on it. start()
 * points the app's server settings (system properties) at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {

    public static final String ACCOUNT_URL_PROPERTY = "connected.account.url";
    public static final String BRANDED_APP_URL_PROPERTY = "connected.brandedapp.url";
    public static final String VEHICLE_LIST_URL_PROPERTY = "connected.vehiclelist.url";

    private final HttpServer server;
    public final AccountService accounts = new AccountService();
    public final BrandedAppService branded = new BrandedAppService();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/account/", accounts::handle);
        server.createContext("/branded/", branded::handle);
        server.createContext("/vehicles/", new VehicleListService()::handle);
    }

    /** Starts serving and points the app's server settings at this machine. */
    public StandInServer start() {
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(ACCOUNT_URL_PROPERTY, base + "/account/");
        System.setProperty(BRANDED_APP_URL_PROPERTY, base + "/branded/");
        System.setProperty(VEHICLE_LIST_URL_PROPERTY, base + "/vehicles/");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public HttpServer http() {
        return server;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
