/*
 * Builds the label and value rows of the player stats panel from the save game and feeds them to
 * an animation-driven scroll view. The constructor computes every row once and sizes a cache with
 * one row animation slot per row. When the scroll view is configured, the inner delegate fills the
 * header texts, then lays out row views by cloning the first row's template and stacking each row
 * below the previous one. As each custom row view loads, its index is read from its identifier and
 * a large or small row animation is loaded lazily. A static field records which animation already
 * received the extra rows and height, so configuring the same animation again does not grow it
 * twice.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the content in the currently-viewed player stats.
 *
 */
public class Stats {
    /**
     * Row views are named by this prefix plus the row index, such as statRow0 and statRow1;
     * getCustomViewAnimation reads the digits after it back as an index into stats.
     */
    private static final String STAT_ROW_ID_PREFIX = "statRow";

    /**
     * List order is display order: row view i, rowAnimations[i] and stats.get(i) all refer to the
     * same entry.
     */
    private List<StatRow> stats = new ArrayList<StatRow>();
    private Animation animation;
    /**
     * Lazily filled by getRowAnimation; its length equals the number of rows computed in the
     * constructor.
     */
    private Animation[] rowAnimations;
    private StatsAnimationDelegate delegate;
    public final SaveGame saveGame;

    public Stats(SaveGame saveGame, Animation animation) {
        super();
        this.saveGame = saveGame;
        this.animation = animation;
        this.delegate = new StatsAnimationDelegate();
        calculateStats();
        // Sized after calculateStats so that it holds exactly one slot per computed row.
        rowAnimations = new Animation[stats.size()];
    }

    private void calculateStats() {
        // Cleared first so that a second call would not append a duplicate set of rows.
        stats.clear();
        // The per-circuit blocks come first, in enum order, ahead of the global rows.
        for (CircuitType circuitType : CircuitType.values()) {
            addCircuitStats(circuitType);
        }
        StatsData data = saveGame.gameData.stats;
        // The boolean selects the row template: true loads statLarge.animation and false loads
        // statSmall.animation.
        stats.add(new StatRow(true, "Games Won", data.getGamesWon() + "/" + data.getTotalHeadToHeadMatches()));
        stats.add(new StatRow(true, "Bowling Balls Owned", saveGame.bowlingBalls.numberOfOwnedRegularBalls() + "/"
                + data.getNumberOfRegularBowlingBallsAvailable(saveGame)));
        stats.add(new StatRow(true, "Special Balls Unlocked", saveGame.bowlingBalls.numberOfOwnedSpecialBalls() + "/"
                + BowlingBall.getSpecialBalls().length));
        stats.add(new StatRow(false, "Lightning Balls Used", String.valueOf(BowlingBall.getLightningBall().getUseCount(
                saveGame))));
        stats.add(new StatRow(false, "Splitter Balls Used", String.valueOf(BowlingBall.getSplitBall().getUseCount(
                saveGame))));
        stats.add(new StatRow(false, "Bomb Balls Used", String.valueOf(BowlingBall.getBombBall().getUseCount(saveGame))));
        stats.add(new StatRow(true, "Opponents Unlocked", Unlockables.Type.OPPONENT.getUnlockedCount(saveGame) + "/"
                + ComputerPlayer.getUnlockablePlayerCount(saveGame)));
        stats.add(new StatRow(true, "Locations Unlocked", Unlockables.Type.LOCATION.getUnlockedCount(saveGame) + "/"
                + Location.getAvailableLocationCount(saveGame)));
        stats.add(new StatRow(true, "Oil Patterns Unlocked", Unlockables.Type.OIL_PATTERN.getUnlockedCount(saveGame)
                + "/" + OilPattern.values().length));
        // The displayed best game is capped at 300.
        stats.add(new StatRow(true, "Best Game Score", String.valueOf(Math.min(300, data.getBestGameScore()))));
        // With no played career tournaments the average is 0, so this row shows 0.0.
        stats.add(new StatRow(true, "Best Tournament Average", String.format("%.1f", getBestTournamentAverage())));
        stats.add(new StatRow(true, "Strikes Rolled", data.getStrikes() + "/" + data.getStrikeAttempts()));
        stats.add(new StatRow(true, "Spares Picked Up", data.getSpares() + "/" + data.getSpareAttempts()));
        stats.add(new StatRow(true, "Splits Converted", data.getSplitConversions() + "/" + data.getSplitAttempts()));
        stats.add(new StatRow(true, "Gutterballs", data.getGutterBalls() + "/" + data.getTotalRolls()));

        // These rows exist only when game services are available, so the row count varies; the
        // cache and the layout both follow stats.size().
        if (MainApplication.getMainApplication().hasGoogleGameServices()) {
            int totalWins = data.getMultiplayerGamesWon();
            int totalTies = data.getMultiplayerGamesTied();
            int totalLosses = data.getMultiplayerGamesLost();
            stats.add(new StatRow(true, "Multiplayer Points", String.valueOf(data.getMultiplayerLeaderboardScore())));
            // The total is the sum of wins, ties and losses, for example 12 + 3 + 5 = 20.
            stats.add(new StatRow(true, "Total Multiplayer Games", String.valueOf(totalWins + totalTies + totalLosses)));
            stats.add(new StatRow(true, "Total Multiplayer Wins", String.valueOf(totalWins)));
            stats.add(new StatRow(false, "Wins", String.valueOf(data.getMultiplayerGamesExplicitlyWon())));
            stats.add(new StatRow(false, "Wins by Forfeit", String.valueOf(data.getMultiplayerGamesOpponentForfeit())));
            stats.add(new StatRow(true, "Total Multiplayer Ties", String.valueOf(totalTies)));
            stats.add(new StatRow(true, "Total Multiplayer Losses", String.valueOf(totalLosses)));
            stats.add(new StatRow(false, "Losses", String.valueOf(data.getMultiplayerGamesExplicitlyLost())));
            stats.add(new StatRow(false, "Losses by Forfeit", String.valueOf(data.getMultiplayerGamesForfeit())));
            // Rounds to one decimal before formatting: 187.46 gives Math.round(1874.6) = 1875, and
            // 1875 × 0.1f gives about 187.5, shown as "187.5".
            stats.add(new StatRow(true, "Multiplayer Average", String.format("%.1f",
                    Math.round(data.getMultiplayerAverage() * 10.0) * 0.1f)));
            stats.add(new StatRow(true, "Multiplayer Challenges Completed", String.valueOf(data
                    .getMultiplayerChallengesCompleted())));
            stats.add(new StatRow(false, "Max Consecutive Completed", String.valueOf(data
                    .getMultiplayerMaxConseuctiveChallengesCompleted())));
        }
    }

