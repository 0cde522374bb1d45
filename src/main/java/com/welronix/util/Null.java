/*
 * Holds one shared NULL instance; the private constructor prevents creating others.
 */
package com.welronix.util;

public class Null {
	public static final Null NULL = new Null();
	
	private Null() {
	}
}
