/*
 * hasResult and hasError test only for null, so both can be true, or neither.
 */
package com.welronix.util;

/**
 * A result, an error, or both (either may be null).
 */
public class ResultOrError<R, E> {
	public final R result;
	public final E error;

	public ResultOrError(R result, E error) {
		this.result = result;
		this.error = error;
	}

	public boolean hasResult() {
		return result != null;
	}

	public boolean hasError() {
		return error != null;
	}
}
