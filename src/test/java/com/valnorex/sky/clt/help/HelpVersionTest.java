/*
 * Runs the help and version commands through the Gce helper and checks the text that Gce.ok
 * returns. Each test gets a fresh home from Gce.newHome, and Gce.restoreHome puts the old one back
 * afterwards. Because of this, the service configured in the version test never leaks into another
 * test.
 */
package com.valnorex.sky.clt.help;

import static com.valnorex.sky.clt.Gce.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.clt.Gce;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** help and version, run as gce runs them. */
class HelpVersionTest {

    @BeforeEach
    void newHome() throws Exception {
        Gce.newHome();
    }

    @AfterEach
    void restoreHome() {
        Gce.restoreHome();
    }

    @Test
    void helpListsTheGroupsTheirCommandsAndTheOptions() {
        final String usage = ok("help", "gce");
        // The usage text is the failure message, so a failed check shows what was printed.
        assertTrue(usage.contains("job submit") && usage.contains("batch submit") && usage.contains("config service"), usage);
        final String job = ok("help", "job");
        // Each job command must show up in the job group's help as a full "gce job <command>"
        // line.
        for (String command : new String[] {"submit", "status", "cancel", "modify", "result", "check", "log", "parameters"}) {
            assertTrue(job.contains("gce job " + command), command);
        }
        assertTrue(ok("help", "job", "submit").contains("-destination <destinationRootUrl>"));
    }

    @Test
    void versionShowsTheLocalAndOnceConfiguredTheServiceVersion() {
        final String local = ok("version");
        // The (?s) flag lets the trailing .* span newlines. The version must be three dotted
        // numbers, optionally followed by a suffix.
        assertTrue(local.matches("(?s)\nCLC Genomics Cloud Engine Command Line Tools:\n  Version: \\d+\\.\\d+\\.\\d+\\S*\n"
                + "  Service API: v3\n  Job Definition format: v2\n.*"), local);
        // With no service configured, only the local block is printed.
        assertFalse(local.contains("Service:"), local);
        // Configuring a service makes version also print that service's block.
        ok("config", "service", "-url", Gce.URL, "-user", "gce-user", "-auth-token", "gce-token");
        final String both = ok("version");
        assertTrue(both.contains("CLC Genomics Cloud Engine Service:\n  Version: 1.0.0-stand-in\n  Service API: v3\n"), both);
    }
}
