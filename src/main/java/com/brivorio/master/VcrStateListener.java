package com.brivorio.master;

/**
 * ScriptsView sends duration -1, time 0, rate 0 on close.
 */
public interface VcrStateListener {
    public void vcrStateChange(float duration,float time,float rate);
}
