/*
 * Adds a -profile option; initCommand rejects an explicit profile whose configuration file is
 * missing.
 */
package com.valnorex.sky.clt.base;

import io.airlift.airline.Option;

public abstract class ServiceCommand extends CltCommand
{
  @Option(name = { "-profile" },
          description = "The configuration profile name.")
  public String profile;

  public String getProfileName()
  {
    return this.profile;
  }
}
