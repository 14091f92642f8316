package com.brivorio.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.MainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.junit.Test;

/**
 * The shipped bundle holds a text for every key the code looks up: the keys the sources pass as
 * literals, and the main window's, whose keys its menu and tool bar builders hand on.
 */
public class TranslationsTest {

  private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.brivorio.i18n.Translations");

  /** A lookup: Translator.get, translate and exists, and Log.shout and say, up to the scope. */
  private static final Pattern CALL =
      Pattern.compile("(Translator\\s*\\.\\s*get|\\.translate|\\.exists|Log\\s*\\.\\s*(shout|say))\\s*\\(\\s*");

  /** The scopes a literal key is looked up under: X.class, getClass(), null, a class loaded by name. */
  private static final Pattern SCOPE = Pattern.compile("(?:(\\w+)\\.class|(?:this\\.)?getClass\\(\\)"
      + "|(?:\\(Class\\)\\s*)?null|[^,]*(?:loadClass|classForName)\\(\"[\\w.]*?(\\w+)\"\\)[^,]*)\\s*,\\s*");

  private static final Pattern CLASS = Pattern.compile("\\bclass\\s+([\\w$]+)");

  private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"");

  @Test
  public void everyKeyTheSourcesPassAsALiteralHasAText() throws IOException {
    Vector missing = new Vector();
    File[] parts = new File(System.getProperty("basedir", ".")).listFiles();
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].getName().matches("0\\d\\d_.*")) {
        scan(new File(parts[i], "src/main/java"), missing);
      }
    }
    assertTrue("no text for " + missing, missing.isEmpty());
  }

  private void scan(File dir, Vector missing) throws IOException {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        scan(files[i], missing);
      } else if (files[i].getName().endsWith(".java")) {
        check(files[i], missing);
      }
    }
  }

  /**
   * A key under X.class is looked up as X, or Outer$X for a class nested in the file; under
   * getClass() as the class the call stands in; under null as the key alone.
   */
  private void check(File file, Vector missing) throws IOException {
    String source = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    String code = blank(source);
    Vector calls = new Vector();
    for (Matcher m = CALL.matcher(code); m.find();) {
      calls.addElement(new int[] { m.start(), m.end() });
    }
    String[] around = new String[calls.size()];
    Hashtable names = new Hashtable();
    Vector open = new Vector();
    int c = 0;
    int statement = 0;
    for (int i = 0; i < code.length(); i++) {
      for (; c < around.length && ((int[]) calls.elementAt(c))[0] == i; c++) {
        around[c] = joined(open);
      }
      char ch = code.charAt(i);
      if (ch == '{') {
        Matcher decl = CLASS.matcher(code.substring(statement, i));
        String declared = decl.find() ? decl.group(1) : "";
        open.addElement(declared);
        if (!declared.equals("")) {
          names.put(declared, joined(open));
        }
      } else if (ch == '}') {
        open.removeElementAt(open.size() - 1);
      }
      if (ch == ';' || ch == '{' || ch == '}') {
        statement = i + 1;
      }
    }
    for (c = 0; c < around.length; c++) {
      Matcher scope = SCOPE.matcher(source).region(((int[]) calls.elementAt(c))[1], source.length());
      if (!scope.lookingAt()) {
        continue;
      }
      String name = scope.group(1) != null ? (names.containsKey(scope.group(1)) ? (String) names.get(scope.group(1)) : scope.group(1))
          : scope.group(2) != null ? scope.group(2) : scope.group().indexOf("null") >= 0 ? null : around[c];
      // the key argument runs to the next comma or parenthesis outside brackets
      int to = scope.end();
      for (int depth = 0; depth > 0 || ",)".indexOf(code.charAt(to)) < 0; to++) {
        depth += "([{".indexOf(code.charAt(to)) >= 0 ? 1 : ")]}".indexOf(code.charAt(to)) >= 0 ? -1 : 0;
      }
      if (code.substring(scope.end(), to).indexOf('+') < 0) {
        for (Matcher key = LITERAL.matcher(source.substring(scope.end(), to)); key.find();) {
          String k = (name == null ? "" : name + ".") + key.group(1);
          if (!TEXTS.containsKey(k)) {
            missing.addElement(k + " (" + file.getName() + ")");
          }
        }
      }
    }
  }

  private static String joined(Vector open) {
    String name = "";
    for (int i = 0; i < open.size(); i++) {
      if (!open.elementAt(i).equals("")) {
        name += (name.equals("") ? "" : "$") + open.elementAt(i);
      }
    }
    return name;
  }

  /** The source with its comments and the insides of its literals blanked, at the same places. */
  private static String blank(String s) {
    StringBuffer b = new StringBuffer(s);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int from = i;
      int to;
      if (s.startsWith("//", i)) {
        to = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
      } else if (s.startsWith("/*", i)) {
        to = s.indexOf("*/", i) + 2;
      } else if (c == '"' || c == '\'') {
        for (from = to = i + 1; s.charAt(to) != c; to += s.charAt(to) == '\\' ? 2 : 1) {
        }
      } else {
        continue;
      }
      for (int j = from; j < to; j++) {
        if (s.charAt(j) != '\n') {
          b.setCharAt(j, ' ');
        }
      }
      i = from > i ? to : to - 1;
    }
    return b.toString();
  }

  /** Menus, items and tool bar tips of the main window (needs a display, e.g. xvfb-run). */
  @Test
  public void mainWindowReadsAsTheBundleSays() {
    Log.getDumbInstance();
    MainFrame frame = MainFrame.getInstance() != null ? MainFrame.getInstance() : new MainFrame();
    JMenuBar bar = frame.getJMenuBar();
    String[] menus = { "file", "edit", "insert", "view", "window", "help" };
    for (int i = 0; i < menus.length; i++) {
      JMenu menu = bar.getMenu(i);
      assertEquals(TEXTS.getString("MainFrame." + menus[i]), menu.getText());
      for (int j = 0; j < menu.getItemCount(); j++) {
        JMenuItem item = menu.getItem(j);
        if (item != null) {
          assertEquals(TEXTS.getString("MainFrame." + item.getActionCommand()), item.getText());
        }
      }
    }
    assertEquals("File", bar.getMenu(0).getText());
    Component[] tools = ((JToolBar) ((BorderLayout) frame.getContentPane().getLayout())
        .getLayoutComponent(BorderLayout.NORTH)).getComponents();
    for (int i = 0; i < tools.length; i++) {
      if (tools[i] instanceof AbstractButton) {
        AbstractButton tool = (AbstractButton) tools[i];
        assertEquals(TEXTS.getString("MainFrame." + tool.getActionCommand()), tool.getToolTipText());
      }
    }
  }
}
