package com.brivorio.master.polyreduce;

import com.brivorio.master.model.ObjectModel;

/**
 * Callback interface executing a specific method to every object encountered
 */
public interface ObjectProcessor {
    /**
     * Executes a method for the specified object
     */
    public int perform(ObjectModel object);
}
