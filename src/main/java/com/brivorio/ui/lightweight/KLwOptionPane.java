package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import org.zaval.lw.LwBorder;
import org.zaval.lw.LwButton;
import org.zaval.lw.LwCombo;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwDesktop;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwImage;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwList;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwRender;
import org.zaval.lw.LwTextField;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwViewMan;
import org.zaval.lw.LwWindow;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;
import org.zaval.lw.event.LwWinEvent;

/**
 * Option dialog shown as a window on an LwDesktop. It does not block; the chosen option and any
 * input value reach the caller through a CompletionListener.
 */
public class KLwOptionPane extends LwWindow
{
	/**
	 * Indicates that the user has not yet selected a value.
	 */
	public static final Object UNINITIALIZED_VALUE = "uninitializedValue";

	/**
	* Option label for YES.
	 */
	public final static String YES_OPTION =  Translator.get(null,"yes");
	/**
	* Option label for NO.
	 */
	public final static String NO_OPTION = Translator.get(null,"no");
	/**
	* Option label for CLOSE.
	 */
	public final static String CLOSE_OPTION = Translator.get(null,"close");
	/**
	* Option label for CANCEL.
	 */
	public final static String CANCEL_OPTION = Translator.get(null,"cancel");
	/**
	* Option label for OK.
	 */
	public final static String OK_OPTION = Translator.get(null,"ok");

	/**
	* Option label for APPLY.
	 */
	public final static String APPLY_OPTION = Translator.get(null,"apply");

	/** Selected value if the user closes the window without selecting
	* an option, e.g. with the window close button or the ESC key.
	 */
	public final static Object CLOSED_OPTION =  null;
  /** Options used for showMessageDialog */
  
  public final static String [] DEFAULT_OPTIONS = new String []{OK_OPTION};
  /**
   * The option arrays share the label constants by reference. finish() and the Enter handler
   * compare options with ==, so an equal string built elsewhere does not count as YES, OK or
   * APPLY.
   */
  public final static String [] YES_NO_OPTIONS = 
          new String [] {YES_OPTION, NO_OPTION};
  public final static String [] YES_NO_CANCEL_OPTIONS = 
          new String [] {YES_OPTION, NO_OPTION, CANCEL_OPTION};
   public final static String [] OK_CANCEL_OPTIONS = 
          new String [] {OK_OPTION, CANCEL_OPTION};
  public final static String [] OK_APPLY_CANCEL_OPTIONS = 
    new String [] {OK_OPTION, APPLY_OPTION, CANCEL_OPTION};
          
  /**
   * Options for closing window: only a single <code>CLOSE_OPTION</code>.
   **/
  public final static String [] CLOSE_OPTIONS = 
          new String [] {CLOSE_OPTION};
	/**
	* Empty values array; requests a text field as the input component.
	**/
	public final static Object [] TEXT_INPUT = new Object [0];
 
  
  /**
	 * Message type indicating an error message.
    */ 
	public static final int ERROR_MESSAGE = 0;
	/**
	 * Message type indicating an information message.
	 */ 
	public static final int INFORMATION_MESSAGE = 1;
	/**
	 * Message type indicating a warning message.
	 */ 
	public static final int WARNING_MESSAGE = 2;
	/**
	 * Message type indicating a question.
	 */ 
	public static final int QUESTION_MESSAGE = 3;
  /**
	 * Message type indicating a plain message without icon.
    */ 
	public static final int PLAIN_MESSAGE = -1;

  /** icon **/
  protected LwImage icon;
  /** message **/
  protected Object message;
  /** options **/
  protected Object [] options;
   /** options values: labels or full components**/
  protected Object [] values;
  
	/** value used to initialize the input component. **/
	protected Object initialValue;
	/** message type. **/
	protected int messageType;
  /** options leaving the dialog open (and returning value) **/
  private Object [] nonTerminalOptions = new Object [] {APPLY_OPTION};
  private LwPanel iconPanel;
  private LwPanel buttonPanel;
  private LwPanel messagePanel;
  private LwDesktop desktop;
  private ValueAccessor valueAccessor;
  private Object inputValue;
  private Object selectedValue = CLOSED_OPTION;
  private CompletionListener callback;
  private Object listenerContext;
	private LwKeyListener keyListener;
  
