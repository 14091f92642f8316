/*
 * Preview window with one button per project script, driven by a per-frame tick. A button click
 * only queues its script. tick starts the queued script when none is running, advances it by
 * elapsed wall-clock time, and stops it when its step reports that it is done. Button colors and
 * enabled states are updated on the Swing event thread, the enabled states lazily through a dirty
 * flag. While a script runs, the renderer is in script preview mode and the frame is disabled.
 */
package com.brivorio.master;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.ScriptsModel;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.ui.lightweight.KLwButton;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.LwBoxLayout;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;

/**
 *		Buttons for previewing the master model's scripts.
 */

 class PreviewView
implements
	ProjectListener
{

	private KLwFrame				frame;
	private ScriptModel				runningScript;
	/**
	 * Set by a button click and consumed by tick; a second click before the next tick replaces the
	 * first.
	 */
	private ScriptModel				queuedScript;
	private ScriptRuntime			runtime;
	private Vector					buttons = new Vector();
	private LwPanel					panel = new LwPanel();
	/**
	 * Playback multiplier, reset to 0 whenever the running script changes, so the next step
	 * recomputes it.
	 */
	private float					speed;
	/**
	 * Marks the buttons' enabled states as stale; tick refreshes them and clears the flag.
	 */
	private boolean					dirty;

	final static Color				BLUE = new Color(0x0000FF);
	final static Color				GREEN = new Color(0x00FF00);

	private static PreviewView		instance;

	class ScriptButton
	extends KLwButton
	implements LwActionListener
	{
		ScriptModel		script;

		ScriptButton(ScriptModel s) {
			super(s.getDesc());
			script = s;
			addActionListener(this);
		}

		public void actionPerformed(LwActionEvent event) {
			queuedScript = script;
		}

		void refreshEnabled() {
			setEnabled(script.testPreconditions());
		}

		/**
		 * The result picks the button color in highlightButtons: 1 gives blue, 2 gives green, and
		 * anything else gives the default.
		 */
		int getRuntimeState(ScriptRuntime runtime) {
			return script.isRuntime(runtime);
		}
	}

	private PreviewView() {
		frame = new KLwFrame(
			getClass(),
			new Rectangle(350, 0, 250, 175)
		);
		LwContainer			r = frame.getRoot();

		MainFrame.getInstance().makeChildDialogish(frame);
		r.setLwLayout(new LwBorderLayout());
		panel.setLwLayout(new LwBoxLayout(2));
		r.add(LwBorderLayout.CENTER, new LwScrollPan(panel, 2));
		frame.validate();
		frame.setVisible(false);
		frame.addKeyListener(ProjectController.getInstance().makeKeyListener());
		ProjectController.getInstance().addProjectListener(this);
	}

	private void setRunningScript(ScriptModel script) {
		speed = 0;
		runningScript = script;
		RendererView.getInstance().setScriptPreviewMode(
			runningScript != null
		);
		// The runnable reads runningScript when it runs, not when it is queued, so the frame
		// follows the latest value even if several calls arrive before the event thread gets to
		// it.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					if (runningScript != null) {
						frame.setEnabled(false);
						frame.getRoot().setBackground(new Color(0xEECCCC));
						frame.validate();
					}
					else {
						frame.setEnabled(true);
						frame.getRoot().setBackground(new Color(0xDDDDDD));
						frame.validate();
					}
				}
			}
		);
	}

	private void highlightButtons(ScriptRuntime newRuntime) {
		if (newRuntime == runtime) {
			return;
		}

		runtime = newRuntime;

		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					Enumeration			en = buttons.elements();
					ScriptButton		button;
					int					r;

					while (en.hasMoreElements()) {
						button = (ScriptButton) en.nextElement();
						r = button.getRuntimeState(runtime);

						if (r==1) {
							button.setBackground(BLUE);
						}
						else if (r==2) {
							button.setBackground(GREEN);
						}
						else {
							button.setBackground(KLwButton.bgColor);
						}
					}
					frame.validate();
				}
			}
		);
	}

