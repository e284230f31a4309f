/*
 * Holds one bitmap plus a pending request to rebuild it, guarded two ways. The object d serialises
 * recording and building the request. The Lock e marks the bitmap as in use: b() builds any
 * pending bitmap and sets that flag, c() clears it, and a() waits for it to clear before releasing
 * the bitmap. The static a(slot1, slot2) exchanges contents between two slots.
 */
package org.mapsforge.map.i;

import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Dimension;

/**
 * One buffer slot. Its bitmap is created lazily from a pending frame description.
 */
class FrameBufferBitmap {
	private static final Logger a = Logger.getLogger(FrameBufferBitmap.class.getName());
	private Bitmap b;
	private BitmapRequest c;
	private final Object d;
	private final Lock e;

	FrameBufferBitmap() {
		b = null;
		c = null;
		d = new Object();
		e = new Lock();
	}

	/**
	 * Swaps only the bitmaps and pending frames; each slot keeps its own locks.
	 */
	static void a(FrameBufferBitmap slot1, FrameBufferBitmap slot2) {
		// Takes neither slot's monitor; FrameBufferHA2 calls it only while holding its swap Lock
		// with the flag set.
		Bitmap bitmapTmp = slot1.b;
		slot1.b = slot2.b;
		slot2.b = bitmapTmp;

		BitmapRequest frameTmp = slot1.c;
		slot1.c = slot2.c;
		slot2.c = frameTmp;
	}

	/**
	 * Builds the pending bitmap, releasing the previous one first.
	 */
	private void e() {
		synchronized (d) {
			if (c != null) {
				// The old bitmap's reference is dropped before the new one is built. A request
				// with width or height 0 leaves b null.
				f();
				b = c.a();
				c = null;
			}
		}
	}

	private void f() {
		if (b != null) {
			b.decrementRefCount();
			b = null;
		}
	}

	/**
	 * Waits until the slot is no longer in use before releasing its bitmap.
	 */
	void a() {
		synchronized (e) {
			if (b != null) {
				// The wait() inside d() gives up e's whole monitor even though this thread holds
				// it twice, so c() on another thread can still get in and clear the flag.
				this.e.d();
				f();
			}
		}
	}

	void a(GraphicFactory graphicFactory, Dimension dimension, int clearColor, boolean transparent) {
		synchronized (d) {
			// Only records the request, replacing any earlier one; the bitmap is created on the
			// next b().
			c = new BitmapRequest(graphicFactory, dimension, clearColor, transparent);
		}
	}

	/**
	 * Marks the slot in use; c() must follow to release it.
	 */
	Bitmap b() {
		// Lock buffer swap from other thread
		synchronized (e) {
			e();
			if (b != null) {
				// Make sure no one tries to swap this buffer
				this.e.b();
			}
			return b;
		}
	}

	void c() {
		synchronized (e) {
			// Wakes any a() waiting in e.d(). If b() returned null, this only clears a flag that
			// was never set.
			e.a();
		}
	}


	/**
	 * The flag is true while a buffer is in use. d() blocks until it is cleared; on interrupt it
	 * logs and returns.
	 */
	static class Lock {
		private boolean a = false;

		synchronized void a() {
			a = false;
			this.notifyAll();
		}

		synchronized void b() {
			a = true;
		}

		boolean c() {
			return a;
		}

		synchronized void d() {
			try {
				while (a) {
					this.wait();
				}
			} catch (InterruptedException e) {
				FrameBufferBitmap.a.warning("Frame buffer interrupted");
			}
		}
	}

	private static class BitmapRequest {
		private final GraphicFactory a;
		private final Dimension b;
		private final int c;
		private final boolean d;

		BitmapRequest(GraphicFactory graphicFactory, Dimension dimension, int clearColor, boolean transparent) {
			this.a = graphicFactory;
			this.b = dimension;
			this.c = clearColor;
			this.d = transparent;
		}

		Bitmap a() {
			// A non-positive dimension yields no bitmap.
			if (b.width <= 0 || b.height <= 0) {
				return null;
			}
			Bitmap buffer = a.createBitmap(b.width, b.height, d);
			buffer.setBackgroundColor(c);
			return buffer;
		}
	}
}
