/*
 * Runs a singleton window that holds a lightweight scripts panel for viewing and editing the
 * project's scripts against the renderer. The constructor takes the view factory, the lighting
 * editor and the VCR state listener from RendererView. It then registers itself for VCR commands,
 * captures and sequence edits, so the renderer singleton is built first if it does not exist yet.
 * Renderer ticks arrive through tickInstance and advance the panel by the elapsed time. Edits are
 * bracketed by saveState and commitChange, which take an undo snapshot and fire SCRIPT_CHANGED.
 * Most incoming events are ignored while the frame is hidden.
 */
package com.brivorio.master;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.BookmarkModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.ui.Dialogs;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwScriptView;
import com.brivorio.ui.lightweight.KLwScriptsView;
import com.brivorio.ui.lightweight.Undoable;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwContainer;

class ScriptsView implements ProjectListener,Undoable,VcrCommandListener,CaptureListener,SequenceEditListener {
    private KLwFrame frame;
    private KLwScriptsView scriptsPanel;

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static ScriptsView instance;

    /**
     * Zero means no tick has been seen yet, so the first tick only records the time.
     */
    long lastTickTime=0;

    private ScriptsView() {
        // Closing the window is routed to windowClosing, which reports the stopped VCR state.
        frame = new KLwFrame(getClass(), new Rectangle(0,375,1200,310)) {
            public void windowClosing(WindowEvent ev) {
                ScriptsView.this.windowClosing();
            }
        };
        LwContainer root = frame.getRoot();

        MainFrame.getInstance().makeChildDialogish(frame);
        root.setLwLayout(new LwBorderLayout());

        scriptsPanel = new KLwScriptsView(this,RendererView.getInstance().getViewFactory(),RendererView.getInstance().getLightingEditor());
        scriptsPanel.setEditable(true);
        scriptsPanel.setEditAdvanced(true);
        scriptsPanel.getScriptView().addVCRStateListener(RendererView.getInstance().getVCRStateListener());
        RendererView.getInstance().addVCRCommandListener(this);
        RendererView.getInstance().addCaptureListener(this);
        RendererView.getInstance().addSequenceEditListener(this);

        root.add(LwBorderLayout.CENTER,scriptsPanel);
        frame.validate();

        // track keystrokes
        frame.addKeyListener(ProjectController.getInstance().makeKeyListener());

        ProjectController.getInstance().addProjectListener(this);
        // With no open project, populateScripts hides the frame.
        populateScripts();
    }

    public static synchronized ScriptsView getInstance() {
        if(instance==null)
            instance = new ScriptsView();
        return instance;
    }

    /**
     * Ticks never create the view; they are ignored until getInstance has run.
     */
    public static void tickInstance() {
        if(instance==null)
            return;
        instance.tick();
    }

    /**
     * Returns false before the view exists.
     */
    public static boolean isActive() {
        if(instance == null)
            return false;
        return instance.frame.isShowing();
    }

    /**
     * For example, ticks at 1000 ms and 1040 ms step the panel by 0.04 s. The time is recorded
     * even while hidden, so time spent hidden is never stepped later.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        if(lastTickTime!=0 && frame.isShowing()) {
            scriptsPanel.step(0.001f*(now-lastTickTime));
        }
        lastTickTime = now;
    }

    /**
     * Duration -1 with zero time and rate is sent whenever the window closes.
     */
    public void windowClosing() {
        RendererView.getInstance().getVCRStateListener().vcrStateChange(-1f,0f,0f);
    }

    /**
     * Forces the preview window closed before this window is shown.
     */
    public void makeVisible() {
        PreviewView.getInstance().forceClose();
        frame.makeVisible();
        populateScripts();
    }

    /**
     * Sends the same stopped VCR state as a user close, then hides the frame.
     */
    public void forceClose() {
        windowClosing();
        frame.setVisible(false);
    }

    public void showAll() {
        scriptsPanel.setEdit(null);
        makeVisible();
    }

    public void insertNew() {
        MasterModel master = ProjectController.getInstance().getProject();
        if(master==null)
            return;

        // Create a script from the current state.
        ScriptModel scr = master.getScripts().generateNew(false);
        scr.setBuiltIn(true);

        // show it in edit mode.
        scriptsPanel.setEdit(scr.getID());
        makeVisible();
    }

