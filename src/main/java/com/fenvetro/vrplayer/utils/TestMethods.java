package com.fenvetro.vrplayer.utils;

public class TestMethods {
    public static void forceCrash() {
        // The condition always holds, so every call throws a RuntimeException.
        if ( 1 == 1 ){
            throw new RuntimeException("Test the lib crash");
        }
    }
}
