package com.brivorio.serialize;

import com.brivorio.diag.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Stack;

/** Class that manages a stack of version snapshots that can
  * be used for undo operations.
  */

public class UndoController
{
	/** Stack of snapshots to undo */
	private Stack undoStack = new Stack();

	/** Stack of snapshots to redo */
	private Stack redoStack = new Stack();

	/** Flag that prevents saveState while we are restoring
	  * snapshot
	  */
	private boolean restoring;

	/** Instance that can take snapshots */
	private UndoableProjectController projectController;

	public UndoController(UndoableProjectController projectController)
		{
		this.projectController = projectController;
		}

	public void saveState(String desc, boolean treatAsSeries)
		{
		if (restoring)
			{
			// Ignore state changes caused by restoring a snapshot.
			return;
			}

		// A new snapshot is taken unless treatAsSeries is set and the top snapshot has the same
		// description and was touched recently. In that case consecutive edits merge into one undo
		// step.
		if (!treatAsSeries ||
		        undoStack.isEmpty() ||
		        !((Snapshot) undoStack.peek()).checkSeries(desc))
			{
			Snapshot snap = new Snapshot(desc);

			if (snap.state != null)
				{
				undoStack.push(snap);
				}
			}

		// Any saveState invalidates the redo stack
		redoStack = new Stack();
		}

	/** Turn off series checking for undoable changes; thus,
	  * any subsequent change will always save state.
	  */
	public void endSeries()
		{
		if (restoring)
			{
			return;
			}

		if (!undoStack.isEmpty())
			{
			((Snapshot) undoStack.peek()).endSeries();
			}
		}

	/**
	 * Discards all undo and redo history. The project itself is unchanged.
	 */
	public void flush()
		{
		undoStack = new Stack();
		redoStack = new Stack();
		}

	/** Undo to previous version and remember current as a
	  * redo version.
	  */
	public void undo()
		{
		if (restoring)
			{
			return;
			}

		if (undoStack.empty())
			{
			return;
			}

		Snapshot s = (Snapshot) undoStack.pop();

		// The current state is captured before restoring so redo can return to it. It keeps the
		// undone step's description.
		redoStack.push(new Snapshot(s.getDescription()));
		s.restore();
		}

	/** Redo to next version and remember current as an undo
	  * version.
	  */
	public void redo()
		{
		if (restoring)
			{
			return;
			}

		if (redoStack.empty())
			{
			return;
			}

		Snapshot s = (Snapshot) redoStack.pop();

		// Mirrors undo: the current state goes on the undo stack before the redo snapshot is
		// applied.
		undoStack.push(new Snapshot(s.getDescription()));
		s.restore();
		}

	public String undoDescription()
		{
		if (undoStack.empty())
			{
			return null;
			}

		return ((Snapshot) undoStack.peek()).getDescription();
		}

	public String redoDescription()
		{
		if (redoStack.empty())
			{
			return null;
			}

		return ((Snapshot) redoStack.peek()).getDescription();
		}

	/** Snapshot of a particular state of the project that can
	  * be restored later.
	  */

	private class Snapshot
	{
		private String description;
		private byte[] state;
		private long   timestamp;
		private boolean seriesEnded;

		public Snapshot(String desc)
			{
			description = desc;
			timestamp = System.currentTimeMillis();

			try
				{
				ByteArrayOutputStream str = new ByteArrayOutputStream();

				projectController.serialize(str);
				state = str.toByteArray();
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				Log.shout(UndoController.class, "error", ex);
				// A failed serialization leaves both state and description null.
				description = null;
				}
			}

		public String getDescription()
			{
			return description;
			}

		public boolean checkSeries(String withDesc)
			{
			if (seriesEnded || description == null || !description.equals(withDesc))
				{
				return false;
				}

			long now = System.currentTimeMillis();

			// The window slides because each merge resets timestamp. A series continues while
			// edits come less than 2000 ms apart; for example, edits at 0, 1500 and 3000 ms all
			// merge.
			if (timestamp + 2000 > now)
				{
				timestamp = now;
				return true;
				}
			else
				{
				return false;
				}
			}

		public void endSeries()
			{
			seriesEnded = true;
			}

		/** Restore the project state saved in this snapshot. */
		public void restore()
			{
			// While deserialize runs, this flag makes saveState, endSeries, undo and redo return
			// at once. The finally block clears it even after a failure.
			restoring = true;

			try
				{
				projectController.deserialize(new ByteArrayInputStream(state));
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				Log.shout(UndoController.class, "error", ex);
				}
			finally
				{
				restoring = false;
				}
			}
	}
}
