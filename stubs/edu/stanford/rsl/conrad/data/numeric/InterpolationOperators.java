// Stand-in for the library class InterpolationOperators: bilinear interpolation on a Grid2D.
package edu.stanford.rsl.conrad.data.numeric;

public class InterpolationOperators {

	// Bilinear interpolation at (x, y); neighbours outside the grid count as 0.
	public static float interpolateLinear(Grid2D grid, double x, double y) {
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		double wx = x - x0;
		double wy = y - y0;
		double value = (1 - wx) * (1 - wy) * valueAt(grid, x0, y0)
				+ wx * (1 - wy) * valueAt(grid, x0 + 1, y0)
				+ (1 - wx) * wy * valueAt(grid, x0, y0 + 1)
				+ wx * wy * valueAt(grid, x0 + 1, y0 + 1);
		return (float) value;
	}

	private static float valueAt(Grid2D grid, int x, int y) {
		if (x < 0 || y < 0 || x >= grid.getWidth() || y >= grid.getHeight()) {
			return 0;
		}
		return grid.getAtIndex(x, y);
	}
}
