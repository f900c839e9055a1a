/*
 * Runs the job commands through the Gce helper against two jobs submitted once for all the tests.
 * The done job uses a real workflow and ends COMPLETED; the failed job points at a missing
 * workflow and ends FAILED. Tests that need a final state call Gce.waitFor first. Tests that
 * modify or cancel a job submit a job of their own, so the two shared jobs stay untouched.
 */
package com.valnorex.sky.clt.job;

import static com.valnorex.sky.clt.Gce.RUN;
import static com.valnorex.sky.clt.Gce.ok;
import static com.valnorex.sky.clt.Gce.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.Gce;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The job commands, run as gce runs them, against the stand-ins. */
class JobGroupTest {
    private static String done;
    private static String failed;

    @BeforeAll
    static void submitJobs() throws Exception {
        Gce.newHome();
        Gce.configure();
        done = Gce.submit("done", Gce.workflow());
        // The workflow URL names an object that does not exist, so this job is expected to fail.
        failed = Gce.submit("failed", RUN + "missing.cpw");
    }

    @AfterAll
    static void restoreHome() {
        Gce.restoreHome();
    }

    @Test
    void submitPrintsTheIdAndTheResultLiesUnderTheDestination() throws Exception {
        // Submit must print only the id, which is made of word characters.
        assertTrue(done.matches("\\w+"), done);
        // Gce.waitFor returns the id followed by the final status.
        assertEquals(done + " COMPLETED", Gce.waitFor(done));
        // The result lies under the destination, in a folder named after the job id: out/<id>/.
        assertTrue(ok("job", "result", done).contains("Result: " + RUN + "out/" + done + "/"));
    }

    @Test
    void statusShowsEachJobReadFromStdin() {
        // The argument "-" makes status read job ids from standard input, one per line.
        final Gce result = Gce.runWithInput(done + "\n" + failed, "job", "status", "-");
        assertEquals(0, result.code, result.err);
        final String[] lines = result.out.trim().split("\n");
        assertEquals(2, lines.length);
        // Either job may still be queued or running here, so every state up to the final one is
        // accepted.
        assertTrue(lines[0].matches(done + " (QUEUED|RUNNING|COMPLETED)"), lines[0]);
        assertTrue(lines[1].matches(failed + " (QUEUED|RUNNING|FAILED)"), lines[1]);
    }

    @Test
    void extendedStatusShowsNameTagAndUserOfOneJob() {
        final String out = ok("job", "status", "-extended", done);
        assertTrue(out.startsWith(done + " "), out);
        assertTrue(out.contains("Name: done") && out.contains("Tag: t-done") && out.contains("User: gce-user"), out);
        // Passing two ids together with -extended fails with exit code 1.
        final Gce two = run("job", "status", "-extended", done, failed);
        assertEquals(1, two.code);
        assertTrue(two.err.contains("Extended status is not supported for multiple job IDs"), two.err);
    }

    @Test
    void modifySetsThePriority() throws Exception {
        final String id = Gce.submit("modified", Gce.workflow());
        // The priority is given in lowercase, yet extended status reports it in upper case as
        // HIGH.
        assertEquals(id, ok("job", "modify", "-priority", "high", id).trim());
        assertTrue(ok("job", "status", "-extended", id).contains("Priority: HIGH"));
        // An unknown priority gives exit code 3, and the error line starts with the job id.
        final Gce urgent = run("job", "modify", "-priority", "URGENT", id);
        assertEquals(3, urgent.code);
        assertTrue(urgent.err.contains(id + " Invalid priority argument: URGENT"), urgent.err);
    }

    @Test
    void cancelStopsAQueuedJobButNotAFinishedOne() throws Exception {
        final String id = Gce.submit("cancelled", Gce.workflow());
        // A queued job is cancelled at once. Cancelling it again gives exit code 3, because the
        // job is already finished.
        assertEquals(id, ok("job", "cancel", id).trim());
        assertEquals(id + " CANCELLED", ok("job", "status", id).trim());
        final Gce again = run("job", "cancel", id);
        assertEquals(3, again.code);
        assertTrue(again.err.contains(id + " Job " + id + " has already finished (CANCELLED)"), again.err);
    }

    @Test
    void resultShowsTheStatusAndMessagesOfAFailedJob() throws Exception {
        // The job must reach FAILED before result can show its messages.
        Gce.waitFor(failed);
        final String out = ok("job", "result", failed);
        assertTrue(out.startsWith(failed + " FAILED"), out);
        assertTrue(out.contains("Message: Workflow not found: " + RUN + "missing.cpw"), out);
    }

    @Test
    void resultFilesListsTheOutputFiles() throws Exception {
        Gce.waitFor(done);
        // -files prints one full URL per output file; this job has only output.txt.
        assertEquals(RUN + "out/" + done + "/output.txt", ok("job", "result", "-files", done).trim());
    }

    @Test
    void checkPassesTheFilesOfAFinishedJob() throws Exception {
        Gce.waitFor(done);
        assertEquals(done + " Integrity check passed", ok("job", "check", done).trim());
    }

    @Test
    void logPrintsTheJobLog() throws Exception {
        Gce.waitFor(done);
        final String out = ok("job", "log", done);
        assertTrue(out.contains("Reading workflow") && out.contains("Job " + done + " COMPLETED"), out);
    }

    @Test
    void parametersPrintsTheWorkflowDescription() throws Exception {
        final String out = ok("job", "parameters", "-workflow", Gce.workflow());
        // The inputs come first and the parameters after them, so reads and reference precede mode
        // and threads. The thread bounds print as 1 <= x <= 64.
        assertTrue(out.startsWith("--reads <File>\n\n--reference <File>\n\n--mode Mapping mode\n"), out);
        assertTrue(out.contains("--threads Number of threads\nType: <Integer> 1 <= x <= 64\n"), out);
        // A workflow that cannot be read gives exit code 1.
        final Gce missing = run("job", "parameters", "-workflow", RUN + "missing.cpw");
        assertEquals(1, missing.code);
        assertTrue(missing.err.startsWith("Cannot determine workflow parameters"), missing.err);
    }
}
