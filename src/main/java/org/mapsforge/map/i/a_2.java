package org.mapsforge.map.i;

import java.util.concurrent.TimeUnit;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.model.DisplayModel;

/**
 * Counts frames per second and renders it onto a canvas.
 */
public class a_2 {
	/**
	 * One second in nanoseconds, the span over which frames are counted.
	 */
	private static final long a = TimeUnit.SECONDS.toNanos(1);
	private String c;
	private boolean h;
	private int d;
	private long e_3;
	private final DisplayModel b;
	private final Paint f;
	private final Paint g;

	/**
	 * Creates a new {@link a_2} instance.
	 *
	 * @param graphicFactory The graphicFactory of the current javaPlatform.
	 * @param displayModel   The displayModel containing the current screen density.
	 */
	public a_2(GraphicFactory graphicFactory, DisplayModel displayModel) {
		this.b = displayModel;
		this.f = b(graphicFactory, displayModel);
		this.g = a(graphicFactory, displayModel);
	}

	private static Paint a(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint redPaint = graphicFactory.createPaint();
		redPaint.setColor(Color.RED);
		redPaint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		redPaint.setTextSize(25f * displayModel.getScaleFactor());
		return redPaint;
	}

	private static Paint b(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint redPaint = graphicFactory.createPaint();
		redPaint.setColor(Color.WHITE);
		redPaint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		redPaint.setTextSize(25f * displayModel.getScaleFactor());
		redPaint.setStrokeWidth(2f * displayModel.getScaleFactor());
		redPaint.setStyle(Style.STROKE);
		return redPaint;
	}

	/**
	 * Shows or hides the FPS value.
	 */
	public void setVisible(boolean visible) {
		this.h = visible;
	}

	/**
	 * Draws the FPS value on the given canvas.
	 * <p/>
	 * By default, the value is not drawn.
	 *
	 * @param canvas The canvas to draw on
	 */
	public void a(GraphicContext canvas) {
		// Nothing is drawn unless h is set; this is the default.
		if (!h) {
			return;
		}

		long now = System.nanoTime();
		long duration = now - e_3;
		// Rate is frames times one second over elapsed time, e.g. 45 frames in 1.5e9 ns gives 30.
		// Between updates the previous value is drawn again.
		if (duration > a) {
			c = String.valueOf(Math.round((float) (d * a) / (float) duration));
			e_3 = now;
			d = 0;
		}
		// Offsets scale with screen density so the text keeps its place on dense screens.
		int x = (int) (20 * b.getScaleFactor());
		int y = (int) (40 * b.getScaleFactor());
		// The white stroke goes first and the red fill over it, giving outlined text.
		canvas.drawText(c, x, y, f);
		canvas.drawText(c, x, y, g);
		// This frame counts toward the next interval.
		d++;
	}
}
