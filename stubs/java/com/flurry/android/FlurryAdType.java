// Stand-in for the Flurry Ads SDK: the kind of an ad about to display. Ads never fill here, so no
// ad ever has a kind.
package com.flurry.android;

public enum FlurryAdType
{
}
