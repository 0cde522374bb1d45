/*
 * Runs the player's daily multiplayer challenge and the streak of consecutive days completed.
 * Challenges and rewards are read from the "multiplayer" store data and saved in the shared
 * MultiplayerData record. Each day's challenge expires at the next local midnight;
 * checkChallengeValidity then advances or breaks the streak. Rewards are picked in blocks of five
 * days, with the next five held in slots 5–9, and shifted down when a block ends. Payouts and
 * entry fees come from the player's experience level.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.userdata.datastorage.MultiplayerData;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.sauron.Sauron;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class MultiplayerDataManager {
	// reward amounts are stored as (AMOUNT_OFFSET - amount)
	private static final int AMOUNT_OFFSET = 928576;
	private final SaveGame saveGame;
	private final MultiplayerData multiplayer;
	
	/**
	 * Cached trigger for the current challenge, built lazily in checkChallengeCompleted and
	 * cleared whenever a new challenge is set.
	 */
	private ChallengeTrigger challengeTrigger;
	
	/**
	 * While false, checkChallengeValidity does nothing, so the day's challenge and streak stay
	 * fixed.
	 */
	private boolean challengeExpirationAllowed=true;
	@NonSerialized private AmountMultiplier multiplayerEnergyMultiplier=new AmountMultiplier();
	
	public MultiplayerDataManager(SaveGame saveGame) {
		this.saveGame=saveGame;
		multiplayer=saveGame.gameData.multiplayer;
	}
	
	private void resetExpireTime() {
		// Sets the expiry to the next local midnight, so a challenge set at 15:30 expires at 00:00
		// the following day.
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTimeInMillis(TimeUtils.currentTime());
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		
		calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
		
		multiplayer.dailyChallengeExpireTime=calendar.getTimeInMillis();
	}
	
	private boolean skippedDay(long dailyChallengeExpireTime) {
		// True when even the day after the expiry has passed: an expiry at the start of day D+1
		// counts as skipped once the time is past the start of day D+2.
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTimeInMillis(dailyChallengeExpireTime);
		calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
		return TimeUtils.currentTime()>calendar.getTimeInMillis();
	}
	
	private void resetAll() {
		// The streak grows only if the expiring challenge was completed and no whole day went by
		// without a reset. Otherwise it drops to zero and every reward slot is picked again.
		if (multiplayer.challengeCompleted && !skippedDay(multiplayer.dailyChallengeExpireTime)) {
			multiplayer.consecutiveChallengesCompleted++;
			int today=getToday();
			// A new five-day block begins: slots 5–9 become days 0–4, and fresh rewards for slots
			// 5 onward come from selectors starting at streak+5. For example, streak 4→5 uses
			// selector 10 for slot 5.
			if (today==0) {
				for (int i=0;i<5;i++) {
					multiplayer.challengeRewardAmounts[i]=multiplayer.challengeRewardAmounts[i+5];
					multiplayer.challengeRewardTypes[i]=multiplayer.challengeRewardTypes[i+5];
				}
				chooseChallengeRewards(5, multiplayer.consecutiveChallengesCompleted+5);
			}
		}
		else {
			multiplayer.consecutiveChallengesCompleted=0;
			chooseChallengeRewards(0, 0);
		}
		resetExpireTime();
		multiplayer.multiplayerWinsToday=0;
		chooseChallenge(multiplayer.consecutiveChallengesCompleted, -1);
	}
	
	public void checkChallengeValidity() {
		saveGame.checkThread();
		if (!challengeExpirationAllowed) return;
		// Only an expiry already in the past triggers a reset.
		if (multiplayer.dailyChallengeExpireTime < TimeUtils.currentTime()) {
			resetAll();
		}
	}

	public void setChallengeExpirationAllowed(boolean challengeExpirationAllowed) {
		this.saveGame.checkThread();
		this.challengeExpirationAllowed = challengeExpirationAllowed;
		// Re-checks right away, so turning expiration back on applies any reset that came due
		// while it was off.
		checkChallengeValidity();
	}
	
	public void resetChallengeExpirationAllowed() {
		saveGame.checkThread();
		Game game = saveGame.gameStates.getCurrentGame();
		// During an online multiplayer game, expiration stays off so the challenge cannot change
		// mid-match.
		if (game != null && game.isOnlineMultiplayer()) {
			// leave expiration turned off
		}
		else {
			setChallengeExpirationAllowed(true);
		}
	}
	
	public void skipChallenge() {
		String description = multiplayer.challengeData.getString("description");
		List<Dictionary> challenges = getTodaysChallenges(multiplayer.consecutiveChallengesCompleted);
		int index = 0;
		// Finds the current challenge by its description text and moves to the next one in today's
		// list, wrapping from the last back to the first.
		for (; index < challenges.size() && ! challenges.get(index).getString("description").equals(description); index++) {}
		index = (index+1) % challenges.size();
		setTodaysChallenge(challenges, index);
	}
	
	private void chooseChallenge(int consecutiveChallenges, int indexToChoose) {
		List<Dictionary> challenges = getTodaysChallenges(consecutiveChallenges);
		// Uses indexToChoose only when it is in range; -1 or any other out-of-range index picks a
		// random challenge.
		setTodaysChallenge(challenges, (indexToChoose>=0 && indexToChoose<challenges.size())?indexToChoose:Random.sharedRandom.nextInt(challenges.size()));
	}
	
	private List<Dictionary> getTodaysChallenges(int consecutiveChallenges) {
		List<List<Dictionary>> possibleChallenges=StoreData.getStoreData().getDictionary("multiplayer").getList("challenges");
		// The store holds one list of challenges per streak length; any streak beyond the last
		// list uses the last list.
		return possibleChallenges.get(Math.min(consecutiveChallenges, possibleChallenges.size()-1));
	}
	private void setTodaysChallenge(List<Dictionary> challenges, int index) {
		multiplayer.challengeData=PropertyListFetcher.convertToDictionary(challenges.get(index), null);
		challengeTrigger=null;
		// Clearing the trigger and completion flag ties both to the newly chosen challenge.
		multiplayer.challengeCompleted=false;
	}
	
	private void chooseChallengeRewards(int startDay, int startConsecutiveDays) {
		RewardSelector[] rewardSelector = loadRewards();
		// Fills slots from startDay to the end of the arrays. Each slot uses the next selector,
		// and once the count is clamped it stays on the last selector for the remaining slots.
		for (int i=startDay,consecutiveDays=startConsecutiveDays;i<multiplayer.challengeRewardAmounts.length;i++,consecutiveDays++) {
			consecutiveDays = Math.min(consecutiveDays, rewardSelector.length-1);
			int index = rewardSelector[consecutiveDays].pick();
			multiplayer.challengeRewardAmounts[i] = rewardSelector[consecutiveDays].amount[index];
			multiplayer.challengeRewardTypes[i] = rewardSelector[consecutiveDays].type[index];
		}
	}

	public RewardType getRewardType(int index) {
		return multiplayer.challengeRewardTypes[index];
	}

	public int getRewardAmount(int index) {
		// Stored values are already offset by RewardSelector, so subtracting again restores the
		// configured amount.
		return AMOUNT_OFFSET - multiplayer.challengeRewardAmounts[index];
	}

	public int getToday() {
		return multiplayer.consecutiveChallengesCompleted % 5;
	}

	public boolean getChallengeCompleted(int index) {
		int today=getToday();
		// Slots before today are done; today's slot is done only once its challenge is completed.
		return index<today || (index==today && multiplayer.challengeCompleted);
	}

	public int getChallengeTier(int index) {
		// Tier of slot index in the current block: with a streak of 7, today is 2, so slot 0 is
		// tier 6 and slot 2 is tier 8.
		return multiplayer.consecutiveChallengesCompleted-getToday()+index+1;
	}

	public boolean checkChallengeCompleted(GameContext context) {
		saveGame.checkThread();
		// Returns true only on the call that first completes the challenge, so stats and analytics
		// are recorded once.
		if (multiplayer.challengeCompleted) {
			return false;
		}

		if (challengeTrigger==null) {
			Dictionary triggerDict = multiplayer.challengeData.getDictionary("trigger", false);
			Asserts.CSAssert(triggerDict != null, "No trigger. challenge data = %s", multiplayer.challengeData);
			if (triggerDict != null)
				challengeTrigger=new ChallengeTrigger(triggerDict);
		}

		multiplayer.challengeCompleted=challengeTrigger.evaluate(saveGame, context);
		if (multiplayer.challengeCompleted) {
			StatsData s=saveGame.gameData.stats;
			s.incrementMultiplayerChallengesCompleted();
			
			int oldMax=s.getMultiplayerMaxConseuctiveChallengesCompleted();
			// The streak is only incremented at the next reset, so today's completion counts as
			// streak+1.
			int newMax=multiplayer.consecutiveChallengesCompleted+1;
			
			if (newMax>oldMax) {
				s.setMultiplayerMaxConsecutiveChallengesCompleted(newMax);
			}
			
			Analytics.logEvent("Daily Challenge Completed", String.valueOf(newMax), "day", multiplayer.challengeData.getString("id", "unknown"), "challengeID");
		}
		return multiplayer.challengeCompleted;
	}
	
	
	public String getChallengeDescription() {
		saveGame.checkThread();
		Dictionary progressDesc=multiplayer.challengeData.getDictionary("progressDescription", false);
		String simpleDescription=multiplayer.challengeData.getString("description");
		// The progress text is shown only while the challenge is incomplete and its condition
		// evaluates nonzero. Otherwise the plain description is used.
		if (!multiplayer.challengeCompleted && progressDesc!=null) {
			Dictionary progressDescCondition=progressDesc.getDictionary("condition");
			ExpressionEvaluation.Expression expr=ExpressionEvaluation.parseExpression(progressDescCondition);
			
			ExpressionEvaluation.Context context=new ExpressionEvaluation.Context();
			context.saveGame=saveGame;
			GameController controller=MainApplication.getMainApplication().getCurrentGameController();
			if (controller!=null) {
				// With no active game controller, the expressions are evaluated without a game
				// context.
				context.context=controller.getGameContext();
			}
			double conditionMet=expr.evaluate(context);
			if (conditionMet!=0) {
				String description=progressDesc.getString("description");
				List<Dictionary> parameterExpressions=progressDesc.getList("parameters");
				Object[] parameterValues=new Object[parameterExpressions.size()];
				int i=0;
				for (Dictionary paramExpressionDict:parameterExpressions) {
					// Parameter values are evaluated in list order and fill the format
					// placeholders in that order.
					parameterValues[i]=ExpressionEvaluation.parseExpression(paramExpressionDict).evaluate(context);
					i++;
				}
				
				return String.format(description, parameterValues);
			}
		}
		
		return simpleDescription;
	}

	public int getWinsToday() {
		return multiplayer.multiplayerWinsToday;
	}
	private static RewardSelector[] loadRewards() {
		// Each entry of "payouts" becomes one selector, indexed by consecutive-day count.
		List<List<Dictionary>> losePayouts = StoreData.getStoreData().getDictionary("multiplayer").getList("payouts");
		RewardSelector[] rewardSelector=new RewardSelector[losePayouts.size()];
		int i=0;
		for (List<Dictionary> rewards:losePayouts) {
			rewardSelector[i]=new RewardSelector(rewards);
			i++;
		}
		return rewardSelector;
	}

	public void incrementMultiplayerWins() {
		saveGame.checkThread();
		multiplayer.multiplayerWinsToday++;
	}

	public int getConsecutiveChallengesCompleted() {
		return multiplayer.consecutiveChallengesCompleted;
	}

	public boolean getChallengeCompleted() {
		return multiplayer.challengeCompleted;
	}

	public void uncompleteChallenge() {
		multiplayer.challengeCompleted=false;
	}

	public void setMultiplayerWins(int n) {
		multiplayer.multiplayerWinsToday=n;
	}

	public void setDailyChallengeIndex(int n) {
		chooseChallenge(multiplayer.consecutiveChallengesCompleted, n);
	}

	public void setDailyChallengeDay(int n) {
		saveGame.checkThread();
		// n is a one-based day number; the stored streak is n-1.
		int newConsecutiveChallengesCompleted=n-1;
		// Rewards are kept within the same five-day block and shifted when moving to the next
		// block. Any other jump re-picks every slot from the block start. For example, n=20 gives
		// 19, which picks from selector 15.
		if (newConsecutiveChallengesCompleted/5 != multiplayer.consecutiveChallengesCompleted/5) {
			if (newConsecutiveChallengesCompleted/5 == multiplayer.consecutiveChallengesCompleted/5 +1) {
				for (int i=0;i<5;i++) {
					multiplayer.challengeRewardAmounts[i]=multiplayer.challengeRewardAmounts[i+5];
					multiplayer.challengeRewardTypes[i]=multiplayer.challengeRewardTypes[i+5];
				}
				chooseChallengeRewards(5, newConsecutiveChallengesCompleted/5*5+5);
			} else {
				chooseChallengeRewards(0, newConsecutiveChallengesCompleted/5*5);
			}
		}
		
		multiplayer.consecutiveChallengesCompleted=newConsecutiveChallengesCompleted;
		multiplayer.challengeCompleted=false;
		chooseChallenge(multiplayer.consecutiveChallengesCompleted, -1);
	}

	private static class RewardSelector {
		RewardType[] type;
		int[] amount;
		float[] weight;
		
		/**
		 * Stores each amount as the offset minus the configured amount and scales the weights to
		 * sum to 1. For example, weights 1 and 3 become 0.25 and 0.75.
		 */
		public RewardSelector(List<Dictionary> rewards) {	
			
			int numRewards=rewards.size();
			type=new RewardType[numRewards];
			amount=new int[numRewards];
			weight=new float[numRewards];
			float totalWeight=0;
			int index=0;
			for (Dictionary reward:rewards) {
				type[index]=RewardType.getReward(reward.getString("type"));
				amount[index]=(AMOUNT_OFFSET-reward.getInt("amount"));
				weight[index]=reward.getFloat("weight");			
				totalWeight+=weight[index];
				index++;
			}
			
			float scale=1.0f/totalWeight;
			for (index=0;index<weight.length;index++) {
				weight[index]*=scale;
			}
		}
		
		public int pick() {
			// Walks the cumulative weights: with 0.25 and 0.75, r=0.4 falls past the first and
			// returns index 1. The final return covers float rounding leaving r just above zero.
			float r=Random.sharedRandom.nextFloat();
			for (int i=0;i<type.length;i++) {
				r-=weight[i];
				if (r<=0) return i;
			}
			return type.length-1;
		}
	}

	public int getLosePayout() {
		// Half of the win payout, rounded down to a multiple of 5: a win of 25 gives 25/10*5 = 10,
		// and 2005 gives 1000.
		return getWinPayoutForLevel(saveGame.experienceManager.getLevel()) / 10 * 5;
	}

	private int getWinPayoutForLevel(int level) {
		if (level <= 199) {
			// A logistic curve rounded to a multiple of 5. At level 0, 2071/(1+e^3)-71 ≈ 27.2;
			// divided by 5 this rounds to 5, giving 25. At level 100 the result is 1755.
			return (Math.round((2071/(float)(1+Math.exp(3-.05*level))-71)/5))*5;
		} else {
			// From level 200 it grows geometrically and stops growing at level 999. Level 200
			// gives round(2005*0.2)*5 = 2005.
			return (int)Math.round(2005*Math.pow(1.00165250150003, Math.min(level,999)-200)*.2)*5;
		}
	}

	public int getWinPayout() {
		return getWinPayoutForLevel(saveGame.experienceManager.getLevel());
	}

	public void addEntryFeeMultiplier(Object usage, float multiplier) {
		saveGame.checkThread();
		multiplayerEnergyMultiplier.addMultiplier(usage, multiplier);
	}

	public void removeEntryFeeMultiplier(Object usage) {
		saveGame.checkThread();
		multiplayerEnergyMultiplier.removeMultiplier(usage);
	}
	
	public int getEntryFee() {
		saveGame.checkThread();
		// A zero combined multiplier causes a rebuild, seeded with the app config's
		// "multiplayerEnergyMultiplier" (default 1.0) under the MultiplayerData class key.
		if (multiplayerEnergyMultiplier.getMultiplier() == 0) {
			multiplayerEnergyMultiplier = new AmountMultiplier();
			float multiplayerEnergyMult = 1.0f;
			Dictionary appCofig = Sauron.getAppConfig();
			if (appCofig != null) {
			    multiplayerEnergyMult = Sauron.getAppConfig().getFloat("multiplayerEnergyMultiplier", 1.0f);
			} 
			multiplayerEnergyMultiplier.addMultiplier(MultiplayerData.class, multiplayerEnergyMult);
		}
		int maxEnergy = EnergyManager.getMaximumEnergyForLevel(saveGame.experienceManager.getLevel());
		// The fee is five times round(5% of the multiplied maximum energy). A multiplied value of
		// 100 gives round(5.0)*5 = 25.
		int entryFee = Math.round(.05f * multiplayerEnergyMultiplier.getValue(maxEnergy));
		return entryFee * 5;
	}

	public void addInvitedPlayers(List<String> playerIDs) {
		saveGame.checkThread();
		if (multiplayer.invitedPlayerIDs == null) {
			multiplayer.invitedPlayerIDs = new ArrayList<String>();
		}
		for (String playerID : playerIDs) {
			// Player IDs already recorded are not added again, so the achievement counts distinct
			// invitees.
			if (!multiplayer.invitedPlayerIDs.contains(playerID)) {
				multiplayer.invitedPlayerIDs.add(playerID);
			}
		}
		updateAchievementProgress();
	}

	private void updateAchievementProgress() {
		// Reports the distinct invitee count against a target of 5.
		AchievementManager.setProgress(AchievementManager.StandardAchievement.INVITE_5, multiplayer.invitedPlayerIDs.size(), 5);
	}
	
	public void becomeCurrentGame() {
		// A null first reward type means no rewards were ever picked, so all slots are chosen from
		// the start of the current block.
		if (multiplayer.challengeRewardTypes[0]==null) {
			chooseChallengeRewards(0, multiplayer.consecutiveChallengesCompleted/5*5);
		}
	}
}
