/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.applet.Applet;

/**
 * An applet that hosts a lightweight desktop.
 */
public class LwApplet extends Applet
{
}
