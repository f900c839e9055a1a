package com.valnorex.sky.job.validator;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.workflow.model.WorkflowDescription;

/**
 * Loads the description of a workflow's inputs and parameters.
 */
public interface WorkflowDescriptionLoader
{
  /**
   * Reads the entry {@code workflow-description.xml} of a .cpw file (a zip archive).
   *
   * @param cpw the location of the .cpw file, in S3 or at a http(s) URL
   * @return the workflow description
   * @throws IOException if the file cannot be read, is no zip archive or lacks the entry
   * @throws JAXBException if the entry is no valid workflow description
   */
  WorkflowDescription loadFromCPW(CloudDataPointer cpw) throws IOException, JAXBException;
}
