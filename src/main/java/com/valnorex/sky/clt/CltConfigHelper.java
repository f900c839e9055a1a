package com.valnorex.sky.clt;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class CltConfigHelper
{
  private CltConfigHelper() {}

  public static final String CONFIG_SUBDIR_NAME = ".gce";
  public static final String ENV_PROFILE_NAME = "GCE_CONFIG_PROFILE";
  public static final String DEFAULT_PROFILE_NAME = "default";

  /**
   * Get the user home directory
   * @return the home directory
   */
  private static String getHome()
  {
    // Falls back to "/" when the user.home property is unset.
    return System.getProperty("user.home", "/");
  }

  /**
   * Get the name of the environment configuration profile
   * @return the environment profile name or null
   */
  public static String findEnvironmentProfileName()
  {
    // Returns null when the environment variable is not set.
    return System.getenv(ENV_PROFILE_NAME);
  }

  /**
   * Get the path of the configuration file
   * @param profileName the configuration profile
   * @return The path (may fail)
   */
  private static Path getConfigurationPath(final String profileName)
  {
    // A null profile maps to "default". For example, profile "dev" resolves to
    // <home>/.gce/dev.properties.
    final String filename = (profileName == null ? CltConfigHelper.DEFAULT_PROFILE_NAME : profileName) + ".properties";
    return Paths.get(CltConfigHelper.getHome(), CltConfigHelper.CONFIG_SUBDIR_NAME, filename).toAbsolutePath();
  }

  /**
   * Get the path of the default configuration file
   * @return The path (may fail)
   */
  public static Path getConfigurationPathForDefaultProfile()
  {
    return CltConfigHelper.getConfigurationPath(CltConfigHelper.DEFAULT_PROFILE_NAME);
  }

  /**
   * Get the path of the given configuration file
   * @param profileName name of the profile
   * @return The path (may fail)
   */
  public static Path getConfigurationPathForProfile(final String profileName)
  {
    return CltConfigHelper.getConfigurationPath(profileName);
  }
}
