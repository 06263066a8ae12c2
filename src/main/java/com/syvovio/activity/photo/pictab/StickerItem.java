/*
 * Places one bitmap on the collage canvas. The constructor builds the matrix once, then maps the
 * bitmap's corners and center through it into mappedPoints. The focused flag and scale are plain
 * state that callers read and write.
 */
package com.syvovio.activity.photo.pictab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 拼图中的一张照片：位图和把它摆上画布的矩阵。按 StickerAttr 放在中心点（dp）、转过角度，
 * 宽度为画布宽的 wRatio（没有时按张数均分）。映射点 0-7 是四角 A、B、C、D，8-9 是中心；
 * 缩放倍数从 1 起算，不小于 getMinScale()。
 */
public class StickerItem {
	private final Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final float[] srcPoints;
	private final float[] mappedPoints = new float[10];
	private boolean focused;
	private float scale = 1f;

	public StickerItem(Context context, Bitmap bitmap, StickerAttr attr, int viewWidth, int viewHeight, int index, int count) {
		this.bitmap = bitmap;
		float w = bitmap.getWidth(), h = bitmap.getHeight();
		srcPoints = new float[] { 0, 0, w, 0, w, h, 0, h, w / 2, h / 2 };
		// Factor from bitmap pixels to canvas width: canvas 1080, wRatio 0.5 and bitmap width 540
		// give 1.0, while wRatio 0 with count 3 gives 1080 / 3 / 540, about 0.67; count must be
		// positive whenever wRatio is not.
		float size = viewWidth * (attr.getwRatio() > 0 ? attr.getwRatio() : 1f / count) / w;
		// Moving the center to the origin first makes the scale and rotation act about the
		// bitmap's center, before the last translate puts it on the template point.
		matrix.setTranslate(-w / 2, -h / 2);
		matrix.postScale(size, size);
		matrix.postRotate(attr.getAngle());
		matrix.postTranslate(attr.getPX(context), attr.getPY(context));
		matrix.mapPoints(mappedPoints, srcPoints);
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public float[] getMappedPoints() {
		return mappedPoints;
	}

	public float[] getSrcPoints() {
		return srcPoints;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getMinScale() {
		return 0.5f;
	}
}
