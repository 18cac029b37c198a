/*
 * Computes great-circle distance from latitude and longitude with its own arcsine built from power
 * series. haversineDistance applies the spherical law of cosines and calls arcCosine, which turns
 * into arcSine. factorial and risingFactorial supply the series coefficients.
 */
package com.sollaren.util;

public class SphericalMath {
	public static double arcCosine(double x) {
		return (Math.PI / 2 - arcSine(x));
	}

	public static double arcSine(double x) {
		double temp, result = 0;

		// Near zero this sums 30 terms of x^(2i+1)·(1/2)_i/(i!·(2i+1)).
		if ( Math.abs(x) <= 0.5) {
			for (int i = 0; i < 30; i++) {
				temp = 1;

				for (int j = 0; j < 2 * i + 1; j++) {
					temp *= x;
				}

				temp = temp * risingFactorial(0.5, i) / (2 * i + 1);
				temp /= factorial(i);
				result += temp;
			}
		} else if ( x > 0.5) {
			for (int i = 0; i < 30; i++) {
				temp = 1;

				for (int j = 0; j < i; j++) {
					temp *= (1 - x) / 2;
				}

				temp = temp * risingFactorial(0.5, i) / (2 * i + 1);
				temp /= factorial(i);
				result += temp;
			}

			result *= Math.sqrt(2) * Math.sqrt(1 - x);
			result = Math.PI / 2 - result;
		} else {
			for (int i = 0; i < 30; i++) {
				temp = 1;

				for (int j = 0; j < i; j++) {
					temp *= (1 + x) / 2;
				}

				temp = temp * risingFactorial(0.5, i) / (2 * i + 1);
				temp /= factorial(i);
				result += temp;
			}

			result *= Math.sqrt(2) * Math.sqrt(1 + x);
			result = result - Math.PI / 2;
		}

		return result;
	}

	public static double haversineDistance(double lat1, double lon1,
			double lat2, double lon2, int uom) {
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lon1 = Math.toRadians(lon1);
		lon2 = Math.toRadians(lon2);

		// Radius is in metres, so the raw result is metres. Rounding can take the cosine sum just
		// past 1 or -1 (the same or opposite points), so it is held within arcCosine's range.
		double result = 6.372795e6 * arcCosine(Math.max(-1, Math.min(1, Math.sin(lat1) * Math
				.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 -
					lon2))));

		// A uom of 1 gives kilometres and 2 gives statute miles. Any other value leaves metres.
		if (uom == 1) {
			result /= 1.0e3;
		}else if (uom == 2) {
			result /= 1609.344;
		}

		return result;
	}

	/**
	 * The result is a double because 29!, the largest used, overflows long.
	 */
	private static double factorial(int max) {
		double result = 1;

		for (int i = 2; i <= max; i++) {
			result *= i;
		}

		return result;
	}

	private static double risingFactorial(double x, int n) {
		double result = 1;

		for (int i = 0; i < n; i++) {
			result *= (x + i);
		}

		return result;
	}

}
