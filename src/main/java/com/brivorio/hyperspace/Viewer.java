package com.brivorio.hyperspace;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * The viewer's host: a window showing the model archive named on the command line.  It draws
 * the view a frame at a time, passes the mouse on to it, and opens the documents that hotspots
 * link to in the browser, as the player does.
 */
public final class Viewer extends Canvas implements DocumentHost, Runnable {
    AppContext context;
    private ModelArchive archive;

    public static void main(String args[]) throws Exception {
        Viewer viewer = new Viewer();
        Frame frame = new Frame(args[0]);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(viewer);
        frame.addNotify();  //  the viewer can make images (hotspot labels, toolbar) from now on
        AppContext.parent = viewer;
        HotURL.setBrowser(viewer);
        final AppContext context = new AppContext(Integer.parseInt(ModelArchive.getDefaultProperty("appletWidth")),
                                                  Integer.parseInt(ModelArchive.getDefaultProperty("appletHeight")));
        ModelArchive archive = new ModelArchive(new File(args[0]).toURI().toURL(), null, context);
        if (!archive.unpack() || !archive.createObjects()) {
            System.err.println(archive.errorStatus);
            System.exit(1);
        }
        context.load(archive);
        viewer.context = context;
        viewer.archive = archive;
        viewer.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                context.mouseDown(e.getX(), e.getY());
            }
            public void mouseReleased(MouseEvent e) {
                context.mouseUp(e.getX(), e.getY());
            }
        });
        viewer.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                context.mouseMove(e.getX(), e.getY());
            }
            public void mouseDragged(MouseEvent e) {
                context.mouseDrag(e.getX(), e.getY());
            }
        });
        //  the toolbar, if the archive has one, takes rows below the view
        viewer.setPreferredSize(new Dimension(context.pixelWidth, context.pixels.length / context.pixelWidth));
        frame.pack();
        frame.setVisible(true);
        new Thread(viewer, "Viewer Frames").start();
    }

    /** Draw a frame every 40 ms, for behaviors, held toolbar buttons and hotspot labels. */
    public void run() {
        for (;;) {
            repaint();
            try {
                Thread.sleep(40);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        context.paint(g);
    }

    /** Open a document that a hotspot links to, resolved against the archive. */
    public void showDocument(String url, String target) {
        try {
            String urlString = new URL(archive.url, url).toString();
            System.out.println("Show Document \"" + urlString + "\" in window \"" + target + "\"");
            BrowserLauncher.openURL(urlString);
        }
        catch (Exception ex) {
            System.err.println("Show Document \"" + url + "\"");
            ex.printStackTrace();
        }
    }
}
