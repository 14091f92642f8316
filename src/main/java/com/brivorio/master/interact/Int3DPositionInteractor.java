package com.brivorio.master.interact;

import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.ObjectRuntime;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/** Interactor for 3D object position.**/

public class Int3DPositionInteractor extends BaseInteractor {

  /**
   * This is the on-screen handle, found by name in Int3DPosition.xmm. It stays null until a master
   * is loaded.
   */
  private ObjectModel jackObject;
  private ObjectRuntime jackRuntime;

  private static final float DEFAULT_SCALE = 1.5f;
  private float baseScale;
  private float interactorScale = DEFAULT_SCALE;

  /**
   * These fields are captured in mousePressed and read by mouseDragged. Each drag is then measured
   * from the press position rather than accumulated step by step.
   */
  private float dragAxisX;
  private float dragAxisY;
  private float dragAxisZ;
  private float startObjectX;
  private float startObjectY;
  private float startObjectZ;
  private float startJackX;
  private float startJackY;
  private float startJackZ;
  private float screenDirX;
  private float screenDirY;
  private float screenDirLength;

  /** Constructor.**/
  public Int3DPositionInteractor() {
    super("Int3DPosition.xmm");
  }


  /** Locate the jack object and compute its base scale.**/
  protected void onMasterLoaded() {
    if (getMasterModel() != null) {
      jackObject = findObject("__INT3DPOSITION_JACK_OBJECT");
      jackRuntime = findObjectRuntime("__INT3DPOSITION_JACK_OBJECT");
      // The minmax layout is {minX, minY, minZ, maxX, maxY, maxZ}. baseScale is the largest
      // extent, so extents 2, 5 and 3 give 5.
      float minmax[] = getMasterModel().getSceneRuntime().getCurrentMinMax();
      float sx = minmax[3] - minmax[0];
      float sy = minmax[4] - minmax[1];
      float sz = minmax[5] - minmax[2];
      baseScale = sx > sy ? (sx > sz ? sx : sz) : (sy > sz ? sy : sz);
    } else {
      jackObject = null;
      jackRuntime = null;
    }
  }

  /** Set the scale of the position interactor.**/
  public void setInteractorScale(float scale) {
    // An unchanged scale does nothing, and a resize happens only while an object is attached.
    if (interactorScale != scale) {
      interactorScale = scale;
      if (this.getAttachedObject() != null) {
        updateInteractor(true);
      }
    }
  }


  /** Update the state of the interactor.**/
  protected void updateInteractor(boolean resize) {
    ObjectRuntime objRT = getObjectRuntime();
    if (resize) {
      // The bounds start inverted so that the first point sets both the minimum and the maximum.
      float[] minmax = new float[] {
        Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
        Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
      };
      float[] local4x3 = objRT.getCurrentLocal4x3();
      // The box is measured with the object's own local transform undone.
      float[] invLocal4x3 = MatMath.invert(local4x3, null);
      objRT.getCurrentMinMax(invLocal4x3, minmax, true, true);
      float sx = minmax[3] - minmax[0];
      float sy = minmax[4] - minmax[1];
      float sz = minmax[5] - minmax[2];
      float jScale = 1.0f;
      // An empty object leaves the bounds infinite, and a zero-sized one sums to 0; both keep
      // jScale at 1. For example, an object 10 wide with baseScale 5 gives 2, and 2 × 1.5 gives 3.
      if (sx + sy + sz != 0 && !Float.isInfinite(sx + sy + sz)) {
        float sMax = sx > sy ? (sx > sz ? sx : sz) : (sy > sz ? sy : sz);
        jScale = (sMax == 0 ? 1.0f : sMax / baseScale);
      }
      jScale *= interactorScale;
      jackRuntime.setScale(jScale);
    }
    float[] jackPosScene = new float[3];
    // The jack sits at the object's pivot, expressed in scene space.
    MatMath.matMul(objRT.pivX, objRT.pivY, objRT.pivZ, objRT.getCurrentScene4x3(), jackPosScene, 0);
    float[] jackScene4x3;
    // MODE_PARENT takes the parent's orientation, or a fixed default for a root object. MODE_WORLD
    // cancels the scene transform. Any other mode uses the object's own orientation.
    switch (getInteractorMode()) {
      case MODE_PARENT :
        if (objRT.parent == null) {
          jackScene4x3 = MatMath.to4x3(
            false, 0.0f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, null
          );
        } else {
          jackScene4x3 = objRT.parent.getCurrentScene4x3();
        }
        break;
      case MODE_WORLD :
        jackScene4x3 = MatMath.invert(getMaster().getSceneRuntime().getCurrent4x3(), null);
        break;
      default :
        jackScene4x3 = objRT.getCurrentScene4x3();
        break;
    }
    float[] ang = MatMath.toEulerAngles(jackScene4x3, null);
    jackRuntime.setPosition(jackPosScene[0], jackPosScene[1], jackPosScene[2]);
    jackRuntime.setOrientation(ang[0], ang[1], ang[2]);
    getMaster().fireCurrentStateChanged(jackRuntime);
  }


