/*
 * Fetches a .cpw archive through the S3 client for S3 pointers, or else by opening the pointer's
 * text as a URL, then scans the zip stream for the description entry and unmarshals it with JAXB
 * through a StAX reader that has DTDs and external entities turned off. loadFromCPW chooses the
 * source and closes it, while load only reads the stream up to the matching entry. A missing entry
 * or a stream-reader error surfaces as IOException.
 */
package com.valnorex.sky.job.validator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.model.WorkflowDescription;

/**
 * Loads the workflow description from a .cpw file in S3 or at a http(s) URL.
 */
public class WorkflowDescriptionLoaderImpl implements WorkflowDescriptionLoader
{
  private static final String DESCRIPTION_ENTRY = "workflow-description.xml";

  private final AmazonS3 s3Client;

  /**
   * @param s3Client the client that reads .cpw files from S3
   */
  public WorkflowDescriptionLoaderImpl(final AmazonS3 s3Client)
  {
    this.s3Client = s3Client;
  }

  @Override
  public WorkflowDescription loadFromCPW(final CloudDataPointer cpw) throws IOException, JAXBException
  {
    // Any other pointer type falls through to URL access below, so its toString must be a URL that
    // java.net.URL can open, or a MalformedURLException (an IOException) is thrown.
    if (cpw instanceof S3DataPointer)
    {
      final S3DataPointer s3DataPointer = (S3DataPointer) cpw;
      try (S3Object object = s3Client.getObject(s3DataPointer.getBucket(), s3DataPointer.getKey()))
      {
        final S3ObjectInputStream content = object.getObjectContent();
        // Aborting drops the connection instead of reading the rest of the object, which matters
        // when the entry comes early in a large archive.
        try
        {
          return load(content, cpw);
        }
        finally
        {
          // the rest of the archive is not needed
          content.abort();
        }
      }
    }
    try (InputStream stream = new URL(cpw.toString()).openStream())
    {
      return load(stream, cpw);
    }
  }

  private WorkflowDescription load(final InputStream stream, final CloudDataPointer cpw) throws IOException, JAXBException
  {
    final ZipInputStream zip = new ZipInputStream(stream);
    ZipEntry entry;
    while ((entry = zip.getNextEntry()) != null)
    {
      // The name must match exactly, so an entry inside a folder, such as
      // x/workflow-description.xml, does not count; the first match in archive order wins.
      if (DESCRIPTION_ENTRY.equals(entry.getName()))
      {
        // Reads only the current entry's uncompressed bytes, up to the end of that entry.
        final byte[] description = zip.readAllBytes();
        // no DTD and no external entities
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try
        {
          return (WorkflowDescription) JAXBContext.newInstance(WorkflowDescription.class).createUnmarshaller()
              .unmarshal(factory.createXMLStreamReader(new ByteArrayInputStream(description)));
        }
        catch (XMLStreamException e)
        {
          throw new IOException("Cannot read " + DESCRIPTION_ENTRY + " in " + cpw, e);
        }
      }
    }
    // Also reached when the input is not a zip archive, because getNextEntry then returns null at
    // once.
    throw new IOException("No " + DESCRIPTION_ENTRY + " found in " + cpw);
  }
}
