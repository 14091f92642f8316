/*
 * Converts between 16-bit linear samples and 8-bit mu-law codes, and at class load fills a
 * 512-byte table with each code's decoded value, low byte first.
 */
package com.brivorio.compress.audio;

public class MuLawCodec {

  static final boolean ENABLED = true;
  public static byte[] decodeLUT = new byte[512];

  static {
    for (int b = 0; b < 256; b++) {
      short decoded = decode((byte) b);
      decodeLUT[2 * b] = (byte) (decoded & 0xff);
      decodeLUT[2 * b + 1] = (byte) ((decoded >> 8) & 0xff);
    }
  }

  public static byte encode(short sample) {
    short BIAS = 132;
    short CLIP = 32635;
    int sign;
    if ((sample & 0x8000) != 0) {
      sample = (short) Math.min(-sample, CLIP);
      sign = 0x80;
    } else {
      sign = 0;
    }
    if (sample > CLIP) {
      sample = CLIP;
    }
    sample += BIAS;
    short temp = (short) (sample << 1);
    int exp = 7;
    // exp ends as the position of the top set bit of the biased value minus 7. E.g. 1000+132=1132
    // has its top bit at 10, giving exp 3 and mantissa (1132>>6)&15 = 1.
    for (; exp > 0; exp--, temp <<= 1) {
      if ((temp & 0x8000) != 0) {
        break;
      }
    }
    temp = (short) (sample >> (exp + 3));
    int mantis = temp & 0x0f;
    byte ulawByte = (byte) (sign | (exp << 4) | mantis);
    return (byte) ~ulawByte;
  }

  public static short decode(byte ulawByte) {
    ulawByte = (byte) ~ulawByte;
    int sign = (int) ulawByte & 0x80;
    int exp = ((int) ulawByte & 0x70) >> 4;
    int mantis = ulawByte & 0x0f;
    int rawValue = ((mantis << (4 + exp - 1)) + (132 << exp)) - 132;
    return (short) (sign != 0 ? -rawValue : rawValue);
  }
}
