package com.valnorex.sky.clt.context;

import java.util.Properties;

/**
 * Copies chosen properties, possibly under new names, into a new set of properties.
 */
final class PropertyCopier {

    private final Properties source;
    private final Properties copiedProperties = new Properties();

    /**
     * Constructor.
     *
     * @param source
     *            the properties to copy from
     */
    PropertyCopier(final Properties source) {
        this.source = source;
    }

    /**
     * Copy a property if it is set.
     *
     * @param sourceName
     *            name of the property in the source
     * @param targetName
     *            name of the property in the copy
     */
    void copyProperty(final String sourceName, final String targetName) {
        final String value = source.getProperty(sourceName);
        if (value != null) {
            copiedProperties.setProperty(targetName, value);
        }
    }

    /**
     * @return the copied properties
     */
    Properties getCopiedProperties() {
        return copiedProperties;
    }
}
