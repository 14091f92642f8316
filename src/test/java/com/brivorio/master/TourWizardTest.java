package com.brivorio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.ui.Dialogs;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The tour wizard's Finish on the editor's project, as File › tourWizard runs it: one photo per
 * tour, the export it offers declined (needs a display, e.g. xvfb-run).
 */
public class TourWizardTest {

  static void tour(MasterModel project, String photo) throws Exception {
    final TourWizard.FileStep step = (TourWizard.FileStep) new TourWizard(project).getCurrentStep();
    step.imagePath = photo;
    step.titleField = new JTextField(TourWizard.titleFromFileName(photo));
    step.image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    Thread finish = new Thread() {
      public void run() {
        step.finish();
      }
    };
    finish.start();
    // Answered again with another value until it closes: an answer set before the dialog shows
    // does not close it.
    for (int i = 0; finish.isAlive(); i++) {
      Dialogs.changeCurrentOption(i % 2 == 0 ? JOptionPane.NO_OPTION : JOptionPane.CLOSED_OPTION);
      finish.join(50);
    }
  }

  /** The number of distinct IDs of the models */
  static int ids(Vector models) throws Exception {
    Hashtable ids = new Hashtable();
    for (Enumeration e = models.elements(); e.hasMoreElements();) {
      Object m = e.nextElement();
      ids.put(m.getClass().getMethod("getID").invoke(m), m);
    }
    return ids.size();
  }

  @Test
  public void twoToursShowTheirPhotosUnlitUnderIdsOfTheirOwn() throws Exception {
    Log.getDumbInstance();
    ProjectController pc = ProjectController.getInstance();
    pc.closeProject();
    pc.mergeProject(new MasterModel(pc.getDataSource()));
    final Vector heard = new Vector();
    ProjectListener listener = new ProjectListener() {
      public void projectChanged(ProjectChangeEvent event) {
        heard.addElement(new Integer(event.getID()));
      }
    };
    pc.addProjectListener(listener);
    MasterModel project = pc.getProject();
    tour(project, "hall.jpg");
    // The tree and the 3D view are told of the new panorama.
    assertTrue(heard.contains(new Integer(ProjectChangeEvent.PROJECT_REPLACED)));
    tour(project, "garden.jpg");

    Vector materials = project.getMaterials().getMaterial();
    assertEquals(2, ids(materials));
    for (Enumeration e = materials.elements(); e.hasMoreElements();) {
      assertEquals(MaterialModel.LIGHT_NONE, ((MaterialModel) e.nextElement()).getLight());
    }
    assertEquals(2, ids(project.getObjects().getObject()));
    assertEquals(project.getViews().getView().size(), ids(project.getViews().getView()));
    // Each tour's initial script and the script of its photo
    assertEquals(4, ids(project.getScripts().getScript()));
  }
}
