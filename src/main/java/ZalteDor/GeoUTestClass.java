/*
 * Checks a geometric undistortion exercise against reference values computed inside this test
 * class. One ExerciseGeoU object is built and run once in the class setup, and its results plus
 * the sampled coordinate grids are kept in static fields that every test reads. Each test
 * recomputes one stage (lattice size, step size, grid sampling, polynomial sizes, matrix A,
 * pseudo-inverse, coefficients, distortion field, resampled image) and compares it element by
 * element with the object's value. A TestWatcher rule and the before/after hooks count successes,
 * flag obligatory tests and build a log that the class teardown prints before deciding whether to
 * show the pass dialog.
 */
package ZalteDor;

import edu.stanford.rsl.conrad.data.numeric.Grid2D;
import edu.stanford.rsl.conrad.data.numeric.InterpolationOperators;
import edu.stanford.rsl.conrad.numerics.DecompositionSVD;
import edu.stanford.rsl.conrad.numerics.SimpleMatrix;
import edu.stanford.rsl.conrad.numerics.SimpleOperators;
import edu.stanford.rsl.conrad.numerics.SimpleVector;
import edu.stanford.rsl.tutorial.mipda.ExerciseGeoU;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

public class GeoUTestClass {
			
	
	/**
	 * Shared by every test; it is created and run once in prepareGeoUTest, after which the tests
	 * only read its state.
	 */
	private static ExerciseGeoU ExObject;
	
	/**
	 * Static because JUnit creates a new instance of the class for each test method, so per-test
	 * results must live at class level to survive until teardown.
	 */
	private static String watchedLog = "";
	private static int countNumberTests;
	private static int countNumberTestsSuccess;
	/**
	 * The success count must be strictly greater than this fraction of all tests, compared in
	 * float.
	 */
	private static final float passTestPercentage = 0.5f;
	
	/**
	 * Counts obligatory tests that finished, whether they passed or failed, so it equals the
	 * success counter only when none failed.
	 */
	private static int countNumberCoreTests;
	private static int countNumberCoreTestsSuccess;
	/**
	 * Instance fields reset in the before hook; a test sets isCoreTest to mark itself obligatory,
	 * and the watcher reads it once the test has finished.
	 */
	private boolean isCoreTest = false;
	private boolean isDefaultTest = false;
	
	// tolerance can generally be set here
	private static final float noTolerance = 0.0f;
	/**
	 * Used for most element comparisons; highTolerance is used only for the pseudo-inverse
	 * comparison.
	 */
	private static final float lowTolerance = 1e-5f;
	private static final float highTolerance = 0.01f;
	
	/**
	 * Results of the one setup run; xprime, yprime, x and y are the coordinate grids that the
	 * tests sample and evaluate the polynomial on.
	 */
	private static Grid2D originalImage;
	private static Grid2D distortedImage;
	private static Grid2D undistortedImage;
	private static int imageWidth;
	private static int imageHeight;
	private static Grid2D xprime;
	private static Grid2D yprime;
	private static Grid2D x;
	private static Grid2D y;
	/**
	 * Polynomial degree used by the reference computations; the exercise must use the same degree
	 * or the coefficient count and matrix A checks fail.
	 */
	private static int degree;
	
	@BeforeClass
	public static void prepareGeoUTest() throws Exception {
		System.out.println("Starting test preparation, running code modules...");
		
		// init vars and stuff
		countNumberTests = 0;
		countNumberTestsSuccess = 0;
		countNumberCoreTests = 0;
		countNumberCoreTestsSuccess = 0;

		try {
			// ---Parameters------------------------------------------------
			final float a = 0.6f;
			final float b = 0.3f;
			// Passed unchanged to init; the tests never use a, b or d themselves.
			final float d = 5;
			// --------------------------------------------------------------------------------------------------

			int caseNo = ExerciseGeoU.get_caseNo();
			
			// The object is built from the case number returned by the static getter and
			// initialised with the three parameters above before any of its results are read.
			ExObject = new ExerciseGeoU(caseNo);
			ExObject.init(a, b, d);
			
			originalImage = ExObject.get_distortedImage();
			distortedImage = ExObject.get_distortedImage();
			imageWidth = originalImage.getWidth();
			imageHeight = originalImage.getHeight();
			xprime = ExObject.get_xprime();
			yprime = ExObject.get_yprime();
			x = ExObject.get_x();
			y = ExObject.get_y();
			
			degree = 5;
			
			// Runs the undistortion once and keeps the output for checkUndistortion; an exception
			// here reaches the catch below.
			undistortedImage = ExObject.doImageUndistortion(distortedImage);
			
			
		} catch (Exception e) {
			System.err.println("Test preparation failed.");
			throw e; // re-throw exception, this prevents test from running
		}
		System.out.println("Test preparation finished successfully.");
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		System.out.println("All tests finished, successful runs: "+ countNumberTestsSuccess +" of "+ countNumberTests);
		// Holds one entry per test in the order they finished, each preceded by the obligatory
		// label when that test set the flag.
		System.out.println(watchedLog);
		
		// Passing needs strictly more than half of all tests to succeed and every core test that
		// ran to succeed. With 9 tests, 5 successes are required.
		if(countNumberTestsSuccess > passTestPercentage * countNumberTests
				&& countNumberCoreTests == countNumberCoreTestsSuccess) {
			JOptionPane.showMessageDialog(null, "Code for StudOn: RecoIsNex4");
		}
	}
	
