package com.brivorio.ui.wizard;

import java.util.EventObject;

/**
 * The event a WizardModel sends to its WizardModelListeners.
 */
public class WizardModelEvent extends EventObject {
    public WizardModelEvent(WizardModel model) {
        super(model);
    }

    /**
     * @return the model whose state changed.
     */
    public WizardModel getModel() {
        return (WizardModel)getSource();
    }
}
