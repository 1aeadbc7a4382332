/*
 * Gson-mapped comment on a stream, with its author's name and id, text, creation time and a list
 * of related users.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
     Livit comment class (used in LivitStream)
 */
public class LivitComment {

    @SerializedName("created")
    String created;
    @SerializedName("id")
    String id;
    @SerializedName("name")
    public String name;
    @SerializedName("text")
    public String text;
    @SerializedName("userid")
    public Integer userId;
    @SerializedName("users")
    List<LivitUser> users;

}