  /**
   * finishing blocks re-entry into finish() while it runs. closing is set while winClosed runs, so
   * finish() does not close the window a second time.
   */
  private boolean finishing = false;
  private boolean closing = false;

  /** background render **/
  public static LwRender bg;
  public static void setBg(LwRender _bg) { bg = _bg;}
  /**
   * Loaded once and shared by every pane. Later calls return the cached render even if setBg was
   * never called.
   */
  public static LwRender getBg() { if (bg == null) 
    bg = new LwImgRender(
      LwToolkit.getImage(ownerClass == null ? (ownerClass = classForName("com.brivorio.ui.lightweight.KLwOptionPane")) : ownerClass, "dialog_bg.gif"), 
      2);
    return bg; }
  
  /** caption color **/
  public static Color activeCaptionColor = LwToolkit.darkBlue;
  public static Color inactiveCaptionColor = Color.lightGray;
  
  /**
   * Values are 0xRRGGBB and alpha is always opaque. The colours are read in configure(), so only
   * panes built afterwards pick them up.
   */
  public static void setCaptionColors(int activeRgb, int inactiveRgb)
  {
    activeCaptionColor = new Color(activeRgb);
    inactiveCaptionColor = new Color(inactiveRgb);
  }
  
  /** Creates KLwOptionPane with given parameters **/
  public KLwOptionPane(String title, Object _message, int _messageType, LwImage _icon,
                   Object [] _options, Object [] _values, Object _initialValue)
  {
    super(title);
    init(_message, _messageType, _icon, _options, _values, _initialValue);
  }
  
  /** Creates KLwOptionPane with the given title only **/
  protected KLwOptionPane(String title) { super(title); }
  /**
   * The message type is validated before configure() because createIconPanel chooses the icon from
   * it. An invalid type throws before any UI is built.
   */
  protected void init(Object _message, int _messageType, LwImage _icon,
                   Object [] _options, Object [] _values, Object _initialValue)
  {
    // if _message is null - replace with ""
    message = (_message == null ? "" : _message);
    options = _options;
    values = _values;
    initialValue = _initialValue;
    icon = _icon;
    messageType = validateMessageType(_messageType);
    inputValue = null;
    configure();
  }

  /**
   * Builds icon, message and buttons, then sizes the window to the preferred size plus 10. For
   * example, a preferred 300x120 gives a 310x130 window.
   */
  protected void configure()
  {
    setCaptionColor(true, activeCaptionColor);
    setCaptionColor(false, inactiveCaptionColor);

    LwRender bg = getBg();
    LwContainer root = getRoot();
    LwViewMan vm = root.getViewMan(true);
    vm.setBg(bg);
    vm.setBorder(new LwBorder(1));
    root.setLwLayout(new LwBoxLayout(2));

    LwPanel pan = new LwPanel();
    pan.setLwLayout(new LwBoxLayout(1));
    pan.add(createIconPanel());
    pan.add(new Float(1), createMessageComponent());
    root.add(new Float(1), pan);
    root.add(createButtons());

    Dimension dim = getPreferredSize();
    setSize(dim.width + 10, dim.height + 10);
  }
  
  /**
   * Entries are compared with == against the chosen option, so pass the same objects that are in
   * options. Null makes every option close the dialog.
   */
  public void setNonTerminalOptions(Object [] nonTerminalOptions)
  {
    this.nonTerminalOptions = nonTerminalOptions;
  }