    /**
     * Adds exactly five rows per circuit type: circuits completed, circuit gold stars, tournaments
     * completed, tournament gold stars and challenges completed.
     */
    private void addCircuitStats(CircuitType circuitType) {
        int circuitCount = Circuit.getCircuitCount(circuitType);
        String circuitPrefix = circuitType.getDisplayName();
        // Completed counts circuits at bronze or better, while the following gold row counts only
        // those at gold or better; both use the same circuit count as denominator.
        stats.add(new StatRow(true, circuitPrefix + " Circuits Completed", Circuit.countCircuitsBetterThanOrEqualTo(
                saveGame, StarState.BRONZE, circuitType)
                + "/" + circuitCount));
        stats.add(new StatRow(false, "Gold Stars", Circuit.countCircuitsBetterThanOrEqualTo(saveGame, StarState.GOLD,
                circuitType)
                + "/" + circuitCount));

        // Look at tournaments next.
        int tournamentCount = Tournament.getTournamentCount(circuitType);
        stats.add(new StatRow(true, circuitPrefix + " Tournaments Completed", Tournament.getTournamentCompletedCount(
                saveGame, StarState.BRONZE, circuitType)
                + "/" + tournamentCount));
        stats.add(new StatRow(false, "Gold Stars", Tournament.getTournamentCompletedCount(saveGame, StarState.GOLD,
                circuitType)
                + "/" + tournamentCount));

        // Challenges are shown out of the tournament count of this circuit type.
        stats.add(new StatRow(false, "Challenges Completed", saveGame.gameData.stats.countChallengesCompleted(saveGame,
                circuitType)
                + "/" + tournamentCount));
    }

