/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data.event;

public interface TextListener
{
    void textInserted(TextEvent e);
    void textRemoved(TextEvent e);
    void textUpdated(TextEvent e);
}
