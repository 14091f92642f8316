package com.brivorio.ui.lightweight;

import java.util.Vector;

/**
 * Callback for opening the lighting editor. The Vectors are untyped, so their element types rest
 * only on this contract.
 */
public interface
LightingEditorListener
{
    /**
     * Request to show synchronized lighting editing window,
     * containing editable list of "lights" and "targets"
     *
     * @param lights    Vector of LightModel&lt;LightRuntime&gt; objects
     * @param targets   Vector of SceneModel&lt;SceneRuntime&gt; objects
     */
    public void
    showLightingEditor( Vector  lights,
                        Vector  targets );
}
