package com.obnebex.common.view.animation;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.widget.ImageView;

public class AnimationUtils {
	/**
	 * Drawables that are neither a LevelListDrawable nor an AnimationDrawable are ignored; for a
	 * level list, the drawable at its current level is started if it is an AnimationDrawable.
	 */
	public static final void startAnimation(final ImageView view) {
		AnimationDrawable drawable = null;
		if (view.getDrawable() instanceof LevelListDrawable) {
			Drawable current = ((LevelListDrawable) view.getDrawable()).getCurrent();
			if (current instanceof AnimationDrawable) {
				drawable = (AnimationDrawable) current;
			}
		} else if (view.getDrawable() instanceof AnimationDrawable) {
			drawable = (AnimationDrawable) view.getDrawable();
		}
		if (drawable != null) {
			drawable.start();
		}
	}
}
