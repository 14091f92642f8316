package com.brivorio.ui.wizard;

import java.awt.Component;

/**
 * Wizard UI interface step.  This is separate from a model.
 */
public interface WizardStep {
    /**
     * Get the UI of this wizard.
     * @return the wizard step UI.
     */
    public Component getStepUI();
	
    /**
     * Is the back button enabled.
     * @see #back() 
     * @return true if enabled, false if disabled.
     */
    public boolean isBackEnabled();
	
    /**
     * Is the next button enabled.
     * @see #next()
     * @return true if enabled, false if disabled.
     */
    public boolean isNextEnabled();
	
    /**
     * Is the cancel button enabled.
     * @see #cancel()
     * @return true if enabled, false if disabled.
     */
    public boolean isCancelEnabled();
	
    /**
     * Is the finish button enabled.
     * @see #finish()
     * @return true if enabled, false if disabled.
     */
    public boolean isFinishEnabled();
	
    /**
     * Is the back button visible.
     * @see #back()
     * @return true if the back button should be visible.
     */
    public boolean isBackVisible();
	
    /**
     * Is the next button visible.
     * @see #next()
     * @return true if the next button should be visible.
     */
    public boolean isNextVisible();
	
    /**
     * Is the cancel button visible.
     * @see #cancel()
     * @return true if the cancel button should be visible.
     */
    public boolean isCancelVisible();
	
    /**
     * Is the finish button visible.
     * @see #finish()
     * @return true if the finish button should be visible.
     */
    public boolean isFinishVisible();
	
    /**
     * User pressed back and this wizard step is notified.
     * @return <tt>true</tt> if the back event was succesfully processed
     * and the wizard model may go on (like moving to the previous 
     * wizard step).
     */
    public boolean back();
	
    /**
     * User pressed next and this wizard step is notified.
     * @return <tt>true</tt> if the next event was succesfully processed
     * and the wizard model may go on (like moving to the next 
     * wizard step).
     */
    public boolean next();
	
    /**
     * User pressed finish and this wizard step is notified.
     * @return <tt>true</tt> if the finish event was succesfully processed
     * and the wizard model may finish.
     */
    public boolean finish();
	
    /**
     * User pressed cancel and this wizard step is notified.
     * @return <tt>true</tt> if the cancel event was succesfully processed
     * and the wizard model may cancel.
     */
    public boolean cancel();
	
	/**
	 * A new step is being made the current step.
	 * @param prevStep the last wizard step (null if this is the first step
	 * to be current)
	 */
	public void currentNotify(WizardStep prevStep);
	
    /**
     * Label for the back button.
     * @see #back()
     * @return text for the back button.
     */
    public String getBackLabel();
	
    /**
     * Label for the next button.
     * @see #next()
     * @return text for the next button.
     */
    public String getNextLabel();
	
    /**
     * Label for the cancel button.
     * @see #cancel()
     * @return text for the cancel button.
     */
    public String getCancelLabel();
	
    /**
     * Label for the finish button.
     * @see #finish()
     * @return text for the finish button.
     */
    public String getFinishLabel();
}
