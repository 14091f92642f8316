/*
 * Callback that receives the ID of a sequence picked in the renderer.
 */
package com.brivorio.master;

public interface SequencePickListener {
    public void sequencePicked(String seqID);
}
