/*
 * Gson-mapped group record with display fields, counters for members and new events, timestamps,
 * an owner id and the member list.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
    LivitGroup class
 */
public class LivitGroup {

    @SerializedName("description")
    String description;

    @SerializedName("displayname")
    String displayname;

    @SerializedName("name")
    public String name;

    @SerializedName("updated")
    String updated;

    @SerializedName("created")
    public String created;

    @SerializedName("count")
    public Integer count;

    /**
     * Boxed Integer like the other counters here, so a key absent from the response leaves it null
     * and it must be checked before unboxing.
     */
    @SerializedName("mine")
    public Integer mine;

    @SerializedName("id")
    public Integer id;

    @SerializedName("username")
    String username;

    @SerializedName("lastseen")
    public String lastseen;

    @SerializedName("lastevent")
    String lastevent;

    @SerializedName("newevents")
    public Integer newevents;

    @SerializedName("userid")
    public Integer userid;

    public List<LivitStreamer> users;
}
