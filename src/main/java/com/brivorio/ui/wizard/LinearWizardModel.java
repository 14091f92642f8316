package com.brivorio.ui.wizard;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple model for a LinearWizard that has WizardSteps. 
 * This is a simple sequential model where the only movement
 * is forward and backward.
 */
public class LinearWizardModel extends AbstractWizardModel {
	/**
	 * Construct a LinearWizard model given the first NavigableWizardStep.
    * @param firstStep the first NavigableWizardStep in this.
    */
	public LinearWizardModel(NavigableWizardStep firstStep) {
		this(firstStep, null);
  }

	/**
	 * Construct a LinearWizard model given the first NavigableWizardStep and
	 * the collected information.
    * @param firstStep the first NavigableWizardStep in this.
    * @param defaultInfo the info collected by the wizard thus far.
    */
	public LinearWizardModel(NavigableWizardStep firstStep, Object defaultInfo) {
		super(firstStep, defaultInfo);
  }

	/**
	 * Returns a collection of steps for this wizard.
   * @return a collection of WizardSteps.
   */
  public Iterator getSteps() {
  	// Only the current step is listed, and the list is empty when there is none. WizardPanel adds
  	// the UI of later steps as they become current.
  	List list = new LinkedList();
    WizardStep step = getCurrentStep();
    if (step != null) {
    	list.add(step);
    }
    return list.iterator();
	}

	/**
	 * Changes the current step of this wizard.
   * @throws ClassCastException if the step passed is not a NavigableWizardStep.
   */
  public void setCurrentStep(WizardStep step) {
  	// The cast keeps every current step a NavigableWizardStep, which nextStep() and backStep()
  	// rely on.
  	super.setCurrentStep((NavigableWizardStep)step);
  }

	/**
	 * Get the step to move to forward.
   * @return the next WizardStep to transition to.
   */
  protected WizardStep nextStep() {
    NavigableWizardStep step = (NavigableWizardStep)getCurrentStep();
    if (step == null) 
    	return null;
    else
    	return step.getNextStep();
	}

	/**
	 * Get the step to move to backward.
   * @return the next WizardStep to transition to.
   */
  protected WizardStep backStep() {
    // The target is whatever step the current one recorded in currentNotify, not a fixed
    // predecessor.
    NavigableWizardStep step = (NavigableWizardStep)getCurrentStep();
    if (step == null) 
    	return null;
    else
      return step.getBackStep();
	}
}
