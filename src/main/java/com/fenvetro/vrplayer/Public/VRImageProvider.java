/*
 * Source of three bitmaps given to the player through setVrImageProvider.
 */
package com.fenvetro.vrplayer.Public;

import android.graphics.Bitmap;

public interface VRImageProvider {
    Bitmap loadingImage();
    Bitmap topImage();
    Bitmap bottomImage();
}