  /** Called when the user presses the mouse in the 3D view.**/
  public boolean mousePressed(
    String objectId,
    int x, int y,
    float[] worldXYZ,
    float[] localXYZ,
    float[] camera,
    float screenWidth,
    float screenHeight
  ) {

    // Determine the current axis
    if (
      objectId.startsWith("__INT3DPOSITION_") && objectId.endsWith("_OBJECT")
    ) {
      // Only hits on the jack's own parts start a drag. Returning false leaves the click for other
      // handling.
      ObjectRuntime objRT = getObjectRuntime();
      startObjectX = objRT.posX;
      startObjectY = objRT.posY;
      startObjectZ = objRT.posZ;
      startJackX = jackRuntime.posX;
      startJackY = jackRuntime.posY;
      startJackZ = jackRuntime.posZ;

      // Compute the axis of motion for this parameter
      float[] dragXYZ = new float[] {0.0f, 1.0f, 0.0f};
      // Each axis part drags along its local Y. That direction is carried into world space and
      // normalised.
      ObjectRuntime axisRT = findObjectRuntime(objectId);
      float[] scene4x3 = getMaster().getSceneRuntime().getCurrent4x3();
      float[] axis4x3 = axisRT.getCurrentScene4x3();
      float[] axisWorld4x3 = MatMath.compose(scene4x3, axis4x3, null);
      MatMath.matMulNP(dragXYZ[0], dragXYZ[1], dragXYZ[2], axisWorld4x3, dragXYZ, 0);
      float mag = (float)Math.sqrt(dragXYZ[0] * dragXYZ[0] + dragXYZ[1] * dragXYZ[1] + dragXYZ[2] * dragXYZ[2]);
      if (mag != 0) {
        dragXYZ[0] /= mag;
        dragXYZ[1] /= mag;
        dragXYZ[2] /= mag;
      }

      // Transform the axis to camera coordinates
      float[] dragCamera = new float[3];
      MatMath.matMulNP(dragXYZ[0], dragXYZ[1], dragXYZ[2], camera, dragCamera, 0);

      // Transform the pick point to camera coordinates
      float[] pickCamera = new float[3];
      MatMath.matMul(worldXYZ[0], worldXYZ[1], worldXYZ[2], camera, pickCamera, 0);
      // Dividing by the pick depth gives on-screen pixels per world unit at the picked point.
      float wh = screenWidth * camera[12];
      float wh_az = wh / pickCamera[2];

      // Using the ratio of screen width to camera depth, find
      // the two-dimensional direction from the point in the drag
      // axis
      screenDirX = dragCamera[0] * wh_az;
      // Screen Y grows downward, so the camera Y component is negated.
      screenDirY = -dragCamera[1] * wh_az;
      dragAxisX = dragXYZ[0];
      dragAxisY = dragXYZ[1];
      dragAxisZ = dragXYZ[2];

      // Avoid divide by 0
      screenDirLength = (float)Math.sqrt(screenDirX * screenDirX + screenDirY * screenDirY);
      // An axis that points straight at the viewer has no on-screen length. It falls back to a
      // vertical direction with length 1.
      if (screenDirLength != 0) {
        screenDirX /= screenDirLength;
        screenDirY /= screenDirLength;
      } else {
        screenDirX = 0;
        screenDirY = 1;
        screenDirLength = 1;
      }

      // Fire the begin event
      fireInteractionBegin(new PositionModel(startObjectX, startObjectY, startObjectZ));
      return true;

    } else return false;
  }


