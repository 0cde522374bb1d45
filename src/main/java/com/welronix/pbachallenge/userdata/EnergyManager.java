/*
 * Tracks the player's energy, which is kept in the save game's EnergyData, and derives its maximum
 * from the player level, a bonus inventory item and a set of multipliers. Spending, awarding and
 * recalculating all change that data, post a change notification through the default
 * NotificationCenter, and then reschedule a main-thread timer that fires when regeneration reaches
 * the next whole unit. A level-up notification from the experience manager raises the maximum and
 * then tops up energy. becomeCurrentGame installs the resume and server-time hooks, and
 * resignCurrentGame removes the resume hook and cancels the pending timer.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.datastorage.EnergyData;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

public class EnergyManager {

    /**
     * Item ID of the bonus energy item; its count is added to the maximum amount of energy.
     */
    final public static int BONUS_ENERGY_ITEM_ID = 2;

    final public static String ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerEnergyChanged";
    final public static String MAX_ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerMaxEnergyChanged";

    final public static String ENERGY_CHANGED_REASON_KEY = "why";
    final public static String NEW_DATA_LOADED_REASON = "loaded";
    final public static String ENERGY_SPENT_REASON = "spent";
    final public static String ENERGY_AWARDED_REASON = "awarded";
    final public static String ENERGY_REGENERATED_REASON = "regenerated";
    final public static String ENERGY_RELOADED_REASON = "newData";
    final public static String LEVELED_UP_REASON = "lvlup";
    final public static String UPGRADE_PURCHASED_REASON = "upgraded";
    final public static String BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON = "multiplied";

    final public static String MAX_ENERGY_CHANGED_REASON_KEY = "reason";

    public final EnergyData energy;

    private final SaveGame saveGame;

    private int nextNotificationLevel;
    private Object scheduledNotification;

    private int maximumEnergy;
    private AmountMultiplier energyRegenerationMultiplier = new AmountMultiplier();
    private AmountMultiplier energyMaxMultiplier = new AmountMultiplier();

    /**
     * The starting regeneration rate is 5 per minute, about 0.083 energy per second; any later
     * multiplier change replaces it with a rate read from StoreData. The observer is registered by
     * the method name "levelChanged", so renaming that method stops level-up handling.
     */
    public EnergyManager(SaveGame saveGame) {
        this.saveGame = saveGame;
        float energyPerMinute = 5f;
        this.energy = saveGame.gameData.energy;
        this.energy.setEnergyRegenerationRate(energyPerMinute / 60f);
        recalculateMaxEnergy(ENERGY_RELOADED_REASON);
        NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged", "playerLevelChanged", saveGame.experienceManager);
    }

    /**
     * Piecewise curve: a logistic rise up to level 99, a shifted logistic up to 199, geometric
     * growth up to 999, and a flat 10000 beyond that. Level 1 gives exp(2.95) ≈ 19.1, then 2000 /
     * 20.1 ≈ 99.45, which rounds to a maximum of 100.
     */
    public static int getMaximumEnergyForLevel(int level) {
        float energy;
        if (level <= 99) {
            energy = (float) (2000.0 / (Math.exp(3.05 - 0.1 * level ) + 1.0 ) );
        } else if (level <= 199) {
            energy = (float) (2000.0 / (Math.exp(6.0 - 0.0312 * level ) + 1.0 ) ) + 1898.1f;
        } else if (level <= 999) {
            energy = (float) (3005.0 * Math.pow( 1.00150589809045, level - 200 ));
        } else {
            energy = 10000f;
        }
        // Rounds to the nearest multiple of 5: 99.45 × 0.2 = 19.89, which rounds to 20, and 20 × 5
        // = 100.
        return Math.round(energy * 0.20f) * 5;
    }

    /**
     * Called by NotificationCenter through the name registered in the constructor. The maximum is
     * recalculated before the award, so the top-up uses the new level's maximum.
     */
    @SuppressWarnings("unused")
    private void levelChanged(Notification note) {
        saveGame.checkThread();
        recalculateMaxEnergy(LEVELED_UP_REASON);
        awardEnergy(maximumEnergy);
    }

    /**
     * If the player has energy, use it and return true. Otherwise return false.
     */
    public boolean spendEnergy(int amount) {
        saveGame.checkThread();
        // Compares the rounded energy, so a stored 4.6 counts as 5 and can pay a cost of 5.
        if (getEnergy() >= amount) {
            adjustEnergy(-amount, ENERGY_SPENT_REASON);
            return true;
        }

        // On failure the stored energy is left unchanged.
        Analytics.logEvent("Energy Ran Out");
        return false;
    }

    /**
     * Adds amount to the player's energy.
     */
    public void awardEnergy(int amount) {
        saveGame.checkThread();
        adjustEnergy(amount, ENERGY_AWARDED_REASON);
    }


    /**
     * Shared by spending and awarding. After the change it reschedules, so the regeneration timer
     * aims at the next whole unit above the new value.
     */
    private void adjustEnergy(int amount, String reason) {
        saveGame.checkThread();
        energy.setEnergy(energy.getEnergy() + amount);
        NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, reason));
        rescheduleEnergyNotification(false);
    }

    public int getEnergy() {
        saveGame.checkThread();
        // Rounds to the nearest int, so 2.5 reads as 3.
        return Math.round(energy.getEnergy());
    }

    public int getMaximumEnergy() {
        saveGame.checkThread();
        return maximumEnergy;
    }

    /**
     * The bonus is kept as an inventory item count, so it is stored with the inventory, and
     * recalculateMaxEnergy adds it to the level maximum.
     */
    public void increaseMaxEnergy(int amount) {
        saveGame.checkThread();
        saveGame.inventory.awardInGame(BONUS_ENERGY_ITEM_ID, amount);
        recalculateMaxEnergy(UPGRADE_PURCHASED_REASON);
    }

    /**
     * Moves the item count to exactly energyBonus: only one of the two calls has a nonzero amount.
     * With an old count of 30 and a new bonus of 50, it awards 20 and spends 0.
     */
    public void setBonusMaxEnergy(int energyBonus) {
        saveGame.checkThread();
        int oldBonus = saveGame.inventory.get(BONUS_ENERGY_ITEM_ID);
        saveGame.inventory.awardInGame(BONUS_ENERGY_ITEM_ID, Math.max(energyBonus - oldBonus, 0));
        saveGame.inventory.spend(BONUS_ENERGY_ITEM_ID, Math.max(oldBonus - energyBonus, 0));
        recalculateMaxEnergy(UPGRADE_PURCHASED_REASON);
    }

    /**
     * Acts only on a real change, so a repeated value posts nothing. The reason is sent under the
     * "reason" key, not the "why" key used for energy changes.
     */
    private void setMaximumEnergy(int newMax, String why) {
        saveGame.checkThread();
        if (maximumEnergy != newMax) {
            maximumEnergy = newMax;
            energy.setMaxEnergy(maximumEnergy);
            Analytics.setVariable("possible_energy", maximumEnergy);
            NotificationCenter.getDefaultCenter().postNotification(MAX_ENERGY_CHANGED_NOTIFICATION, this,
                    Dictionary.dictionaryWithObjectsAndKeys(why, MAX_ENERGY_CHANGED_REASON_KEY));
            rescheduleEnergyNotification(false);
        }
    }

    /**
     * The multiplier object is the key; pass the same object to removeEnergyRegenerationMultiplier
     * to undo it.
     */
    public void addEnergyRegenerationMultiplier(Object multiplier, float amount) {
        saveGame.checkThread();
        energyRegenerationMultiplier.addMultiplier(multiplier, amount);
        recalculateEnergyRegenerationMultiplier();
    }

    public void removeEnergyRegenerationMultiplier(Object multiplier) {
        saveGame.checkThread();
        energyRegenerationMultiplier.removeMultiplier(multiplier);
        recalculateEnergyRegenerationMultiplier();
    }

    /**
     * Applies the multipliers to the per-minute base and divides by 60 for a per-second rate. If
     * getValue returns 10 for a base of 5, the rate is 10 / 60 ≈ 0.167 per second.
     */
    private void recalculateEnergyRegenerationMultiplier() {
        saveGame.checkThread();
        float baseEnergyRegenPerMinute = StoreData.getStoreData().getFloat("energyPerMinute", 5f);
        float energyRegenPerSecond = energyRegenerationMultiplier.getValue(baseEnergyRegenPerMinute) / 60f;
        energy.setEnergyRegenerationRate(energyRegenPerSecond);
        rescheduleEnergyNotification(false);
    }


    public void addEnergyMaxMultiplier(Object multiplier, float amount) {
        saveGame.checkThread();
        synchronized (energyMaxMultiplier) {
            energyMaxMultiplier.addMultiplier(multiplier, amount);
        }
        recalculateMaxEnergy(BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON);
    }

    public void removeEnergyMaxMultiplier(Object multiplier) {
        saveGame.checkThread();
        synchronized (energyMaxMultiplier) {
            energyMaxMultiplier.removeMultiplier(multiplier);
        }
        recalculateMaxEnergy(BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON);
    }

    private void recalculateMaxEnergy(String why) {
        saveGame.checkThread();
        int level = saveGame.experienceManager.getLevel();
        // Maximum = multipliers applied to (level curve + bonus item count), truncated to int.
        // Level 1 with 20 bonus items gives getValue(120).
        int maximumEnergyAtLevel = (int) energyMaxMultiplier.getValue((getMaximumEnergyForLevel(level)+ saveGame.inventory.get(BONUS_ENERGY_ITEM_ID)));
        setMaximumEnergy(maximumEnergyAtLevel, why);
    }

    /**
     * Result is in seconds, because the rate is per second. With a maximum of 100, energy of 90
     * and a rate of 5/60, it is 10 / 0.0833 ≈ 120 s. It is zero or negative when energy is full.
     */
    public float getTimeToFill() {
        saveGame.checkThread();
        return (maximumEnergy - getEnergy()) / energy.getEnergyRegenerationRate();


    }

    /**
     * Computes the current whole-unit level and schedules a timer for the next unit while energy
     * is below the maximum. A catch-up notification is needed if the level has reached the target
     * set last time. The new timer is scheduled before the old one is cancelled. The flag is true
     * only from the resume hook.
     */
    private void rescheduleEnergyNotification(boolean notifyimmediatelyForSkippedNotifications) {
        Object oldNotification = null;
        if (scheduledNotification != null) {
            oldNotification = scheduledNotification;
            scheduledNotification = null;
        }

        float value = energy.getEnergy();
        int notificationLevel = (int) (value);
        boolean needImmediateNotification = notificationLevel >= nextNotificationLevel;
        nextNotificationLevel = notificationLevel + 1;
        if (value < energy.getMaxEnergy()) {
            // Example: at a value of 7.4 with a rate of 5/60, the target is 8, 0.6 energy is left,
            // and the timer runs after 0.6 / 0.0833 ≈ 7.2 seconds.
            float nextNotifyValue = nextNotificationLevel;
            float energyLeft = nextNotifyValue - value;
            float timeLeft = energyLeft / energy.getEnergyRegenerationRate();
            // The runnable posts, clears its handle and reschedules, which makes a chain of one
            // step per unit; the chain stops when the maximum is reached.
            scheduledNotification = Director.runOnMainThread(new Runnable() {
                public void run() {
                    NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, EnergyManager.this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_REGENERATED_REASON));
                    scheduledNotification = null;
                    rescheduleEnergyNotification(false);
                }
            }, timeLeft);
        }
        if (oldNotification != null) {
            Director.cancelRunOnMainThread(oldNotification);
        }
        if (notifyimmediatelyForSkippedNotifications && needImmediateNotification) {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_REGENERATED_REASON));
        }
    }

    private Runnable runBeforeResume;

    /**
     * Registers timeUpdated by name and a resume hook that reschedules with a catch-up notice.
     */
    public void becomeCurrentGame() {
        NotificationCenter.getDefaultCenter().addObserver(this, "timeUpdated", "CSServerTimeReceivedNotification", null);
        runBeforeResume = new Runnable() {
            public void run() {
                rescheduleEnergyNotification(true);
            }
        };
        ConcreteApplication.getConcreteApplication().runBeforeResume(runBeforeResume);
    }

    public void resignCurrentGame() {
        ConcreteApplication.getConcreteApplication().removeRunnableListener(runBeforeResume);
        Director.cancelRunOnMainThread(scheduledNotification);
    }

    @SuppressWarnings("unused")
    void timeUpdated(Notification notification) {
        // Received server time can change timing, so listeners are told and the timer is rebuilt.
        NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_REGENERATED_REASON));
        rescheduleEnergyNotification(false);
    }
}
