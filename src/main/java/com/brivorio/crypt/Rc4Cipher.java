package com.brivorio.crypt;

import java.io.UnsupportedEncodingException;

/**
 * <p>ARC4 (RC4) stream cipher implemented without external packages.</p>
 */
public
class Rc4Cipher {
  /**
   * Initializes a newly created <code>Rc4Cipher</code> object.
   */
  public
  Rc4Cipher() {
  }

  /**
   * Initializes a newly created <code>Rc4Cipher</code> object with a
   * specified <code>String</code> key.
   *
   * @param password a key
   */
  public
  Rc4Cipher(String password) {
    setKey(password);
  }

  /**
   * Initializes a newly created <code>Rc4Cipher</code> object with a
   * specified <code>byte</code> key.
   *
   * @param password a key
   */
  public
  Rc4Cipher(byte[] password) {
    setKey(password);
  }

  /**
   * Sets the key.
   *
   * @param password key
   */
  public void
  setKey(String password) {
    try {
      setKey(password.getBytes("ISO-8859-1"));
    } catch (UnsupportedEncodingException uce) {
      uce.printStackTrace();
      setKey(password.getBytes());
    } 
  }

  /**
   * Sets the key.
   *
   * @param password key
   */
  public void
  setKey(byte[] password) {
    int i;
    for (i = 0; i < 256; i++) {
      sBox[i] = (byte) i;
    } 

    int j1 = 0, j2 = 0;
    for (i = 0; i < 256; i++) {
      j2 = (password[j1] + sBox[i] + j2) & 0xff;
      byte swap = sBox[i];
      sBox[i] = sBox[j2];
      sBox[j2] = (byte) swap;
      j1 = (j1 + 1) % password.length;
    } 

    init();
  }

  /**
   * Resets the keystream to the state produced by the current key.
   */
  public void
  init() {
    iIndex = jIndex = 0;
    System.arraycopy(sBox, 0, workingState, 0, sBox.length);
  }

  /**
   * Encrypt an array of bytes.
   *
   * @param clearText array of bytes to be encrypted
   * @return cipher text
   */
  public byte[]
  crypt(byte[] clearText) {
    return crypt(clearText, true);
  }

  /**
   * <p>Encrypt an array of bytes, continuing the current keystream.
   * Call <code>init()</code> to restart the keystream.</p>
   *
   * @param clearText array of bytes to be encrypted
   * @param init ignored; the keystream is not reset here
   * @return cipher text
   */
  public byte[]
  crypt(byte[] clearText, boolean init) {
    byte[] cipherText = new byte[clearText.length];

    for (int i = 0; i < clearText.length; i ++) {
      cipherText[i] = (byte) (clearText[i] ^ workingState[nextKeyByte()]);
    } 

    return cipherText;
  }

  /**
   * <p>Advances the keystream generator and returns the index of the
   * next keystream byte.</p>
   */
  private int
  nextKeyByte() {
    iIndex = (iIndex + 1) & 0xff;

    jIndex = (jIndex + workingState[iIndex]) & 0xff;

    byte swap = workingState[iIndex];
    workingState[iIndex] = workingState[jIndex];
    workingState[jIndex] = (byte) swap;

    return (workingState[iIndex] + workingState[jIndex]) & 0xff;
  }

  /**
   * <p>State permutation produced by the key schedule.</p>
   */
  private byte[] sBox = new byte[256];

  /**
   * <p><code>sBox</code>'s working copy - used during encryption and
   * decryption.</p>
   */
  private byte[] workingState = new byte[256];

  /**
   * <p>Keystream generator indices.</p>
   */
  private int iIndex, jIndex;
}
