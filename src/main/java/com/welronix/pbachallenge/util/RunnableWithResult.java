/*
 * Runnable that leaves its output in the public result field.
 */
package com.welronix.pbachallenge.util;

public abstract class RunnableWithResult<TResult> implements Runnable{
	
	public TResult result;
}
