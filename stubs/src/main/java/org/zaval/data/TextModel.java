/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

import org.zaval.data.event.TextListener;

/**
 * Text held by labels, renders and text fields; listeners hear each change.
 */
public interface TextModel
{
    String getText();
    void setText(String s);
    void write(int pos, String s);
    void remove(int pos, int len);
    void addTextListener(TextListener l);
}
