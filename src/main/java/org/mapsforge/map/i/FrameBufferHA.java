/*
 * Coordinates a rendering thread and a drawing thread over two inherited bitmaps, a and b. c()
 * waits while a finished frame is still unflipped and then returns super.c(); a(MapPosition) then
 * records the position in k and sets i. The drawing thread's a(GraphicContext) swaps a and b when
 * i is set, passes k to setMapPosition, wakes the waiting c() and then draws b. All reads and
 * writes of i and k happen under j.
 */
package org.mapsforge.map.i;

import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.FrameBufferModel;

/**
 * Double-buffering for backBuffer and display
 */
public class FrameBufferHA extends b_2 {
	private static final Logger h = Logger.getLogger(FrameBufferHA.class.getName());
	/**
	 * True while a rendered frame is waiting to be flipped. It starts true, so the first draw
	 * flips.
	 */
	private boolean i;
	private MapPosition k;
	private final Object j = new Object();

	public FrameBufferHA(FrameBufferModel frameBufferModel, DisplayModel displayModel, GraphicFactory javaPlatformGraphicFactory) {
		super(frameBufferModel, displayModel, javaPlatformGraphicFactory);
		i = true;
	}

	private void b(MapPosition rendered) {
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
		// proceeds on wakeup; on interrupt it keeps the frame pending and the thread interrupted.
		synchronized (j) {
			if (this.a != null && i) {
				try {
					j.wait();
				} catch (InterruptedException e1) {
					h.warning("FrameBufferHA interrupted");
					Thread.currentThread().interrupt();
					return;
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
				Bitmap temp = this.b;
				this.b = this.a;
				this.a = temp;
				// k is read under the same monitor that b(MapPosition) writes it under, so the
				// position set here is the one reported with the frame being flipped.
				this.e.setMapPosition(k);
				// Signal buffer has been flipped
				i = false;
				j.notify();
			}
		}
	}

	@Override
	public void a(GraphicContext graphicContext) {
		graphicContext.fillColor(this.d.getBackgroundColor());
		e();
		if (b != null) {
			graphicContext.drawBitmap(b, this.g);
		}
	}

	@Override
	public void a(MapPosition rendered) {
		b(rendered);
	}

	@Override
	public Bitmap c() {
		// Waiting first means super.c() runs only after the pending frame has flipped, the wait
		// was woken, or the thread was interrupted.
		d();
		return super.c();
	}
}
