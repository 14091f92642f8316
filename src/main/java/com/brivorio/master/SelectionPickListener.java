package com.brivorio.master;

import java.util.Vector;

/**
 * RendererView reads elements as String ids and uses only the first.
 */
public interface SelectionPickListener {
    /**
     * @param currentlySelected the objects which are currently selected.
     */
    public void selectionPickChanged(Vector currentlySelected);
}
