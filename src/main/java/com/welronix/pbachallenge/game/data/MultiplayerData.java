/*
 * Keeps the daily multiplayer challenge state in static fields and syncs it through a
 * ChangeTracker under the "dailyInfo" key. loadData reads a stored snapshot into the fields and
 * picks fresh rewards from the store's payout tiers when no types were stored. saveAll pushes a
 * DailyInfoChanger snapshot and the invited player IDs back. Each DailyInfoChanger copies the
 * static fields when built; combine and apply then decide which of two snapshots survives,
 * preferring a live challenge, then a longer streak, then merging identical challenges by adding
 * win counts. Reward amounts are held encoded as AMOUNT_OFFSET minus the amount.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Data/access/saving for multiplayer daily bonuses.
 * The only methods here deal with loading and saving.
 * @deprecated
 *
 */
@Deprecated
public class MultiplayerData {
	/**
	 * Set by loadData(ChangeTracker) and saveAll; while it is null, the task queued by trackChange
	 * records nothing.
	 */
	private static ChangeTracker tracker;
	/**
	 * True while a main-thread save task is queued; it is read and written only under the
	 * MultiplayerData class lock, so repeated requests queue a single task.
	 */
	private static boolean changeScheduled = false;
	
	/**
	 * Offset used to encode reward amounts: an encoded amount is AMOUNT_OFFSET minus the amount.
	 */
	private static final int AMOUNT_OFFSET = 928576;
	
