// Stand-in for Google Mobile Ads: the size of a banner. No banner is ever shown here, so a size
// carries nothing.
package com.google.android.gms.ads;

public class AdSize
{
}