    // builds the message area with an optional input component
  private LwComponent createMessageComponent()
  {
    if (messagePanel == null)
      messagePanel = new LwPanel();
    messagePanel.removeAll();

    messagePanel.setLwLayout(new LwBoxLayout(2));
    LwComponent newComponent = null;

    if (message instanceof LwComponent)
      newComponent = (LwComponent)message;
    else if (message instanceof Image)
      newComponent = new LwImage((Image)message);
    else
      newComponent = new LwLabel(message.toString());

    messagePanel.add(new Float(1), newComponent);

    if (values != null)
    {
      newComponent = null;

      // An empty array (see TEXT_INPUT) asks for a text field. Its key listener lets Enter and
      // Escape finish the dialog.
      if (values.length == 0) // text input
      {
        ClipboardTextField textField = new ClipboardTextField(
            (initialValue == null ? "" : initialValue.toString()), 200);
        textField.addLwKeyListener(getLwKeyListener());
        textField.setPSSize(200, -1);
        newComponent = textField;
        valueAccessor = new ValueAccessor(this, textField)
        {
          public Object fetchValue()
          {
            return ((LwTextField)component).getText();
          }
            public void setValue(Object newValue)
            {
              ((LwTextField)component).setText(newValue == null ? "" : newValue.toString());
            }
        };
      }

      else // combo box
      {
        // Each entry is either a label or an Object[] whose first element is the label. The whole
        // entry, not the label, is what fetchValue returns.
        LwCombo combo = new UserItemCombo();
        LwList list = combo.getList();
        int selectedIndex = 0;

        for (int i = 0; i < values.length; i++)
        {
          Object val = values[i];
          Object valLabel = val;

          if (valLabel instanceof Object[])
            valLabel = ((Object [])valLabel)[0];

          if (valLabel instanceof LwComponent)
            list.add((LwComponent)valLabel);
          else
            list.add(new LwLabel(valLabel == null ? "" : valLabel.toString()));

          // initialValue is matched against the whole entry with equals(). If several entries
          // match, the last one wins. If none matches, the first entry is selected.
          if (initialValue != null && initialValue.equals(val))
          {
            selectedIndex = i;
          }
        }
        list.select(selectedIndex);
        newComponent = combo;

        valueAccessor = new ValueAccessor(this, list)
        {
          public Object fetchValue()
          {
            return KLwOptionPane.this.values[((LwList)component).getSelectedIndex()];
          }
          // Selects the last entry equal to newValue; null matches a null entry. If nothing
          // matches, the selection stays as it was.
          public void setValue(Object newValue)
          {
            for (int i = 0; i < KLwOptionPane.this.values.length; i++)
            {
              Object v = KLwOptionPane.this.values[i];
              if ((v == null && newValue == null) || (newValue != null && newValue.equals(v)))
              {
                ((LwList)component).select(i);
              }
            }
          }
        };
      }

      messagePanel.add(newComponent);
    }

    return messagePanel;
  }

	// position option buttons
	private LwComponent createButtons()
  {
    // options must not be null here. The panel is reused, so it is emptied before the buttons are
    // added again.
    if (buttonPanel == null)
    {
      buttonPanel = new LwPanel();
      buttonPanel.setLwLayout(new LwFlowLayout(0, 0, 1));
    }
    buttonPanel.removeAll();

		int numButtons = options.length;
		for(int counter = 0; counter < numButtons; counter++) {
      Object button = options[counter];
      // A component option gets no action listener, so clicking it does not finish the dialog.
      if (button instanceof LwComponent)
			{
        LwComponent newComponent = (LwComponent)button;
        buttonPanel.add(newComponent);
      }
      else
      {
        LwButton aButton;
        if (button instanceof Image)
          aButton = new KLwButton(new LwImage((Image)button));
        else
          aButton = new KLwButton(button.toString());
        buttonPanel.add(aButton);

        // The index is captured per button, so finish() maps a click back to options[index].
        final int optionIndex = counter;
        LwActionListener buttonListener = new LwActionListener()
        {
          protected int index;

          {
            index = optionIndex;
          }

          public void actionPerformed(LwActionEvent e)
          {
            finish(index);
          }
        };
        if (buttonListener != null)
          aButton.addActionListener(buttonListener);
      }
    }

    return buttonPanel;
  }

