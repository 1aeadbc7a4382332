// Stand-in for the Cardboard SDK: the eye a StereoRenderer draws. The stand-in view only ever
// draws one monocular eye whose view matrix is the identity.
package com.google.vrtoolkit.cardboard;

public class Eye {

    public static class Type {
        public static final int MONOCULAR = 0;
    }

    private final int type;
    private final float[] eyeView = new float[16];

    Eye(int type) {
        this.type = type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public int getType() {
        return type;
    }
}
