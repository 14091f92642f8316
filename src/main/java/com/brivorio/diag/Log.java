package com.brivorio.diag;

import com.brivorio.i18n.Translator;

import java.util.Enumeration;

/**
 * <p>Message log with severity levels.</p>
 */
public
class Log {
  static int LEVEL_TRACE  = 0;
  static int LEVEL_WHISPER = 1;
  static int LEVEL_SAY    = 2;
  static int LEVEL_SHOUT  = 3;
  static int LEVEL_COUNT  = 4;

  private int logLevel = LEVEL_WHISPER;

  /**
   * <p>Application name, used to name the copied log file.  Default
   * 'kaon'.</p>
   */
  String appName = "kaon";

  /**
   * <p>If set to true, Say level messages also pop up an alert
   * dialog.</p>
   */
  boolean alertOnWarnings = false;

  /**
   * <p>If set to true, important messages will cause a dialog to be
   * rendered to the user.</p>
   */
  boolean showDialogs = true;

  /**
   * <p>If set to true and dialogs are disabled, a shout shuts down the
   * application.</p>
   */
  boolean terminateOnError = true;

  /**
   * <p>Maximum number of messages retained here.</p>
   */
  int logSize = 250;

  /**
   * <p>Level names.</p>
   */
  String[] levelNames = new String[LEVEL_COUNT];

  /**
   * <p>Set the application name.</p>
   *
   * @param appname application name
   */
  public void setAppName(String appname) { appName = appname; }

  /**
   * <p>Returns the path to the log file, or <code>null</code> if logging
   * is done in memory only.</p>
   */
  public String getFilePath() { return null; }

  /**
   * <p>Set whether or not to generate an alert dialog to the user if a
   * 'say' level warning is received.</p>
   *
   * @param alert indicates whether or not to generate an alert
   */
  public void setAlertOnWarnings(boolean alert) {
    this.alertOnWarnings = alert;
  }

  /**
   * <p>Disables GUI-alerts.</p>
   *
   * @param terminateOnError true if a shout should terminate the
   * application
   */
  public void setConsoleMode(boolean terminateOnError) {
    this.showDialogs = false;
    this.terminateOnError = terminateOnError;
  }

  /**
   * <p>Resets the size of the log.</p>
   *
   * @param size log size
   */
  public void setLogSize(int size) { this.logSize = size; }

  /**
   * <p>Returns an array of the level names.</p>
   *
   * @return array of level names
   */
  public String[] getLevelNames() { return levelNames; }

  /**
   * <p>Returns true if the level is above the whisper level.</p>
   *
   * @return true if the level is serious
   */
  public static boolean isSerious(int level) { return level > LEVEL_WHISPER; }

  /**
   * <p>Returns true if the level is above the say level.</p>
   *
   * @return true if a severe condition occured.
   */
  public static boolean isSevere(int level) { return level > LEVEL_SAY; }

  /**
   * <p>Enumerates the retained log messages.</p>
   *
   * @return an enumeration of log messages
   */
  public Enumeration getMessages() {
    return new Enumeration() {
        public boolean hasMoreElements() { return false; }
        public Object nextElement() { return null; }
      };
  }

  // tracks whether an exception has occured recently...
  void markException() {}
  void clearException() {}

  protected void record(int level, String msg) {
    System.err.println(msg);
  }

  /**
   * <p>Records bytes into the log.</p>
   *
   * @param buffer buffer of bytes to write
   * @param length number of bytes to write
   */
  void recordBytes(byte[] buffer, int length) {
    System.err.write(buffer, 0, length);
  }

  /**
   * <p>Logs a trace message.</p>
   *
   * @param msg the message
   */
  public static void
  whisper(String msg) {
    getInstance().record(Log.LEVEL_WHISPER, msg);
  }

  /**
   * <p>Logs a trace message.</p>
   *
   * @param ex exception whose message is logged
   */
  public static void
  whisper(Exception ex) {
    ex.printStackTrace();

    String exmsg = ex.getMessage();
    if ( exmsg == null ) exmsg = ex.toString();

    whisper(exmsg);
  }

  /**
   * <p>Records a stack trace to the log.</p>
   */
  public static void
  recordStackTrace() {
    Thread.dumpStack();
  }

  /**
   * <p>Logs a warning.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   */
  public static void
  say(
      Class scope,
      String i18nKey) {
    getInstance().record(LEVEL_SAY,
        Translator.get(scope, i18nKey));
  }

  /**
   * <p>Logs a warning.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   * @param arg0 argument for translation.
   */
  public static void
  say(
      Class scope,
      String i18nKey,
      String arg0) {
    getInstance().record(LEVEL_SAY,
        Translator.get(scope, i18nKey, arg0));
  }

