package com.brivorio.meson;

/**
 * A plug-in module of a blackboard, loaded by the script call Meson.gluon("class name").  The
 * blackboard makes one instance with the no-argument constructor and calls init; the gluon then
 * registers its built-in functions with registerFunctionHandlers and usually loads its script.
 */
public interface Gluon {
    /** Called once, when the gluon is loaded */
    public void init(Blackboard bb) throws MesonException;

    /** (Re)starts the gluon's worker threads */
    public void reinit(Blackboard bb);

    /** The blackboard is dying: stop threads, close streams */
    public void destroy(Blackboard bb);

    /** Called before the blackboard is rolled back to a checkpoint */
    public void restoring(Blackboard bb);

    /**
     * Runs the built-in function registered under name (the same String instance, so it may be
     * compared with ==).  Arguments are read with bb.getLocal ("arg" holds the call's argument),
     * results may be handed back to the calling script with bb.setLocal.
     */
    public Object builtIn(Blackboard bb, String name) throws Exception;
}
