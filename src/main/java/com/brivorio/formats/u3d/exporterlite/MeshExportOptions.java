package com.brivorio.formats.u3d.exporterlite;

/**
 * Options of the mesh blocks. Without normals the mesh declares none and the viewer makes them
 * from the faces.
 */
public class MeshExportOptions {
  public static boolean EXPORT_NORMALS = false;
}
