/*
 * Chat message whose "message" body parses as a full LivitStream object.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

public class LivitChatSTRMMessage extends LivitChatMessage {

    @SerializedName("message")
    public LivitStream message;
}
