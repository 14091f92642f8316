/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * The views of a component: its background, its border and its face (what it shows, such as the
 * text of a label). Views named by key come from the objects LwManager holds (br.sunken, ...).
 */
public class LwViewMan
{
    LwCanvas owner;
    private LwView bg, border, view;

    public LwView getBg()
    {
        return bg;
    }

    public void setBg(LwView v)
    {
        bg = v;
        changed(false);
    }

    public LwView getBorder()
    {
        return border;
    }

    public void setBorder(LwView v)
    {
        if (v == border)
            return;
        border = v;
        changed(true);
    }

    public void setBorder(String key)
    {
        setBorder(lookup(key));
    }

    public LwView getView()
    {
        return view;
    }

    public void setView(LwView v)
    {
        if (v == view)
            return;
        view = v;
        changed(true);
    }

    public void setView(String key)
    {
        setView(lookup(key));
    }

    protected LwView lookup(String key)
    {
        Object o = LwManager.getObject(key);
        return o instanceof LwView ? (LwView)o : null;
    }

    private void changed(boolean size)
    {
        if (owner == null)
            return;
        if (size) {
            owner.recalcInsets();
            owner.invalidate();
        }
        owner.repaint();
    }
}
