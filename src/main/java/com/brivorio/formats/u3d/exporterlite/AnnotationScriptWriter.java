package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.ViewModel;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Writes the project into the annotation's JavaScript as data for the runtime script: the views
 * (views[id]), the objects with the U3D nodes that show them (nodes[id]) and the sequences with
 * the object each moves and the U3D motion that plays it (sequences[id]).
 */
public class AnnotationScriptWriter {

  private PrintStream js;
  private MasterModel model;

  public AnnotationScriptWriter(PrintStream js, MasterModel model) {
    this.js = js;
    this.model = model;
  }

  public void perform() {
    js.println("var views = {};");
    Vector views = model.getViews().getView();
    for (int i = 0; i < views.size(); i++) {
      ViewModel v = (ViewModel)views.elementAt(i);
      js.println("views[\"" + quote(v.getID()) + "\"] = {theta:" + v.getTheta() + ", phi:" + v.getPhi()
        + ", fov:" + v.getFOV() + ", dist:" + v.getDist() + ", x:" + v.getX() + ", y:" + v.getY()
        + ", z:" + v.getZ() + "};");
    }
    js.println("var nodes = {};");
    Vector objects = model.getObjects().collectObjects(null, true);
    for (int i = 0; i < objects.size(); i++) {
      ObjectModel obj = (ObjectModel)objects.elementAt(i);
      js.println("nodes[\"" + quote(obj.getID()) + "\"] = \"" + quote(nodeName(obj)) + "\";");
    }
    js.println("var sequences = {};");
    Vector sequences = model.getSequences().getSequence();
    for (int i = 0; i < sequences.size(); i++) {
      SequenceModel s = (SequenceModel)sequences.elementAt(i);
      js.println("sequences[\"" + quote(s.getID()) + "\"] = {object:"
        + (s.getObject() == null ? "null" : "\"" + quote(s.getObject()) + "\"")
        + ", motion:\"" + quote(motionName(s)) + "\", discrete:" + s.isDiscrete() + "};");
    }
  }

  /** The U3D node of an object: its ID. */
  public String nodeName(ObjectModel obj) {
    return obj.getID();
  }

  /** The U3D motion resource of a sequence: its ID. */
  public String motionName(SequenceModel sequence) {
    return sequence.getID();
  }

  /** The text as it stands between double quotes in JavaScript. */
  public static String quote(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else sb.append(c);
    }
    return sb.toString();
  }
}
