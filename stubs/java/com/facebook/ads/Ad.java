// Stand-in for the Facebook Audience Network SDK: any ad the SDK hands to a listener.
package com.facebook.ads;

public interface Ad
{
}
