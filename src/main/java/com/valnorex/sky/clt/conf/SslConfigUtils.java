/*
 * Reads and writes the trust store that JVM system properties name, or the JRE cacerts file if
 * none is set. It lists the store's trust anchors, fetches a remote host's certificate chain over
 * HTTPS, loads a certificate from a file, and adds a certificate to an application-specific store.
 * findTrustStorePath and findTrustStorePassword feed both openTrustStore and storeTrustStore, so a
 * store is written back with the same path and password it was read with. retrieveHostCertificate
 * briefly swaps the process-wide default HTTPS socket factory for an accept-all one and restores
 * it afterwards. Each certificate it returns is wrapped in CertificateDetails with its subject
 * name and SHA-1 thumbprint.
 */
package com.valnorex.sky.clt.conf;

import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gce's SSL configuration features backing implementation.
 */
final class SslConfigUtils {

    // ************************* STATIC ATTRIBUTES *************************

    private static final Logger LOGGER = LoggerFactory.getLogger(SslConfigUtils.class);

    // ************************* DATA TYPES *************************

    /**
     * A structure for carrying certificate information.
     */
    static class CertificateDetails {
        // ************************* INSTANCE ATTRIBUTES *************************

        private final String certificateName;
        /**
         * Upper-case hex of the SHA-1 digest of the encoded certificate, as built by
         * calculateSha1ThumbPrint; SHA-1 gives 20 bytes, so this is 40 characters.
         */
        private final String certificateThumbprint;
        private final X509Certificate x509Certificate;

        /**
         * Values are stored exactly as passed, with no null checks.
         */
        CertificateDetails(final String certificateName, final String certificateThumbprint,
                final X509Certificate x509Certificate) {
            this.certificateName = certificateName;
            this.certificateThumbprint = certificateThumbprint;
            this.x509Certificate = x509Certificate;
        }

        // ****************************** ACCESSORS ******************************
        String getCertificateName() {
            return certificateName;
        }

        String getCertificateThumbprint() {
            return certificateThumbprint;
        }

        X509Certificate getX509Certificate() {
            return x509Certificate;
        }
    }

    // ************************* FUNCTIONS *************************

    private SslConfigUtils() {
        // prevent direct construction
        throw new RuntimeException("Do not construct instances of a utility class");
    }

    /**
     * Obtain the trust store password.
     *
     * @return trust store password
     */
    private static String findTrustStorePassword() {
        // Used both to open and to store the trust store, so a store written by storeTrustStore
        // reopens with the same password.
        return System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Obtain the trust store (keystore) file path.
     *
     * @return path of the trust store file
     */
    static String findTrustStorePath() {
        // The replace call binds to the literal suffix only, so java.home is left untouched; on
        // Windows the suffix becomes "\lib\security\cacerts".
        final String jreCacerts =
                System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        // installTrustedCertificate refuses any path under java.home, so the fallback here can
        // only be listed, never written.
        return System.getProperty("javax.net.ssl.trustStore", jreCacerts);
    }

    /**
     * Open trust store (keystore) representation as a {@link KeyStore} object.
     *
     * @return {@link KeyStore} representing the trust store (keystore)
     */
    private static KeyStore openTrustStore()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final String trustStore = findTrustStorePath();
        final String trustStorePassword = findTrustStorePassword();

        LOGGER.info("Opening trust store from {}", trustStore);

        // A missing file ends in FileNotFoundException, and a wrong password makes load throw
        // IOException; both propagate to the caller.
        try (FileInputStream inputStream = new FileInputStream(trustStore);) {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(inputStream, trustStorePassword.toCharArray());
            return keyStore;
        }
    }

    /**
     * Store (persist) trust store (keystore).
     *
     * @param keyStore
     *            the keystore to persist/store
     * @param trustStorePath
     *            path to store the keystore to
     */
    private static void storeTrustStore(final KeyStore keyStore, final String trustStorePath)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final String trustStorePassword = findTrustStorePassword();

