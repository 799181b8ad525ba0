/*
 * Builds a 256 x 256 test image (a grid of lines or a checkerboard), distorts it with a radial
 * shift, then undoes the shift with a 2D polynomial fitted by least squares. The constructor fills
 * the image. init computes each pixel's centred coordinates and its shifted coordinates and
 * resamples the image at the shifted ones. doImageUndistortion samples an 8 x 8 lattice of those
 * coordinate pairs, fits the polynomial through an SVD pseudo-inverse and resamples the image it
 * is given. It reads the grids that init leaves in the fields, so init must run first, and every
 * intermediate result stays in a field for the getters.
 */
package edu.stanford.rsl.tutorial.mipda;

import edu.stanford.rsl.conrad.data.numeric.Grid2D;
import edu.stanford.rsl.conrad.data.numeric.InterpolationOperators;
import edu.stanford.rsl.conrad.numerics.DecompositionSVD;
import edu.stanford.rsl.conrad.numerics.SimpleMatrix;
import edu.stanford.rsl.conrad.numerics.SimpleOperators;
import edu.stanford.rsl.conrad.numerics.SimpleVector;

/**
 * Geometric undistortion: a test image is distorted by a radial shift and the distortion is
 * undone with a polynomial fitted on a lattice of point correspondences.
 */
public class ExerciseGeoU {

	// case 1: calibration lattice, case 2: checkerboard
	private static int caseNo = 1;

	private final int imageWidth = 256;
	private final int imageHeight = 256;

	private Grid2D originalImage;
	private Grid2D distortedImage;
	/**
	 * For each pixel, xprime and yprime hold its centred undistorted coordinates, and x and y hold
	 * the distorted coordinates where that pixel's content is read from the original image.
	 */
	private Grid2D xprime;
	private Grid2D yprime;
	private Grid2D x;
	private Grid2D y;

	// polynomial degree and number of lattice points
	private final int degree = 5;
	/**
	 * The 8 x 8 lattice gives 64 correspondences, more than the 21 coefficients of a degree-5
	 * polynomial, so the fit is an overdetermined least-squares problem.
	 */
	private final int nx = 8;
	private final int ny = 8;
	private float fx;
	private float fy;

	/**
	 * Lattice samples, with lattice point (i, j) at row j and column i; Xu and Yu are undistorted,
	 * Xd and Yd distorted.
	 */
	private SimpleMatrix Xu;
	private SimpleMatrix Yu;
	private SimpleMatrix Xd;
	private SimpleMatrix Yd;
	private int numCoeff;
	private int numCorresp;
	private SimpleVector XuVector;
	private SimpleVector YuVector;
	private SimpleVector XdVector;
	private SimpleVector YdVector;
	private SimpleMatrix A;
	private DecompositionSVD svd;
	private SimpleMatrix A_pseudoinverse;
	private SimpleVector u_vec;
	private SimpleVector v_vec;
	private Grid2D xDist;
	private Grid2D yDist;

