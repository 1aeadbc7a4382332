/*
 * Runs on the UI thread for each timer tick, choosing the next preview frame URL and loading it
 * into the card with Glide.
 */
package com.fenvetro.livit.Adapters;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

class PreviewUpdateRunnable implements Runnable {
    final PreviewTimerTask task;

    PreviewUpdateRunnable(PreviewTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // With one frame or none, the image is loaded once while the row is still empty; with more
        // frames it loads on every tick.
        if (task.holder.isEmpty || task.maxFrames > 1) {
            if (task.maxFrames > 0) {
                task.index = (task.index + 1) % task.maxFrames;
            } else
                task.index = 0;
            // Maps the cyclic index onto the last maxFrames frames; e.g. frameCount 12 and
            // maxFrames 5 give frames 9, 10, 11, 12, then 8, and repeat.
            task.currentIndex = task.frameCount - task.maxFrames + task.index + 1;
            String urlToImage = task.basePreviewUrl;
            // Frame numbers 1 and below use the bare base URL; later frames append a dot and the
            // number.
            if (task.currentIndex > 1)
                urlToImage = urlToImage + "." + task.currentIndex;

            // The current image serves as the load placeholder, so the card does not flash back to
            // blank between frames.
            Drawable currentDrawable = task.holder.isEmpty ? task.placeholder : task.holder.foreground.getDrawable();
            Glide.with(task.adapter.activity)
                    .load(urlToImage)
                    .centerCrop()
                    .placeholder(currentDrawable)
                    .dontAnimate()
                    .listener(new PreviewLoadListener(this))
                    .into(task.holder.foreground);
        }
    }
}
