package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class to parse feed (feed consists of upcoming, saved and live streams lists)
 */
public class LivitFeed {
    @SerializedName("live")
    public List<LivitStream> live;
    @SerializedName("saved")
    public List<LivitStream> saved;
    @SerializedName("upcoming")
    public List<LivitStream> upcoming;
}
