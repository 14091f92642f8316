package com.brivorio.meson.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brivorio.meson.Blackboard;

import java.awt.Panel;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * search.txt with MesonSearch: the words typed in the search window are scored against the word
 * list, and Enter reports the hits to the script, the best first.
 */
public class SearchTest {

  /** What typing the words does (parseInput, refreshResults), then Enter (rerun) */
  static String search(MesonSearch s, String[] words) throws Exception {
    s.words.clear();
    for (int i = 0; i < words.length; i++) s.words.add(words[i]);
    s.partialWord = false;
    Method refresh = MesonSearch.class.getDeclaredMethod("refreshResults", new Class[0]);
    refresh.setAccessible(true);
    refresh.invoke(s, new Object[0]);
    s.rerun();
    return (String) s.blackboard.getGlobal(s.searchId + ".hits", String.class);
  }

  @Test
  public void typedWordsFindTheirObjectsBestFirst() throws Exception {
    Blackboard bb = Blackboard.getInstance("search");
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.search.SearchGluon\")\n" +
        "Search.Help.wordList=((\"meson\", \"Page.Intro\", \"Page.Language\"), " +
        "(\"player\", \"Page.Intro\", \"Page.Start\"), (\"script\", \"Page.Language\"))\n");
    MesonSearch s = (MesonSearch) bb.getGlobal("Search.Help.javaSearch", MesonSearch.class);
    assertSame(s, bb.getGlobal("Search.Help.javaSearch", MesonSearch.class));
    s.resultPanel = new Panel();

    // an exact word and a beginning: Intro has both
    assertEquals("Page.Intro\nPage.Language\nPage.Start\n", search(s, new String[] { "meson", "play" }));
    // a word close to one in the list
    assertEquals("Page.Language\n", search(s, new String[] { "scrpt" }));
    bb.setGlobal("Search.Help.maxHits", new Double(1));
    assertEquals("Page.Intro\n", search(s, new String[] { "meson", "play" }));
  }
}
