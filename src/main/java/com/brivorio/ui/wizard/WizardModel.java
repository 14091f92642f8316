package com.brivorio.ui.wizard;

import java.util.Iterator;

/**
 * This is a model for a wizard that has WizardStep objects. For linear
 * wizards using only next() and back() will suffice.
 */
public interface WizardModel {
    /**
     * Get information about the wizard being used.
     * @return a source of information.
     */
    public Object getCurrentInfo();
	
    /**
     * Get the current step for the UI to be displayed
     * @return the new step of the wizard.
     */
    public WizardStep getCurrentStep();
	
    /**
     * Returns a collection of steps for this wizard.
     * @return a collection of WizardSteps.
     */
    public Iterator getSteps();
	
    /**
     * Move to the next state of this wizard.
     */
    public boolean next();
	
    /**
     * Move to the previous state in this wizard model.
     */
    public boolean back();
	
    /**
     * Finish the current wizard, this means it was completed and
     * successful.
     * @return true if the wizard finished successfully.
     */
    public boolean finish();
	
    /**
     * Cancel the current wizard.
     * @return true if cancelled succesfully.
     */
    public boolean cancel();
	
    /**
     * Determine if the wizard was cancelled.
     * @return true if it was cancelled, false otherwise.
     */
    public boolean isCancelled();
	
    /**
     * Add a wizard model listener for state change and to see when 
     * a wizard is cancelled or finished.
     * @param wiz a new wizard model listener.
     */
    public void addWizardModelListener(WizardModelListener wiz);
	
    /**
     * Remove the wizard model listener.
     * @param wiz a old wizard model listener.
     */
    public void removeWizardModelListener(WizardModelListener wiz);
	
    /**
     * Get the listeners of this model
     * @return the listeners for this wizard model
     */
    public WizardModelListener[] getWizardModelListeners();
	
    /**
     * Many models, may hold wizard data and need to notify the state
     * that everything is intialized.  Some models, force the step
     * to call currentNotify
     * @see com.brivorio.ui.wizard.WizardStep#currentNotify(com.brivorio.ui.wizard.WizardStep)
     */
    public void initNotify();
}
