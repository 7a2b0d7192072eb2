package com.dordaren.auth;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class to receive secure authentication tokens
 *
 * <p>Authenticates a user and gets a token to use in the Dordaren API. The server is validated
 * against the given CA certificate and a client certificate from a PKCS12 bundle is sent
 * along with the request.
 * </p>
 */
public class DordarenServerAuth {
    /**
     * The url to authenticate against
     */
    private String authUrl;
    /**
     * The SSL context used for the requests
     */
    private SSLContext sslContext = null;
    /**
     * The client id to send along with the request
     */
    private String clientId = null;
    /**
     * The client secret to send along with the request
     */
    private String clientSecret = null;
    /**
     * The logger
     */
    private DordarenAuthLogger logger = new DordarenAuthLogger.DordarenAuthDefaultLogger();

    /**
     * Set your own logger
     *
     * @param logger A logger to set
     */
    public void setLogger(DordarenAuthLogger logger) {
        // Construction messages always go to the default logger, because a custom logger can only
        // be set after the constructor returns.
        this.logger = logger;
    }

    /**
     * Instantiates a DordarenServerAuth for use in authentication
     *
     * @param authUrl The URL against which to authenticate when the getAuthToken is called.
     * @param caFile The CA certificate file for validating server identity
     * @param p12File The file path to a PKCS12 bundle of certificate and private key for your server
     * @param p12Pass The pass to use to access the p12
     * @param clientId The client id for authenticating your server's requests
     * @param clientSecret The client secret for authenticating your server
     * @throws DordarenException An exception can be thrown during initialization with a more detailed message
     */
    public DordarenServerAuth(String authUrl, String caFile, String p12File, String p12Pass, String clientId, String clientSecret) throws DordarenException {
        this.authUrl = authUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // retrieve client keypair and create a client keystore
        KeyStore clientStore;
        try (FileInputStream p12Stream = new FileInputStream(p12File)) {
            clientStore = KeyStore.getInstance("PKCS12");
            // The same password opens the keystore here and recovers the private key below, so the
            // key needs that same password.
            clientStore.load(p12Stream, p12Pass.toCharArray());
        } catch (NoSuchAlgorithmException e) {
            throw new DordarenException("Java implementation cannot manipulate PKCS12 keystores", e);
        } catch (KeyStoreException e) {
            throw new DordarenException("Java implementation cannot manipulate PKCS12 keystores", e);
        } catch (CertificateException e) {
            throw new DordarenException("Bad key or certificate in " + p12File, e);
        } catch (FileNotFoundException e) {
            throw new DordarenException("Could not find or read " + p12File, e);
        } catch (IOException e) {
            throw new DordarenException("PKCS12 password is incorrect or keystore is inconsistent: " + p12File, e);
        }

        // create key managers from the client keystore
        KeyManagerFactory kmf;
        try {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A private key under a different password than the keystore fails here with
            // UnrecoverableKeyException.
            kmf.init(clientStore, p12Pass.toCharArray());
        } catch (UnrecoverableKeyException e) {
            throw new DordarenException("PKCS12 password key is incorrect", e);
        } catch (NoSuchAlgorithmException e) {
            throw new DordarenException("Java implementation cannot manipulate " + KeyManagerFactory.getDefaultAlgorithm() + " keys", e);
        } catch (KeyStoreException e) {
            throw new DordarenException("Java implementation cannot manipulate " + KeyManagerFactory.getDefaultAlgorithm() + " keys", e);
        }
        KeyManager[] kms = kmf.getKeyManagers();

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new DordarenException("Java implementation cannot manipulate X.509 certificates", e);
        }

        // read the CA certificate from the CA file
        Certificate caCert;
        try (FileInputStream caStream = new FileInputStream(caFile)) {
            // Only one certificate is read from the CA file, and only it becomes trusted.
            caCert = certificateFactory.generateCertificate(caStream);
        } catch (CertificateException e) {
            throw new DordarenException("Bad key or certificate in " + caFile, e);
        } catch (FileNotFoundException e) {
            throw new DordarenException("Could not find or read " + caFile, e);
        } catch (IOException e) {
            throw new DordarenException("Could not find or read " + caFile, e);
        }

