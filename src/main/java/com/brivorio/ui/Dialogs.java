package com.brivorio.ui;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**************************************************************************
** Message, question and input dialogs of the program. They take no parent:
** each is shown over JOptionPane.getRootFrame(), which KFrame keeps set to
** the last activated frame. The option pane that is showing is kept, so
** changeCurrentOption can answer it from inside its message (a thumbnail
** chosen in the photo chooser closes the dialog as if Open was pressed).
*/
public class Dialogs
{
	/** The option pane showing now, or null. */
	static JOptionPane currentPane = null;

	public static void showMessageDialog(Object message, String title, int messageType)
	{
		show(new JOptionPane(message, messageType), title);
	}

	public static int showConfirmDialog(Object message, String title, int optionType, int messageType)
	{
		return showOptionDialog(message, title, optionType, messageType, null, null, null);
	}

	/**
	 * Returns the index of the chosen option, or the option value itself
	 * (YES_OPTION, ...) when options is null; CLOSED_OPTION if the dialog was
	 * closed.
	 */
	public static int showOptionDialog(Object message, String title, int optionType, int messageType,
		Icon icon, Object[] options, Object initialValue)
	{
		JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
		show(pane, title);
		return answer(pane);
	}

	/**
	 * Returns the value typed or selected, or null if the dialog was cancelled.
	 */
	public static Object showInputDialog(Object message, String title, int messageType, Icon icon,
		Object[] selectionValues, Object initialSelectionValue)
	{
		JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, icon);
		pane.setWantsInput(true);
		pane.setSelectionValues(selectionValues);
		pane.setInitialSelectionValue(initialSelectionValue);
		show(pane, title);
		Object value = pane.getInputValue();
		return value == JOptionPane.UNINITIALIZED_VALUE ? null : value;
	}

	public static String showInputDialog(String message, String title, String initialValue)
	{
		return (String)showInputDialog(message, title, JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
	}

	/**
	 * Closes the option dialog showing now as if option had been chosen. It
	 * does nothing when no dialog is showing.
	 */
	public static void changeCurrentOption(int option)
	{
		JOptionPane pane = currentPane;
		if (pane == null) return;
		Object[] options = pane.getOptions();
		pane.setValue(options == null ? (Object)new Integer(option) : options[option]);
	}

	/**
	 * The answer of a pane whose dialog has closed, as JOptionPane gives it.
	 */
	static int answer(JOptionPane pane)
	{
		Object value = pane.getValue();
		Object[] options = pane.getOptions();
		if (value == null) return JOptionPane.CLOSED_OPTION;
		if (options == null)
			return value instanceof Integer ? ((Integer)value).intValue() : JOptionPane.CLOSED_OPTION;
		for (int i = 0; i < options.length; i++)
			if (options[i].equals(value)) return i;
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Shows pane in a modal dialog over the root frame and keeps it as the
	 * current pane until the dialog closes.
	 */
	private static void show(JOptionPane pane, String title)
	{
		JDialog dialog = pane.createDialog(JOptionPane.getRootFrame(), title);
		pane.selectInitialValue();
		JOptionPane previous = currentPane;
		currentPane = pane;
		try { dialog.setVisible(true); }
		finally
		{
			currentPane = previous;
			dialog.dispose();
		}
	}
}
