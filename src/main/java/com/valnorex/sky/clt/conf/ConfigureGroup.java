/*
 * Provides the configuration subcommands of the command-line tool. They store and check AWS keys,
 * set the service address, user credentials and data region, show the current settings, point the
 * user to a page for obtaining credentials, manage the SSL trust store and set the auto-signing
 * policy. Each nested class is an airline command: its annotated fields are filled from the
 * command line before run() is called. Most commands that change settings pass a lambda to
 * getContext().updateConfiguration, and validation errors thrown inside that lambda stop the
 * command. SslTrustHost hands its chosen certificate to SslTrustCert.trustCertificate, so both
 * trust commands print and install certificates the same way.
 */
package com.valnorex.sky.clt.conf;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.google.common.base.Strings;
import com.valnorex.sky.clt.base.CltCommand;
import com.valnorex.sky.clt.base.CltCommandGroup;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.ServiceCommand;
import com.valnorex.sky.clt.context.CltOutputWriter;
import com.valnorex.sky.clt.errors.CltConfigurationException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.job.manager.restclient.RemoteVersionInfo;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;

import io.airlift.airline.Command;
import io.airlift.airline.Option;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public class ConfigureGroup extends CltCommandGroup {

    /**
     * Shared by AwsCredentialsCommand and by both SSL trust commands.
     * GceServiceConfigurationCommand declares its own logger, which hides this one inside that
     * class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureGroup.class);

    @Command(name = "aws", description = "Set the default AWS Credentials")
    public static class AwsCredentialsCommand extends ServiceCommand {

        /**
         * Used for every failure except an explicit 403 rejection. That keeps "the keys are wrong"
         * apart from "the check could not be completed".
         */
        private static final String UNABLE_TO_CONFIRM_VALIDITY_OF_AWS_CREDENTIALS_ERROR_MESSAGE = "Unable to confirm validity of AWS credentials. This may be caused by communication problems. Please try again later.";

        @Option(name = "-access-key", required = true, description = "The AWS access key")
        private String accessKey;

        @Option(name = "-secret-key", required = true, description = "The AWS secret key")
        private String secretKey;

        @Override
        public void run() {
            // Required options can still be given as empty strings, so null and "" are both
            // rejected here. The keys are written to the configuration before checkAWSCredentials
            // runs, and this method does not undo that write if the check then throws.
            if (!StringUtils.isEmpty(accessKey) && !StringUtils.isEmpty(secretKey)) {
                getContext().updateConfiguration(c -> c.setAwsCredentials(accessKey, secretKey));
            } else {
                // Notify user about incorrect usage
                throw new CltInvalidArgumentsException("Please provide parameters");
            }

            // test access keys
            checkAWSCredentials();

            getContext().getOutputWriter().writeMessage("AWS credentials configured successfully");
        }

        /**
         * US_EAST_1 is tried first. Only a CltInvalidArgumentsException (a 403 from STS) leads to
         * the GovCloud retry; a CltIOException from the first region propagates at once. If
         * GovCloud also fails for any reason, the first region's exception is rethrown. For
         * example, keys rejected in both regions end with "Invalid AWS credentials" from the
         * US_EAST_1 attempt. Keys that are valid only in GovCloud pass because the second call
         * returns normally.
         */
        private void checkAWSCredentials() {
            AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);

            // try US standard region first, then govcloud as fallback
            try {
                checkAwsCredentialsInRegion(credentials, Regions.US_EAST_1);
            } catch (CltInvalidArgumentsException originalException) {
                try {
                    checkAwsCredentialsInRegion(credentials, Regions.GovCloud);
                } catch (Exception ex) {
                    // Log because user won't know the reason of failure, but
                    // we can log it for information
                    LOGGER.warn("Ignoring attempt to check credentials in GovCloud. " +
                            "User will get exception from ordinary AWS credentials check.", ex);
                    // Throw the original exception as it describes the problem.
                    throw originalException;
                }
            }
        }

        /**
         * Builds a one-off STS client from static credentials and calls getSessionToken only as a
         * probe; the returned token is discarded.
         */
        private void checkAwsCredentialsInRegion(AWSCredentials credentials, Regions awsRegion) {
            try {
                AWSSecurityTokenService stsClient = AWSSecurityTokenServiceClientBuilder.standard().withRegion(awsRegion).withCredentials(new AWSStaticCredentialsProvider(credentials)).build();
                // request temporary credentials to check whether the access
                // and secret keys are valid
                stsClient.getSessionToken();
            } catch (AWSSecurityTokenServiceException ex) {
                // AWSSecurityTokenServiceException is a subclass of AmazonServiceException, so
                // this catch must stay before the broader one or it would never be reached. Only
                // HTTP 403 means the keys were refused; any other status becomes an internal
                // error.
                if (ex.getStatusCode() == HttpStatus.FORBIDDEN.value()) {
                    throw new CltInvalidArgumentsException("Invalid AWS credentials", ex);
                }
                // Unexpected exception
                throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, UNABLE_TO_CONFIRM_VALIDITY_OF_AWS_CREDENTIALS_ERROR_MESSAGE, ex);
            } catch (AmazonServiceException ex) {
                // rewrite any service exception
                throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, UNABLE_TO_CONFIRM_VALIDITY_OF_AWS_CREDENTIALS_ERROR_MESSAGE, ex);
            }
        }
    }

    @Command(name = "service", description = "Set the service address and credentials")
    public static class GceServiceConfigurationCommand extends ServiceCommand {

        /**
         * Matched case-insensitively against -region, and always stored in this lowercase form.
         */
        public static final String ANY_REGION_CONSTRAINT_CLT_PARAMETER = "any";

        private static final Logger LOGGER = LoggerFactory.getLogger(GceServiceConfigurationCommand.class);

        @Option(name = "-user", description = "The user id")
        String user;

        @Option(name = "-auth-token", description = "The token used for authentication")
        String authToken;


        @Option(name = "-url", description = "The service address")
        String url;

        @Option(name = "-region", description = "AWS S3 data region constraint (normally derived from "
                + "service address). Set to  \"" + ANY_REGION_CONSTRAINT_CLT_PARAMETER + "\" to "
                + "allow accessing data located in any region.")
        String region;

        @Override
        public void run() {
            getContext().updateConfiguration(config -> {
                // Set to true by either a service URL or a complete user/token pair. If neither
                // was given, the command fails. A user without a token, or a token without a user,
                // is ignored silently.
                boolean valid = false;

                if (url != null) {
                    LOGGER.debug("Updating the service address to " + url);
                    URI uri;
                    try {
                        uri = new URI(url);
                    } catch (URISyntaxException e1) {
                        throw new CltInvalidArgumentsException("Service address needs to be a valid HTTPS URL", e1);
                    }
                    String scheme = uri.getScheme();
                    if (scheme == null || !"https".equalsIgnoreCase(scheme)) {
                        throw new CltInvalidArgumentsException("Service address needs to be a HTTPS URL");
                    }
                    config.setJobManagerUrl(url);
                    valid = true;

                    // GCE parameter region constraint

                    if (StringUtils.hasText(region)) {
                        if (region.equalsIgnoreCase(ANY_REGION_CONSTRAINT_CLT_PARAMETER)) {
                            config.setDataRegionConstraint(ANY_REGION_CONSTRAINT_CLT_PARAMETER);
                        } else {
                            // throws if value invalid
                            try {
                                // Regions.fromName throws IllegalArgumentException for a name it
                                // does not know, which is reported as an invalid argument. The
                                // stored value is regions.getName(). That name also overwrites the
                                // region field, so a later read of the field gets the same value.
                                Regions regions = Regions.fromName(region);
                                region = regions.getName(); // constraint names must be valid regions
                                config.setDataRegionConstraint(region);
                            }catch(IllegalArgumentException ex){
                                throw new CltInvalidArgumentsException("Invalid AWS region.", ex);
                            }
                        }
                    }
                }

                // Both values must be present for credentials to be saved.
                if (user != null && authToken != null) {
                    LOGGER.debug("Setting the credentials for user " + user);
                    config.setJobManagerCredentials(user, authToken);
                    valid = true;
                }


                if (!valid) {
                    throw new CltInvalidArgumentsException("Please provide parameters");
                }
            });

            // Query the version information of the service
            try {
                // This runs after the first configuration update has completed. The service's
                // region is saved in a second update before the API version is checked, so a later
                // version mismatch still leaves the new region stored.
                RemoteVersionInfo versionInfo = getContext().getJobManagerClient().getServiceInformation();
                //Resolve GCE service region
                String serviceRegion = versionInfo.getRegion();
                if(!StringUtils.hasLength(serviceRegion)){
                    // The message names the failed step; there is no underlying cause to attach,
                    // hence null.
                    throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Request for GCE service region failed.", null);
                }
                getContext().updateConfiguration(config -> config.setGCEServiceRegion(serviceRegion));
                
                //Resolve GCE service api
                String api = versionInfo.getJobManagerApiVersion();
                // An empty API version is reported separately from a version that is present but
                // different.
                if (!StringUtils.hasLength(api)) {
                	throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Request for GCE service API version failed.", null);
                }
                // check for mismatch of service and CLT api
                if (!"v3".equals(api)) {
                	// The version must equal "v3" exactly and case-sensitively. For example, "V3"
                	// or "v4" both fail with the expected and actual values in the message.
                	throw new CltIOException(CltExitCode.EXECUTION_ERROR,
                			String.format("Expected service API: %s, service responded: %s", "v3", api), null);
                }

            } catch (JobManagerClientException jme) {
                // Client errors are rewrapped as EXECUTION_ERROR, and the original message is kept
                // for the user.
                throw new CltIOException(CltExitCode.EXECUTION_ERROR, jme.getMessage(), jme);
            }

            // Successfully configured GCE service
            getContext().getOutputWriter().writeMessage(String.format(
					"Service configured successfully"));
		
        } 
    }

    @Command(name = "show", description = "Show the current configuration")
    public static class ShowConfigurationCommand extends ServiceCommand {

        @Override
        public void run() {
            // Prints the whole configuration object through the output writer's own configuration
            // format.
            getContext().getOutputWriter().writeConfiguration(getContext().getConfiguration());
        }
    }

    @Command(name = "get-credentials", description = "Obtain credentials to a given service")
    public static class GetCredentialsCommand extends ServiceCommand {

        @Option(name = "-url", description = "The address of the service")
        String url;

        @Override
        public void run() {
            // The URL is set directly on the object returned by getConfiguration instead of going
            // through updateConfiguration. No https check is made here.
            if (url != null) {
                // set the service location in configuration
                getContext().getConfiguration().setJobManagerUrl(url);
            }

            // The page address is derived by the configuration from the job manager URL currently
            // held, including one just set above.
            URI secretKeyPage = getContext().getConfiguration().getSecretKeyPage();
            getContext().getOutputWriter().writeMessage(String.format("Please open the page %s in a browser and login", secretKeyPage));
        }
    }

    @Command(name = "ssl-list-certs", description = "List current certificates in SSL trust store")
    public static class SslListCertsCommand extends CltCommand {
        /**
         * Default name-column width, used when the terminal width is not known.
         */
        private static final int CERT_NAME_WIDTH = 80;
        /**
         * A SHA-1 thumbprint in hex is 40 characters, so this column always fits it.
         */
        private static final int CERT_THUMBPRINT_WIDTH = 40;

        @Override
        public void run() {

            List<SslConfigUtils.CertificateDetails> trustedCertificates;
            try {
                // Any failure while reading the trust store is reported as a configuration error
                // with the cause's message.
                trustedCertificates = SslConfigUtils.listTrustedCertificates();
            } catch (Exception e) {
                throw new CltConfigurationException(String.format("Unable to list SSL certificates: %s", e.getMessage()), e);
            }

            CltOutputWriter outputWriter = getContext().getOutputWriter();

            String columnsEnv = System.getenv("COLUMNS");
            int certNameWidth;

            if (columnsEnv != null) {
                // Each row is 1 leading space + name width + 3 separator characters + 40, which is
                // name width + 44. Subtracting 45 from COLUMNS keeps a row one character short of
                // the terminal. For example, COLUMNS=120 gives a width of 75 and rows of 119
                // characters. A non-numeric COLUMNS makes parseInt throw NumberFormatException.
                certNameWidth = Integer.parseInt(columnsEnv) - CERT_THUMBPRINT_WIDTH - 5;
            } else {
                certNameWidth = CERT_NAME_WIDTH;
            }

            outputWriter.writeMessage("The trust store contains the following certificates:\n");


            outputWriter.writeMessage(String.format(buildFormatString(" | ", certNameWidth), "CA NAME", "SHA 1 THUMBPRINT"));
            // The same layout with "-+-" as the separator and dashes as the values draws the rule
            // under the header.
            outputWriter.writeMessage(String.format(buildFormatString("-+-", certNameWidth), Strings.repeat("-", certNameWidth), Strings.repeat("-", CERT_THUMBPRINT_WIDTH)));

            for (SslConfigUtils.CertificateDetails trustedCertificate : trustedCertificates) {
                outputWriter.writeMessage(String.format(buildFormatString(" | ", certNameWidth), trustedCertificate.getCertificateName(), trustedCertificate.getCertificateThumbprint()));
            }
        }

        private String buildFormatString(String sep, int certNameWidth) {
            // %% becomes a literal %, and %2$d is used twice, as both width and precision, so each
            // name is padded or cut to exactly that width. For example, sep " | " and width 80
            // produce " %-80.80s | %-40.40s".
            return String.format(" %%-%2$d.%2$ds%1$s%%-%3$d.%3$ds", sep, certNameWidth, CERT_THUMBPRINT_WIDTH);
        }
    }

    @Command(name = "ssl-trust-cert", description = "Import a specific certificate into the trust store")
    public static class SslTrustCert extends CltCommand {
        @Option(name = "-certfile", description = "the X509 certificate to trust. Must be DER or PEM encoded.", required = true)
        String file;

        @Option(name = {"-trust", "-T"}, description = "permanently trust the specified certificate. Use with care. Omit this argument to display certificate information before trusting.")
        boolean trust;

        @Option(name = "-alias", description = "alias to use when storing the certificate in the trust store. If omitted, the certificate subject name will be used.")
        String alias;

        @Override
        public void run() {
            CltOutputWriter outputWriter = getContext().getOutputWriter();
            SslConfigUtils.CertificateDetails certificateToBeTrusted;

            try {
                // Any failure, including a missing file, is reported as an unparseable
                // certificate, with the cause attached.
                certificateToBeTrusted = SslConfigUtils.loadCertificateFromFile(file);
            } catch (Exception e) {
                throw new CltInvalidArgumentsException("Unable to parse certificate. Verify that certificate is an DER or PEM encoded X509 certificate, and not a PFX or P12 file.", e);
            }

            trustCertificate(outputWriter, certificateToBeTrusted, alias, trust);
        }

        /**
         * The certificate details and thumbprint are always printed, with or without trust, so the
         * user can check them first. Installation happens only when trust is true. The alias is
         * passed on unchanged, so it may be null.
         */
        static void trustCertificate(CltOutputWriter outputWriter, SslConfigUtils.CertificateDetails certificateToBeTrusted, String alias, boolean trust) {
            if (!trust) {
                outputWriter.writeMessage(String.format("%nPlease review the certificate details below and rerun with the -trust option to permanently trust the certificate:"));
            } else {
                outputWriter.writeMessage(String.format("%nThe following certificate is being permanently trusted:"));
            }

            outputWriter.writeMessage(certificateToBeTrusted.getX509Certificate().toString());

            outputWriter.writeMessage("SHA-1 thumbprint: " + certificateToBeTrusted.getCertificateThumbprint());

            if (trust) {
                try {
                    LOGGER.info("Installing certificate: {}", certificateToBeTrusted.getCertificateName());

                    SslConfigUtils.installTrustedCertificate(certificateToBeTrusted.getX509Certificate(), alias);

                    outputWriter.writeMessage(String.format("%nThe certificate has been permanently added to the trust store %s.", SslConfigUtils.findTrustStorePath()));
                } catch (IOException e) {
                    throw new CltConfigurationException(String.format("Unable to add to SSL trust store (verify write access permissions): %s", e.getMessage()), e);
                } catch (Exception e) {
                    throw new CltConfigurationException(String.format("Unable to add to SSL trust store: %s", e.getMessage()), e);
                }
            } else {
                outputWriter.writeMessage(String.format("%nThe certificate was NOT added to the trust store. Re-run with -trust option to install the certificate in the trust store %s.", SslConfigUtils.findTrustStorePath()));
            }
        }
    }

    @Command(name = "ssl-trust-host", description = "Trust the certificate of a specific host by URL")
    public static class SslTrustHost extends ServiceCommand {
        @Option(name = "-url", description = "the address of the service. If not defined the address from the configuration will be used instead.")
        String url;

        @Option(name = {"-trust", "-T"}, description = "permanently trust the received host certificate. Use with care. Omit this argument to display certificate information before trusting.")
        boolean trust;

        @Option(name = "-alias", description = "alias to use when storing the certificate in the trust store. If omitted, the certificate subject name will be used.")
        String alias;

        @Override
        public void run() {
            CltOutputWriter outputWriter = getContext().getOutputWriter();

            // The option field itself is overwritten with the configured URL, and the default is
            // announced so the user can see which host was contacted.
            if (url == null) {
                url = getContext().getConfiguration().getJobManagerUrl();
                outputWriter.writeMessage(String.format("Defaulting to URL %s", url));
            }

            List<SslConfigUtils.CertificateDetails> certificates = SslConfigUtils.retrieveHostCertificate(url);

            // An empty chain would leave nothing to trust, so the command stops before get(0).
            if (certificates.isEmpty()) {
                throw new RuntimeException("Established SSL connection but found no certificates.");
            }

            // The element at index 0 is the one trusted. It is also printed first, with the
            // smallest indent.
            SslConfigUtils.CertificateDetails certificateToBeTrusted = certificates.get(0);

            outputWriter.writeMessage(String.format("Established SSL connection with '%s' protected by the following certificate(s), root first:%n", url));

            // Indentation grows by two spaces per certificate, so the list reads as a chain,
            // starting at two spaces.
            int indent = 1;
            for (SslConfigUtils.CertificateDetails certificate : certificates) {
                outputWriter.writeMessage(Strings.repeat("  ", indent) + certificate.getCertificateName());
                indent++;
            }

            LOGGER.info("Trusting certificate: {}", certificateToBeTrusted.getCertificateName());

            SslTrustCert.trustCertificate(outputWriter, certificateToBeTrusted, alias, trust);
        }
    }

    @Command(name = "clt", description = "Configuration of GCE command line tools")
    public static class CltConfigurationCommand extends ServiceCommand {

        public static final boolean DEFAULT_POLICY_AUTOSIGNING_ALLOWED = true;

        @Option(name = "-allow-auto-signing", description = "Specifies command line tool policy in regards to "
            + "autosigning of S3 URIs")
        String allowAutoSigning;

        @Override
        public void run() {
            getContext().updateConfiguration(configuration -> {
                // Leaving the option out changes nothing and prints nothing. Only "true" or
                // "false" are accepted, in any case. Boolean.valueOf also ignores case, so "TRUE"
                // is stored as true.
                if (allowAutoSigning != null) {
                    if (!"true".equalsIgnoreCase(allowAutoSigning) && !"false".equalsIgnoreCase(allowAutoSigning)) {
                        throw new CltInvalidArgumentsException("Allow auto signing parameter must be either "
                            + "true or false");
                    }
                    configuration.setAllowAutoSigningProperty(Boolean.valueOf(allowAutoSigning));
                }
            });
        }
    }
}
