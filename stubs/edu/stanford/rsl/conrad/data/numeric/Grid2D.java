// Stand-in for the library class Grid2D: a plain width x height image of floats.
package edu.stanford.rsl.conrad.data.numeric;

public class Grid2D {

	private final int width;
	private final int height;
	private final float[] buffer;

	public Grid2D(int width, int height) {
		this.width = width;
		this.height = height;
		this.buffer = new float[width * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// the first index runs along the width
	public float getAtIndex(int x, int y) {
		return buffer[y * width + x];
	}

	public void setAtIndex(int x, int y, float value) {
		buffer[y * width + x] = value;
	}
}
