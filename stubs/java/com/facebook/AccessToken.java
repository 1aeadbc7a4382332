/*
 * Stand-in for the Facebook SDK's access token: it names the signed-in user (the
 * "facebook.id" setting at login time).
 */
package com.facebook;

public class AccessToken {

    final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }
}
