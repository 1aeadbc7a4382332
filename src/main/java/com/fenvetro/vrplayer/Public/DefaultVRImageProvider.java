/*
 * Image provider that returns null for the loading, top and bottom bitmaps. Its protected
 * constructor limits creation to this package or subclasses.
 */
package com.fenvetro.vrplayer.Public;

import android.graphics.Bitmap;

public class DefaultVRImageProvider implements VRImageProvider {

    protected DefaultVRImageProvider() {
    }

    @Override
    public Bitmap loadingImage() {
        return null;
    }

    @Override
    public Bitmap topImage() {
        return null;
    }

    @Override
    public Bitmap bottomImage() {
        return null;
    }
};
