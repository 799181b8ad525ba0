/*
 * Checks ExerciseGeoU in two ways: it runs GeoUTestClass through JUnitCore and inspects the
 * result, and it tests directly that the fitted polynomial inverts the distortion.
 */
package ZalteDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import edu.stanford.rsl.conrad.data.numeric.Grid2D;
import edu.stanford.rsl.conrad.data.numeric.InterpolationOperators;
import edu.stanford.rsl.tutorial.mipda.ExerciseGeoU;

public class GeoUTest {

	// Surefire runs headless, so the pass dialog of the @AfterClass fails with a HeadlessException:
	// that failure shows the pass rule held and the dialog was asked for.
	@Test
	public void allChecksPassAndThePassDialogIsShown() {
		Result result = JUnitCore.runClasses(GeoUTestClass.class);
		// Nine tests must run, and the only failure allowed is one HeadlessException, so any other
		// failure, or a second one, fails this test.
		assertEquals(9, result.getRunCount());
		assertEquals(1, result.getFailureCount());
		assertTrue(result.getFailures().get(0).getException() instanceof HeadlessException);
	}

	// The fitted polynomial maps each undistorted pixel to the place its content went, so the
	// distorted coordinates read there give back the undistorted coordinates.
	@Test
	public void undistortionInvertsTheDistortion() {
		ExerciseGeoU ex = new ExerciseGeoU(1);
		ex.init(0.6f, 0.3f, 5);
		ex.doImageUndistortion(ex.get_distortedImage());
		Grid2D xDist = ex.get_xDist();
		Grid2D yDist = ex.get_yDist();
		int w = xDist.getWidth();
		int h = xDist.getHeight();
		// A 16-pixel margin is skipped on every side, where the polynomial would extrapolate
		// beyond the outermost lattice points at pixels 16 and 240.
		for (int i = 16; i < w - 16; i++) {
			for (int j = 16; j < h - 16; j++) {
				// This shifts the centred xDist back to a pixel position, as the exercise does, so
				// that x and y can be read there.
				double px = xDist.getAtIndex(i, j) + w / 2.0 - 0.5;
				double py = yDist.getAtIndex(i, j) + h / 2.0 - 0.5;
				// With a = 0.6, b = 0.3 and d = 5, the shift reaches about 3 pixels along x and
				// 1.5 along y at the border middles, so the 0.05 tolerance requires the fit to
				// remove nearly all of it.
				assertEquals(ex.get_xprime().getAtIndex(i, j), InterpolationOperators.interpolateLinear(ex.get_x(), px, py), 0.05);
				assertEquals(ex.get_yprime().getAtIndex(i, j), InterpolationOperators.interpolateLinear(ex.get_y(), px, py), 0.05);
			}
		}
	}
}
