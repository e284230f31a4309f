package org.mapsforge.map.i;

import java.util.logging.Logger;

import org.mapsforge.a.a.k;
import org.mapsforge.a.a.l;

/**
 * Double-buffering for backBuffer and display
 */
public class d extends b_2 {
	private static final Logger h = Logger.getLogger(d.class.getName());
	/**
	 * True while a rendered frame is waiting to be flipped. It starts true, so the first draw
	 * flips.
	 */
	private boolean i;
	private org.mapsforge.a.c.e k;
	private final Object j = new Object();

	public d(org.mapsforge.map.d.b_2 frameBufferModel, org.mapsforge.map.d.a_2 displayModel, l javaPlatformGraphicFactory) {
		super(frameBufferModel, displayModel, javaPlatformGraphicFactory);
		i = true;
	}

	private void b(org.mapsforge.a.c.e rendered) {
		synchronized (j) {
			k = rendered;
			i = true;
		}
	}

	/**
	 * Blocks until the back buffer has been flipped
	 */
	private void d() {
		// Blocks the renderer until the display has flipped the last frame. It waits only once and
		// proceeds on wakeup or interrupt.
		synchronized (j) {
			if (this.a != null && i) {
				try {
					j.wait();
				} catch (InterruptedException e1) {
					h.warning("FrameBufferHA interrupted");
				}
			}
			// Cleared here too, so a render started without a wait never waits on itself.
			i = false;
		}
	}

	/**
	 * Flip the back buffer
	 */
	private void e() {
		synchronized (j) {
			// Flips only when a frame is pending, then wakes the waiting c().
			if (i) {
				org.mapsforge.a.a.b_2 temp = this.b;
				this.b = this.a;
				this.a = temp;
				this.e.a(k);
				// Signal buffer has been flipped
				i = false;
				j.notify();
			}
		}
	}

	@Override
	public void a(k graphicContext) {
		graphicContext.a(this.d.a());
		e();
		if (b != null) {
			graphicContext.a(b, this.g);
		}
	}

	@Override
	public void a(org.mapsforge.a.c.e rendered) {
		b(rendered);
	}

	@Override
	public org.mapsforge.a.a.b_2 c() {
		d();
		return super.c();
	}
}
