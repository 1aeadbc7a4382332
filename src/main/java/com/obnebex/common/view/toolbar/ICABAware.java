package com.obnebex.common.view.toolbar;

/**
 * Implemented by the screen whose action bar ActionBarVisibilityHandler shows and hides.
 */
public interface ICABAware {
   /**
    * Used to set the visibility status of the CAB.
    *
    * @param bActionBarVisible visibility
    */
   void toggleActionBar(final boolean bActionBarVisible);

   /**
    * Used to toggle whether the CAB is in or out of CAB Mode.
    */
   void exitCABMode();
}
