// Stand-in for the Cardboard SDK: the head pose handed to onNewFrame. The stand-in view tracks no
// head, so it carries nothing.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
}
