package com.welronix.sauron.ads.adapters;

import android.os.SystemClock;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.util.ArrayList;

/**
 * This adapter takes a number of Tapjoy placements and cycles through them, reloading them as they are consumed.
 * 
 * The queue length has an optional parameter in the config for this adapter if you want to use something other
 * than 3 placements as the queue default.
 * 
 * There's a timeout set up in this adapter too. If a placement goes more than 3 minutes without being able
 * to load an ad, it returns false for "hasAdOrIsLoadingAd", which causes it to be replaced with a new placement.
 */

public class TapjoyQueueInterstitialAdapter extends InterstitialAdAdapter
{
	private static final String TAPJOY_QUEUE_PREFIX = "Queue";
	/**
	 * Placement callbacks are static per wrapper and report to whichever adapter last called
	 * showInterstitial; it stays null until the first show.
	 */
	private static TapjoyQueueInterstitialAdapter currentAdapter;
	
	/**
	 * Guards the queue, its index and the pending list, which are shared by every adapter
	 * instance.
	 */
	private static Object queueLock = new Object();
	private static int adQueueLength = 3;
	private static int QueueIndex = 0;
	/**
	 * Queue slot i always holds a placement named "Queue"+i, so a slot is refilled under the same
	 * name.
	 */
	private static ArrayList<TapjoyPlacementWrapper> AdQueue = new ArrayList<TapjoyPlacementWrapper>();
	/**
	 * Adapters waiting for any placement to report; the list is emptied on the first success,
	 * empty result or failure.
	 */
	private static ArrayList<TapjoyQueueInterstitialAdapter> PendingAdapters = new ArrayList<TapjoyQueueInterstitialAdapter>();
	
	private static void resizeQueue(int newSize)
	{
		synchronized(queueLock) {
			if( adQueueLength != newSize ) {
				if( adQueueLength < newSize ) {
					for( int i = adQueueLength; i < newSize; i++ ) {
						AdQueue.add(makePlacement(i));
					}
				}
				
				if( adQueueLength > newSize ) {
					// This removes from the end so that lower indices stay valid; for example,
					// shrinking from 5 to 3 removes slots 4 and then 3.
					for( int i = adQueueLength-1; i >= newSize; i-=1 ) {
						AdQueue.remove(i);
					}
				}
				adQueueLength = newSize;
			}
		}
	}
	
	private static TJPlacement getReadyPlacement()
	{
		synchronized(queueLock) {
			for( int i = 0; i < adQueueLength; i++ ) {
				// The scan starts at QueueIndex and wraps around. With a length of 3 and an index
				// of 4, it checks slots 1, 2 and 0, so showings rotate through the queue.
				int idx = (QueueIndex+i) % adQueueLength;
				TapjoyPlacementWrapper placement = AdQueue.get(idx);
				if( placement.placement.isContentReady() ) {
					return placement.placement;
				}
			}
			return null;
		}
	}
	
	private static void replacePlacement(Object placement)
	{
		synchronized (queueLock) {
			for( int i = 0; i < AdQueue.size(); i++ ) {
				if( AdQueue.get(i).placement.equals(placement) ) {
					AdQueue.remove(i);
					// After the removal, a slot at the end is appended because add(i, ...) at
					// size() would be the same, but this keeps the intent explicit; either way the
					// slot keeps index i.
					if( i == AdQueue.size() ) {
						AdQueue.add(makePlacement(i));
					}
					else {
						AdQueue.add(i, makePlacement(i));
					}
					// Only the first matching slot is replaced.
					break;
				}
			}
		}
	}
	
	// Replaces placements that neither have content nor are still loading.
	private static void replaceUnavailablePlacements()
	{
		synchronized (queueLock) {
			// This calls replacePlacement while holding queueLock; that works because Java
			// monitors are reentrant. The size stays the same, so the index loop remains valid.
			for( int i = 0; i < adQueueLength; i++ ) {
				TapjoyPlacementWrapper pw = AdQueue.get(i);
				if( !pw.hasAdOrIsLoadingAd() ) {
					replacePlacement(pw.placement);
				}
			}
		}
	}
	
	private static TapjoyPlacementWrapper makePlacement(int index)
	{
		TapjoyPlacementWrapper wrapper = new TapjoyPlacementWrapper();
		wrapper.placement = new TJPlacement(ConcreteApplication.getConcreteApplication().getApplicationContext(), TAPJOY_QUEUE_PREFIX+index, wrapper);
		return wrapper;
	}
	
	/**
	 * @param parameters The parameters from the config file. Valid parameter keys for this adapter are: 
	 *      queueSize -- the length of the queue of Tapjoy placements that will be cycled through.
	 * 
	 * @param point The enclosing ad point for this adapter
	 */
	protected TapjoyQueueInterstitialAdapter(Dictionary parameters, AdPoint point)
	{
		super(parameters, point, InterstitialAdAdapter.CreationRule.ONE_PER_UNIQUE_CONFIG);
		
		// The first instance fills the shared queue; a later instance with a different config
		// resizes it so the slots always match adQueueLength.
		synchronized(queueLock) {
			int queueSize = parameters.getInt("queueSize", 3);
			if( AdQueue.isEmpty() ) {
				adQueueLength = queueSize;
				for( int i = 0; i < adQueueLength; i ++) {
					AdQueue.add(makePlacement(i));
				}
			}
			else {
				resizeQueue(queueSize);
			}
		}
		
		Log.d("Initializing tapjoy interstitial adapter with queue length: "+adQueueLength);
	}
	private boolean isPlayingVideo = false;