    /**
     * Returns the best tournament average
     *
     * @return the highest per-round average over all career tournaments, or 0 if none were played
     */
    private float getBestTournamentAverage() {
        // Only career circuits are scanned; other circuit types never affect this value.
        int circuitCount = Circuit.getCircuitCount(CircuitType.CAREER);

        float bestAverage = 0;
        for (int c = 0; c < circuitCount; c++) {
            Circuit circuit = Circuit.getCircuit(CircuitType.CAREER, c);
            int tournamentCount = circuit.getTournamentCount();
            for (int t = 0; t < tournamentCount; t++) {
                Tournament tournament = circuit.getTournament(t);
                String identifier = tournament.getIdentifier();
                int rounds = saveGame.tournamentResults.getBestRounds(identifier);
                // Tournaments with no recorded rounds are skipped, which also avoids dividing by
                // zero.
                if (rounds > 0) {
                    int score = saveGame.tournamentResults.getBestScore(identifier);
                    // For example, a best score of 1200 over 6 rounds averages 200.0.
                    float average = (float) score / (float) rounds;
                    if (average > bestAverage) {
                        bestAverage = average;
                    }
                }
            }
        }
        return bestAverage;
    }

    public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    /**
     * Static, so it is shared by every Stats instance and compared by reference against the
     * current animation.
     */
    private static Animation statsAnimationCreatedFor;

    private void configureStatsContent() {
        StatsData data = saveGame.gameData.stats;
        AnimationSequence sequence = animation.getSequence("slideout_statsScrollContent");
        HumanPlayer human = HumanPlayer.getSharedHumanPlayer();
        AnimationUtils.setProperty(animation, sequence, "fbName", Property.TEXT, human.getName());
        AnimationUtils.setProperty(animation, sequence, "levelNumber", Property.TEXT, String.valueOf(saveGame.experienceManager.getLevel()));
        // Levels above 999 are tinted with RGBA (1, 1, 0, 1), which is yellow.
        if (saveGame.experienceManager.getLevel() > 999){
            AnimationUtils.setColor(animation, sequence, "levelNumber", 1.0F, 1.0F, 0.0F, 1.0F);
        }
        // Stored in tenths of a percent: a fraction of 0.4567 becomes 456.7, which rounds to 457
        // and is shown as "45.7%".
        int progress = Math.round(data.getPercentCompleted(saveGame) * 1000f);
        String progressString = progress / 10 + "." + (progress % 10) + "%";
        // Pads the text with leading '0' characters to a width of five, so "5.0%" would read
        // "05.0%".
        progressString = StringUtilities.leftPad(progressString, 5, '0');
        AnimationUtils.setProperty(animation, sequence, "gameProgressPercent", Property.TEXT, progressString);

        // Placeholder text shown until at least one game has been played.
        String lifetimeAverage = "---.-";
        int totalGamesPlayed = data.getTotalGamesPlayed();
        if (totalGamesPlayed > 0) {
            int lifetimeTotal = data.getTotalScore();
            // Rounded to tenths: a total of 3745 over 20 games gives 37450 / 20 = 1872.5, which
            // rounds to 1873 and is shown as "187.3".
            int lifetimeAverage10 = Math.round(lifetimeTotal * 10f / totalGamesPlayed);
            lifetimeAverage = (lifetimeAverage10 / 10) + "." + (lifetimeAverage10 % 10);
        }
        AnimationUtils.setProperty(animation, sequence, "lifetimeAverage", Property.TEXT, lifetimeAverage);

        // The row layout is built only once per animation: a newly loaded animation gets its own
        // row views and content height, while reopening on the same animation does not grow it again.
        if (statsAnimationCreatedFor != animation) {
            // Row 0 serves as the template; its Y position and height anchor all the other rows.
            AnimatedViewInfo firstRow = animation.getView(STAT_ROW_ID_PREFIX + "0");
            float yPosition = sequence.getFloatProperty(firstRow, Property.POSITION_Y, 0);
            float rowHeight = sequence.getFloatProperty(firstRow, Property.SIZE_Y, 0);
            // Starts at the template height, so row 1 sits directly below row 0. Each later row is
            // offset by the heights of the rows loaded before it.
            float totalAdditionalHeight = rowHeight;

            int statCount = stats.size();
            Size size = new Size();
            // Now loop and repeat for all of the stats we have.
            for (int i = 1; i < statCount; i++) {
                String rowID = STAT_ROW_ID_PREFIX + i;
                AnimatedViewInfo newView = animation.getView(rowID);
                // An existing view with this identifier is reused; otherwise a new custom view is
                // created for the row.
                if (newView == null) {
                    newView = new AnimatedViewInfo(animation, rowID, Type.CUSTOM);
                }
                // Copies every template property first, then overrides only the Y position.
                sequence.copyView(firstRow, newView);
                sequence.setProperty(newView, Property.POSITION_Y, 0, yPosition + totalAdditionalHeight);
                // Loading the row animation here also fills its text, and its own size gives this
                // row's height, so large and small rows stack correctly.
                Animation rowAnimation = getRowAnimation(i);
                AnimationSequence rowSequence = rowAnimation.getSequence("statRow");
                // The same Size object is reused for each measurement.
                size = rowSequence.getSize(size);
                totalAdditionalHeight += size.height;
            }
            // Keeps only the height added beyond the first row. For example, a template of 40 with
            // rows of 40 and 24 gives 104 - 40 = 64.
            totalAdditionalHeight -= rowHeight;

            size = sequence.getSize(size);
            size.height += totalAdditionalHeight;
            sequence.setSize(size);
            // Recorded only after the height is applied, so any later pass over this same
            // animation skips the layout.
            statsAnimationCreatedFor = animation;
        }
    }

