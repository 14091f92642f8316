/*
 * Supplies the shared machinery for 3D gizmos that follow an attached scene object. Each gizmo's
 * own geometry lives in a separate master model, read lazily from a zipped resource. Subclasses
 * cache handles in onMasterLoaded and redraw the gizmo in updateInteractor. attach detaches first,
 * loads that gizmo master once, and registers with the target object's master as an interactor and
 * state-change listener; detach undoes that registration. Sequence or runtime-array state changes
 * trigger a non-resizing update, and subclasses report drags to registered listeners through the
 * fire methods.
 */
package com.brivorio.master.interact;

import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SequenceRuntime;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BaseInteractor implements Interactor, CurrentStateChangeListener {
    /**
     * Resource name, resolved by getResourceAsStream relative to the concrete subclass's class.
     */
    private String xmmResource;
    /**
     * The gizmo's own model, loaded from xmmResource and separate from master, which belongs to
     * the attached object; it stays loaded across detach and re-attach.
     */
    private MasterModel masterModel;
    /**
     * Left non-null only when the resource was read without an IOException, so later loads reuse
     * it instead of reading the stream again.
     */
    private MasterDataSource dataSource;

    /**
     * Master of the attached object; set by attach and cleared by detach, so it is non-null only
     * while an object is attached.
     */
    private MasterModel master;
    private ObjectModel attachedObject;
    private float scaleX = 1, scaleY = 1, scaleZ = 1,
            scale = 1;

    /**
     * Frames the subclasses' updateInteractor takes the gizmo's orientation from: the object's
     * scene transform, its parent's, or the inverse of the scene transform.
     */
    public static final int MODE_LOCAL = 0,
        MODE_PARENT = 1,
        MODE_WORLD = 2;
    private int interactorMode = MODE_LOCAL;

    /**
     * Kept free of duplicates by addInteractor3DListener.
     */
    private Vector listeners = new Vector(1);

    protected BaseInteractor(String intXMMName) {
        this.xmmResource = intXMMName;
    }

    protected final MasterModel getMasterModel() {
        return masterModel;
    }

    /**
     * Looks in the gizmo's own model, not the attached object's, so it is usable only after a
     * successful load; the subclasses call it only when getMasterModel is non-null.
     */
    protected final ObjectModel findObject(String id) {
        return masterModel.getObjects().getObject(id);
    }

    protected final ObjectRuntime findObjectRuntime(String id) {
        return masterModel.getObjects().getRuntime(id);
    }

    protected final MasterModel getMaster() {
        return this.master;
    }

    protected final ObjectModel getAttachedObject() {
        return this.attachedObject;
    }

    /**
     * Looks up the attached object in its own master, so it is valid only while attached.
     */
    protected final ObjectRuntime getObjectRuntime() {
        return this.master.getObjects().getRuntime(this.attachedObject);
    }

    /**
     * When attached, the gizmo is re-oriented at once but keeps its size.
     */
    public void setInteractorMode(int mode) {
        this.interactorMode = mode;
        if (getAttachedObject() != null)
            updateInteractor(false);
    }

    public int getInteractorMode() {
        return this.interactorMode;
    }

    /**
     * Loads the interactor's own master model from its bundled resource.
     * @param forceReload reload the master even if it is already loaded
     */
    private void loadMaster(boolean forceReload) {
        // A stream that fails to read leaves dataSource null, so the next attach tries the
        // resource again.
        if (dataSource == null) {
            dataSource = new MasterDataSource();
            try {
                dataSource.putZIP(this.getClass().getResourceAsStream(xmmResource));
            } catch (IOException ex) {
                // A damaged resource loads no master; the next attach reads it again.
                System.err.println("Error loading " + xmmResource + ": " + ex);
                dataSource = null;
                return;
            }
        }

        // onMasterLoaded also runs when opening fails and masterModel is null, so subclasses can
        // clear handles left from an earlier load.
        if (masterModel == null || forceReload) {
            masterModel = MasterModel.openFromStream(dataSource, dataSource.getStream("master.xml"), "master.xml");
            if (masterModel != null)
                masterModel.getSceneRuntime();
            else
                System.err.println("Error loading " + xmmResource + ": " + MasterModel.getLastError());

            onMasterLoaded();
        }
    }

    protected abstract void onMasterLoaded();

    protected abstract void updateInteractor(boolean resize);

    /**
     * Detaching first means switching objects never leaves this gizmo registered with the previous
     * master; passing null only detaches.
     */
    public void attach(ObjectModel obj) {
        detach();
        loadMaster(false);
        this.attachedObject = obj;
        if (this.attachedObject != null) {
            this.master = attachedObject.getMaster();

            // If the model has very little ambient light, turn off lighting
            // on the interactor's own materials
            float totalAmbientIntensity = 0;
            // Example: two ambient lights of intensity 0.1 and 0.05 sum to 0.15, below 0.2, so
            // every gizmo material gets LIGHT_NONE. Nothing in this class sets the materials back,
            // so the change stays for later attaches to brighter scenes.
            Enumeration ennum = this.master.getObjects().getAmbientLight().elements();
            while (ennum.hasMoreElements())
                totalAmbientIntensity += ((AmbientLightModel) ennum.nextElement()).getIntensity();
            if (totalAmbientIntensity < 0.2) {
                ennum = this.masterModel.getMaterials().getMaterial().elements();
                while (ennum.hasMoreElements())
                    ((MaterialModel) ennum.nextElement()).setLight(
                            MaterialModel.LIGHT_NONE);
            }

            // Registration comes before updateInteractor(true), so the gizmo is sized and placed
            // to the object before any state change reaches it.
            this.master.getObjects().addInteractor3D(this);
            this.master.addCurrentStateChangeListener(this);
            this.updateInteractor(true);
        }
    }

    /**
     * Does nothing when nothing is attached; afterwards getMaster and getAttachedObject return
     * null.
     */
    public void detach() {
        if (this.attachedObject != null) {
            this.master.getObjects().removeInteractor3D(this);
            this.master.removeCurrentStateChangeListener(this);
            this.master = null;
            this.attachedObject = null;
        }
    }

    /**
     * Appends the ids of materials used by the gizmo objects and found in its material list to
     * dest, without clearing it; unknown ids are skipped. With no gizmo master loaded, dest comes
     * back unchanged.
     */
    public Vector collectAuxMaterials(Vector dest, Hashtable map) {

        if (dest == null)
            dest = new Vector();

        if (masterModel == null)
            return dest;

        Vector usedIds = new Vector();
        this.masterModel.getObjects().collectUsedMaterials(usedIds);

        Enumeration ennum = usedIds.elements();
        while (ennum.hasMoreElements()) {
            String id = (String) ennum.nextElement();
            MaterialModel mat = this.masterModel.getMaterials().getMaterial(id);
            if (mat == null)
                continue;
            dest.addElement(id);
            // map, when given, receives each kept id with its material, so dest and map list the
            // same ids.
            if (map != null)
                map.put(id, mat);
        }

        return dest;
    }

    /**
     * No-op by default; PositionInteractor overrides it.
     */
    public void locationSelected(float[] loc) {
    }

    /**
     * Appends every gizmo object to dest, or returns dest unchanged if no gizmo master is loaded.
     */
    public Vector collectAuxObjects(Vector dest) {

        if (dest == null)
            dest = new Vector(1);

        if (masterModel == null)
            return dest;

        Enumeration ennum = masterModel.getObjects().getObject().elements();
        while (ennum.hasMoreElements())
            dest.addElement(ennum.nextElement());

        return dest;
    }

    /**
     * Each fire method makes no event when there are no listeners. Otherwise it builds one event
     * shared by every listener and calls the listeners in the order they were added, on the
     * calling thread.
     */
    protected void fireInteractionBegin(Object newValue) {
        if (this.listeners.size() == 0)
            return;
        InteractionEvent event = new InteractionEvent(this, newValue);
        Enumeration ennum = this.listeners.elements();
        while (ennum.hasMoreElements()) {
            Interactor3DListener l = (Interactor3DListener) ennum.nextElement();
            l.interactionBegin(event);
        }
    }

    protected void fireInteractionChange(Object newValue) {
        if (this.listeners.size() == 0)
            return;
        InteractionEvent event = new InteractionEvent(this, newValue);
        Enumeration ennum = this.listeners.elements();
        while (ennum.hasMoreElements()) {
            Interactor3DListener l = (Interactor3DListener) ennum.nextElement();
            l.interactionChange(event);
        }
    }

    protected void fireInteractionEnd(Object newValue) {
        if (this.listeners.size() == 0)
            return;
        InteractionEvent event = new InteractionEvent(this, newValue);
        Enumeration ennum = this.listeners.elements();
        while (ennum.hasMoreElements()) {
            Interactor3DListener l = (Interactor3DListener) ennum.nextElement();
            l.interactionEnd(event);
        }
    }

    public void addInteractor3DListener(Interactor3DListener listener) {
        if (listener == null)
            return;
        // Removing before adding keeps one copy and moves a re-added listener to the end of the
        // call order.
        this.listeners.removeElement(listener);
        this.listeners.addElement(listener);
    }

    public void removeInteractor3DListener(Interactor3DListener listener) {
        if (listener == null)
            return;
        this.listeners.removeElement(listener);
    }

    public void currentStateChanged(Object source) {
        if (getAttachedObject() == null)
            return;
        // A single ObjectRuntime, as the subclasses pass to fireCurrentStateChanged, matches
        // neither test, so those notices do not start another update through this listener.
        if (source instanceof SequenceRuntime ||
                source instanceof ObjectRuntime[]) {
            this.updateInteractor(false);
        }
    }

    /**
     * Handles no keys and reports false.
     */
    public boolean keyPressed(int vKeyCode, int modifiers, float[] camera, 
            float width, float height) {
        return false;
    }

}
