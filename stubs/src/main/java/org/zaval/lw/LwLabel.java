/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import org.zaval.data.event.TextEvent;
import org.zaval.data.event.TextListener;

/**
 * Shows one line of text, through its text render.
 */
public class LwLabel extends LwCanvas
{
    private LwTextRender render;

    public LwLabel(String s)
    {
        render = new LwTextRender(s);
        getViewMan(true).setView(render);
        setInsets(1, 2, 1, 2);
        render.getTextModel().addTextListener(new TextListener() {
            public void textInserted(TextEvent e)
            {
                textChanged(e);
            }

            public void textRemoved(TextEvent e)
            {
                textChanged(e);
            }

            public void textUpdated(TextEvent e)
            {
                textChanged(e);
            }
        });
    }

    void textChanged(TextEvent e)
    {
        invalidate();
        repaint();
    }

    public LwTextRender getTextRender()
    {
        return render;
    }

    public String getText()
    {
        return render.getTextModel().getText();
    }

    public void setText(String s)
    {
        render.getTextModel().setText(s);
    }
}
