/*
 * Stand-in for the auth server that DordarenServerAuth talks to. The real one is a sign-in
 * service that is not rebuilt here; this plain stand-in only lets the library's code run.
 *
 * Run it from the project root: java stubs/AuthServer.java PORT [CLIENT_ID CLIENT_SECRET]
 * (port 0 picks a free one; the client pair defaults to test-client and test-secret). It listens
 * on localhost only, prints the URL it serves, and demands a client certificate signed by
 * stubs/ca.pem. A POST with the right client_id and client_secret in the query gets 200 and a new
 * token for the uid, identifier_client and id_profile of its form body; a wrong pair gets 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in auth server
 */
public class AuthServer {
    /**
     * The password of stubs/server.p12 and of its key
     */
    private static final String PASSWORD = "dordaren";
    /**
     * The source of the tokens
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Start the server and print the URL it serves
     *
     * @param args The port, then optionally the client id and secret to accept
     * @throws Exception If the certificates cannot be loaded or the port cannot be bound
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String clientId = args.length > 2 ? args[1] : "test-client";
        String clientSecret = args.length > 2 ? args[2] : "test-secret";

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            serverStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, PASSWORD.toCharArray());

        // Only clients whose certificate chains to the test CA are let in.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        try (InputStream in = new FileInputStream("stubs/ca.pem")) {
            trustStore.setCertificateEntry("CA", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/auth", exchange -> answer(exchange, clientId, clientSecret));
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort() + "/auth");
    }

    /**
     * Answer one request with a token, or with 401 for a wrong client id or secret
     *
     * @param exchange The request and its response
     * @param clientId The client id to accept
     * @param clientSecret The client secret to accept
     * @throws IOException If the request cannot be read or answered
     */
    private static void answer(HttpExchange exchange, String clientId, String clientSecret) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status;
        String body;
        if (clientId.equals(query.get("client_id")) && clientSecret.equals(query.get("client_secret"))) {
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            status = 200;
            body = "token=" + HexFormat.of().formatHex(token) + "\nuid=" + form.get("uid")
                    + "\nidentifier_client=" + form.get("identifier_client") + "\nid_profile=" + form.get("id_profile") + "\n";
        } else {
            status = 401;
            body = "invalid client_id or client_secret\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Decode the fields of a query or form body
     *
     * @param encoded The encoded fields, or null for none
     * @return The fields by name
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
