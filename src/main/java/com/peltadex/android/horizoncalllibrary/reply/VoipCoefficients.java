/*
 * Holds three float coefficients, either parsed from strings or left at zero by the no-argument
 * constructor, with equals and hashCode based on the values.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import java.util.Arrays;

public class VoipCoefficients {
	private float[] coefficients = new float[3];

	public VoipCoefficients() {
	}

	/**
	 * Float.parseFloat throws NumberFormatException for text that is not a number and
	 * NullPointerException for null, so a bad argument fails construction; "0.5" stores 0.5F.
	 */
	public VoipCoefficients(final String coef0, final String coef1, final String coef2) {
		coefficients[0] = Float.parseFloat(coef0);
		coefficients[1] = Float.parseFloat(coef1);
		coefficients[2] = Float.parseFloat(coef2);
	}

	public float getCoef0() {
		// Return 0F instead of throwing if the array is null or too short.
		return coefficients != null && coefficients.length >= 1 ? coefficients[0] : 0F;
	}

	public float getCoef1() {
		return coefficients != null && coefficients.length >= 2 ? coefficients[1] : 0F;
	}

	public float getCoef2() {
		return coefficients != null && coefficients.length >= 3 ? coefficients[2] : 0F;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean retVal = false;
		if (this == obj) {
			retVal = true;
		} else if ((obj != null) && (getClass() == obj.getClass())) {
			final VoipCoefficients other = (VoipCoefficients) obj;
			// Arrays.equals compares floats by bit pattern, so NaN equals NaN while 0.0F and -0.0F
			// differ; Arrays.hashCode follows the same rule.
			retVal = Arrays.equals(coefficients, other.coefficients);
		}
		return retVal;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + Arrays.hashCode(coefficients);
		return result;
	}

	@Override
	public String toString() {
		return "VoipCoefficients [_coefs=" + Arrays.toString(coefficients) + "]";
	}

}
