package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

/**
 * Group chat message; subclasses add the "message" body for each message type.
 */
public class LivitChatMessage {

    @SerializedName("type")
    public String type;
    @SerializedName("userid")
    public Integer userid;
    @SerializedName("uid")
    String uid;
    @SerializedName("xid")
    String xid;

    @SerializedName("_id")
    String _id;
    @SerializedName("name")
    public String name;

    @SerializedName("groupid")
    Integer groupid;
    @SerializedName("id")
    String id;
    @SerializedName("posted")
    public String posted;
}
