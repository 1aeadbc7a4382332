/*
 * Gson-mapped pair read from a stream's orientations list, holding the "s" value as second and the
 * "o" value as orientation.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

/**
 * Livit Stream Orientation class.
 */
public class LivitOrientation {

    @SerializedName("s")
    public Integer second;
    @SerializedName("o")
    public Integer orientation;
}
