/*
 * Builds integer expression trees from property-list dictionaries and evaluates them against the
 * current bowling game, tournament, saved progress, clock and device. parseExpression reads a
 * dictionary's "type" key, or a plain name or number, and returns an Expression node. Binary and
 * unary nodes own child nodes, and leaves read from a Context that carries the game context, the
 * save game and an optional info dictionary. True and false are always 1 and 0, so comparisons and
 * logic mix freely with arithmetic. Counter subclasses walk every roll of one game or of each
 * tournament game, and keep streak and distinct-ball state in instance fields between the begin,
 * partial and finish steps.
 */
package com.welronix.pbachallenge.game;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.Bracket;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Evaluates expressions specified in PropertyLists.
*/
public class ExpressionEvaluation {
    /**
     * Creates a new US-locale Gregorian calendar on each call and sets it to TimeUtils' best-guess
     * timestamp, so every date variable reads the same time source. The locale only changes
     * week-numbering rules, not the DAY_OF_WEEK or MONTH values read below.
     */
    static private GregorianCalendar getCalendarForNow() {
        GregorianCalendar now = new GregorianCalendar(Locale.US);
        now.setTimeInMillis(TimeUtils.bestGuessCurrentTimestamp());
        return now;
    }
    
    /**
     * Every node of a parsed tree implements this, returning a plain int; conditions return 1 for
     * true and 0 for false, so a comparison's result can be added or multiplied like any number.
     */
    static public interface Expression {
        public int evaluate(Context context);
    }

    /**
     * A single Context is passed unchanged down the whole tree. Which fields must be non-null
     * depends on the nodes: game and tournament variables dereference context, progress variables
     * dereference saveGame.
     */
    static public class Context {
        public GameContext context;
        public SaveGame saveGame;
        /**
         * Counter.countBall creates this dictionary when it is null and writes "ball" into it
         * before running a where clause, and MOON_ILLUMINATION reads "min", "max" and "asPhase"
         * from it, so the caller's object can change during evaluation.
         */
        public Dictionary info;	// optional miscellaneous info
    }


    /**
     * Leaf for literal numbers, and for strings that name no variable; it ignores the context
     * entirely.
     */
    static public class ConstantExpression implements Expression {
        protected int value;
        public ConstantExpression(int value) { this.value = value; }

        public int evaluate(Context context) {
            return value;
        }
    }

    /**
     * Leaf that forwards to one Variable constant; each constant computes its own value from the
     * context, the save game, the application or the clock.
     */
    static public class VariableExpression implements Expression {
        public enum Variable {
            /**
             * Experience still needed to reach the base experience of the next level, e.g. 1200
             * experience at level 3 with level 4 starting at 1500 gives 300.
             */
            XP_TO_NEXT_LEVEL {
                public int evaluate(Context context) {
                    long currentExperience = context.saveGame.experienceManager.getExperience();
                    int level = ExperienceManager.getLevelForExperience(currentExperience);
                    // At level 9999 and above no next level is looked up and the answer is
                    // Integer.MAX_VALUE, so a "less than" test against it is never true.
                    if (level < 9999) {
                        long levelExperience = ExperienceManager.getBaseLevelExperience(level + 1);
                        // The long difference is narrowed to int; results beyond the int range
                        // would wrap.
                        return (int) (levelExperience - currentExperience);
                    }
                    return Integer.MAX_VALUE;
                }
            },

            /**
             * Experience earned since the start of the current level, e.g. 1200 experience with
             * the level's base at 1000 gives 200.
             */
            XP_IN_LEVEL {
                public int evaluate(Context context) {
                    long currentExperience = context.saveGame.experienceManager.getExperience();
                    int level = ExperienceManager.getLevelForExperience(currentExperience);
                    return (int) (currentExperience - ExperienceManager.getBaseLevelExperience(level));
                }
            },

            /**
             * Fifteen scaled by the save game's experience multiplier and truncated, so a
             * multiplier of 1.5 gives 22, not 22.5.
             */
            STRIKE_XP_BONUS {
                public int evaluate(Context context) {
                    return (int) (15.0F * context.saveGame.experienceManager.getExperienceMultiplier());
                }
            },

            ENERGY {
                public int evaluate(Context context) {
                    return context.saveGame.energy.getEnergy();
                }
            },

            /**
             * Frames are zero-based throughout this code, so frame 9 is the tenth and last frame
             * and this is the full running score of the current game.
             */
            GAME_SCORE {
                public int evaluate(Context context) {
                    return context.context.gameData().getScores().getScoreThroughFrame(9);
                }
            },

            /**
             * Combines the tournament's recorded score for the player stored as "human" with the
             * running score of a game still in progress, giving a live total; once the game is
             * over only the recorded score is used.
             */
            TOURNAMENT_SCORE {
                public int evaluate(Context context) {
                    TournamentResult result = context.context.tournamentResult();
                    int humanIndex = result.getPlayerIndex("human");
                    int score = result.getScoreForPlayer(humanIndex);
                    // Skipped when the game is over so the running score is added only while the
                    // game is still being bowled.
                    if (!context.context.game().isGameOver()) {
                        score += context.context.game().getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()).getScoreThroughFrame(9);
                    }
                    return score;
                }
            },

            /**
             * 1 while the current game reports it is over, otherwise 0.
             */
            GAME_OVER {
                public int evaluate(Context context) { return context.context.game().isGameOver() ? 1 : 0; }
            },

            TOURNAMENT_OVER {
                // 1 only when the number of rounds played has reached the tournament's total round
                // count.
                public int evaluate(Context context) { return context.context.tournamentResult().getRoundsPlayed() == context.context.tournamentResult().getTotalRounds() ? 1 : 0; }
            },

            /**
             * The human's place as reported by the TournamentResult, looked up through the "human"
             * player index.
             */
            PLACE {
                public int evaluate(Context context) {
                    TournamentResult result = context.context.tournamentResult();
                    int humanIndex = result.getPlayerIndex("human");
                    return result.getPlaceForPlayer(humanIndex);
                }
            },

            /**
             * Returns 0 with no game context, while the game is unfinished, or with fewer than two
             * players. The human wins with a score at least the opponent's, and a tie counts only
             * when a computer player exists: 180 to 180 against the computer gives 1, the same tie
             * against a non-computer opponent gives 0, and 170 to 180 gives 0.
             */
            WON {
                public int evaluate(Context context) {
                    if (context.context == null)
                        return 0;
                    Game game = context.context.game();
                    if (!game.isGameOver() || game.getPlayerCount() < 2)
                        return 0;
                    int opponentScore = game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
                    int playerScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
                    boolean isComputer = game.getComputerPlayer() != null;
                    return (opponentScore <= playerScore && (isComputer || opponentScore != playerScore)) ? 1 : 0;
                }
            },

            /**
             * Unlike WON this does not wait for the game to end and has no tie rule, so an equal
             * running score counts as winning; it also expects a game context to be present.
             */
            WINNING {
                public int evaluate(Context context) {
                    Game game = context.context.game();
                    if (game.getPlayerCount() < 2)
                        return 0;
                    int opponentScore = game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
                    int playerScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
                    return (opponentScore <= playerScore ? 1 : 0);
                }
            },

            PLAYER_COUNT {
                public int evaluate(Context context) { return context.context.game().getPlayerCount(); }
            },

            MULTIPLAYER_WINS_TODAY {
                // Adds this game's WON result to the wins stored in the save game, so a finished
                // winning game contributes one more on top of the stored count.
                public int evaluate(Context context) { return context.saveGame.multiplayer.getWinsToday() + WON.evaluate(context); }
            },

