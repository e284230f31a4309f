package org.mapsforge.map.i;

import java.util.concurrent.TimeUnit;

import org.mapsforge.a.a.i;
import org.mapsforge.a.a.j;
import org.mapsforge.a.a.k;
import org.mapsforge.a.a.l;
import org.mapsforge.a.a.q;
import org.mapsforge.a.a.u;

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
	private final org.mapsforge.map.d.a_2 b;
	private final q f;
	private final q g;

	/**
	 * Creates a new {@link a_2} instance.
	 *
	 * @param graphicFactory The graphicFactory of the current javaPlatform.
	 * @param displayModel   The displayModel containing the current screen density.
	 */
	public a_2(l graphicFactory, org.mapsforge.map.d.a_2 displayModel) {
		this.b = displayModel;
		this.f = b(graphicFactory, displayModel);
		this.g = a(graphicFactory, displayModel);
	}

	private static q a(l graphicFactory, org.mapsforge.map.d.a_2 displayModel) {
		q redPaint = graphicFactory.c();
		redPaint.a(org.mapsforge.a.a.e.RED);
		redPaint.a(i.DEFAULT, j.BOLD);
		redPaint.b(25f * displayModel.d());
		return redPaint;
	}

	private static q b(l graphicFactory, org.mapsforge.map.d.a_2 displayModel) {
		q redPaint = graphicFactory.c();
		redPaint.a(org.mapsforge.a.a.e.WHITE);
		redPaint.a(i.DEFAULT, j.BOLD);
		redPaint.b(25f * displayModel.d());
		redPaint.a(2f * displayModel.d());
		redPaint.a(u.STROKE);
		return redPaint;
	}

	/**
	 * Draws the FPS value on the given canvas.
	 * <p/>
	 * By default, the value is not drawn.
	 *
	 * @param canvas The canvas to draw on
	 */
	public void a(k canvas) {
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
		int x = (int) (20 * b.d());
		int y = (int) (40 * b.d());
		// The white stroke goes first and the red fill over it, giving outlined text.
		canvas.a(c, x, y, f);
		canvas.a(c, x, y, g);
		// This frame counts toward the next interval.
		d++;
	}
}
