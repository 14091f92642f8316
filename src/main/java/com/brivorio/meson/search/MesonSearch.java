package com.brivorio.meson.search;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

/**
 * A search window backed by a Blackboard.  The window is built on first use;
 * every change to the search field re-parses the input, rescores the word
 * list and refreshes the suggested words.  Running the search reports the
 * hits to the Blackboard in descending score order.
 */
public final class MesonSearch implements WindowListener, ActionListener,
    TextListener, MouseListener {

  //=============
  // Constructor
  //=============

  /**
   * Creates a search bound to the given blackboard and search identifier.
   */
  public MesonSearch (Blackboard blackboard, String searchId) {
    // The identifier prefixes every blackboard global and function name this search reads or
    // invokes, so several searches can share one blackboard.
    this.blackboard = blackboard;
    this.searchId = searchId;
  }//end constructor

  //==============
  // Window Build
  //==============

  /**
   * Creates the frame and its widgets.
   */
  private void buildWindow () {
    // Create the Frame and assorted GUI elements.
    frame = new Frame();
    // Both the Enter key (action) and each edit (text) reach this object: Enter runs the search,
    // an edit rescores it.
    input = new TextField();
    helpLabel = new Label();
    resultPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 2));
    searchButton = new Button("Search");
    closeButton = new Button("Close");
    frame.addWindowListener(this);
    input.addTextListener(this);
    input.addActionListener(this);
    searchButton.addActionListener(this);
    closeButton.addActionListener(this);

    // The frame (window) contains a BorderLayout which is used to place a canvas
    // on three of its sides, thus creating a margin around the "inner"
    // elements displayed within the "center" of the layout.
    frame.setLayout(new BorderLayout(10, 10));
    // The empty canvases only take up space, so with the layout gaps they form a margin on three
    // sides. The south side is left open.
    frame.add("North", new Canvas());
    frame.add("West",  new Canvas());
    frame.add("East",  new Canvas());
    Panel panel;
    frame.add("Center", panel = new Panel());
    frame.setBackground(new Color(0xECE9D8));

    // Inside of the frame's central panel we again put a BorderLayout.  The
    // "North" element holds the search field.
    panel.setLayout(new BorderLayout(5, 5));
    panel.add("North", input);
    panel.add("West", new Canvas());
    Panel centerPanel;
    panel.add("Center", centerPanel = new Panel());
    centerPanel.setLayout(new BorderLayout());

    // Now in the center panel, we place two more elements which display
    // a brief help message and the suggested words.
    centerPanel.add("North", helpLabel);
    helpLabel.setFont(plainFont);
    centerPanel.add("Center", resultPanel);

    // The buttons are at the bottom of the outer panel.
    Panel buttonPanel;
    panel.add("South", buttonPanel = new Panel());
    buttonPanel.add(searchButton);
    buttonPanel.add(closeButton);

    // Finally, size the frame (window) to its contents.
    frame.pack();
  }//end buildWindow

  /**
   * Creates a clickable label for a suggested word.
   */
  private Label createLabel (String item) {
    Label label = new Label(item, Label.CENTER);
    label.addMouseListener(this);
    // The name carries the word so that mousePressed can read it back with getName.
    label.setName(item);
    label.setFont(boldFont);
    label.setCursor(handCursor);
    label.setForeground(normalColor);
    return label;
  }//end createLabel

  //=====================================
  // Updating and Displaying the Window 
  //=====================================

  /**
   * The function <B>update</B> reloads the window title and the labels on the
   * various components from the blackboard.
   */
  public void update () {
    // Before the first show there are no widgets, so this does nothing. show calls it right after
    // building the window.
    if (frame == null)
      return;
    // Class objects are looked up once and cached in the static fields.
    frame.setTitle ((String) blackboard.getGlobal (
        searchId + ".titleMessage", stringClass != null ? stringClass :
        (stringClass = lookupClass ("java.lang.String"))));

    helpLabel.setText ((String) blackboard.getGlobal (
        searchId + ".helpMessage", stringClass != null ? stringClass :
        (stringClass = lookupClass ("java.lang.String"))));
    helpLabel.invalidate ();

    searchButton.setLabel ((String) blackboard.getGlobal (
        searchId + ".searchMessage", stringClass != null ? stringClass :
        (stringClass = lookupClass ("java.lang.String"))));
    searchButton.invalidate ();

    closeButton.setLabel ((String) blackboard.getGlobal (
        searchId + ".closeMessage", stringClass != null ? stringClass :
        (stringClass = lookupClass ("java.lang.String"))));
    closeButton.invalidate();

    // The labels were invalidated above so that this pass lays them out again to fit the new text.
    frame.validate();
  }//end update

  /**
   * The function <B>show</B> displays the window centered on the screen.  We
   * automatically create the window the first time that this function is called.
   */
  public void show (int innerWidth, int innerHeight) {
    // The window is built lazily, and its texts are loaded once right after the build.
    if (frame == null) {
      buildWindow();
      update();
    }

    // Size and position are set only while hidden. A visible window is just shown again where it
    // is.
    if (!frame.isVisible()) {
      // buildWindow packs the frame, which creates its native peer, so the insets here are the
      // real border sizes. The given size is the inner area; with inner width 400 and insets of 4
      // left and 4 right, the frame is 408 wide.
      Insets in = frame.getInsets();
      int outerWidth  = innerWidth  + (in.left + in.right);
      int outerHeight = innerHeight + (in.top  + in.bottom);
      Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
      // The position is clamped at 0, so a frame larger than the screen keeps its top-left corner
      // on screen.
      frame.setLocation (
          Math.max (0, (ss.width  - outerWidth)  / 2),
          Math.max (0, (ss.height - outerHeight) / 2));
      frame.setSize (outerWidth, outerHeight);
      frame.setVisible (true);
    }
    else
      frame.setVisible (true);

    input.requestFocus();
  }//end show

  /**
   * The purpose of the <B>rerun</B> function is to report the hits of the
   * most recent text query to the Blackboard again.
   */
  public void rerun () {
    runSearch();
  }//end rerun

  /**
   * Sends the scored hits to the Blackboard in descending score order, up to
   * the configured maximum number of hits.
   */
  private void runSearch () {
    // Iterate over all hits until all of the hits have been processed.  The
    // current maximum score provides the upper limit for the next set of hits.
    double max = exactScore;
    // Because the count only stops on reaching exactly zero, a maxHits of zero or less never stops
    // the loop and every hit is reported.
    int limit = ((Double) blackboard.getGlobal (
        searchId + ".maxHits", doubleClass != null ? doubleClass :
        (doubleClass = lookupClass ("java.lang.Double")))).intValue();
    blackboard.invoke (searchId + ".newSearch", "");
    // Each pass scans every hit and reports those equal to the current level, then drops to the
    // next lower score. With scores 30, 20, 20, 10, the passes report 30, then both 20s, then 10.
    // The first level is exactScore, so any hit scoring above it is never reported.
    for ( ; ; ) {
      // Minus one works as "none found" because scores are weighted sums and are expected to be
      // non-negative.
      double newMax = -1.0;
      // Search through the current set of hits, processing the ones which match
      // the current score limit.  While iterating, keep track of the largest
      // score which is lower than the current limit: this will be used as the
      // limit for the next set of hits (if another iteration proves necessary.)
      for (long it = hits.iterator();  it != -1L;  it = hits.advance (it)) {
        double[] score = (double[]) hits.getValue (it);
        // Exact equality holds because max is always copied from a stored score.
        if (score[0] == max) {
          // Pass the hit's key along to the Blackboard.
          blackboard.invoke (searchId + ".processHit", hits.getKey (it));
          // If we reached the specified maximum number of hits, we're done.
          if (--limit == 0)
            break;
        }
        else if (score[0] < max  &&  score[0] > newMax)
          newMax = score[0];
      }//end hit length loop

      // If there are no more hits to process, or we hit the limit, we're done.
      if (limit == 0  ||  newMax == -1.0)
        break;

      // Lower the upper bound and go again.
      max = newMax;
    }//end score loop

    // searchDone is sent whether or not any hit was reported.
    blackboard.invoke (searchId + ".searchDone", "");
  }//end runSearch

  //===========
  // Shutdown
  //===========

  /**
   * Hides the window and notifies the Blackboard that it was closed.
   */
  private void closeWindow () {
    if (frame == null)
      return;
    frame.setVisible (false);
    blackboard.invoke (searchId + ".closed", "");
  }//end closeWindow

  //=======================
  // Search Input Parsing
  //=======================

  /**
   * Replaces the last typed word with the given word, followed by a space,
   * and moves the caret to the end of the text.
   */
  private void appendWord (String word) {
    StringBuffer sb = new StringBuffer (64);
    // Every word but the last is kept. The last one is replaced, or the word is simply appended if
    // nothing was typed. The trailing space ends the word, so it no longer counts as partial.
    for (int i = 0;  i < words.size() - 1;  i++)
      sb.append ((String) words.get (i)).append (' ');
    sb.append (word).append (' ');
    input.setText (sb.toString());
    input.setCaretPosition (sb.length());
  }//end appendWord

  /**
   * Sets the foreground color of a label-component to highlight or normal state.
   */
  private void setComponentHighlight (Component l, boolean highlight) {
    l.setForeground (highlight ? highlightColor : normalColor);
  }//end setComponentHighlight

  /**
   * The function <B>parseInput</B> is called whenever the user modifies the
   * text in the search box.  The text is lowercased and split into words at
   * whitespace, dashes etc.
   */
  private void parseInput () {
    // Lowercasing means corpus words only match by prefix if they are stored in lowercase.
    String text = input.getText().toLowerCase();
    words.clear();
    // On empty input partialWord keeps its old value. refreshResults returns before reading it
    // when there are no words.
    if (text.length() == 0)
      return;
    StringTokenizer tok = new StringTokenizer (text, WORD_SEPARATORS, false);
    while (tok.hasMoreTokens())
      words.add (tok.nextToken());
    // Input that does not end in a separator means the last word is still being typed, so
    // suggestions are offered for it.
    partialWord = WORD_SEPARATORS.indexOf (text.charAt (text.length() - 1)) == -1;
  }//end parseInput

  //========================================
  // Input Scoring and Result List Creation
  //========================================

  /**
   * The function <B>addScores</B> records the score for the input word
   * signified by index on every object listed in the passed word entry.
   * Element zero of the entry is the word itself; elements 1..n are the
   * objects sharing it.  Only the highest score per input word is kept.
   */
  private void addScores (FastVector hitList, int index, double score) {
    // Element 0 is the word itself, so the objects start at index 1.
    for (int i = 1;  i < hitList.size(); i++) {
      // Find or create the vector of weights for this object.
      String objId = (String) hitList.get (i);
      double[] weights = (double[]) hits.get (objId);
      if (weights == null) {
        // One slot per parsed word. hits is cleared before each rescoring, so every array matches
        // the current word count.
        weights = new double[words.size()];
        hits.put (objId, weights);
      }

      // Keep the larger of the current and the stored value.
      if (score > weights[index])
        weights[index] = score;
    }
  }//end addScores

  /**
   * The <B>similarity</B> function computes the minimum edit distance between
   * the two strings (each truncated to fit the distance table) as a percentage
   * of the longer length.  Lower values mean more similar strings.
   */
  private int similarity (String key, String input) {
    // The table is 12 by 12, so only the first 11 characters of each string are compared. The
    // shared table is overwritten on every call.
    int[][] t = distanceTable;
    int klim = key.length();
    if (klim >= t.length)
      klim = t.length - 1;
    int alim = input.length();
    if (alim >= t.length)
      alim = t.length - 1;

    for (int k = 0;  k <= klim;  k++)
      t[k][0] = k;
    for (int a = 0;  a <= alim;  a++)
      t[0][a] = a;

    for (int k = 1;  k <= klim;  k++)
      for (int a = 1;  a <= alim;  a++) {
        int dvalue = t[k - 1][a    ] + 1;  // Value from key deletion.
        int ivalue = t[k    ][a - 1] + 1;  // Value from input insertion.
        int rvalue = t[k - 1][a - 1];     // Value from replacement.
        if (key.charAt (k - 1) != input.charAt (a - 1))
          rvalue++;
        // This takes the smallest of deletion, insertion and replacement.
        t[k][a] = dvalue < ivalue ? (dvalue < rvalue ? dvalue : rvalue) :
            (ivalue < rvalue ? ivalue : rvalue);
      }//end computation loop

    // Example: "cart" against "cat" is one edit over a longer length of 4, which gives 25.
    return 100 * t[klim][alim] / (klim > alim ? klim : alim);
  }//end similarity

  /**
   * The function <B>refreshResults</B> gets invoked whenever the input
   * string changes.  We refresh the hits and recompute the list of hits
   */
  private void refreshResults () {
    // Gather the weight values given to us by the Blackboard.
    double exactWeight = ((Double) blackboard.getGlobal (
        searchId + ".exactWeight", doubleClass != null ? doubleClass :
        (doubleClass = lookupClass ("java.lang.Double")))).doubleValue();
    double startWeight = ((Double) blackboard.getGlobal (
        searchId + ".startsWithWeight", doubleClass != null ? doubleClass :
        (doubleClass = lookupClass ("java.lang.Double")))).doubleValue();
    double simWeight   = ((Double) blackboard.getGlobal (
        searchId + ".similarWeight", doubleClass != null ? doubleClass :
        (doubleClass = lookupClass ("java.lang.Double")))).doubleValue();
    FastVector corpus  = (FastVector) blackboard.getGlobal (
        searchId + ".wordList", fastVectorClass != null ? fastVectorClass :
        (fastVectorClass = lookupClass ("com.brivorio.meson.FastVector")));

    hits.clear();
    resultPanel.removeAll();
    // exactScore is the total when every input word matches exactly. With 3 words and an exact
    // weight of 10 it is 30. runSearch starts from it, and updateCounts compares totals against
    // prefixScore.
    exactScore  = exactWeight * words.size();
    prefixScore = startWeight * words.size();
    // Fewer than two corpus entries, or no words, leaves hits and suggestions empty.
    if (corpus.size() < 2  ||  words.size() == 0)
      return;

    // For each word in the input, we scan the word list, looking for entries
    // which match with their origin at the start of the word list entry.  If
    // one is found, we place the consituent object on the query list.
    for (int si = 0;  si < words.size();  si++) {
      // Find the hits for each component word in the current query.
      String input = (String) words.get (si);
      // Suggestions are only built for the last word, and only while it is still being typed.
      boolean partialComplete = partialWord && si == words.size() - 1;
      boolean anyMatch = false;
      for (int wi = 0;  wi < corpus.size();  wi++) {
        // If the corpus word starts with the input word, add exact or
        // close hit to all items sharing the corpus word.
        FastVector vec = (FastVector) corpus.get (wi);
        String word = (String) vec.get (0);
        if (word.startsWith (input)) {
          anyMatch = true;
          if (word.length() == input.length())
            addScores (vec, si, exactWeight);
          else
            addScores (vec, si, startWeight);

          // If this is the last word and it is a partial word we add it now.
          if (partialComplete)
            if (resultPanel.getComponentCount() < 10)
              resultPanel.add (createLabel (word));
            else
              partialComplete = false;
        }
      }//end search for component word loop

      // If there was a prefix hit in the previous step, we move on the next
      // component word.  Otherwise we run through the corpus again, this time
      // accepting "close" matches; if none is close enough we take the closest.
      if (!anyMatch) {
        // 9999 lies above any possible percentage, so the first scanned word always becomes the
        // closest candidate.
        int minScore = 9999;
        int minWord = -1;
        FastVector minVec = null;
        for (int wi = 0;  wi < corpus.size();  wi++) {
          FastVector vec = (FastVector) corpus.get (wi);
          String word = (String) vec.get (0);
          int simscore = similarity (word, input);
          // Under 34 percent accepts one edit in a 3-letter word (33) or two in a 6-letter word
          // (33). It rejects one edit in a 2-letter word (50).
          if (simscore < 34) {
            addScores (vec, si, simWeight);
            anyMatch = true;
            if (partialComplete)
              resultPanel.add (createLabel (word));
          }
          else if (!anyMatch  &&  simscore < minScore) {
            minScore = simscore;
            minWord = si;
            minVec = vec;
          }
        }//end worst word search

        // Once we get here we should have the closest matches.
        if (!anyMatch  &&  minVec != null) {
          addScores (minVec, minWord, simWeight);
          if (partialComplete)
            resultPanel.add (createLabel ((String) minVec.get (0)));
        }
      }//end failed exact match at current component word
    }//end component word matching loop

    // We now have the component word scores for each unique object on
    // the hit vector.  We sum up the values for each hit and store it in the
    // zero element so we can use it for ordering the hits.
    for (long it = hits.iterator();  it != -1L;  it = hits.advance (it)) {
      double[] values = (double[]) hits.getValue (it);
      double sum = 0.0;
      for (int i = 0;  i < values.length;  i++)
        sum += values[i];
      // Element 0 is reused for the total, and runSearch and updateCounts read only this element.
      values[0] = sum;
    }
    resultPanel.validate();
  }//end refreshResults

  /**
   * The <B>updateCounts</B> function publishes the total hit count and the
   * count of hits that exceed the prefix match threshold.
   */
  private void updateCounts () {
    int closeCount = 0;
    int total = 0;
    for (long it = hits.iterator();  it != -1L;  it = hits.advance (it)) {
      double[] weights = (double[]) hits.getValue (it);
      // Only hits with a positive total are counted. closeCount takes those above prefixScore.
      if (weights[0] > 0.0) {
        total++;
        if (weights[0] > prefixScore)
          closeCount++;
      }
    }
    // Counts are published as strings.
    blackboard.setGlobal (searchId + ".closeCount", Integer.toString (closeCount));
    blackboard.setGlobal (searchId + ".totalCount", Integer.toString (total));
  }//end updateCounts

  //=====================================
  // Event Handling and User Interaction 
  //=====================================

  public void windowActivated (WindowEvent e) {}
  public void windowClosed (WindowEvent e) {}
  public void windowClosing (WindowEvent e) {closeWindow();}
  public void windowDeactivated (WindowEvent e) {}
  public void windowDeiconified (WindowEvent e) {}
  public void windowIconified (WindowEvent e) {}
  public void windowOpened (WindowEvent e) {}

  public void mouseClicked (MouseEvent e) {}
  public void mouseEntered (MouseEvent e) {
    setComponentHighlight ((Component) e.getSource(), true);
  }//end mouseEntered
  public void mouseExited (MouseEvent e) {
    setComponentHighlight ((Component) e.getSource(), false);
  }//end mouseExited
  public void mousePressed (MouseEvent e) {
    // The press, not the click, inserts the word into the search field.
    appendWord (((Component) e.getSource()).getName());
  }//end mousePressed
  public void mouseReleased (MouseEvent e) {}

  /**
   * The function actionPerformed is invoked whenever the user presses the search
   * or the close button, or presses Enter in the search field.
   */
  public void actionPerformed (ActionEvent e) {
    if (e.getSource() == searchButton  ||  e.getSource() == input)
      runSearch();
    else if (e.getSource() == closeButton)
      closeWindow();
  }//end actionPerformed

  /**
   * The function <B>textValueChanged</B> is called whenever the user modifies the input string.
   * We subsequently parse the string into component words and perform a quick query.
   */
  public void textValueChanged (TextEvent e) {
    // The order matters: parsing fills words and partialWord for scoring, and scoring fills hits
    // for counting.
    parseInput();
    refreshResults();
    updateCounts();
  }//end textValueChanged

  /**
   * Loads a class by name, as used for the cached class objects.
   */
  public static Class lookupClass (String name) {
    try {
      return Class.forName (name);
    }
    catch (ClassNotFoundException e) {
      // A missing class is turned into an error, so callers need no checked-exception handling.
      throw new NoClassDefFoundError (e.getMessage());
    }
  }//end lookupClass

  //===================
  // Static Attributes 
  //===================

  /**
   * These are merely the characters on which the string is broken into words.
   */
  private static final String WORD_SEPARATORS = " -/,\t";

  // Cached class objects for blackboard lookups.
  public static Class stringClass;
  public static Class doubleClass;
  public static Class fastVectorClass; 

  //==================
  // Environment Data
  //==================

  /**
   * The blackboard and the search's identifier.
   */
  public Blackboard blackboard;
  public String searchId;

  //====================
  // Dialog Box Handles
  //====================

  /**
   * Handles to the GUI widgets.
   */
  public Frame frame;
  public TextField input;
  public Label helpLabel;
  public Panel resultPanel;
  public Button searchButton;
  public Button closeButton;

  //========================
  // Search Input Variables 
  //========================

  /**
   * The current set of parsed words, and whether the last word is still being
   * typed (the input does not end with a separator).
   */
  public FastVector words = new FastVector (8, 8);
  /**
   * This only has meaning while words is non-empty.
   */
  public boolean partialWord;

  public FastHashtable hits = new FastHashtable (1024 * 64 + 1);
  public double exactScore  = 0.0;
  public double prefixScore = 0.0;
  public StringBuffer scratch = new StringBuffer (128);

  public Font plainFont = new Font ("SansSerif", Font.PLAIN, 13);
  public Font boldFont  = new Font ("SansSerif", Font.BOLD,  12);
  public Cursor handCursor = Cursor.getPredefinedCursor (Cursor.HAND_CURSOR);
  public Color normalColor = new Color (0x444444);
  public Color highlightColor = new Color (0xAAAAAA);

  /**
   * This is reused by similarity on every call. Its size limits the compared length to 11
   * characters.
   */
  public int distanceTable[][] = new int[12][12];

}//end class MesonSearch