  /** Called when the mouse is released in the 3D view.**/
  public void mouseReleased(int x, int y) {
    if (getMaster() == null) {
      System.err.println("Master is null - bailing out.");
      return;
    }
    // The model receives the final position only on release.
    ObjectModel obj = getAttachedObject();
    ObjectRuntime objRT = getObjectRuntime();

    // Set the position in the object
    obj.setPosition(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
    fireInteractionEnd(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
  }


  /** Called when the user clicks and drags the mouse in the 3D view.**/
  public void mouseDragged(int dx, int dy) {

    // Project the mouse movement onto the on-screen drag direction
    float distance = dx * screenDirX + dy * screenDirY;

    // Normalize by the on-screen direction length
    distance /= screenDirLength;
    // For example, 20 pixels along the axis at 10 pixels per unit moves the object 2 units.
    ObjectRuntime objRT = getObjectRuntime();
    float[] scene4x3 = getMaster().getSceneRuntime().getCurrent4x3();
    float[] xlateScene = new float[3];
    // The world offset is taken into scene space, then into parent space, because the position is
    // relative to the parent.
    MatMath.matMulInverseNP(
      dragAxisX * distance, dragAxisY * distance, dragAxisZ * distance, scene4x3, xlateScene, 0
    );
    float[] xlatePar = { xlateScene[0], xlateScene[1], xlateScene[2] };
    if (objRT.parent != null) {
      MatMath.matMulInverseNP(
        xlateScene[0], xlateScene[1], xlateScene[2], objRT.parent.getCurrentScene4x3(), xlatePar, 0
      );
    }
    // The offset is added to the press position, so repeated drag events do not compound.
    float newPosX = xlatePar[0] + startObjectX;
    float newPosY = xlatePar[1] + startObjectY;
    float newPosZ = xlatePar[2] + startObjectZ;

    // Set the position in the runtime object only; the model is updated on release
    objRT.setPosition(newPosX, newPosY, newPosZ);
    fireInteractionChange(new PositionModel(newPosX, newPosY, newPosZ));
    // The jack lives in scene space, so it moves by the scene-space offset.
    jackRuntime.setPosition(xlateScene[0] + startJackX, xlateScene[1] + startJackY, xlateScene[2] + startJackZ);
    getMaster().fireCurrentStateChanged(objRT);
  }


  /** Called when the user selects a point in the 3D view.**/
  public void locationSelected(float[] worldXYZ) {
    getAttachedObject().setWorldPosition(
      worldXYZ[0], worldXYZ[1], worldXYZ[2]
    );
    fireInteractionChange(getAttachedObject().getPosition());
    // This moves the jack to the new pivot without resizing it.
    updateInteractor(false);
    fireInteractionEnd(getAttachedObject().getPosition());
  }


  /** Called when the user presses a key.**/
  public boolean keyPressed(
    int vKeyCode,
    int modifiers,
    float[] camera,
    float screenWidth,
    float screenHeight
  ) {
    // Arrow keys give a screen direction with Up as +1, in camera orientation.
    float dx = 0f, dy = 0f;
    switch (vKeyCode) {
      case KeyEvent.VK_LEFT :
        dx = -1f;
        dy = 0f;
        break;
      case KeyEvent.VK_RIGHT :
        dx = 1f;
        dy = 0f;
        break;
      case KeyEvent.VK_UP :
        dx = 0f;
        dy = 1f;
        break;
      case KeyEvent.VK_DOWN :
        dx = 0f;
        dy = -1f;
        break;
      default :
        return false;
    }

    // Find the jack's view orientation
    float[] jackScene4x3 = jackRuntime.getCurrentScene4x3();
    float[] sceneWorld4x3 = getMasterModel().getSceneRuntime().getCurrent4x3();
    float[] jackWorld4x3 = MatMath.compose(sceneWorld4x3, jackScene4x3);
    float[] jackView4x3 = MatMath.compose(camera, jackWorld4x3);
    float[] jackX = new float[] {1f, 0f, 0f};
    float[] jackY = new float[] {0f, 1f, 0f};
    float[] jackZ = new float[] {0f, 0f, 1f};
    MatMath.matMulNP(jackX[0], jackX[1], jackX[2], jackView4x3, jackX, 0);
    MatMath.matMulNP(jackY[0], jackY[1], jackY[2], jackView4x3, jackY, 0);
    MatMath.matMulNP(jackZ[0], jackZ[1], jackZ[2], jackView4x3, jackZ, 0);
    // Each jack axis is projected into the view and compared with the key direction.
    float dotX = jackX[0] * dx + jackX[1] * dy;
    float dotY = jackY[0] * dx + jackY[1] * dy;
    float dotZ = jackZ[0] * dx + jackZ[1] * dy;

    // Find out which way along which axis to go
    float absX = Math.abs(dotX), absY = Math.abs(dotY), absZ = Math.abs(dotZ), signX, signY, signZ;
    float[] jackDirXYZ = null;
    // The tolerance grows with the jack scale. One axis must beat both others by more than the
    // tolerance, or the key is ignored. With scale 1, dots of 0.9, 0.3 and 0.2 pick +X.
    float tolerance = 0.1f * jackRuntime.scale;

    // X axis?
    if (absX - absY > tolerance && absX - absZ > tolerance) {
      signX = dotX / absX;
      jackDirXYZ = new float[] {signX, 0f, 0f};

    // Y axis?
    } else if (absY - absX > tolerance && absY - absZ > tolerance) {
      signY = dotY / absY;
      jackDirXYZ = new float[] {0f, signY, 0f};

    // Z axis?
    } else if (absZ - absX > tolerance && absZ - absY > tolerance) {
      signZ = dotZ / absZ;
      jackDirXYZ = new float[] {0f, 0f, signZ};

    // Ambiguous
    } else {
      System.err.println(new StringBuffer().append("Direction is too ambiguous: (").append(dotX).append(", ").append(dotY).append(", ").append(dotZ).append("), tolerance=").append(tolerance).toString());
      return false;
    }

    // Compute the amount that we should move the
    // object by
    float[] sceneDirXYZ = new float[3];
    // The chosen axis is taken into scene space, then parent space, and then normalised.
    MatMath.matMulNP(jackDirXYZ[0], jackDirXYZ[1], jackDirXYZ[2], jackScene4x3, sceneDirXYZ, 0);
    float[] parentDirXYZ = new float[] { sceneDirXYZ[0], sceneDirXYZ[1], sceneDirXYZ[2] };
    ObjectRuntime objRT = getObjectRuntime();
    if (objRT.parent != null) {
      MatMath.matMulInverseNP(
        sceneDirXYZ[0], sceneDirXYZ[1], sceneDirXYZ[2], objRT.parent.getCurrentScene4x3(), parentDirXYZ, 0
      );
    }
    float mag = (float)Math.sqrt(parentDirXYZ[0] * parentDirXYZ[0] + parentDirXYZ[1] * parentDirXYZ[1] + parentDirXYZ[2] * parentDirXYZ[2]);
    if (mag == 0) {
      System.err.println("Zero length direction vector");
      return false;
    }
    float oneOverMag = 1.0f / mag;
    parentDirXYZ[0] *= oneOverMag;
    parentDirXYZ[1] *= oneOverMag;
    parentDirXYZ[2] *= oneOverMag;
    float[] jackXYZ = new float[] { 0f, 0f, 0f };
    MatMath.matMul(jackXYZ[0], jackXYZ[1], jackXYZ[2], jackView4x3, jackXYZ, 0);

    // Get the reciprocal of the on-screen
    // pixels per-world-unit so we can compute how much to
    // move the parameter
    float wh = screenWidth * camera[12];
    // az_wh is world units per on-screen pixel at the jack's depth.
    float az_wh = jackXYZ[2] / wh;

    // If control is down, we are doing fine movement
    float nudge = ((modifiers & InputEvent.CTRL_MASK) != 0 ? 0.5f : 5.f);
    // The nudge is 5 pixels, or 0.5 pixels with Ctrl, converted to world units.
    nudge *= az_wh;
    ObjectModel obj = getAttachedObject();

    // Move the object
    fireInteractionBegin(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
    // A key press is a complete interaction: begin, change and end fire together, and the model is
    // updated at once instead of on release.
    float newPosX = parentDirXYZ[0] * nudge + objRT.posX;
    float newPosY = parentDirXYZ[1] * nudge + objRT.posY;
    float newPosZ = parentDirXYZ[2] * nudge + objRT.posZ;
    objRT.setPosition(newPosX, newPosY, newPosZ);
    fireInteractionChange(new PositionModel(newPosX, newPosY, newPosZ));
    updateInteractor(false);
    getMaster().fireCurrentStateChanged(objRT);
    obj.setPosition(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
    fireInteractionEnd(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
    return true;
  }

}
