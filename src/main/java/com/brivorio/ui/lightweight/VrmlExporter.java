package com.brivorio.ui.lightweight;

import com.brivorio.master.model.ObjectModel;

/**
 * Class to allow optional VRML exporting
 */

public interface VrmlExporter
{
    /**
     * Exports the object passed in, or the whole project when it is null.
     */
    void exportVRML(ObjectModel obj);
}
