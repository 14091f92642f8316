package com.brivorio.ui.wizard;

import javax.swing.event.EventListenerList;

/**
 * Abstract class for a WizardModel that has WizardSteps. 
 * This provides common operations like changing 
 * state (current wizard step) and moving forward and backward.
 */
public abstract class AbstractWizardModel implements WizardModel {
    /**
     * Listeners are held as (class, listener) pairs, and the fire methods walk them two entries at
     * a time.
     */
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Starts false. A successful cancel() sets it and a successful finish() clears it.
     */
    private boolean cancelled;
    private Object defaultInfo;
    private WizardStep currentStep;
	  /**
	   * Stays false until initNotify(). Before that, setCurrentStep only swaps the step, so a step
	   * chosen during setup gets a single currentNotify(null) from initNotify().
	   */
	  private boolean initialized;
	
    /**
     * Creates a wizard model with the given info.
     * @param info a reference to some sort of 'wizard' data.
     * @param step the first step to show in the wizard.
     */
    public AbstractWizardModel(WizardStep step, Object info) {
      defaultInfo       = info;
	    currentStep       = step;
    }
	
    /**
     * Get 'the wizard's' data.  This may be retrieved hierarchically from
     * the current step to the default information for this model.
     * @return the data that this wizard has collected.
     */
    public Object getCurrentInfo() {
        // Lookup order is the step's own info (an AbstractWizardStep with non-null info), then the
        // model default. The result is null when there is no current step.
        WizardStep step = getCurrentStep();
        if (step == null) 
            return null;
        // first check the step itself.
        if (step instanceof AbstractWizardStep) {
            Object stepInfo = 
                ((AbstractWizardStep)step).getStepInfo();
            if (stepInfo != null) 
                return stepInfo;
        }
        // otherwise see if it is set in the model
        return getDefaultInfo();
    }
	
    /**
     * Return the information that is set in the wizard model itself.
     * @see #setDefaultInfo(java.lang.Object)
     * @return the data for this model.
     */
    public Object getDefaultInfo() {
        return defaultInfo;
    }
	
    /**
     * Changes the default information for this model.
     * @see #getDefaultInfo()
     * @param info some sort of info.
     */
    public void setDefaultInfo(Object info) {
        defaultInfo = info;
    }
	
    /**
     * The wizard model should call this when starting the model
	 * so that it can cause some initial listeners to be notified.
	 * @see com.brivorio.ui.wizard.WizardModel#initNotify()
	 */
	public void initNotify() {
    // Set even when there is no current step, so any later setCurrentStep call notifies at once.
    initialized = true;
    WizardStep current = getCurrentStep();
    if (current == null) return;
    // A null previous step marks this as the first step, so a NavigableWizardStep gets no back
    // step.
    current.currentNotify(null);
    fireCurrentStepChanged();
	}
	
    /**
     * Get the current step in the model.
     * @see #setCurrentStep(com.brivorio.ui.wizard.WizardStep)
     * @return the current step in the model.
     */
    public WizardStep getCurrentStep() {
        return currentStep;
    }
	
    /**
     * Returns the next step in the model from the current step.
     * @return the next step from the current step.
     */
    protected abstract WizardStep nextStep();
	
    /**
     * Returns the step preceeding the current step in this model
     * @return the next step (previous) from the current step.
     */
    protected abstract WizardStep backStep();
	
    /**
     * Move to the next step in the current model.
     * This will fire the current step changed event if its OK.
     * @see #nextStep()
     * @see #fireCurrentStepChanged()
     * @return true if moved to the next wizard step, false if 
     * a problem or at the end (need to finish, or add steps)
     */
    public boolean next() {
        // Requires a current step; with none, the call below throws NullPointerException.
        WizardStep current = getCurrentStep();
        // The step can veto the move by returning false.
        if (!current.next()) 
            return false;
        // If the step's own next() already changed the current step, for example via
        // setCurrentStep, that change stands and this move is dropped.
        if (current != getCurrentStep()) 
            return false;
        WizardStep next = nextStep();
        if (next == null) 
            return false;
        // The field is set before currentNotify and the event. Listeners read getCurrentStep(),
        // and a NavigableWizardStep records the old step as its back step.
        currentStep = next;
        currentStep.currentNotify(current);
        fireCurrentStepChanged();
        return true;
    }
	
    /**
     * Move to the preceding step in the model.
     * This will fire the current step changed event if its OK.
     * @see #backStep()
     * @see #fireCurrentStepChanged()
     * @return true if the next step was created correctly, false if the
     * wizard cannot go back.
     */
    public boolean back() {
        // Same sequence as next(): the step may veto, a step change made by the step itself wins,
        // then the model switches, notifies and fires.
        WizardStep current = getCurrentStep();
        if (!current.back()) 
            return false;
        if (current != getCurrentStep()) 
            return false;
        WizardStep back = backStep();
        if (back == null) 
            return false;
        currentStep = back;
        currentStep.currentNotify(current);
        fireCurrentStepChanged();
        return true;
    }
	
