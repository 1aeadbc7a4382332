/*
 * Timer tick for one stream card's preview cycle, holding the frame bookkeeping and the transition
 * that PreviewUpdateRunnable and PreviewLoadListener read. Each run cancels the row's timer once
 * the activity is finishing, and otherwise posts an update to the UI thread unless the adapter's
 * refresh is stopped.
 */
package com.fenvetro.livit.Adapters;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.fenvetro.livit.LivitPlatform.LivitStream;

import java.util.TimerTask;

class PreviewTimerTask extends TimerTask {

    final LivitStreamToRVAdapter adapter;
    final LivitStream stream;
    final LivitStreamToRVAdapter.StreamViewHolder holder;
    final Drawable placeholder;

    int showLastCount = 5;
    int index = 0;
    int frameCount;
    int currentIndex;
    int maxFrames;
    String basePreviewUrl;
    TransitionDrawable transition;

    PreviewTimerTask(LivitStreamToRVAdapter adapter, LivitStream stream, LivitStreamToRVAdapter.StreamViewHolder holder, Drawable placeholder) {
        this.adapter = adapter;
        this.stream = stream;
        this.holder = holder;
        this.placeholder = placeholder;

        frameCount = stream.frameCount == null ? 0 : stream.frameCount;
        // The cycle covers at most the last five frames; e.g. frameCount 12 gives maxFrames 5,
        // frameCount 3 gives 3, and a null count gives 0.
        maxFrames = Math.min(showLastCount, frameCount);
        basePreviewUrl = String.format("%s%s%s", "http://storage.googleapis.com/", "example-streams/", stream.extId);
    }

    @Override
    public void run() {
        // Timer ticks run on the timer's own thread, so the UI work is handed to runOnUiThread.
        if (adapter.activity.isFinishing()) {
            if (holder.timer != null) {
                holder.timer.cancel();
                holder.timer.purge();
                holder.timer = null;
            }
        } else if (!adapter.refreshStoppped) {// Fetch preview images from the server
            adapter.activity.runOnUiThread(new PreviewUpdateRunnable(this));
        }
    }
}
