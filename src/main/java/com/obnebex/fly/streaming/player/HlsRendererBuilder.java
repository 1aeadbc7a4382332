package com.obnebex.fly.streaming.player;

import android.content.Context;

/**
 * Opens an HLS playlist URL in a DemoPlayer, sending the given user agent.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.prepare(url, userAgent);
    }
}
