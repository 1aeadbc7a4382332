/*
 * Chat message whose "message" body is a plain text string.
 */
package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

public class LivitChatTXTMessage extends  LivitChatMessage {

    @SerializedName("message")
    public String message;

}