    /**
     * Cancels the wizard and returns true if a change occured. If
     * the current step accepts the cancellation then this will fire
     * the wizard cancelled event.
     * @see #fireWizardCancelled()
     * @return true if cancelled, false if not.
     */
    public boolean cancel() {
        // Requires a current step. If the step refuses, the cancelled flag is left as it was and
        // nothing is fired.
        boolean result = getCurrentStep().cancel();
        if (result) {
            cancelled = true;
            fireWizardCancelled();
        }
        return (result);
    }
	
    /** 
     * Finishes the wizard and accepts the information for the wizard.
     * This will cause the current step to notify it of succesfull
     * completion.  If the current step successfully completes then it
     * will fire the wizard finished event.
     * @return true if completed successfully without error.
     */
    public boolean finish() {
        boolean result = getCurrentStep().finish();
        if (result) {
            // A successful finish clears an earlier cancellation, so isCancelled() reflects the
            // last successful outcome.
            cancelled = false;
            fireWizardFinished();
        }
        // if false, then it couldn't successfully finish and it should
        // handle notifying the user.
        return (result);
    }
	
    /**
     * Changes current step in the wizard model.
     * @param newStep the new step in this model.
     */
    public void setCurrentStep(WizardStep newStep) {
        WizardStep current = getCurrentStep();
        // A null step or the same step is ignored, so no notification or event happens for it.
        if (newStep == null || newStep == current)
            return;
        currentStep = newStep;
        if (initialized) {
        	currentStep.currentNotify(current);
        	fireCurrentStepChanged();
        }
    }
  
    /**
     * Returns whether or not the wizard model has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }
	
    /**
     * Adds a wizard model listener to the list.
     * @param listener a model listener for wizard events.
     */
    public void addWizardModelListener(WizardModelListener listener) {
        listenerList.add(WizardModelListener.class, listener);
    }
	
    /**
     * Remove the wizard model listener from this wizard.
     * @param listener the wizard model listener to remove.
     */
    public void removeWizardModelListener(WizardModelListener listener) {
        listenerList.remove(WizardModelListener.class, listener);
    }
	
    /**
     * Get the listeners to the wizard model.
     * @return the listeners to this model, an empty array for none.
     */
    public WizardModelListener[] getWizardModelListeners() {
        return listenerList.getListeners(WizardModelListener.class);
    }
	
    /**
     * Notify listeners that the current step of this model has changed.
     * BE SURE TO CHANGE THE STEP BEFORE YOU CALL THIS!
     * @see #setCurrentStep(com.brivorio.ui.wizard.WizardStep)
     */
    protected void fireCurrentStepChanged() {
        WizardModelEvent wizardEvent = null;
        Object listeners[] = listenerList.getListenerList();
        // The list keeps the class at even indices and the listener at odd ones. Walking from the
        // end notifies the most recently added listener first. Removing a listener during dispatch
        // replaces the list's array rather than this one, so listeners that unregister themselves
        // do not disturb the loop.
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] != WizardModelListener.class)
                continue;
            // Created once, only if some listener is present, and shared by all listeners.
            if(wizardEvent == null)
                wizardEvent = new WizardModelEvent(this);
            ((WizardModelListener)listeners[i + 1]).wizardCurrentStepChanged(wizardEvent);
        }
    }
	
    /**
     * Notify listeners that the current step has changed its state
     * in some way.
     * @see com.brivorio.ui.wizard.WizardStep
     */
    protected void fireWizardStepStateChanged() {
        // Same reverse, pair-wise walk as fireCurrentStepChanged().
        WizardModelEvent wizardEvent = null;
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] != WizardModelListener.class)
                continue;
            if(wizardEvent == null)
                wizardEvent = new WizardModelEvent(this);
            ((WizardModelListener)listeners[i + 1]).wizardStepStateChanged(wizardEvent);
        }
    }
	
    /**
     * Notify listeners that the entire wizard has been cancelled.
     * @see #cancel()
     */
    protected void fireWizardCancelled() {
        WizardModelEvent wizardEvent = null;
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] != WizardModelListener.class)
                continue;
            if(wizardEvent == null)
                wizardEvent = new WizardModelEvent(this);
            ((WizardModelListener)listeners[i + 1]).wizardCancelled(wizardEvent);
        }
	
    }
	
    /**
     * Notify listeners that the wizard has been successfully finished.
     * @see #finish()
     */
    protected void fireWizardFinished() {
        WizardModelEvent wizardEvent = null;
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] != WizardModelListener.class)
                continue;
            if(wizardEvent == null)
                wizardEvent = new WizardModelEvent(this);
            ((WizardModelListener)listeners[i + 1]).wizardFinished(wizardEvent);
        }
  }
}
