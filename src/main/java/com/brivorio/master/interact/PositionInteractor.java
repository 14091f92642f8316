/*
 * Drags the attached object's pivot along one of three axis arrows. updateInteractor scales the
 * gizmo's jack to the object's bounds, places it at the pivot, and orients it by the interactor
 * mode. mousePressed saves the object's starting pivot and position, the chosen axis in world
 * space, and that axis's direction and pixels per unit on screen. mouseDragged projects each mouse
 * delta onto that screen direction and moves the pivot by the matching distance, optionally
 * offsetting position; mouseReleased writes the runtime values into the ObjectModel. Listeners get
 * the pivot, or the pivot and position when compensation is on.
 */
package com.brivorio.master.interact;

import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.ObjectRuntime;

/**
 * Class implementing an interactive position-only interactor.
 */
public class PositionInteractor extends BaseInteractor {
    /**
     * When true, each drag also adjusts position alongside the pivot and reports both; when false,
     * only the pivot changes and the jack is re-placed by updateInteractor.
     */
    private boolean compensatePosition = true;

    /**
     * Handles into the gizmo master, looked up by fixed ids on each load and cleared when a load
     * fails.
     */
    private ObjectModel jackModel,
            xModel, yModel, zModel;
    private ObjectRuntime jackRuntime,
            xRuntime, yRuntime, zRuntime;


    public PositionInteractor() {
        super("Int3DPosition.xmm");
    }

    public void setCompensatePosition(boolean value) {
        this.compensatePosition = value;
    }

    protected void onMasterLoaded() {
        if (getMasterModel() != null) {
            jackModel = findObject("__INT3DPOSITION_JACK_OBJECT");
            jackRuntime = findObjectRuntime("__INT3DPOSITION_JACK_OBJECT");
            xModel = findObject("__INT3DPOSITION_X_OBJECT");
            xRuntime = findObjectRuntime("__INT3DPOSITION_X_OBJECT");
            yModel = findObject("__INT3DPOSITION_Y_OBJECT");
            yRuntime = findObjectRuntime("__INT3DPOSITION_Y_OBJECT");
            zModel = findObject("__INT3DPOSITION_Z_OBJECT");
            zRuntime = findObjectRuntime("__INT3DPOSITION_Z_OBJECT");

            float[] minmax = getMasterModel().getSceneRuntime().getCurrentMinMax();
            float sx = minmax[3] - minmax[0],
                    sy = minmax[4] - minmax[1],
                    sz = minmax[5] - minmax[2];
            // Largest extent of the gizmo's own bounds. Example: bounds spanning 2, 1 and 4 on x,
            // y and z give baseSize 4, the gizmo's native size in updateInteractor.
            baseSize = (sx > sy) ? (sx > sz ? sx : sz) : (sy > sz ? sy : sz);
        } else {
            jackModel = null;
            jackRuntime = null;
            zModel = null;
            yModel = null;
            xModel = null;
            zRuntime = null;
            yRuntime = null;
            xRuntime = null;
        }
    }

    /**
     * With the default, the jack is drawn at 1.5 times the object's largest extent.
     */
    private static final float defaultScale = 1.5f;
    private float baseSize;
    private float interactorScale = defaultScale;

    /**
     * An unchanged value does nothing; a new value resizes the gizmo at once if an object is
     * attached.
     */
    public void setInteractorScale(float scale) {
        if (this.interactorScale != scale) {
            this.interactorScale = scale;
            if (getAttachedObject() != null)
                updateInteractor(true);
        }
    }

    protected void updateInteractor(boolean resize) {
        ObjectRuntime objRT = getObjectRuntime();

        if (resize) {
            // Starts as an empty box, with minimums at +infinity and maximums at -infinity, so
            // getCurrentMinMax can only grow it.
            float mm[] = {
                    Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY,
            };

            float[] invLocal4x3 = MatMath.invert(objRT.getCurrentLocal4x3(), null);
            objRT.getCurrentMinMax(invLocal4x3, mm, true, true);
            float sx = mm[3] - mm[0],
                    sy = mm[4] - mm[1],
                    sz = mm[5] - mm[2];
            float jScale = 1;
            // An object with no bounds leaves the box empty, so each extent is -infinity and
            // jScale stays 1. Example: a largest extent of 8 with baseSize 4 gives 2, then times
            // 1.5 gives a jack scale of 3.
            if ((sx + sy + sz) != 0 && !Float.isInfinite(sx + sy + sz)) {
                float sMax = (sx > sy) ? (sx > sz ? sx : sz) : (sy > sz ? sy : sz);
                jScale = (sMax == 0) ? 1 : sMax / baseSize;
            }
            jScale *= this.interactorScale;
            jackRuntime.setScale(jScale);
        }

        float[] pos = new float[3];
        // The pivot taken through the object's scene transform gives the jack's position.
        MatMath.matMul(objRT.pivX, objRT.pivY, objRT.pivZ, objRT.getCurrentScene4x3(), pos, 0);
        float[] mat4;
        switch (getInteractorMode()) {
            case MODE_PARENT:
                // A root object has no parent matrix, so one is built by to4x3 with every flag
                // false and zero values.
                if (objRT.parent == null)
                    mat4 = MatMath.to4x3(
                            false, 0, 0, 0,
                            false, 0, 0, 0,
                            false, 0, 0, 0, null);
                else
                    mat4 = objRT.parent.getCurrentScene4x3();
                break;
            case MODE_WORLD:
                mat4 = MatMath.invert(getMaster().getSceneRuntime().getCurrent4x3(), null);
                break;
            case MODE_LOCAL:
            default:
                mat4 = objRT.getCurrentScene4x3();
                break;
        }

        float angles[] = MatMath.toEulerAngles(mat4, null);
        jackRuntime.setPosition(pos[0], pos[1], pos[2]);
        jackRuntime.setOrientation(angles[0], angles[1], angles[2]);
        // Only the jack moved here, so only its runtime is reported.
        getMaster().fireCurrentStateChanged(jackRuntime);
    }