            OPPONENT_INVITED {
                // 1 when the remote player in the current game reports that it was invited.
                public int evaluate(Context context) { return context.context.game().getRemotePlayer().wasInvited() ? 1 : 0; }
            },

            FRAME {
                // The human's current frame from the game's Scores, or 0 when there is no game
                // context.
                public int evaluate(Context context) { return context.context == null ? 0 : context.context.game().getScoresForPlayer(context.context.game().getHumanPlayer()).getFrame(); }
            },

            TOTAL_MULTIPLAYER_SCORE {
                public int evaluate(Context context) { return context.saveGame.gameData.stats.getMultiplayerLeaderboardScore(); }
            },

            /**
             * Percentage of career tournaments completed at GOLD. Multiplying by 100 before the
             * integer division keeps the fraction, e.g. 7 of 20 gives 700 / 20 = 35, where
             * dividing first would give 0.
             */
            CAREER_PROGRESS {
                public int evaluate(Context context) {
                    return 100 * Tournament.getTournamentCompletedCount(context.saveGame, StarState.GOLD, Circuit.CircuitType.CAREER)
                            / Tournament.getTournamentCount(Circuit.CircuitType.CAREER);
                }
            },

            BATTERY_CHARGE {
                public int evaluate(Context context) {
                    ConcreteApplication app = ConcreteApplication.getConcreteApplication();
                    // Registering a null receiver for the sticky battery-changed broadcast returns
                    // the last such intent without keeping any registration on Android.
                    Intent batteryStatus = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

                    // Missing extras default to 0, and a zero or negative level or scale is
                    // reported as a full 100 rather than dividing by zero.
                    if (scale <= 0 || level <= 0) {
                        return 100;
                    }

                    // Level over scale as a percentage, truncated; 45 of 50 gives 90.
                    float batteryPct = level / (float)scale * 100;
                    return (int) batteryPct;
                }
            },

            BUILD_NUMBER {
                public int evaluate(Context context) { return ConcreteApplication.getConcreteApplication().getBuildNumberInt(); }
            },

            FIRST_BUILD_NUMBER {
                // First build number stored in the save game's mergeable data.
                public int evaluate(Context context) { return context.saveGame.mergeableData.firstBuildNumber; }
            },

            VERSION_NUMBER {
                // Cached in the enum constant itself, so the version name is parsed once and
                // shared by every evaluation for the life of the process; -1 marks "not parsed
                // yet".
                private int parsedVersionNumber = -1;
                public int evaluate(Context context) {
                    if (parsedVersionNumber == -1) {
                        String versionName = ConcreteApplication.getConcreteApplication().getVersionName();
                        // Packs up to three dot-separated parts into two decimal digits each:
                        // "2.5.13" gives (2 * 100 + 5) * 100 + 13 = 20513. Non-numeric parts count
                        // as 0, and a part above 99 spills into the next higher pair.
                        String[] nums = versionName.split("\\.");
                        int count = Math.min(3, nums.length);
                        int versionNumber = 0;
                        for (int i = 0; i < count; i++) {
                            int value = PropertyListFetcher.convertToInt(nums[i], 0);
                            versionNumber = versionNumber * 100 + value;
                        }
                        // Pads versions with fewer than three parts so they compare on the same
                        // scale: "2.5" gives 205, then 20500.
                        for (int i = count; i < 3; i++) {
                            versionNumber *= 100;
                        }
                        parsedVersionNumber = versionNumber;
                    }
                    return parsedVersionNumber;
                }
            },

            BUILD_TYPE {
                // Each of the three recognised stores gets its own single bit, giving 4, 2 or 1,
                // while any other store yields 3.
                public int evaluate(Context context) {
                    int mask;
                    switch (MainApplication.getMainApplication().getStore()) {
                        case FUHU:
                            mask = 1 << 2;
                            break;
                        case AMAZON:
                            mask = 1 << 1;
                            break;
                        case GOOGLE:
                            mask = 1 << 0;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    return mask;
                }
            },
            
            MOON_ILLUMINATION {
                // Range and mode come from context.info when it exists, otherwise the defaults 0,
                // 100 and phase-off are used; the arithmetic is shared with the MoonIllumination
                // expression.
                public int evaluate(Context context) {
                    int min = 0;
                    int max = 100;
                    boolean asPhase = false;
                    if (context.info != null) {
                        min = context.info.getInt("min", 0);
                        max = context.info.getInt("max", 100);
                        asPhase = context.info.getBoolean("asPhase", false);
                    }
                    
                    return moonIlluminationLevel(min, max, asPhase);
                }
            },
            
            LEVEL {
                // The current level as the experience manager reports it.
                public int evaluate(Context context) {return context.saveGame.experienceManager.getLevel(); }
            },

            TICKETS {
                // "tickets" reads the basic currency balance and "pins" below reads the premium
                // balance, so the property-list names differ from the currency field names.
                public int evaluate(Context context) { return context.saveGame.currency.basic.getBalance(); }
            },

            PINS {
                public int evaluate(Context context) { return context.saveGame.currency.premium.getBalance(); }
            },
            
            TIME_INTERVAL_SINCE_1970 {
                // Milliseconds from the best-guess timestamp divided by 1000 and narrowed to int,
                // giving whole seconds since the epoch.
                public int evaluate(Context context) { return (int)(TimeUtils.bestGuessCurrentTimestamp()/1000); }
            },
            
            DAY_OF_MONTH {
                public int evaluate(Context context) { return getCalendarForNow().get(Calendar.DAY_OF_MONTH); }
            },
            
            DAY_OF_WEEK {
                public int evaluate(Context context) { return getCalendarForNow().get(Calendar.DAY_OF_WEEK); }    // 1-7 one based: 1 is Sunday
            },
            
            MONTH {
                // Calendar.MONTH is zero-based, so one is added to give 1 for January through 12
                // for December.
                public int evaluate(Context context) { return getCalendarForNow().get(Calendar.MONTH) + 1; }
            },
            
            YEAR {
                public int evaluate(Context context) { return getCalendarForNow().get(Calendar.YEAR); }
            },
            
            HAS_SERVER_TIME {
                // 1 when TimeUtils holds a time from the server, 0 otherwise; moon values fall
                // back to fixed results without it.
                public int evaluate(Context context) { return TimeUtils.hasServerTime() ? 1 : 0; }
            },
            
            GAME_TYPE {
                // Uses the enum ordinal, so reordering the Game.GameType constants changes the
                // numbers that stored expressions compare against.
                public int evaluate(Context context) { return context.context.game().getGameType().ordinal(); }
                
            },

            MADE_IAP {
                // 1 when the save game records an in-app purchase.
                public int evaluate(Context context) { return context.saveGame.mergeableData.getMadeInAppPurchase() ? 1 : 0; }
            },
            
            BALL_WEIGHT {
                // Reads the ball that Counter.countBall stores under "info"/"ball" before running
                // a where clause, and returns 0 with no context, no info or no ball.
                public int evaluate(Context context) {
                    if (context == null || context.info == null)
                        return 0;
                    
                    // The cast expects a BowlingBall under "ball"; any other stored type throws
                    // ClassCastException.
                    BowlingBall ball = (BowlingBall)context.info.get("ball");
                    if (ball == null)
                        return 0;
                    
                    // The ball's mass in kilograms converted to pounds and rounded, so a 6.8 kg
                    // ball reads as 15.
                    return (int)Math.round(Units.kgToPounds(ball.getMass()));
                }
            };

            public abstract int evaluate(Context context);

            /**
             * Maps case-sensitive property-list names, in mixed styles such as "xp2level",
             * "moonIllumination" and "ball.weight", to constants. A constant with no entry here
             * cannot be reached from a property list.
             */
            public static Variable stringToVariable(String variable) {
                if ("energy".equals(variable))
                    return ENERGY;
                if ("strikebonusxp".equals(variable))
                    return STRIKE_XP_BONUS;
                if ("xp2level".equals(variable))
                    return XP_TO_NEXT_LEVEL;
                if ("xpinlevel".equals(variable))
                    return XP_IN_LEVEL;
                if ("gamescore".equals(variable))
                    return GAME_SCORE;
                if ("tournamentscore".equals(variable))
                    return TOURNAMENT_SCORE;
                if ("gameover".equals(variable))
                    return GAME_OVER;
                if ("tournamentover".equals(variable))
                    return TOURNAMENT_OVER;
                if ("place".equals(variable))
                    return PLACE;
                if ("won".equals(variable))
                    return WON;
                if ("winning".equals(variable))
                    return WINNING;
                if ("playercount".equals(variable))
                    return PLAYER_COUNT;
                if ("multiplayerwinstoday".equals(variable))
                    return MULTIPLAYER_WINS_TODAY;
                if ("opponentinvited".equals(variable))
                    return OPPONENT_INVITED;
                if ("frame".equals(variable))
                    return FRAME;
                if ("multiplayerscore".equals(variable))
                    return TOTAL_MULTIPLAYER_SCORE;
                if ("careerprogress".equals(variable))
                    return CAREER_PROGRESS;
                if ("batterycharge".equals(variable))
                    return BATTERY_CHARGE;
                if ("buildnumber".equals(variable))
                    return BUILD_NUMBER;
                if ("firstbuildnumber".equals(variable))
                    return FIRST_BUILD_NUMBER;
                if ("versionnumber".equals(variable))
                    return VERSION_NUMBER;
                if ("buildtype".equals(variable))
                    return BUILD_TYPE;
                if ("moonIllumination".equals(variable))
                    return MOON_ILLUMINATION;
                if ("level".equals(variable))
                    return LEVEL;
                if ("tickets".equals(variable))
                    return TICKETS;
                if ("pins".equals(variable))
                    return PINS;
                if ("timeIntervalSince1970".equals(variable))
                    return TIME_INTERVAL_SINCE_1970;
                if ("dayOfMonth".equals(variable))
                    return DAY_OF_MONTH;
                if ("dayOfWeek".equals(variable))
                    return DAY_OF_WEEK;
                if ("month".equals(variable))
                    return MONTH;
                if ("year".equals(variable))
                    return YEAR;
                if ("hasServerTime".equals(variable))
                    return HAS_SERVER_TIME;
                if ("gametype".equals(variable))
                    return GAME_TYPE;
                if ("madeIAP".equals(variable))
                    return MADE_IAP;
                if ("ball.weight".equals(variable))
                    return BALL_WEIGHT;

                // Unknown names return null, which makes parseExpression(String) treat the text as
                // a number instead.
                return null;
            }
        }

