/*
 * A lightweight button with the same background colour and padding in every instance, extra user
 * object and action name slots, and a tooltip. Loading the class first tries to read lw.properties
 * beside it and pass it to LwManager.loadObjects.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.io.InputStream;
import java.util.Properties;

import org.zaval.lw.LwButton;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwManager;
import org.zaval.lw.TooltipInfo;
import org.zaval.lw.event.LwActionListener;

public class KLwButton extends LwButton implements TooltipInfo {
	private Object userObject;
	private String actionName;
	public static Color bgColor;
	private LwComponent tooltip;
          static Class buttonClass;

      static
	{

          try
          {
            final Properties p = new Properties();
            final InputStream in = (buttonClass == null ? (buttonClass = loadClass("com.brivorio.ui.lightweight.KLwButton"))
                                    : buttonClass).getResourceAsStream("lw.properties");
            // A missing resource leaves in null, so load throws and the outer catch absorbs it
            // along with every other failure; bgColor below is set either way.
            try
            {
              p.load(in);
            }
            finally
            {
              if (in != null) in.close();
            }
            LwManager.loadObjects("obj", p);
          }
          catch (final Throwable ex)
          {
          }

          bgColor = new Color(0xECE9D8);
	}

      public KLwButton(String label, LwActionListener listener ) {
            this( label );
            addActionListener(listener);
      }

      public KLwButton(String label) {
        super( label );
        setBackground(bgColor);
        setInsets(1, 4, 1, 4);
      }

	public KLwButton(LwComponent comp, LwActionListener listener ) {
		this( comp );
		addActionListener(listener);
	}

	public KLwButton(LwComponent comp) {
		super(comp);
		setBackground(bgColor);
	}

	public Object getUserObject() {
		return userObject;
	}

	/**
	 * Returns this so setters can be chained on a newly built button.
	 */
	public KLwButton setUserObject(Object userObject) {
		this.userObject = userObject;
		return this;
	}

	public String getActionName() {
		return actionName;
	}

	public KLwButton setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	public void setTooltip(LwComponent component) {
		tooltip = component;
	}

	public void setTooltip(String text) {
		setTooltip(new TooltipLabel(text));
	}

      static Class loadClass( String className )
      {
        try
           { return Class.forName( className ); }

        catch ( final ClassNotFoundException t )
           { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( t ); }
      }

	/**
	 * If the stored tooltip itself implements TooltipInfo, the position is passed on to it;
	 * otherwise the stored component, possibly null, is returned whatever the position.
	 */
	public LwComponent getTooltip(int x, int y) {
		if (tooltip != null && tooltip instanceof TooltipInfo) {
			return ((TooltipInfo) tooltip).getTooltip(x, y);
		}
		return tooltip;
	}
}
