package com.brivorio.meson;

/**
 * Hook for showing an on-screen keyboard.
 */
public interface KeyboardGLHook {
   /**
    * Requests that the keyboard be shown for the given UI object.
    *
    * @param uitk the UI object the keyboard is connected to.
    */
   public boolean showKeyboard(Object uitk);

   /**
    * Sets the keyboard mode for the given UI object.
    *
    * @param uitk the UI object the keyboard is connected to.
    */
   public boolean setKeyboardMode(Object uitk);

}
