package com.brivorio.ui.wizard;

import java.awt.Component;

/**
 * Simple setup for a wizard step for most of the UI. Any
 * errors allow/disallow state changes.
 */
public abstract class AbstractWizardStep implements WizardStep {
  /**
   * These values select the initial button states in initButtons. Any other value falls to the
   * default case: Back, Next and Cancel on, Finish hidden.
   */
  public static final int STEP_TYPE_FIRST = 0;
  public static final int STEP_TYPE_LAST = 1;
  public static final int STEP_TYPE_MIDDLE = 2;
  public static final int STEP_TYPE_DEADEND = 3;
  public static final int STEP_TYPE_WORKER = 4;
  public static final int STEP_TYPE_DUMB = 5;
 
  // the UI once created for this step
  private Component stepUI;
  /**
   * Consulted first by AbstractWizardModel.getCurrentInfo(), where null falls back to the model's
   * default info. It is set only at construction.
   */
  private Object stepInfo;

  // what buttons/state exists for this step
  private boolean backVisible;
  /**
   * Within this class, the visible and enabled flags change only through initButtons.
   */
  private boolean backEnabled;

  private boolean nextVisible;
  private boolean nextEnabled;

  private boolean cancelVisible;
  private boolean cancelEnabled;

  private boolean finishVisible;
  private boolean finishEnabled;

  /**
   * Creates a new step of the specified type with no wizard step information.
   * @see #STEP_TYPE_DEADEND
   * @see #STEP_TYPE_DUMB
   * @see #STEP_TYPE_FIRST
   * @see #STEP_TYPE_LAST
   * @see #STEP_TYPE_MIDDLE
   * @see #STEP_TYPE_WORKER
   * @param stepType type of step for this wizard step.
   */
  public AbstractWizardStep(int stepType) {
    // initButtons is final, so a subclass cannot override this constructor call and run against a
    // half-built object.
    initButtons(stepType);
  } 

  /**
   * Creates a new step of the specified type and specifies the wizard-step
   * information for the data component.
   * @see #STEP_TYPE_DEADEND
   * @see #STEP_TYPE_DUMB
   * @see #STEP_TYPE_FIRST
   * @see #STEP_TYPE_LAST
   * @see #STEP_TYPE_MIDDLE
   * @see #STEP_TYPE_WORKER
   * @param stepType type of step for this wizard step.
   * @param info the information for this component.
   */
  public AbstractWizardStep(int stepType, Object info) {
    this.stepInfo = info;
    initButtons(stepType);
  } 

  /**
   * Since most steps will follow a general patter, this will allow
   * most bahavior to follow a specific type.  This is used to determine
   * the button visiblity/enable state.
   * @param stepType the type of step defined by the wizard.
   */
  public final void initButtons(int stepType) {
    switch(stepType) {
      // Next and Cancel only: nothing precedes a first step and it cannot finish.
      case STEP_TYPE_FIRST :
        backVisible   = false;
        backEnabled   = false;

        nextVisible   = true;
        nextEnabled   = true;

        cancelVisible = true;
        cancelEnabled = true;

        finishVisible = false;
        finishEnabled = false;

        break;

      case STEP_TYPE_MIDDLE :
        backVisible   = true;
        backEnabled   = true;

        nextVisible   = true;
        nextEnabled   = true;

        cancelVisible = true;
        cancelEnabled = true;

        finishVisible = false;
        finishEnabled = false;

        break;

      // Only Finish is offered. Closing the window in WizardPanel therefore finishes rather than
      // cancels.
      case STEP_TYPE_LAST :
        backVisible   = false;
        backEnabled   = false;

        nextVisible   = false;
        nextEnabled   = false;

        cancelVisible = false;
        cancelEnabled = false;

        finishVisible = true;
        finishEnabled = true;

        break;

      // Back and Next are shown but disabled, leaving Cancel as the only way out until the buttons
      // are reset, for example by calling initButtons with another type.
      case STEP_TYPE_WORKER :
        backVisible   = true;
        backEnabled   = false;

        nextVisible   = true;
        nextEnabled   = false;

        cancelVisible = true;
        cancelEnabled = true;

        finishVisible = false;
        finishEnabled = false;

        break;

      // Next is shown but disabled, so the user may only go back or cancel.
      case STEP_TYPE_DEADEND :
        backVisible   = true;
        backEnabled   = true;

        nextVisible   = true;
        nextEnabled   = false;

        cancelVisible = true;
        cancelEnabled = true;

        finishVisible = false;
        finishEnabled = false;

        break;

      // Everything is hidden and disabled. WizardPanel's close handler then does nothing, because
      // neither finish nor cancel is enabled.
      case STEP_TYPE_DUMB :
        backVisible   = false;
        backEnabled   = false;

        nextVisible   = false;
        nextEnabled   = false;

        cancelVisible = false;
        cancelEnabled = false;

        finishVisible = false;
        finishEnabled = false;

        break;

      default :
        backVisible   = true;
        backEnabled   = true;

        nextVisible   = true;
        nextEnabled   = true;

        cancelVisible = true;
        cancelEnabled = true;

        finishVisible = false;
        finishEnabled = false;
        break;

    } 
  } 

