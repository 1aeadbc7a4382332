// Stand-in for the Cardboard SDK: the viewport handed to onFinishFrame. The stand-in view draws
// one full-surface eye, so it carries nothing.
package com.google.vrtoolkit.cardboard;

public class Viewport {
}
