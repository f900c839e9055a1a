/*
 * Drives the command line through Gce.run, which returns the exit code and captured streams, and
 * checks the code and message of each kind of failure: 1 for bad arguments, 2 for missing
 * credentials and 3 for errors from the service. One job is submitted once for the whole class and
 * its id is reused by the status checks. Each test then starts in a fresh, empty user.home, so it
 * has no configuration until it calls Gce.configure. Profiles are checked both through the
 * -profile option and through an environment variable read by a separate JVM.
 */
package com.valnorex.sky.clt;

import static com.valnorex.sky.clt.Gce.ok;
import static com.valnorex.sky.clt.Gce.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.context.CltContextImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Exit codes of the error paths, profiles and the embedding entry point of ClientClt. */
class ClientCltTest {
    /**
     * Id of the job made in submitJob; the home holding the configuration used to submit it is
     * deleted, so a test must configure again before it can query this job.
     */
    private static String job;
    private Path home;

    @BeforeAll
    static void submitJob() throws Exception {
        Gce.newHome();
        Gce.configure();
        // restoreHome deletes the home just configured, so none of its settings carry into the
        // tests.
        job = Gce.submit("clt", Gce.workflow());
        Gce.restoreHome();
    }

    @BeforeEach
    void newHome() throws Exception {
        home = Gce.newHome();
    }

    @AfterEach
    void restoreHome() {
        Gce.restoreHome();
    }

    /**
     * Stderr is also the failure message of both assertions, so a mismatch shows what the command
     * printed.
     */
    private static void assertFails(final int code, final String message, final String... args) {
        final Gce result = run(args);
        assertEquals(code, result.code, result.err);
        assertTrue(result.err.startsWith(message), result.err);
    }

    @Test
    void argumentAndConfigurationErrorsEndWithTheirExitCodes() {
        assertFails(1, "Found unexpected parameters: [nosuch]", "nosuch");
        // The fresh home holds no configuration, so this submit ends with code 2 for missing
        // credentials.
        assertFails(2, "Service credentials are not provided",
                "job", "submit", "-name", "x", "-workflow", Gce.RUN + "wf.cpw", "-destination", Gce.RUN + "out");
    }

    @Test
    void serviceErrorsEndWithExitCode3() {
        // The service refuses the wrong token with code 3, and the status call after it also ends
        // with 3; once a valid configuration is in place, an unknown id still gives 3.
        assertEquals(3, run("config", "service", "-url", Gce.URL, "-user", "gce-user", "-auth-token", "wrong").code);
        assertEquals(3, run("job", "status", job).code);
        Gce.configure();
        assertFails(3, "nosuchid No job with id nosuchid", "job", "status", "nosuchid");
    }

    @Test
    void submitRejectsABadDestinationOrWorkflow() throws Exception {
        Gce.configure();
        assertFails(1, "Destination (ftp://host/x) is invalid",
                "job", "submit", "-name", "x", "-workflow", Gce.workflow(), "-destination", "ftp://host/x");
        assertFails(1, "Workflow must be a .cpw file. File Extension found: txt",
                "job", "submit", "-name", "x", "-workflow", Gce.RUN + "wf.txt", "-destination", Gce.RUN + "out");
    }

    @Test
    void aProfileIsUsedByOptionAndByEnvironment() throws Exception {
        ok("config", "service", "-profile", "p2", "-url", Gce.URL, "-user", "gce-user", "-auth-token", "gce-token");
        assertTrue(Files.exists(home.resolve(".gce/p2.properties")));
        // Only p2 was configured, so the default profile still has no credentials.
        assertTrue(run("job", "status", job).err.contains("Service credentials are not provided"));
        assertTrue(ok("job", "status", "-profile", "p2", job).startsWith(job + " "));
        // The profile variable is an environment setting, which this JVM cannot change, so a child
        // JVM is started with the same class path, the temporary home and the same trust store;
        // redirectErrorStream puts its errors into out for the assertion message.
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                ClientClt.class.getName(), "job", "status", job).redirectErrorStream(true);
        builder.environment().put(CltConfigHelper.ENV_PROFILE_NAME, "p2");
        final Process process = builder.start();
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        assertTrue(out.startsWith(job + " "), out);
    }

    @Test
    void runWithCustomContextWritesToTheContextStream() {
        Gce.configure();
        final String[] args = {"job", "status", job};
        // The status line must reach the stream set on the context; any of the three states is
        // accepted, since the job may still be queued or running.
        final CltContextImpl context = new CltContextImpl(null, false, args);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.setOutputStream(out, true);
        ClientClt.runWithCustomContext(context, args);
        assertTrue(out.toString(StandardCharsets.UTF_8).matches(job + " (QUEUED|RUNNING|COMPLETED)\n"), out.toString());
    }
}
