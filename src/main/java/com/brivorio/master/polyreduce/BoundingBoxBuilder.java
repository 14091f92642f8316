package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;

import java.util.Hashtable;

/**
 * Builds the bounding boxes of the objects of a master model
 */
public class BoundingBoxBuilder implements ObjectProcessor {
    /**
     * The bounding boxes of all objects.
     * The key is the ID of the object,
     * the value is the object bounding box
     */
    private Hashtable boundingBoxes = new Hashtable();

    /**
     * The largest bounding box size at the X axis
     */
    float maxSizeX = Float.NEGATIVE_INFINITY;
    /**
     * The largest bounding box size at the Y axis
     */
    float maxSizeY = Float.NEGATIVE_INFINITY;
    /**
     * The largest bounding box size at the Z axis
     */
    float maxSizeZ = Float.NEGATIVE_INFINITY;

    /**
     * Traverses the master model and creates the bounding
     * boxes of all its objects.
     * @param masterModel The underlying master model
     */
    public BoundingBoxBuilder(MasterModel masterModel) {
        // Boxes are built in the constructor. A null ID processes every object, parents before
        // children.
        new ObjectTraverser(masterModel, null, this).traverse();
    }
    /**
     * Creates the bounding box for the specified object.
     * @param object The object to create its bounding box
     * @return the number of vertices of the object, or 0 if it has no mesh or vertices
     */
    public int perform(ObjectModel object) {
        BoundingBox boundingBox = new BoundingBox();
        // Objects without a mesh or vertex table get no box, and getBoundingBox returns null for
        // them.
        if (object.getCurrentMesh() == null || object.getCurrentMesh().getVerts() == null)
            return 0;
        float[] xyz = object.getCurrentMesh().getVerts().getVertexTable();
        // The table holds packed x,y,z triples. A trailing partial triple is ignored: length 10
        // gives 3 vertices.
        for (int j = 0; j < xyz.length / 3; j++) {
            boundingBox.add(xyz[3 * j], xyz[3 * j + 1], xyz[3 * j + 2]);
        }
        // Keyed by ID, so a later object with the same ID replaces the earlier box.
        boundingBoxes.put(object.getID(), boundingBox);
        if (MasterPolyReducer.PRINT)
            System.out.println("Bounding box for " + object.getID() + " created");
        float size;
        size = boundingBox.getSizeX();
        if (MasterPolyReducer.PRINT)
            System.out.println("SizeX=" + size);
        // The maxima start at negative infinity so the first box always sets them. They stay there
        // if no object has vertices.
        if (size > maxSizeX)
            maxSizeX = size;
        size = boundingBox.getSizeY();
        if (MasterPolyReducer.PRINT)
            System.out.println("SizeY=" + size);
        if (size > maxSizeY)
            maxSizeY = size;
        size = boundingBox.getSizeZ();
        if (MasterPolyReducer.PRINT)
            System.out.println("SizeZ=" + size);
        if (size > maxSizeZ)
            maxSizeZ = size;
        boundingBox.calculateCenter();

        // The traverser sums this return value, giving the total vertex count of the model.
        return xyz.length / 3;
    }

    /**
     * Returns the bounding box of the specified object in the 
     * underlying object array
     * @param objectID the ID of the object
     * @return The bounding box of the object
     */
    public BoundingBox getBoundingBox(String objectID) {
        return (BoundingBox) boundingBoxes.get(objectID);
    }
}
