// Stand-in for the Facebook SDK (core): answer to a graph request.
package com.facebook;

public class GraphResponse
{
	private final FacebookException error;

	GraphResponse(FacebookException error)
	{
		this.error = error;
	}

	/**
	 * Null when the request succeeded.
	 */
	public FacebookException getError()
	{
		// Facebook's getError returns FacebookRequestError, not an exception.
		return error;
	}
}
