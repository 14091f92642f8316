package com.brivorio.meson.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Projects rendered by MesonScene, joined to the blackboard as MesonAdapter.setMasterModel joins
 * the editor's 3D view: MasterModel.getSceneRuntime() as <runtime>.javaObject, named by
 * Scene.3d.runtime, the materials' images queued as Data.FromMaster.<file>, the scene's
 * dataSource "Data.FromMaster".  A 120 x 120 scene through a 90 degree view, 1 unit = 15 pixels
 * at the view's centre.
 */
public class ModelRenderTest {

  static final int WHITE = 0xFFFFFF;

  static Blackboard show(String name, MasterModel master, String view) throws Exception {
    SceneRuntime runtime = master.getSceneRuntime();
    Blackboard bb = Blackboard.getInstance(name);
    bb.referenceCount(1);
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.scene.SceneGluon\")\n" +
        "Display.Main.width=120\n" +
        "Display.Main.height=120\n" +
        "View.Cam<<\n" + view + "\n .dist=4\n .desiredDist=4\n .desiredFov=90\n .aspect=1\n .desiredCx=0.5\n .desiredCy=0.5\n>>\n" +
        "Scene.3d<<\n .parent=\"Display.Main\"\n .width=120\n .height=120\n .centerX=60\n .centerY=60\n .view=\"View.Cam\"\n>>\n");
    MaterialRuntime[] materials = runtime.getMaterials();
    for (int i = 0; i < materials.length; i++) {
      if (materials[i].image != null) {
        bb.queueAssignment("Data.FromMaster." + materials[i].image, master.getDataSource().getBytes(materials[i].image));
      }
    }
    bb.setGlobal("Scene.3d.dataSource", "Data.FromMaster");
    bb.setGlobal("SRTStub" + name + ".javaObject", runtime);
    bb.setGlobal("Scene.3d.runtime", "SRTStub" + name);
    frames(bb, 2);
    return bb;
  }

  /** Frames as MesonApplet runs them */
  static void frames(Blackboard bb, int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      bb.applyQueuedAssignments();
      bb.runTriggers();
      bb.invoke("Display.Main.paint", "");
      Thread.sleep(20);
    }
  }

  static int pixel(Blackboard bb, int x, int y) {
    return ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer()[y * 120 + x] & 0xFFFFFF;
  }

  /** Each channel within 3 of the expected one */
  static void assertPixel(int rgb, Blackboard bb, int x, int y) {
    int p = pixel(bb, x, y);
    for (int s = 0; s < 24; s += 8) {
      assertTrue(x + "," + y + ": " + Integer.toHexString(p), Math.abs((p >> s & 255) - (rgb >> s & 255)) <= 3);
    }
  }

  @Test(timeout = 60000)
  public void objectsShowWhereTheirTransformsPutThem() throws Exception {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        ModelRenderTest.class.getResourceAsStream("/model/objects.xml"), "master.xml");
    // Seen from -x, looking at (11,1,0): screen x is 60 - 15 z, screen y 60 - 15 (y - 1).
    Blackboard bb = show("objects", master, " .desiredX=11\n .desiredY=1\n .desiredTheta=-90");

    // The box, turned 90 degrees about its pivot and moved to x 10, stands in the plane x 11:
    // z -1..1, y 0..2 is the square 45..75.  Its green face (unlit) is the lower left half, its
    // red face (lit by the ambient 0.3, the sun grazing it) the upper right, both at alpha 0.5
    // over the display's white.
    assertPixel(0x80FF80, bb, 50, 70);
    assertPixel(0xA68080, bb, 70, 50);
    // The child, 3 up from the box, takes the box's alpha: its triangle is z -1..0, y 3..4.
    assertPixel(0xA68080, bb, 72, 27);
    assertPixel(WHITE, bb, 40, 60);
    assertPixel(WHITE, bb, 60, 40);
    // The loft runs from behind the view to the box's origin, (11,0,-1), at 75,75.
    assertEquals(0, pixel(bb, 100, 90) & 0xFFFF);
    assertTrue(pixel(bb, 100, 90) > 0x800000);

    // Moved up by 1 as the position interactor moves it: the square is 15 pixels higher.
    master.getObjects().getObject("box").setPosition(new PositionModel(10, 1, 0));
    master.fireCurrentStateChanged(master.getObjects().getRuntime("box"));
    frames(bb, 2);
    assertPixel(WHITE, bb, 50, 70);
    assertPixel(0x80FF80, bb, 50, 55);
    assertPixel(0xA68080, bb, 60, 40);
    bb.referenceCount(-1);
  }

  @Test(timeout = 60000)
  public void nearerSquareHidesTheOneBehindIt() throws Exception {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        ModelRenderTest.class.getResourceAsStream("/model/depth.xml"), "master.xml");
    // From (0,1,4): the red square, 4 away, covers 30..90; the green one, 2 away, 45..75.
    Blackboard bb = show("depth", master, " .desiredX=0\n .desiredY=1\n .desiredTheta=180");
    assertPixel(0x00FF00, bb, 60, 60);
    assertPixel(0xFF0000, bb, 35, 60);
    assertPixel(WHITE, bb, 20, 60);
    bb.referenceCount(-1);
  }

  @Test(timeout = 60000)
  public void translucentPaneMovedAcrossASlopeIsSortedWhereItNowIs() throws Exception {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        ModelRenderTest.class.getResourceAsStream("/model/alpha.xml"), "master.xml");
    // From (0,1,4): the red slope is 6.5 away at x 1 and 4.25 at x -2; the green pane, 5 away,
    // shows at x 1 at 48,60 in front of it, both at alpha 0.5.
    Blackboard bb = show("alpha", master, " .desiredX=0\n .desiredY=1\n .desiredTheta=180");
    assertPixel(0x80BF40, bb, 48, 60);
    // Moved to x -2, at 84,60, the pane is behind the slope.
    master.getObjects().getObject("pane").setPosition(new PositionModel(-2, 0, -1));
    master.fireCurrentStateChanged(master.getObjects().getRuntime("pane"));
    frames(bb, 2);
    assertPixel(0xBF8040, bb, 84, 60);
    bb.referenceCount(-1);
  }

  /** An 8 x 8 PNG, the left half of one colour, the right half of another */
  static byte[] png(int left, int right) throws Exception {
    BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 8; y++)
      for (int x = 0; x < 8; x++) image.setRGB(x, y, x < 4 ? left : right);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  /** materials.xml with wood.png yellow and blue, seen from +z: screen x is 60 - 15 (x - 2.5) */
  static Blackboard showMaterials(String name, MasterModel[] master) throws Exception {
    MasterDataSource data = new MasterDataSource();
    data.putBytes("wood.png", png(0xFFFF00, 0x0000FF));
    master[0] = MasterModel.openFromStream(data,
        ModelRenderTest.class.getResourceAsStream("/model/materials.xml"), "master.xml");
    Blackboard bb = show(name, master[0], " .desiredX=2.5\n .desiredY=1\n .desiredTheta=180");
    texturesDrawn(bb);
    return bb;
  }

  /** The textures mark the scene's textureDirty as they load; the scene draws them again. */
  static void texturesDrawn(Blackboard bb) throws Exception {
    for (int i = 0; i < 200 && (bb.getGlobal("Scene.3d.loaded", String.class) != "true"
        || bb.getGlobal("Scene.3d.textureDirty", String.class) != "false"); i++) frames(bb, 1);
  }

  @Test(timeout = 60000)
  public void materialsShowTheirTextureAndColour() throws Exception {
    MasterModel[] master = new MasterModel[1];
    Blackboard bb = showMaterials("materials", master);

    // The wood quad, x 0..2, is 67..97: u 0..0.5 (yellow) at 82..97, u 0.5..1 (blue) at 67..82,
    // each lit by the material's ambient 0.4.
    assertPixel(0x666600, bb, 90, 60);
    assertPixel(0x000066, bb, 75, 60);
    // The paint quad, x 3..5, is 22..52, in the colour of paint's swap, its alternate paint-blue.
    assertPixel(0x0033CC, bb, 37, 60);
    assertPixel(WHITE, bb, 60, 60);
    bb.referenceCount(-1);
  }

  @Test(timeout = 60000)
  public void anotherImageGivenToATexturedMaterialShowsAtOnce() throws Exception {
    MasterModel[] master = new MasterModel[1];
    Blackboard bb = showMaterials("retexture", master);
    assertPixel(0x666600, bb, 90, 60);
    // As the materials view gives wood another image and MesonAdapter queues its bytes
    master[0].getDataSource().putBytes("green.png", png(0x00FF00, 0xFF0000));
    master[0].getMaterials().getMaterial("wood").setImage("green.png");
    bb.queueAssignment("Data.FromMaster.green.png", master[0].getDataSource().getBytes("green.png"));
    master[0].fireCurrentStateChanged(master[0].getMaterials().getMaterial("wood").getRuntime());
    master[0].fireCurrentStateChanged(new ObjectRuntime[0]);
    frames(bb, 2);
    texturesDrawn(bb);
    assertPixel(0x006600, bb, 90, 60);
    assertPixel(0x660000, bb, 75, 60);
    bb.referenceCount(-1);
  }

  @Test(timeout = 60000)
  public void scriptSetsAMaterialTextureAndPicksNoMaterialOnTheBackground() throws Exception {
    MasterModel[] master = new MasterModel[1];
    Blackboard bb = showMaterials("scripted", master);
    bb.queueAssignment("Data.Own.red.png", png(0xFF0000, 0xFF0000));
    bb.load("Test", "Image.Red<<\n .dataSource=\"Data.Own\"\n .file=\"red.png\"\n>>\n" +
        "Image.Red.javaRaster\n");
    for (int i = 0; i < 200 && bb.getGlobal("Image.Red.completelyLoaded", String.class) != "true"; i++) frames(bb, 1);
    bb.load("Test", "Scene.setMaterialTexture(^scene=\"Scene.3d\"; ^material=\"wood\"; ^texture=\"Image.Red\")");
    frames(bb, 2);
    assertPixel(0x660000, bb, 90, 60);

    bb.load("Test", "onWood=(Scene.pick(^scene=\"Scene.3d\"; ^x=90; ^y=60); ^material)\n" +
        "onNothing=(Scene.pick(^scene=\"Scene.3d\"; ^x=60; ^y=60); ^material)\n");
    assertEquals("wood", bb.getGlobal("onWood", String.class));
    assertEquals("", bb.getGlobal("onNothing", String.class));
    bb.referenceCount(-1);
  }

  @Test(timeout = 60000)
  public void steppedScriptMovesTheObjectInTheScene() throws Exception {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        ModelRenderTest.class.getResourceAsStream("/model/door.xml"), "master.xml");
    // Looking at (1,1,-0.5) from between -x and +z, at both of the door's positions.
    Blackboard bb = show("door", master, " .desiredX=1\n .desiredY=1\n .desiredZ=-0.5\n .desiredTheta=-135");

    // The scene starts from the init script: the door closed, at the origin, red and opaque.
    assertPixel(0xFF0000, bb, 62, 60);
    assertPixel(WHITE, bb, 47, 60);

    ScriptModel open = master.getScripts().getScript("open");
    assertTrue(open.prepareToPlay());
    open.stepCurrent(0f);
    open.stepCurrent(1f);
    assertTrue(open.stepCurrent(1f));
    frames(bb, 2);
    // Open: moved to (2,0,-1), turned 90 degrees, blue at alpha 0.5.
    assertPixel(WHITE, bb, 62, 60);
    assertPixel(0x8080FF, bb, 47, 60);
    bb.referenceCount(-1);
  }
}
