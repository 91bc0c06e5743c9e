/*
 * Draws the image clipped to a circle whose diameter is the view's shorter side, centred in the
 * view.
 */
package com.solvolia.twooranges.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（头像）：图片裁剪为圆形显示
 */
public class RoundImageView extends ImageView {

	private Path clipPath = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		// Rebuilt on each draw so it follows size changes; a 100x80 view gets a circle of radius
		// 40 at (50, 40).
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