//--------------------------------------------------------------------------
// static hooks

	public static PreviewView getInstance() {
		if (instance == null) {
			instance = new PreviewView();
		}
		return instance;
	}

	/**
	 * Does nothing until getInstance has created the view, so callers need not check for it.
	 */
	public static void tickInstance() {
		if (instance == null) {
			return;
		}
		instance.tick();
	}

	public static void stopRunning() {
		if (instance == null) {
			return;
		}
		instance.setRunningScript((ScriptModel) null);
	}

//--------------------------------------------------------------------------
//	per-frame playback

	long				lastTime = 0;

	public void tick() {
		ScriptModel			nextScript;
		long				now;
		float				dt; /* seconds */

		// Enabled states are refreshed here rather than in the event handler, once per tick
		// however many changes arrived.
		if (dirty) {
			updateButtonStates();
			dirty = false;
		}

		nextScript = queuedScript;

		if (runningScript == null && nextScript != null) {
			queuedScript = null;

			// The queued slot is cleared first, so a script that fails to prepare is dropped
			// rather than retried on every tick.
			if (nextScript.prepareToPlay()) {
					//	animation started
				setRunningScript(nextScript);
			}
		}

		now = System.currentTimeMillis();

		// No step is taken on the very first tick, since a lastTime of 0 means there is no earlier
		// timestamp. lastTime is still updated on idle ticks, so a newly started script's first dt
		// spans only one tick.
		if (lastTime != 0 && runningScript != null) {
			dt = 1.0e-3f * (now - lastTime);

			// Only right after a start, when speed is 0: speed becomes max(1, dt/2), so a dt of
			// 0.04 s gives 1, and later ticks leave it unchanged.
			if (speed < 1) {
				speed = Math.max(1.0F, 0.5F * dt);
			}

			// A true result means the script has finished, which clears the running script and
			// enables the frame again.
			if (runningScript.stepCurrent(dt * speed)) {
				setRunningScript((ScriptModel) null);
			}

			if (runningScript == null) {
				highlightButtons((ScriptRuntime) null);
			}
			else {
				highlightButtons(runningScript.getCurrentBefore());
			}
		}
		lastTime = now;
	}

//--------------------------------------------------------------------------

	public void makeVisible() {
		ScriptsView.getInstance().forceClose();
		frame.makeVisible();
		rebuildButtons();
	}

	public void forceClose() {
		frame.setVisible(false);
		setRunningScript((ScriptModel) null);
	}

	private void rebuildButtons() {
		MasterModel			master = ProjectController.getInstance()
										.getProject();
		if (master == null) {
			frame.setVisible(false);
			return;
		}
		panel.removeAll();
		buttons.removeAllElements();

		ScriptsModel		scripts = master.getScripts();
		ScriptButton		button;

		Enumeration			en = scripts.getScript().elements();

		while (en.hasMoreElements()) {
			ScriptModel		script = (ScriptModel) en.nextElement();

			button = new ScriptButton(script);
			panel.add(button);
			buttons.addElement(button);
		}
		dirty = true;
		frame.validate();
	}

	private void updateButtonStates() {
		Enumeration			en = buttons.elements();

		while (en.hasMoreElements()) {
			((ScriptButton) en.nextElement()).refreshEnabled();
		}
	}

//--------------------------------------------------------------------------
// project interface

	public void projectChanged(ProjectChangeEvent event) {
		// Events are ignored while the frame is hidden; makeVisible rebuilds the buttons anyway.
		if (!frame.isShowing()) {
			return;
		}
		int			id = event.getID();

		if (id == ProjectChangeEvent.PROJECT_REPLACED) {
			rebuildButtons();
		}
		else if (id == ProjectChangeEvent.CURRENT_STATE_CHANGED) {
			dirty = true;
		}
	}
}
