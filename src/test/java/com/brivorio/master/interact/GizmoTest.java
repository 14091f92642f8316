package com.brivorio.master.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.ObjectRuntime;

import org.junit.Test;

/**
 * The interactors' gizmos (Int3DPosition.xmm, Int3DRotation.xmm) laid over the cube of
 * editor/cube: each part drags along, or turns about, its own axis. The camera looks down +Z
 * without turning; the pick is 5 units in front of it, so 1 unit there is width / 5 pixels.
 */
public class GizmoTest {
  static final float[] CAMERA = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1 };
  static final float[] PICK = { 0, 0, 5 };
  static final int WIDTH = 500;

  static ObjectModel cube() {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        GizmoTest.class.getResourceAsStream("/editor/cube/master.xml"), "master.xml");
    master.getSceneRuntime();
    return master.getObjects().getObject("cube");
  }

  @Test
  public void positionArrowsDragThePivotAlongTheirAxes() {
    ObjectModel cube = cube();
    PositionInteractor jack = new PositionInteractor();
    jack.attach(cube);
    ObjectRuntime rt = cube.getMaster().getObjects().getRuntime(cube);

    assertTrue(jack.mousePressed("__INT3DPOSITION_X_OBJECT", 0, 0, PICK, PICK, CAMERA, WIDTH, WIDTH));
    jack.mouseDragged(WIDTH / 5, 0);
    assertEquals(1, rt.pivX, 1e-4);
    assertEquals(0, rt.pivY, 1e-4);
    assertEquals(0, rt.pivZ, 1e-4);

    // Screen y grows downward.
    assertTrue(jack.mousePressed("__INT3DPOSITION_Y_OBJECT", 0, 0, PICK, PICK, CAMERA, WIDTH, WIDTH));
    jack.mouseDragged(0, -2 * WIDTH / 5);
    assertEquals(1, rt.pivX, 1e-4);
    assertEquals(2, rt.pivY, 1e-4);
    assertEquals(0, rt.pivZ, 1e-4);
  }

  @Test
  public void rotationRingTurnsTheObjectAboutItsAxis() {
    ObjectModel cube = cube();
    RotationInteractor rings = new RotationInteractor();
    rings.attach(cube);
    ObjectRuntime rt = cube.getMaster().getObjects().getRuntime(cube);

    // The Y ring, picked on its +X side, turns about Y as the pointer moves along Z: toward or
    // away from the viewer, so up and down on the screen.
    float[] onRing = { 1, 0, 0 };
    assertTrue(rings.mousePressed("__INT3DROTATION_Y_OBJECT", 0, 0, PICK, onRing, CAMERA, WIDTH, WIDTH));
    rings.mouseDragged(0, 50);
    assertEquals(0, rt.oriPh, 1e-3);
    assertEquals(0, rt.oriPs, 1e-3);
    assertEquals(28.648f, Math.abs(rt.oriTh), 1e-2);
  }
}
