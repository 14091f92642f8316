package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/** Exports 3D graphics data to VRML97 format (vrml 2.0).
 */
public class VrmlExporter2 {

    // Flags
    private static boolean highestLod = false;

    private static ObjectsModel objectsModel;

    /**
     * The model being exported, set on each call.
     */
    public static MasterModel masterModel = null;

    /**
     * One writer shared by all the recursive overloads; it must be open before they run.
     */
    private static PrintWriter out;
    
    /**
     * Constructor
     */
    public VrmlExporter2() {
        // does nothing at the moment
    }

    /**
     * Exports a model to VRML97.
     *
     * @param masterDir    the directory the model is in
     * @param fileName    the output filename. (".wrl") will be added.
     */
    public static boolean exportVRML97(MasterModel model, 
            String masterDir, String fileName, boolean highestLOD) {

        masterModel = model;
        
        // index of last occurence of a '/' or '\' character
        int j = masterDir.lastIndexOf("/");
        if (j != -1)
            masterDir = masterDir.substring(0, j);
        else {
            j = masterDir.lastIndexOf("\\");
            if (j != -1)
                masterDir = masterDir.substring(0, j);
        }
        
        masterDir = masterDir + File.separator + "vrml";
        // mkdir creates one level only, and its result is not checked.
        if (!(new File(masterDir)).isDirectory())
            (new File(masterDir)).mkdir();
        
        System.out.println("Export VRML97 to " + masterDir);

        // Flags
        highestLod = highestLOD;

        try {
            out = new PrintWriter(new FileOutputStream(new File(masterDir, fileName + ".wrl")));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // A failed open is reported and the export returns false.
            return false;
        }

        boolean res;
        try {
            objectsModel = masterModel.getObjects();

            out.println("#VRML V2.0 utf8");
            res = exportVRML97(masterDir, objectsModel.getObject());
 
        } finally {
            out.close();
        }

        return res;
    }

    /**
     * Exports the appropriate LOD for a vector of objects.
     *
     * @param masterDir    the directory the model is in
     * @param objectVector    vector of objects to be exported
     */
    public static boolean exportVRML97(String masterDir, Vector objectVector) {

        boolean res = false;

        if (objectVector == null)
            return false;

        if (objectVector.size() == 0)
            return false;

        for (int j = 0; j < objectVector.size(); j++) {
            ObjectModel objectModel = (ObjectModel) objectVector.elementAt(j);
            res |= exportVRML97(masterDir, objectModel);
        }
        return res;
    }

    /**
     * Exports the appropriate LOD for a single object.
     *
     * @param masterDir    the directory the model is in
     * @param object    the object to be exported
     */
    public static boolean exportVRML97(String masterDir, ObjectModel object) {
        boolean res = false;
        
        if (object == null)
            return false;

        // Each object becomes a named Transform with its meshes and children nested inside, so the
        // hierarchy is kept.
        out.println("DEF "+sanitizeId(object.getID())+" Transform {");
        out.println("  children [");
        // output any of the object's meshes
        if (object.getCurrentMesh() != null) {
            export(object);
            res = true;
        }

        Vector children = object.getObject();
		res |= exportVRML97(masterDir, children);
        
        out.println("]");
        out.println("}");
        return res;
    }
    
    // export one object's current mesh to file 
    public static void export(ObjectModel object) {
        // LOD strategy 0 for the highest LOD, 2 otherwise
        if (highestLod) objectsModel.setCurrentLODStrategy(0);
        else objectsModel.setCurrentLODStrategy(2);
        String objectID = object.getID();
        float xyz[]   = object.getCurrentMesh().getVerts().getVertexTable();
        int   face[]  = object.getCurrentMesh().getFaces().getFaceTable();
        int   ord     = object.getCurrentMesh().getFaces().getFaceTableStride();
		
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

        
        out.println("  geometry DEF " + sanitizeId(objectID) + "-FACES IndexedFaceSet {");
        out.println("  coord DEF " + sanitizeId(objectID) + "-COORD Coordinate { point [");
        // xyz holds flat x,y,z triples; an incomplete trailing triple is skipped.
        for (int j=0; j < (xyz.length)/3; j++) {
	        out.println("     " + xyz[3*j] + ", " + xyz[3*j + 1] + ", " + xyz[3*j + 2]);
		}
        out.println("  ]}");
        out.println("  coordIndex [");

		// face data
		for (int j = 0; j < face.length; j += ord)
	        out.println("     " + face[j]   + ", " + face[j+1] + ", " + face[j+2] + ", -1,");
	    out.println("  ]");
        out.println("}");
        out.println("}");//end geometry
    }
    
    private static String vrmlDefName(String id) {
        if (highestLod)
            return sanitizeId(id)+".Original";
        else return sanitizeId(id);
    }
    
    /**
     * Every character other than an ASCII letter or digit becomes '_'. For example, "a-b.1"
     * becomes "a_b_1", so "a-b" and "a.b" end up with the same name.
     */
    private static String sanitizeId(String id) {
        StringBuffer sb = new StringBuffer(id);
        for (int j=0; j<sb.length(); j++) {
            char ch = sb.charAt(j);
            if ((ch<'0' || ch>'9') && 
                (ch<'a' || ch>'z') &&
                (ch<'A' || ch>'Z'))
                sb.setCharAt(j, '_');
        }
        return sb.toString();
    }
}
