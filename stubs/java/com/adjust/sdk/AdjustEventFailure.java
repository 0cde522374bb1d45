// Stand-in for the Adjust SDK: what the tracker answered; never made here, since nothing is sent.
package com.adjust.sdk;

public class AdjustEventFailure
{
	public String message;
}
