package com.valnorex.sky.clt.context;

import com.amazonaws.util.StringUtils;
import com.valnorex.sky.clt.CltConfigHelper;
import com.valnorex.sky.clt.errors.CltConfigurationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to allow access to and storage of persisted user configuration (in properties hash
 * {@link CltParameters} format) to the local hard disk.
 */
public final class CltConfigurationStore {

    // ************************* STATIC ATTRIBUTES *************************

    static final Logger LOGGER = LoggerFactory.getLogger(CltConfigurationStore.class);

    // User configuration file versions
    /** Current configuration file version. */
    public static final int CURRENT_CONFIGURATION_FILE_VERSION = 1;

    // ************************* INSTANCE ATTRIBUTES *************************

    /** Path to configuration file. */
    private final Path configurationFile;

    /**
     * Whether to log verbose/debug messages.
     */
    private final boolean verbose;

    // ************************* FUNCTIONS *************************

    /**
     * Constructor.
     *
     * @param configuration
     *            path to configuration file
     * @param verbose
     *            whether to log verbose messages
     */
    public CltConfigurationStore(final Path configuration, final boolean verbose) {
        this.configurationFile = configuration;
        this.verbose = verbose;
    }

    /**
     * Obtain update of user configuration as hash of properties.
     *
     * @param configuration
     *            function that makes the changes to requested user configuration
     */
    public void updateConfiguration(final Consumer<CltParameters> configuration) {
        final CltParameters parameters = loadParameters();
        configuration.accept(parameters);
        saveParameters(parameters, configurationFile);
    }

    /**
     * Obtains user configuration as parameters instance.
     *
     * @return the user configuration instance
     */
    public CltParameters loadParameters() {
        Properties defaultProperties =
                loadProperties(CltConfigHelper.getConfigurationPathForDefaultProfile());
        defaultProperties = updateConfigurationVersion(defaultProperties,
                CltConfigHelper.getConfigurationPathForDefaultProfile());

        // check for profile based configuration
        if (!CltConfigHelper.getConfigurationPathForDefaultProfile().equals(configurationFile)) {
            // override default configuration properties with those loaded from configuration (profile) file
            Properties profileProperties = loadProperties(configurationFile);
            profileProperties = updateConfigurationVersion(profileProperties, configurationFile);
            for (final String name : profileProperties.stringPropertyNames()) {
                defaultProperties.setProperty(name, profileProperties.getProperty(name));
            }
        }
        return new CltParameters(defaultProperties);
    }

    /**
     * Update properties to latest supported config file format and update the configuration
     * if needed.
     *
     * @param properties
     *            the properties to update
     * @param configFile
     *            file containing properties to update
     * @return updated properties
     */
    private Properties updateConfigurationVersion(final Properties properties,
            final Path configFile) {
        Properties updatedProperties = new Properties(properties);
        if (!isLatestConfigurationVersion(properties)) {
            updatedProperties = updateToLatestConfigurationVersion(properties);
            if (Files.exists(configFile)) {
                saveParameters(new CltParameters(updatedProperties), configFile);
            }
        }
        return updatedProperties;
    }

    /**
     * Checks whether given properties are in the latest supported configuration file format
     * (version).
     *
     * @param properties
     *            the properties to check the version for
     * @return {@code true} if version is latest, otherwise {@code false}
     */
    private boolean isLatestConfigurationVersion(final Properties properties) {
        return getConfigurationVersion(properties) == CURRENT_CONFIGURATION_FILE_VERSION;
    }

    /**
     * Get configuration file version from given configuration properties.
     *
     * @param properties
     *            configuration properties to examine
     * @return version
     */
    private int getConfigurationVersion(final Properties properties) {
        final String confProperty = properties.getProperty("configuration.version");
        if (!StringUtils.isNullOrEmpty(confProperty)) {
            try {
                return Integer.parseInt(confProperty.trim());
            } catch (final NumberFormatException e) {
                throw new CltConfigurationException(
                        "Error determining configuration file version from property value: "
                                + confProperty.trim(),
                        e);
            }
        }

        return 0;
    }

    /**
     * Update/transform given properties to supported configuration file format.
     * <p>
     * New configuration versions shall be supported here.
     *
     * @param properties
     *            properties to transform
     * @return transformed properties
     */
    private Properties updateToLatestConfigurationVersion(final Properties properties) {
        if (getConfigurationVersion(properties) == 0) {
            if (verbose) {
                LOGGER.info("Updating configuration from version 0 to "
                        + Integer.toString(CURRENT_CONFIGURATION_FILE_VERSION));
            }

            final PropertyCopier copier = new PropertyCopier(properties);

            // v0
            copier.copyProperty("aws.accessKey", "aws.accessKey");
            copier.copyProperty("aws.secretKey", "aws.secretKey");
            copier.copyProperty("service.region", "data.regionConstraint");
            copier.copyProperty("service.user", "jobmanager.user");
            copier.copyProperty("service.authToken", "jobmanager.authToken");
            copier.copyProperty("service.url", "jobmanager.url");

            final Properties updatedProperties = copier.getCopiedProperties();
            updatedProperties.setProperty("configuration.version",
                    Integer.toString(CURRENT_CONFIGURATION_FILE_VERSION));

            return updatedProperties;
        }

        throw new CltConfigurationException("Unsupported configuration file version: "
                + properties.getProperty("configuration.version"));
    }

    private Properties loadProperties(final Path configurationFilePath) {
        final Properties properties = new Properties();
        try {
            if (Files.exists(configurationFilePath)) {
                try (BufferedReader reader = Files.newBufferedReader(configurationFilePath);) {
                    properties.load(reader);
                }
            } else {
                LOGGER.debug("loading " + configurationFilePath + ", file does not exist");
            }
        } catch (SecurityException | IOException e) {
            throw new CltConfigurationException(
                    "Error when accessing configuration file: " + configurationFilePath, e);
        }
        return properties;
    }

    private void saveParameters(final CltParameters parameters, final Path configFile) {
        final Properties properties = toVersionedProperties(parameters);
        try {
            if (configFile == null) {
                throw new CltConfigurationException("No configuration file");
            }

            final Path parent = configFile.getParent();
            if (parent == null) {
                throw new CltConfigurationException(
                        "Configuration file invalid: " + configFile);
            }
            Files.createDirectories(parent);

            try (BufferedWriter writer = Files.newBufferedWriter(configFile, Charset.forName("UTF-8"),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                properties.store(writer, "gce saved this at " + new Date());
            }
        } catch (final IOException e) {
            throw new CltConfigurationException("Error saving configuration file: " + configFile, e);
        }
    }

    /**
     * Converts user configuration to properties tagged with the current file version.
     *
     * @param parameters
     *            user configuration to convert
     * @return user configuration properties with version added to represent current file version
     */
    private Properties toVersionedProperties(final CltParameters parameters) {
        final Properties properties = new Properties();
        properties.putAll(parameters.getProperties());
        properties.setProperty("configuration.version",
                Integer.toString(CURRENT_CONFIGURATION_FILE_VERSION));
        return properties;
    }
}
