/*
 * Checks CltConfigurationStore on files written straight to the default profile's path inside a
 * fresh home for each test. load writes the given text and loads it through a store constructed
 * with false. The tests check the parsed values, the file as rewritten, and the errors for
 * versions that are not supported. The last test checks that an unknown profile is neither created
 * by loading nor accepted by a command.
 */
package com.valnorex.sky.clt.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.CltConfigHelper;
import com.valnorex.sky.clt.Gce;
import com.valnorex.sky.clt.errors.CltConfigurationException;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How CltConfigurationStore migrates, rejects and loads configuration files. */
class CltConfigurationStoreTest {
    private Path file;

    @BeforeEach
    void newHome() throws Exception {
        Gce.newHome();
        file = CltConfigHelper.getConfigurationPathForDefaultProfile();
        // The .gce directory is made here so load can write the file into it.
        Files.createDirectories(file.getParent());
    }

    @AfterEach
    void restoreHome() {
        Gce.restoreHome();
    }

    private CltParameters load(final String content) throws Exception {
        Files.writeString(file, content);
        return new CltConfigurationStore(file, false).loadParameters();
    }

    @Test
    void version0KeysAreRenamedAndSavedAsVersion1() throws Exception {
        // A file with service.* keys and no version is treated as version 0: its values are read
        // under the new names, and the file is rewritten with configuration.version=1,
        // jobmanager.* keys and data.regionConstraint, with the old keys removed.
        final CltParameters parameters = load("service.url=https://gce.example.com\nservice.user=u\n"
                + "service.authToken=t\nservice.region=eu-west-1\naws.accessKey=a\naws.secretKey=s\n");
        assertEquals("https://gce.example.com", parameters.getJobManagerUrl());
        assertEquals("u", parameters.getAuthCredentialsProvider().getCredentials().getUser());
        assertEquals("t", parameters.getAuthCredentialsProvider().getCredentials().getPassword());
        assertEquals("eu-west-1", parameters.getDataRegionConstraint());
        final Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            saved.load(reader);
        }
        assertEquals("1", saved.getProperty("configuration.version"));
        assertEquals("https://gce.example.com", saved.getProperty("jobmanager.url"));
        assertEquals("u", saved.getProperty("jobmanager.user"));
        assertEquals("t", saved.getProperty("jobmanager.authToken"));
        assertEquals("eu-west-1", saved.getProperty("data.regionConstraint"));
        assertEquals("a", saved.getProperty("aws.accessKey"));
        assertNull(saved.getProperty("service.url"));
    }

    @Test
    void otherVersionsAreRejected() {
        // A number that is not a supported version gives one message; text that is not a number
        // gives another.
        assertEquals("Unsupported configuration file version: 2",
                assertThrows(CltConfigurationException.class, () -> load("configuration.version=2\n")).getMessage());
        assertTrue(assertThrows(CltConfigurationException.class, () -> load("configuration.version=one\n"))
                .getMessage().startsWith("Error determining configuration file version"));
    }

    @Test
    void loadingAMissingProfileCreatesNoFile() {
        final Path profile = CltConfigHelper.getConfigurationPathForProfile("nosuch");
        // Loading alone must not write a file for a missing profile, and a command naming it ends
        // with code 1 without creating it either.
        new CltConfigurationStore(profile, false).loadParameters();
        assertFalse(Files.exists(profile));
        final Gce result = Gce.run("job", "status", "-profile", "nosuch", "x");
        assertEquals(1, result.code);
        assertTrue(result.err.startsWith("Unknown profile \"nosuch\""), result.err);
        assertFalse(Files.exists(profile));
    }
}
