/*
 * Rotates the attached object by dragging one of three rings on a gizmo. updateInteractor scales
 * the jack to the object's bounds, puts it at the pivot and orients it by the interactor mode.
 * mousePressed chooses the ring, saves the starting orientations of object and jack, and finds the
 * screen direction of the ring's tangent at the picked point. mouseDragged turns the mouse delta
 * along that direction into an angle and rotates the start orientation about the ring's axis,
 * taken into the object's frame; in local mode the jack turns with it. mouseReleased stores the
 * final orientation in the ObjectModel.
 */
package com.brivorio.master.interact;

import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.ObjectRuntime;

/**
 * Class implementing an interactive rotation-only interactor. 
 */

public class RotationInteractor extends BaseInteractor {

    /**
     * Handles into the gizmo master, looked up by fixed ids on each load and cleared when a load
     * fails; the ring runtimes become activeRing.
     */
    private ObjectModel jackModel,
            xModel, yModel, zModel;
    private ObjectRuntime jackRuntime,
            xRuntime, yRuntime, zRuntime;


    public RotationInteractor() {
        super("Int3DRotation.xmm");
    }

    protected void onMasterLoaded() {
        if (getMasterModel() != null) {
            jackModel = findObject("__INT3DROTATION_JACK_OBJECT");
            jackRuntime = findObjectRuntime("__INT3DROTATION_JACK_OBJECT");
            xModel = findObject("__INT3DROTATION_X_OBJECT");
            xRuntime = findObjectRuntime("__INT3DROTATION_X_OBJECT");
            yModel = findObject("__INT3DROTATION_Y_OBJECT");
            yRuntime = findObjectRuntime("__INT3DROTATION_Y_OBJECT");
            zModel = findObject("__INT3DROTATION_Z_OBJECT");
            zRuntime = findObjectRuntime("__INT3DROTATION_Z_OBJECT");

            float[] minmax = getMasterModel().getSceneRuntime().getCurrentMinMax();
            float sx = minmax[3] - minmax[0],
                    sy = minmax[4] - minmax[1],
                    sz = minmax[5] - minmax[2];
            // Largest extent of the gizmo's own bounds, used as its native size when scaling the
            // jack to an object.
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
            // An empty box yields infinite extents and keeps jScale at 1; otherwise the largest
            // extent over baseSize, times interactorScale, sizes the jack.
            if ((sx + sy + sz) != 0 && !Float.isInfinite(sx + sy + sz)) {
                float sMax = (sx > sy) ? (sx > sz ? sx : sz) : (sy > sz ? sy : sz);
                jScale = (sMax == 0) ? 1 : sMax / baseSize;
            }
            jScale *= this.interactorScale;
            jackRuntime.setScale(jScale);

        }

        float[] mat4 = null,
                pos = new float[3];
        // The pivot in scene space gives the jack's position.
        MatMath.matMul(objRT.pivX, objRT.pivY, objRT.pivZ, objRT.getCurrentScene4x3(), pos, 0);
        switch (this.getInteractorMode()) {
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
                mat4 = MatMath.invert(this.getMaster().getSceneRuntime().getCurrent4x3(), null);
                break;
            case MODE_LOCAL:
            default:
                mat4 = objRT.getCurrentScene4x3();
                break;
        }

        float angles[] = MatMath.toEulerAngles(mat4, null);
        jackRuntime.setPosition(pos[0], pos[1], pos[2]);
        jackRuntime.setOrientation(angles[0], angles[1], angles[2]);
        this.getMaster().fireCurrentStateChanged(jackRuntime);
    }

    /**
     * Set at each press to (0, 1, 0), because every ring turns about its own local Y axis.
     */
    private float axisX, axisY, axisZ;
    /**
     * Chosen at the press and read in mouseDragged, so a drag relies on a press that returned
     * true.
     */
    private ObjectRuntime activeRing;
    private boolean dragging;
    private float startOriTh, startOriPh, startOriPs;
    /**
     * Saved so every drag event rotates from the press orientation rather than building on the
     * previous event.
     */
    private float jackStartOriTh, jackStartOriPh, jackStartOriPs;
    private float dragScreenX, dragScreenY;


