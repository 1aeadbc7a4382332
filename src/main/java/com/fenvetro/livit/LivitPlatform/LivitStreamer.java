/*
 * Gson-mapped profile of a streamer as returned by the API: identity and display names, follower
 * and friend counts, score, follow relations with the current user, group membership and status
 * flags.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

/**
 * Class to parse response information about Livit streamer
 */
public class LivitStreamer {

    /**
     * Public fields are read outside this package; the fields without a modifier are
     * package-private and only visible to classes in this package.
     */
    @SerializedName("about")
    public String about;

    @SerializedName("displayname")
    public String displayName;

    @SerializedName("followers")
    public Integer followers;

    @SerializedName("friends")
    public Integer friends;

    /**
     * Boxed Integer flags stay null when the key is missing from the response, so they must be
     * checked for null before unboxing or comparing to a number.
     */
    @SerializedName("hefollowsme")
    Integer heFollowsMe;

    @SerializedName("ifollowhim")
    public Integer iFollowHim;

    @SerializedName("id")
    public Integer id;

    @SerializedName("ingroup")
    public Integer inGroup;

    @SerializedName("laststreamid")
    Integer lastStreamId;

    @SerializedName("name")
    String name;

    /**
     * Mapped from "position"; the class holds no logic, so this value is whatever the server sent,
     * not something computed on the client.
     */
    @SerializedName("position")
    Integer position;

    @SerializedName("score")
    public Integer score;

    @SerializedName("superadmin")
    public Integer superAdmin;

    @SerializedName("superstar")
    public Integer superstar;

    @SerializedName("username")
    public String username;

    @SerializedName("userid")
    public Integer userId;

    @SerializedName("verified")
    public Integer verified;

    @SerializedName("badge")
    Integer badge;

}
