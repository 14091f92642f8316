package com.brivorio.master;

/**
 * Notified after sequence edits; ScriptsView may auto-key the sequence.
 */
public interface SequenceEditListener {
    public void sequenceEdited(String seqID,boolean noAutoKeyOverride);
    
    /**
     * @return true if the scripts view is in a mode in which sequence editing should also do key stuff.
     */
    public boolean isKeyModeActive();
    public boolean isAutoKey();
}
