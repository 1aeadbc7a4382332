/*
 * Gson-mapped server reply holding a list of streamers together with friend and follower counts.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LivitUserList {
    // POJO mapping
    @SerializedName("users")
    public List<LivitStreamer> users;
    @SerializedName("friends")
    Integer friends;
    @SerializedName("followers")
    Integer followers;
}
