/*
 * Reads whitespace-separated job ids from a UTF-8 input stream through a single Scanner, which is
 * built in the constructor and released by close().
 */
package com.valnorex.sky.clt.context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * Command line input reader implementation
 */
public class CltInputReaderImpl implements CltInputReader {

   Scanner reader;

   public CltInputReaderImpl(InputStream inputStream)
   {
      try
      {
         reader = new Scanner(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
      }
      catch (UnsupportedEncodingException e)
      {
         // The Java platform must support UTF-8, so this branch is not expected to run.
         throw new AssertionError(e);
      }
   }

   @Override
   public List<String> readJobIds()
   {
      List<String> jobIds = new LinkedList<>();
      // useDelimiter changes the shared scanner and returns it, so sc is the same object and the
      // delimiter stays set for later reads.
      Scanner sc = reader.useDelimiter("\\s+");
      try
      {
         // Reading goes until the stream ends, so an interactive stream blocks here until it is
         // closed.
         while (sc.hasNext())
         {
            jobIds.add(sc.next());
         }
      }
      catch (RuntimeException re)
      {
         // stop reading and return the ids collected so far
      }
      return jobIds;
   }

   @Override
   public void close()
   {
      reader.close();
   }
}
