/*
 * Tracks the player's maximum energy and regeneration rate and relays energy changes as its own
 * notifications. Setup is split in two: initializeWithData computes the maximum and the
 * regeneration interval and keeps the ChangeTracker. ballsLoaded later builds the EnergySaver from
 * those values, so it must follow initializeWithData and otherwise does nothing. After that, store
 * data changes and reloads feed recalculateMaxEnergy and recalculateEnergyRegenerationMultiplier,
 * which push new values into the EnergySaver once it exists. saveData writes back only the bonus
 * maximum; the EnergySaver reads the tracker itself.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.EnergySaver;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

@Deprecated
public class EnergyManager {
    @Deprecated
    public static final String BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON = "multiplied";
    @Deprecated
    public static final String ENERGY_AWARDED_REASON = "awarded";
    @Deprecated
    public static final String ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerEnergyChanged";
    @Deprecated
    public static final String ENERGY_CHANGED_REASON_KEY = "why";
    @Deprecated
    public static final String ENERGY_REGENERATED_REASON = "regenerated";
    @Deprecated
    public static final String ENERGY_RELOADED_REASON = "newData";
    @Deprecated
    public static final String ENERGY_SPENT_REASON = "spent";
    @Deprecated
    public static final String LEVELED_UP_REASON = "lvlup";
    @Deprecated
    public static final String MAX_ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerMaxEnergyChanged";
    @Deprecated
    public static final String MAX_ENERGY_CHANGED_REASON_KEY = "reason";
    @Deprecated
    public static final String NEW_DATA_LOADED_REASON = "loaded";
    @Deprecated
    public static final String UPGRADE_PURCHASED_REASON = "upgraded";

    /**
     * Overwritten from store data on every regeneration recalculation; 5 only holds until the
     * first one.
     */
    private static float BASE_ENERGY_REGEN_PER_MINUTE = 5;
    /**
     * Both multipliers also serve as locks around their own getValue calls.
     */
    private static AmountMultiplier energyMaxMultiplier = new AmountMultiplier();

    private static AmountMultiplier energyRegenerationMultiplier = new AmountMultiplier();
    private static int bonusMaxEnergy;
    private static EnergySaver energy;
    private static int maximumEnergy;
    private static float energyRegenInterval;
    private static Object energyChangedNotificationRegistrationReceipt;
    private static Object levelChangedNotificationRegistrationReceipt;
    private static Object storeDataChangedNotificationRegistrationReceipt;
    private static ChangeTracker initialLoadChangeTracker;

    @Deprecated
    public static void initializeWithData(ChangeTracker data) {
        bonusMaxEnergy = data.getInt("bonus", 0);
        // energy is still null here, so this only sets maximumEnergy, reports it to Analytics and
        // posts the max-changed notification.
        recalculateMaxEnergy(NEW_DATA_LOADED_REASON);

        storeDataChangedNotificationRegistrationReceipt = NotificationCenter.getDefaultCenter().addObserver("StoreDataChanged", null, new NotificationCenter.NotificationRunnable() {
            @Override
            public void run(Notification note) {
                recalculateEnergyRegenerationMultiplier();
                recalculateMaxEnergy(NEW_DATA_LOADED_REASON);
            }
        });

        // Sets energyRegenInterval, which ballsLoaded passes to the EnergySaver constructor along
        // with maximumEnergy.
        recalculateEnergyRegenerationMultiplier();

        if(data.containsKey("energyChanges")) {
            data.removeValue("energyChanges");
        }

        // The energy saver is created later, once balls are loaded
        initialLoadChangeTracker = data;
    }

    @Deprecated
    public static void ballsLoaded() {
        // The tracker is cleared at the end, so a second call before another initializeWithData
        // does nothing and adds no second observer.
        if(initialLoadChangeTracker != null) {
            energy = new EnergySaver(initialLoadChangeTracker, "energySaver", maximumEnergy, energyRegenInterval);
            energy.setPeriodicNotificationInterval(1);
            energyChangedNotificationRegistrationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBAEnergySaverEnergyChanged", energy, new NotificationCenter.NotificationRunnable() {
                @Override
                public void run(Notification note) {
                    String originalReason = (String)note.getUserInfo().get("why");
                    String myReason;
                    // EnergySaver reasons are mapped onto this class's reason strings: 'set'
                    // becomes 'spent', 'timeChanged' becomes 'regenerated', and anything else
                    // passes through unchanged. The repost has a null sender, so observers match
                    // on the name alone.
                    if(originalReason.equals("set")) {
                        myReason = ENERGY_SPENT_REASON;
                    } else if(originalReason.equals("timeChanged")) {
                        myReason = ENERGY_REGENERATED_REASON;
                    } else {
                        myReason = originalReason;
                    }
                    NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, null, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, myReason));
                }
            });
            initialLoadChangeTracker = null;
        }
    }

    @Deprecated
    public static void reinitializeWithData(ChangeTracker data) {
        // Unlike initializeWithData, no default is given for 'bonus'. energy is used directly, so
        // ballsLoaded must already have run.
        bonusMaxEnergy = data.getInt("bonus");
        energy.reloadData(data);
        recalculateMaxEnergy(NEW_DATA_LOADED_REASON);
        recalculateEnergyRegenerationMultiplier();
    }

    @Deprecated
    public static void saveData(ChangeTracker data) {
        data.putIntAsIncrement("bonus", bonusMaxEnergy);
    }

    private static void setMaximumEnergy(int newMax, String why) {
        // Equal values post nothing, so recalculations with unchanged inputs stay silent.
        if(maximumEnergy != newMax) {
            maximumEnergy = newMax;
            if(energy != null) {
                // Loaded data uses the two-argument setMaxValue with true; every other reason uses
                // the one-argument form.
                if (NEW_DATA_LOADED_REASON.equals(why)) {
                    energy.setMaxValue(newMax, true);
                } else {
                    energy.setMaxValue(newMax);
                }
            }
            Analytics.setVariable("possible_energy", maximumEnergy);
            NotificationCenter.getDefaultCenter().postNotification(MAX_ENERGY_CHANGED_NOTIFICATION, null, Dictionary.dictionaryWithObjectsAndKeys(why, MAX_ENERGY_CHANGED_REASON_KEY));
        }
    }

    private static void recalculateEnergyRegenerationMultiplier() {
        StoreData storeData = StoreData.getStoreData();
        EnergyManager.BASE_ENERGY_REGEN_PER_MINUTE = storeData.getFloat("energyPerMinute", 5);
        synchronized (EnergyManager.energyRegenerationMultiplier) {
            // The multiplied per-minute rate divides 60: a rate of 5 gives 60 / 5 = 12.0, the
            // interval then passed on as the charge rate.
            EnergyManager.energyRegenInterval = 60.0F / EnergyManager.energyRegenerationMultiplier.getValue(EnergyManager.BASE_ENERGY_REGEN_PER_MINUTE);
        }

        if(EnergyManager.energy != null) {
            EnergyManager.energy.setChargeRate(EnergyManager.energyRegenInterval);
        }

    }

    private static void recalculateMaxEnergy(String why) {
        HumanPlayer player = HumanPlayer.getSharedHumanPlayer();
        int level = ExperienceManager.getLevelForExperience(player.getExperience());

        int maxEnergyFromLevel;
        synchronized(EnergyManager.energyMaxMultiplier) {
            // The level maximum plus bonus goes through the multiplier and the float result is
            // truncated by the cast. For example, a level maximum of 50 with a bonus of 10 passes
            // in 60, and a returned 90.7 would become 90.
            maxEnergyFromLevel = (int)EnergyManager.energyMaxMultiplier.getValue(com.welronix.pbachallenge.userdata.EnergyManager.getMaximumEnergyForLevel(level) + bonusMaxEnergy);
        }
        setMaximumEnergy(maxEnergyFromLevel, why);
    }

    @Deprecated
    public static int getBonusMaxEnergy() {
        return bonusMaxEnergy;
    }
}
