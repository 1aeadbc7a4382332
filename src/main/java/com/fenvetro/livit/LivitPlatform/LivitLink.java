package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

public class LivitLink {

    @SerializedName("id")
    Integer id;
    @SerializedName("streamid")
    Integer streamid;
    @SerializedName("text")
    public String text;
    @SerializedName("url")
    public String url;

    // client-side only field, not part of the server response
    public boolean selected;
}
