package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.SequenceModel;

import java.util.Vector;

/**
 * Leaves out of the model the materials that no face or loft uses and no sequence swaps in, so
 * that neither they nor their images are exported.
 */
public class MaterialFilter {

  private MasterModel model;

  public MaterialFilter(MasterModel model) {
    this.model = model;
  }

  public void perform() {
    Vector used = new Vector();
    model.getObjects().collectUsedMaterials(used);
    Vector materials = new Vector(model.getMaterials().getMaterial());
    for (int i = 0; i < materials.size(); i++) {
      String id = ((MaterialModel)materials.elementAt(i)).getID();
      if (!used.contains(id) && model.getSequences().getRelevantMaterialSequences(id).isEmpty()) {
        model.getMaterials().removeMaterial(id);
      }
    }
  }
}
