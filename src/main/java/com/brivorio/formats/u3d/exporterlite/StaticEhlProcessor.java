package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MasterModel;

/**
 * Turns the lofts into meshes as the editor shows them, with their own segments, flatten and
 * texture mapping.
 */
public class StaticEhlProcessor extends EhlProcessor {

  public StaticEhlProcessor(MasterModel model) {
    super(model);
  }

  protected boolean reshape() {
    return false;
  }
}
