/*
 * Runs a two-slot cycle between a rendering thread and a drawing thread. c() waits on j until any
 * finished frame has been swapped, then returns slot h's bitmap, marked in use and cleared to the
 * background colour. a(MapPosition) releases h and sets j. The next a(GraphicContext) swaps the
 * slots' contents, passes k to setMapPosition and clears j, which wakes the renderer; it then
 * draws slot i while i is marked in use.
 */
package org.mapsforge.map.i;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.FrameBufferModel;

/**
 * Double-buffering for backBuffer and display
 */
public class FrameBufferHA2 extends b_2 {
	/**
	 * h is the back slot rendered into and i the front slot displayed; j gates the swap between
	 * them.
	 */
	private final FrameBufferBitmap h;
	private final FrameBufferBitmap i;
	private final FrameBufferBitmap.Lock j;
	private MapPosition k;

	public FrameBufferHA2(FrameBufferModel frameBufferModel, DisplayModel displayModel, GraphicFactory graphicFactory) {
		super(frameBufferModel, displayModel, graphicFactory);
		this.h = new FrameBufferBitmap();
		this.i = new FrameBufferBitmap();
		this.j = new FrameBufferBitmap.Lock();
		// With the flag clear, c() can take the back slot before any frame has been rendered.
		j.a(); // Initially swapping will be enabled
	}

	/**
	 * A swap happens only after a(MapPosition) marks a render complete; j.a() then clears the flag and wakes
	 * c().
	 */
	private void d() {
		synchronized (j) {
			if (j.c()) {
				// Swap front buffers
				FrameBufferBitmap.a(i, h);

				// Update display position
				e.setMapPosition(k);

				// Swapping complete
				j.a();
			}
		}
	}

	@Override
	public synchronized void a() {
		this.i.a();
		this.h.a();
	}

	@Override
	public void a(float dx, float dy, float scaleFactor, Dimension newDimension, float focusX, float focusY) {
		synchronized (g) {
			// If the dimension was not set yet
			if (c == null) {
				return;
			}

			g.reset();
			a(newDimension);
			if (focusX != 0 || focusY != 0) {
			} else {
				g.translate(dx, dy);
			}

			a(scaleFactor, focusX, focusY);
		}
	}

	@Override
	public void a(GraphicContext graphicContext) {
		graphicContext.fillColor(d.getBackgroundColor());
		d();
		// d() has already run without taking g, so the swap never waits on g's monitor.
		synchronized (this.g) {
			// Marks the front slot in use while drawing, so a() cannot release its bitmap
			// mid-draw.
			Bitmap frontBuffer = this.i.b();
			if (frontBuffer != null) {
				graphicContext.drawBitmap(frontBuffer, this.g);
			}
		}
		// Runs outside g, and also when frontBuffer was null, so the front slot's in-use flag is
		// cleared after every draw.
		this.i.c();
	}

	@Override
	public void a(MapPosition rendered) {
		// Marks the back buffer finished and requests a swap on the next draw.
		synchronized (j) {
			k = rendered;
			h.c(); // Swapping complete on that buffer
			j.b(); // Lock swapping for that slot
		}
	}

	@Override
	public void b(Dimension newDimension) {
		synchronized (g) {
			// An unchanged size returns early, so the slots keep their bitmaps.
			if (c != null && c.equals(newDimension)) {
				return;
			}
			c = newDimension;

		}
		// The new size is only queued here; bitmaps are built on the next b() of each slot.
		synchronized (j) {
			// Both slots are queued under j, and c() also holds j while taking the back slot, so
			// c() cannot run between the two requests.
			i.a(f, newDimension, d.getBackgroundColor(), false);
			h.a(f, newDimension, d.getBackgroundColor(), false);
		}
	}

	@Override
	public Bitmap c() {
		// j's monitor is held here, but j.d() gives it up while waiting, which lets the drawing
		// thread's d() enter and swap.
		synchronized (j) {
			// The renderer never draws into a buffer that still waits to be shown.
			j.d(); // Wait for any swapping to complete
			Bitmap backBuffer = this.h.b();
			if (backBuffer != null) {
				// Clear the buffer with the background color
				backBuffer.setBackgroundColor(this.d.getBackgroundColor());
			}
			return backBuffer;
		}
	}
}