  private LwComponent createIconPanel()
  {
    if (iconPanel == null)
    {
      iconPanel = new LwPanel();
      Insets insets = iconPanel.getInsets();
      insets.top = insets.left = 4;
      insets.bottom = insets.right = 4;
      iconPanel.setLwLayout(new LwFlowLayout(0, 0));
    }
    iconPanel.removeAll();

    if (icon != null)
      iconPanel.add(icon);
    else
    {
      String gif = null;
      // PLAIN_MESSAGE and any other type fall through with no icon. An explicit icon always takes
      // precedence.
      switch (messageType)
			{
			case ERROR_MESSAGE   : gif = "error.gif"; break;
			case INFORMATION_MESSAGE : gif = "information.gif"; break;
			case WARNING_MESSAGE : gif = "warning.gif"; break;
			case QUESTION_MESSAGE: gif = "question.gif"; break;
			}
      if (gif != null)
      {
        Image img = LwToolkit.getImage(ownerClass == null ? (ownerClass =
          classForName("com.brivorio.ui.lightweight.KLwOptionPane")) : ownerClass, gif);
        iconPanel.add(new LwImage(img));
      }
    }
    return iconPanel;
  }

	private int validateMessageType(int type)
	{
    if((type != ERROR_MESSAGE) &&
       (type != INFORMATION_MESSAGE) &&
       (type != WARNING_MESSAGE) &&
       (type != QUESTION_MESSAGE) &&
       (type != PLAIN_MESSAGE))
      throw new RuntimeException("KLwOptionPane: " +
        "type must be one of KLwOptionPane.ERROR_MESSAGE, " +
        "KLwOptionPane.INFORMATION_MESSAGE, " +
        "KLwOptionPane.WARNING_MESSAGE, " +
        "KLwOptionPane.QUESTION_MESSAGE " +
        "or KLwOptionPane.PLAIN_MESSAGE");
    return type;
  }

  /**
   * index is the chosen option's place in options. A negative or out-of-range index yields
   * CLOSED_OPTION (null).
   */
  private void finish(int index)
	{
    // avoiding conflict between options pane programmed closing and 
    // user-closing with the [x] button of the options pane window
    if (finishing)
      return; // current close is closing from options pane -> ignore
    finishing = true;
    try
    {
      // The input is read before the window closes, so the component is still readable.
      if (valueAccessor != null)
        inputValue = valueAccessor.fetchValue();
      else
        inputValue = null;

      if (options == null || index < 0 || index >= options.length)
        selectedValue = CLOSED_OPTION; // unplanned close
      else
        selectedValue = options[index]; // user select option (OK/Apply/Cancel)

      // When called from winClosed, the window is already closing, so it is not closed here.
      if (!closing)
      {
        // check whether this option is terminal
        boolean needToClose = true; // terminal option
        // A non-terminal option, such as APPLY by default, keeps the dialog open, but the callback
        // still fires with its value.
        for (int i = 0; nonTerminalOptions != null && i < nonTerminalOptions.length; i++)
        {
          if (nonTerminalOptions[i] == selectedValue)
            needToClose = false;
        }
        if (needToClose)
          desktop.closeWin(this);
      }

      // The callback runs after any close, and finishing is reset in finally. A throwing callback
      // therefore does not leave the pane unable to finish again.
      if (callback != null)
        callback.complete(listenerContext, selectedValue, inputValue);
    }
    finally
    {
      finishing = false;
    }
  }
  
  /**
   * Returns current callback listener context.
   */
  public Object getListenerContext()
  {
    return listenerContext;
  }


