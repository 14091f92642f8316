package com.brivorio.ui.wizard;

import java.util.EventListener;

/**
 * This is the listener for a wizard state.  This allows you to see when
 * steps change or the wizard itself is cancelled.
 *<p>
 * For more information, see WizardModel and AbstractWizardModel
 */
public interface WizardModelListener extends EventListener {
  /**
   * Tells client that the state of the cancel/next/back has changed.
   * @param evt the wizard event.
   */
  public void wizardStepStateChanged(WizardModelEvent evt);

  /**
   * Tells client that the current step has changed.
   * @param evt the wizard event.
   */
  public void wizardCurrentStepChanged(WizardModelEvent evt);

  /**
   * Tells client that the wizard has been cancelled.
   * @param evt the wizard event.
   */
  public void wizardCancelled(WizardModelEvent evt);

  /**
   * Tells client that the wizard has finished successfully.
   * @param evt the wizard event.
   */
  public void wizardFinished(WizardModelEvent evt);
}
