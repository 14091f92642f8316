package com.brivorio.ui;

import com.brivorio.tool2d.Tool;
import com.brivorio.tool2d.ToolCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**************************************************************************
** Shows a document image at a zoom, in a scroll pane over a status line, and
** lets a 2D tool (com.brivorio.tool2d) draw on it. Mouse points reach the
** tool in document units. When the view is placed in a shown window, the
** document is fitted to the view's size.
*/
public class DocumentView extends JPanel implements ToolCanvas, MouseListener, MouseMotionListener, KeyListener
{
	private Image document;
	private Tool tool;
	private float zoom = 1.0f;
	private Sheet sheet = new Sheet();
	private JScrollPane scrollPane = new JScrollPane(sheet);
	private JLabel statusLabel = new JLabel(" ");

	public DocumentView(Image document, Tool tool)
	{
		super(new BorderLayout());
		this.document = document;
		this.tool = tool;
		ImageLoadObserver.waitForSize(document, 5000);
		add(scrollPane, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
		sheet.setFocusable(true);
		sheet.addMouseListener(this);
		sheet.addMouseMotionListener(this);
		sheet.addKeyListener(this);
		setZoom(1.0f);
		tool.enable(this);
	}

	/** The view whose size the document is fitted to. */
	static DocumentView getOuterView(DocumentView view)
	{
		return view;
	}

	/** Zooms so that the whole document shows in the visible area. */
	public void fitToViewSize()
	{
		Dimension view = scrollPane.getViewport().getExtentSize();
		int w = document.getWidth(null);
		int h = document.getHeight(null);
		if (w <= 0 || h <= 0 || view.width <= 0 || view.height <= 0) return;
		setZoom(Math.min((float)view.width / w, (float)view.height / h));
	}

	public void addNotify()
	{
		super.addNotify();
		// Run after the window has laid the view out.
		SwingUtilities.invokeLater(new FitViewTask(this));
	}

	public JPanel getPanel() { return sheet; }

	public JScrollPane getScrollPane() { return scrollPane; }

	public float getZoom() { return zoom; }

	public void setZoom(float zoom)
	{
		this.zoom = zoom;
		sheet.setPreferredSize(new Dimension((int)(document.getWidth(null) * zoom + 0.5f),
			(int)(document.getHeight(null) * zoom + 0.5f)));
		sheet.revalidate();
		sheet.repaint();
	}

	/** The tools give the rectangle in document units. */
	public void repaint(Rectangle rect)
	{
		sheet.repaint((int)(rect.x * zoom) - 1, (int)(rect.y * zoom) - 1,
			(int)(rect.width * zoom) + 3, (int)(rect.height * zoom) + 3);
	}

	public void setStatus(String status)
	{
		statusLabel.setText(status == null || status.length() == 0 ? " " : status);
	}

	private Point2D.Float toDocument(MouseEvent me)
	{
		return new Point2D.Float(me.getX() / zoom, me.getY() / zoom);
	}

	public void mousePressed(MouseEvent me)
	{
		sheet.requestFocus();
		tool.mousePressed(toDocument(me), me, this);
	}
	public void mouseReleased(MouseEvent me) { tool.mouseReleased(toDocument(me), me, this); }
	public void mouseMoved(MouseEvent me) { tool.mouseMoved(toDocument(me), me, this); }
	public void mouseDragged(MouseEvent me) { tool.mouseDragged(toDocument(me), me, this); }
	public void mouseEntered(MouseEvent me) { tool.mouseEntered(me, this); }
	public void mouseExited(MouseEvent me) { tool.mouseExited(me, this); }
	public void mouseClicked(MouseEvent me) { }
	public void keyPressed(KeyEvent ke) { tool.keyPressed(ke, this); }
	public void keyReleased(KeyEvent ke) { tool.keyReleased(ke, this); }
	public void keyTyped(KeyEvent ke) { }

	/** The drawing surface: the document, then the tool, both at the zoom. */
	class Sheet extends JPanel
	{
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g.create();
			g2.scale(zoom, zoom);
			g2.drawImage(document, 0, 0, this);
			tool.draw(g2, DocumentView.this);
			g2.dispose();
		}
	}
}
