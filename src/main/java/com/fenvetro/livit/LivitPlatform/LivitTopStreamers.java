package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top streamers list together with the current user's own entry.
 */
public class LivitTopStreamers {


    @SerializedName("my")
    public LivitStreamer myUser;

    @SerializedName("top")
    public List<LivitStreamer> topStreamers;
}
