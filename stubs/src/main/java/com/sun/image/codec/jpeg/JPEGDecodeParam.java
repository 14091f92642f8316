// Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam (removed from the JDK). The project only
// names the type, so it has no members.
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam
{
}
