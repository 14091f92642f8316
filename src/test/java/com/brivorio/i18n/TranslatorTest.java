package com.brivorio.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.SequenceEditorPanel;

import org.junit.Test;

/**
 * Lookups that have no text fall back to the key; arguments go into their places in the texts of
 * the shipped bundle (com/brivorio/i18n/Translations.properties).
 */
public class TranslatorTest {

  @Test
  public void missingTextFallsBackToTheKeyFollowedByTheArguments() {
    assertFalse(Translator.getInstance().exists(TranslatorTest.class, "title"));
    assertEquals("title", Translator.get(TranslatorTest.class, "title"));
    assertEquals("noSuchText", Translator.get(null, "noSuchText"));
    assertEquals("msgError java.io.IOException: disk full",
        Translator.get(TranslatorTest.class, "msgError", "java.io.IOException: disk full"));
    assertEquals("logHeader 1.5 main", Translator.get(TranslatorTest.class, "logHeader", "1.5", "main"));
  }

  @Test
  public void argumentsReplaceTheirPlacesInTheText() {
    assertTrue(Translator.getInstance().exists(SequenceEditorPanel.class, "lblWpListLabelDescAndP"));
    assertEquals("Open at 0.5", Translator.get(SequenceEditorPanel.class, "lblWpListLabelDescAndP", "Open", "0.5"));
    // a place without an argument stays as it is
    assertEquals("Open at {1}", Translator.get(SequenceEditorPanel.class, "lblWpListLabelDescAndP", "Open"));
    // the scope is keyed by its simple name
    assertFalse(Translator.getInstance().exists(null, "lblWpListLabelDescAndP"));
  }
}
