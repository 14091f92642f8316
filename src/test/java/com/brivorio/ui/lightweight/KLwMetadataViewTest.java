package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;

import com.brivorio.master.model.MasterModel;
import com.brivorio.serialize.RDFElement;

import java.awt.event.KeyEvent;
import java.util.Enumeration;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.grid.LwTreeGrid;

/**
 * The metadata window's view on a project's Dublin Core title and creator: the rows show in the
 * grid, and an element inserted under the creator gets its row, where its value is typed.
 */
public class KLwMetadataViewTest
{
    @Test
    public void anInsertedElementShowsInTheGridAndTakesItsValue() throws Exception
    {
        MasterModel m = KLwScriptViewTest.read("/model/house/master.xml");
        LwDriver d = new LwDriver(600, 400);
        KLwMetadataView v = new KLwMetadataView(new KLwScriptViewTest.History());
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        v.populateTree(m);

        // The creator's row selected, "insert sub" asks for the name of the new element.
        LwTreeGrid grid = (LwTreeGrid)((LwContainer)((LwContainer)v.get(0)).get(0)).get(0);
        grid.getPosController().setOffset(2);
        d.click((LwComponent)((LwContainer)v.get(1)).get(1), 3, 3);
        d.type("note");
        KLwViewsViewTest.ok(d);
        d.type("Hi");
        d.key(KeyEvent.VK_ENTER, '\n', 0);

        Enumeration e = m.getMetadata().getDescription().elements();
        e.nextElement();
        RDFElement note = (RDFElement)((RDFElement)e.nextElement()).elements().nextElement();
        assertEquals("note", note.getElement());
        assertEquals("Hi", note.getCData());
    }
}
