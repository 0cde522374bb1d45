/*
 * Schedules device notifications from the save game while the app is paused and cancels them all
 * when it resumes. initializeLocalNotifications clears pending notifications and registers two
 * hooks: a before-pause hook that runs scheduleAlarms and a before-resume hook that cancels.
 * scheduleAlarms reads the opt-out preferences and save state, works out each delay in seconds and
 * hands it to scheduleAlarm, which builds and schedules a LocalNotification. AlarmType holds the
 * fixed notification kinds and also builds randomized come-back reminders from the player's
 * progress. launchedFromNotification reads back the source extra for analytics.
 */
package com.welronix.pbachallenge.util;

import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.util.Random;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocalNotificationsManager {
    /**
     * Intent extra written on every scheduled notification and read in launchedFromNotification to
     * tell which kind opened the app.
     */
    public static final String LOCAL_NOTIFICATION_SOURCE_KEY = "pba-source";

    /**
     * The initial cancel clears anything left from an earlier session; after that notifications
     * are pending only between a pause and the next resume.
     */
    public static void initializeLocalNotifications() {
        //check to see if we have any pending local notifications, if so cancel them
        cancelPendingAlarms();
        SaveManager.getInstance().runBeforePause(new RunnableWith1Parameter<SaveGame>() {
            @Override
            public void run(SaveGame saveGame) {
                scheduleAlarms(saveGame);
            }
        });

        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            @Override
            public void run() {
                cancelPendingAlarms();
            }
        });
    }

    /**
     * GOLD_PIN_DAILY_SPIN shares the "spin" source, so it is logged under the same event; a
     * missing extra gives null, which never equals the source.
     */
    public static void launchedFromNotification(Intent intent) {
        String source = intent.getStringExtra(LOCAL_NOTIFICATION_SOURCE_KEY);
        if(AlarmType.DAILY_SPIN.getSource().equals(source)) {
            Analytics.logEvent("Daily Spin Local Notification Launched App");
        }
    }
    
    /**
     * Any exception ends scheduling silently, so notifications scheduled before the failing step
     * stay pending while later ones are skipped.
     */
    private static void scheduleAlarms(SaveGame saveGame) {
        if(MainApplication.getMainApplication().isSuperclean()) {
            return;
        }
        
        try {
            if(saveGame == null){
                Asserts.CSAssert(false, "Unable to schedule alarms because no save game is available");
                return;
            }

            // A stored true means the player turned that kind off; the spinner setting also
            // governs the money tree notification.
            boolean shouldScheduleEnergyAlarm = !Preferences.getSharedPreferences().getBoolean("notificationsEnergy");
            boolean shouldScheduleBombAlarm = !Preferences.getSharedPreferences().getBoolean("notificationsBomb");
            boolean shouldScheduleSpinAlarms = !Preferences.getSharedPreferences().getBoolean("notificationsSpinner");
            boolean shouldCollectMoneyTree = shouldScheduleSpinAlarms && saveGame.moneyTreeManager.HasActiveTree();
            
            if(shouldCollectMoneyTree) {
                // Targets 18:55:05 tomorrow; if it is now 20:00, the gap is 14400 + 68105 = 82505
                // seconds.
                Date date = TimeUtils.timeOfDayForDaysAfterDate(TimeUtils.currentDate(), 1, 18, 55, 5);
                long extendsTime = date.getTime();
                // The gap in milliseconds, divided down to the seconds scheduleAlarm expects.
                long delta = (extendsTime - TimeUtils.currentTime()) / 1000;
                scheduleAlarm(delta, AlarmType.MONEY_TREE);
            }

            if(shouldScheduleEnergyAlarm || shouldScheduleBombAlarm) {
                // Come-back reminders go out 2, 5 and 7 days after pausing (172800, 432000 and
                // 604800 seconds) when either the energy or the bomb setting is on.
                AlarmType[] comeBackAlarms = AlarmType.generateAlarms(saveGame, 3);
                scheduleAlarm(2*24*60*60, comeBackAlarms[0]);
                scheduleAlarm(5*24*60*60, comeBackAlarms[1]);
                scheduleAlarm(7*24*60*60, comeBackAlarms[2]);
            }

            // A zero time to fill means energy is already full, so nothing is scheduled; the value
            // is passed on directly as seconds.
            if(saveGame.energy.getTimeToFill() > 0 && shouldScheduleEnergyAlarm) {
                scheduleAlarm(saveGame.energy.getTimeToFill(), AlarmType.ENERGY);
            }

            SpecialBall bombBall = BowlingBall.getBombBall();
            // Skipped when the bomb ball is not owned or already charged.
            if (bombBall.owned(saveGame) && !bombBall.isCharged(saveGame) && shouldScheduleBombAlarm) {
                scheduleAlarm(bombBall.getTimeToCharge(saveGame), AlarmType.BOMB_BALL);
            }

            if(shouldScheduleSpinAlarms) {
                // A negative result means no spin notification is wanted.
                int daysUntilNotification = saveGame.dailySpin.whenToScheduleNotification();

                if (daysUntilNotification >= 0) {
                    //notify at 7 PM on the day the spin becomes available
                    Date date = TimeUtils.timeOfDayForDaysAfterDate(TimeUtils.currentDate(), daysUntilNotification, 19, 0, 0);
                    long spinTime = date.getTime();
                    // Day 0 uses today's gold pin status; any later day uses tomorrow's, which
                    // picks between two notification IDs, 200 and 201.
                    boolean isGoldPinDay = daysUntilNotification == 0 ? saveGame.dailySpin.isGoldPinDay() : saveGame.dailySpin.isTomorrowGoldPinDay();
                    AlarmType alarmType = isGoldPinDay ? AlarmType.GOLD_PIN_DAILY_SPIN : AlarmType.DAILY_SPIN;
                    // In seconds, as the money tree gap.
                    long delta = (spinTime - TimeUtils.currentTime()) / 1000;
                    scheduleAlarm(delta, alarmType);
                }
            }
        } catch (Exception e) {
            //just don't schedule the alarms if it failed
        }
    }

    /**
     * timeToAlarm is in seconds; it is scaled to milliseconds before the cast to long. Each type
     * reuses its own notification ID, so the three come-back reminders (IDs 2 to 4) stay apart
     * from energy (0), bomb (1) and the spin and money tree kinds (200 to 202).
     */
    private static void scheduleAlarm(float timeToAlarm, AlarmType type) {
        LocalNotification ln = new LocalNotification(type.getNotificationID());
        ln.setSmallIcon("ic_stat_notify_app");
        ln.setLargeIconName("ic_stat_notify_app");
        ln.setBody(type.getInfo());
        ln.setTitle(type.getTitle());
        ln.setFireDate(new Date(System.currentTimeMillis() + (long)(1000 * timeToAlarm)));
        ln.setStringExtra(LOCAL_NOTIFICATION_SOURCE_KEY, type.getSource());
        ln.schedule();
    }

    private static void cancelPendingAlarms() {
        //cancel any pending alarms
        LocalNotification.cancelAll();
    }
    
    /**
     * Fixed instances cover the energy, bomb, spin and money tree notifications; generateAlarms
     * creates new instances for come-back reminders.
     */
    public static class AlarmType {
        public static final AlarmType ENERGY = new AlarmType("energy", "Energy fully charged!", "Are you ready to bowl?", 0);
        public static final AlarmType BOMB_BALL = new AlarmType("bomb", "Bomb Ball fully charged!", "Bowl with it now!", 1);

        /**
         * Indexed by alarm position modulo four after shuffling, so each come-back reminder in one
         * batch gets a different title when there are four or fewer.
         */
        private static final String[] TITLES = {
                "You've got strikes to roll!",
                "Get back in the action!",
                "Let's bowl!",
                "The pins miss you!",
        };

        /**
         * Row chosen by alarm position modulo three: the 2-day reminder draws from row 0, the
         * 5-day from row 1, the 7-day from row 2.
         */
        private static final String[][] MESSAGES = {
            {
                "The best time for bowling is...right now!",
                "Those pins aren't gonna knock themselves down!",
            },
            {
                "Come back and show the pins who's the boss!",
                "You've got full energy and a bomb ball waiting.",
                "Some PBA scouts have been asking about you...",
            },
            {
                "We haven't seen you much around the lanes. :(",
                "There's an empty lane with your name on it!",
                "Absence makes a bowling arm softer. Let's bowl!",
                "Come back and give the pros a challenge!",
            },
        };
        private static final String LEVEL_UP_SOON_MESSAGE = "Just a few more games before you level up...";
        public static final AlarmType DAILY_SPIN = new AlarmType("spin", "Daily spin available!", "Spin it now!", 200);
        public static final AlarmType GOLD_PIN_DAILY_SPIN = new AlarmType("spin", "You've made it to a Gold Pin Spin Day!", "Spin it now!", 201);
        public static final AlarmType MONEY_TREE = new AlarmType("moneyTree", "Your Money Tree has delivered pins!", "Collect them now!", 202);

        private String source;
        private String title;
        private String info;
        private int notificationID;

        /**
         * Arrays.asList is backed by TITLES, so the shuffle reorders the shared array itself and
         * the order carries over between calls. For each alarm, only index 0 can get the level-up
         * message (a one-in-three roll plus closeToLeveling); otherwise a coin flip may pick the
         * come-back-to-finish message, tried at most once per batch even when it returns null;
         * anything still unset falls back to a random MESSAGES entry.
         */
        public static AlarmType[] generateAlarms(SaveGame saveGame, int alarmsCount) {
            List<String> titles = Arrays.asList(TITLES);
            Collections.shuffle(titles);

            AlarmType[] ret = new AlarmType[alarmsCount];
            boolean usedComeBackToFinish = false;
            for(int i = 0; i < alarmsCount; i++) {
                String message = null;
                if(i == 0) {
                    if(Random.sharedRandom.nextInt(3) == 1 && closeToLeveling(saveGame)) {
                        message = LEVEL_UP_SOON_MESSAGE;
                    }

                }
                if(message == null && !usedComeBackToFinish && Random.sharedRandom.nextBoolean()) {
                    usedComeBackToFinish = true;
                    message = getComeBackToFinishMessage(saveGame);
                }
                if(message == null) {
                    String[] possibleMessages = MESSAGES[i % MESSAGES.length];
                    message = possibleMessages[Random.sharedRandom.nextInt(possibleMessages.length)];
                }
                // Source "comeback_0" and ID 2 for the first reminder, "comeback_1" and ID 3 for
                // the second, and so on.
                ret[i] = new AlarmType("comeback_" + i, titles.get(i % TITLES.length), message, i + 2);
            }
            return ret;
        }

        /**
         * Priority: the current tournament unless its circuit is LIMITED (then null); otherwise an
         * unfinished game with a computer opponent; otherwise the first non-LIMITED circuit not
         * fully completed; otherwise a completed tournament without gold stars; null if none
         * apply.
         */
        private static String getComeBackToFinishMessage(SaveGame saveGame) {
            String message = null;
            GameState gameState = saveGame.gameStates.getCurrentState();
            Tournament tournament = gameState.getTournament();
            if (tournament != null) {
                Circuit circuit = Circuit.getCircuitContainingTournament(tournament);
                if (circuit.getType() != Circuit.CircuitType.LIMITED) {
                    message = "Come back and finish " + tournament.getName() + "!";
                }
            } else {
                Game currentGame = gameState.getCurrentGameContext().game();
                if (!currentGame.isGameOver()) {
                    ComputerPlayer cp = currentGame.getComputerPlayer();
                    if (cp != null) return "Come back and finish your game against " + cp.getName() + "!";
                }
                Tournament replay = null;
                int circuits = Circuit.getCircuitCount();
                for (int k = 0; k < circuits; k++) {
                    Circuit circuit = Circuit.getCircuit(k);
                    if (circuit.getType() != Circuit.CircuitType.LIMITED) {
                        int tournaments = circuit.getTournamentCount();
                        int numCompleted = 0;
                        for (int j = 0; j < tournaments; j++) {
                            Tournament t = circuit.getTournament(j);
                            // A tournament counts as completed when its best place is below
                            // opponents plus two; with 7 opponents, a best place of 8 counts but 9
                            // does not.
                            if (t.getBestPlace(saveGame) < t.getNumberOfOpponents() + 2) {
                                numCompleted++;
                                // Keeps the first completed non-gold tournament; it is only used
                                // when every non-LIMITED circuit is fully completed, since the
                                // returns below exit first.
                                if (replay == null && t.getStarState(saveGame) != StarState.GOLD) {
                                    replay = t;
                                }
                            }
                        }
                        if (numCompleted == 0) return "Come back and start the " + circuit.getName() + " circuit!";
                        if (numCompleted < circuit.getTournamentCount()) return "Come back and finish the " + circuit.getName() + " circuit!";
                    }
                }
                if (replay != null) message = "Replay " + replay.getName() + " to go for the Gold!";
            }
            return message;
        }

        /**
         * Level 9999 never counts as close. Integer percentage of the level's span still
         * remaining: with a 1000-point span, 59 remaining gives 5900/1000 = 5, true; 60 gives 6,
         * false.
         */
        private static boolean closeToLeveling(SaveGame saveGame) {
            int currentLevel = saveGame.experienceManager.getLevel();
            if (currentLevel == 9999) return false;
            long levelExp = ExperienceManager.getBaseLevelExperience(currentLevel);
            long nextLevelDelta = ExperienceManager.getExperienceToNextLevel(currentLevel);
            long nextLevelExp = levelExp + nextLevelDelta;
            long expRemaining = nextLevelExp - saveGame.experienceManager.getExperience();
            return 100 * expRemaining / nextLevelDelta <= 5;
        }

        /**
         * Private, so instances come only from the constants above and from generateAlarms.
         */
        private AlarmType(String source, String title, String info, int notificationID) {
            this.source = source;
            this.title = title;
            this.info = info;
            this.notificationID = notificationID;
        }

        public int getNotificationID() {
            return notificationID;
        }

        public String getSource() {
            return source;
        }

        public String getTitle() {
            return title;
        }

        public String getInfo() {
            return info;
        }
    }
}