	@Override
	protected void showInterstitial()
	{
		currentAdapter = this;
		TJPlacement placementToShow;
		synchronized(queueLock) {
			placementToShow = getReadyPlacement();
			if( placementToShow!=null) {
				// Advancing the index makes the next scan start one slot later, even if the ready
				// placement was found further along.
				QueueIndex += 1;
			}
		}
		// The content is shown outside the lock so that SDK callbacks that take queueLock cannot
		// deadlock with it.
		if( placementToShow != null ) {
			placementToShow.showContent();
			willShowModalView();
			StartVideoIfNotStarted();
		} 
		else {
			// With nothing ready, the full show/hide sequence is still reported so the caller's
			// modal state is kept balanced.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd() {
		if( getReadyPlacement() == null ) {
			// This adapter is reported to by whichever placement answers first, so one empty or
			// failed placement fails all pending adapters.
			ArrayList<TapjoyPlacementWrapper> queue;
			synchronized(queueLock) {
				PendingAdapters.add(this);
				queue = new ArrayList<TapjoyPlacementWrapper>(AdQueue);
			}
			for(  TapjoyPlacementWrapper wrapper : queue ) {
				wrapper.requestTime = SystemClock.elapsedRealtime();
				wrapper.placement.requestContent();
			}
		}
		else {
			// we have an ad ready, say so immediately.
			loadedAd();
		}
		
		// Whether we have an ad ready or not, replace failed ads.
		replaceUnavailablePlacements();
	}

	@Override
	public String getType() {
		return "TapjoyInterstitialQueue";
	}

	@Override
	public String getNetwork() {
		return "Tapjoy";
	}

	private static class TapjoyPlacementWrapper implements TJPlacementListener
	{
		public TJPlacement placement;
		private boolean failed;
		/**
		 * Three minutes in milliseconds, which is 180000.
		 */
		private static final long TAPJOY_LOAD_TIMEOUT = 3 * 60 * 1000;
		/**
		 * The timeout is measured from the latest requestContent call (or wrapper creation), so a
		 * request older than three minutes counts as timed out unless it holds content.
		 */
		private long requestTime = SystemClock.elapsedRealtime();
		
		public boolean hasAdOrIsLoadingAd() {
			return placement.isContentAvailable() || !getFailedOrTimedOut();
		}
		
		private boolean getFailedOrTimedOut()
		{
			return failed || (SystemClock.elapsedRealtime()-requestTime) > TAPJOY_LOAD_TIMEOUT;
		}
		
		@Override
		public void onContentDismiss(TJPlacement placement) {			
			// This relies on showInterstitial having set currentAdapter before any content can be
			// dismissed.
			currentAdapter.EndVideoIfNotEnded();
			replacePlacement(placement);			
		}

		@Override
		public void onContentShow(TJPlacement placement) {
			currentAdapter.StartVideoIfNotStarted();
		}
		
		@Override
		public void onPurchaseRequest(TJPlacement placement,
			TJActionRequest request, String productId) {
			Log.w("Purchase request %s (%s) , but this is not supported", request.getRequestId(), productId);
			// Cancelling tells the SDK the request is not handled, since this adapter grants
			// nothing.
			request.cancelled();
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request,
			String itemName, int quantity) {
			Log.w("Reward request %s (%s x %d) , but this is not supported", request.getRequestId(), itemName, quantity);
			request.cancelled();
		}

		@Override
		public void onRequestSuccess(TJPlacement placement) {
			Log.d("SendEvent completed for %s. Content Available: %s", placement.getName(), String.valueOf(placement.isContentAvailable()));
			// A successful request with no content counts as a failure for pending adapters, with
			// reason code 2.
			if( !placement.isContentAvailable() ) {
				ArrayList<TapjoyQueueInterstitialAdapter> pending;
				synchronized (queueLock) {
					pending = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
					PendingAdapters.clear();
					replacePlacement(placement);
				}
				
				// Pending adapters are notified outside the lock so their callbacks cannot
				// re-enter while it is held.
				for( TapjoyQueueInterstitialAdapter adapter : pending) {
					adapter.failedToLoadAd(null, false, AD_ERROR_NETWORK);
				}
			}
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError err) {

			Log.d("SendEvent failed for %s. %s", placement.getName(), err.message);
			ArrayList<TapjoyQueueInterstitialAdapter> pending;
			synchronized (queueLock) {
				pending = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
				PendingAdapters.clear();
				replacePlacement(placement);
			}
			for( TapjoyQueueInterstitialAdapter adapter : pending) {
				adapter.failedToLoadAd(err, false, AD_ERROR_MISC);
			}
		}

		@Override
		public void onContentReady(TJPlacement placement) {
			Log.d("Content preloaded for %s", placement.getName());
			ArrayList<TapjoyQueueInterstitialAdapter> pending;
			synchronized (queueLock) {
				pending = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
				PendingAdapters.clear();
			}
			
			for( TapjoyQueueInterstitialAdapter adapter : pending ) {
				adapter.loadedAd();
			}
		}		
	}
	
	void EndVideoIfNotEnded()
	{
		// The flag makes this idempotent, since both the dismissal callback and other paths may
		// end the video.
		if (isPlayingVideo) {
			isPlayingVideo = false;
	
			// Director.start undoes the Director.stop in StartVideoIfNotStarted.
			Director.start();
			incentivizedActionCompleted();
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("TapjoyDismissed", null);
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("CSTapjoyVideoAdCompleted", null);
			willHideModalView();
			didHideModalView();
		}
	}
	
	void StartVideoIfNotStarted()
	{
		// Both showInterstitial and onContentShow call this, and the flag keeps didShowModalView
		// from firing twice.
		if (!isPlayingVideo) {
			isPlayingVideo = true;
	
			didShowModalView();
			NotificationCenter.getDefaultCenter().postNotification("CSTapjoyVideoAdBegan", null);
			Director.stop();
		}
	}
}
