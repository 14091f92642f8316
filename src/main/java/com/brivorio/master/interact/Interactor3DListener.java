package com.brivorio.master.interact;

/** Listener for interaction events.**/

public interface Interactor3DListener {

  // Interaction has begun
  public void interactionBegin(InteractionEvent event);

  // Interaction has a new value
  public void interactionChange(InteractionEvent event);

  // Interaction has ended
  public void interactionEnd(InteractionEvent event);

}