	/**
	 * True once the current time is more than one calendar day past originalTime. Example: a
	 * challenge expiring at noon counts as skipped from just after noon on the next day.
	 */
	private static boolean skippedDay(long originalTime) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(originalTime);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		return TimeUtils.currentTime() > calendar.getTimeInMillis();
	}
	

	/**
	 * The rewards that each challenge will give, encoded with AMOUNT_OFFSET.
	 */
	public static final int[] challengeRewardAmounts = new int[10];
	
	/**
	 * The types of rewards that each challenge will give. Element v of this
	 * array is the type corresponding to the amount in element v of
	 * challengeRewardAmounts.
	 */
	public static final RewardType[] challengeRewardTypes = new RewardType[10];

	/**
	 * A list of player IDs that you have recently "invited" to multiplayer.
	 */
	public static List<String> invitedPlayerIDs;
	
	/**
	 * The number of multiplayer wins the player has already logged today.
	 */
	public static int multiplayerWinsToday;
	
	/**
	 * The part of multiplayerWinsToday that the tracker already holds.
	 */
	private static int multiplayerWinsSaved;
	
	/**
	 * The time (in milliseconds) at which today's challenge will expire.
	 */
	public static long dailyChallengeExpireTime;
	
	/**
	 * The number of days in a row that the player has completed their challenges.
	 */
	public static int consecutiveChallengesCompleted;
	
	/**
	 * Whether or not the daily challenge has been completed.
	 */
	public static boolean challengeCompleted;
	
	/**
	 * A dictionary which stores the information specific to the current challenge.
	 */
	public static Dictionary challengeData;
	
	/**
	 * Loads the previously saved data.
	 * @param changeTracker The ChangeTracker from which the data can be loaded.
	 */
	public static void loadData(ChangeTracker changeTracker) {
		// Kept so that later trackChange calls can record to the same tracker.
		tracker = changeTracker;
		Dictionary dictionary = (Dictionary) tracker.get("dailyInfo");
		if(dictionary != null){
			// load data from ChangeTracker
			dailyChallengeExpireTime = dictionary.getLong("dailyChallengeExpireTime");
			consecutiveChallengesCompleted = dictionary.getInt("consecutiveChallengesCompleted");
			multiplayerWinsToday = dictionary.getInt("multiplayerWinsToday");
			// The legacy list holds plain amounts, so each one is encoded on load. The fallback is
			// the current slot decoded, so an unreadable entry leaves the slot as it was. Example:
			// a stored 150 becomes AMOUNT_OFFSET - 150.
			List<?> unencodedRewardAmountsList = dictionary.getList("rewardAmounts");
			if(unencodedRewardAmountsList != null) {
				// Only the first ten entries fit the fixed-size arrays; extra entries are ignored,
				// and slots with no entry keep their previous values.
				int count = Math.min(unencodedRewardAmountsList.size(), 10);
				for(int i=0;i<count;i++) {
					challengeRewardAmounts[i] = AMOUNT_OFFSET - PropertyListFetcher.convertToInt(unencodedRewardAmountsList.get(i), AMOUNT_OFFSET-challengeRewardAmounts[i]);
				}
			}
			// The newer list already holds encoded values and is read after the legacy one, so
			// where both have an entry for a slot, this one wins.
			List<?> rewardAmountsList = dictionary.getList("rewardAmountsNew");
			if(rewardAmountsList != null) {
				int count = Math.min(rewardAmountsList.size(), challengeRewardAmounts.length);
				for(int i=0;i<count;i++) {
					challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(rewardAmountsList.get(i), challengeRewardAmounts[i]);
				}
			}
			List<?> rewardTypesList = dictionary.getList("rewardTypes");
			if(rewardTypesList != null) {
				int count = Math.min(rewardTypesList.size(), challengeRewardTypes.length);
				for(int i=0;i<count;i++) {
					// Types are stored as enum ordinals; an unreadable entry falls back to ordinal
					// 0.
					challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(rewardTypesList.get(i), 0)];
				}
			}
			// A null first type means no rewards were kept, so every slot is picked afresh. The
			// starting tier is the streak rounded down to a multiple of five: 7 gives 5, 12 gives
			// 10.
			if(challengeRewardTypes[0] == null) {
				chooseChallengeRewards(0, 5*(consecutiveChallengesCompleted/5));
			}
			
			// An absent entry leaves the challengeData already in memory in place.
			Dictionary loadedChallengeData = dictionary.getDictionary("challengeData");
			if(loadedChallengeData != null){
				challengeData = loadedChallengeData;
			}
			challengeCompleted = dictionary.getBoolean("challengeCompleted");
		}
		// The loaded count is already in the tracker, so saveAll sends only wins added after this
		// point. With no stored data, every win counts as new.
		multiplayerWinsSaved = dictionary != null ? multiplayerWinsToday : 0;
		invitedPlayerIDs = changeTracker.getList("invitedPlayers");
	}
	
	/**
	 * Loads data from the provided dictionary. Does nothing if the dictionary is null.
	 * @param dictionary the dictionary which holds the various interesting data points for the daily bonus
	 */
	public static void loadData(Dictionary dictionary) {
		// Unlike the tracker overload, this one clamps negative numbers to zero and reads
		// "rewardAmounts" as encoded values. It also leaves tracker and multiplayerWinsSaved
		// untouched.
		if(dictionary != null){
			dailyChallengeExpireTime = Math.max(dictionary.getLong("dailyChallengeExpireTime"), 0);
			consecutiveChallengesCompleted = Math.max(dictionary.getInt("consecutiveChallengesCompleted"), 0);
			multiplayerWinsToday = Math.max(dictionary.getInt("multiplayerWinsToday"), 0);
			List<?> rewardAmountsList = dictionary.getList("rewardAmounts");
			if(rewardAmountsList != null) {
				int count = Math.min(rewardAmountsList.size(), challengeRewardAmounts.length);
				for(int i=0;i<count;i++) {
					challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(rewardAmountsList.get(i), challengeRewardAmounts[i]);
				}
			}
			List<?> rewardTypesList = dictionary.getList("rewardTypes");
			if(rewardTypesList != null) {
				int count = Math.min(rewardTypesList.size(), challengeRewardTypes.length);
				for(int i=0;i<count;i++) {
					challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(rewardTypesList.get(i), 0)];
				}
			}
			if(challengeRewardTypes[0] == null) {
				chooseChallengeRewards(0, 5*(consecutiveChallengesCompleted/5));
			}
			Dictionary loadedChallengeData = dictionary.getDictionary("challengeData");
			if(loadedChallengeData != null){
				challengeData = loadedChallengeData;
			}
			challengeCompleted = dictionary.getBoolean("challengeCompleted");
			// The invited list is replaced by whatever getList returns, including null when the
			// key is absent.
			invitedPlayerIDs = dictionary.getList("invitedPlayers");
		}
	}
	
	/**
	 * Coalesces bursts of changes into one main-thread task: only a call made while no task is
	 * pending posts one. The task clears the flag before recording, so later changes schedule a
	 * new task. It passes a win offset of zero, so wins are never counted here; saveAll sends
	 * them.
	 */
	private static void trackChange() {
		synchronized(MultiplayerData.class) {
			if(!changeScheduled) {
				changeScheduled = true;
				Director.runOnMainThread(new Runnable() {

					public void run() {
						synchronized(MultiplayerData.class) {
							changeScheduled = false;
							if(tracker != null) {
								tracker.change("dailyInfo", new DailyInfoChanger(0));
							}
						}
					}
					
				});
			}
		}
	}

	/**
	 * Saves all the data for multiplayer. This gets called as part of the
	 * overall saving process.
	 * @param changeTracker The ChangeTracker which holds the data that is changed when saved.
	 */
	public static void saveAll(ChangeTracker changeTracker) {
		tracker = changeTracker;
		// Only the wins not yet in the tracker are passed as the offset, since the offset is added
		// onto the count already stored when the snapshots merge.
		tracker.change("dailyInfo", new DailyInfoChanger(multiplayerWinsToday - multiplayerWinsSaved));
		// Advancing the mark right after sending keeps the next save from resending the same wins.
		// Example: with 5 wins today and 3 already saved, 2 are sent, and the mark becomes 5.
		multiplayerWinsSaved = multiplayerWinsToday;
		if(invitedPlayerIDs != null) {
			tracker.addToSetAsIncrement("invitedPlayers", invitedPlayerIDs);
		}
	}
	
	/**
	 * Snapshot of the daily state handed to the ChangeTracker. combine folds two pending snapshots
	 * together, apply resolves a snapshot against the stored value, and relevant reports whether
	 * it would change that value. multiplayerWinsOffset is a number of wins to add, not a total.
	 */
	private static class DailyInfoChanger implements ChangeTracker.Change {
		private long dailyChallengeExpireTime;
		private int consecutiveChallengesCompleted;
		private int multiplayerWinsOffset;
		private int[] challengeRewardAmounts = new int[10];
		private RewardType[] challengeRewardTypes = new RewardType[10];
		
		private Dictionary challengeData;
		private boolean challengeCompleted;
		
		/**
		 * Leaves every field at its default: all amounts are zero and all types are null until
		 * initWithStateLoader fills them.
		 */
		public DailyInfoChanger(PLStateLoader loader) {
		}
		
		/**
		 * The arrays are copied, so later reward picks do not alter this snapshot, but
		 * challengeData is shared by reference.
		 */
		public DailyInfoChanger(int winOffset) {
			dailyChallengeExpireTime = MultiplayerData.dailyChallengeExpireTime;
			consecutiveChallengesCompleted = MultiplayerData.consecutiveChallengesCompleted;
			multiplayerWinsOffset = winOffset;
			System.arraycopy(MultiplayerData.challengeRewardAmounts, 0, challengeRewardAmounts, 0, challengeRewardAmounts.length);
			System.arraycopy(MultiplayerData.challengeRewardTypes, 0, challengeRewardTypes, 0, challengeRewardTypes.length);
			challengeData = MultiplayerData.challengeData;
			challengeCompleted = MultiplayerData.challengeCompleted;
		}
		
		public void saveState(PLStateSaver saver) throws StateSaverException {
			writeToDictionary(saver);
		}
		
		private void writeToDictionary(Dictionary dictionary) {
			dictionary.putLong("dailyChallengeExpireTime", dailyChallengeExpireTime);
			dictionary.putInt("consecutiveChallengesCompleted", consecutiveChallengesCompleted);
			// The offset is written under the total's key; makeDictionaryByMergingWith replaces it
			// with the base count plus the offset.
			dictionary.putInt("multiplayerWinsToday", multiplayerWinsOffset);
			ArrayList<Integer> rewardAmountsList = new ArrayList<Integer>();
			for(int amount : challengeRewardAmounts) {
				rewardAmountsList.add(amount);
			}
			// Only the encoded list is written here; the legacy plain list is never produced.
			dictionary.putList("rewardAmountsNew", rewardAmountsList);
			ArrayList<Integer> rewardTypesList = new ArrayList<Integer>();
			for(RewardType type : challengeRewardTypes) {
				// Null types are skipped, so this list can hold fewer than ten entries, and
				// canBeMergedWith(Dictionary) then rejects it.
				if(type != null) rewardTypesList.add(type.ordinal());
			}
			dictionary.putList("rewardTypes", rewardTypesList);
			dictionary.put("challengeData", challengeData);
			dictionary.putBoolean("challengeCompleted", challengeCompleted);
		}
		
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException{
			initWithDictionary(loader);
		}
		
		private void initWithDictionary(Dictionary dict){
			dailyChallengeExpireTime = dict.getLong("dailyChallengeExpireTime");
			consecutiveChallengesCompleted = dict.getInt("consecutiveChallengesCompleted");
			multiplayerWinsOffset = dict.getInt("multiplayerWinsToday");
			List<?> unencodedRewardAmountsList = dict.getList("rewardAmounts");
			if(unencodedRewardAmountsList != null){
				int count = Math.min(unencodedRewardAmountsList.size(), 10);
				for(int i=0;i<count;i++){
					challengeRewardAmounts[i] = AMOUNT_OFFSET - PropertyListFetcher.convertToInt(unencodedRewardAmountsList.get(i), AMOUNT_OFFSET-challengeRewardAmounts[i]);
				}
			}
			List<?> rewardAmountsList = dict.getList("rewardAmountsNew");
			if(rewardAmountsList != null) {
				int count = Math.min(rewardAmountsList.size(), challengeRewardAmounts.length);
				for(int i=0;i<count;i++) {
					challengeRewardAmounts[i] = PropertyListFetcher.convertToInt(rewardAmountsList.get(i), challengeRewardAmounts[i]);
				}
			}
			List<?> rewardTypesList = dict.getList("rewardTypes");
			if(rewardTypesList != null) {
				int count = Math.min(rewardTypesList.size(), challengeRewardTypes.length);
				for(int i=0;i<count;i++) {
					challengeRewardTypes[i] = RewardType.values()[PropertyListFetcher.convertToInt(rewardTypesList.get(i), 0)];
				}
			}
			// With no types loaded, the snapshot raises the assertion and falls back to ten EXP
			// rewards of 150 each, stored in encoded form, instead of picking new rewards.
			if(challengeRewardTypes[0] == null) {
				Asserts.CSAssert(false, "No reward types loaded");
				for(int i=0;i<10;i++) {
					challengeRewardTypes[i] = RewardType.EXP;
					challengeRewardAmounts[i] = AMOUNT_OFFSET - 150;
				}
			}
			// Unlike loadData, an absent entry here sets challengeData to null.
			challengeData = dict.getDictionary("challengeData");
			challengeCompleted = dict.getBoolean("challengeCompleted");
		}
		
		/**
		 * Returns base unchanged when this snapshot's challenge has lapsed. Otherwise this
		 * snapshot wins over a base that is not a dictionary or whose challenge has lapsed.
		 * Between two live challenges, the longer streak wins, identical challenges merge, and a
		 * completed one beats an uncompleted one.
		 */
		public Object apply(Object base) {
			Object returnValue = base;
			long now = TimeUtils.currentTime();
			// Live means not yet expired or already completed, and no more than a day past expiry.
			// Example: a completed challenge that expired at 18:00 stays live until 18:00 the next
			// day.
			if((dailyChallengeExpireTime >= now || challengeCompleted) && !skippedDay(dailyChallengeExpireTime)){
				Dictionary dict = PropertyListFetcher.convertToDictionary(base, null);
				if(dict != null){
					long otherExpireTime = dict.getLong("dailyChallengeExpireTime");
					boolean otherCompleted = dict.getBoolean("challengeCompleted");
					if((otherExpireTime >= now || otherCompleted) && !skippedDay(otherExpireTime)){
						int otherChallengesCompleted = dict.getInt("consecutiveChallengesCompleted");
						if(otherChallengesCompleted > consecutiveChallengesCompleted){
							returnValue = base;
						}else if(otherChallengesCompleted < consecutiveChallengesCompleted){
							returnValue = makeDictionaryFromThis();
						}else if(canBeMergedWith(dict)){
							returnValue = makeDictionaryByMergingWith(dict);
						}else if(challengeCompleted && !otherCompleted){
							returnValue = makeDictionaryFromThis();
						}else if(otherCompleted || otherExpireTime > dailyChallengeExpireTime){
							returnValue = base;
						}else{
							returnValue = makeDictionaryFromThis();
						}
					}else{
						// Base's challenge has lapsed, so this snapshot replaces it, and its win
						// offset becomes the stored count.
						returnValue = makeDictionaryFromThis();
					}
				}else{
					returnValue = makeDictionaryFromThis();
				}
			}
			return returnValue;
		}
		
		/**
		 * Adds this snapshot's win offset to the stored count and keeps completion if either side
		 * completed. Example: base holds 4 wins and the offset is 2, giving 6.
		 */
		private Dictionary makeDictionaryByMergingWith(Dictionary dict){
			Dictionary me = makeDictionaryFromThis();
			me.putInt("multiplayerWinsToday", dict.getInt("multiplayerWinsToday") + multiplayerWinsOffset);
			me.putBoolean("challengeCompleted", challengeCompleted || dict.getBoolean("challengeCompleted"));
			return me;
		}
		
		private Dictionary makeDictionaryFromThis(){
			Dictionary dict = new Dictionary();
			writeToDictionary(dict);
			return dict;
		}
		
		/**
		 * Two states merge only when they describe the same challenge: equal expiry, streak, ten
		 * reward amounts, ten reward types and challengeData. When the legacy plain list is
		 * present, its values are decoded and compared instead of the encoded list. Both the
		 * encoded list and the type list must still exist with exactly ten entries.
		 */
		private boolean canBeMergedWith(Dictionary dict){
			if(dailyChallengeExpireTime != dict.getLong("dailyChallengeExpireTime")) return false;
			if(consecutiveChallengesCompleted != dict.getInt("consecutiveChallengesCompleted")) return false;
			List<?> rewardAmountsUnencoded = dict.getList("rewardAmounts");
			List<?> rewardAmounts = dict.getList("rewardAmountsNew");
			List<?> rewardTypes = dict.getList("rewardTypes");
			int max = challengeRewardAmounts.length;
			if(rewardAmounts == null || rewardTypes == null || rewardAmounts.size() != max || rewardTypes.size() != max)
				return false;
			for(int i=0; i<max; i++) {
				int temp;
				if(rewardAmountsUnencoded != null)
					temp = AMOUNT_OFFSET - PropertyListFetcher.convertToInt(rewardAmountsUnencoded.get(i), -1);
				else
					temp = PropertyListFetcher.convertToInt(rewardAmounts.get(i), -1);
				if(temp != challengeRewardAmounts[i]) {
					return false;
				}
				if(PropertyListFetcher.convertToInt(rewardTypes.get(i), -1) != challengeRewardTypes[i].ordinal()) return false;
				
			}
			Dictionary otherChallengeData = dict.getDictionary("challengeData");
			if(otherChallengeData == null ? challengeData != null : !otherChallengeData.equals(challengeData))
				return false;
			return true;
		}
		
		/**
		 * Same test between two pending snapshots, comparing their copied arrays directly.
		 */
		private boolean canBeMergedWith(DailyInfoChanger changer) {
			if(dailyChallengeExpireTime != changer.dailyChallengeExpireTime) return false;
			if(consecutiveChallengesCompleted != changer.consecutiveChallengesCompleted) return false;
			int[] rewardAmounts = changer.challengeRewardAmounts;
			RewardType[] rewardTypes = changer.challengeRewardTypes;
			for(int i=0;i<challengeRewardAmounts.length;i++) {
				if(rewardAmounts[i] != challengeRewardAmounts[i] || rewardTypes[i] != challengeRewardTypes[i]) {
					return false;
				}
			}
			if(changer.challengeData == null ? challengeData != null : !changer.challengeData.equals(challengeData))
				return false;
			return true;
		}

		/**
		 * Mirrors apply for two pending snapshots and returns the one to keep. If this one has
		 * lapsed, the other is kept; if the other has lapsed, this one is kept. Otherwise the
		 * longer streak wins, and identical challenges merge into this snapshot.
		 */
		public ChangeTracker.Change combine(ChangeTracker.Change change) {
			ChangeTracker.Change returnValue = this;
			if(change instanceof DailyInfoChanger) {
				DailyInfoChanger otherChanger = (DailyInfoChanger) change;
				long now = TimeUtils.currentTime();
				if(dailyChallengeExpireTime < now && !challengeCompleted || skippedDay(dailyChallengeExpireTime)){
					returnValue = change;
				}else{
					long otherExpireTime = otherChanger.dailyChallengeExpireTime;
					if((otherExpireTime < now && !otherChanger.challengeCompleted) || skippedDay(otherExpireTime)){
						// the other change is expired; keep this one
					}else{
						int otherChallengesCompleted = otherChanger.consecutiveChallengesCompleted;
						if(otherChallengesCompleted > consecutiveChallengesCompleted){
							returnValue = change;
						}else if(otherChallengesCompleted < consecutiveChallengesCompleted){
							// this change is further along; keep it
						}else if(canBeMergedWith(otherChanger)){
							// Mutates this snapshot in place. Example: offsets 2 and 3 become 5,
							// which apply later adds to the stored count.
							multiplayerWinsOffset += otherChanger.multiplayerWinsOffset;
							challengeCompleted = challengeCompleted || otherChanger.challengeCompleted;
						}else if(challengeCompleted && !otherChanger.challengeCompleted){
							// only this change completed the challenge; keep it
						}else if(otherChanger.challengeCompleted || otherExpireTime > dailyChallengeExpireTime){
							returnValue = change;
						}
					}
				}
			}
			return returnValue;
		}

		/**
		 * False only when base is a dictionary, this snapshot adds no wins, it matches base's
		 * challenge, and it would not turn base's completion from false to true. Any other base
		 * counts as relevant.
		 */
		public boolean relevant(Object base) {
			boolean result = true;
			if(base instanceof Dictionary && multiplayerWinsOffset <= 0) {
				Dictionary baseDict = (Dictionary)base;
				if(canBeMergedWith(baseDict)){
					if(!(challengeCompleted && !baseDict.getBoolean("challengeCompleted"))){
						result = false;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Weighted random choice among the rewards of one payout tier.
	 */
	private static class RewardSelector {
		float[] weight;
		int[] amount;
		RewardType[] type;
		
		/**
		 * Amounts are encoded as they are read, and weights are scaled to sum to one. Example:
		 * weights 1 and 3 become 0.25 and 0.75.
		 */
		public RewardSelector(List<Dictionary> rewardDicts) {
			int count = rewardDicts.size();
			type = new RewardType[count];
			amount = new int[count];
			weight = new float[count];
			float sum = 0;
			int i = 0;
			for(Dictionary rewardDict : rewardDicts) {
				type[i] = RewardType.getReward(rewardDict.getString("type"));
				amount[i] = AMOUNT_OFFSET - rewardDict.getInt("amount");
				weight[i] = rewardDict.getFloat("weight");
				sum += weight[i];
				i++;
			}
			float invSum = 1f / sum;
			for(i=0;i<count;i++) {
				weight[i] *= invSum;
			}
		}
		
		/**
		 * Subtracts each weight from the draw and stops at the first one that brings it to zero or
		 * below. Example: with 0.25 and 0.75, a draw of 0.5 falls to 0.25, then to -0.25, picking
		 * index 1.
		 */
		public int pick() {
			float selection= Random.sharedRandom.nextFloat();
			for(int i=0;i<type.length;i++) {
				selection -= weight[i];
				if(selection <= 0) return i;
			}
			// Falls back to the last reward when the draw outlasts every weight, as float rounding
			// of the scaled weights can allow.
			return type.length - 1;
		}

	}
	
	/**
	 * Builds one selector per entry of the store's multiplayer payouts list, in order, so
	 * chooseChallengeRewards can index a tier by streak length.
	 */
	private static RewardSelector[] loadRewards() {
		Dictionary storeData = StoreData.getStoreData();
		Dictionary multiplayerDictionary = storeData.getDictionary("multiplayer");
		List<List<Dictionary>> payouts = multiplayerDictionary.getList("payouts");
		RewardSelector[] selectors = new RewardSelector[payouts.size()];
		int i=0;
		for(List<Dictionary> rewardDicts : payouts) {
			selectors[i++] = new RewardSelector(rewardDicts);
		}
		return selectors;
	}

	/**
	 * Fills slots from firstIndex to the end, one tier higher per slot and capped at the last
	 * tier. Example: with eight tiers and a start of 5, the slots draw from tiers 5, 6, 7, 7 and
	 * so on.
	 */
	private static void chooseChallengeRewards(int firstIndex, int consecutiveDaysCompletedForFirstIndex){
		RewardSelector[] selectors = loadRewards();
		int tier = consecutiveDaysCompletedForFirstIndex;
		for(int i=firstIndex; i<challengeRewardAmounts.length;i++) {
			tier = Math.min(tier, selectors.length-1);
			int rewardNum = selectors[tier].pick();
			challengeRewardAmounts[i] = selectors[tier].amount[rewardNum];
			challengeRewardTypes[i] = selectors[tier].type[rewardNum];
			tier++;
		}
		// Queues a save so the newly picked rewards reach the tracker.
		trackChange();
	}
}