	/**
	 * Counts every test when it starts, so a test that fails still adds to the total used by the
	 * pass ratio.
	 */
	@Before
	public void incrementTestCount() {
		isCoreTest = false;
		isDefaultTest = false;
		countNumberTests++;
	}
	
	/**
	 * Runs after each test but before the watcher callbacks, because JUnit 4 rules wrap the before
	 * and after hooks; the label written here therefore lands directly above that test's
	 * description in the log.
	 */
	@After
	public void addComments() {
		if(isDefaultTest) {
			watchedLog += "Integrity test (checks default implementation):\n";
		} else if(isCoreTest) {
			watchedLog += "Obligatory test:\n";
		}
	}

	/**
	 * Receives the result of each test after its hooks have run; obligatory tests are only counted
	 * here, so countNumberCoreTests ends up as the number of obligatory tests that finished.
	 */
	@Rule
	public TestWatcher watchman = new TestWatcher() {

		@Override
		protected void failed(Throwable e, Description description) {
			if(isCoreTest) {
				// A failed obligatory test raises the core total but not the core success count,
				// which blocks the pass condition in teardown.
				countNumberCoreTests++;
			}
			isCoreTest = false;
			watchedLog += description+"\n\n";
		}

		@Override
		protected void succeeded(Description description) {
			countNumberTestsSuccess++;
			if(isCoreTest) {
				countNumberCoreTests++;
				countNumberCoreTestsSuccess++;
			}
			isCoreTest = false;
			watchedLog += description + " " + "success!\n\n";
		}

	};
	

