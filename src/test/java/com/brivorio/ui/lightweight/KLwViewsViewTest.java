/*
 * Checks the views strip with a MesonAdapter that has the cube project and was set up through
 * masterEditorSetup. Setting a view current selects it in the combo at child 1 of the strip; the
 * children at 2 and 4 open dialogs that ok confirms. History then holds an editView step and a
 * commit for each confirmed dialog.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.meson.MesonAdapter;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ViewModel;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwFocusManager;

/**
 * The views strip of the sequences window with the 3D view's MesonAdapter as its view handler:
 * a jump keeps the view in the jump box for edit, and a view added with OK joins the project.
 */
public class KLwViewsViewTest
{
    /** Presses OK on the dialog that opened last, the one holding the focus. */
    static void ok(LwDriver d)
    {
        // Walks up from the focus owner to the nearest enclosing KLwOptionPane; the assertion
        // fails when the focus lies outside any dialog.
        LwComponent c = LwFocusManager.manager.getFocusOwner();
        while (c != null && !(c instanceof KLwOptionPane))
            c = c.getLwParent();
        assertNotNull("no dialog open", c);
        d.click(KLwOptionPaneTest.button((KLwOptionPane)c, KLwOptionPane.OK_OPTION), 4, 4);
    }

    @Test
    public void aJumpedToViewIsEditedAndAnAddedViewJoinsTheProject() throws Exception
    {
        Log.getDumbInstance();
        MasterModel m = KLwScriptViewTest.read("/editor/cube/master.xml");
        MesonAdapter adapter = new MesonAdapter("KLwViewsViewTest");
        adapter.load("masterEditorSetup(^print=false;^resolution=-1)");
        adapter.setMasterModel(m);
        KLwScriptViewTest.History history = new KLwScriptViewTest.History();
        LwDriver d = new LwDriver(1000, 800);
        KLwViewsView v = new KLwViewsView(history, adapter);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, v);
        v.populate(m);

        ViewModel front = m.getViews().getView("front");
        front.setCurrent();
        assertSame(front, ((UserItemCombo)v.get(1)).getSelectedUserItem());
        // Child 2 edits the view chosen in the combo; after OK there is still one view, and front
        // is described as Front.
        d.click((LwComponent)v.get(2), 3, 3);
        ok(d);
        assertEquals(1, m.getViews().getView().size());
        assertEquals("Front", front.getDesc());

        // Child 4 adds a view; after OK it is the second one, described as Unnamed.
        d.click((LwComponent)v.get(4), 3, 3);
        ok(d);
        assertEquals(2, m.getViews().getView().size());
        assertEquals("Unnamed", ((ViewModel)m.getViews().getView().lastElement()).getDesc());
        assertEquals("[editView, commit, editView, commit]", history.steps.toString());
    }

    @Test
    public void theJumpedToViewStaysChosenWhenTheProjectIsShownAgain() throws Exception
    {
        Log.getDumbInstance();
        MasterModel m = KLwScriptViewTest.read("/editor/cube/master.xml");
        MesonAdapter adapter = new MesonAdapter("KLwViewsViewTest");
        adapter.load("masterEditorSetup(^print=false;^resolution=-1)");
        adapter.setMasterModel(m);
        LwDriver d = new LwDriver(1000, 800);
        KLwViewsView v = new KLwViewsView(new KLwScriptViewTest.History(), adapter);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, v);
        v.populate(m);

        ViewModel front = m.getViews().getView("front");
        front.setCurrent();
        // populate runs again after setCurrent; the combo must still hold front, and children 2
        // and 3 stay enabled.
        v.populate(m);
        assertSame(front, ((UserItemCombo)v.get(1)).getSelectedUserItem());
        assertTrue(((LwComponent)v.get(2)).isEnabled());
        assertTrue(((LwComponent)v.get(3)).isEnabled());
    }
}
