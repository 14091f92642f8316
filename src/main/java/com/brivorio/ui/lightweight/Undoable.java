package com.brivorio.ui.lightweight;

/**
 * interface to save, commit and undo a change of state
 */

public  interface Undoable
{
    /**
     * Call saveState before a change, then commitChange to keep the change or undo to revert it.
     */
    void saveState(String type);
    void commitChange();
    void undo();
}
