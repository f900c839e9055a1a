/*
 * Checks the internal commands against a job that is submitted and cancelled once, before all the
 * tests run.
 */
package com.valnorex.sky.clt.internal;

import static com.valnorex.sky.clt.Gce.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.clt.Gce;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The internal commands, run as gce runs them, against the stand-ins. */
class InternalGroupTest {
    private static String id;

    @BeforeAll
    static void cancelAJob() throws Exception {
        // Order matters: the new home must be configured before submitting, and the cancel must
        // come last so that both tests see the status CANCELLED.
        Gce.newHome();
        Gce.configure();
        id = Gce.submit("internal", Gce.workflow());
        ok("job", "cancel", id);
    }

    @AfterAll
    static void restoreHome() {
        Gce.restoreHome();
    }

    @Test
    void resourceResultPrintsTheJobAsJson() throws Exception {
        // The output must parse as a JSON object; its jobId, name and status fields are read from
        // it.
        final Map<?, ?> job = new ObjectMapper().readValue(ok("internal", "resource-result", id), Map.class);
        assertEquals(id, job.get("jobId"));
        assertEquals("internal", job.get("name"));
        assertEquals("CANCELLED", job.get("status"));
    }

    @Test
    void messageResultPrintsTheJobMessages() {
        final String out = ok("internal", "message-result", id);
        // The first line is the job id, and the message names the user set in Gce.configure.
        assertTrue(out.startsWith(id + "\n") && out.contains("Message: Cancelled by gce-user"), out);
    }
}
