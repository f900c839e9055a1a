/*
 * Exercises the URL rules in JobDefinitionHelper: workflow extension checks, destination folders,
 * region matching, S3 URL format and signing. A single CltContextImpl, created after the home is
 * configured, supplies the S3 client cache and the job manager client. Each test builds its own
 * helper with the signing flags it needs.
 */
package com.valnorex.sky.clt.job;

import static com.valnorex.sky.clt.Gce.RUN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.Gce;
import com.valnorex.sky.clt.context.CltContextImpl;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.clt.help.file.S3UrlParser;
import com.valnorex.sky.job.manager.api.model.JobDefinition;
import com.valnorex.sky.job.manager.restclient.JobDefinitionBuilder;
import com.valnorex.sky.utilities.url.HttpDataPointer;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The URL rules JobDefinitionHelper applies to a job definition. */
class JobDefinitionHelperTest {
    /**
     * Shared by every helper built in this class, so they all use the same S3 client cache.
     */
    private static CltContextImpl context;
    private static String workflow;

    @BeforeAll
    static void configure() throws Exception {
        Gce.newHome();
        Gce.configure();
        workflow = Gce.workflow();
        // Created only after Gce.configure, which keeps that order inside this one @BeforeAll.
        context = new CltContextImpl(null, false);
    }

    @AfterAll
    static void restoreHome() {
        Gce.restoreHome();
    }

    /**
     * The same cache goes to both the S3UrlParser and the helper. The two flags choose whether
     * signing is allowed and whether it is required, and the duration is fixed at one hour.
     */
    private static JobDefinitionHelper helper(final boolean signingAllowed, final boolean signingRequired) throws Exception {
        final S3ClientCache cache = context.getS3ClientCache();
        return new JobDefinitionHelper(cache, new S3UrlParser(cache), signingAllowed, signingRequired,
                Duration.ofHours(1), context.getJobManagerClient());
    }

    /**
     * Passes only when a CltInvalidArgumentsException is thrown and its message contains the given
     * text. The full message is reported on failure.
     */
    private static void assertRejected(final String message, final Executable executable) {
        final CltInvalidArgumentsException e = assertThrows(CltInvalidArgumentsException.class, executable);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void onlyS3WorkflowsMustBeCpwFilesAndTheDestinationBecomesAFolder() throws Exception {
        final JobDefinitionHelper helper = helper(false, false);
        // This https workflow ends in .txt yet is accepted and kept verbatim, while the S3
        // workflow below with the same extension is rejected.
        final String http = "https://127.0.0.1:9443/gce-data/workflow.txt";
        final JobDefinition definition = helper.applyRunWorkflow(new JobDefinitionBuilder(),
                List.of("--reads", workflow, "--name", "x"), RUN + "out", http, "any").build();
        assertEquals(http, definition.getWorkflowUrl());
        assertEquals(RUN + "out/", definition.getDestinationUrl());
        assertEquals(List.of(workflow), definition.getParameters().get("reads"));
        assertEquals(List.of("x"), definition.getParameters().get("name"));
        assertRejected("Workflow must be a .cpw file. File Extension found: txt", () -> helper.applyRunWorkflow(
                new JobDefinitionBuilder(), List.of(), RUN + "out", RUN + "workflow.txt", "any"));
    }

    @Test
    void urlsMustLieInTheRegionUnlessItIsAny() throws Exception {
        final JobDefinitionHelper helper = helper(false, false);
        // Region "any" skips the check entirely, even for a bucket that does not exist.
        helper.checkUriAgainstRegion("s3://no-such-bucket-of-gce/x", "any");
        // The same workflow URL that passes for us-east-1 is rejected for eu-west-1 further down.
        helper.checkUriAgainstRegion(workflow, "us-east-1");
        // An https URL that names the region in its host is matched against the region as well.
        helper.checkUriAgainstRegion("https://gce-data.s3.eu-west-1.amazonaws.com/x.cpw", "eu-west-1");
        assertRejected("S3 URL (" + workflow + ") does not belong to configured region (eu-west-1)",
                () -> helper.checkUriAgainstRegion(workflow, "eu-west-1"));
    }

    @Test
    void s3UrlsNeedABucketAndAKey() throws Exception {
        final JobDefinitionHelper helper = helper(false, false);
        // A bucket with no key, a key with no bucket, and a non-S3 scheme each give their own
        // message.
        assertRejected("S3 URL (s3://gce-data) is missing a key name", () -> helper.checkUriFormat("s3://gce-data"));
        assertRejected("S3 URL (s3:///key) is missing a bucket name", () -> helper.checkUriFormat("s3:///key"));
        assertRejected("S3 URL (ftp://host/key) invalid", () -> helper.checkUriFormat("ftp://host/key"));
    }

    @Test
    void s3UrlsAreSignedWhenAllowedAndRequiredOrAccessible() throws Exception {
        final String missing = RUN + "missing.cpw";
        // Requiring signed URLs while signing is not allowed rejects even an existing workflow.
        assertRejected("GCE is configured to only accept signed s3 URIs", () -> helper(false, true).ensureSignedUri(workflow));
        // With both flags off, the URL comes back unchanged.
        assertEquals(workflow, helper(false, false).ensureSignedUri(workflow).toString());
        // With signing allowed but not required, the missing object is returned unsigned, whereas
        // the existing workflow below gets signed.
        assertEquals(missing, helper(true, false).ensureSignedUri(missing).toString());
        // Requiring signing signs even the missing object.
        for (String url : new String[] {helper(true, true).ensureSignedUri(missing).toString(),
                helper(true, false).ensureSignedUri(workflow).toString()}) {
            // A signed result is an https URL with an X-Amz-Signature parameter and parses as an
            // HttpDataPointer.
            assertInstanceOf(HttpDataPointer.class, helper(false, false).checkUriFormat(url));
            assertTrue(url.startsWith("https://127.0.0.1:9443/gce-data/") && url.contains("X-Amz-Signature="), url);
        }
    }
}
