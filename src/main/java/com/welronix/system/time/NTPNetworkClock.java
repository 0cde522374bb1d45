/*
 * Estimates the offset between the device clock and network time by polling NTP servers.
 * createAssociations resolves each configured domain on a worker executor, makes one
 * NTPNetAssociation per resolved address and subscribes to its notifications; once every domain
 * task has finished, it enables all the associations together. Each association polls its server
 * on a timer it reschedules itself and posts updated, failure or lost notifications. Updates make
 * the clock re-average the offsets and post TIME_UPDATED_NOTIFICATION. Losing the last
 * association, or having none after resolution, shuts the executor down and posts
 * CLOCK_STOPPED_NOTIFICATION.
 */
package com.welronix.system.time;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** 
 * This class will track the Device's clock against a set of NTP Hosts. The Singleton instance of this object
 * should be started by calling {@link #createAssociations()}.
 */
public class NTPNetworkClock {
	
	/**
	 * Eager singleton, reached through getSharedNetworkClock because the constructor is private.
	 */
	private static NTPNetworkClock instance = new NTPNetworkClock();
	
	/**
	 * The {@link Notification} type which is posted whenever the network time offset has been updated.
	 */
	public static final String TIME_UPDATED_NOTIFICATION = "NTPNetworkClockTimeUpdated";
	public static final String CLOCK_STOPPED_NOTIFICATION = "NTPNetworkClockTimeStopped";
	
	private List<NTPNetAssociation> associations;
	private NTPUDPClient client = new NTPUDPClient();
	/**
	 * Averaged offset in ms that networkTime adds to System.currentTimeMillis; it is zero until
	 * the first update.
	 */
	private long deviceTimeOffset;
	private String[] ntpDomains;
	/**
	 * Non-null while associations are being set up or running. setNTPDomains and
	 * createAssociations do nothing while it is set, and finishAssociations clears it.
	 */
	private ScheduledExecutorService ntpThreads;
	
	/**
	 * @return The shared default NTPNetworkClock object
	 */
	public static NTPNetworkClock getSharedNetworkClock() {
		return instance;
	}
	
	private NTPNetworkClock() {
		setNTPDomains(new String[] { "ntp1.timesource.example", "ntp2.timesource.example", "ntp3.timesource.example", "ntp4.timesource.example"});
	}
	
	/**
	 * @return The list of ntp domains that this clock will check against when in
	 * its regular updating cycle.
	 */
	public String[] getNTPDomains() {
		return ntpDomains;
	}
	
	/**
	 * @param domains
	 *        The array of DNS names of ntp servers which will be contacted. Ignored while
	 *        associations are running.
	 */
	public synchronized void setNTPDomains(String[] domains) {
		if (ntpThreads == null) {
			ntpDomains = domains;
		}
	}

	/**
	 * Starts the connection process to the set of ntp servers.
	 */
	public synchronized void createAssociations() {
		if (ntpThreads == null) {
			associations = new ArrayList<NTPNetAssociation>(ntpDomains.length);
			// The local copy lets each task check, by identity, whether finishAssociations or a
			// restart has replaced the executor, so stale tasks neither touch the associations nor
			// start anything.
			ScheduledExecutorService expectedThreads = ntpThreads = Executors.newScheduledThreadPool(0);
		
			// Counter shared by the domain tasks and changed only under the clock's lock. With
			// four domains, the fourth task to finish calls startAssociations, even if earlier
			// tasks failed.
			final int[] finished = new int[1];
			final int length = ntpDomains.length;
			for (final String domain : ntpDomains) {
				ntpThreads.submit(new Runnable(){
					@Override
					public void run() {
						List<NTPNetAssociation> netAssociations = null;
						// skip work belonging to an executor that has since been replaced or shut down
						synchronized(NTPNetworkClock.this) {
							if (expectedThreads != ntpThreads)
								return;
						}
						try {
							InetAddress[] addresses = InetAddress.getAllByName(domain);
							for (InetAddress addr: addresses) {
								if (netAssociations == null) {
									netAssociations = new ArrayList<NTPNetAssociation>();
								}
								// Each association gets the shared client and the executor on
								// which it schedules its own polls.
								NTPNetAssociation association = new NTPNetAssociation(addr, client, ntpThreads);
								// Observers are registered with this association as the sender, so
								// each named handler reacts only to its own associations.
								NotificationCenter.getDefaultCenter().addObserver(NTPNetworkClock.this, "associationUpdated", NTPNetAssociation.ASSOCIATION_UPDATED_NOTIFICATION, association);
								NotificationCenter.getDefaultCenter().addObserver(NTPNetworkClock.this, "associationFailure", NTPNetAssociation.ASSOCIATION_FAILURE_NOTIFICATION, association);
								NotificationCenter.getDefaultCenter().addObserver(NTPNetworkClock.this, "associationLost", NTPNetAssociation.ASSOCIATION_LOST_NOTIFICATION, association);
								netAssociations.add(association);
							}
						} catch (UnknownHostException e) {
							Log.w("Unknown NTP Domain %s.", domain);
							netAssociations = null;
						} catch (Exception e) {
							Log.e("Error while fetching NTP domain %s.", e, domain);
							netAssociations = null;
						}
						synchronized(NTPNetworkClock.this) {
							if (expectedThreads != ntpThreads)
								return;
							if (netAssociations != null)
								associations.addAll(netAssociations);
							if (++finished[0] == length)
								startAssociations();
						}
					}});
			}
		}
	}
	
	/**
	 * Recomputes the average before posting, so observers that read networkTimeOffset see the new
	 * value.
	 */
	void associationUpdated (Notification note) {
		offsetAverage();
		NotificationCenter.getDefaultCenter().postNotification(TIME_UPDATED_NOTIFICATION, this);
	}
	
	void associationFailure(Notification note) {
		// failures are not acted upon
	}
	
	/**
	 * Removes the association that gave up; when none remain, the whole clock shuts down.
	 */
	synchronized void associationLost(Notification note)
	{
		NTPNetAssociation object = (NTPNetAssociation)note.getObject();
		associations.remove(object);
		if (associations.size() == 0)
			finishAssociations();
	}
	
	/**
	 * Averages the offsets of up to eight associations with the lowest dispersion, working on a
	 * sorted copy so the live list is untouched. Associations still at Long.MAX_VALUE have no good
	 * samples and are skipped. For example, dispersions 5, 20 and MAX with offsets 100, 300 and
	 * 900 give (100+300)/2 = 200. If none qualify, the offset stays 0.
	 */
	private synchronized void offsetAverage() {
		deviceTimeOffset = 0;
		int goodOnes = 0;
		List<NTPNetAssociation> valuesCopy = new ArrayList<NTPNetAssociation>(associations);
		Collections.sort(valuesCopy, new Comparator<NTPNetAssociation>(){
			@Override
			public int compare(NTPNetAssociation lhs, NTPNetAssociation rhs) {
				return (int)Math.signum(lhs.getDispersion() - rhs.getDispersion());
			}});
		for (NTPNetAssociation netassoc : valuesCopy) {
			if (netassoc.getDispersion() < Long.MAX_VALUE) {
				goodOnes++;
				deviceTimeOffset += netassoc.getOffset();
				if (goodOnes >= 8) {
					break;
				}
			}
		}
		if (goodOnes > 0) {
			deviceTimeOffset /= goodOnes;
		}
	}
	
	/**
	 * Called under the lock by the last domain task. If every domain failed or resolved to no
	 * addresses, the clock stops at once.
	 */
	private void startAssociations() {
		if (associations.size() > 0) {
			for (NTPNetAssociation association : associations) {				
				association.enable();
			}
		} else {
			finishAssociations();
		}
	}
	
	/**
	 * This method will shut down all of the worker threads and will stop any network
	 * communications with the ntp servers. It is called automatically when all associations
	 * have been lost.
	 */
	public synchronized void finishAssociations() {
		// The null check makes repeat calls do nothing. Clearing ntpThreads lets setNTPDomains and
		// createAssociations work again, and in-flight domain tasks see the changed executor and
		// return.
		if (ntpThreads != null) {
			ntpThreads.shutdownNow();
			ntpThreads = null;
			associations = null;
			NotificationCenter.getDefaultCenter().removeObserver(this);
			NotificationCenter.getDefaultCenter().postNotification(CLOCK_STOPPED_NOTIFICATION, this);
		}
	}
	
	/**
	 * @return the difference between the device's clock and the network time in milliseconds.
	 */
	public long networkTimeOffset() {
		return deviceTimeOffset;
	}
	
	/**
	 * @return The currently computed network time in milliseconds
	 */
	public long networkTime() {
		return System.currentTimeMillis() + networkTimeOffset();
	}
	
	/**
	 * Follows one server address: it keeps up to MAX_RESULTS recent samples, averages the good
	 * ones into offset and dispersion, and picks its next poll delay from INTERVALS_SECONDS.
	 */
	private static class NTPNetAssociation implements Runnable {
		private static final int MAX_RESULTS = 8;
		
		private InetAddress addr;
		private List<TimeInfo> results;
		private long avgOffset;
		private NTPUDPClient client;
		private long avgDispersion = Long.MAX_VALUE;
		private ScheduledExecutorService scheduler;
		private ScheduledFuture<?> future;
		private int intervalIndex = 0;
		
		/**
		 * Poll delays of 1, 2, 3, 6, 12, 24 and 48 minutes, selected by intervalIndex from 0 to 6.
		 */
		private static final long[] INTERVALS_SECONDS = new long[] {60, 60 * 2, 60 * 3, 60 * 6, 60 * 12, 60 * 24, 60 * 48};
		
		private static final String ASSOCIATION_UPDATED_NOTIFICATION = "NTPNetAssociationUpdated";
		private static final String ASSOCIATION_FAILURE_NOTIFICATION = "NTPNetAssociationFailure";
		private static final String ASSOCIATION_LOST_NOTIFICATION = "NTPNetAssociationLost";
		
		public NTPNetAssociation(InetAddress addr, NTPUDPClient client,
				ScheduledExecutorService scheduler) throws UnknownHostException {
			this.addr = addr;
			this.client = client;
			this.scheduler = scheduler;
			results = new LinkedList<TimeInfo>();
		}
		
		/**
		 * The run method for getting data from the ntp servers whenever the Association's timer fires.
		 */
		@Override
		public void run() {
			try {
				// Both a reply and an IOException lead to evaluateRecentData, which schedules the
				// next poll unless the association is declared lost.
				TimeInfo timeInfo = client.getTime(addr);
				timeInfo.computeDetails();
				// Drops the oldest sample so the list never holds more than MAX_RESULTS.
				if (results.size() >= MAX_RESULTS) {
					results.remove(0);
				}
				results.add(timeInfo);
				evaluateRecentData();
			} catch (IOException ioe) {
				Log.w("NTP request to %s failed.", addr.toString());
				evaluateRecentData();
			}
		}		
		
		/**
		 * Accepts a sample only if its offset was computed, its root dispersion is in (0, 100] ms,
		 * its stratum is nonzero, it is in server mode 4, and its reference and transmit
		 * timestamps are less than an hour apart.
		 */
		private boolean goodInfo(TimeInfo info) {
			NtpV3Packet message = info.getMessage();
			double dispersion = message.getRootDispersionInMillis();
			
			return ((info.getOffset() != null) && (dispersion > 0) && (dispersion <= 100) && (message.getStratum() > 0)
					&& (message.getMode() == 4) && (Math.abs(message.getReferenceTimeStamp().getTime() - message.getTransmitTimeStamp().getTime()) < 1000 * 60 * 60));
		}
		
		private void evaluateRecentData() {
			// stratum ends up as the stratum of the last good sample; it stays 0 when no sample is
			// good.
			int successes = 0, failures = 0, stratum = 0;
			long maxOffset = 0, minOffset = Integer.MAX_VALUE; 
			synchronized(this) {
				long tempOffset = 0;
				int tempDispersion = 0;
				for (TimeInfo info : results) {
					if (goodInfo(info)) {
						long offset = info.getOffset();
						maxOffset = Math.max(maxOffset, offset);
						minOffset = Math.min(minOffset, offset);
						tempDispersion += info.getMessage().getRootDispersionInMillis();
						stratum = info.getMessage().getStratum();
						tempOffset += offset;
						successes++;
					} else {
						failures++;
					}
				}
				// For example, good offsets 10, 20 and 30 give avgOffset 20. With no good samples,
				// the offset resets to 0 and the dispersion to MAX, so offsetAverage skips this
				// association.
				if (successes > 0) {
					avgOffset = tempOffset / successes;
					avgDispersion = tempDispersion / successes;
				} else {
					avgOffset = 0;
					avgDispersion = Long.MAX_VALUE;
				}
			}
			if (successes > 0) {
				NotificationCenter.getDefaultCenter().postNotification(ASSOCIATION_UPDATED_NOTIFICATION, this);
			} else if (failures > 3) {
				NotificationCenter.getDefaultCenter().postNotification(ASSOCIATION_FAILURE_NOTIFICATION, this);
			}
			boolean isStable = false;
			// Stable means all eight samples are good and their offsets span less than 200 ms.
			if ((successes == MAX_RESULTS) && (maxOffset - minOffset < 200)) {
				isStable = true;
			}
			// Lower strata and stable results poll less often: stratum 1 and stable waits 12
			// minutes, while stratum above 2 and unstable waits 1 minute. With no good samples,
			// the index advances one step per poll, so from 0 the waits are 2, 3, 6, 12, 24 and 48
			// minutes; the next step posts the lost notification and stops rescheduling.
			if (stratum == 1) {
				if (isStable) {
					intervalIndex = 4;
				} else {
					intervalIndex = 3;
				}
			} else if (stratum == 2) {
				if (isStable) {
					intervalIndex = 3;
				} else {
					intervalIndex = 2;
				}
			} else if (stratum > 2) {
				if (isStable) {
					intervalIndex = 2;
				} else {
					intervalIndex = 0;
				}
			} else {
				intervalIndex+=1;
				if (intervalIndex >= INTERVALS_SECONDS.length) {
					NotificationCenter.getDefaultCenter().postNotification(ASSOCIATION_LOST_NOTIFICATION, this);
					Log.w("NTP Server %s hasn't responded well in a long time. Stopping requests.", addr.toString());
					return;
				}
			}
			schedule(INTERVALS_SECONDS[intervalIndex] * 1000);
		}
		
		/**
		 * Cancels any pending poll first, so the association keeps a single scheduled timer.
		 */
		private synchronized void schedule(long delay) {
			if (future != null) {
				future.cancel(true);
			}
			
			future = scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
		}
		
		public void enable() {
			//the first message goes out at random, just to spread them out
			schedule(Random.sharedRandom.nextLong(5000));
		}
		
		public long getOffset() {
			return avgOffset;
		}
		
		/**
		 * Stays Long.MAX_VALUE until good samples arrive, which also sorts such associations last
		 * in offsetAverage.
		 */
		public long getDispersion() {
			return avgDispersion;
		}
	}
}
