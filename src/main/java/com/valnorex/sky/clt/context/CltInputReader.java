package com.valnorex.sky.clt.context;

import java.util.List;

/**
 * User input reader abstraction.
 */
public interface CltInputReader {

   /**
    * Reads whitespace separated job ids from the user input stream.
    *
    * @return the list of job ids read from input stream
    */
   List<String> readJobIds();

   /**
    * Call this method at the end of input read expecting  no more input from InputStream
    */
   void close();


}
