package com.welronix.sauron.ads;

/**
 * A delegate for AdPoint, informed about the ads of the point.
 */
public interface AdPointDelegate {
	/**
	 * Lets the delegate override whether Sauron should keep trying to get an ad.
	 * 
	 * @param point
	 *            The AdPoint that is about to request an ad.
	 * @param nextDelay
	 *            The delay before the next attempt.
	 * @return false if the point shouldn't request an ad, true otherwise.
	 */
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint point, float[] nextDelay);

	/**
	 * The AdPoint did not request an ad.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adNotRequested(AdPoint point);

	/**
	 * The AdPoint requested an ad, and an ad network filled.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adDidReceiveAd(AdPoint point);

	/**
	 * An ad is about to show a modal view (such as a video, details in an App
	 * Store, etc).
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adWillShowModalView(AdPoint point);

	/**
	 * The ad just displayed a modal view. See adWillShowModalView() for
	 * details.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adDidShowModalView(AdPoint point);

	/**
	 * An ad is about to hide a modal view (such as a video, details in an App
	 * Store, etc).
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adWillHideModalView(AdPoint point);

	/**
	 * The ad just hid a modal view. See adWillHideModalView() for details.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adDidHideModalView(AdPoint point);

	/**
	 * The user clicked an ad.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void adClicked(AdPoint point);

	/**
	 * The user completed an incentivized action.
	 * 
	 * @param point
	 *            The point in question.
	 */
	public void incentivizedActionCompleted(AdPoint point);
}
