/*
 * Helpers shared by the command line tests. run and runWithInput call ClientClt.runAndPrintError
 * in this JVM with System.out, System.err and System.in replaced by in-memory streams, and return
 * the exit code and captured text as a Gce. newHome points user.home at a new temporary directory
 * so each test reads and writes its own configuration. restoreHome puts the original home back and
 * deletes every home made since the last restore. configure, put, cpw, workflow, submit and
 * waitFor build on these to set credentials, upload data to the bucket gce-data and drive a job to
 * its end.
 */
package com.valnorex.sky.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/** Runs gce commands in this JVM against the stand-ins, in a temporary user.home. */
public final class Gce {
    /**
     * HTTPS address that configure saves as the service; ConfigureGroupTest checks it is stored as
     * jobmanager.url.
     */
    public static final String URL = "https://127.0.0.1:8443";
    /**
     * Key pair given both to config aws and to the S3 client in put.
     */
    public static final String ACCESS_KEY = "AKIASTANDIN000000001";
    public static final String SECRET_KEY = "standInSecretKey0000000000000000000000001";
    /**
     * Holds the certificate file used by the ssl tests; set by the property stubs.dir, else
     * target/stubs relative to the working directory.
     */
    public static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "target/stubs"));
    /** Unique key prefix of this run in the bucket gce-data. */
    public static final String RUN = "s3://gce-data/test-" + Long.toString(System.currentTimeMillis(), 36) + "/";
    /**
     * Read once when the class loads, before any newHome runs, so restoreHome can put the real
     * home back.
     */
    private static final String HOME = System.getProperty("user.home");
    /**
     * Homes created since the last restoreHome, which deletes them all and clears the list.
     */
    private static final List<Path> HOMES = new ArrayList<>();
    /**
     * URL of the uploaded sample workflow; filled on the first call to workflow and kept, so the
     * upload happens once per test run.
     */
    private static String workflow;

    public final int code;
    public final String out;
    public final String err;

    private Gce(final int code, final String out, final String err) {
        this.code = code;
        this.out = out;
        this.err = err;
    }

    /**
     * Only the system property changes; commands run afterwards save their settings under this
     * directory, e.g. .gce/p2.properties for the profile p2.
     */
    public static Path newHome() throws IOException {
        final Path home = Files.createTempDirectory("gce-home");
        HOMES.add(home);
        System.setProperty("user.home", home.toString());
        return home;
    }

    public static void restoreHome() {
        System.setProperty("user.home", HOME);
        // Deletion is quiet, so a home that is already gone does not make the test fail.
        HOMES.forEach(home -> FileUtils.deleteQuietly(home.toFile()));
        HOMES.clear();
    }

    public static Gce run(final String... args) {
        return runWithInput("", args);
    }

    /**
     * The standard streams are global, so they are put back in finally even when the command
     * throws. Input from run is empty, so a command reading stdin sees end of input at once.
     */
    public static Gce runWithInput(final String input, final String... args) {
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final InputStream in = System.in;
        final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Autoflush makes every write land in the byte buffers before they are read below.
        System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            final int code = ClientClt.runAndPrintError(args);
            return new Gce(code, outBytes.toString(StandardCharsets.UTF_8), errBytes.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    /** Runs a command that must succeed and returns its output. */
    public static String ok(final String... args) {
        final Gce result = run(args);
        // Stderr is the assertion message, so a failing command shows its own error.
        assertEquals(0, result.code, result.err);
        return result.out;
    }

    public static void configure() {
        ok("config", "service", "-url", URL, "-user", "gce-user", "-auth-token", "gce-token");
        // Both the service and the key pair are stored in the default profile of the current home.
        ok("config", "aws", "-access-key", ACCESS_KEY, "-secret-key", SECRET_KEY);
    }

    /** Puts an object into the S3 stand-in under this run's prefix and returns its s3 URL. */
    public static String put(final String name, final byte[] data) {
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(data.length);
        AmazonS3ClientBuilder.standard().withRegion("us-east-1")
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY)))
                .build().putObject("gce-data", (RUN + name).substring("s3://gce-data/".length()),
                        new ByteArrayInputStream(data), metadata);
        return RUN + name;
    }

    /** A .cpw: a zip holding the given workflow description. */
    public static byte[] cpw(final String description) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip must be closed before toByteArray so its directory is written into the bytes;
        // try-with-resources does this.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("workflow-description.xml"));
            zip.write(description.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The sample workflow (stubs/data) in the S3 stand-in. */
    public static synchronized String workflow() throws IOException {
        if (workflow == null) {
            // synchronized keeps two callers from both uploading; the description is read relative
            // to the working directory.
            workflow = put("wf.cpw", cpw(Files.readString(Paths.get("stubs/data/workflow-description.xml"))));
        }
        return workflow;
    }

    /** Submits a job on the given workflow and returns its id. */
    public static String submit(final String name, final String workflowUrl) {
        // The job gets the tag t- followed by its name and writes to RUN + out; trim drops the
        // newline after the printed id.
        return ok("job", "submit", "-name", name, "-tag", "t-" + name, "-workflow", workflowUrl,
                "-destination", RUN + "out").trim();
    }

    /** Polls the job's status until it has finished and returns its status line. */
    public static String waitFor(final String id) throws InterruptedException {
        // At most 60 polls half a second apart, about 30 seconds, then the test fails.
        for (int i = 0; i < 60; i++) {
            final String status = ok("job", "status", id).trim();
            if (status.matches(".* (COMPLETED|FAILED|CANCELLED)")) {
                return status;
            }
            Thread.sleep(500);
        }
        return fail("Job " + id + " did not finish");
    }
}