    /**
     * Drag state written by mousePressed and read by mouseDragged, so each drag must start with a
     * press that returned true.
     */
    private float dragX, dragY, dragZ;
    private float startPosX, startPosY, startPosZ;
    private float startPivX, startPivY, startPivZ;
    private float jackStartX, jackStartY, jackStartZ;
    private float screenDirX, screenDirY, screenLength;

    /**
     * Starts a drag along one of the position axes.
     *
     * @param objId        Must be one of the position axis object names
     * @param worldXYZ     A 3-element array of floats representing a point in world space
     * @param localXYZ     A 3-element array of floats representing a point in local space
     * @param camera       The camera matrix
     * @param screenWidth  The display width
     * @param screenHeight The display height
     */
    public boolean mousePressed(String objId, int x, int y,
                                float[] worldXYZ, float[] localXYZ, float[] camera,
                                float screenWidth, float screenHeight) {
        // Any other picked id, such as the jack itself, returns false and leaves the drag state
        // untouched.
        if (!objId.equals("__INT3DPOSITION_X_OBJECT") &&
                !objId.equals("__INT3DPOSITION_Y_OBJECT") &&
                !objId.equals("__INT3DPOSITION_Z_OBJECT"))
            return false;

        ObjectRuntime objRT = getObjectRuntime();

        startPosX = objRT.posX;
        startPosY = objRT.posY;
        startPosZ = objRT.posZ;
        startPivX = objRT.pivX;
        startPivY = objRT.pivY;
        startPivZ = objRT.pivZ;
        // The jack's start is saved so a compensated drag can shift it by the same scene offset
        // without calling updateInteractor.
        jackStartX = jackRuntime.posX;
        jackStartY = jackRuntime.posY;
        jackStartZ = jackRuntime.posZ;

        // Transform the axis object's Y direction into world space
        float[] dragXYZ = {0, 1, 0};
        ObjectRuntime axisRT = findObjectRuntime(objId);
        float[] sceneMat4x3 = getMaster().getSceneRuntime().getCurrent4x3();
        float[] mat4x3 = axisRT.getCurrentScene4x3();
        mat4x3 = MatMath.compose(sceneMat4x3, mat4x3, null);
        // The result overwrites dragXYZ, which is safe because its components were passed by
        // value.
        MatMath.matMulNP(dragXYZ[0], dragXYZ[1], dragXYZ[2], mat4x3, dragXYZ, 0);
        // Normalize the drag direction
        float mag = (float) Math.sqrt(dragXYZ[0] * dragXYZ[0] +
                dragXYZ[1] * dragXYZ[1] + dragXYZ[2] * dragXYZ[2]);
        // An axis with zero length stays zero, so later drags along it produce no movement.
        if (mag != 0) {
            dragXYZ[0] /= mag;
            dragXYZ[1] /= mag;
            dragXYZ[2] /= mag;
        }

        // Rotate the drag axis into camera space
        float[] dragCamera = new float[3];
        MatMath.matMulNP(
                dragXYZ[0], dragXYZ[1], dragXYZ[2],
                camera, dragCamera, 0);

        // Scale the drag axis by the pick depth and convert to screen space
        float[] pickCamera = new float[3];
        // The pick point's camera depth sets how many pixels one unit spans. Example: screenWidth
        // 800, camera[12] 1 and depth 10 give wh_az 80, so an axis whose camera x component is 0.6
        // covers 48 pixels across the screen.
        MatMath.matMul(worldXYZ[0], worldXYZ[1], worldXYZ[2], camera, pickCamera, 0);
        float wh = screenWidth * camera[12];
        float wh_az = wh / pickCamera[2];
        screenDirX = dragCamera[0] * wh_az;
        screenDirY = -dragCamera[1] * wh_az;// -y
        dragX = dragXYZ[0];
        dragY = dragXYZ[1];
        dragZ = dragXYZ[2];

        // screenLength keeps the pixels per unit along the axis while screenDir becomes a unit
        // vector. Example: (48, -64) gives length 80 and direction (0.6, -0.8). An axis pointing
        // at the camera has no screen length, so vertical motion drives it at one pixel per unit.
        screenLength = (float) Math.sqrt(screenDirX * screenDirX + screenDirY * screenDirY);
        if (screenLength != 0) {
            screenDirX /= screenLength;
            screenDirY /= screenLength;
        } else {
            screenDirX = 0;
            screenDirY = 1;
            screenLength = 1;
        }
        if (compensatePosition) {
            fireInteractionBegin(
                    new Object[]{
                        new PivotModel(startPivX, startPivY, startPivZ),
                        new PositionModel(startPosX, startPosY, startPosZ)
                    });
        } else
            fireInteractionBegin(new PivotModel(startPivX, startPivY, startPivZ));

        return true;
    }