	/**
	 * Any caseNo other than 1 gives the checkerboard; for example pixel (40, 10) gives 40 / 32 +
	 * 10 / 32 = 1, so its value is 1.
	 */
	public ExerciseGeoU(int caseNo) {
		originalImage = new Grid2D(imageWidth, imageHeight);
		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				if (caseNo == 1) {
					// lattice: every 16th column and row
					originalImage.setAtIndex(i, j, (i % 16 == 0 || j % 16 == 0) ? 1 : 0);
				} else {
					// checkerboard of 32-pixel squares
					originalImage.setAtIndex(i, j, (i / 32 + j / 32) % 2);
				}
			}
		}
	}

	/**
	 * Distorts the original image: a radial shift of d pixels at the middle of the border,
	 * weighted by a along x and by b along y.
	 */
	public void init(float a, float b, float d) {
		xprime = new Grid2D(imageWidth, imageHeight);
		yprime = new Grid2D(imageWidth, imageHeight);
		x = new Grid2D(imageWidth, imageHeight);
		y = new Grid2D(imageWidth, imageHeight);
		distortedImage = new Grid2D(imageWidth, imageHeight);

		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				// undistorted coordinates, centred on the image
				float xu = i - imageWidth / 2.0f + 0.5f;
				// As with xu, pixel 0 maps to -127.5 and pixel 255 to 127.5, a range symmetric
				// about the image middle.
				float yu = j - imageHeight / 2.0f + 0.5f;
				xprime.setAtIndex(i, j, xu);
				yprime.setAtIndex(i, j, yu);

				// normalized coordinates and squared radius
				float xn = xu / (imageWidth / 2.0f);
				float yn = yu / (imageHeight / 2.0f);
				// r2 is about 0 at the centre, about 1 at the middle of each border and about 2 at
				// the corners.
				float r2 = xn * xn + yn * yn;
				// The shift grows with the cube of the radius: with a = 0.6 and d = 5 at pixel
				// (255, 128), xu = 127.5, xn ≈ 0.996 and r2 ≈ 0.992, so x ≈ 127.5 + 2.96 = 130.46.
				x.setAtIndex(i, j, xu + d * a * xn * r2);
				y.setAtIndex(i, j, yu + d * b * yn * r2);

				// Adding 128 - 0.5 turns centred coordinates back into pixel indices (xu + 127.5 =
				// i), so each distorted pixel takes the original's value at its shifted position,
				// which lies further out when d * a is positive.
				float val = InterpolationOperators.interpolateLinear(originalImage,
						x.getAtIndex(i, j) + imageWidth / 2.0f - 0.5f, y.getAtIndex(i, j) + imageHeight / 2.0f - 0.5f);
				distortedImage.setAtIndex(i, j, val);
			}
		}
	}

	/**
	 * Fits the polynomial that maps distorted to undistorted lattice points and resamples the
	 * distorted image with it.
	 */
	public Grid2D doImageUndistortion(Grid2D distortedImage) {
		// step size between the lattice points
		fx = imageWidth / nx;
		// Both divisions are integer divisions done before the float store; 256 / 8 = 32 exactly
		// here.
		fy = imageHeight / ny;

		// sample the lattice at the cell centres; rows follow y
		Xu = new SimpleMatrix(ny, nx);
		Yu = new SimpleMatrix(ny, nx);
		Xd = new SimpleMatrix(ny, nx);
		Yd = new SimpleMatrix(ny, nx);
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				// Cell centres: (i + 0.5) * 32 gives pixels 16, 48, ..., 240, all inside the grid.
				int px = (int) ((i + 0.5) * fx);
				int py = (int) ((j + 0.5) * fy);
				Xu.setElementValue(j, i, xprime.getAtIndex(px, py));
				Yu.setElementValue(j, i, yprime.getAtIndex(px, py));
				Xd.setElementValue(j, i, x.getAtIndex(px, py));
				Yd.setElementValue(j, i, y.getAtIndex(px, py));
			}
		}

		// Counts the monomials Xd^k * Yd^l with k + l <= degree: (5 + 2)(5 + 1) / 2 = 21.
		numCoeff = (degree + 2) * (degree + 1) / 2;
		numCorresp = nx * ny;

		// flatten the lattice points, i outer and j inner
		XuVector = new SimpleVector(numCorresp);
		YuVector = new SimpleVector(numCorresp);
		XdVector = new SimpleVector(numCorresp);
		YdVector = new SimpleVector(numCorresp);
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				// Lattice point (i, j) goes to position i * 8 + j, so (1, 2) lands at 10. The rows
				// of A use the same order, which keeps them paired with XuVector and YuVector.
				XuVector.setElementValue(i * ny + j, Xu.getElement(j, i));
				YuVector.setElementValue(i * ny + j, Yu.getElement(j, i));
				XdVector.setElementValue(i * ny + j, Xd.getElement(j, i));
				YdVector.setElementValue(i * ny + j, Yd.getElement(j, i));
			}
		}

		// measurement matrix: one row per correspondence, columns Xd^k * Yd^l
		A = new SimpleMatrix(numCorresp, numCoeff);
		for (int r = 0; r < numCorresp; r++) {
			int cc = 0;
			// Columns run k outer and l inner: k = 0 fills columns 0 to 5, k = 1 fills columns 6
			// to 10, and so on down to k = 5 in column 20. The evaluation loop below must use the
			// same order, or coefficient cc would meet the wrong monomial.
			for (int k = 0; k <= degree; k++) {
				for (int l = 0; l <= (degree - k); l++) {
					// The inputs are the distorted coordinates and the targets are the undistorted
					// ones, so the fit approximates the map from distorted positions back to
					// undistorted positions.
					A.setElementValue(r, cc, Math.pow(XdVector.getElement(r), k) * Math.pow(YdVector.getElement(r), l));
					cc++;
				}
			}
		}

		// least-squares coefficients through the pseudo-inverse
		svd = new DecompositionSVD(A);
		// The pseudo-inverse of the 64 x 21 matrix is 21 x 64; multiplying it by the target
		// vectors gives the 21 least-squares coefficients for each of u_vec and v_vec.
		A_pseudoinverse = svd.inverse(true);
		u_vec = SimpleOperators.multiply(A_pseudoinverse, XuVector);
		v_vec = SimpleOperators.multiply(A_pseudoinverse, YuVector);

		// evaluate the polynomial at the undistorted grid
		xDist = new Grid2D(imageWidth, imageHeight);
		yDist = new Grid2D(imageWidth, imageHeight);
		// The polynomial is evaluated at each pixel's own undistorted coordinates p. Because it
		// inverts the distortion, xDist(p) is the point q with x(q) ≈ p, and the distorted image
		// at q holds the original's value at x(q) ≈ p, so resampling at q restores the original.
		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				int cc = 0;
				for (int k = 0; k <= degree; k++) {
					for (int l = 0; l <= (degree - k); l++) {
						float val1 = (float) (u_vec.getElement(cc) * Math.pow(xprime.getAtIndex(i, j), k) * Math.pow(yprime.getAtIndex(i, j), l));
						float val2 = (float) (v_vec.getElement(cc) * Math.pow(xprime.getAtIndex(i, j), k) * Math.pow(yprime.getAtIndex(i, j), l));
						// The sums build on the new grid's starting values, which must be zero.
						xDist.setAtIndex(i, j, xDist.getAtIndex(i, j) + val1);
						yDist.setAtIndex(i, j, yDist.getAtIndex(i, j) + val2);
						cc++;
					}
				}
			}
		}

		// resample the distorted image at the shifted coordinates
		Grid2D undistortedImage = new Grid2D(imageWidth, imageHeight);
		for (int i = 0; i < imageWidth; i++) {
			for (int j = 0; j < imageHeight; j++) {
				// This uses the same centred-to-index shift as init. The parameter is resampled,
				// not the field, while the geometry comes from the last init call.
				float val = InterpolationOperators.interpolateLinear(distortedImage,
						xDist.getAtIndex(i, j) + imageWidth / 2.0f - 0.5f, yDist.getAtIndex(i, j) + imageHeight / 2.0f - 0.5f);
				undistortedImage.setAtIndex(i, j, val);
			}
		}
		return undistortedImage;
	}

	public static int get_caseNo() {
		return caseNo;
	}

	/**
	 * The getters return the fields themselves. Coordinate grids are null until init runs and fit
	 * results are null until doImageUndistortion runs; each run replaces them with new objects.
	 */
	public Grid2D get_distortedImage() {
		return distortedImage;
	}

	public Grid2D get_xprime() {
		return xprime;
	}

	public Grid2D get_yprime() {
		return yprime;
	}

	public Grid2D get_x() {
		return x;
	}

	public Grid2D get_y() {
		return y;
	}

	public int get_nx() {
		return nx;
	}

	public int get_ny() {
		return ny;
	}

	/**
	 * fx and fy stay 0 until doImageUndistortion has run.
	 */
	public float get_fx() {
		return fx;
	}

	public float get_fy() {
		return fy;
	}

	public SimpleMatrix get_Xu() {
		return Xu;
	}

	public SimpleMatrix get_Yu() {
		return Yu;
	}

	public SimpleMatrix get_Xd() {
		return Xd;
	}

	public SimpleMatrix get_Yd() {
		return Yd;
	}

	public int get_numCoeff() {
		return numCoeff;
	}

	public int get_numCorresp() {
		return numCorresp;
	}

	public SimpleMatrix get_A() {
		return A;
	}

	public DecompositionSVD get_svd() {
		return svd;
	}

	public SimpleMatrix get_A_pseudoinverse() {
		return A_pseudoinverse;
	}

	public SimpleVector get_XuVector() {
		return XuVector;
	}

	public SimpleVector get_YuVector() {
		return YuVector;
	}

	public SimpleVector get_u_vec() {
		return u_vec;
	}

	public SimpleVector get_v_vec() {
		return v_vec;
	}

	public Grid2D get_xDist() {
		return xDist;
	}

	public Grid2D get_yDist() {
		return yDist;
	}
}
