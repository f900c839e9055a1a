/*
 * Runs the batch commands through Gce against the service. One specification, with two jobs named
 * first and second on the sample workflow and output under RUN + batch, is written once into a
 * home shared by the whole class. Its configuration stays in place until restoreHome runs after
 * the last test. Each submit makes a new batch, so the tests do not depend on each other's
 * batches.
 */
package com.valnorex.sky.clt.batch;

import static com.valnorex.sky.clt.Gce.RUN;
import static com.valnorex.sky.clt.Gce.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.clt.Gce;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The batch commands, run as gce runs them, against the stand-ins. */
class BatchGroupTest {
    private static String spec;

    @BeforeAll
    static void writeSpecification() throws Exception {
        final Path home = Gce.newHome();
        Gce.configure();
        // Both jobs use the same job definition, which sets only the workflow URL.
        final String workflow = "{\"jobDefinition\": {\"workflowUrl\": \"" + Gce.workflow() + "\"}}";
        spec = Files.writeString(home.resolve("batch.json"), "{\"name\": \"b\", \"destinationUrl\": \"" + RUN
                + "batch\", \"jobs\": {\"first\": " + workflow + ", \"second\": " + workflow + "}}").toString();
    }

    @AfterAll
    static void restoreHome() {
        Gce.restoreHome();
    }

    @Test
    void validateAcceptsAGoodAndReportsABadSpecification() throws Exception {
        // validate prints the file path followed by NONE when it finds nothing wrong.
        assertEquals(spec + " NONE", ok("batch", "validate", "-specification", spec).trim());
        final String bad = Files.writeString(Path.of(spec).resolveSibling("bad.json"),
                "{\"destinationUrl\": \"" + RUN + "batch\", \"jobs\": {}}").toString();
        // An empty jobs map is refused: nothing goes to stdout, and stderr holds the path followed
        // by the reason.
        final Gce result = Gce.run("batch", "validate", "-specification", bad);
        assertEquals("", result.out);
        assertEquals(bad + " The batch specification has no jobs", result.err.trim());
    }

    @Test
    void submitCreatesTheJobsAndStatusShowsThem() throws Exception {
        final String id = ok("batch", "submit", "-specification", spec).trim();
        assertEquals(id + " RUNNING", ok("batch", "status", id).trim());
        final String extended = ok("batch", "status", "-extended", id);
        assertTrue(extended.contains("Destination: " + RUN + "batch/"), extended);
        // batch map prints JSON from each job name to its job id; the ids are then matched against
        // the extended status and job status.
        final Map<?, ?> jobs = new ObjectMapper().readValue(ok("batch", "map", id), Map.class);
        assertEquals(2, jobs.size());
        assertTrue(extended.contains("Job: first " + jobs.get("first")), extended);
        assertTrue(ok("job", "status", (String) jobs.get("second")).matches("\\w+ (QUEUED|RUNNING)\n"));
    }

    @Test
    void cancelCancelsTheBatchReadFromStdin() throws Exception {
        final String id = ok("batch", "submit", "-specification", spec).trim();
        // The batch id is sent on stdin, and the argument - makes cancel read it from there.
        final Gce result = Gce.runWithInput(id, "batch", "cancel", "-");
        assertEquals(id, result.out.trim(), result.err);
        assertEquals(id + " CANCELLED", ok("batch", "status", id).trim());
    }
}
