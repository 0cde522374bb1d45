// Stand-in for the Adjust SDK: an event to track; nothing is sent.
package com.adjust.sdk;

public class AdjustEvent
{
	public AdjustEvent(String eventToken)
	{
	}

	public void addCallbackParameter(String key, String value)
	{
	}
}
