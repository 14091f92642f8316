package com.brivorio.compress.image;

/**
 * One stored block of a compressed texture: the texture it replaces, the name the player asks for
 * (e.g. "tex.kwl"), the entry name of this block (e.g. "2.tex.kwl") and its bytes. Blocks with a
 * lower priority are stored, and so streamed, first.
 */
public class ImageBlock
{
  public String image;
  public String genericName;
  public String blockName;
  public byte[] data;
  public int    priority;

  public ImageBlock(String image, String genericName, String blockName, byte[] data, int priority)
  {
    this.image = image;
    this.genericName = genericName;
    this.blockName = blockName;
    this.data = data;
    this.priority = priority;
  }
}
