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
     * containing editable lists of ambient and directional lights
     *
     * @param ambientLights      Vector of AmbientLightModel objects
     * @param directionalLights  Vector of DirectionalLightModel objects
     */
    public void
    showLightingEditor( Vector  ambientLights,
                        Vector  directionalLights );
}
