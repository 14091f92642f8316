package com.brivorio.master.meson;

/** Told by MesonAdapter when the script calls MasterEditor.preRenderTick */
public interface TickListener {
    public void tick();
}
