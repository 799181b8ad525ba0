// Stand-in for the library class SimpleOperators: the matrix-vector product.
package edu.stanford.rsl.conrad.numerics;

public class SimpleOperators {

	public static SimpleVector multiply(SimpleMatrix m, SimpleVector v) {
		SimpleVector result = new SimpleVector(m.getRows());
		for (int row = 0; row < m.getRows(); row++) {
			double sum = 0;
			for (int col = 0; col < m.getCols(); col++) {
				sum += m.getElement(row, col) * v.getElement(col);
			}
			result.setElementValue(row, sum);
		}
		return result;
	}
}
