/*
 * Double-buffered frame store for map drawing. c() hands out one bitmap, cleared to the background
 * colour, while the other is drawn through a transform matrix, and a(MapPosition) swaps them. A
 * new size releases both bitmaps and allocates fresh ones. The package-private helpers run under
 * the lock of the public method that calls them.
 */
package org.mapsforge.map.i;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.FrameBufferModel;

public class b_2 {
	final GraphicFactory f;
	final FrameBufferModel e;
	final DisplayModel d;
	final Matrix g;
	Bitmap b;
	Bitmap a;
	Dimension c;

	public b_2(FrameBufferModel frameBufferModel, DisplayModel displayModel, GraphicFactory graphicFactory) {
		this.e = frameBufferModel;
		this.d = displayModel;
		this.f = graphicFactory;
		this.g = graphicFactory.createMatrix();
	}

	/**
	 * Releases both bitmaps with decrementRefCount and clears the fields, so later calls see null
	 * rather than a released bitmap.
	 */
	private void d() {
		if (b != null) {
			b.decrementRefCount();
			b = null;
		}

		if (a != null) {
			a.decrementRefCount();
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
		// The pivot is the focus point offset by the buffer's center. With an 800x600 buffer and
		// focus (10, 20), the scale pivots about (410, 320).
		Point topLeft = c.getCenter();
		float pivotX = (float) (focusX + topLeft.x);
		float pivotY = (float) (focusY + topLeft.y);
		g.scale(scaleFactor, scaleFactor, pivotX, pivotY);
	}

	public synchronized void a(float dx, float dy, float scaleFactor, Dimension dimension, float focusX, float focusY) {
		if (this.c == null) {
			return;
		}

		g.reset();
		a(dimension);
		// The translation by dx, dy is applied only when both focus coordinates are zero. A
		// nonzero focus leaves just the centring and the scale.
		if (focusX != 0 || focusY != 0) {
		} else {
			g.translate(dx, dy);
		}

		a(scaleFactor, focusX, focusY);
	}

	public synchronized void a(GraphicContext graphicContext) {
		graphicContext.fillColor(this.d.getBackgroundColor());

		if (b != null) {
			graphicContext.drawBitmap(b, this.g);
		}
	}

	void a(Dimension newDimension) {
		// Centres the buffer in the new size: a 1000-wide buffer in an 800-wide view gives dx =
		// -100.
		float dx = (c.width - newDimension.width) / -2f;
		float dy = (c.height - newDimension.height) / -2f;
		g.translate(dx, dy);
	}

	public void a(MapPosition mapPosition) {
		synchronized (this) {
			Bitmap temp = b;
			b = a;
			a = temp;
		}
		this.e.setMapPosition(mapPosition);
	}

	public synchronized Dimension b() {
		return c;
	}

	public synchronized void b(Dimension newDimension) {
		if (this.c != null && this.c.equals(newDimension)) {
			return;
		}

		this.c = newDimension;
		// Toss old buffers
		d();

		// Check for valid dimension
		if (newDimension.width > 0 && newDimension.height > 0) {
			// With a zero or negative size both bitmaps stay null, so c() returns null and drawing
			// only fills the background.
			this.b = f.createBitmap(newDimension.width, newDimension.height, false);
			this.a = f.createBitmap(newDimension.width, newDimension.height, false);
		}
	}

	public synchronized Bitmap c() {
		if (a != null) {
			a.setBackgroundColor(d.getBackgroundColor());
		}
		return a;
	}
}
