package com.brivorio.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lookups that have no text fall back to the key; arguments go into their places. The test
 * bundle (src/test/resources/com/brivorio/i18n/Translations.properties) holds one text.
 */
public class TranslatorTest {

  @Test
  public void missingTextFallsBackToTheKeyFollowedByTheArguments() {
    assertFalse(Translator.getInstance().exists(TranslatorTest.class, "title"));
    assertEquals("title", Translator.get(TranslatorTest.class, "title"));
    assertEquals("licenseTtl", Translator.get(null, "licenseTtl"));
    assertEquals("msgError java.io.IOException: disk full",
        Translator.get(TranslatorTest.class, "msgError", "java.io.IOException: disk full"));
    assertEquals("logHeader 1.5 main", Translator.get(TranslatorTest.class, "logHeader", "1.5", "main"));
  }

  @Test
  public void argumentsReplaceTheirPlacesInTheText() {
    assertTrue(Translator.getInstance().exists(TranslatorTest.class, "swapped"));
    assertEquals("second b, first a, unknown {2}",
        Translator.get(TranslatorTest.class, "swapped", "a", "b"));
    // the scope is keyed by its simple name
    assertFalse(Translator.getInstance().exists(null, "swapped"));
  }
}
