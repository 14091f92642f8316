package com.brivorio.formats;

/**
 * Writes bytes as text and reads them back: each byte as two lower-case hex
 * digits. PropertyStore keeps its hidden (ciphered) keys and values in the
 * property file this way.
 */
public class ObscureCodec
{
	private static final String DIGITS = "0123456789abcdef";

	public static String encode(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(DIGITS.charAt((data[i] >> 4) & 0xf));
			sb.append(DIGITS.charAt(data[i] & 0xf));
		}
		return sb.toString();
	}

	public static byte[] decode(String text)
	{
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
