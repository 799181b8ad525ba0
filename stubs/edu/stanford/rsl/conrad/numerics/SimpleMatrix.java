// Stand-in for the library class SimpleMatrix: a plain rows x cols matrix of doubles.
package edu.stanford.rsl.conrad.numerics;

public class SimpleMatrix {

	private final double[][] values;

	public SimpleMatrix(int rows, int cols) {
		values = new double[rows][cols];
	}

	public void setElementValue(int row, int col, double value) {
		values[row][col] = value;
	}

	public double getElement(int row, int col) {
		return values[row][col];
	}

	public int getRows() {
		return values.length;
	}

	public int getCols() {
		return values.length == 0 ? 0 : values[0].length;
	}
}
