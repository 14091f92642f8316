package com.brivorio.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts the user sees. A text is found in the bundle com.brivorio.i18n.Translations
 * under the simple name of its scope class and its key ("LogViewer.title"), or under the key alone
 * when the scope is null (the common texts: ok, cancel, yes, no, ...). The scope is keyed by its
 * simple name, so a class loaded under an older package name still finds its texts.
 * <p>
 * Where no bundle or no entry exists, the key itself is the text, followed by the arguments, so
 * that nothing passed in is lost. Arguments replace {0}, {1}, ... in order.
 */
public class Translator {
	/**
	 * Prefix of branded resources, e.g. "strata" for strataA_icon16.gif. KFrame compares it with
	 * the literal "" to tell an unbranded start.
	 */
	public static String branding = "";

	private static Translator instance;

	private ResourceBundle bundle;

	private Translator() {
		try {
			bundle = ResourceBundle.getBundle("com.brivorio.i18n.Translations");
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public static synchronized Translator getInstance() {
		if (instance == null) {
			instance = new Translator();
		}
		return instance;
	}

	/**
	 * Returns true if a text is written for member under scope.
	 */
	public boolean exists(Class scope, String member) {
		return lookup(scope, member) != null;
	}

	public String translate(Class scope, String member) {
		return translate(scope, member, null);
	}

	/**
	 * Returns the text of member under scope with args in place of {0}, {1}, ...
	 */
	public String translate(Class scope, String member, String[] args) {
		String text = lookup(scope, member);
		int count = args == null ? 0 : args.length;
		if (text == null) {
			text = member;
			for (int i = 0; i < count; i++) {
				text += " {" + i + "}";
			}
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf('{', pos);
			int close = open < 0 ? -1 : text.indexOf('}', open);
			if (close < 0) {
				break;
			}
			sb.append(text.substring(pos, open));
			int index = -1;
			try {
				index = Integer.parseInt(text.substring(open + 1, close));
			} catch (NumberFormatException e) {
			}
			if (index >= 0 && index < count) {
				sb.append(args[index]);
			} else {
				sb.append(text.substring(open, close + 1));
			}
			pos = close + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	private String lookup(Class scope, String member) {
		if (bundle == null) {
			return null;
		}
		String key = member;
		if (scope != null) {
			String name = scope.getName();
			key = name.substring(name.lastIndexOf('.') + 1) + "." + member;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String get(Class scope, String member) {
		return getInstance().translate(scope, member, null);
	}

	public static String get(Class scope, String member, String arg0) {
		return getInstance().translate(scope, member, new String[] { arg0 });
	}

	public static String get(Class scope, String member, String arg0, String arg1) {
		return getInstance().translate(scope, member, new String[] { arg0, arg1 });
	}

	public static String get(Class scope, String member, String arg0, String arg1, String arg2) {
		return getInstance().translate(scope, member, new String[] { arg0, arg1, arg2 });
	}
}
