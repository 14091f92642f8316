package com.brivorio.hyperspace;

/**
 * Receives requests to show a document by URL in a named target.
 */
public interface DocumentHost {
  /**
   * Shows the document at the given URL in the given target frame or window.
   *
   * @param url The URL of the document to show.
   * @param target The target frame or browser window in which to show the document.
   **/
  public void showDocument(String url, String target);
}