  /**
   * Create the UI for this wizard step.  This will allow the model to
   * ask the step for its current state.  This should be OK to instantiate
   * at this point.
   * @return the new swing UI component for this step.
   */
  protected abstract Component createStepUI();

  /**
   * Get the UI of this wizard.
   * @return the wizard step UI.
   */
  public Component getStepUI() {
    // Built once and cached. WizardPanel matches step UIs by identity, so this must keep returning
    // the same component.
    if (stepUI == null) 
        stepUI = createStepUI();
    return stepUI;
  } 

  /**
   * Get information about this wizard step
   * @return step data.
   */
  public Object getStepInfo() {
    return stepInfo;
  }

  /**
   * Is the back button enabled.
   * @see #back()
   * @return true if enabled, false if disabled.
   */
  public boolean isBackEnabled() {
    return backEnabled;
  } 

  /**
   * Is the back button visible.
   * @see #back()
   * @return true if the back button should be visible.
   */
  public boolean isBackVisible() {
    return backVisible;
  } 

  /**
   * Label for the back button.
   * @see #back()
   * @return text for the back button.
   */
  public String getBackLabel() {
    // Non-null labels here replace WizardPanel's defaults, so these steps show "Back" rather than
    // "< Back".
    return "Back";
  } 

  /**
   * User pressed back and this wizard step is notified.
   * The wizard model should ask for the notification.  The NavigableWizardStep
   * tracks the previous step.  This method should be overriden to notify
   * normal behavior.
   * @see NavigableWizardStep
   * @return <tt>true</tt> if the back event was succesfully processed
   * and the wizard model may go on (like moving to the previous 
   * wizard step).
   */
  public boolean back() {
    // Returning false vetoes the move and leaves the current step unchanged.
    return true;
  } 

  /**
   * Is the next button enabled.
   * @see #next()
   * @return true if enabled, false if disabled.
   */
  public boolean isNextEnabled() {
    return nextEnabled;
  } 

  /**
   * Is the next button visible.
   * @see #next()
   * @return true if the next button should be visible.
   */
  public boolean isNextVisible() {
    return nextVisible;
  } 

  /**
   * Label for the next button.
   * @see #next()
   * @return text for the next button.
   */
  public String getNextLabel() {
    return "Next";
  } 

  /**
   * User pressed next and this wizard step is notified.
   * The wizard model should ask for the notification.  This
   * method should be overriden to notify normal behavior.  This returns
   * true, letting the wizard model go on to the next step.
   * @see NavigableWizardStep
   * @return <tt>true</tt> if the next event was succesfully processed
   * and the wizard model may go on (like moving to the next 
   * wizard step).
   */
  public boolean next() {
    return true;
  } 

  /**
   * Is the cancel button enabled.
   * @see #cancel()
   * @return true if enabled, false if disabled.
   */
  public boolean isCancelEnabled() {
    return cancelEnabled;
  } 

  /**
   * Is the cancel button visible.
   * @see #cancel()
   * @return true if the cancel button should be visible.
   */
  public boolean isCancelVisible() {
    return cancelVisible;
  } 

  /**
   * Label for the cancel button.
   * @see #cancel()
   * @return text for the cancel button.
   */
  public String getCancelLabel() {
    return "Cancel";
  } 

  /**
   * User pressed cancel and this wizard step is notified. The wizard model
   * fires the cancel event.
   * This method should be overriden to notify normal behavior. 
   * This returns true, letting the wizard model cancel the wizard.
   * If this returns false the wizard will not close its window.
   * @return <tt>true</tt> if the cancel event was succesfully processed
   * and the wizard model may cancel the wizard.
   */
  public boolean cancel() {
    // Returning false keeps the wizard open and leaves isCancelled() unchanged.
    return true;
  } 

  /**
   * Is the finish button enabled.
   * @see #finish()
   * @return true if enabled, false if disabled.
   */
  public boolean isFinishEnabled() {
    return finishEnabled;
  } 

  /**
   * Is the finish button visible.
   * @see #finish()
   * @return true if the finish button should be visible.
   */
  public boolean isFinishVisible() {
    return finishVisible;
  } 

  /**
   * Label for the finish button.
   * @see #finish()
   * @return text for the finish button.
   */
  public String getFinishLabel() {
    return "Finish";
  } 

  /**
   * User pressed finish and this wizard step is notified. the wizard model
   * fires the finish event.
   * This method should be overriden to notify normal behavior. 
   * This returns true, letting the wizard model finish the wizard.
   * If this returns false the wizard will not close its window.
   * @return <tt>true</tt> if the finish event was succesfully processed
   * and the wizard model may finish the wizard.
   */
  public boolean finish() {
    return true;
  } 

  /**
   * This tells the wizard step that this step is becoming the current step.
   * This should not be called once this step is current.
   * @see com.brivorio.ui.wizard.WizardStep#currentNotify(com.brivorio.ui.wizard.WizardStep)
   * @param lastStep the last step that was current.
   */
	public void currentNotify(WizardStep lastStep) {
  }
}
