// Stand-in for the library class DecompositionSVD: hands the singular value decomposition to
// Apache Commons Math.
package edu.stanford.rsl.conrad.numerics;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class DecompositionSVD {

	private final SingularValueDecomposition svd;

	public DecompositionSVD(SimpleMatrix A) {
		RealMatrix matrix = new Array2DRowRealMatrix(A.getRows(), A.getCols());
		for (int row = 0; row < A.getRows(); row++) {
			for (int col = 0; col < A.getCols(); col++) {
				matrix.setEntry(row, col, A.getElement(row, col));
			}
		}
		svd = new SingularValueDecomposition(matrix);
	}

	// The pseudo-inverse (cols x rows); the solver drops singular values below its tolerance.
	public SimpleMatrix inverse(boolean... flags) {
		RealMatrix inverse = svd.getSolver().getInverse();
		SimpleMatrix result = new SimpleMatrix(inverse.getRowDimension(), inverse.getColumnDimension());
		for (int row = 0; row < result.getRows(); row++) {
			for (int col = 0; col < result.getCols(); col++) {
				result.setElementValue(row, col, inverse.getEntry(row, col));
			}
		}
		return result;
	}
}
