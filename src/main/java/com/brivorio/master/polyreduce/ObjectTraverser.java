package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;

import java.util.Vector;

/**
 * Traverses a master model tree to execute a specific method to every object encountered
 */
public class ObjectTraverser {
    /**
     * Callback interface executing a specific method to every object encountered
     */
    private ObjectProcessor processor;
    /**
     * The object traversed
     */
    private String objectID;
    /**
     * The underlying master model
     */
    private MasterModel masterModel;

    /**
     * If true, applies the method to the children objects
     * first, then to the object. Otherwise, applies the method
     * to the object, then to the children of the object
     */
    private boolean preTraverse = false;

    /**
     * Constructor
     */
    public ObjectTraverser(MasterModel masterModel, String objectID, ObjectProcessor processor) {
        this.masterModel = masterModel;
        this.objectID = objectID;
        this.processor = processor;
    }

    /**
     * Sets the traversal order and traverses the master model.
     * @param preTraverse true to process the children before their parent
     */
    public int traverse(boolean preTraverse) {
        // The order stays set for later calls to traverse().
        this.preTraverse = preTraverse;
        return traverse();
    }
    /**
     * Traverses the objects of the master model.
     */
    public int traverse() {
        ObjectsModel objectsModel = masterModel.getObjects();
        return traverse(objectsModel.getObject());
    }

    /**
     * Traverses a list of objects.
     */
    public int traverse(Vector objects) {
        int j; // Loop Variable
        int res = 0; // Result

        if (objects == null)
            return 0;
        for (j = 0; j < objects.size(); j++) {
            ObjectModel objectModel = (ObjectModel)objects.elementAt(j);
            // The size is taken before processing so a removal by the processor can be detected.
            int curSize = objects.size();
            // Only a net removal of exactly one element steps the index back; any other size
            // change leaves the index as it is.
            res += traverse(objectModel);
            // If the processor has deleted the object,
            // the collection is smaller, so the index
            // is stepped back to not skip the next object.
            if (objects.size() == (curSize - 1))
                j--;
        }
        return res;

    }

    /**
     * Traverses an object and its children.
     * The children are processed before the object if preTraverse is set,
     * after it otherwise. If a certain object ID is defined,
     * then the processor runs only on the object with that ID.
     * If not, then the processor runs to all the objects.
     */
    public int traverse(ObjectModel object) {
        if (object == null)
            return 0;
        // The child list is read before the processor runs on this object.
        Vector children = object.getObject();

        int res = 0;
        if (preTraverse) {
            res += traverse(children);
        }

        // IDs match case-insensitively. The children of non-matching objects are still visited, so
        // a matching object anywhere in the tree is reached.
        if (objectID == null || object.getID().equalsIgnoreCase(objectID)) {
            res += processor.perform(object);
        }

        if (!preTraverse) {
            res += traverse(children);
        }
        // The sum of perform() results over the processed objects in this subtree.
        return res;
    }
}
