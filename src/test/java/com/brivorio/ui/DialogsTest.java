package com.brivorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dialogs keeps the option pane it shows over JOptionPane's root frame; a thumbnail chosen in the
 * photo chooser answers that pane. Headless, so the pane is made current here instead of shown.
 */
public class DialogsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void noPane() {
    Dialogs.currentPane = null;
  }

  @Test
  public void chosenThumbnailAnswersTheShowingChooserWithOpen() throws Exception {
    PhotoFileChooser chooser = new PhotoFileChooser(tmp.getRoot().getPath());
    File photo = tmp.newFile("photo.jpg");
    Object[] options = {"open", "cancel"};
    JOptionPane pane = new JOptionPane("photos", JOptionPane.PLAIN_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, options, options[1]);
    Dialogs.currentPane = pane;

    new ThumbnailButton(chooser, photo, photo).setSelected(true);

    assertEquals(0, Dialogs.answer(pane));
    assertSame(photo, chooser.getSelectedFile());
  }

  @Test
  public void answerIsTheOptionValueWithoutOptionsAndClosedWithoutValue() {
    JOptionPane pane = new JOptionPane("File Exists.  Overwrite?", JOptionPane.WARNING_MESSAGE,
        JOptionPane.YES_NO_CANCEL_OPTION);
    Dialogs.currentPane = pane;
    Dialogs.changeCurrentOption(JOptionPane.NO_OPTION);
    assertEquals(JOptionPane.NO_OPTION, Dialogs.answer(pane));

    pane.setValue(null);
    assertEquals(JOptionPane.CLOSED_OPTION, Dialogs.answer(pane));
  }
}