	public LwKeyListener getLwKeyListener()
	{
		if(keyListener == null)
		{
			keyListener = new LwKeyListener()
			{
				public void keyTyped(LwKeyEvent e)
				{
				}
				public void keyReleased(LwKeyEvent e)
				{
				}
				public void keyPressed(LwKeyEvent e)
				{
					// Enter acts only when it is clear which option it picks: no options, one
					// option, or a first option that is YES or OK by reference. For example,
					// OK_CANCEL_OPTIONS makes Enter mean OK, but {"Save","Discard"} ignores it.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) // Enter
					{
            if (options == null ||
                options.length <= 1 ||
                (options[0] != null &&
                 (options[0] == YES_OPTION ||
                  options[0] == OK_OPTION)))
              finish(0); // simulate click on first button
					}
					else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) // Escape
            finish(-1); // simulate close out of options pane
				}
			};
		}
		return keyListener;
	}

  ////////////////////
  // public methods //
  ////////////////////
	public void abort()
	{
		try
    {
      desktop.closeWin(this);
    }
    catch(Exception e) {}
  }
  
  /**
   * Default ok() button action. 
   **/
  public void ok()
  {
    finish(0);
  }

	/**
	* Returns entered main value of dialog.
	*   @return <code>Object</code> - entered main value of dialog
	**/
	public Object getFinalValue()
	{
    if (valueAccessor != null)
			return valueAccessor.fetchValue();
		else
			return inputValue;
	}

  /**
	* Sets main value of dialog input component.
	**/
  public void setValue(Object value)
  {
    if (valueAccessor != null) valueAccessor.setValue(value);
  }

	/**
	* Opens this dialog on the desktop of the given component.
	*	@param parentComponent component whose desktop shows the dialog;
  *   if <code>null</code>, LwToolkit.getDesktop(null) will be used.
  *	@param listener listener to notify for dialog results;
  *   if <code>null</code> - no call-back method.
  *	@param listenerContext Object - any object for additional context;
  *   passed to listener.
	**/
  public void startDialog(LwComponent parentComponent, CompletionListener listener, Object listenerContext)
  {
    this.callback = listener;
    this.listenerContext = listenerContext;
    
    desktop = (parentComponent != null) ? LwToolkit.getDesktop(parentComponent) :
      LwToolkit.getDesktop(null);
		// request focus for the desktop before opening the dialog
		if (desktop instanceof java.awt.Component) ((java.awt.Component)desktop).requestFocus();
    // center option pane horizontally
    setLocation((desktop.getSize().width - getSize().width) / 2, 0);
    desktop.openWin(this, null, 1);
  }

  // catch win closing
  public void winClosed(LwWinEvent e) {
    closing = true;
    try {
      if (!finishing)
        finish(-1); // simulate close out of options pane
    } finally {
      closing = false;
    }
  }

  //////////////////////
  // Option dialog    //
  //////////////////////

  /**
   * Creates and opens a dialog giving the user a set of options to choose from.
   * The result is delivered through the <code>CompletionListener</code>.
   *
   *	@param parentComponent component whose desktop shows the dialog
	 *	@param title the title string for the dialog
   *	@param message Object - the message to display;
   *   if <code>null</code> - an empty message is shown
	 *	@param type ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE,
   *   QUESTION_MESSAGE or PLAIN_MESSAGE
	 *	@param icon image to display left of message;
	 *	  if <code>null</code> the default image for the message type is used
   *	@param options Object [] - the options to display as buttons at bottom of dialog
	 *  @param values Object[] - set of values to choose from: 
   *       if null - no input value, if empty-array - text input field is created,
   *       otherwise a combo box is created with these elements
	 *	@param initialValue value used to initialize the input component
	 *	@param listener listener to notify for dialog results
	 *	@param listenerContext Object - any object for additional context 
	 *            passed to listener.
   *
   * @return the opened option pane
   */
  public static KLwOptionPane showOptionDialog(LwComponent parentComponent,
      String title, Object message, 
      int type, LwImage icon, 
      Object [] options, Object [] values, Object initialValue,
      CompletionListener listener, Object listenerContext) 
  {
    KLwOptionPane optionPane = new KLwOptionPane(title, 
                  message, type, icon, 
                  options, values, initialValue);

    optionPane.startDialog(parentComponent, listener, listenerContext);
    return optionPane;
  }
  
  /**
   * A single OK button and no callback, so the user's choice is not reported.
   */
  public static void showMessageDialog(LwComponent parentComponent,
              String title, Object message, int type) {

    KLwOptionPane d= new KLwOptionPane(title, 
                  message, type, null, 
                  DEFAULT_OPTIONS, null, null);
    d.startDialog(parentComponent, null, null);
  }

  public static void showErrorDialog(LwComponent parentComponent,
              String title, Object message) {

    KLwOptionPane d= new KLwOptionPane(title, 
                  message, ERROR_MESSAGE, null, 
                  DEFAULT_OPTIONS, null, null);
    d.startDialog(parentComponent, null, null);
  }
  
  // class used to load the dialog images
  static Class ownerClass;
  /**
   * The checked exception is rethrown as an unchecked NoClassDefFoundError, with the original kept
   * as the cause.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
