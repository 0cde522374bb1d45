// Stand-in for the InMobi SDK: why an ad request failed.
package com.inmobi.monetization;

public enum IMErrorCode
{
	NO_FILL,
	INTERNAL_ERROR
}
