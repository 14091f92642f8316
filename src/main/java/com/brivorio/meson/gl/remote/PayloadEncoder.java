package com.brivorio.meson.gl.remote;

import java.util.Base64;

/**
 * Text-safe form of the binary requests the thin client sends through the HTTP tunnel: Base64
 * without the '=' padding. The server pads the text with 'A' to a multiple of four before it
 * decodes it, so a decoded payload may end in up to two extra zero bytes.
 */
public class PayloadEncoder
{
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] decode(String text)
    {
        return Base64.getDecoder().decode(text);
    }
}