    /**
     * With nothing attached there is no runtime to read, so the release only logs.
     */
    public void mouseReleased(int x, int y) {
        if (getMaster() == null) {
            System.err.println("Master is null - bailing out.");
            return;
        }

        ObjectModel obj = getAttachedObject();
        ObjectRuntime objRT = getObjectRuntime();

        // Drags change only the runtime, and the ObjectModel receives the pivot, and position if
        // compensating, here.
        obj.setPivot(new PivotModel(objRT.pivX, objRT.pivY, objRT.pivZ));
        if (compensatePosition) {
            obj.setPosition(new PositionModel(objRT.posX, objRT.posY, objRT.posZ));
            fireInteractionEnd(
                    new Object[]{
                        new PivotModel(objRT.pivX, objRT.pivY, objRT.pivZ),
                        new PositionModel(objRT.posX, objRT.posY, objRT.posZ)});
        } else
            fireInteractionEnd(new PivotModel(objRT.pivX, objRT.pivY, objRT.pivZ));
    }

    public void mouseDragged(int dx, int dy) {
        // Example: direction (0.6, -0.8), length 80 and a drag of (10, -5) give 6 + 4 = 10 pixels,
        // or 0.125 units along the axis.
        float distance = dx * screenDirX + dy * screenDirY;
        distance /= screenLength;

        ObjectRuntime objRT = getObjectRuntime();
        float[] sceneMat4x3 = getMaster().getSceneRuntime().getCurrent4x3();

        // The world offset is taken into scene space, then into the object's frame and its
        // parent's frame. A root object keeps the scene offset as its parent-frame offset.
        float[] xlateScene = new float[3];
        MatMath.matMulInverseNP(
                dragX * distance, dragY * distance, dragZ * distance,
                sceneMat4x3, xlateScene, 0);

        float[] xlateLocal = new float[3];
        float[] xlateParent = new float[]{xlateScene[0], xlateScene[1], xlateScene[2]};
        MatMath.matMulInverseNP(
                xlateScene[0], xlateScene[1], xlateScene[2],
                objRT.getCurrentScene4x3(), xlateLocal, 0);
        if (objRT.parent != null)
            MatMath.matMulInverseNP(
                    xlateScene[0], xlateScene[1], xlateScene[2],
                    objRT.parent.getCurrentScene4x3(),
                    xlateParent, 0);

        // Results build on the values saved at the press, not on the previous event, so dx and dy
        // act as totals since the press. The pivot shifts by the local offset while position gains
        // the parent offset minus that local offset.
        float newPosX = startPosX + xlateParent[0] - xlateLocal[0],
                newPosY = startPosY + xlateParent[1] - xlateLocal[1],
                newPosZ = startPosZ + xlateParent[2] - xlateLocal[2],
                newPivX = startPivX + xlateLocal[0],
                newPivY = startPivY + xlateLocal[1],
                newPivZ = startPivZ + xlateLocal[2];
        objRT.setPivot(newPivX, newPivY, newPivZ);
        if (compensatePosition) {
            objRT.setPosition(newPosX, newPosY, newPosZ);
            // Move the jack by the same scene translation
            jackRuntime.setPosition(
                    xlateScene[0] + jackStartX,
                    xlateScene[1] + jackStartY,
                    xlateScene[2] + jackStartZ);
            fireInteractionChange(
                    new Object[]{
                        new PivotModel(objRT.pivX, objRT.pivY, objRT.pivZ),
                        new PositionModel(objRT.posX, objRT.posY, objRT.posZ)
                    });
        } else {
            updateInteractor(false);
            fireInteractionChange(new PivotModel(objRT.pivX, objRT.pivY, objRT.pivZ));
        }

        // Reports the moved object's runtime.
        this.getMaster().fireCurrentStateChanged(objRT);
    }

    /**
     * Puts the pivot at the picked world point without changing position, re-places the jack, then
     * fires a change and an end with no begin.
     */
    public void locationSelected(float[] worldXYZ) {
        getAttachedObject().setWorldPivot(worldXYZ[0], worldXYZ[1], worldXYZ[2]);
        fireInteractionChange(getAttachedObject().getPivot());
        updateInteractor(false);
        fireInteractionEnd(getAttachedObject().getPivot());
    }
}
