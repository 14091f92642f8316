/*
 * Pairs the interactor that fired with the value it reported; neither is changed after
 * construction.
 */
package com.brivorio.master.interact;

public class InteractionEvent {
    private Interactor source;
    private Object value;

    public InteractionEvent(Interactor source, Object newValue) {
        this.source = source;
        this.value = newValue;
    }

    public Interactor getSource() {
        return source;
    }

    public Object getValue() {
        return value;
    }
}
