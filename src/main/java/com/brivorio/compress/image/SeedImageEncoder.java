/*
 * Encodes the Y, U, V and optional alpha coefficient planes into one byte array, reading the first
 * width columns and height rows of each plane with row length stride. Each value is rounded and,
 * except in the first row and column, replaced by its difference from a prediction made from its
 * left, up-left and up neighbours. Y residuals go to one ValueEncoder and the rest to a second.
 * The two encoders are then written in that order into a bit stream over a byte buffer.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.IntervalEncoder;
import com.brivorio.compress.ValueEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class SeedImageEncoder
{
  private int     levels;

  private float[] planeY;
  private float[] planeU;
  private float[] planeV;
  private float[] planeAlpha;

  private int     stride;
  private int     width, height;

  // compressed data
  private byte[]  encodedBytes;

  private byte[]  scratchBytes;

  public SeedImageEncoder(int n, float[] Y, float[] U, float[] V, float[] A, int targetWidth, int targetHeight, int coefStride)
  {
    levels = n;

    planeY   = Y;
    planeU   = U;
    planeV   = V;
    planeAlpha = A;

    stride = coefStride;

    width = targetWidth; // can be smaller than coeff stride
    height = targetHeight;
  }

  public byte[] encodeSeedImage()
  {
    int totalLength = 1;

    ByteArrayOutputStream dataOut;
    int                   signBits = 0;
    IntervalEncoder       intEncoderY = null;
    IntervalEncoder       intEncoderCrCb = null;

    //--------------- prediction-encode the planes -----------------------
    ValueEncoder encoderCoeffsY   = new ValueEncoder(6);
    ValueEncoder encoderCoeffsUVA = new ValueEncoder(6);

    // Plane Y has an encoder of its own. Planes U, V and alpha share the second encoder.
    predictAndPut(planeY, encoderCoeffsY,   width, height);
    // U, V and alpha values go into the shared encoder back to back, so the order of these calls
    // fixes their order in its stream.
    predictAndPut(planeU, encoderCoeffsUVA, width, height);
    predictAndPut(planeV, encoderCoeffsUVA, width, height);

    if(planeAlpha != null)
      predictAndPut(planeAlpha, encoderCoeffsUVA, width, height);

    //------------------------------------------------------------------------
    // write both encoders
    dataOut = new ByteArrayOutputStream();
    DataOutputStream dataOut2 = new DataOutputStream(dataOut);
    BitOutputStream bitOut = new BitOutputStream(dataOut2);
    try
    {
      // Y's output precedes the shared encoder's. An exception is only printed, and whatever bytes
      // reached the buffer are still returned.
      encoderCoeffsY.encode(bitOut);

      encoderCoeffsUVA.encode(bitOut);
    }
    catch(Exception x)
    {
      x.printStackTrace(System.out);
    }

    encodedBytes = dataOut.toByteArray();
    totalLength = encodedBytes.length;
    return encodedBytes;
  }

  /**
   * Neighbours are rounded the same way as the value, so predictions rest only on the integers
   * restoreCoeffs leaves in Y, U and V. Example: left 10, up-left 12, up 7 gives p = 7, since
   * up-left is the largest. Left 10, up-left 8, up 7 gives 10 - 8 + 7 = 9.
   */
  private void predictAndPut(float[] coef, ValueEncoder encoder, int width, int height)
  {
    int v, v1, v2, v3, p;
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        v = Math.round(coef[y*stride+x]);
        if(y >= 1 && x >= 1)
        {
          v1 = Math.round(coef[y * stride + x - 1]);     // Left
          v2 = Math.round(coef[(y - 1) * stride + x - 1]);  // Up Left
          v3 = Math.round(coef[(y - 1) * stride + x]);       // Up

          if(v2 >= v1 && v2 >= v3)
            p = v1 < v3 ? v1 : v3;
          else if(v2 <= v1 && v2 <= v3)
            p = v1 > v3 ? v1 : v3;
          else
            p = v1 - v2 + v3;

          v -= p;
        }
        encoder.put(v);
      }
    }

  }

  /**
   * Rounds planes Y, U and V in place to the integers that predictAndPut coded.
   */
  public void restoreCoeffs()
  {
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        planeY[y*stride + x] = Math.round(planeY[y*stride + x]);
        planeU[y*stride + x] = Math.round(planeU[y*stride + x]);
        planeV[y*stride + x] = Math.round(planeV[y*stride + x]);
      }
    }
  }

  /**
   * encodedBytes is set only by encodeSeedImage, so that must run first.
   */
  public int getEncodedlength()
  {
    return encodedBytes.length;
  }
}