        /**
         * The one constant whose evaluate supplies this leaf's value.
         */
        protected Variable var;
        public VariableExpression(Variable var) {
            this.var = var;
        }

        public int evaluate(Context context) {
            return var.evaluate(context);
        }
    }

    static public class BinaryExpression implements Expression {
        /**
         * Comparison and logic operators return 1 or 0; arithmetic operators are plain Java int
         * arithmetic and wrap silently on overflow.
         */
        public enum Operator {
            LESS_THAN {
                public int evaluate(int lhs, int rhs) { return (lhs < rhs) ? 1 : 0; }
            },
            LESS_THAN_OR_EQUAL {
                public int evaluate(int lhs, int rhs) { return (lhs <= rhs) ? 1 : 0; }
            },
            GREATER_THAN {
                public int evaluate(int lhs, int rhs) { return (lhs > rhs) ? 1 : 0; }
            },
            GREATER_THAN_OR_EQUAL {
                public int evaluate(int lhs, int rhs) { return (lhs >= rhs) ? 1 : 0; }
            },
            EQUALS {
                public int evaluate(int lhs, int rhs) { return (lhs == rhs) ? 1 : 0; }
            },
            NOT_EQUALS {
                public int evaluate(int lhs, int rhs) { return (lhs != rhs) ? 1 : 0; }
            },
            PLUS {
                public int evaluate(int lhs, int rhs) { return lhs + rhs; }
            },
            MINUS {
                public int evaluate(int lhs, int rhs) { return lhs - rhs; }
            },
            TIMES {
                public int evaluate(int lhs, int rhs) { return lhs * rhs; }
            },
            DIVIDE {
                // Java integer division truncates toward zero, so -7 / 2 gives -3, and a zero
                // right side throws ArithmeticException.
                public int evaluate(int lhs, int rhs) { return lhs / rhs; }
            },
            REMAINDER {
                // The sign follows the left side, so -7 % 3 gives -1, not 2.
                public int evaluate(int lhs, int rhs) { return lhs % rhs; }
            },
            AND {
                // Normalises any non-zero inputs to 1; the short-circuit that skips the right side
                // lives in BinaryExpression.evaluate, not here.
                public int evaluate(int lhs, int rhs) { return ((lhs != 0) && (rhs != 0)) ? 1 : 0; }
            },
            OR {
                public int evaluate(int lhs, int rhs) { return ((lhs != 0) || (rhs != 0)) ? 1 : 0; }
            };

            public abstract int evaluate(int lhs, int rhs);
        }

        /**
         * Operator and both children are fixed at construction, so a node never changes after
         * parsing.
         */
        protected final Operator op;
        protected final Expression lhs;
        protected final Expression rhs;

        public BinaryExpression(Operator op, Expression lhs, Expression rhs) {
            this.op = op;
            this.lhs = lhs;
            this.rhs = rhs;
        }

        public int evaluate(Context context) {
            // If it's an AND and the lhs is 0, then don't evaluate the rhs and
            // just return 0.
            int left = lhs.evaluate(context);
            if (op == Operator.AND && left == 0)
                return 0;
            // If it's an OR and the lhs is true, return 1 then too.
            if (op == Operator.OR && left != 0)
                return 1;
            // Reached only when no shortcut applies; the left side always runs before the right,
            // which fixes the order of side effects such as random draws or counter state resets.
            return op.evaluate(left, rhs.evaluate(context));
        }
    }

    /**
     * Applies one operator to the value of a single child expression.
     */
    static public class UnaryExpression implements Expression {
        public enum Operator {
            NOT {
                // Logical negation: 0 becomes 1 and any other value becomes 0.
                public int evaluate(int arg) { return (arg == 0 ? 1 : 0); }
            },
            ABS {
                public int evaluate(int arg) { return Math.abs(arg); }
            },
            SQRT {
                // Takes the absolute value first, so negative inputs never reach Math.sqrt, and
                // the root is truncated: -17 gives 4.
                public int evaluate(int arg) { return (int)Math.sqrt(Math.abs(arg)); }
            },
            LOG2 {
                public int evaluate(int arg) { return MathUtilities.log2(arg); }
            },
            RAND {
                public int evaluate(int arg) { return Random.sharedRandom.nextInt(arg); }
            };

            public abstract int evaluate(int arg);
        }

        protected final Operator op;
        protected final Expression arg;

        public UnaryExpression(Operator op, Expression arg) {
            this.op = op;
            this.arg = arg;
        }

        public int evaluate(Context context) {
            return op.evaluate(arg.evaluate(context));
        }
    }

    /**
     * Reads "currentGame", defaulting to true; true means only the current game's data is used,
     * false means the tournament-wide record.
     */
    static public abstract class CurrentGameExpression implements Expression {
        protected boolean currentGame;

        public CurrentGameExpression(Dictionary dictionary) {
            currentGame = dictionary.getBoolean("currentGame", true);
        }
    }

