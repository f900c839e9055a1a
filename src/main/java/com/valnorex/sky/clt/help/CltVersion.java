/*
 * Prints version details for the local command-line tools and, when a job manager URL is
 * configured, for the remote service as well. All output goes through the context's output writer.
 * Local details come from the context's local VersionInfo and remote ones from the job manager
 * client's getServiceInformation call. Verbose mode adds the build ID and SCM version to each
 * section, and a final blank message closes the output.
 */
package com.valnorex.sky.clt.help;

import com.valnorex.sky.clt.base.CltCommand;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.context.CltOutputWriter;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.job.manager.restclient.VersionInfo;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;

import io.airlift.airline.Command;

import org.springframework.util.StringUtils;

@Command(name = "version", description = "Display version information")
public class CltVersion extends CltCommand {

    @Override
    public void run() {
        CltOutputWriter writer = this.getContext().getOutputWriter();

        writer.writeMessage("\nCLC Genomics Cloud Engine Command Line Tools:");
        VersionInfo localVersion = this.getContext().getLocalVersionInfo();
        writer.writeMessage("  Version: " + localVersion.getReleaseVersion());
        writer.writeMessage("  Service API: " + localVersion.getJobManagerApiVersion());
        writer.writeMessage("  Job Definition format: v2");
        if (isVerbose()) {
            writer.writeMessage("  Build ID: " + localVersion.getBuildId());
            writer.writeMessage("  SCM version: " + localVersion.getScmVersion());
        }

        // hasLength is false for a null or empty URL, so an unconfigured tool still prints its
        // local details and makes no service call.
        if (StringUtils.hasLength(this.getContext().getConfiguration().getJobManagerUrl())) {
            try {
                writer.writeMessage("\nCLC Genomics Cloud Engine Service:");
                VersionInfo remoteVersion = this.getContext().getJobManagerClient().getServiceInformation();
                writer.writeMessage("  Version: " + remoteVersion.getReleaseVersion());
                writer.writeMessage("  Service API: " + remoteVersion.getJobManagerApiVersion());
                if (isVerbose()) {
                    writer.writeMessage("  Build ID: " + remoteVersion.getBuildId());
                    writer.writeMessage("  SCM version: " + remoteVersion.getScmVersion());
                }
            }
            catch (RuntimeException | JobManagerClientException e) {
                // Any runtime or client failure becomes an EXECUTION_ERROR; the service heading
                // has already been written by then, so it appears above the error.
                throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Could not obtain version information. Service failed to respond", e);
            }
        }

        writer.writeMessage("\n");
    }
}
