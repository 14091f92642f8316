/*
 * Writes each object's current mesh to its own VRML97 file, recentred on its bounding-box centre,
 * with a fixed grey material. The first overload stores the ID filter, file extension and LOD
 * choice in static fields that the other overloads and export read, so it must run before them.
 * Objects are walked depth-first: an object is written if it has a mesh and passes the filter,
 * then its children are visited regardless. The result is true if at least one file was written
 * without a stream error.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

public class VrmlExporter {
    private static String filterID;
    private static String fileExtension;
    private static boolean highestLOD;
    private static ObjectsModel objects;

    public static boolean exportVRML97(MasterModel m, String url, String id, String extension, boolean highest){
        // Drops the last path component, trying '/' before '\\': "C:/data/scene.mdl" yields
        // "C:/data" and then a vrml subfolder; a string with neither separator is kept whole as
        // the base.
        int j = url.lastIndexOf("/");
        if (j != -1){
            url = url.substring(0, j);
        } else {
            j = url.lastIndexOf("\\");
            if (j != -1)
                url = url.substring(0, j);
        }
        url += File.separator + "vrml";
        // mkdir creates one level only and its result is not checked; if the folder is missing,
        // opening the file throws and is caught below.
        if (!new File(url).isDirectory())
            new File(url).mkdir();
        System.out.println("Export VRML97 to "+url+" objectID="+id);
        filterID = id;
        fileExtension = extension;
        highestLOD = highest;
        objects = m.getObjects();
        return exportVRML97(url, objects.getObject());
    }

    public static boolean exportVRML97(String path, Vector objects){
        boolean res = false;
        if (objects == null)
            return false;
        for (int j = 0; j < objects.size(); j++){
            ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
            res |= exportVRML97(path, objectModel);
        }
        return res;
    }

    public static boolean exportVRML97(String path, ObjectModel object){
        boolean res = false;
        if (object == null)
            return false;
        // An object without a current mesh, or with another ID while a filter is set, writes
        // nothing, but its children are still visited.
        if ((object.getCurrentMesh() != null) && ((filterID==null) || (object.getID().equalsIgnoreCase(filterID)))){
            try {
                PrintWriter out = new PrintWriter(new FileOutputStream(new File(path, fileNameFor(object.getID())+"."+fileExtension)));
                try {
                    export(out, object);
                    // PrintWriter does not throw on write failures, so checkError is how a failed
                    // write turns the result false.
                    res = !out.checkError();
                } finally {
                    out.close();
                }
            } catch (Exception e){
                e.printStackTrace(System.out);
            }
        }
        Vector children = object.getObject();
        res |= exportVRML97(path, children);
        return res;
    }

    public static void export(PrintWriter out, ObjectModel object){
        // The LOD strategy is set on the shared ObjectsModel before the mesh is read, again for
        // every exported object.
        if (highestLOD)
            objects.setCurrentLODStrategy(0);
        else
            objects.setCurrentLODStrategy(2);
        String id = object.getID();
        float[] xyzOrig = object.getCurrentMesh().getVerts().getVertexTable();
        // work on a copy so the mesh itself is left untouched
        float[] xyz = new float[xyzOrig.length];
        System.arraycopy(xyzOrig, 0, xyz, 0, xyz.length);
        // get bounds
        float[] m = new float[3];
        float[] mi = new float[3];
        // Bounds start at positive and negative infinity so the first vertex sets both; an empty
        // table leaves them infinite, but then nothing is shifted or written.
        Arrays.fill(mi, Float.POSITIVE_INFINITY);
        float[] ma = new float[3];
        Arrays.fill(ma, Float.NEGATIVE_INFINITY);
        for (int j = 0; j < xyz.length/3; j++){
            float v = xyz[3*j];
            if (v < mi[0])
                mi[0] = v;
            if (v > ma[0])
                ma[0] = v;
            v = xyz[3*j+1];
            if (v < mi[1])
                mi[1] = v;
            if (v > ma[1])
                ma[1] = v;
            v = xyz[3*j+2];
            if (v < mi[2])
                mi[2] = v;
            if (v > ma[2])
                ma[2] = v;
        }
        // Centre per axis, e.g. x from -2 to 6 gives 2, so a vertex at x=6 is written as 4; the
        // shift loop picks the axis with j%3.
        for (int j = 0; j < 3; j++)
            m[j] = (mi[j]+ma[j])/2;
        // remove translation
        for (int j = 0; j < xyz.length; j++)
            xyz[j] -= m[j%3];
        int[] face = object.getCurrentMesh().getFaces().getFaceTable();
        int ord = object.getCurrentMesh().getFaces().getFaceTableStride();
        out.println("#VRML V2.0 utf8");
        // DEF names come from the sanitized ID, e.g. Wheel_01, Wheel_01-FACES and Wheel_01-COORD.
        out.println("DEF "+toSafeName(id)+" Transform {");
        out.println("  children [");
        out.println("  Shape {");
        out.println("      appearance Appearance {");
        out.println("        material Material {");
        out.println("          diffuseColor 0.588 0.588 0.588");
        out.println("          ambientIntensity 1.0");
        out.println("          specularColor 0 0 0");
        out.println("          shininess 0.145");
        out.println("          transparency 0");
        out.println("          emissiveColor 0.588 0.588 0.588");
        out.println("        }}");
        out.println("  geometry DEF "+toSafeName(id)+"-FACES IndexedFaceSet {");
        out.println("  coord DEF "+toSafeName(id)+"-COORD Coordinate { point [");
        for (int j = 0; j < xyz.length/3; j++)
            out.println("     "+xyz[3*j]+", "+xyz[3*j+1]+", "+xyz[3*j+2]);
        out.println("  ]}");
        out.println("  coordIndex [");
        // Records are ord entries long, but only their first three entries, the corner indices,
        // are written, each triangle closed by -1 as coordIndex expects.
        for (int j = 0; j < face.length; j+=ord)
            out.println("     "+face[j]+", "+face[j+1]+", "+face[j+2]+", -1,");
        out.println("  ]");
        out.println("}");
        out.println("}");
        out.println("]");
        out.println("}");
    }

    /**
     * With highestLOD the name gets an .Original suffix before the extension, e.g.
     * Wheel_01.Original.wrl.
     */
    private static String fileNameFor(String id){
        if (highestLOD)
            return toSafeName(id)+".Original";
        else
            return toSafeName(id);
    }

    /**
     * Replaces each character other than an ASCII letter or digit with '_', keeping the length, so
     * "Wheel 01" becomes "Wheel_01".
     */
    private static String toSafeName(String id){
        StringBuffer sb = new StringBuffer(id);
        for (int j = 0; j < sb.length(); j++){
            char ch = sb.charAt(j);
            if (((ch >= '0') && (ch <= '9')) ||
                ((ch >= 'a') && (ch <= 'z')) ||
                ((ch >= 'A') && (ch <= 'Z')))
                continue;
            else
                sb.setCharAt(j, '_');
        }
        return sb.toString();
    }
}
