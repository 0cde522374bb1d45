/*
 * Native ad that can report whether it has loaded, with a load-outcome listener.
 */
package com.cyvenia.advertising;

public interface CyveNiaNativeAd
{

    public interface CyveNiaNativeAdListener
    {
        void nativeAdDidLoad(CyveNiaNativeAd nativeAd);
        void nativeAdDidFail(CyveNiaNativeAd nativeAd, String errorMessage);
    }
    
	public boolean isLoaded();

}
