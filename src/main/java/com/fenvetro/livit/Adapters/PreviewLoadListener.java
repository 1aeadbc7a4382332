/*
 * Glide listener that places each newly loaded preview frame into a stream card: the first frame
 * replaces the placeholder outright and later ones cross-fade over 300 ms. It reaches the card and
 * the shared TransitionDrawable through its runnable's PreviewTimerTask, so all frames from one
 * timer reuse one two-layer transition.
 */
package com.fenvetro.livit.Adapters;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class PreviewLoadListener implements RequestListener<String, GlideDrawable> {

    final PreviewUpdateRunnable runnable;

    PreviewLoadListener(PreviewUpdateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        // Returning false leaves the failure to Glide's default handling.
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
        // isEmpty is true after cleanPreviewData; the first frame is set directly and clears the
        // flag.
        if (runnable.task.holder.isEmpty) {
            runnable.task.holder.isEmpty = false;
            runnable.task.holder.foreground.setImageDrawable(resource);
        } else {
            if (runnable.task.transition == null) {
                Drawable[] layers = new Drawable[2];
                layers[0] = runnable.task.holder.foreground.getDrawable();//current resource;
                layers[1] = resource;//new resource;
                runnable.task.transition = new TransitionDrawable(layers);

                runnable.task.holder.foreground.setImageDrawable(runnable.task.transition);
                // Layer ids 0 and 1 let later frames swap layers by id instead of building a new
                // drawable.
                runnable.task.transition.setId(0, 0);
                runnable.task.transition.setId(1, 1);

            } else {
                // Moves the frame last shown to the bottom layer and puts the new one on top; e.g.
                // after A to B, loading C gives layers B and C.
                runnable.task.transition.setDrawableByLayerId(0, runnable.task.transition.getDrawable(1));
                runnable.task.transition.setDrawableByLayerId(1, resource);
            }
            runnable.task.transition.startTransition(300);
        }
        // Returning true tells Glide the image has already been set here, so Glide does not set
        // the resource itself.
        return true;
    }
    }
