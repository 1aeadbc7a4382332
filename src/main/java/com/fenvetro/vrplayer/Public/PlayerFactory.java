/*
 * Outside code gets a player only here, since DefaultVRPlayer is package-private. Each call makes
 * a new player with its own fragment.
 */
package com.fenvetro.vrplayer.Public;

public class PlayerFactory {
    public static VRPlayer newPlayer() {
        return new DefaultVRPlayer();
    }
};