    public void insertBookmark() {
        MasterModel master = ProjectController.getInstance().getProject();
        if(master==null)
            return;

        ScriptModel s = scriptsPanel.getCurrentScript();
        if(s==null)
            return;
        // Requires an open project and a current script. A cancelled or empty description creates
        // no bookmark.
        String desc = (String)Dialogs.showInputDialog(
            Translator.get(getClass(),"bookmarkMsg"),
            Translator.get(getClass(),"bookmarkTitle"),
            JOptionPane.QUESTION_MESSAGE,
            null,
            (Object[])null,
            "");
        if(desc==null || desc.equals(""))
            return;
        BookmarkModel b = master.getBookmarks().createBookmark(desc,s);
        // The bookmark's view comes from the renderer's view factory.
        b.setView(RendererView.getInstance().getViewFactory().createView(b,false));
    }

    /**
     * Deletes the script chosen in the scripts view, undoably; only while the window shows, as a
     * hidden one may still hold another project's scripts.
     */
    public void deleteScript() {
        MasterModel master = ProjectController.getInstance().getProject();
        ScriptModel s = scriptsPanel.getCurrentScript();
        if(master==null || s==null || !frame.isShowing())
            return;
        // The snapshot is taken before the delete, so undo restores the script. Repopulating
        // follows the change event, and the edit selection is cleared last.
        saveState("deleteScript");
        master.getScripts().delete(s);
        commitChange();
        populateScripts();
        scriptsPanel.setEdit(null);
    }

    private void populateScripts() {
        MasterModel master = ProjectController.getInstance().getProject();
        if(master==null) {
            frame.setVisible(false);
            return;
        }
        scriptsPanel.populate(master);
        // Deleting and partially keying the camera are enabled again after each populate.
        scriptsPanel.setAllowDeleteCamera(true);
        scriptsPanel.setAllowPartialCamera(true);
    }

    /**
     * Auto-keys the camera only while the window is showing.
     */
    public void doCapture() {
        if(!frame.isShowing())
            return;
        scriptsPanel.getScriptView().autoKeyCamera();
    }

    public void vcrCommand(String cmd) {
        if(!frame.isShowing())
            return;
        scriptsPanel.getScriptView().vcrCommand(cmd);
    }

    public void vcrShuttle(float toTime) {
        if(!frame.isShowing())
            return;
        scriptsPanel.getScriptView().vcrShuttle(toTime);
    }

    public void sequenceEdited(String seqID,boolean noAutoKeyOverride) {
        // Auto-keys the edited sequence only in key mode with auto-key on, and only when the
        // caller has not set noAutoKeyOverride.
        if(isKeyModeActive() && isAutoKey() && !noAutoKeyOverride) {
            scriptsPanel.getScriptView().autoKey(seqID);
        }
    }

    public boolean isKeyModeActive() {
        // Always false while the window is hidden, whatever the panel's mode.
        return frame.isShowing() && scriptsPanel.getScriptView().isKeyModeActive();
    }

    public boolean isAutoKey() {
        return scriptsPanel.getScriptView().isAutoKey();
    }

    public void handleReset() {
        if(!frame.isShowing())
            return;
        scriptsPanel.getScriptView().refreshView();
    }
    
    public void saveState(String desc) {
    	// desc is a key translated against KLwScriptView, for example "deleteScript".
    	ProjectController.getInstance().saveForUndoTranslated(Translator.get(KLwScriptView.class,desc),false);
    }
    public void commitChange() {
    	// RendererView.projectChanged ignores SCRIPT_CHANGED, so script edits do not reload the
    	// scene.
    	ProjectController.getInstance().fireProjectChanged(ProjectChangeEvent.SCRIPT_CHANGED);
    }
    public void undo() {
        ProjectController.getInstance().undo();
    }

    public void projectChanged(ProjectChangeEvent d) {
        if(!frame.isShowing())
            return;
        int id = d.getID();
        // Repopulates only when the whole project was replaced, and only while the window is
        // showing.
        if(id==ProjectChangeEvent.PROJECT_REPLACED) {
            populateScripts();
        }
    }
}
