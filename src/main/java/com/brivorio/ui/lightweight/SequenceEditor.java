package com.brivorio.ui.lightweight;

import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;

/**
 * Class to allow optional sequence editor
 */

public interface SequenceEditor
{
    /**
     * edit changes an existing sequence, and newSequence creates one for an object, or for none.
     */
    void edit(SequenceModel seq);
    SequenceModel newSequence(ObjectModel obj, boolean discrete);
}
