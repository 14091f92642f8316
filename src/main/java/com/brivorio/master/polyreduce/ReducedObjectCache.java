package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;

import java.util.Vector;

/**
 * Cache of objects. An object whose geometry matches the geometry
 * of an object already in the cache can reuse that cached object
 * instead of being decimated again.
 */
public class ReducedObjectCache extends Vector {
    /**
     * Constructor
     */
    public ReducedObjectCache() {
        // Starts with room for 20 objects; the Vector grows on demand.
        super(20);
    }
    /**
     * Removes all objects from the cache.
     */
    public void reset() {
        removeAllElements();
    }
    /**
     * Find the object that has the same geometry as the object passed as an argument.
     * @param objectToReduce the object to be found against objects in the cache
     * @return The first cached object with the same geometry, or null if none is found
     */
    public ObjectModel find(ObjectModel objectToReduce) {
        ObjectModel objectInCache; // The object in the cache
        // Linear scan in insertion order, so the earliest matching object wins. The cost is cache
        // size times mesh size per lookup.
        for (int j = 0; j < size(); j++) {
            objectInCache = (ObjectModel)elementAt(j);
            if (isSameGeometry(objectToReduce, objectInCache)) {
                return objectInCache;
            }
        }
        return null;
    }
    /**
     * Add an object to the cache
     * @param object The object to put to the cache
     */
    public void put(ObjectModel object) {
        // No duplicate check: an object with the same geometry as a cached one is still appended,
        // and find keeps returning the earlier one.
        add(object);
    }
    /**
     * Tests if an object has the same mesh with another object.
     * The face tables and the vertex tables are compared element by element.
     * The texture map tables are compared only if both meshes have them.
     * @param obj1 The first object to compare
     * @param obj2 The second object to compare
     * @return true if the objects have the same mesh, false otherwise
     */
    private boolean isSameGeometry(ObjectModel obj1, ObjectModel obj2) {
        int j; // Loop variable
        MeshModel mesh1; // The mesh of the first object
        MeshModel mesh2; // The mesh of the second object

        // An object with no current mesh never matches, not even another object without a mesh.
        mesh1 = obj1.getCurrentMesh();
        if (mesh1 == null)
            return false;
        mesh2 = obj2.getCurrentMesh();
        if (mesh2 == null)
            return false;

        int[] facetable1, facetable2; // The face tables of the meshes
        facetable1 = mesh1.getFaces().getFaceTable();
        facetable2 = mesh2.getFaces().getFaceTable();
        // Tables are compared by exact value, so a vertex differing in its last float bit gives a
        // miss. NaN never equals itself, so a mesh containing NaN never matches.
        if (facetable1.length != facetable2.length)
            return false;
        for (j = 0; j < facetable1.length; j++) {
            if (facetable1[j] != facetable2[j])
                return false;
        }

        float xyz1[], xyz2[];
        xyz1 = mesh1.getVerts().getVertexTable();
        xyz2 = mesh2.getVerts().getVertexTable();
        if (xyz1.length != xyz2.length)
            return false;
        for (j = 0; j < xyz1.length; j++) {
            if (xyz1[j] != xyz2[j])
                return false;
        }

        float uv1[], uv2[];
        // If either side lacks a map table, faces and vertices alone decide, so a textured mesh
        // can match an untextured one.
        if (mesh1.getMaps() == null || mesh2.getMaps() == null)
            return true; // no maps to compare

        uv1 = mesh1.getMaps().getMapTable();
        uv2 = mesh2.getMaps().getMapTable();
        if (uv1 == null || uv2 == null)
            return true; // no maps to compare

        if (uv1.length != uv2.length)
            return false;
        for (j = 0; j < uv1.length; j++) {
            if (uv1[j] != uv2[j])
                return false;
        }

        return true; // everything fine, the two meshes are the same.
    }

}
