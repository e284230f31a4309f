/*
 * Declares what other code needs from a map view: its width, height, Model, getFrameBuffer and
 * d().
 */
package org.mapsforge.map.i;

public interface MapView {
	void d();

	/**
	 * Returns the frame buffer this view draws from.
	 */
	b_2 getFrameBuffer();

	int getWidth();

	int getHeight();

	org.mapsforge.map.model.Model getModel();
}
