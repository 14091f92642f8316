package com.brivorio.master;

/**
 * ScriptsView sends mode -1, speed 0, position 0 on close.
 */
public interface VcrStateListener {
    public void vcrStateChange(float mode,float speed,float position);
}
