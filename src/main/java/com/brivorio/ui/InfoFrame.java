/*
 * Shows one translated message in a single shared window. Each static set overload packs its zero
 * to four string arguments into an array and passes it, with a scope class and member key, to
 * setMessage on the lazily created instance. setMessage asks Translator for the text, replaces the
 * label's contents and repaints. KFrame stores the window's bounds and visibility.
 */
package com.brivorio.ui;

import com.brivorio.i18n.Translator;

import java.awt.Rectangle;

public class InfoFrame extends KFrame {
	WrappedTextArea messageLabel = new WrappedTextArea("");

	private static InfoFrame instance;

	private InfoFrame() {
		super(InfoFrame.class, new Rectangle(525, 600, 495, 83));
		getContentPane().add(messageLabel);
	}

	/**
	 * The first call builds the frame. KFrame's constructor shows it unless its stored show flag
	 * is "false", so the first set call can open the window.
	 */
	public static InfoFrame getInstance() {
		if (instance == null) {
			instance = new InfoFrame();
		}
		return instance;
	}

	public void setMessage(Class scope, String member, String[] args) {
		messageLabel.setText(Translator.getInstance().translate(scope, member, args));

		repaint();
	}

	public void setMessage(Class scope, String member) {
		messageLabel.setText(Translator.getInstance().translate(scope, member));

		repaint();
	}

	public static void set(Class scope, String member) {
		getInstance().setMessage(scope, member);
	}

	public static void set(Class scope, String member, String arg0) {
		getInstance().setMessage(scope, member, new String[] { arg0 });
	}

	public static void set(
		Class scope,
		String member,
		String arg0,
		String arg1) {
		getInstance().setMessage(scope, member, new String[] { arg0, arg1 });
	}

	public static void set(
		Class scope,
		String member,
		String arg0,
		String arg1,
		String arg2) {
		getInstance().setMessage(
			scope,
			member,
			new String[] { arg0, arg1, arg2 });
	}

	public static void set(
		Class scope,
		String member,
		String arg0,
		String arg1,
		String arg2,
		String arg3) {
		getInstance().setMessage(
			scope,
			member,
			new String[] { arg0, arg1, arg2, arg3 });
	}

}
