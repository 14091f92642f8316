package com.brivorio.ui.lightweight;

/**
 * Holds the input component of an option pane and reads or writes its value.
 */
class ValueAccessor
{
    protected Object component;

    private final KLwOptionPane owner;

    public ValueAccessor(KLwOptionPane owner)
    {
        this(owner, null);
    }

    public ValueAccessor(KLwOptionPane owner, Object component)
    {
        this.owner = owner;
        this.component = component;
    }

    /**
     * In this base form the stored object itself is the value. The subclasses read it from an
     * input component instead.
     */
    public Object fetchValue()
    {
        return component;
    }

    public void setValue(Object newValue)
    {
        component = newValue;
    }
}
