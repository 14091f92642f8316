/*
 * Check box menu item whose model ignores any selection change that arrives within 1.5 seconds of
 * the last accepted one. For example, a toggle accepted at 1000 ms makes a toggle at 2000 ms be
 * dropped, since 1000 is not more than 1500.
 */
package com.brivorio.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

public class DebouncedCheckBoxMenuItem extends JCheckBoxMenuItem
{
        long lastToggleTime = 0;
    public DebouncedCheckBoxMenuItem(String s, boolean selected)
        {
            super(s,selected);
            setModel(new JToggleButton.ToggleButtonModel()
                {
                        public void setSelected(boolean b)
                            {
                                long now = System.currentTimeMillis();
                                if (now - lastToggleTime > 1500l)
                                    {
                                        lastToggleTime = now;
                                        super.setSelected(b);
                                    }
                            }
                });
            // The new model starts unselected, so the requested state is reapplied through it. It
            // passes because the timestamp is 0, and resetting the timestamp afterwards lets the
            // user's first toggle through at once.
            setSelected(selected);
            lastToggleTime = 0;
        }
}
