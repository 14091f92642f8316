package com.brivorio.master.interact;

import java.util.Hashtable;
import java.util.Vector;

/** Interface for an object which can present an interactive 3D
user interface.
**/

public interface Interactor {

  /** Collect a list of interactor objects needed for this
  interactor, and add them to collectedNames.  If an interactor
  object needs auxiliary materials, also add the auxiliary
  material names to collectedMaterialIds.**/
  public Vector collectAuxObjects(Vector collectedNames);
  /**
   * Both collectors add to the collections passed in by the caller, so several interactors can
   * fill one shared set without duplicating entries.
   */
  public Vector collectAuxMaterials(
    Vector collectedNames, Hashtable collectedMaterialIds
  );

  /** Called when the user presses a key.**/
  public boolean keyPressed(
    int vKeyCode,
    int modifiers,
    float[] camera,
    float screenWidth,
    float screenHeight
  );

  /** Called when the user presses the mouse in the 3D view.**/
  public boolean mousePressed(
    String objectId,
    int lastX,
    int lastY,
    float[] worldXYZ,
    float[] localXYZ,
    float[] camera,
    float screenWidth,
    float screenHeight
  );

  /** Called when the user releases the mouse in the 3D view.**/
  public void mouseReleased(int lastX, int lastY);

  /** Called when the user drags the mouse in the 3D view.**/
  public void mouseDragged(int dx, int dy);

  /** Called when the user selects a location in the 3D view.**/
  public void locationSelected(float[] worldXYZ);

  // Event listener management
  public void addInteractor3DListener(Interactor3DListener listener);
  /**
   * Listeners receive the begin, change and end events that an interaction fires.
   */
  public void removeInteractor3DListener(Interactor3DListener listener);

}
