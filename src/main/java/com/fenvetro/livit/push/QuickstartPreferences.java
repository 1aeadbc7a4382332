/*
 * Declares two public string constants and has no behaviour of its own.
 */
package com.fenvetro.livit.push;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
