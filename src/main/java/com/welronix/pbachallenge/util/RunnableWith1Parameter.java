/*
 * Callback type that takes one argument of type T1.
 */
package com.welronix.pbachallenge.util;

public interface RunnableWith1Parameter<T1> {
	void run(T1 obj1);

}