	/**
	 * Accepts only lattice sizes from 2 to 20 inclusive in each direction; for example nx = 1 or
	 * nx = 21 fails.
	 */
	@Test
	public void checkLatticePoints() {
		Assert.assertNotNull("Computation of lattice points nx is not initialized.", ExObject.get_nx());
		Assert.assertNotNull("Computation of lattice points ny is not initialized.", ExObject.get_ny());
		Assert.assertTrue("Computation of lattice points nx is not within [2,20].", 2<=ExObject.get_nx() & ExObject.get_nx()<=20);
		Assert.assertTrue("Computation of lattice points ny is not within [2,20].", 2<=ExObject.get_ny() & ExObject.get_ny()<=20);
				
	}
	
	
	@Test
	public void checkStepSize() {
		Assert.assertNotNull("Computation of step size of the lattice points nx is not initialized.", ExObject.get_fx());
		Assert.assertNotNull("Computation of step size of the lattice points nx is not initialized.", ExObject.get_fy());
		Assert.assertNotNull("Computation of lattice points nx is not initialized.", ExObject.get_nx());
		Assert.assertNotNull("Computation of lattice points ny is not initialized.", ExObject.get_ny());
		// Checked before the divisions below so that a zero lattice size fails with this message
		// rather than with an ArithmeticException from integer division.
		Assert.assertNotEquals("Lattice points nx shall not be zero.", ExObject.get_nx(), 0);
		Assert.assertNotEquals("Lattice points ny shall not be zero.", ExObject.get_ny(), 0);
				
		// expected step sizes between the lattice points in x and y
		float fx = imageWidth / ExObject.get_nx();
		// Both operands are ints, so the quotient is truncated before it becomes a float: a width
		// of 256 with nx = 10 gives 25.0, not 25.6, and the exercise's step size must match that
		// truncated value.
		float fy = imageHeight / ExObject.get_ny();
		
		Assert.assertEquals("Computation of step size of the lattice points nx is not correct.", fx, ExObject.get_fx(), lowTolerance);
		Assert.assertEquals("Computation of step size of the lattice points ny is not correct.", fy, ExObject.get_fy(), lowTolerance);
				
	}
	
	
	/**
	 * Rebuilds the ny-by-nx sample matrices by reading each coordinate grid at the centre of each
	 * lattice cell, then compares them with the exercise's matrices.
	 */
	@Test
	public void checkSampling() {
		Assert.assertNotNull("Computation of sampling of undistorted grid points (Xu) is not initialized.", ExObject.get_Xu());
		Assert.assertNotNull("Computation of sampling of undistorted grid points (Yu) is not initialized.", ExObject.get_Yu());
		Assert.assertNotNull("Computation of sampling of distorted grid points (Xd) is not initialized.", ExObject.get_Xd());
		Assert.assertNotNull("Computation of sampling of distorted grid points (Yd) is not initialized.", ExObject.get_Yd());
		Assert.assertTrue("Number of lattice points must be an integer above 1.", ExObject.get_nx() > 1 & ExObject.get_ny() > 1);
		
		// For checking we calculate new matrices Xu, Yu, Xd, Yd
		SimpleMatrix Xu = new SimpleMatrix(ExObject.get_ny(),ExObject.get_nx());
		// Rows follow y (j) and columns follow x (i), so element (j, i) holds the sample for
		// lattice column i and row j.
		SimpleMatrix Yu = new SimpleMatrix(ExObject.get_ny(),ExObject.get_nx());
		SimpleMatrix Xd = new SimpleMatrix(ExObject.get_ny(),ExObject.get_nx());
		SimpleMatrix Yd = new SimpleMatrix(ExObject.get_ny(),ExObject.get_nx());
		
		for(int i=0; i<ExObject.get_nx(); i++) {
			for(int j=0; j<ExObject.get_ny(); j++) {	
				// Samples at the cell centre (i + 0.5) * fx, truncated to a pixel index: with fx =
				// 25, i = 0 reads column 12 and i = 1 reads column 37.
				Xu.setElementValue(j, i, xprime.getAtIndex((int)((i+0.5)*ExObject.get_fx()), (int)((j+0.5)*ExObject.get_fy())));
				Yu.setElementValue(j, i, yprime.getAtIndex((int)((i+0.5)*ExObject.get_fx()), (int)((j+0.5)*ExObject.get_fy())));
				Xd.setElementValue(j, i, x.getAtIndex((int)((i+0.5)*ExObject.get_fx()), (int)((j+0.5)*ExObject.get_fy())));
				Yd.setElementValue(j, i, y.getAtIndex((int)((i+0.5)*ExObject.get_fx()), (int)((j+0.5)*ExObject.get_fy())));
			}
		}
		
		// The reference matrices are filled completely first; the first differing element then
		// ends the test.
		for(int i=0; i<ExObject.get_nx(); i++) {
			for(int j=0; j<ExObject.get_ny(); j++) {
				Assert.assertEquals("Computation of sampling of undistorted grid points (Xu) is not correct.", Xu.getElement(j, i), ExObject.get_Xu().getElement(j, i), lowTolerance);
				Assert.assertEquals("Computation of sampling of undistorted grid points (Yu) is not correct.", Yu.getElement(j, i), ExObject.get_Yu().getElement(j, i), lowTolerance);
				Assert.assertEquals("Computation of sampling of distorted grid points (Xd) is not correct.", Xd.getElement(j, i), ExObject.get_Xd().getElement(j, i), lowTolerance);
				Assert.assertEquals("Computation of sampling of distorted grid points (Yd) is not correct.", Yd.getElement(j, i), ExObject.get_Yd().getElement(j, i), lowTolerance);
		
			}
		}
					
	}
	
	
	@Test
	public void checkPolynomial() {
		Assert.assertNotNull("Computation of number of Coefficents is not initialized.", ExObject.get_numCoeff());
		Assert.assertNotNull("Computation of number of Correspondences is not initialized.", ExObject.get_numCorresp());

		// Number of monomials x^k y^l with k + l <= degree: for degree 5 this is 7 * 6 / 2 = 21.
		int numCoeff = (degree + 2) * (degree + 1) / 2;
		// One correspondence per lattice point, taken from the size of the exercise's own Xd; with
		// nx = 10 and ny = 8 that is 80.
		int numCorresp = ExObject.get_Xd().getCols() * ExObject.get_Xd().getRows();
		
		Assert.assertEquals("Computation of number of Coefficents is not correct.", numCoeff, ExObject.get_numCoeff(), noTolerance);
		Assert.assertEquals("Computation of number of Correspondences is not correct.", ExObject.get_numCorresp(), numCorresp, noTolerance);
				
	}

	
	/**
	 * The only test that marks itself obligatory; the flag is set first so it is recorded even
	 * when an assertion below fails.
	 */
	@Test
	public void checkMatrixA() {
		isCoreTest = true;
				
		Assert.assertNotNull("Computation of Matrix A is not initialized.", ExObject.get_A());
		Assert.assertTrue("Number of lattice points must be an integer above 1.", ExObject.get_nx() > 1 & ExObject.get_ny() > 1);
		Assert.assertTrue("The number of correspondences is above zero.", ExObject.get_numCorresp() > 0);
		Assert.assertTrue("The number of coefficients is above zero.", ExObject.get_numCoeff() > 0);
		
		
		// For checking we calculate a new matrix A
	
		SimpleMatrix A = new SimpleMatrix(ExObject.get_numCorresp(),ExObject.get_numCoeff());
		SimpleVector XuVector = new SimpleVector(ExObject.get_numCorresp());
		SimpleVector YuVector = new SimpleVector(ExObject.get_numCorresp());
		SimpleVector XdVector = new SimpleVector(ExObject.get_numCorresp());
		SimpleVector YdVector = new SimpleVector(ExObject.get_numCorresp());
		
		// Flattens the lattice column by column at index i * ny + j, so with ny = 4 the point i =
		// 2, j = 1 lands at 9; the rows of the exercise's A must follow the same ordering to
		// match.
		for (int i=0; i < ExObject.get_nx(); i++) {  		
			for (int j=0; j < ExObject.get_ny(); j++) {
				XuVector.setElementValue(i * ExObject.get_ny() + j, ExObject.get_Xu().getElement(j, i));
				YuVector.setElementValue(i * ExObject.get_ny() + j, ExObject.get_Yu().getElement(j, i));
				XdVector.setElementValue(i * ExObject.get_ny() + j, ExObject.get_Xd().getElement(j, i));
				YdVector.setElementValue(i * ExObject.get_ny() + j, ExObject.get_Yd().getElement(j, i));
			}
		}
		
		// Each row of A holds the monomials of one distorted point, with k (the power of x) outer
		// and l (the power of y) inner: for degree 5, columns 0 to 5 are 1, y, ..., y^5, column 6
		// is x, and column 20 is x^5.
		for(int r = 0; r < ExObject.get_numCorresp(); r++) {
			int cc = 0;
			for(int k = 0; k <= degree; k++) {
				for(int l = 0; l <= (degree - k); l++){
					A.setElementValue(r, cc, Math.pow(XdVector.getElement(r), k)* Math.pow(YdVector.getElement(r), l));
					cc++;
					// Compared right after each entry is set; cc has already been advanced, hence
					// cc - 1.
					Assert.assertEquals("Computation of matrix A is not correct.", A.getElement(r,cc - 1), ExObject.get_A().getElement(r,cc - 1), lowTolerance);
				}
			}
		}
	}
	
	
	/**
	 * Computes the reference pseudo-inverse from the exercise's own A, so an error in A is not
	 * counted again here; entries are compared with the looser highTolerance.
	 */
	@Test
	public void checkInverseA() {
		Assert.assertNotNull("Computation of svd is not initialized.", ExObject.get_svd());
		Assert.assertNotNull("Computation of Pseudo-inverse of A is not initialized.", ExObject.get_A_pseudoinverse());
		
		DecompositionSVD svd = new DecompositionSVD(ExObject.get_A());
		SimpleMatrix A_pseudoinverse = svd.inverse(true);
				
		for(int i=0; i<A_pseudoinverse.getRows(); i++) {
			for(int j=0; j<A_pseudoinverse.getCols(); j++) {
				Assert.assertEquals("Computation of Pseudo-inverse of A is not correct.", A_pseudoinverse.getElement(i, j), ExObject.get_A_pseudoinverse().getElement(i, j), highTolerance);
			}
		}		
	}
	
	
	@Test
	public void checkDistortionCoeff() {
		Assert.assertNotNull("Computation of distortion coefficents (u_vec) is not initialized.", ExObject.get_u_vec());
		Assert.assertNotNull("Computation of distortion coefficents (v_vec) is not initialized.", ExObject.get_v_vec());

		// Built from the exercise's pseudo-inverse and its flattened sample vectors, so only the
		// final multiplication is checked: coefficients equal the pseudo-inverse times the Xu
		// vector, and likewise for Yu.
		SimpleVector u_vec = SimpleOperators.multiply(ExObject.get_A_pseudoinverse(), ExObject.get_XuVector());
		SimpleVector v_vec = SimpleOperators.multiply(ExObject.get_A_pseudoinverse(), ExObject.get_YuVector());

		for(int i = 0; i<u_vec.getLen(); i++) {
			Assert.assertEquals("Computation of distortion coefficents (u_vec) is not correct.", u_vec.getElement(i), ExObject.get_u_vec().getElement(i), lowTolerance);
		}
		
		for(int i = 0; i<v_vec.getLen(); i++) {
			Assert.assertEquals("Computation of distortion coefficents (v_vec) is not correct.", v_vec.getElement(i), ExObject.get_v_vec().getElement(i), lowTolerance);
		}
	}
	
	
	@Test
	public void checkDistortion() {
		Assert.assertNotNull("Computation of xDist is not initialized.", ExObject.get_xDist());
		Assert.assertNotNull("Computation of yDist is not initialized.", ExObject.get_yDist());
		
		Assert.assertNotNull("Computation of u_vec is not initialized.", ExObject.get_u_vec());
		Assert.assertNotNull("Computation of v_vec is not initialized.", ExObject.get_v_vec());

		Assert.assertNotNull("Computation of xprime is not initialized.", xprime);
		Assert.assertNotNull("Computation of yprime is not initialized.", yprime);
		
		
		// Calculate distortion with respect to the undistorted grid
		Grid2D xDist = new Grid2D(imageWidth, imageHeight);
		Grid2D yDist = new Grid2D(imageWidth, imageHeight);

		// Evaluates both fitted polynomials at every pixel, using the undistorted coordinates
		// xprime and yprime in the same monomial order as matrix A, so coefficient cc multiplies
		// x'^k y'^l.
		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				int cc = 0;
				for (int k = 0; k <= degree; k++) {
					for (int l = 0; l <= (degree - k); l++) {
						// Each term is cast to float before it is added to the grid, and the 21
						// terms are summed in the order of cc.
						float val1 = (float) (ExObject.get_u_vec().getElement(cc) * Math.pow(xprime.getAtIndex(i, j), k) * Math.pow(yprime.getAtIndex(i, j), l));
						float val2 = (float) (ExObject.get_v_vec().getElement(cc) * Math.pow(xprime.getAtIndex(i, j), k) * Math.pow(yprime.getAtIndex(i, j), l));
						xDist.setAtIndex(i, j, xDist.getAtIndex(i, j) + val1);
						yDist.setAtIndex(i, j, yDist.getAtIndex(i, j) + val2);
						cc++;
					}
				}
				// Checked for each pixel as soon as its sum over all coefficients is complete.
				Assert.assertEquals("Computation of distortion coefficents (v_vec) is not correct.", xDist.getAtIndex(i, j), ExObject.get_xDist().getAtIndex(i, j), lowTolerance);
				Assert.assertEquals("Computation of distortion coefficents (v_vec) is not correct.", yDist.getAtIndex(i, j), ExObject.get_yDist().getAtIndex(i, j), lowTolerance);
			}
		}
	}
		
	
	/**
	 * Resamples the distorted image with linear interpolation at the shifted distortion
	 * coordinates and compares every pixel with the image produced during setup.
	 */
	@Test
	public void checkUndistortion() {
		Grid2D checkUndistortedImage = new Grid2D(imageWidth, imageHeight);
		// Adding half the size minus half a pixel turns the distortion values into pixel
		// positions: for a width of 256, a value of 0 becomes 127.5, halfway between pixels 127
		// and 128.
		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				// The calculated distortion has to be added to the image coordinates (shift grid coordinates)
				float val = InterpolationOperators.interpolateLinear(distortedImage, (ExObject.get_xDist().getAtIndex(i, j) + imageWidth / 2.0f - 0.5f), (ExObject.get_yDist().getAtIndex(i, j) + imageHeight / 2.0f - 0.5f));
				checkUndistortedImage.setAtIndex(i, j, val);
				Assert.assertEquals("Implementation of Undistortion is not correct.", checkUndistortedImage.getAtIndex(i, j), undistortedImage.getAtIndex(i, j), lowTolerance);
			}
		}	
	}
			
}
