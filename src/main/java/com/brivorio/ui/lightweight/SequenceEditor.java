package com.brivorio.ui.lightweight;

import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;

/**
 * Class to allow optional sequence editor
 */

public interface SequenceEditor
{
    /**
     * edit changes an existing sequence, and newSequence creates one for a scene.
     */
    void edit(SequenceModel seq);
    SequenceModel newSequence(ObjectModel scene, boolean group);
}
