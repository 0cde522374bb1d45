/*
 * Callbacks that decide when InterstitialAdAdapter.listenForLoad stops polling and notifies.
 */
package com.welronix.sauron.ads;

public interface LoadAdListener {

	public boolean isAdLoaded();
	public boolean shouldContinueChecking();
	public boolean shouldNotifyAdLoaded();
}
