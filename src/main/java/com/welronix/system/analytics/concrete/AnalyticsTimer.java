/*
 * Schedules and sends analytics batches on two background threads that coordinate through this
 * object's monitor. SendThread promotes the pending request (nextRequest) to currentRequest when
 * its start time arrives, pulls batches from the queue, hands them to the client and reschedules
 * from the returned status map. CancelThread watches the in-flight request and calls
 * client.disconnect once it outlives its maxDuration. start, send, stop and queue notifications
 * only edit the request fields and call notifyAll so the waiting threads recompute their delays.
 * Each thread clears its own field and exits once the timer is stopped and no request is pending
 * or in flight.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;
import java.util.Map;

public class AnalyticsTimer {

	/**
	 * Default time limit for one request before CancelThread disconnects it; SendThread also uses
	 * it as its idle poll interval.
	 */
	private static final int NORMAL_DURATION = 30 * 1000;
	/**
	 * Interval between sends after a success while running, and the step size of the error
	 * backoff.
	 */
	private static int NORMAL_DELAY_MILLIS = 300 * 1000; // This can be changed in a test
	/**
	 * Tighter time limit put on the last request while stopping.
	 */
	private static final int FAST_DURATION = 5 * 1000;
	/**
	 * Shortest gap kept between the end of one request and the start of the next.
	 */
	private static final int MIN_DELAY_MILLIS = 2*1000;
	/**
	 * Obsolete preference key, deleted on every start.
	 */
	private static final String OLD_RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY = "ConcreteAnalyticsResumeSubmitActionsMillis";

	private AnalyticsClient client;
	private AnalyticsQueue queue;
	private boolean running;
	private SendThread sendThread;
	private CancelThread cancelThread;
	private RequestInfo currentRequest; // RequestInfo for request in progress
	private RequestInfo nextRequest; // RequestInfo for next request to start (pending)
	private RequestInfo lastRequest; // RequestInfo for last request i.e. the message which was sent
	/**
	 * Shared between SendThread's result handling and the rescheduling step and never reset per
	 * loop, so incrementWaitTime grows from whatever the previous outcome left here.
	 */
	private long waitTime; // delay computed by SendThread before the next request is started
	/**
	 * Highest batch ID a notification asked to flush; 0 means no such target.
	 */
	private long batchIDToSendThrough;
	private boolean pausedForTesting = false;
	
	public AnalyticsTimer(AnalyticsClient client, AnalyticsQueue queue) {
		this.client = client;
		this.queue = queue;
		
		// Calls importantActionAdded when this queue posts its action-added notification.
		NotificationCenter.getDefaultCenter().addObserver(this, "importantActionAdded", "AnalyticsQueueActionAddedNotification", queue);
	}
	
	public void start() {
		
		synchronized(this) {
			if(!running) {
				running = true;
				// Clearing nextRequest makes the send() below build a fresh request with
				// NORMAL_DURATION instead of inheriting a FAST_DURATION limit left by stop.
				currentRequest = null;
				nextRequest = null;
			
				// A thread still winding down from an earlier stop keeps its field set, so it is
				// not duplicated; it sees running again and carries on.
				if(sendThread == null) {
					sendThread = new SendThread();
					sendThread.start();
				}
				
				if(cancelThread == null) {
					cancelThread = new CancelThread();
					cancelThread.start();						
				}
			}
			
			// fire away!
			send();
		}
			
		Preferences.getSharedPreferences().remove(OLD_RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY);
	}
	

	/**
	 * Puts a FAST_DURATION limit on the last send, then blocks for at most ten 3-second waits
	 * until start runs again or both threads have exited and cleared every request. Does nothing
	 * while paused for testing.
	 */
	public synchronized void stop() {
		
		if(running && !pausedForTesting) {
			
			if(currentRequest != null) {
				
				// limit the current request to FAST_DURATION message
				currentRequest.maxDuration = FAST_DURATION;
				
				long now = SystemClock.elapsedRealtime();
				
				// A failed request waits with a future start time; pulling it to now makes
				// SendThread retry at once and CancelThread measure the new limit from now.
				if(currentRequest.startTimestamp > now) { 
					currentRequest.startTimestamp = now;
				}
			}
			else {
				// When nothing is in flight, one final request is scheduled so pending batches get
				// flushed before the threads exit.
				nextRequest = new RequestInfo(getMinimumDelayForNextRequest(), FAST_DURATION);
			}
			
			running = false;
			
			notifyAll();
			
			for(int i = 0; i<10; i++) {
				try {
					wait(3000);
				}
				catch(Exception e) { 
					AnalyticsLog.w("Exception thrown while waiting in AnalyticsTimer.stop(). %s", e.toString());
				}
				
				// && binds tighter than ||, so this returns on a restart or when everything is
				// idle.
				if(running || currentRequest == null && nextRequest == null && cancelThread == null && sendThread == null) {
					return;
				}
			}
			
			AnalyticsLog.e("Max attempts reached in AnalyticsTimer.stop()", new Exception("Max attempts reached in AnalyticsTimer.stop()"));
		}
	}
	
	/**
	 * Returns an absolute start time, not a delay. Example: lastRequest started at 10000 and took
	 * 1500, now is 12000, so it returns 13500; with a request in flight it is now + 2000, and with
	 * no history it is now.
	 */
	private long getMinimumDelayForNextRequest() {
		long now = SystemClock.elapsedRealtime();
		
		return Math.max(now, currentRequest != null ? now + MIN_DELAY_MILLIS : lastRequest != null ? lastRequest.startTimestamp + lastRequest.duration + MIN_DELAY_MILLIS : now);
	}
	
	public synchronized void send() {		
				
		// Keeps the pending request's maxDuration, so a limit set by stop survives, but always
		// resets its start to the earliest allowed time.
		nextRequest = new RequestInfo(getMinimumDelayForNextRequest(), nextRequest == null ? NORMAL_DURATION : nextRequest.maxDuration);
		
		notifyAll();
	}
	
	private synchronized void sendThrough(long batchID) {
		// Taking the maximum keeps an earlier, higher target from being lowered.
		batchIDToSendThrough = Math.max(batchID, batchIDToSendThrough);
		
		send();
	}
	
	public void importantActionAdded(Notification notification) {
		sendThrough(((Long)notification.getUserInfo().get("AnalyticsQueueBatchID")).longValue());
	}
	
	public boolean areBackgroundThreadsRunning() {
		return cancelThread != null || sendThread != null;
	}
	
	public void pauseForTesting() {
		pausedForTesting = true;
	}
	
	public void resumeForTesting() {
		pausedForTesting = false;
		send();
	}
	
	public long getNextRequestStartTime() {
		return nextRequest == null ? 0 : nextRequest.startTimestamp;
	}
	
	public long getCurrentRequestStartTime() {
		return currentRequest == null ? 0 : currentRequest.startTimestamp;
	}
	
	public long getLastRequestStartTime() {
		return lastRequest == null ? 0 : lastRequest.startTimestamp;
	}
	
	/**
	 * Besides changing the static interval, it moves any pending request to now plus the new delay
	 * and wakes both threads.
	 */
	public void testingSetNormalDelayAsSeconds(int seconds) {
		NORMAL_DELAY_MILLIS = seconds * 1000;
		
		synchronized(this) {
			waitTime = NORMAL_DELAY_MILLIS;
			
			if(nextRequest != null) {
				nextRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;
			}
			
			notifyAll();
		}
	}
	
	/**
	 * Watchdog that disconnects the client when the in-flight request passes startTimestamp +
	 * maxDuration.
	 */
	private class CancelThread extends Thread {
		@Override
		public void run() {
			
			while(true) {
				
				// Local that shadows the shared waitTime field.
				long waitTime = 0;
				
				try {
					synchronized(AnalyticsTimer.this) {
						
						if(cancelThread == this && (running || nextRequest != null || currentRequest != null)) {
														
							long now = SystemClock.elapsedRealtime();
							if(currentRequest != null) {
								// Example: start 1000 and maxDuration 30000 give a deadline of
								// 31000, so at 31001 an unfinished request is cut off. A retry
								// scheduled in the future has not reached its deadline yet.
								if(!currentRequest.completed && now > currentRequest.startTimestamp + currentRequest.maxDuration) {
									client.disconnect(); // off with it's head!
									
									waitTime = MIN_DELAY_MILLIS;
								}
								else {
									// wait until the max limit of the current request is exceeded
									waitTime = currentRequest.startTimestamp - now + currentRequest.maxDuration;
								}
								
							}
							else if(nextRequest != null) {
								waitTime = nextRequest.startTimestamp - now + nextRequest.maxDuration;
							}
							else if(running) {
								waitTime = MIN_DELAY_MILLIS;
							}
							else {
								continue;
							}
						}
						else {							
							// this is the end!
							if(cancelThread == this) {
								cancelThread = null;
							}
							AnalyticsTimer.this.notifyAll();
							
							// finished!
							break;
						}
					}
				}
				catch(Exception e) {
					AnalyticsLog.e("Unexpected exception in CancelThread. %s", e, e.toString());	
				}
						
				
				// We wait outside the synchronized check; a non-positive wait falls back to MIN_DELAY_MILLIS.
				try {
					synchronized(AnalyticsTimer.this) {
						AnalyticsTimer.this.wait(waitTime > 0 ? waitTime : MIN_DELAY_MILLIS);
					}
				}
				catch(Exception e) { 
					AnalyticsLog.w("Exception thrown while waiting in CancelThread. %s", e.toString());
				}
			}
		}
	}	
	
	/**
	 * Worker that decides when to send, performs the send outside the lock and then schedules the
	 * retry or the next request.
	 */
	private class SendThread extends Thread {
		@Override
		public void run() {
			while(true) {
				
				RequestInfo request = null;;
				
				try {
					synchronized(AnalyticsTimer.this) {

						if(sendThread == this && (running || nextRequest != null || currentRequest != null)) {
							
							long now = SystemClock.elapsedRealtime();

							long waitTime = 0;
							
							// A non-null currentRequest here is a failed request waiting for its
							// retry time.
							if(currentRequest != null && now >= currentRequest.startTimestamp && !pausedForTesting) {
								request = currentRequest;
							}
							else {
								
								// A pending request is promoted only when nothing is in flight.
								if(currentRequest == null && nextRequest != null && now >= nextRequest.startTimestamp && !pausedForTesting) {
									currentRequest = nextRequest;
									nextRequest = null;
									request = currentRequest;
								}
								else {
									if(currentRequest != null) {
										waitTime = currentRequest.startTimestamp - now;
									}
									else if(nextRequest != null) {
										waitTime = nextRequest.startTimestamp - now;
									}
									else {
										waitTime = NORMAL_DURATION;
									}
									
									// While paused it only polls; resumeForTesting's send() wakes
									// it early through notifyAll.
									if(pausedForTesting) {
										waitTime = NORMAL_DURATION;
									}
									
									try {
										AnalyticsTimer.this.wait(waitTime);
									}
									catch(Exception e) { 
										AnalyticsLog.w("Exception thrown while waiting in SendThread. %s", e.toString());
									}
									
									// since we waited, just loop around and redo this stuff so we can do the right thing.
									continue;
								}
							}
								
							if(request != null) {
								// Resetting the start to now restarts CancelThread's deadline for
								// this attempt, and notifyAll makes it recompute its wait.
								request.completed = false;
								request.startTimestamp = now;
								AnalyticsTimer.this.notifyAll();
							}
						}
						else {
							// this is the end!
							if(sendThread == this) {
								sendThread = null;
							}
							AnalyticsTimer.this.notifyAll();
							
							// finished!
							break;
						}
					}

					// Interacting w/ the client and storage outside of synch for now.

					// Communicate with the server	
					List<BatchSummary> batches = queue.getAndProcessBatchesForSending();
					Map<String, Object> status = client.send(batches);
					// Used by getMinimumDelayForNextRequest to space the next request after this
					// one ends.
					request.duration = (int)(SystemClock.elapsedRealtime() - request.startTimestamp);
					
					Integer tmpWaitTime;
					
					if((tmpWaitTime = (Integer)status.get("AnalyticsUnavailable")) != null) {
						// The value is in seconds: 60 gives 60000 ms, while 0 or less gives twice
						// the normal delay (600000 ms by default).
						waitTime = (tmpWaitTime.intValue() > 0) ? (long)(tmpWaitTime.intValue() * 1000) : NORMAL_DELAY_MILLIS * 2;
					}
					else if(status.get("Error") != null) {
						String error = (String) status.get("Error");
						
						// Server errors (5xx) and lost connections back off through
						// incrementWaitTime.
						if(error.startsWith("Bad response code: 5") || error.contains("No Connection"))  {
							incrementWaitTime();
						}
						else if(error.startsWith("Client Error: ")) {
							// Client error: wait the normal delay
							waitTime = NORMAL_DELAY_MILLIS;
						}
						else {
							// Unexpected error. Shorter wait
							waitTime = MIN_DELAY_MILLIS;
						}
					}
					else {
						// Only a success acknowledges the batches and clears currentRequest; on
						// any failure currentRequest stays set and is rescheduled below.
						queue.batchesSentSuccessfully(batches);
												
						synchronized(AnalyticsTimer.this) {
							lastRequest = request;
							currentRequest = null;							
							// A short gap is used when stopping or when send() queued another
							// request during this one.
							waitTime = running && nextRequest == null ? NORMAL_DELAY_MILLIS : MIN_DELAY_MILLIS;
							
							// If we are told to process up to a given batch then let's check the batches we sent
							if(batchIDToSendThrough > 0) {
								boolean sentThrough = false;
								
								for(BatchSummary b : batches) {
									// Only NORMAL and DROPPED batches count. Example: target 42
									// and a sent batch ending at 45 clear the target.
									if((b.getBatchType() == BatchSummary.BatchType.NORMAL || b.getBatchType() == BatchSummary.BatchType.DROPPED) && b.getEndBatchID() >= batchIDToSendThrough) {
										sentThrough = true;
										batchIDToSendThrough = 0;
										break;
									}
								}
								
								if(!sentThrough) {
									waitTime = MIN_DELAY_MILLIS; // wait a short time to try again.
								}
							}
						}
					}
					
				}
				catch(Exception e) {
					AnalyticsLog.e("Unexpected exception in SendThread. %s", e, e.toString());
				}
				
				// At this point we are done trying to send a message and now need to update our current request info and compute when the next should be.
				try {
					synchronized(AnalyticsTimer.this) {
						// Marking it completed stops CancelThread from disconnecting it.
						request.completed = true;			
						
						if(currentRequest != null) {
							// The current request was not completed successfully, so retry it after waitTime.
							currentRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;
						}
						else if(nextRequest == null){
							if(running) {
								nextRequest = new RequestInfo(SystemClock.elapsedRealtime() + waitTime, NORMAL_DURATION);
							}
						}
						else {
							nextRequest.startTimestamp = SystemClock.elapsedRealtime() + waitTime;								
						}
						
						// Once stopped, a failed request is dropped instead of retried, which lets
						// both threads exit.
						if(!running && currentRequest != null) {
							currentRequest = null;
						}
					}
				}
				catch(Exception e) {
					AnalyticsLog.e("Unexpected exception while setting up current/next request in SendThread. %s", e, e.toString());	
				}
			}
		}
		
		/**
		 * With the default 300000: below it jumps to 300000, then grows by 300000 per failure
		 * until a value reaches 1800000, after which it stays.
		 */
		private void incrementWaitTime() {
			if(waitTime < NORMAL_DELAY_MILLIS) {
				waitTime = NORMAL_DELAY_MILLIS;
			}
			else if(waitTime < NORMAL_DELAY_MILLIS * 6) {
				waitTime += NORMAL_DELAY_MILLIS;
			}		
		}
	};	
	
	/**
	 * Timestamps are SystemClock.elapsedRealtime milliseconds.
	 */
	private static class RequestInfo {
		/**
		 * Measured length of the last attempt, in milliseconds.
		 */
		private int duration;
		private long startTimestamp;
		private boolean completed;
		private int maxDuration;
		
		public RequestInfo(long startTimestamp, int maxDuration) {
			this.startTimestamp = startTimestamp;
			this.maxDuration = maxDuration;
		}
		
		@Override
		public String toString() {
			return "RequestInfo: " + startTimestamp + " - " + maxDuration;
		}
	}

}
