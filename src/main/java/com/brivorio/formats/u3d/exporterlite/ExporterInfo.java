package com.brivorio.formats.u3d.exporterlite;

/**
 * The name and version the exporter writes into its JavaScript; COPYRIGHT is a JavaScript
 * comment.
 */
public class ExporterInfo {
  public static final String COPYRIGHT = "// Brivorio U3D Exporter Lite";
  public static final String VERSION = "1.0";
}
