package com.brivorio.ui.lightweight;

import com.brivorio.master.model.ObjectModel;

/**
 * Class to allow optional VRML exporting
 */

public interface VrmlExporter
{
    /**
     * Exports the whole scene model passed in, as a single call.
     */
    void exportVRML(ObjectModel scene);
}
