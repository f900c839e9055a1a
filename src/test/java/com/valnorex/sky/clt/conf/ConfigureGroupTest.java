/*
 * Runs the config commands through Gce and reads back what they store in .gce/default.properties,
 * under one temporary home made for the whole class. Settings written by one test therefore remain
 * for the tests after it. The ssl tests point javax.net.ssl.trustStore at a new or copied store
 * under that home, and put the original property back in finally. This keeps the store named by
 * the original property unchanged for the rest of the run.
 */
package com.valnorex.sky.clt.conf;

import static com.valnorex.sky.clt.Gce.ok;
import static com.valnorex.sky.clt.Gce.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.Gce;

import java.io.FileInputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config commands, run as gce runs them, against the stand-ins. */
class ConfigureGroupTest {
    private static Path home;

    @BeforeAll
    static void configure() throws Exception {
        home = Gce.newHome();
        Gce.configure();
    }

    @AfterAll
    static void restoreHome() {
        Gce.restoreHome();
    }

    /**
     * Reads the saved file afresh on each call, so it shows the result of the latest command.
     */
    private static Properties saved() throws Exception {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve(".gce/default.properties"))) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void serviceStoresTheServiceAndItsRegion() throws Exception {
        assertEquals("Service configured successfully\n",
                ok("config", "service", "-url", Gce.URL, "-user", "gce-user", "-auth-token", "gce-token"));
        final Properties properties = saved();
        assertEquals(Gce.URL, properties.getProperty("jobmanager.url"));
        assertEquals("gce-user", properties.getProperty("jobmanager.user"));
        assertEquals("gce-token", properties.getProperty("jobmanager.authToken"));
        // No region option is given on the command line, yet a region is stored.
        assertEquals("us-east-1", properties.getProperty("jobmanager.region"));
        // Both a non-HTTP scheme and plain http end with code 1, and the URL saved before is left
        // in place.
        for (String url : new String[] {"ftp://x", "http://127.0.0.1:8443"}) {
            final Gce refused = run("config", "service", "-url", url);
            assertEquals(1, refused.code);
            assertTrue(refused.err.startsWith("Service address needs to be a HTTPS URL"), refused.err);
        }
        assertEquals(Gce.URL, saved().getProperty("jobmanager.url"));
    }

    @Test
    void awsChecksAndStoresTheKeys() throws Exception {
        // An unknown key pair ends with code 1 before the valid pair is configured and saved.
        final Gce wrong = run("config", "aws", "-access-key", "AKIAUNKNOWN", "-secret-key", "x");
        assertEquals(1, wrong.code);
        assertTrue(wrong.err.startsWith("Invalid AWS credentials"), wrong.err);
        assertEquals("AWS credentials configured successfully\n",
                ok("config", "aws", "-access-key", Gce.ACCESS_KEY, "-secret-key", Gce.SECRET_KEY));
        assertEquals(Gce.SECRET_KEY, saved().getProperty("aws.secretKey"));
    }

    @Test
    void showPrintsTheSettings() {
        final String out = ok("config", "show");
        assertTrue(out.contains("aws.accessKey=" + Gce.ACCESS_KEY + "\n") && out.contains("jobmanager.url=" + Gce.URL + "\n")
                && out.contains("jobmanager.user=gce-user\n"), out);
    }

    @Test
    void cltStoresTheAutoSigningPolicy() throws Exception {
        ok("config", "clt", "-allow-auto-signing", "false");
        assertEquals("false", saved().getProperty("clt.allowAutoSigning"));
        // The value maybe is refused with code 1.
        assertEquals(1, run("config", "clt", "-allow-auto-signing", "maybe").code);
    }

    @Test
    void getCredentialsNamesThePageOfTheService() {
        // The page is the configured service URL followed by /auth-token; with -url the given
        // address is used instead, and its trailing slash is not doubled.
        assertEquals("Please open the page " + Gce.URL + "/auth-token in a browser and login\n", ok("config", "get-credentials"));
        assertTrue(ok("config", "get-credentials", "-url", "https://gce.example.com/").contains("https://gce.example.com/auth-token "));
    }

    @Test
    void sslTrustCertShowsTheCertificateWithoutTrustingIt() {
        // Without -trust the certificate is only printed: its subject, its SHA-1 thumbprint and a
        // note that the store was left as it was.
        final String out = ok("config", "ssl-trust-cert", "-certfile", Gce.STUBS.resolve("stand-in.pem").toString());
        assertTrue(out.contains("Subject: CN=127.0.0.1") && out.contains("SHA-1 thumbprint: ")
                && out.contains("The certificate was NOT added to the trust store"), out);
    }

    @Test
    void sslTrustCertStartsANewTrustStore() {
        final String trustStore = System.getProperty("javax.net.ssl.trustStore");
        final Path created = home.resolve("new.jks");
        // This path does not exist yet, so -trust has to create the store before adding the
        // certificate; ssl-list-certs then reads the store named by the same property.
        System.setProperty("javax.net.ssl.trustStore", created.toString());
        try {
            final String out = ok("config", "ssl-trust-cert", "-certfile", Gce.STUBS.resolve("stand-in.pem").toString(), "-trust");
            assertTrue(out.contains("permanently added to the trust store " + created), out);
            assertTrue(ok("config", "ssl-list-certs").contains("CN=127.0.0.1 "));
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    @Test
    void sslTrustHostAddsTheHostCertificateToTheTrustStoreThatSslListCertsLists() throws Exception {
        final String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // Works on a copy so the added alias lands in a file under the temporary home.
        final Path copy = Files.copy(Path.of(trustStore), home.resolve("trust.jks"));
        System.setProperty("javax.net.ssl.trustStore", copy.toString());
        final SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            final String out = ok("config", "ssl-trust-host", "-url", Gce.URL, "-trust", "-alias", "gce-test");
            // The default socket factory must be the same object after the command, so trusting a
            // host leaves HTTPS settings of the JVM as they were.
            assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertTrue(out.contains("Established SSL connection with '" + Gce.URL + "'")
                    && out.contains("permanently added to the trust store " + copy), out);
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(copy.toFile())) {
                // The copy is opened with the usual default JKS password and must now hold the
                // alias gce-test.
                keyStore.load(in, "changeit".toCharArray());
            }
            assertTrue(keyStore.containsAlias("gce-test"));
            final String list = ok("config", "ssl-list-certs");
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of matches; two entries with this subject are expected.
            assertEquals(2, list.split("CN=127.0.0.1 ", -1).length - 1, list);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }
}
