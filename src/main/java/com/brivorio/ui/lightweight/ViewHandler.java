package com.brivorio.ui.lightweight;

import com.brivorio.master.model.ViewModel;
import com.brivorio.serialize.XMLSerializable;

/**
 * Abstract interface to support creating, applying (calling
 * setCurrent() on), and tracking (calling track() on) views.
 */    
public interface
ViewHandler
{
    // create, but don't apply or track:
    ViewModel createView (XMLSerializable parent, boolean wantCurrent);
    
    // call setCurrent() on view:
    void applyCurrentToView (ViewModel view);
    
    // call view.track() {on/off}:
    void trackView (ViewModel view, boolean track);
}
