/*
 * Builds a Swing frame whose content pane is filled by a lightweight desktop, with a root panel in
 * the desktop's centre that callers fill through getRoot. All frames share one background render,
 * loaded on first use unless setBg supplied one earlier. Focus reaching the content pane is passed
 * on to the desktop. On Mac systems a one-shot timer re-adds the desktop a second after resizing
 * stops.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.ui.KFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.Timer;

import org.zaval.lw.LwBorder;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwDesktop;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwRender;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwViewMan;

public class KLwFrame extends KFrame implements FocusListener
{
	private LwDesktop desktop;
	private LwPanel rootPanel;

	/**
	 * Static, so setBg changes the background for every frame built after the call.
	 */
	private static LwRender background;
        
	public static void setBg(LwRender render) {
		background = render;
	}
	
	public static LwRender getBg() {
		if (background == null) {
			background = new LwImgRender(LwToolkit.getImage(KLwFrame.class,"main_bg.gif"),2);
		}

		return background;
	}
	
	public KLwFrame( Class forClass, java.awt.Rectangle rect)
	{
		this(forClass,null,rect);
	}
        
	public KLwFrame( Class forClass, String scopeExtension, java.awt.Rectangle rect)
	{
		this(forClass,scopeExtension,rect,true);
	}
        
	public KLwFrame( Class forClass, String scopeExtension, java.awt.Rectangle rect, boolean restoreVisibility)
	{	
		super(forClass,scopeExtension,rect,restoreVisibility);

		JPanel JContentPane = (JPanel)getContentPane();	
		JContentPane.setLayout(new java.awt.BorderLayout());
	
		this.desktop = LwToolkit.createDesktop();		
		JContentPane.add("Center",(java.awt.Component)this.desktop);

		JContentPane.addFocusListener(this);

		// On Mac, a 15 by 15 footer panel is also added below the desktop.
		if (System.getProperty("os.name").startsWith("Mac")) { 
			// set up a timer that re-adds the desktop
			// once resizing has settled.
			JPanel footer = new JPanel();
			footer.setPreferredSize(new Dimension(15,15));
			JContentPane.add("South", footer);
			// componentResized restarts this timer, so forceRefresh runs once, after resize events
			// have stopped for 1000 ms.
			refreshTimer = new Timer(1000, new ActionListener() 
				{ 
					public void actionPerformed(ActionEvent ev) { 
						forceRefresh(); 
					} 
				} );
			refreshTimer.setRepeats(false);
		}
		
		this.rootPanel = new LwPanel();

		this.desktop.setLwLayout(new LwBorderLayout());
		this.desktop.add(LwBorderLayout.CENTER,this.rootPanel);

		LwViewMan vm = this.desktop.getViewMan(true);
		
		vm.setBg(getBg());
		vm.setBorder(new LwBorder(1));
		
		ClipboardManager.install();
	}
	
	/**
	 * Removing and re-adding the desktop, then revalidating and repainting, makes Swing lay it out
	 * and draw it again.
	 */
	public void forceRefresh() {
		JPanel JContentPane = (JPanel)getContentPane();	
		JContentPane.remove((java.awt.Component)this.desktop);
		JContentPane.add("Center", (java.awt.Component)this.desktop);
		JContentPane.revalidate();
		JContentPane.repaint();
	}
	
	public Dimension getMinimumSize() {
		return new Dimension(30, 30);
	}
	
	public LwPanel getRoot() {
		return this.rootPanel;
	}
	
	/**
	 * The null check covers calls made before the constructor has assigned the desktop.
	 */
	public void validate() {
		super.validate();
		
		if (this.desktop != null)
			this.desktop.validate();
	}
	
	public void focusGained(FocusEvent ev) {
		((Component)this.desktop).requestFocus();
	}
	
	public void focusLost(FocusEvent ev) {
	}

	// to hand-fix refreshing.
	Timer refreshTimer;

	public void componentResized(ComponentEvent evt) {
		super.componentResized(evt);
		// The timer exists only on Mac, so on other systems resizing does nothing extra here.
		if (refreshTimer != null)
			refreshTimer.restart();
	}

}
