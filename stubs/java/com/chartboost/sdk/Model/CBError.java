// Stand-in for the Chartboost SDK: error kinds.
package com.chartboost.sdk.Model;

public final class CBError
{
	private CBError()
	{
	}

	public enum CBImpressionError
	{
		INTERNAL,
		NO_AD_FOUND
	}

	/**
	 * Never reported here: there is no ad to click.
	 */
	public enum CBClickError
	{
	}
}
