// Stand-in for Google Play services (common api): anything a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
