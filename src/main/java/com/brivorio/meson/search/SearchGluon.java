/*
 * Connects the search window to a Blackboard. init registers four Search function tags with this
 * object and loads the script resource search.txt. The Blackboard then calls builtIn with one of
 * those tags. newSearch builds a MesonSearch from the "arg" string. update and rerun act on the
 * MesonSearch passed as "arg", and show reads "search", "width" and "height". Class objects used
 * for the typed lookups are cached lazily in static fields.
 */
package com.brivorio.meson.search;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

/**
 * Gluon wrapper for Meson search displays.
 */
public final class SearchGluon implements Gluon {

  //============
  // Initalize
  //============

  /**
   * Registers the built-in functions with the blackboard and loads the
   * Meson source code contained in search.txt.
   */
  public void init (Blackboard blackboard) throws MesonException {
    // The tag strings registered here must match those tested in builtIn, with this object as
    // their handler.
    blackboard.registerFunctionHandlers (new String[] {
      "Search.newSearch", "Search.update",
      "Search.show", "Search.rerun"
    }, this);

    try {
      // The resource name is resolved relative to this class's package.
      blackboard.load ("Search Gluon", 
          getClass().getResourceAsStream ("search.txt"));
    }
    catch (IOException e) {
      // The IOException is replaced, so its own message is not passed on.
      throw new MesonException ("Unable to load search.txt");
    }
  }//end init

  /**
   * Does nothing.
   */
  public void reinit (Blackboard blackboard) {}
  public void destroy (Blackboard blackboard) {}
  public void restoring (Blackboard blackboard) {}

  //========================
  // Function Invocation 
  //========================

  /**
   * Dispatches the registered Search functions.
   */
  public Object builtIn (Blackboard blackboard, String tag) throws Exception {
    if (tag == "Search.newSearch") {
      String searchId = (String) blackboard.getLocal ("arg",
          stringClass != null ? stringClass :
          (stringClass = lookupClass ("java.lang.String")));
      // Only this branch returns something other than an empty string: the new search object.
      return new MesonSearch (blackboard, searchId);
    }
    else if (tag == "Search.update") {
      ((MesonSearch) blackboard.getLocal ("arg",
          searchClass != null ? searchClass :
          (searchClass = lookupClass ("com.brivorio.meson.search.MesonSearch")))).update();
    }
    else if (tag == "Search.show") {
      MesonSearch search = (MesonSearch)
          blackboard.getLocal ("search", searchClass != null ? searchClass :
              (searchClass = lookupClass ("com.brivorio.meson.search.MesonSearch")));
      Double width = (Double) blackboard.getLocal ("width",
          doubleClass != null ? doubleClass :
          (doubleClass = lookupClass ("java.lang.Double")));
      Double height = (Double) blackboard.getLocal ("height",
          doubleClass != null ? doubleClass :
          (doubleClass = lookupClass ("java.lang.Double")));
      // intValue truncates each Double, so a width of 400.7 becomes an inner width of 400 pixels.
      search.show (width.intValue(), height.intValue());
    }
    else if (tag == "Search.rerun") {
      ((MesonSearch) blackboard.getLocal ("arg",
          searchClass != null ? searchClass :
          (searchClass = lookupClass ("com.brivorio.meson.search.MesonSearch")))).rerun();
    }
    // Any other tag also falls through to this empty result.
    return "";
  }//end builtIn

  /**
   * Loads a class by name, as used for the cached class objects.
   */
  public static Class lookupClass (String name) {
    try {
      return Class.forName (name);
    }
    catch (ClassNotFoundException e) {
      // A missing class is turned into an Error rather than a checked exception.
      throw new NoClassDefFoundError (e.getMessage());
    }
  }//end lookupClass
  
  public static Class stringClass;
  public static Class searchClass;
  public static Class doubleClass;
}//end SearchGluon