        // create a trust store from the CA file
        KeyStore trustStore;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore; without it setCertificateEntry throws
            // because the store is uninitialized.
            trustStore.load(null, null);
        } catch (KeyStoreException e) {
            throw new DordarenException("Java implementation cannot manipulate " + KeyStore.getDefaultType() + " keystores", e);
        } catch (NoSuchAlgorithmException e) {
            throw new DordarenException("Could not initialize truststore ", e);
        } catch (CertificateException e) {
            throw new DordarenException("Could not initialize truststore ", e);
        } catch (IOException e) {
            throw new DordarenException("Could not initialize truststore ", e);
        }

        try {
            // The trust managers are built from this store alone, so the server must chain to this
            // one CA, not to the JDK's default roots.
            trustStore.setCertificateEntry("CA", caCert);
        } catch (KeyStoreException e) {
            throw new DordarenException(caFile + " cannot be used as a CA", e);
        }

        // create trust managers from the trust store
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
        } catch (KeyStoreException e) {
            throw new DordarenException("Java implementation cannot manipulate " + KeyStore.getDefaultType() + " trusts", e);
        } catch (NoSuchAlgorithmException e) {
            throw new DordarenException("Java implementation cannot manipulate " + KeyStore.getDefaultType() + " trusts", e);
        }
        TrustManager[] tms = tmf.getTrustManagers();

        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new DordarenException("Java implementation cannot manipulate TLS SSL context", e);
        }

        try {
            // The key managers present the client certificate and the trust managers check the
            // server; a null for either would fall back to the JDK default.
            sslContext.init(kms, tms, new SecureRandom());
        } catch (KeyManagementException e) {
            throw new DordarenException("Could not initialize TLS SSL context", e);
        }

        logger.info("Successfully initialized DordarenServerAuth");
    }

    /**
     * Attempts to retrieve an auth token
     *
     * <p>Posts the uid, domain and profile to the auth url, using the client id and secret
     * and the client certificate to authenticate this server.
     * </p>
     *
     * @param uid The user id identifying this user, sent as "uid"
     * @param domain A domain to associate with this user identifier, sent as "identifier_client"
     * @param profile A profile id to assign to this user, sent as "id_profile"
     * @return The response body returned by the auth server
     * @throws DordarenException This exception can be used as a way of alerting the caller of an issue
     */
    public String getAuthToken(String uid, String domain, String profile) throws DordarenException {
        URL url;
        try {
            // Only the base URL and client id are logged, so the secret in the query stays out of
            // the log.
            logger.info("Request URL: "+authUrl+"?client_id="+clientId);
            url = new URL(authUrl+"?client_id="+clientId+"&client_secret="+clientSecret);
        } catch (MalformedURLException e) {
            throw new DordarenException("Could not create valid URL with base (see server log for more information)");
        }
        HttpsURLConnection connection;
        try {
            connection = (HttpsURLConnection)url.openConnection();
        } catch (IOException e) {
            throw new DordarenException("Could not connect (see server log for more information)");
        }
        // Each value is URL-encoded so that '&' or '=' in user input cannot split or add form
        // fields.
        final String post = "uid="+_Utf8Utils.urlEncode(uid)+"&identifier_client="+_Utf8Utils.urlEncode(domain)+"&id_profile="+_Utf8Utils.urlEncode(profile);
        logger.info("Post: "+post);
        try {
            // This must be set before connect, or the handshake runs without the client
            // certificate and CA trust.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header must equal the bytes written below; both use the same getBytes() call on
            // the same string.
            connection.setRequestProperty("Content-Length", String.valueOf(post.getBytes().length));
        } catch (Exception e) {
            throw new DordarenException("Could not configure request for POST (see server log for more information)");
        }
        try {
            logger.info("Connecting");
            connection.connect();
        } catch (IOException e) {
            throw new DordarenException("Could not connect request (see server log for more information)");
        }
        try {
            connection.getOutputStream().write(post.getBytes());
        } catch (IOException e) {
            throw new DordarenException("Could not send post body to request (see server log for more information)");
        }
        try {
            // For an HTTP error status, getInputStream throws IOException and the response body is
            // only available from the error stream.
            return _Utf8Utils.streamToString(connection.getInputStream());
        } catch (IOException e) {
            logger.error(e.getMessage());
            // getErrorStream returns null when there is no error body to read.
            if (connection.getErrorStream() != null) {
                try {
                    logger.error(_Utf8Utils.streamToString(connection.getErrorStream()));
                } catch (IOException e2) {
                    logger.error("Could not read error from request");
                }
            }
            // The caller gets only a generic message; the server's reply goes only to the log.
            throw new DordarenException("Could not establish secure server authentication (see server log for more information)");
        }
    }

}
