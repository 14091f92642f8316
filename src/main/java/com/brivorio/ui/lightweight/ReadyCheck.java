package com.brivorio.ui.lightweight;

/**
 * Subcomponent or a containing component must implement this interface,
 * to signal when it is "ready", meaning the all essential data has been loaded.
 */
public interface
ReadyCheck
{
    /**
     * True once all essential data has been loaded.
     */
    boolean
    isReady();
}
