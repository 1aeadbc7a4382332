package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

/**
 * Class to parse error response from Livit REST API
 * - to detect and process error code
 */
public class LivitError {

    @SerializedName("error")
    public Boolean error;

    @SerializedName("code")
    public Integer code;

    @SerializedName("message")
    public String message;

    @SerializedName("desc")
    public String desc;
}
