/*
 * Builds rule objects from dictionary descriptions and tests them against game events to decide
 * whether a special effect should fire. createTrigger picks a subclass from the description's
 * "type" string, and each subclass first filters on the event and on values the caller puts into
 * the extraInfo dictionary. It then defers to the base evaluate, which applies an optional
 * condition expression and an optional random probability. And, Or and Not hold child triggers
 * built recursively through createTrigger. update re-applies an edited description to an existing
 * trigger only when its type maps to the same class, and getSaveData/loadSaveData carry the
 * per-game state of Game triggers through composites. The expression contexts are static and
 * overwritten on every evaluation.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecialTrigger
{
    /**
     * Keys under which callers store values in the extraInfo dictionary passed to evaluate;
     * subclasses cast the stored objects to Scores, BowlingBall or Location, or read them as ints.
     */
    public static final String BALL_KEY = "ball";
    public static final String LOCATION_KEY = "location";
    public static final String FRAME_BALL_KEY = "frameball";
    public static final String FRAME_KEY = "frame";
    public static final String SCORES_KEY = "scores";
    public static final String STARTING_CONFIG_KEY = "startConfig";
    public static final String ENDING_CONFIG_KEY = "endConfig";
    public static final String PLAYER_KEY = "player";
    public static final String GAME_CONTEXT_KEY = "gameContext";
    
    /**
     * Events passed to evaluate: Thrown and Game act on THROW, Leave, Spare and Strike only on
     * BOWLED, and Game resets on GAME_STARTED and GAME_ENDED.
     */
    public enum Event
    {
        THROW,
        BOWLED,
        OWNED,
        GAME_STARTED,
        GAME_ENDED,
        UPDATING
    }

    /**
     * Optional parsed condition; when null, evaluate skips straight to the probability check.
     */
    private ExpressionEvaluation.Expression condition;
    /**
     * Defaults to 1; a value below 1 sets probabilitySet so a random roll is made, while 1 or more
     * means no roll at all.
     */
    private float probability;
    private boolean probabilitySet;
    
    /**
     * One context shared by every trigger instance, created on first use; its fields are
     * overwritten before each condition check, so it carries no state between calls.
     */
    private static ExpressionEvaluation.Context sharedContext;

    /**
     * Reads "probability" and, when present, the "condition" dictionary that becomes the parsed
     * condition expression.
     */
    protected SpecialTrigger(Dictionary description)
    {
        probability = description.getFloat("probability", 1);
        probabilitySet = (probability < 1);
        
        Dictionary conditionDescription = description.getDictionary("condition", false);
        if(conditionDescription != null)
            condition = ExpressionEvaluation.parseExpression(conditionDescription);
    }

    /**
     * Factory keyed on "type", which defaults to "throw". The three leave types differ only in
     * flags: "leave1" requires a possible strike, and "leavesplit" additionally requires a split.
     * An unrecognised type is logged and yields a plain SpecialTrigger, which has no event filter
     * and matches on condition and probability alone.
     */
    public static SpecialTrigger createTrigger(Dictionary triggerDescription)
    {
        SpecialTrigger trigger;
        String type = triggerDescription.getString("type", "throw");

        if("throw".equals(type))
            trigger = new Thrown(triggerDescription);
        else if("strike".equals(type))
            trigger = new Strike(triggerDescription);
        else if("spare".equals(type))
            trigger = new Spare(triggerDescription);
        else if("leave1".equals(type))
            trigger = new Leave(triggerDescription, true, false);
        else if("leavesplit".equals(type))
            trigger = new Leave(triggerDescription, true, true);
        else if("leave".equals(type))
            trigger = new Leave(triggerDescription, false, false);
        else if("game".equals(type))
            trigger = new Game(triggerDescription);
        else if("<".equals(type))
            trigger = new ExpressionTrigger(triggerDescription, ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN);
        else if("<=".equals(type))
            trigger = new ExpressionTrigger(triggerDescription, ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN_OR_EQUAL);
        else if(">".equals(type))
            trigger = new ExpressionTrigger(triggerDescription, ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN);
        else if("owned".equals(type))
            trigger = new Owned(triggerDescription);
        else if("and".equals(type))
            trigger = new And(triggerDescription);
        else if("or".equals(type))
            trigger = new Or(triggerDescription);
        else if("not".equals(type))
            trigger = new Not(triggerDescription);
        else
        {
            Log.w("Unknown trigger type: %s", type);
            trigger = new SpecialTrigger(triggerDescription);
        }
        return trigger;
    }
    
    /**
     * Returns true only when the description's type maps to the class of this instance, for
     * example any of "leave", "leave1" or "leavesplit" for a Leave. A null description or an
     * unknown type gives false. This base version changes nothing: probability and condition are
     * not re-read, and subclasses that override it reload their own fields only after this check
     * passes.
     */
    public boolean update(Dictionary triggerDescription)
    {
        boolean updated = false;
        if (triggerDescription != null)
        {
            String type = triggerDescription.getString("type", "throw");
                    
            if("throw".equals(type))
                updated = (this instanceof Thrown);
            else if ("strike".equals(type))
                updated = (this instanceof Strike);
            else if ("spare".equals(type))
                updated = (this instanceof Spare);
            else if ("leave1".equals(type))
                updated = (this instanceof Leave);
            else if ("leavesplit".equals(type))
                updated = (this instanceof Leave);
            else if ("leave".equals(type))
                updated = (this instanceof Leave);
            else if ("game".equals(type))
                updated = (this instanceof Game);
            else if ("<".equals(type) || "<=".equals(type) || ">".equals(type))
                updated = (this instanceof ExpressionTrigger);
            else if ("owned".equals(type))                
                updated = (this instanceof Owned);
            else if ("and".equals(type))
                updated = (this instanceof And);
            else if ("or".equals(type))
                updated = (this instanceof Or);
            else if ("not".equals(type))
                updated = (this instanceof Not);
        }
  
        return updated;
    }
    
    /**
     * Shared final step of every subclass: the condition must evaluate to nonzero, then the
     * probability roll must pass. A failed condition returns before any random number is drawn.
     * Example: probability 0.25 matches only when Random.sharedRandom.nextFloat() returns less
     * than 0.25.
     */
    public boolean evaluate(Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
    {
        boolean matched = false;
        if(condition != null)
        {
            if(sharedContext == null)
                sharedContext = new ExpressionEvaluation.Context();
            sharedContext.info = extraInfo;
            sharedContext.context = context;
            sharedContext.saveGame = saveGame;
            if(!checkCondition(sharedContext))
                return matched;
        }
        
        if(!probabilitySet || Random.sharedRandom.nextFloat() < probability)
            matched = true;
        return matched;
    }
    
    /**
     * Any nonzero expression value counts as true.
     */
    private boolean checkCondition(ExpressionEvaluation.Context context)
    {
        return condition == null || condition.evaluate(context) != 0;
    }

    /**
     * The base trigger keeps no state between calls, so it has nothing to persist; null tells
     * Composite.getSaveData to skip it.
     */
    public Dictionary getSaveData()
    {
        return null;
    }

    /**
     * Nothing to restore for the base trigger.
     */
    public void loadSaveData(Dictionary saveData)
    {
    }
    
    /**
     * Turns the "config" list into an int array, converting each entry with a default of 0. A
     * missing or empty list yields null, which checkConfigValid treats as "any configuration".
     * Example: [3, 7] gives {3, 7}.
     */
    private static int[] parseConfigs(Dictionary triggerDescription)
    {
        List<?> configsList = triggerDescription.getList("config");
        if (configsList != null)
        {
            int numConfigs = configsList.size();
            if (numConfigs > 0)
            {
                int configs[] = new int[numConfigs];
                for (int i = 0; i < numConfigs; i++)
                    configs[i] = PropertyListFetcher.convertToInt(configsList.get(i), 0);
                return configs;
            }
        }
        return null;
    }
    
    /**
     * Null means no restriction and gives true; otherwise a linear search stops at the first
     * match. Example: {3, 7} with 7 gives true, and with 5 gives false.
     */
    private static boolean checkConfigValid(int[] configs, int configToCheck)
    {
        boolean ret = true;
        if (configs != null)
        {
            ret = false;
            for (int i = 0; i < configs.length && !ret; i++)
            {
                if (configs[i] == configToCheck)
                    ret = true;
            }
        }
        return ret;
    }


    // Trigger subclasses:

    public static class Composite extends SpecialTrigger
    {
        /**
         * Child triggers, kept in the same order as the "triggers" list, because save data and
         * updates match children by index.
         */
        SpecialTrigger[] triggers;

        /**
         * Each entry of the "triggers" list is converted to a Dictionary (null default) and built
         * through createTrigger, so children may themselves be composites.
         */
        protected Composite(Dictionary description)
        {
            super(description);
            List<?> triggerDescriptions = description.getList("triggers");
            int count = triggerDescriptions.size();
            triggers = new SpecialTrigger[count];
            for(int i = 0; i < count; i++)
            {
                triggers[i] = SpecialTrigger.createTrigger(PropertyListFetcher.convertToDictionary(triggerDescriptions.get(i), null));
            }
        }
        
        /**
         * Succeeds only when the type still matches and the new list has exactly as many entries
         * as there are children; children are then updated by position. Their own update results
         * are not checked, so a child whose type changed keeps its old object. Example: two
         * children and a three-entry list give false and change nothing.
         */
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {
                List<?> triggerDescriptions = description.getList("triggers");
                if (triggers.length == triggerDescriptions.size())
                {
                    for(int i = 0; i < triggers.length; i++)
                    {
                        triggers[i].update(PropertyListFetcher.convertToDictionary(triggerDescriptions.get(i), null));
                    }
                    
                    updated = true;
                }
            }
            
            return updated;            
        }

        @Override
        public Dictionary getSaveData()
        {
            // Builds the list lazily, once the first child returns data, and back-fills nulls for
            // earlier children so that indexes stay aligned. Example: children giving null, D and
            // null produce [null, D, null]. When no child has data, the whole composite returns
            // null.
            List<Dictionary> triggerData = null;
            int i = 0;
            for(SpecialTrigger trigger : triggers)
            {
                Dictionary d = trigger.getSaveData();
                if(d != null)
                {
                    if(triggerData == null)
                    {
                        triggerData = new ArrayList<Dictionary>();
                        for(int j = 0; j < i; j++)
                            triggerData.add(null);
                    }
                    triggerData.add(d);
                }
                else if(triggerData != null)
                {
                    triggerData.add(null);
                }
                i++;
            }

            return triggerData != null ? Dictionary.wrap(Collections.singletonMap("triggers", triggerData)) : null;
        }

        @Override
        public void loadSaveData(Dictionary saveData)
        {
            // Restores children by position: entries past the last child are ignored, and
            // non-Dictionary entries, such as the null placeholders, are skipped but still advance
            // the index.
            List<?> savedTriggerData = saveData.getList("triggers");
            if(savedTriggerData != null)
            {
                int i = 0;
                for(Object currentTriggerData : savedTriggerData)
                {
                    if(i >= triggers.length)
                        break;
                    if(currentTriggerData instanceof Dictionary)
                        triggers[i].loadSaveData((Dictionary)currentTriggerData);
                    i++;
                }
            }
        }
    }

    public static class And extends Composite
    {
        protected And(Dictionary description)
        {
            super(description);
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            // The non-short-circuit &= runs every child even after one fails, so stateful children
            // such as Game still see each event and each child's probability roll still happens.
            // With no children, only this trigger's own condition and probability decide the
            // result.
            boolean result = true;
            for(int i = 0; i < triggers.length; i++)
            {
                // Each child receives the same event, save game, context and extraInfo.
                result &= triggers[i].evaluate(event, saveGame, context, extraInfo);
            }
            result &= super.evaluate(event, saveGame, context, extraInfo);
            return result;
        }
    }

    public static class Or extends Composite
    {
        protected Or(Dictionary description)
        {
            super(description);
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            // |= likewise evaluates every child. With no children the result stays false whatever
            // the base check returns.
            boolean result = false;
            for(int i = 0; i < triggers.length; i++)
            {
                result |= triggers[i].evaluate(event, saveGame, context, extraInfo);
            }
            // The Or's own condition and probability are still applied, and also on every call.
            result &= super.evaluate(event, saveGame, context, extraInfo);
            return result;
        }
    }

    public static class Not extends SpecialTrigger
    {
        /**
         * The single child built from the "trigger" dictionary.
         */
        SpecialTrigger trigger;

        protected Not(Dictionary description)
        {
            super(description);
            trigger = SpecialTrigger.createTrigger(description.getDictionary("trigger"));
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            // The Not's own condition and probability come first, and the && short-circuit means
            // the child is only evaluated, and its state only touched, when they pass.
            return super.evaluate(event, saveGame, context, extraInfo) && !trigger.evaluate(event, saveGame, context, extraInfo);
        }
        
        @Override
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {
                // The Not counts as updated only when its child also accepts the nested "trigger"
                // description.
                updated = trigger.update(description.getDictionary("trigger"));
            }
            
            return updated;
        }

        @Override
        public Dictionary getSaveData()
        {
            // Passes the child's save data through unchanged, with no wrapping, so loadSaveData
            // can hand it straight back.
            return trigger.getSaveData();
        }
        @Override
        public void loadSaveData(Dictionary saveData)
        {
            trigger.loadSaveData(saveData);
        }
    }

    public static class Thrown extends SpecialTrigger
    {
        public Thrown(Dictionary description)
        {
            super(description);
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            // Short-circuits, so for other events no condition is evaluated and no random number
            // is drawn.
            return event == SpecialTrigger.Event.THROW && super.evaluate(event, saveGame, context, extraInfo);
        }
    }

    public static class Owned extends SpecialTrigger
    {
        public Owned(Dictionary description)
        {
            super(description);
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            boolean isOwned = false;
            // Applies to any event; the condition and probability are checked first, and the ball
            // stored under BALL_KEY is then asked whether the save game owns it.
            if(super.evaluate(event, saveGame, context, extraInfo))
            {
                BowlingBall ball = (BowlingBall)extraInfo.get(BALL_KEY);
                isOwned = ball.owned(saveGame);
            }
            return isOwned;
        }
    }

    public static class ExpressionTrigger extends SpecialTrigger
    {
        /**
         * Comparison built from the description's "lhs" and "rhs" sub-expressions with the
         * operator chosen by type.
         */
        private ExpressionEvaluation.Expression expression;
        /**
         * Static context shared by all ExpressionTrigger instances, separate from sharedContext;
         * it is refilled before each comparison.
         */
        private static final ExpressionEvaluation.Context REUSABLE_CONTEXT = new ExpressionEvaluation.Context();

        public ExpressionTrigger(Dictionary description, ExpressionEvaluation.BinaryExpression.Operator operator)
        {
            super(description);
            expression = new ExpressionEvaluation.BinaryExpression(
                    operator,
                    ExpressionEvaluation.parseExpression(description, "lhs"),
                    ExpressionEvaluation.parseExpression(description, "rhs"));
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            REUSABLE_CONTEXT.saveGame = saveGame;
            REUSABLE_CONTEXT.context = context;
            REUSABLE_CONTEXT.info = extraInfo;
            // The comparison is tested first; the base condition and probability roll happen only
            // when it yields nonzero.
            return expression.evaluate(REUSABLE_CONTEXT) != 0 ? super.evaluate(event, saveGame, context, extraInfo) : false;
        }
        
        @Override
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {            
                // Since super.update already accepted the type, the final else is reached only for
                // ">".
                String type = description.getString("type");
                ExpressionEvaluation.BinaryExpression.Operator operator;
    
                if ("<".equals(type))
                    operator = ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN;
                else if ("<=".equals(type))
                    operator = ExpressionEvaluation.BinaryExpression.Operator.LESS_THAN_OR_EQUAL;
                else
                    operator = ExpressionEvaluation.BinaryExpression.Operator.GREATER_THAN;
                
                // The comparison is rebuilt from the new "lhs" and "rhs", replacing the previous
                // expression.
                expression = new ExpressionEvaluation.BinaryExpression(
                        operator, 
                        ExpressionEvaluation.parseExpression(description, "lhs"), 
                        ExpressionEvaluation.parseExpression(description, "rhs"));
                updated = true;
            }
            
            return updated;
        }
    }

    public static class Leave extends SpecialTrigger
    {
        /**
         * Set for "leave1" and "leavesplit": the leave counts only when scores.strikePossible
         * holds for that frame and ball.
         */
        private boolean firstOnly;
        /**
         * Set for "leavesplit": the ending pin configuration must satisfy Pins.isSplit.
         */
        private boolean splitsOnly;
        private int[] validConfigs;
        /**
         * From "notstrike": rejects an ending configuration of 0, the value Strike and Spare
         * require.
         */
        private boolean noStrikes;

        public Leave(Dictionary description, boolean firstOnly, boolean splitsOnly)
        {
            super(description);
            this.firstOnly = firstOnly;
            this.splitsOnly = splitsOnly;

            validConfigs = parseConfigs(description);
            noStrikes = description.getBoolean("notstrike");
            
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            if(event == SpecialTrigger.Event.BOWLED)
            {
                Scores scores = (Scores)extraInfo.get(SCORES_KEY);
                int frame = extraInfo.getInt(FRAME_KEY);
                int frameball = extraInfo.getInt(FRAME_BALL_KEY);
                int endingConfig = extraInfo.getInt(ENDING_CONFIG_KEY);

                // Every clause must hold before the base check runs. Example: a "leave" trigger
                // with no config list and no "notstrike" passes every BOWLED event, including one
                // ending in configuration 0.
                if((!firstOnly || scores.strikePossible(frame, frameball)) && (!splitsOnly || Pins.isSplit(endingConfig)) && checkConfigValid(validConfigs, endingConfig) && !(noStrikes && endingConfig==0))
                {
                    return super.evaluate(event, saveGame, context, extraInfo);
                }
            }
            return false;
        }
        
        @Override
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {          
                // Flags are re-derived from the type, so editing between "leave", "leave1" and
                // "leavesplit" takes effect without rebuilding the trigger.
                firstOnly = !("leave".equals(description.getString("type")));
                splitsOnly = ("leavesplit".equals(description.getString("type")));

                validConfigs = parseConfigs(description);
                noStrikes = description.getBoolean("notstrike");
                
                updated = true;
            }
            
            return updated;
        }
    }

    public static class Spare extends SpecialTrigger
    {
        private int[] validConfigs;
        /**
         * From "split". Unlike Leave, both this flag and validConfigs are tested against the
         * starting configuration, that is, the pins standing before the ball.
         */
        private boolean splitsOnly;
        public Spare(Dictionary description)
        {
            super(description);
            
            validConfigs = parseConfigs(description);
            splitsOnly = description.getBoolean("split");
        }

        
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            if(event == SpecialTrigger.Event.BOWLED)
            {
                Scores scores = (Scores)extraInfo.get(SCORES_KEY);
                // Matches when a spare was possible on this frame and ball and the ball ended with
                // configuration 0.
                if(scores.sparePossible(extraInfo.getInt(FRAME_KEY), extraInfo.getInt(FRAME_BALL_KEY))
                        && extraInfo.getInt(ENDING_CONFIG_KEY) == 0
                        && (!splitsOnly || Pins.isSplit(extraInfo.getInt(STARTING_CONFIG_KEY)))
                        && checkConfigValid(validConfigs, extraInfo.getInt(STARTING_CONFIG_KEY)))
                    {
                        return super.evaluate(event, saveGame, context, extraInfo);
                    }
            }
            return false;
        }
        
        @Override
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {
                validConfigs = parseConfigs(description);
                splitsOnly = description.getBoolean("split"); 
                updated = true;
            }
            
            return updated;            
        }
    }

    public static class Strike extends SpecialTrigger
    {
        /**
         * Length of the strike run this ball must complete; read from "consecutive" with a default
         * of 1.
         */
        private int consecutiveStrikesRequired;
        /**
         * When true, the run must be exactly the required length, so a longer streak no longer
         * matches.
         */
        private boolean consecutiveExact;
        
        public Strike(Dictionary description)
        {
            super(description);
            
            // Fields are loaded through update, which sets them only when the type is "strike";
            // otherwise they keep their defaults, 0 and false.
            update(description);
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            if(event == SpecialTrigger.Event.BOWLED)
            {
                Scores scores = (Scores)extraInfo.get(SCORES_KEY);
                int frame = extraInfo.getInt(FRAME_KEY);
                int frameball = extraInfo.getInt(FRAME_BALL_KEY);
                int previousStrikeFrame = 0;
                int previousStrikeBall = 0;

                // Locates the ball before this one. Examples: frame 3 ball 1 gives frame 3 ball 0,
                // and frame 3 ball 0 steps back to frame 2 ball 0.
                previousStrikeFrame = frame;
                previousStrikeBall = frameball - 1;
                if(previousStrikeBall < 0)
                {
                    previousStrikeBall = 0;
                    previousStrikeFrame--;
                }
                
                int strikeCount = 0;
                // On frame 0 ball 0 the previous frame becomes -1, so the strike count stays 0.
                if(previousStrikeFrame >= 0)
                    strikeCount = scores.countConsecutiveStrikesThrough(previousStrikeFrame, previousStrikeBall);

                // strikeCount holds the strikes before this one, hence the minus one. Example:
                // consecutive 3 needs strikeCount of at least 2; with consecutiveExact it must be
                // exactly 2, so a fourth strike in a row fails. With the default of 1, any strike
                // qualifies.
                if(scores.strikePossible(frame, frameball) 
                        && extraInfo.getInt(ENDING_CONFIG_KEY) == 0 
                        && ((!consecutiveExact && strikeCount >= consecutiveStrikesRequired - 1) 
                                || (consecutiveExact && strikeCount == consecutiveStrikesRequired - 1)))
                {
                    return super.evaluate(event, saveGame, context, extraInfo);
                }
            }
            return false;
        }
        
        @Override
        public boolean update(Dictionary description)
        {
            boolean updated = false;
            if (super.update(description))
            {             
                consecutiveStrikesRequired = description.getInt("consecutive", 1);
                consecutiveExact = description.getBoolean("consecutiveExact");    
                updated = true;
            }
            
            return updated;            
        }
    }

    public static class Game extends SpecialTrigger
    {
        /**
         * Records that the decision for the current game has been made, so it is made only once.
         */
        private boolean evaluatedThisGame;
        /**
         * Result of that decision, returned for every later event until the next reset.
         */
        private boolean activated;
        /**
         * Optional location identifiers; when null, any location qualifies.
         */
        private List<?> locationNames;

        public Game(Dictionary description)
        {
            super(description);
            locationNames = description.getList("locations");
        }

        @Override
        public boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary extraInfo)
        {
            // Game start and end clear both flags, so this call returns false and the next THROW
            // makes a fresh decision.
            if(event == SpecialTrigger.Event.GAME_ENDED || event == SpecialTrigger.Event.GAME_STARTED)
            {
                activated = false;
                evaluatedThisGame = false;
            }
            else if(!activated && !evaluatedThisGame && event == SpecialTrigger.Event.THROW)
            {
                // Marked before the checks, so a failed location test or probability roll is not
                // retried later in the same game.
                evaluatedThisGame = true;
                boolean activate = true;
                if(locationNames != null)
                {
                    // The current Location comes from extraInfo and its identifier is searched in
                    // the configured list.
                    Location location = (Location)extraInfo.get(LOCATION_KEY);
                    activate = locationNames.contains(location.getIdentifier());
                }
                // The condition and probability are tested only when the location matches.
                activate = activate && super.evaluate(event, saveGame, context, extraInfo);
                activated = activate;
            }
            return activated;
        }

        @Override
        public Dictionary getSaveData()
        {
            // Writes nothing until a decision has been made, so untouched Game triggers stay null
            // and composites can skip them.
            return evaluatedThisGame ||activated ? Dictionary.dictionaryWithObjectsAndKeys(
                    evaluatedThisGame, "evaluated",
                    activated, "activated") : null;
        }

        @Override
        public void loadSaveData(Dictionary saveData)
        {
            // Restores both flags so a resumed game neither repeats nor loses its decision.
            evaluatedThisGame = saveData.getBoolean("evaluated");
            activated = saveData.getBoolean("activated");
        }
    }
}
