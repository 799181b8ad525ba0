// Stand-in for the library class SimpleVector: a plain vector of doubles.
package edu.stanford.rsl.conrad.numerics;

public class SimpleVector {

	private final double[] values;

	public SimpleVector(int len) {
		values = new double[len];
	}

	public void setElementValue(int i, double value) {
		values[i] = value;
	}

	public double getElement(int i) {
		return values[i];
	}

	public int getLen() {
		return values.length;
	}
}
