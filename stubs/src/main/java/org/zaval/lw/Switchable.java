/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * Something a switch manager turns on and off: a check box or a radio box.
 */
public interface Switchable
{
    boolean getState();
    /** The switch manager tells the new state. */
    void switched(boolean on);
}
