package com.brivorio.ui.wizard;

/**
 * This is an abstract base class that allows you to choose which step
 * is next.  This step tracks the step that is referenced as the 'back' 
 * step for this one.
 */
public abstract class NavigableWizardStep extends AbstractWizardStep {
  /**
   * Set only by currentNotify. It is null for the first step, or when the previous step is not a
   * NavigableWizardStep.
   */
  private NavigableWizardStep backStep;

  /**
   * Construct a new NavigableWizardStep.  The step type is passed here 
   * so that the buttons can be initialized.
   * @see #STEP_TYPE_DEADEND
   * @see #STEP_TYPE_DUMB
   * @see #STEP_TYPE_FIRST
   * @see #STEP_TYPE_LAST
   * @see #STEP_TYPE_MIDDLE
   * @see #STEP_TYPE_WORKER
   * @param stepType the type of step this is for slightly better uniform 
   *                 behavior.
   */
  public NavigableWizardStep(int stepType) {
    super(stepType);
  }

  /**
   * Since, wizard steps can be linked together arbitrarily, the back button
   * is only enabled if this instance has a previous step in the list.
   * @see com.brivorio.ui.wizard.WizardStep#isBackEnabled()
   * @return true if a back step is set
   */
  public boolean isBackEnabled() {
  	// Both the type's back setting and a recorded back step are required, so a MIDDLE step shown
  	// first has Back disabled.
  	return super.isBackEnabled() && backStep != null;
  }

  /**
   * Get the next step that this wizard step may take.
   * @see com.brivorio.ui.wizard.WizardStep#next()
   * @return the step to transition to from this step.  It should be OK to 
   *         create a new one here.
   */
  public abstract NavigableWizardStep getNextStep();

  /**
   * Get the previous step in the wizard model.  This is set when entering
   * this step.
   * @return the previous step in the step sequence.
   */
  public NavigableWizardStep getBackStep() {
  	return backStep;
  }

	/**
	 * When coming to this step from another, the previous step will be
	 * set as a 'back step' for this one.
   * @see com.brivorio.ui.wizard.AbstractWizardStep#currentNotify(WizardStep)
   */
  public void currentNotify(WizardStep prevStep) {
  	// Overwritten on each forward entry so it holds the step just left; arrival through back()
  	// keeps the existing back step.
  	if (prevStep instanceof NavigableWizardStep &&
  			((NavigableWizardStep)prevStep).getBackStep() == this)
  		return;
  	if (prevStep != null && 
  			prevStep instanceof NavigableWizardStep)
    	backStep = (NavigableWizardStep)prevStep;
    else
    	backStep = null;
	}
}
