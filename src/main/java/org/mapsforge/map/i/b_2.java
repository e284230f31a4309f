package org.mapsforge.map.i;

import org.mapsforge.a.a.k;
import org.mapsforge.a.a.l;
import org.mapsforge.a.a.p;

/**
 * Base frame buffer: b is the displayed bitmap, a the one rendered into, and g the matrix applied
 * when drawing b.
 */
public class b_2 {
	final l f;
	final org.mapsforge.map.d.b_2 e;
	final org.mapsforge.map.d.a_2 d;
	final p g;
	org.mapsforge.a.a.b_2 b;
	org.mapsforge.a.a.b_2 a;
	org.mapsforge.a.c.b_2 c;

	public b_2(org.mapsforge.map.d.b_2 frameBufferModel, org.mapsforge.map.d.a_2 displayModel, l graphicFactory) {
		this.e = frameBufferModel;
		this.d = displayModel;
		this.f = graphicFactory;
		this.g = graphicFactory.b();
	}

	private void d() {
		if (b != null) {
			b.a();
			b = null;
		}

		if (a != null) {
			a.a();
			a = null;
		}
	}

	public synchronized void a() {
		d();
	}

	void a(float scaleFactor, float focusX, float focusY) {
		if (scaleFactor == 1) {
			return;
		}
		org.mapsforge.a.c.f topLeft = c.a();
		float pivotX = (float) (focusX + topLeft.a);
		float pivotY = (float) (focusY + topLeft.b);
		g.a(scaleFactor, scaleFactor, pivotX, pivotY);
	}

	/**
	 * The matrix is reset every call and then rebuilt: centre for the new size, translate only
	 * when no focus is given, then scale about the focus.
	 */
	public synchronized void a(float dx, float dy, float scaleFactor, org.mapsforge.a.c.b_2 dimension, float focusX, float focusY) {
		if (this.c == null) {
			return;
		}

		g.a();
		a(dimension);
		if (focusX != 0 || focusY != 0) {
		} else {
			g.b(dx, dy);
		}

		a(scaleFactor, focusX, focusY);
	}

	public synchronized void a(k graphicContext) {
		graphicContext.a(this.d.a());

		if (b != null) {
			graphicContext.a(b, this.g);
		}
	}

	/**
	 * Centres the old content in the new size on each axis, e.g. old 800 and new 600 gives (800 -
	 * 600) / -2 = -100.
	 */
	void a(org.mapsforge.a.c.b_2 newDimension) {
		float dx = (c.b - newDimension.b) / -2f;
		float dy = (c.a - newDimension.a) / -2f;
		g.b(dx, dy);
	}

	/**
	 * Only the swap is under the lock; the model update happens outside it.
	 */
	public void a(org.mapsforge.a.c.e mapPosition) {
		synchronized (this) {
			org.mapsforge.a.a.b_2 temp = b;
			b = a;
			a = temp;
		}
		this.e.a(mapPosition);
	}

	public synchronized org.mapsforge.a.c.b_2 b() {
		return c;
	}

	public synchronized void b(org.mapsforge.a.c.b_2 newDimension) {
		// The same dimension is a no-op. A zero or negative dimension leaves both buffers null.
		if (this.c != null && this.c.equals(newDimension)) {
			return;
		}

		this.c = newDimension;
		// Toss old buffers
		d();

		// Check for valid dimension
		if (newDimension.b > 0 && newDimension.a > 0) {
			this.b = f.a(newDimension.b, newDimension.a, false);
			this.a = f.a(newDimension.b, newDimension.a, false);
		}
	}

	/**
	 * Clears the back buffer to the background colour; returns null until a valid dimension is
	 * set.
	 */
	public synchronized org.mapsforge.a.a.b_2 c() {
		if (a != null) {
			a.a(d.a());
		}
		return a;
	}
}
