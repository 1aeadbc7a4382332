/*
 * Throws an unchecked RuntimeException on demand, so that a crash can be triggered for testing.
 */
package com.fenvetro.vrplayer.utils;

public class TestMethods {
    public static void forceCrash() {
        throw new RuntimeException("Test the lib crash");
    }
}
