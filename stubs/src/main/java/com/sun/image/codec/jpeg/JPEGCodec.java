// Stand-in for com.sun.image.codec.jpeg.JPEGCodec (the JPEG codec that JDK 7 and later no longer
// ship), written over javax.imageio with only the members this project calls.
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec
{
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
  {
    return new JPEGImageEncoder(out);
  }

  public static JPEGImageDecoder createJPEGDecoder(InputStream in)
  {
    return new JPEGImageDecoder(in);
  }
}