        // FileOutputStream creates the file or truncates it, so the whole store is rewritten
        // rather than appended to.
        try (final FileOutputStream outputStream = new FileOutputStream(trustStorePath);) {
            keyStore.store(outputStream, trustStorePassword.toCharArray());
        }

        LOGGER.info("Stored trust store to {}", trustStorePath);
    }

    /**
     * Retrieve trusted certificates from the trust store (keystore).
     *
     * @return sorted (by name, case-insensitive) list of the trusted certificates
     */
    static List<CertificateDetails> listTrustedCertificates()
            throws Exception {
        final KeyStore keyStore = openTrustStore();

        // PKIXParameters collects the store's trusted certificate entries as anchors; a store with
        // none makes this constructor throw.
        final PKIXParameters pkixParameters = new PKIXParameters(keyStore);
        final Set<TrustAnchor> trustAnchors = pkixParameters.getTrustAnchors();
        final ArrayList<CertificateDetails> trustedCerts = new ArrayList<>(trustAnchors.size());
        for (final TrustAnchor trustAnchor : trustAnchors) {
            final X509Certificate trustedCert = trustAnchor.getTrustedCert();
            final String thumbPrint = calculateSha1ThumbPrint(trustedCert);
            trustedCerts.add(new CertificateDetails(trustedCert.getSubjectDN().getName(),
                    thumbPrint, trustedCert));
        }
        // Sorts by subject name, ignoring case, so "CN=alpha" comes before "CN=Beta"; the set's
        // iteration order is unspecified, so names that compare equal end up in no fixed order.
        trustedCerts.sort((o1, o2) -> o1.getCertificateName()
                .compareToIgnoreCase(o2.getCertificateName()));
        return trustedCerts;
    }

    /**
     * Calculate the SHA-1 thumbprint of the encoded certificate as upper-case hex string.
     */
    private static String calculateSha1ThumbPrint(final X509Certificate certificate) {
        try {
            final byte[] crt = certificate.getEncoded();
            // Checked failures from encoding or digest lookup are rethrown unchecked, so the
            // callers do not declare them.
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final byte[] digest = md.digest(crt);
            return DatatypeConverter.printHexBinary(digest);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Make the JRE trust all certificates by default.
     */
    private static void installNaiveTrustManager() {
        // Both check methods return without throwing, so every client and server chain is
        // accepted; getAcceptedIssuers reports no issuers.
        final TrustManager[] trustAllCerts = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};

        // Install the all-trusting trust manager
        try {
            final SSLContext sc = SSLContext.getInstance("SSL");

            // Null key managers mean no client certificate is offered.
            sc.init(null, trustAllCerts, new SecureRandom());

            // This changes the default for every HttpsURLConnection created afterwards in the JVM,
            // not only the ones made here.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (final GeneralSecurityException e) {
            throw new RuntimeException("Unable to install trust manager", e);
        }
    }

    /**
     * Get the certificate chain for given URL.
     *
     * @param url
     *            URL to connect to
     * @return certificate chain information
     */
    @SuppressWarnings("unchecked")
    static List<CertificateDetails> retrieveHostCertificate(final String url) {
        // The current default is captured before it is replaced, so the finally block can put it
        // back.
        final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        installNaiveTrustManager();

        // The first retry waits 2 s, and each later wait grows by 1.5 up to a 15 s cap, giving
        // waits of 2, 3, 4.5, 6.75 and 10.125 s. With at most 5 retries, that is up to 6
        // connection attempts.
        final RetryPolicy<Object> retryPolicy = new RetryPolicy<>()
                .withBackoff(2, 15, ChronoUnit.SECONDS, 1.5)
                .withMaxRetries(5);
        try {
            return Failsafe.with(retryPolicy).get(() -> {
                    final LinkedList<CertificateDetails> list = new LinkedList<>();
                    // A new connection is opened on every attempt, so a retry never reuses a
                    // failed one.
                    final HttpsURLConnection con =
                            (HttpsURLConnection) new URL(url).openConnection();
                    // Reading the input stream forces the TLS handshake, which
                    // getServerCertificates needs. The stream is closed right away because only
                    // the certificates are used.
                    try (InputStream ignored = con.getInputStream();) {
                        final Certificate[] serverCertificates = con.getServerCertificates();
                        for (final Certificate c : serverCertificates) {
                            final X509Certificate x509Certificate = (X509Certificate) c;
                            final String thumbprint = calculateSha1ThumbPrint(x509Certificate);
                            // addFirst reverses the order the server sent, so a chain of [leaf,
                            // intermediate, root] is returned as [root, intermediate, leaf].
                            list.addFirst(new CertificateDetails(
                                    x509Certificate.getSubjectDN().getName(), thumbprint,
                                    x509Certificate));
                        }
                    }
                    return list;
            });
        } catch (final FailsafeException e) {
            // Reached once the retry policy gives up; the caller gets an argument error that
            // includes the URL, with the last failure as its cause.
            throw new CltInvalidArgumentsException(
                    String.format("Unable to establish HTTPS connection to '%s'. "
                            + "Please confirm that this is the correct URL.", url), e);
        } finally {
            // Runs on success and on failure, so the accept-all factory never outlives this call.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        }
    }

    /**
     * Install certificate as trusted into trusted store (keystore).
     *
     * @param x509Certificate
     *            certificate to install
     * @param alias
     *            alias name to use for the certificate
     */
    static void installTrustedCertificate(final X509Certificate x509Certificate,
            final String alias) throws Exception {
        final String trustStorePath = findTrustStorePath();
        // A prefix test on java.home blocks both the default cacerts and any explicitly named
        // store inside the JRE directory.
        if (trustStorePath.startsWith(System.getProperty("java.home"))) {
            throw new CltInvalidArgumentsException(String
                    .format("Installation into JRE trust store refused: %s. "
                            + "Consider specifying an application specific key store with "
                            + "the '-Djavax.net.ssl.trustStore' JVM option.",
                            trustStorePath));
        }

        LOGGER.info("Using truststore: {}", trustStorePath);

        final KeyStore keyStore;
        // When the file is missing, load(null, null) gives the empty, initialized store a KeyStore
        // needs before entries can be added. storeTrustStore then creates the file.
        if (new File(trustStorePath).exists()) {
            keyStore = openTrustStore();
        } else {
            // a new application specific trust store
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
        }

        // If no alias is given, the certificate's subject name is used, so installing the same
        // certificate twice without an alias replaces the first entry.
        final String newAlias =
                (alias != null ? alias : x509Certificate.getSubjectDN().getName());
        LOGGER.info("Using alias {}", newAlias);

        // The existing entry under this alias is removed first, so installing under an alias
        // already in use overwrites that certificate.
        if (keyStore.containsAlias(newAlias)) {
            keyStore.deleteEntry(newAlias);
            LOGGER.debug("Deleted existing alias {}", newAlias);
        }

        keyStore.setCertificateEntry(newAlias, x509Certificate);

        // The whole store, including entries that were already there, is written back to the same
        // path it was read from.
        storeTrustStore(keyStore, trustStorePath);
    }

    /**
     * Load certificate from a file.
     *
     * @param file
     *            path to retrieve the file from
     * @return structure with loaded certificate data
     */
    static CertificateDetails loadCertificateFromFile(final String file) throws Exception {
        // generateCertificate reads the first certificate from the stream, in PEM or DER form; any
        // further certificates in the file are ignored.
        try (final FileInputStream inputStream = new FileInputStream(file);) {
            final X509Certificate x509Certificate = (X509Certificate) CertificateFactory
                    .getInstance("X509").generateCertificate(inputStream);

            final String thumbprint = calculateSha1ThumbPrint(x509Certificate);
            return new CertificateDetails(x509Certificate.getSubjectDN().getName(), thumbprint,
                    x509Certificate);
        }
    }
}