  /**
   * <p>Logs a warning.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   * @param arg0 argument for translation.
   * @param arg1 argument for translation.
   */
  public static void
  say(
      Class scope,
      String i18nKey,
      String arg0,
      String arg1) {
    getInstance().record(LEVEL_SAY,
        Translator.get(scope, i18nKey, arg0, arg1));
  }

  /**
   * <p>Logs a warning.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   * @param ex exception whose message is passed to the translation.
   */
  public static void
  say(
      Class scope,
      String i18nKey,
      Exception ex) {
    String exmsg = ex.getMessage();
    if ( exmsg == null ) exmsg = ex.toString();

    getInstance().record(LEVEL_SAY,
        Translator.get(scope, i18nKey, exmsg));
  }

  /**
   * <p>Shouts an error.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   */
  public static void
  shout(
      Class scope,
      String i18nKey) {
    getInstance().record(LEVEL_SHOUT,
        Translator.get(scope, i18nKey));
  }

  /**
   * <p>Shouts an error.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   * @param ex exception whose message is passed to the translation.
   */
  public static void
  shout(
      Class scope,
      String i18nKey,
      Exception ex) {
    ex.printStackTrace();
    String exmsg = ex.getMessage();
    if ( exmsg == null ) exmsg = ex.toString();

    getInstance().record(LEVEL_SHOUT,
        Translator.get(scope, i18nKey, exmsg));
  }

  /**
   * <p>Shouts an error.</p>
   *
   * @param scope scope (used with translator.)
   * @param i18nKey key (used with translator.)
   * @param arg0 argument for translation.
   */
  public static void
  shout(
      Class scope,
      String i18nKey,
      String arg0) {
    getInstance().record(LEVEL_SHOUT,
        Translator.get(scope, i18nKey, arg0));
  }

  /**
   * <p>A single log message.</p>
   */
  public
  class Message {
    /**
     * <p>The timestamp.</p>
     */
    private long time;

    /**
     * <p>Severity level....</p>
     */
    private int level;

    /**
     * <p>The message.</p>
     */
    private String message;

    /**
     * <p>Constructor.</p>
     *
     * @param level message severity level
     * @param message the message
     */
    Message(int level, String message) {
      time = System.currentTimeMillis();
      this.level = level;
      this.message = message;
    } 

    /**
     * <p>Summary: the translated level header followed by the
     * message.</p>
     *
     * @return a string summary of a message.
     */
    public String
    toString() {
      return Translator.get(Message.class, "header" + level)
            + message;
    }

    /**
     * <p>Returns the age of this log message, expressed in seconds.</p>
     *
     * @return age
     */
    public String
    getAge() {
      int dt = (int) ((System.currentTimeMillis() - time) / 1000);
      return Translator.get(Message.class, "age", Integer.toString(dt));
    }

    /**
     * <p>Returns the severity level of the message.</p>
     *
     * @return The severity level
     */
    public int
    getLevel() {
      return level;
    }

    public boolean
    sameAs(String msg) {
      int dt = (int) ((System.currentTimeMillis() - time) / 1000);
      return (dt < 1) && message.equals(msg);
    }
  }

  static private Log
      instance = null;
  static private boolean
      implAvailable = true;

  static public synchronized Log
  getInstance() {
    try {
      if ( instance == null ) {
        Class logImpl = Class.forName("com.brivorio.diag.LogImpl");
        instance = (Log) logImpl.newInstance();
      }
    } catch (Throwable th) {
      System.err.println("Using dumb log instance");
    } 

    return (instance != null) ? instance : Log.getDumbInstance();
  }

  static public Log
  getNewInstance() {
    try {
      Class logImpl = Class.forName("com.brivorio.diag.LogImpl");
      instance = (Log) logImpl.newInstance();
    } catch (Throwable th) {
      System.err.println("Using dumb log instance");
    } 

    return (instance != null) ? instance : Log.getDumbInstance();
  }

  static public Log
  getDumbInstance() {
    if ( instance == null ) {
      instance = new Log();
    }

    return instance;
  }

  public static void
  close() {
    getInstance().closeAndCopy();
  }

  /**
   * <p>Closes this log and copies the file into the local application
   * directory.  This is only valid if this log is 'file-logged' (as
   * opposed
   * to 'memory-logged'.)</p>
   */
  public void
  closeAndCopy() {
  }

  protected
  Log() {
    for ( int i = 0; i < LEVEL_COUNT; i++ ) {
      levelNames[i] = Translator.get(Log.class, "level" + i);
    }
  }
}
