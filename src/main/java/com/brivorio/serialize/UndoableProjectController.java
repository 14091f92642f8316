package com.brivorio.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Interface of class that can serialize and unserialize
  * the current project state.
  */

public interface UndoableProjectController
{
	/** Serialize current project state to the specified
      * OutputStream.
      */
    public void serialize( OutputStream s ) throws IOException;

	/** Replace current project contents with project
      * contents unserialized from the specified InputStream.
      */
    public void deserialize( InputStream s ) throws IOException;

}
