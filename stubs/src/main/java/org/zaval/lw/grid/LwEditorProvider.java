/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.grid;

import org.zaval.lw.LwComponent;
import org.zaval.lw.event.LwAWTEvent;

/**
 * Decides when a grid cell is edited, gives the editor and reads the edited value back.
 */
public interface LwEditorProvider
{
    boolean shouldStartEdit(int row, int col, LwAWTEvent e);
    LwComponent getEditor(int row, int col, Object value);
    Object fetchEditedValue(int row, int col, LwComponent editor);
}
