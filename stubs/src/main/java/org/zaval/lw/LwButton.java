/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * A push button showing a label or another component, raised and sunken while pressed.
 */
public class LwButton extends LwStButton
{
    public LwButton(String s)
    {
        this(new LwLabel(s));
    }

    public LwButton(LwComponent c)
    {
        add(c);
        setInsets(1, 3, 1, 3);
        stateChanged();
    }

    void stateChanged()
    {
        super.stateChanged();
        getViewMan(true).setBorder(getState() == PRESSED ? "br.sunken" : "br.raised");
    }
}