    /**
     * Starts a drag on one of the rotation rings.
     *
     * @param objId     Must be one of the rotation ring object names
     * @param worldXYZ  A 3-element array of floats representing a point in world space
     * @param localXYZ  A 3-element array of floats representing a point in local space
     * @param camera    The camera matrix
     * @param width     The display width
     * @param height    The display height
     */
    public boolean mousePressed(String objId, int x, int y,
                                float[] worldXYZ, float[] localXYZ, float[] camera,
                                float width, float height) {
        if (objId.equals("__INT3DROTATION_X_OBJECT")) {
            dragging = true;
            activeRing = xRuntime;
        } else if (objId.equals("__INT3DROTATION_Y_OBJECT")) {
            dragging = true;
            activeRing = yRuntime;
        } else if (objId.equals("__INT3DROTATION_Z_OBJECT")) {
            dragging = true;
            activeRing = zRuntime;
        } else {
            dragging = false;
            activeRing = null;
            return false;
        }

        ObjectRuntime objRT = getObjectRuntime();

        startOriTh = objRT.oriTh;
        startOriPh = objRT.oriPh;
        startOriPs = objRT.oriPs;
        jackStartOriTh = jackRuntime.oriTh;
        jackStartOriPh = jackRuntime.oriPh;
        jackStartOriPs = jackRuntime.oriPs;

        // The ring rotates about its local Y axis; the drag direction is
        // the tangent to the ring at the picked point
        axisX = 0;
        axisY = 1;
        axisZ = 0;
        // For a point (x, y, z) on the ring in its own frame, (z, 0, -x) is perpendicular to both
        // Y and the radius. Example: a pick at (1, 0, 0) gives the tangent (0, 0, -1).
        float[] dragXYZ = {localXYZ[2], 0, -localXYZ[0]};

        float[] scene4x3 = this.getMaster().getSceneRuntime().getCurrent4x3();
        float[] ring4x3 = activeRing.getCurrentScene4x3();
        ring4x3 = MatMath.compose(scene4x3, ring4x3, null);

        // The result overwrites dragXYZ, which is safe because its components were passed by
        // value.
        MatMath.matMulNP(dragXYZ[0], dragXYZ[1], dragXYZ[2], ring4x3, dragXYZ, 0);

        // Rotate the drag axis into camera space
        float[] dragScreen = new float[3];
        MatMath.matMulNP(dragXYZ[0], dragXYZ[1], dragXYZ[2], camera, dragScreen, 0);
        dragScreenX = dragScreen[0];
        // Screen y grows downward, the opposite of camera y.
        dragScreenY = -dragScreen[1]; // -y

        float mag = (float) Math.sqrt(
                (dragScreenX * dragScreenX) +
                        (dragScreenY * dragScreenY));
        // Only the direction is kept. A tangent pointing at the camera falls back to vertical
        // mouse motion.
        if (mag != 0) {
            dragScreenX /= mag;
            dragScreenY /= mag;
        } else {
            dragScreenX = 0;
            dragScreenY = 1;
        }

        // Listeners get the starting orientation as a change event.
        fireInteractionChange(new OrientationModel(startOriTh, startOriPh, startOriPs));
        return true;
    }

    public void mouseReleased(int x, int y) {
        if (this.getMaster() == null) {
            System.err.println("Master is null - bailing out.");
            return;
        }
        ObjectModel obj = getAttachedObject();
        ObjectRuntime objRT = getObjectRuntime();
        obj.setOrientation(new OrientationModel(objRT.oriTh, objRT.oriPh, objRT.oriPs));
        fireInteractionEnd(new OrientationModel(objRT.oriTh, objRT.oriPh, objRT.oriPs));
    }

    public void mouseDragged(int dx, int dy) {
        // Pixels moved along the tangent's screen direction. Example: direction (0, 1) and dy 50
        // give 50, scaled by 0.01 to an angle of 0.5.
        float angle = dx * dragScreenX +
                dy * dragScreenY;

        ObjectRuntime objRT = getObjectRuntime();

        // Convert the rotation axis from the active ring
        // to local space so we can apply the same rotation in this space
        float[] axisSceneXYZ = new float[3],
                axisLocalXYZ;
        // The ring's Y axis is taken into scene space and then into the object's local frame, so
        // the rotation is applied about that ring's axis as the object sees it.
        MatMath.matMulNP(axisX, axisY, axisZ, activeRing.getCurrentScene4x3(), axisSceneXYZ, 0);
        axisLocalXYZ = new float[3];
        MatMath.matMulInverseNP(
                axisSceneXYZ[0], axisSceneXYZ[1], axisSceneXYZ[2],
                objRT.getCurrentScene4x3(), axisLocalXYZ, 0);

        float[] save4x3 = new float[12],
                new4x3 = new float[12];
        float newAng[] = new float[3];

        // Scale the screen drag distance down to a rotation angle
        float[] axisAngle4x3 = new float[12];
        MatMath.toAxisAngle4x3(axisLocalXYZ[0], axisLocalXYZ[1], axisLocalXYZ[2],
                angle * 0.01f, axisAngle4x3);

        // The start orientation is rebuilt as a matrix, the axis rotation is composed onto it, and
        // the result is read back as Euler angles.
        MatMath.to4x3(false, 0, 0, 0, true, startOriTh, startOriPh, startOriPs, false, 0, 0, 0, save4x3);
        MatMath.compose(save4x3, axisAngle4x3, new4x3);
        MatMath.toEulerAngles(new4x3, newAng);
        objRT.setOrientation(newAng[0], newAng[1], newAng[2]);
        fireInteractionChange(new OrientationModel(newAng[0], newAng[1], newAng[2]));

        // Only local mode follows the object; parent and world modes take the jack's angles from
        // frames this drag does not change.
        if (this.getInteractorMode() == MODE_LOCAL) {
            MatMath.to4x3(false, 0, 0, 0, true, jackStartOriTh, jackStartOriPh, jackStartOriPs, false, 0, 0, 0, save4x3);
            MatMath.compose(save4x3, axisAngle4x3, new4x3);
            MatMath.toEulerAngles(new4x3, newAng);
            jackRuntime.setOrientation(newAng[0], newAng[1], newAng[2]);
        }

        // Reports the rotated object's runtime.
        this.getMaster().fireCurrentStateChanged(objRT);
    }
}