    /**
     * Adds filtering by the pins left standing: "splitsOnly" keeps only splits and "config" lists
     * the accepted pin configurations, each converted to int with 0 as the fallback.
     */
    static public abstract class ConfigSensitiveCounter extends Counter {
        private int[] pinConfigs;
        private boolean splitsOnly;

        public ConfigSensitiveCounter(Dictionary dictionary) {
            super(dictionary);
            splitsOnly = dictionary.getBoolean("splitsOnly");
            List<Object> configs = dictionary.getList("config");
            if (configs != null) {
                pinConfigs = new int[configs.size()];
                for (int i = 0; i < pinConfigs.length; i++)
                    pinConfigs[i] = PropertyListFetcher.convertToInt(configs.get(i), 0);
            }
        }

        /**
         * Both checks must pass; a missing "config" list accepts every configuration, and without
         * splitsOnly any configuration passes the split check.
         */
        protected boolean pinConfigValid(int pinsRemaining) {
            return ((!splitsOnly || Pins.isSplit(pinsRemaining)) && (pinConfigs == null || hasConfig(pinsRemaining)));
        }

        /**
         * Linear scan of the configured values, for exact equality with the configuration passed
         * in.
         */
        private boolean hasConfig(int config) {
            for (int i = 0; i < pinConfigs.length; i++) {
                if (pinConfigs[i] == config) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shared base for roll counters: filters rolls by a required ball list ("balls"), an excluded
     * list ("exceptBalls"), once-per-ball counting ("distinctBalls") and an optional "where"
     * sub-expression, and chooses between one game and every game of the tournament.
     */
    static public abstract class Counter extends CurrentGameExpression implements Expression {
        protected String[] exceptedBalls;
        protected String[] requiredBalls;
        private Expression whereExpression;
        /**
         * Created only when distinctBalls is set, and cleared at the start of each evaluate, so
         * each ball id counts at most once per evaluation even across several tournament games.
         */
        private Set<String> ballsUsed;

        public Counter(Dictionary dictionary) {
            super(dictionary);
            List<String> requiredBallList = dictionary.getList("balls");
            if (requiredBallList != null)
                requiredBalls = requiredBallList.toArray(new String[requiredBallList.size()]);
            List<String> exceptedBallList = dictionary.getList("exceptBalls");
            if (exceptedBallList != null)
                exceptedBalls = exceptedBallList.toArray(new String[exceptedBallList.size()]);
            if (dictionary.getBoolean("distinctBalls"))
                ballsUsed = new HashSet<String>();
            Dictionary whereValue = dictionary.getDictionary("where", false);
            if (whereValue != null) {
                whereExpression = parseExpression(whereValue);
            }
        }

        protected boolean countBall(String ball, Context context) {
            // Because || short-circuits, a ball is added to ballsUsed only after passing the
            // required and excluded checks; the where clause runs after that add, so a ball that
            // fails it is still marked used. A null id skips the distinct check entirely.
            if ((requiredBalls != null && !CollectionUtilities.arrayContainsObjectEqualTo(requiredBalls, ball))
                    || (exceptedBalls != null && CollectionUtilities.arrayContainsObjectEqualTo(exceptedBalls, ball))
                    || (ballsUsed != null && ball != null && !ballsUsed.add(ball))) {
                return false;
            }

            if (whereExpression != null) {
                // Creates the info dictionary on the caller's Context if needed and leaves "ball"
                // set afterwards, so later reads of info see the last ball examined.
                if (context.info == null)
                    context.info = new Dictionary();

                // Lets BALL_WEIGHT and other info readers in the where clause see the ball of the
                // roll now being counted.
                context.info.put("ball", BowlingBall.getBowlingBall(ball));
                return whereExpression.evaluate(context) != 0;
            }

            return true;
        }

        public int evaluate(Context context) {
            // Resetting here makes each call independent of earlier ones, whichever path below is
            // taken.
            if (ballsUsed != null)
                ballsUsed.clear();

            ActiveTournamentData tournamentData = context.context.tournamentData();
            // With no tournament data, or when only the current game is wanted, the single-game
            // path is used.
            if (tournamentData == null || currentGame) {
                return evaluate(context, context.context.gameData());
            }

            // Rounds played plus one includes the game in progress, capped at the total: 2 of 4
            // played reads games 0, 1 and 2, while 4 of 4 reads games 0 to 3.
            int numGames = context.context.tournamentResult().getRoundsPlayed() + 1;
            if (numGames > context.context.tournamentResult().getTotalRounds())
                numGames = context.context.tournamentResult().getTotalRounds();
            int total = 0;
            // Begin runs once before the loop, so streaks and distinct-ball sets carry on from one
            // tournament game to the next.
            beginMultipartEvaluation();
            for (int i = 0; i < numGames; i++) {
                ActiveGameData gameData = tournamentData.getGameResult(i);
                // Games with no stored result are skipped and add nothing.
                if (gameData != null) {
                    total += evaluatePartial(context, gameData);
                }
            }

            return finishMultipartEvaluation(total);
        }

        /**
         * Single-game path: the same begin, partial and finish sequence as the tournament loop,
         * with one partial result.
         */
        protected int evaluate(Context context, ActiveGameData gameData) {
            beginMultipartEvaluation();
            return finishMultipartEvaluation(evaluatePartial(context, gameData));
        }

        protected void beginMultipartEvaluation() {
            // Let subclasses override this, if they want
        }

        protected int finishMultipartEvaluation(int total) {
            // Let subclasses override this, if they want
            return total;
        }

        /**
         * Returns the count for one game; subclasses may also update fields, and
         * finishMultipartEvaluation can replace the summed total with them.
         */
        protected abstract int evaluatePartial(Context context, ActiveGameData gameData);
    }

    /**
     * Reads "frame" and "ball" indexes once at parse time and returns the human's subscore for
     * that roll in the current game.
     */
    static public class Subscore implements Expression {
        int frame;
        int ball;

        public Subscore(Dictionary dictionary) {
            frame = dictionary.getInt("frame");
            ball = dictionary.getInt("ball");
        }

        public int evaluate(Context context) {
            return context.context.game().getScoresForPlayer(context.context.game().getHumanPlayer()).getSubscore(frame, ball);
        }
    }

    /**
     * A "game" of -1, the default, means the current game's full score; any other value indexes
     * the tournament's stored results, and 0 is returned when that game or its scores are missing.
     */
    static public class GameScore implements Expression {
        private int game;

        public GameScore(Dictionary dictionary) {
            game = dictionary.getInt("game", -1);
        }

        public int evaluate(Context con) {
            if (game == -1) {
                return con.context.gameData().getScores().getScoreThroughFrame(9);
            }

            ActiveGameData gameData = con.context.tournamentData().getGameResult(game);
            if (gameData != null) {
                Scores scores = gameData.getScores();
                if (scores != null)
                    return scores.getScoreThroughFrame(9);
            }
            return 0;
        }
    }

    /**
     * Returns 0 when there is no non-human player. With "game" at -1 this is the opponent's live
     * score; otherwise the bracket finds whom the human faced in that round, and a negative
     * opponent index gives 0.
     */
    static public class OpponentScore implements Expression {
        private int game;

        public OpponentScore(Dictionary dictionary) {
            game = dictionary.getInt("game", -1);
        }

        public int evaluate(Context context) {
            Player opponent = context.context.game().getNonHumanPlayer();
            if (opponent == null)
                return 0;

            if (game == -1)
                return context.context.game().getScoresForPlayer(opponent).getScoreThroughFrame(9);

            TournamentResult results = context.context.tournamentResult();
            Bracket bracket = results.getBracket();
            int humanIndex = results.getPlayerIndex("human");
            int opponentIndex = bracket.getOpponent(humanIndex, game);
            if (opponentIndex >= 0)
                return results.getScoreForPlayer(opponentIndex, game);

            return 0;
        }
    }

    /**
     * Current level minus the level recorded at the start of the game or tournament, e.g. starting
     * at 4 and now at 6 gives 2.
     */
    static public class LevelsGained extends CurrentGameExpression implements Expression {
        public LevelsGained(Dictionary dictionary) {
            super(dictionary);
        }

        public int evaluate(Context context) {
            int oldLevel;
            if (currentGame)
                oldLevel = context.context.gameData().getStartingLevel();
            else
                oldLevel = context.context.tournamentData().getStartingLevel();

            return context.saveGame.experienceManager.getLevel() - oldLevel;
        }
    }

    /**
     * Owned ball count minus the count recorded at the start of the game or tournament, e.g. 9
     * owned now after starting with 7 gives 2.
     */
    static public class BallsGained extends CurrentGameExpression implements Expression {
        public BallsGained(Dictionary dict) {
            super(dict);
        }

        public int evaluate(Context context) {
            int oldBalls;
            if (currentGame)
                oldBalls = context.context.gameData().getStartingBallCount();
            else
                oldBalls = context.context.tournamentData().getStartingBallCount();

            return context.saveGame.bowlingBalls.numberOfOwnedBowlingBalls() - oldBalls;
        }
    }

    /**
     * 1 when spin was recorded as used in the current game or across the tournament, depending on
     * currentGame.
     */
    static public class UsedSpin extends CurrentGameExpression implements Expression {
        public UsedSpin(Dictionary dictionary) {
            super(dictionary);
        }

        public int evaluate(Context context) {
            boolean usedSpin;
            if (currentGame)
                usedSpin = context.context.gameData().getSpinUsed();
            else
                usedSpin = context.context.tournamentData().getSpinUsed();

            return usedSpin ? 1 : 0;
        }
    }

    /**
     * Integer challenge value stored under "key" in the current game's or the tournament's data.
     */
    static public class SpecialInfo extends CurrentGameExpression implements Expression {
        private String key;
        public SpecialInfo(Dictionary dictionary) {
            super(dictionary);
            this.key = dictionary.getString("key");
        }

        public int evaluate(Context context) {
            if (currentGame)
                return context.context.gameData().getChallengeInfo(key);
            else
                return context.context.tournamentData().getChallengeInfo(key);
        }
    }

    /**
     * Sums save-game use counts of the listed balls; ids with no matching BowlingBall add nothing.
     */
    static public class BallUseCounter implements Expression {
        private String[] balls;

        public BallUseCounter(Dictionary dict) {
            List<String> ballList = dict.getList("balls");
            if (ballList != null)
                balls = ballList.toArray(new String[ballList.size()]);
        }

        public int evaluate(Context context) {
            int total = 0;
            for (String ball : balls) {
                BowlingBall b = BowlingBall.getBowlingBall(ball);
                if (b != null)
                    total += b.getUseCount(context.saveGame);
            }

            return total;
        }
    }
    
    /**
     * Sums, over the listed balls, the stats count of games each ball was used in, passing the
     * ball's numeric id and "gameTypes" (default -1) to the stats lookup.
     */
    static public class GameBallUseCounter implements Expression {
        private String[] balls;
        private int gameTypes;
        
        public GameBallUseCounter(Dictionary dict) {
            List<String> ballList = dict.getList("balls");
            if (ballList != null)
                this.balls = ballList.toArray(new String[ballList.size()]);
            gameTypes = dict.getInt("gameTypes", -1);
        }
        
        public int evaluate(Context context) {
            int total = 0;
            for (String ballString : balls) {
                BowlingBall ball = BowlingBall.getBowlingBall(ballString);
                if (ball != null) {
                    total += context.saveGame.gameData.stats.getGamesBowlingBallUsed(ball.getNumericIdentifier(), gameTypes);
                }
            }
            return total;
        }
    }

    /**
     * Counts rolls in which pins were blown up and whose ball passes the Counter filters.
     */
    static public class BallBlewUpPinsCounter extends Counter {
        public BallBlewUpPinsCounter(Dictionary dictionary) {
            super(dictionary);
        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int total = 0;
            for (int frame = 0; frame < 10; frame++) {
                // Frames 0 to 8 hold two rolls and the tenth frame, index 9, holds up to three.
                int numBalls = (frame < 9) ? 2 : 3;
                for (int ball = 0; ball < numBalls; ball++) {
                    if (gameData.getPinsBlownUp(frame, ball) && countBall(gameData.getBallUsed(frame, ball), context))
                        total++;
                }
            }
            return total;
        }
    }

    /**
     * Sums the pins of each roll, read as its subscore, whose ball passes the filters; for
     * example, subscores 7 and 2 both counted add 9.
     */
    static public class CountPins extends Counter {
        public CountPins(Dictionary dictionary) {
            super(dictionary);
        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int total = 0;
            Scores scores = gameData.getScores();
            // Non-final frames
            for (int frame = 0; frame < 9; frame++) {
                for (int ball = 0; ball < 2; ball++) {
                    if (countBall(gameData.getBallUsed(frame, ball), context))
                        total += scores.getSubscore(frame, ball);
                }
            }
            // Final frame
            for (int ball = 0; ball < 3; ball++) {
                if (countBall(gameData.getBallUsed(9, ball), context))
                    total += scores.getSubscore(9, ball);
            }

            return total;
        }
    }

    /**
     * Counts distinct ball ids that pass the filters, over one game or every tournament game.
     */
    static public class CountBalls extends Counter  {
        /**
         * Shared across all games of one evaluation and cleared in beginMultipartEvaluation, so a
         * ball used in two games is counted once.
         */
        private Set<String> usedBallIDs = new HashSet<String>();

        public CountBalls(Dictionary dictionary) {
            super(dictionary);
        }

        @Override
        protected void beginMultipartEvaluation() {
            usedBallIDs.clear();
        }

        /**
         * Returns the running set size, which already includes earlier games, so summing these
         * values would count balls twice.
         */
        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            // Non-final frames
            for (int frame = 0; frame < 9; frame++) {
                for (int ball = 0; ball < 2; ball++) {
                    String ballID = gameData.getBallUsed(frame, ball);
                    if (ballID != null && countBall(ballID, context)) {
                        usedBallIDs.add(ballID);
                    }
                }
            }
            // Final frame
            for (int ball = 0; ball < 3; ball++) {
                String ballID = gameData.getBallUsed(9, ball);
                if (ballID != null && countBall(ballID, context)) {
                    usedBallIDs.add(ballID);
                }
            }

            return usedBallIDs.size();
        }

        /**
         * The summed total is ignored: with game one using balls A and B (2) and game two adding C
         * (3), the sum is 5 but the answer is 3.
         */
        protected int finishMultipartEvaluation(int total) {
            // We'll use the total number of unique ball id's found of all the games played
            return usedBallIDs.size();
        }
    }

    /**
     * Counts rolls whose ball passes the filters; rolls with no ball id are never counted.
     */
    static public class RollCounter extends ConfigSensitiveCounter {
        public RollCounter(Dictionary dictionary) {
            super(dictionary);
        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int total = 0;
            for (int frame = 0; frame < 10; frame++) {
                int numBalls = (frame < 9) ? 2 : 3;
                for (int ball = 0; ball < numBalls; ball++) {
                    if (countBall(gameData.getBallUsed(frame, ball), context))
                        total++;
                }
            }
            return total;
        }

        @Override
        protected boolean countBall(String ballID, Context context) {
            if (ballID == null)
                return false;
            return super.countBall(ballID, context);
        }
    }

    /**
     * Counts strikes, or with "consecutive" the longest run of strikes. Streak fields persist
     * through a tournament evaluation, so a run can continue from one game's last frame into the
     * next game's first.
     */
    static public class StrikeCounter extends Counter {
        private int currentStreak;
        private int longestStreak;
        private boolean consecutive;

        public StrikeCounter(Dictionary dictionary) {
            super(dictionary);
            consecutive = dictionary.getBoolean("consecutive");
        }

        protected void beginMultipartEvaluation() {
            longestStreak = currentStreak = 0;
        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int total = 0;
            Scores scores = gameData.getScores();
            // In frames 0 to 8 only the first roll can be a strike; any other outcome or a
            // filtered ball resets the current run.
            for (int frame = 0; frame < 9; frame++) {
                String ballID = gameData.getBallUsed(frame, 0);
                if (scores.isStrike(frame, 0) && countBall(ballID, context)) {
                    total++;
                    currentStreak++;
                    if (currentStreak > longestStreak)
                        longestStreak = currentStreak;
                } else {
                    currentStreak = 0;
                }
            }
            // The tenth frame checks each of its three rolls, so a filtered or non-strike roll
            // there also breaks the run; X X 7/ X gives total 3 and longest 2.
            for (int ball = 0; ball < 3; ball++) {
                if (scores.isStrike(9, ball) && countBall(gameData.getBallUsed(9, ball), context)) {
                    total++;
                    currentStreak++;
                    if (currentStreak > longestStreak)
                        longestStreak = currentStreak;
                } else {
                    currentStreak = 0;
                }
            }
            // In consecutive mode the per-game value is the longest run so far, but the summed
            // total is replaced in finishMultipartEvaluation anyway.
            if (consecutive)
                total = longestStreak;

            return total;
        }

        protected int finishMultipartEvaluation(int total) {
            if (consecutive)
                return longestStreak;
            return total;
        }
    }

    /**
     * Counts runs of strikes that reach "length". A run is counted once, when it first reaches
     * exactly that length, so a run of 5 with length 3 counts 1.
     */
    static public class StrikeStreakCounter extends Counter {
        int streaks, requiredLength;

        public StrikeStreakCounter(Dictionary dictionary) {
            super(dictionary);
            requiredLength = dictionary.getInt("length");
        }

        protected void beginMultipartEvaluation() {
            streaks = 0;
        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            // Local to each game, so a run never carries over between games, while the streaks
            // total keeps growing across them.
            int striking = 0;
            Scores scores = gameData.getScores();
            for (int frame = 0; frame < 9; frame++) {
                if (scores.isStrike(frame, 0) && countBall(gameData.getBallUsed(frame, 0), context)) {
                    striking++;
                    if (striking == requiredLength)
                        streaks++;
                } else {
                    striking = 0;
                }
            }
            for (int ball = 0; ball < 3; ball++) {
                if (scores.isStrike(9, ball) && countBall(gameData.getBallUsed(9, ball), context)) {
                    striking++;
                    if (striking == requiredLength)
                        streaks++;
                } else {
                    striking = 0;
                }
            }
            // Returns the cumulative count, and finishMultipartEvaluation returns the same field,
            // so the summed partials are not used.
            return streaks;
        }

        protected int finishMultipartEvaluation(int total) {
            return streaks;
        }
    }

    /**
     * With countSpares it counts converted spares; otherwise it counts leaves, the chances where a
     * spare was possible. Both modes check the leave's pin configuration and the relevant ball,
     * and both can report the longest consecutive run instead.
     */
    static public class LeftOrSpareCounter extends ConfigSensitiveCounter {
        protected boolean countSpares;
        private boolean consecutive;
        private int currentStreak;
        private int longestStreak;

        public LeftOrSpareCounter(Dictionary dictionary, boolean countSpares) {
            super(dictionary);
            consecutive = dictionary.getBoolean("consecutive");
            this.countSpares = countSpares;
        }

        protected void beginMultipartEvaluation() {
            longestStreak = currentStreak = 0;
        }

        /**
         * Extends the current run and records it as the longest when it overtakes the previous
         * best.
         */
        private void incrementStreak() {
            currentStreak++;
            if (currentStreak > longestStreak)
                longestStreak = currentStreak;

        }

        protected int evaluatePartial(Context context, ActiveGameData gameData) {
            int total = 0;
            // Frames 0 to 8 are judged on their second roll, index 1, where a spare can be made.
            for (int frame = 0; frame < 9; frame++) {
                if (count(frame, 1, gameData, context) == 1) {
                    total++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }
            // The tenth frame is judged on rolls 1 and 2, since either can follow a leave there.
            for (int ball = 1; ball < 3; ball++) {
                if (count(9, ball, gameData, context) == 1) {
                    total++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }

            // If we're counting leaves instead of spares, we still need to check whether a final strike was part of the leave
            // For it to count:
            // 1. A strike needs to have been possible on the final ball
            // 2. It didn't strike
            // 3. The remaining pins are on the config list (and split, if that's required)
            // 4. The correct ball was bowled for the final ball
            if (!countSpares) {
                // Judges the third roll's own pins and ball, not the previous roll's, since the
                // leave being tested is the one that roll left behind.
                if (gameData.getScores().strikePossible(9, 2) && !gameData.getScores().isStrike(9, 2) && pinConfigValid(gameData.getPinConfigurationResult(9, 2)) && countBall(gameData.getBallUsed(9, 2), context)) {
                    total++;
                    incrementStreak();
                } else {
                    currentStreak = 0;
                }
            }

            if (consecutive)
                total = longestStreak;

            return total;
        }

        protected int finishMultipartEvaluation(int total) {
            if (consecutive)
                return longestStreak;
            return total;
        }

        /**
         * Spare mode needs the spare made on this roll, an accepted configuration after the
         * previous roll and an accepted ball for this roll. Leave mode needs a spare to have been
         * possible here, an accepted configuration and an accepted ball for the previous roll,
         * which produced the leave.
         */
        private int count(int frame, int ball, ActiveGameData gameData, Context context) {
            boolean counted;
            if (countSpares) {
                counted = gameData.getScores().isSpare(frame, ball)
                        && pinConfigValid(gameData.getPinConfigurationResult(frame, ball - 1))
                        && countBall(gameData.getBallUsed(frame, ball), context);
            } else {
                counted = gameData.getScores().sparePossible(frame, ball)
                        && pinConfigValid(gameData.getPinConfigurationResult(frame, ball - 1))
                        && countBall(gameData.getBallUsed(frame, ball - 1), context);
            }

            return counted ? 1 : 0;
        }
    }




    
    /**
     * Reports a tournament or circuit's star progress as 0 to 6: not found, locked, unlocked but
     * unplayed, unlocked and played, then bronze, silver and gold.
     */
    public static class Star implements Expression {
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND = 0;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_LOCKED = 1;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_UNPLAYED = 2;
        private static final int STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_PLAYED = 3;
        private static final int STAR_EVALUATION_RESULT_BRONZE = 4;
        private static final int STAR_EVALUATION_RESULT_SILVER = 5;
        private static final int STAR_EVALUATION_RESULT_GOLD = 6;
        
        /**
         * -2 means no "circuit" key was given; -1 marks a given but negative index, which evaluate
         * reports as not found.
         */
        private static final int CIRCUIT_NOT_SPECIFIED_INDEX = -2;
        private static final int INVALID_CIRCUIT_INDEX = -1;
        
        int circuitIndex;
        String tournamentID;
        
        public Star(Dictionary value) {
            if (value.containsKey("circuit")) {
                circuitIndex = value.getInt("circuit");
                if (circuitIndex < 0)
                    circuitIndex = INVALID_CIRCUIT_INDEX;
            } else {
                circuitIndex = CIRCUIT_NOT_SPECIFIED_INDEX;
            }
            
            tournamentID = value.getString("tournament");
        }

        @Override
        public int evaluate(Context context) {
            Circuit circuit = null;
            // Any given index, including -1, must lie within the circuit count, otherwise the
            // result is not found.
            if (circuitIndex > CIRCUIT_NOT_SPECIFIED_INDEX) {
                if (circuitIndex < 0 || circuitIndex >= Circuit.getCircuitCount())
                    return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
                circuit = Circuit.getCircuit(circuitIndex);
            }
            
            int result = STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
            if (tournamentID != null) {
                Tournament tournament = Tournament.getTournament(tournamentID);
                if (tournament != null) {
                    // With a circuit specified, the tournament must belong to it or the result
                    // stays not found.
                    if (circuit == null || circuit.containsTournament(tournament)) {
                        StarState state = tournament.getStarState(context.saveGame);
                        // Locked counts as unplayed; only an incomplete tournament asks the save
                        // game whether it has been played.
                        boolean unplayed = state == StarState.LOCKED;
                        if (state == StarState.INCOMPLETE)
                            unplayed = tournament.isUnplayed(context.saveGame);
                        result = translateStarState(state, unplayed);
                    }
                }
            } else {
                // Without a tournament id the circuit's combined state is used, and incomplete
                // means unplayed only when none of its tournaments has been played.
                StarState state = circuit.getStarState(context.saveGame);
                boolean unplayed = state == StarState.LOCKED;
                if (state == StarState.INCOMPLETE) {
                    unplayed = !circuit.hasPlayedTournaments(context.saveGame);
                }
                result = translateStarState(state, unplayed);
            }
            return result;
        }

        /**
         * Maps each StarState to its code; the unplayed flag matters only for INCOMPLETE.
         */
        private int translateStarState(StarState starState, boolean unplayed) {
            switch (starState) {
                case LOCKED:
                    return STAR_EVALUATION_RESULT_TOURNAMENT_LOCKED;
                    
                case INCOMPLETE:
                    return unplayed ? STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_UNPLAYED : STAR_EVALUATION_RESULT_TOURNAMENT_UNLOCKED_PLAYED;
                    
                case BRONZE:
                    return STAR_EVALUATION_RESULT_BRONZE;
                    
                case SILVER:
                    return STAR_EVALUATION_RESULT_SILVER;
                    
                case GOLD:
                    return STAR_EVALUATION_RESULT_GOLD;
            }
            
            // Unknown states raise an assertion and then fall back to not found.
            Asserts.CSAssert(false, "couldn't translate star state %i", starState);
            return STAR_EVALUATION_RESULT_TOURNAMENT_NOT_FOUND;
        }
        
    }
    
    /**
     * Without "requiredtype" returns the game type's ordinal; with it returns 1 when the enum name
     * matches ignoring case, so lower-case names in a property list still match.
     */
    public static class GameType implements Expression {
        String requiredType;
        
        public GameType(Dictionary value) {
            requiredType = value.getString("requiredtype");
        }

        @Override
        public int evaluate(Context context) {
            Game.GameType type = context.context.game().getGameType();
            if (requiredType == null)
                return type.ordinal();
            return type.name().equalsIgnoreCase(requiredType) ? 1 : 0;
        }
    }
    
    /**
     * Counts owned balls from the "balls" list, skipping unknown ids, or among every ball when no
     * list is given.
     */
    public static class OwnedBalls implements Expression {
        List<String> balls;
        
        public OwnedBalls(Dictionary value) {
            balls = value.getList("balls");
        }

        @Override
        public int evaluate(Context context) {
            int count = 0;
            if (balls != null) {
                for (String ballIdentifier : balls) {
                    BowlingBall ball = BowlingBall.getBowlingBall(ballIdentifier);
                    if (ball != null && ball.owned(context.saveGame))
                        count++;
                }
            } else {
                // We can count them all
                BowlingBall[] allBalls = BowlingBall.getBowlingBalls();
                for (BowlingBall ball : allBalls) {
                    if (ball.owned(context.saveGame))
                        count++;
                }
            }
            return count;
        }
        
    }
    
    /**
     * The index comes from the "index" entry, so it can be a number, a variable name or a nested
     * expression.
     */
    public static class Fibonacci implements Expression {
        Expression indexExpression;

        public Fibonacci(Dictionary value) {
            indexExpression = parseExpression(value, "index");
        }

        @Override
        public int evaluate(Context context) {
            int index = indexExpression.evaluate(context);
            // Negative indexes return 1, the same as indexes 0 and 1.
            if (index < 0)
                return 1;
            
            int prev = 0;
            int current = 1;
            
            // Index n yields the (n+1)th Fibonacci number: 0, 1, 2, 3, 4 give 1, 1, 2, 3, 5.
            // Indexes above 45 exceed the int range and wrap.
            while (index > 0) {
                int prev2 = prev;
                prev = current;
                current = prev2 + prev;
                index--;
            }

            return current;
        }
    }
    
    /**
     * Same calculation as the MOON_ILLUMINATION variable, but min, max and asPhase are fixed at
     * parse time from this node's own dictionary.
     */
    public static class MoonIllumination implements Expression {
        private int min;
        private int max;
        private boolean asPhase;
        
        public MoonIllumination(Dictionary value) {
            min = value.getInt("min", 0);
            max = value.getInt("max", 100);
            asPhase = value.getBoolean("asPhase", false);
        }

        @Override
        public int evaluate(Context context) {
            return moonIlluminationLevel(min, max, asPhase);
        }
    }
    
    /**
     * Reads the value at "key" from the remote app config, using "default" when no config is
     * loaded or when the value can't be converted to an int.
     */
    public static class SauronAppConfig implements Expression {
        private String key;
        private int defaultValue;
        
        public SauronAppConfig(Dictionary value) {
            key = value.getString("key");
            defaultValue = value.getInt("default");
        }

        @Override
        public int evaluate(Context context) {
            Dictionary config = Sauron.getAppConfig();
            if (config == null)
                return defaultValue;
            
            return PropertyListFetcher.convertToInt(config.getValueForKeyPath(key), defaultValue);
        }
    }
    
    /**
     * 1 when the current game's location identifier is in "locations", 0 otherwise.
     */
    public static class LocationEvaluator implements Expression {
        private List<String> locations;
        
        public LocationEvaluator(Dictionary value) {
            locations = value.getList("locations");
        }
        
        @Override
        public int evaluate(Context context) {
            return locations.contains(context.context.game().getLocation().getIdentifier()) ? 1 : 0;
        }
    }
    
    /**
     * Compares the default locale's country code, such as "US", by exact case-sensitive match
     * against "countries".
     */
    static private class DeviceLocale implements Expression {
        List<String> countries;
        
        public DeviceLocale(Dictionary value) {
            countries = value.getList("countries");
        }

        @Override
        public int evaluate(Context context) {
            String deviceCountry = Locale.getDefault().getCountry();
            return countries.contains(deviceCountry) ? 1 : 0;
        }
    }

    /**
     * Tries a variable name first, then an integer literal.
     */
    public static Expression parseExpression(String value) {
        VariableExpression.Variable var = VariableExpression.Variable.stringToVariable(value);
        if (var != null)
            return new VariableExpression(var);

        int constant = PropertyListFetcher.convertToInt(value, 0);
        // Converting with defaults 0 and -1 tells a real number from unparseable text: "12" gives
        // 12 both times, while "foo" gives 0 and -1, firing the assertion; a ConstantExpression of
        // 0 is still returned.
        Asserts.CSAssert(constant == PropertyListFetcher.convertToInt(value, -1), "Cannot parse expression " + value);
        return new ConstantExpression(constant);
    }

    public static Expression parseExpression(Dictionary dictionary, String key) {
        // Nested dictionaries parse recursively, numbers become constants, a missing key becomes 0
        // and anything else is parsed as text.
        Object value = dictionary.get(key);
        if (value instanceof Dictionary) {
            return parseExpression((Dictionary) value);
        } else if (value instanceof Number) {
            return new ConstantExpression(((Number) value).intValue());
        } else if (value == null) {
            return new ConstantExpression(0);    // Assume it's just not there
        } else {
            return parseExpression(value.toString());
        }
    }

    public static Expression parseExpression(Dictionary dictionary) {
        // Dispatches on "type": binary operators read "lhs" and "rhs", unary ones read "arg", and
        // the rest build their node from the whole dictionary. A missing or unrecognised type
        // throws UnsupportedOperationException.
        String type = dictionary.getString("type");
        if (type == null)
            throw new UnsupportedOperationException("Dictionary missing type is invalid: " + dictionary);

        if (type.equals("and")) {
            return new BinaryExpression(BinaryExpression.Operator.AND, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("<")) {
            return new BinaryExpression(BinaryExpression.Operator.LESS_THAN, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("<=")) {
            return new BinaryExpression(BinaryExpression.Operator.LESS_THAN_OR_EQUAL, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals(">")) {
            return new BinaryExpression(BinaryExpression.Operator.GREATER_THAN, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals(">=")) {
            return new BinaryExpression(BinaryExpression.Operator.GREATER_THAN_OR_EQUAL, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("=")) {
            return new BinaryExpression(BinaryExpression.Operator.EQUALS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("!=")) {
            return new BinaryExpression(BinaryExpression.Operator.NOT_EQUALS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("+")) {
            return new BinaryExpression(BinaryExpression.Operator.PLUS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("-")) {
            return new BinaryExpression(BinaryExpression.Operator.MINUS, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("*")) {
            return new BinaryExpression(BinaryExpression.Operator.TIMES, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("/")) {
            return new BinaryExpression(BinaryExpression.Operator.DIVIDE, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("%")) {
            return new BinaryExpression(BinaryExpression.Operator.REMAINDER, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }
        if (type.equals("or")) {
            return new BinaryExpression(BinaryExpression.Operator.OR, parseExpression(dictionary, "lhs"), parseExpression(dictionary, "rhs"));
        }

        if (type.equals("not")) {
            return new UnaryExpression(UnaryExpression.Operator.NOT, parseExpression(dictionary, "arg"));
        }
        if (type.equals("abs")) {
            return new UnaryExpression(UnaryExpression.Operator.ABS, parseExpression(dictionary, "arg"));
        }
        if (type.equals("sqrt")) {
            return new UnaryExpression(UnaryExpression.Operator.SQRT, parseExpression(dictionary, "arg"));
        }
        if (type.equals("log2")) {
            return new UnaryExpression(UnaryExpression.Operator.LOG2, parseExpression(dictionary, "arg"));
        }
        if (type.equals("rand")) {
            return new UnaryExpression(UnaryExpression.Operator.RAND, parseExpression(dictionary, "arg"));
        }

        if (type.equals("countstrikes")) {
            return new StrikeCounter(dictionary);
        }
        if (type.equals("countstrikestreaks")) {
            return new StrikeStreakCounter(dictionary);
        }
        if (type.equals("countspares")) {
            return new LeftOrSpareCounter(dictionary, true);
        }
        if (type.equals("countleft")) {
            return new LeftOrSpareCounter(dictionary, false);
        }
        if (type.equals("countrolls")) {
            return new RollCounter(dictionary);
        }
        if (type.equals("countballs")) {
            return new CountBalls(dictionary);
        }
        if (type.equals("countpins")) {
            return new CountPins(dictionary);
        }
        if (type.equals("countblewuppins")) {
            return new BallBlewUpPinsCounter(dictionary);
        }
        if (type.equals("levelsgained")) {
            return new LevelsGained(dictionary);
        }
        if (type.equals("subscore")) {
            return new Subscore(dictionary);
        }
        // The dictionary form differs from the "gamescore" variable name, since it can also pick a
        // tournament game by index.
        if (type.equals("gamescore")) {
            return new GameScore(dictionary);
        }
        if (type.equals("opponentscore")) {
            return new OpponentScore(dictionary);
        }
        if (type.equals("usedspin")) {
            return new UsedSpin(dictionary);
        }
        if (type.equals("info")) {
            return new SpecialInfo(dictionary);
        }
        if (type.equals("usedGameCount")) {
            return new GameBallUseCounter(dictionary);
        }
        if (type.equals("totalBallUseCount")) {
            return new BallUseCounter(dictionary);
        }
        if (type.equals("location")) {
            return new LocationEvaluator(dictionary);
        }
        if (type.equals("sauronAppConfig")) {
            return new SauronAppConfig(dictionary);
        }
        if (type.equals("moonIllumination")) {
            return new MoonIllumination(dictionary);
        }
        if (type.equals("fibonacci")) {
            return new Fibonacci(dictionary);
        }
        if (type.equals("ownedballs")) {
            return new OwnedBalls(dictionary);
        }
        if (type.equals("gametype")) {
            return new GameType(dictionary);
        }
        if (type.equals("star")) {
            return new Star(dictionary);
        }
        if (type.equals("countries")) {
            return new DeviceLocale(dictionary);
        }

        throw new UnsupportedOperationException("type " + type + " is unknown");
    }

    /**
     * All three fields start null, so only expressions that read neither game nor save data give
     * results through it; since the instance is shared, any info written into it stays for later
     * callers.
     */
    static Context EMPTY_CONTEXT = new Context();  // Shared context used by evaluate(Expression).

    /**
     * Evaluates with the shared empty context, for expressions that need only the clock, the
     * application or constants.
     */
    public static int evaluate(Expression expression) {
        return expression.evaluate(EMPTY_CONTEXT);
    }

    static private int moonIlluminationLevel(int min, int max, boolean asPhase) {
        // Returns a value between min and max. Without server time, -1 as a phase or the middle value as illumination.
        boolean hasTime = TimeUtils.hasServerTime();
        int illumination = -1;
        if (hasTime) {
            long SYNODIC_MONTH = 2551442800L;       // In milliseconds
            long FULL_MOON = 1389848100000L;       // A reference full moon, in milliseconds

            // The calculation is done in milliseconds to keep all math in long's
            long time = TimeUtils.currentTime() + CheatCodes.offsetMoonTime;
            long offset = (time - FULL_MOON) % SYNODIC_MONTH;     // Amount of time that has passed since the last full moon. At new moon, the offset will be half the synodic month.

            double fraction = offset / (double) SYNODIC_MONTH;        // Fraction of the way through the current cycle. 0 == full moon, 0.5 == new moon, 1 = the next full moon

            if (asPhase) {
                // The fraction is mapped linearly onto the range, so with 0 to 100 the full moon
                // gives 0, a quarter of the cycle 25 and the new moon 50.
                illumination = (int)Math.round((max - min) * fraction) + min;
            }
            else {
                // Folding the fraction gives 1 at full moon and 0 at new moon: a fraction of 0.25
                // gives |0.5 - 1| = 0.5, which is 50 on a 0 to 100 range.
                double phase = Math.abs(2.0 * fraction - 1.0);
                illumination = (int)Math.round((max - min) * phase) + min;
            }
        }
        else {
            if (asPhase) {
                illumination = -1;
            } else {
                // Integer midpoint of the range, e.g. (0 + 100) / 2 = 50, or 2 for a 0 to 5 range.
                illumination = (min + max) / 2;     // Just use something about middle of the illumination
            }
        }
        return illumination;
    }
}
