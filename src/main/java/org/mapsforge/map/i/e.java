package org.mapsforge.map.i;

import org.mapsforge.a.a.k;
import org.mapsforge.a.a.l;

/**
 * Double-buffering for backBuffer and display
 */
public class e extends b_2 {
	/**
	 * h is the back slot rendered into and i the front slot displayed; j gates the swap between
	 * them.
	 */
	private final c_2 h;
	private final c_2 i;
	private final c_2.b_2 j;
	private org.mapsforge.a.c.e k;

	public e(org.mapsforge.map.d.b_2 frameBufferModel, org.mapsforge.map.d.a_2 displayModel, l graphicFactory) {
		super(frameBufferModel, displayModel, graphicFactory);
		this.h = new c_2();
		this.i = new c_2();
		this.j = new c_2.b_2();
		j.a(); // Initially swapping will be enabled
	}

	/**
	 * A swap happens only after a(e) marks a render complete; j.a() then clears the flag and wakes
	 * c().
	 */
	private void d() {
		synchronized (j) {
			if (j.c()) {
				// Swap front buffers
				c_2.a(i, h);

				// Update display position
				e.a(k);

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
	public void a(float dx, float dy, float scaleFactor, org.mapsforge.a.c.b_2 newDimension, float focusX, float focusY) {
		synchronized (g) {
			// If the dimension was not set yet
			if (c == null) {
				return;
			}

			g.a();
			a(newDimension);
			if (focusX != 0 || focusY != 0) {
			} else {
				g.b(dx, dy);
			}

			a(scaleFactor, focusX, focusY);
		}
	}

	@Override
	public void a(k graphicContext) {
		graphicContext.a(d.a());
		d();
		synchronized (this.g) {
			// Marks the front slot in use while drawing, so a() cannot release its bitmap
			// mid-draw.
			org.mapsforge.a.a.b_2 frontBuffer = this.i.b();
			if (frontBuffer != null) {
				graphicContext.a(frontBuffer, this.g);
			}
		}
		this.i.c();
	}

	@Override
	public void a(org.mapsforge.a.c.e rendered) {
		// Marks the back buffer finished and requests a swap on the next draw.
		synchronized (j) {
			k = rendered;
			h.c(); // Swapping complete on that buffer
			j.b(); // Lock swapping for that slot
		}
	}

	@Override
	public void b(org.mapsforge.a.c.b_2 newDimension) {
		synchronized (g) {
			if (c != null && c.equals(newDimension)) {
				return;
			}
			c = newDimension;

		}
		// The new size is only queued here; bitmaps are built on the next b() of each slot.
		synchronized (j) {
			i.a(f, newDimension, d.a(), false);
			h.a(f, newDimension, d.a(), false);
		}
	}

	@Override
	public org.mapsforge.a.a.b_2 c() {
		synchronized (j) {
			// The renderer never draws into a buffer that still waits to be shown.
			j.d(); // Wait for any swapping to complete
			org.mapsforge.a.a.b_2 backBuffer = this.h.b();
			if (backBuffer != null) {
				// Clear the buffer with the background color
				backBuffer.a(this.d.a());
			}
			return backBuffer;
		}
	}
}
