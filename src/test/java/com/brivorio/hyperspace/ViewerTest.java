package com.brivorio.hyperspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's start on an archive of a red and green square facing the initial view, with a
 * hotspot at its centre that shows a label on hover and links a page beside the archive.
 */
public class ViewerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void viewerShowsTheArchiveAndPassesTheMouseOn() throws Exception {
    File zip = tmp.newFile("sign.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    AppContextTest.put(out, "front.png", AppContextTest.png(8, 0xffff0000, 0xff00ff00));
    AppContextTest.square(out, "FRONT", "front.png", 50, 0);
    AppContextTest.put(out, "sign.hot", ("H \"sign\" 0 0 0 20\n"
        + "I \"sign\" M \"*TXThe sign\" 0 0\n"
        + "A \"sign\" C \"page.html\" \"_blank\"\n").getBytes("ASCII"));
    out.close();

    Viewer.main(new String[] { zip.getPath() });
    Viewer viewer = null;
    Frame frames[] = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (zip.getPath().equals(frames[i].getTitle()))
        viewer = (Viewer) frames[i].getComponent(0);
    AppContext context = viewer.context;
    // the viewer's frames draw the square: left half red, right half green
    for (int i = 0; i < 100 && context.pixels[150 + 150 * context.pixelWidth] != 0xffff0000; i++)
      Thread.sleep(50);
    assertEquals(0xffff0000, context.pixels[150 + 150 * context.pixelWidth]);
    assertEquals(0xff00ff00, context.pixels[250 + 150 * context.pixelWidth]);

    // hovering the hotspot shows its label, made through the viewer
    HotImage label = (HotImage) ((HotSpotSet) context.hotLists.elementAt(0)).hotItems.elementAt(0);
    assertNotNull(label.image);
    viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_MOVED, 0, 0, 200, 150, 0, false));
    assertTrue(label.getState());

    // a click opens the linked page, resolved against the archive
    PrintStream stdout = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setOut(new PrintStream(shown));
    try {
      viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 150, 1, false));
    } finally {
      System.setOut(stdout);
    }
    assertTrue(shown.toString().contains("Show Document \"" + new URL(zip.toURI().toURL(), "page.html")
        + "\" in window \"_blank\""));

    // a drag across a quarter of the view turns it by 45 degrees
    viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, 150, 0, false));
    viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_RELEASED, 0, 0, 300, 150, 1, false));
    assertEquals(135, context.desiredView.desired_theta, 0.01);
    viewer.getParent().setVisible(false);
    AppContext.parent = null;
  }
}
