/*
 * Stand-in: starts the profile sync and shop stand-ins on this machine over HTTPS, at the
 * addresses given by the skybreak.sync and skybreak.shop system properties. A fresh self-signed
 * certificate for localhost is made with the JDK's keytool, and this process trusts it.
 */
package ru.zennoto.skybreak.patrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class StubServers implements AutoCloseable {
    private static final char[] PASSWORD = "skybreak".toCharArray();
    private final HttpsServer sync;
    private final HttpsServer shop;

    private StubServers(SSLContext tls) throws IOException {
        ProfileSyncServer profiles = new ProfileSyncServer();
        sync = serve(System.getProperty("skybreak.sync"), "/v1/profile/sync", profiles, tls);
        shop = serve(System.getProperty("skybreak.shop"), "/v1/shop/", new ShopServer(profiles), tls);
    }

    static StubServers start() throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("skybreak-localhost", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory identity = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        identity.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(identity.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return new StubServers(tls);
    }

    private static HttpsServer serve(String address, String path, HttpHandler handler, SSLContext tls)
            throws IOException {
        URL url = new URL(address);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /**
     * The bearer code of a request, or "" when it carries none.
     */
    static String code(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static void error(HttpExchange exchange, int status, String code) throws IOException {
        try {
            reply(exchange, status, new JSONObject().put("error", code));
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    @Override public void close() {
        sync.stop(0);
        shop.stop(0);
    }
}
