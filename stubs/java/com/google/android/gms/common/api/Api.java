// Stand-in for Google Play services (common api): names a service added to a GoogleApiClient.
// Every stand-in service is local, so adding one changes nothing.
package com.google.android.gms.common.api;

public class Api
{
}
