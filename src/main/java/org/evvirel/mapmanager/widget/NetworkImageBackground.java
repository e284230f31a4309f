/*
 * A Volley network image view that, once a bitmap is set, draws faded and takes the bitmap's
 * aspect ratio at the width layout gives it; before that it measures like its parent.
 */
package org.evvirel.mapmanager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NetworkImageBackground extends NetworkImageView {
	private Bitmap bitmap;

	public NetworkImageBackground(Context context) {
		super(context);
	}
	public NetworkImageBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NetworkImageBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (bitmap != null) {
			// Keep the bitmap's aspect ratio at the measured width.
			int width = getMeasuredWidth();
			// Example: a 400x200 bitmap in a 1080-pixel-wide view gives 1080*(200/400) = 540
			// pixels high.
			int height = (int) (bitmap.getHeight()*((float)width/(float)bitmap.getWidth()));
			setMeasuredDimension(width, height);
		}

	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		// ImageView's int alpha runs 0 to 255, so 64 draws the image at about a quarter of full
		// opacity.
		setAlpha(64);
	}
}
