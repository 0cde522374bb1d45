/*
 * Converts imperial lengths and weight to metric, kilograms to pounds, degrees to radians and m/s
 * to MPH or KPH, each with one fixed factor.
 */
package com.welronix.pbachallenge.util;

public class Units {
	
	public static float inchToM(float inches){
		return 0.0254f*inches;
	}
	
	public static float feetToM(float feet){
		return 0.3048f*feet;
	}
	
	public static float poundToKg(float pounds){
		return 0.45359236f*pounds;
	}
	
	/**
	 * The product is computed in float and only widened to double on return.
	 */
	public static double kgToPounds(float kg){
		return 2.20462f*kg;
	}
	
	public static float degreesToRadians(float degrees){
		return 0.01745329251994329576923690768489f*degrees;
	}
	
	public static float metersPerSecondToMPH(float mps){
		return 2.2369362920544f*mps;
	}

	public static float metersPerSecondToKPH(float mps){
		return 3.6f*mps;
	}
}
