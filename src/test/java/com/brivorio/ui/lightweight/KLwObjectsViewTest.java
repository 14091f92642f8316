package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brivorio.master.DimensionListener;
import com.brivorio.master.meson.MesonAdapter;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.meson.Blackboard;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.tree.LwTree;

/**
 * The object tree of a project with its selection given to the 3D view, and the dialogs of the
 * compression defaults and of the dimensions changing the project.
 */
public class KLwObjectsViewTest
{
    /** The 3D view, as far as the objects view uses it; no UI script is loaded (ui.txt here). */
    static class View3D extends MesonAdapter
    {
        Vector selections = new Vector();

        View3D()
        {
            super("KLwObjectsViewTest", KLwObjectsViewTest.class);
        }

        public void setSelectedObjects(Vector ids)
        {
            selections.addElement(ids.toString());
            super.setSelectedObjects(ids);
        }
    }

    /** The first component of the type under c, depth first; a button by its label. */
    static LwComponent find(LwContainer c, Class type, String label)
    {
        for (int i = 0; i < c.count(); i++) {
            LwComponent k = (LwComponent)c.get(i);
            if (type.isInstance(k) && (label == null || label.equals(((LwLabel)((LwContainer)k).get(0)).getText())))
                return k;
            if (k instanceof LwContainer && find((LwContainer)k, type, label) != null)
                return find((LwContainer)k, type, label);
        }
        return null;
    }

    @Test
    public void theTreeListsTheObjectsAndGivesItsSelectionToThe3DView() throws Exception
    {
        MasterModel m = KLwScriptViewTest.read("/model/objects.xml");
        LwDriver d = new LwDriver(300, 300);
        KLwObjectsView v = new KLwObjectsView(new KLwScriptViewTest.History(), null, null);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        // The 3D view as the editor sets it up: one object selected, shown by the tree, not tinted.
        View3D view = new View3D();
        view.setSelectMode(false, true);
        view.setMasterModel(m);
        Blackboard.getInstance("KLwObjectsViewTest").invoke("MasterEditor.showSelected", "true");
        v.setMesonAdapter(view);
        v.populate(m);

        // Rows: the project, Box, Box's private Handle, Loft.
        d.host.validate();
        LwTree tree = (LwTree)find(v, LwTree.class, null);
        int row = tree.getPreferredSize().height / 4;
        d.click(tree, 40, 2 * row + row / 2);
        assertEquals("handle", v.getSelectedObject().getID());
        d.click(tree, 40, 3 * row + row / 2);
        assertEquals("loft", v.getSelectedObject().getID());
        assertNull(m.getObjects().getRuntime("loft").filter);

        // A pick in the 3D view selects in the tree.
        v.select("box");
        v.select(null);
        assertEquals("[[], [handle], [loft], [box], []]", view.selections.toString());
    }

    @Test
    public void compressionDefaultsAndDimensionsAreSetInTheProject() throws Exception
    {
        MasterModel m = KLwScriptViewTest.read("/model/objects.xml");
        KLwOptionPane.setBg(new LwImgRender(null, 2));
        LwDriver d = new LwDriver(500, 400);
        KLwScriptViewTest.History history = new KLwScriptViewTest.History();
        final Vector heard = new Vector();
        KLwObjectsView v = new KLwObjectsView(history, null, new DimensionListener() {
            public void dimensionsChanged(float millimeter, boolean metric)
            {
                heard.addElement(millimeter + " " + metric);
            }
        });
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        v.populate(m);

        // The project's defaults are the standard preset; moved off a preset, the settings are
        // custom; the smallest preset sets them all.
        v.editCompressionDefaults();
        assertEquals(2, v.presetCombo.getSelectedIndex());
        v.autoRescaleSlider.setValue(85);
        assertEquals(0, v.presetCombo.getSelectedIndex());
        v.presetCombo.select(4);
        assertEquals(60, v.waveletQualitySlider.getValue());
        d.click(find(v.optionPane, KLwButton.class, KLwOptionPane.OK_OPTION), 4, 4);
        ImagesModel images = m.getImages();
        assertEquals(60f, images.getDefaultQualityWavelet(), 0f);
        assertFalse(images.getDefaultUseLossless());
        assertEquals(80f, images.getDefaultQualityLossless(), 0f);
        assertEquals(70f, images.getDefaultQualityAutoRescale(), 0f);

        // The scene's largest extent is 26 cm: a unit is that length over the extent in units.
        float[] minmax = m.getSceneRuntime().getCurrentMinMax();
        float extent = Math.max(minmax[3] - minmax[0], Math.max(minmax[4] - minmax[1], minmax[5] - minmax[2]));
        v.editDimensions();
        v.sizeField.setText("26");
        v.unitsCombo.select(1);
        d.click(find(v.optionPane, KLwButton.class, KLwOptionPane.OK_OPTION), 4, 4);
        assertEquals(260 / extent, m.getObjects().getMillimeter(), 1e-4);
        assertEquals(260 / extent + " true", heard.firstElement());

        assertEquals("[editCompressionDefaults, commit, editDimensions, commit]", history.steps.toString());
    }

    @Test
    public void aSizeThatIsNoNumberChangesNothingAndIsWarnedOf() throws Exception
    {
        MasterModel m = KLwScriptViewTest.read("/model/objects.xml");
        KLwOptionPane.setBg(new LwImgRender(null, 2));
        LwDriver d = new LwDriver(500, 400);
        KLwScriptViewTest.History history = new KLwScriptViewTest.History();
        KLwObjectsView v = new KLwObjectsView(history, null, null);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        v.populate(m);
        double millimeter = m.getObjects().getMillimeter();

        v.editDimensions();
        v.sizeField.setText("26 cm");
        d.click(find(v.optionPane, KLwButton.class, KLwOptionPane.OK_OPTION), 4, 4);
        assertEquals(millimeter, m.getObjects().getMillimeter(), 0f);
        assertEquals("[]", history.steps.toString());

        // The warning is open at the top of the desktop, its caption in the active colour.
        BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        d.host.paint(img.getGraphics());
        assertEquals(KLwOptionPane.activeCaptionColor.getRGB(), img.getRGB(250, 5));
    }
}
