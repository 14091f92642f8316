package com.brivorio.ui.wizard;

import java.awt.Window;

/**
 * A WizardModelListener for the window that shows a wizard. Step changes need
 * nothing from the window; subclasses close it when the wizard is cancelled
 * or finished.
 */
public abstract class WindowWizardListener implements WizardModelListener {
    private Window window;

    public WindowWizardListener(Window window) {
        this.window = window;
    }

    /**
     * @return the window showing the wizard.
     */
    public Window getWindow() {
        return window;
    }

    public void wizardStepStateChanged(WizardModelEvent evt) {
    }

    public void wizardCurrentStepChanged(WizardModelEvent evt) {
    }
}