    /**
     * Loads a row animation on first request and caches it; the row must be within 0 to
     * stats.size() - 1.
     */
    public Animation getRowAnimation(int row) {
        if (rowAnimations[row] == null) {
            StatRow statRow = stats.get(row);
            String filename;
            if (statRow.large) {
                filename = "statLarge.animation";
            } else {
                filename = "statSmall.animation";
            }
            Animation rowAnimation = Animation.load(filename, true);
            rowAnimations[row] = rowAnimation;
            // Called after the slot is filled, because updateRowAnimation reads the animation from
            // the cache.
            updateRowAnimation(row);
        }
        return rowAnimations[row];
    }

    /**
     * Requires rowAnimations[row] to be loaded already, as getRowAnimation ensures; it writes the
     * row's label and value texts.
     */
    public void updateRowAnimation(int row) {
        StatRow statRow = stats.get(row);
        Animation rowAnimation = rowAnimations[row];
        AnimationSequence rowSequence = rowAnimation.getSequence("statRow");
        AnimationUtils.setProperty(rowAnimation, rowSequence, "statTitle", Property.TEXT, statRow.label);
        AnimationUtils.setProperty(rowAnimation, rowSequence, "statTotal", Property.TEXT, statRow.value);
    }

    private class StatsAnimationDelegate extends AnimationDelegate {
        /**
         * True only until the first configuration, so the scroll position is kept when the content
         * is configured again.
         */
        private boolean resetScrollView = true;

        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            View view;
            // The profile image slot is given a player image view for the shared human player;
            // every other view gets the default.
            if (viewInfo.getIdentifier().equals("profileImage")) {
                PlayerImageView component = new PlayerImageView();
                view = component;
                component.setPlayer(HumanPlayer.getSharedHumanPlayer());
            } else {
                view = super.willLoadView(animationView, viewInfo);
            }
            return view;
        }

        @Override
        protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo scrollViewInfo, ScrollView scrollView,
                Dictionary pageInfo) {
            // Used only to find the content sequence; the row layout itself works on the animation
            // given to the constructor.
            Animation animation = animationView.getSequence().getAnimation();
            AnimationView contentView = new AnimationView();
            // Sets this delegate on the content view so that its statRow views are routed through
            // getCustomViewAnimation.
            contentView.setDelegate(this);
            // Runs before setSequence so that the texts, row views and content height are in place
            // when the content view takes the sequence.
            configureStatsContent();
            contentView.setSequence(animation.getSequence("slideout_statsScrollContent"));
            scrollView.setContentView(contentView);
            scrollView.setClippingEnabled(true);
            scrollView.setShowsVerticalScrollBar(true);
            if (resetScrollView) {
                scrollView.scrollToPage(0, 0, false);
                resetScrollView = false;
            }
        }

        @Override
        protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo viewInfo,
                AnimationView customView, String identifier) {
            String viewIdentifier = viewInfo.getIdentifier();
            Animation viewAnimation;
            if (viewIdentifier.startsWith(STAT_ROW_ID_PREFIX)) {
                // "statRow12" yields row 12; a suffix that is not a number would throw
                // NumberFormatException.
                int row = Integer.parseInt(viewIdentifier.substring(STAT_ROW_ID_PREFIX.length()));
                viewAnimation = getRowAnimation(row);
            } else {
                viewAnimation = super.getCustomViewAnimation(animationView, viewInfo, customView, identifier);
            }
            return viewAnimation;
        }
    }

    /**
     * One displayed stat: the label, the preformatted value text, and whether it uses the large or
     * small template.
     */
    private static class StatRow {
        public boolean large;
        public String label;
        public String value;

        public StatRow(boolean large, String label, String value) {
            super();
            this.large = large;
            this.label = label;
            this.value = value;
        }

    }

}
