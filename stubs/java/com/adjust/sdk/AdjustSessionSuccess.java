// Stand-in for the Adjust SDK: what the tracker answered; never made here, since nothing is sent.
package com.adjust.sdk;

public class AdjustSessionSuccess
{
	public String message;
}
