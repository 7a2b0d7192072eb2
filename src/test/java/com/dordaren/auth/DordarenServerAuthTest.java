/*
 * JUnit 5 tests that start stubs/AuthServer.java as a child Java process once for the class, read
 * the URL it prints, and drive DordarenServerAuth against it with the test CA and client bundle.
 * Only the server process is shared: each test builds its own authenticator through auth().
 * startServer must succeed before any test runs, and stopServer ends the process afterwards. The
 * tests check constructor failures, the reply of getAuthToken, what reaches a logger, and whether
 * encoded fields survive the round trip.
 */
package com.dordaren.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of DordarenServerAuth against the stand-in auth server in stubs/
 */
class DordarenServerAuthTest {
    /**
     * The password of the test PKCS12 bundles
     */
    private static final String PASS = "dordaren";
    /**
     * The test CA certificate
     */
    private static final String CA = "stubs/ca.pem";
    /**
     * The client bundle signed by the test CA
     */
    private static final String CLIENT_P12 = "stubs/client.p12";
    /**
     * The running stand-in auth server
     */
    private static Process server;
    /**
     * The URL the stand-in serves
     */
    private static String authUrl;

    /**
     * A logger that keeps what it is given
     */
    private static class RecordingLogger implements DordarenAuthLogger {
        /**
         * Messages are kept in call order, so a test can compare the whole info sequence with one
         * assertEquals.
         */
        final List<String> infos = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void info(String msg) {
            infos.add(msg);
        }

        @Override
        public void error(String msg) {
            errors.add(msg);
        }
    }

    /**
     * Start the stand-in with its default client id and secret, the way the README does
     */
    @BeforeAll
    static void startServer() throws IOException {
        // The launcher of the running Java installation runs the single-file source with the same
        // Java version; the relative path requires the project root as the working directory.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 makes the server bind a free port. Its stderr is inherited so that startup
        // failures show in the test output, while its stdout stays piped and is read for the URL.
        server = new ProcessBuilder(java, "stubs/AuthServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the server prints its first line, the URL with the chosen port; null
        // means the process ended before printing anything.
        authUrl = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(authUrl, "the stand-in auth server did not start");
    }

    /**
     * Stop the stand-in
     */
    @AfterAll
    static void stopServer() {
        // The child keeps serving after printing its URL, so without this it would outlive the
        // test run.
        server.destroy();
    }

    /**
     * An authenticator with the test client bundle
     */
    private static DordarenServerAuth auth(String url, String caFile, String secret) throws DordarenException {
        // Every authenticator uses the client bundle and the "test-client" id that the server
        // accepts by default; only the URL, CA file and secret vary between tests.
        return new DordarenServerAuth(url, caFile, CLIENT_P12, PASS, "test-client", secret);
    }

    @Test
    void missingP12EndsInExceptionNamingIt() {
        DordarenException e = assertThrows(DordarenException.class,
                () -> new DordarenServerAuth(authUrl, CA, "stubs/missing.p12", PASS, "test-client", "test-secret"));
        // The missing bundle is reported with its path exactly as given.
        assertEquals("Could not find or read stubs/missing.p12", e.getMessage());
    }

    @Test
    void constructorRejectsWrongPasswordAndNonCertificateCa() {
        DordarenException wrongPass = assertThrows(DordarenException.class,
                () -> new DordarenServerAuth(authUrl, CA, CLIENT_P12, "wrong", "test-client", "test-secret"));
        assertEquals("PKCS12 password is incorrect or keystore is inconsistent: " + CLIENT_P12, wrongPass.getMessage());
        // Passing the PKCS12 bundle where the CA file belongs shows that a file which is not a
        // certificate is refused with a message naming that file.
        DordarenException notCert = assertThrows(DordarenException.class, () -> auth(authUrl, CLIENT_P12, "test-secret"));
        assertEquals("Bad key or certificate in " + CLIENT_P12, notCert.getMessage());
    }

    @Test
    void getAuthTokenReturnsTheServersReplyForTheUser() throws DordarenException {
        String reply = auth(authUrl, CA, "test-secret").getAuthToken("alice", "example.com", "7");
        // The server's body comes back unparsed: a token of 32 hex digits (16 random bytes), then
        // the three form fields, each line ending in a newline.
        assertTrue(reply.matches("token=[0-9a-f]{32}\nuid=alice\nidentifier_client=example.com\nid_profile=7\n"), reply);
    }

    @Test
    void setLoggerReceivesTheRequestMessagesWithoutTheSecret() throws DordarenException {
        DordarenServerAuth auth = auth(authUrl, CA, "test-secret");
        RecordingLogger logger = new RecordingLogger();
        auth.setLogger(logger);
        auth.getAuthToken("alice", "example.com", "7");
        // The server checks client_secret in the query and the request succeeds, so the secret is
        // sent; the logged URL shows only client_id.
        assertEquals(List.of("Request URL: " + authUrl + "?client_id=test-client",
                "Post: uid=alice&identifier_client=example.com&id_profile=7", "Connecting"), logger.infos);
    }

    @Test
    void wrongSecretThrowsAndLogsTheServersErrorBody() throws DordarenException {
        DordarenServerAuth auth = auth(authUrl, CA, "wrong-secret");
        RecordingLogger logger = new RecordingLogger();
        auth.setLogger(logger);
        DordarenException e = assertThrows(DordarenException.class, () -> auth.getAuthToken("alice", "example.com", "7"));
        // The exception carries only a fixed message, while the server's 401 body reaches the
        // error logger verbatim, trailing newline included.
        assertEquals("Could not establish secure server authentication (see server log for more information)", e.getMessage());
        assertTrue(logger.errors.contains("invalid client_id or client_secret\n"), logger.errors.toString());
    }

    @Test
    void malformedUrlAndServerNotSignedByTheCaAreRefused(@TempDir Path dir) throws Exception {
        DordarenException badUrl = assertThrows(DordarenException.class,
                () -> auth("not a url", CA, "test-secret").getAuthToken("alice", "example.com", "7"));
        // Both failures here give fixed messages that point to the server log instead of naming
        // the cause.
        assertEquals("Could not create valid URL with base (see server log for more information)", badUrl.getMessage());

        // The client's own certificate, given as the CA, did not sign the server's certificate.
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CLIENT_P12)) {
            clientStore.load(in, PASS.toCharArray());
        }
        // The DER bytes from getEncoded load as a CA file, so construction succeeds and the
        // refusal comes only at the TLS handshake, reported as a connect error; the alias "client"
        // must match the entry in the bundle.
        Path clientCert = Files.write(dir.resolve("client.crt"), clientStore.getCertificate("client").getEncoded());
        DordarenException untrusted = assertThrows(DordarenException.class,
                () -> auth(authUrl, clientCert.toString(), "test-secret").getAuthToken("alice", "example.com", "7"));
        assertEquals("Could not connect request (see server log for more information)", untrusted.getMessage());
    }

    @Test
    void reservedAndNonAsciiCharactersReachTheServerIntact() throws DordarenException {
        // Without encoding, "a&b=c" and "日本=1&x" would split into extra form fields; the server
        // decodes them back, so the echoed values must match the input exactly.
        String reply = auth(authUrl, CA, "test-secret").getAuthToken("a&b=c", "exämple.com", "日本=1&x");
        assertTrue(reply.endsWith("\nuid=a&b=c\nidentifier_client=exämple.com\nid_profile=日本=1&x\n"), reply);
    }
}
