/*
 * ImageView whose play and stop controls act only when the current drawable is animatable. For any
 * other drawable, the calls do nothing.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示 GIF 的 ImageView：start/stop 播放或停下图中的动画（图可动时）；loadGif 停在第一帧备好，playGif 播放。
 */
public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).start();
		}
	}

	public void stop() {
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).stop();
		}
	}

	public void loadGif() {
		stop();
		// Only a frame-based AnimationDrawable can be rewound; any other animatable drawable just
		// stops where it is.
		if (getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) getDrawable()).selectDrawable(0);
		}
	}

	/**
	 * Plays from the current frame, which is the first frame after loadGif.
	 */
	public void playGif() {
		start();
	}
}
