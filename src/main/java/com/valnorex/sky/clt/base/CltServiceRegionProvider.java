package com.valnorex.sky.clt.base;

import com.valnorex.sky.clt.context.CltContext;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.job.manager.restclient.RemoteVersionInfo;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;

import java.util.Objects;

public class CltServiceRegionProvider
{
  private final CltContext context;

  public CltServiceRegionProvider(final CltContext context)
  {
    Objects.requireNonNull(context);
    this.context = context;
  }

  /**
   * Get the region of the service from cache. Call remote service if required
   * @return the service region
   */
  public String getServiceRegion()
  {
    String serviceRegion = context.getConfiguration().getGCEServiceRegion();
    if ((serviceRegion == null) || (serviceRegion.isEmpty()))
    {
      serviceRegion = updateServiceRegion();
    }
    return serviceRegion;
  }

  /**
   * Read the service region via the job manager client. Update cache.
   * @return the service region
   */
  private String updateServiceRegion()
  {
    final String serviceRegion;
    try
    {
      final RemoteVersionInfo serviceInfo = context
                                      .getJobManagerClient()
                                      .getServiceInformation();
      serviceRegion = serviceInfo.getRegion();
    }
    catch (JobManagerClientException e)
    {
      throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Error retrieving service information from GCE. Please check network and GCE availability.", e);
    }

    context.updateConfiguration(conf -> conf.setGCEServiceRegion(serviceRegion));
    return serviceRegion;
  }
}
