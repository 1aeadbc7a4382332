/*
 * Gson-mapped per-user flags; LivitUser saves each flag as a boolean, true only for 1, and loads
 * it back as 1 or 0.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

public class LivitUserSettings {
    // POJO mapping
    @SerializedName("userid")
    public Integer userId;
    @SerializedName("autofollow")
    public Integer autoFollow;
    @SerializedName("receivepush")
    public Integer receivePush;
    @SerializedName("sendpush")
    public Integer sendPush;
}
