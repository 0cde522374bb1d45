/*
 * Builds the scrollable trophy room content: a section of 300-game rings and a grid of tournament
 * trophies, laid out by editing the shared "slideout_trophyRoomScrollContent" sequence. When the
 * scroll view is configured, the delegate sets the ring text and ring row slots first, then
 * collects trophy tournaments and trophy row slots, growing the content and shifting the views
 * below as rows are added. Each row slot's content is loaded lazily, when the delegate is asked
 * for that custom view's animation, and ring details (diamonds, image, breadcrumb) are filled in
 * when a ring's sequence is requested. Breadcrumbs compare current counts with values in shared
 * preferences, which the ring and trophy dialog handlers update. Ring slots are rotated so an
 * in-progress ring shows first, and focus setup reverses that rotation.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TrophyDialogView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

public class TrophyRoom {
    /**
     * Number of distinct ring images; ring index RING_VARIATIONS (6) is the extra slot that
     * getTotalRings adds only for a ring in progress once six rings are shown.
     */
    public static final int RING_VARIATIONS = 6;
    public static final String RING_PLACEHOLDER_IMAGE = "300ring.ctx";
    public static final int MAX_RING_DIAMONDS = 12;
    /**
     * A ring takes 13 300-games: in getDiamondsInRing the first game of a ring shows it with no
     * diamonds, and each further game adds one, up to 12.
     */
    public static final int GAMES_PER_RING = MAX_RING_DIAMONDS + 1;

    private static final String PLACEHOLDER_TROPHY_IMAGE_NAME = "trophy_regionalMW_gold.ctx";
    private static final String TROPHY_ROW_IDENTIFIER_PREFIX = "trophy_row";
    private static final String RING_ROW_IDENTIFIER_PREFIX = "ring_row";
    private static final int TROPHIES_PER_ROW = 3;
    private static final int RINGS_PER_ROW = 3;
    private static final String RING_FOCUS_ITEM_ID_PREFIX = "ringButton_inside_ring";
    private static final String TROPHY_BUTTON_ID_PREFIX = "button_generic_glow";
    private static final String RING_BUTTON_ID = "button_ring_generic_glow";

    /**
     * Static, so it outlives each TrophyRoom: it holds the ring row count the content sequence was
     * last laid out for, and addRingRowsToAnimation shifts views by the difference from it; it
     * starts at 1, the single ring_row0 template row.
     */
    private static int previousRowCount = 1;
    /**
     * Static flag set once the trophy section has been grown; after that addTrophyRowsToAnimation
     * does not resize it again, whatever the trophy count.
     */
    private static boolean trophyAnimationUpdated;

    public final SaveGame saveGame;
    /**
     * Per-row cache of ring row animations, filled lazily; its length is the current ring row
     * count and decides which ring_row views are kept in getCustomViewAnimation.
     */
    private Animation[] ringRowAnimations;
    private TrophyRoomDelegate delegate;
    private ScrollView mainScrollView;
    private Animation animation;
    /**
     * Per-row cache of trophy row animations, three tournaments each; displayTrophyInfo reads it
     * to reach a slot's breadcrumb.
     */
    private Animation trophyAnimations[];
    /**
     * Tournaments shown in the grid, in circuit then tournament order; each trophy button's tag is
     * its index in this array.
     */
    private Tournament[] tournamentsWithTrophies;
    /**
     * Only the first scroll view configuration of this instance scrolls to the top.
     */
    private boolean resetScrollView = true;

    public TrophyRoom(SaveGame saveGame, Animation animation) {
        this.saveGame = saveGame;
        this.animation = animation;
        delegate = new TrophyRoomDelegate();
    }

    public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    /**
     * Sets the ring totals text, e.g. 14 games gives "300 Games: 14" and "300 Rings", then lays
     * out the ring rows; it has to run before configureTrophiesContent, because the ring layout
     * moves trophy_row0, which the trophy rows are placed from.
     */
    public void configureRingsContent() {
        AnimationSequence contentSequence = animation.getSequence("slideout_trophyRoomScrollContent");
        int pba300Games = saveGame.gameData.stats.getPBA300Games();
        AnimationUtils.setProperty(animation, contentSequence, "diamondTotal", Property.TEXT, "300 Games: "
                + pba300Games);
        AnimationUtils.setProperty(animation, contentSequence, "300RingText", Property.TEXT, (pba300Games <= GAMES_PER_RING ? "300 Ring"
                : "300 Rings"));

        addRingRowsToAnimation();
    }

    private boolean isRingInProgress() {
        // True when the count is not a multiple of 13, e.g. 15 games; false for 0, 13 or 26, so
        // zero games never counts as in progress.
        return saveGame.gameData.stats.getPBA300Games() % GAMES_PER_RING != 0;
    }

    private int getTotalRings() {
        // Rounds a partial ring up and shows at least one: 0 or 13 games give 1, 14 gives 2. Past
        // six, 79 games gives ceil(6.08) = 7, capped to 6 and raised to 7 again because 79 % 13 is
        // 1, while 91 games gives 6.
        int ringCount = (int) Math.ceil(Math.max(1, saveGame.gameData.stats.getPBA300Games() / (float) GAMES_PER_RING));
        // There is a max number of rings we will display
        if (ringCount > RING_VARIATIONS) {
            // If there is a ring in progress show the max number of rings that have been completed plus one for the
            // in progress ring. Otherwise show the number of ones that have been completed.
            ringCount = RING_VARIATIONS;
            if (isRingInProgress()) {
                ringCount++;
            }
        }
        return ringCount;
    }

    /**
     * Only the last shown ring can be partial: games % 13 - 1 diamonds, so 15 games gives 1 and 14
     * gives 0; a multiple of 13 gives -1, turned into a full 12. With no games the result stays
     * -1, and getCustomViewSequence then removes all twelve diamonds.
     */
    private int getDiamondsInRing(int ring) {
        // Last ring might be filling up
        int diamondsInRing;
        if (ring == getTotalRings() - 1) {
            int pba300Games = saveGame.gameData.stats.getPBA300Games();
            diamondsInRing = pba300Games % GAMES_PER_RING - 1;
            if (diamondsInRing < 0 && pba300Games > 0)
                diamondsInRing = MAX_RING_DIAMONDS;
        } else {
            diamondsInRing = MAX_RING_DIAMONDS;
        }
        return diamondsInRing;
    }

    /**
     * Multiplier shown as "xN". Below 91 games (seven full rings), and for the extra slot 6, it is
     * 1. From 91 on, each full set of six rings adds one to every slot and the leftover rings add
     * one more to the lowest slots: 100 games gives 7 completed rings, one set and remainder 1, so
     * ring 0 counts 2 and rings 1 to 5 count 1.
     */
    private int getCountOfRing(int ring) {
        int count;
        int pba300Games = saveGame.gameData.stats.getPBA300Games();
        if (pba300Games < (RING_VARIATIONS + 1) * GAMES_PER_RING || ring == RING_VARIATIONS) {
            count = 1;
        } else {
            int completedRings = pba300Games / GAMES_PER_RING;
            int completedRingSets = completedRings / RING_VARIATIONS;
            count = completedRings % RING_VARIATIONS > ring ? 1 : 0;
            count += completedRingSets;
        }
        return count;
    }

    /**
     * Slots 0 to 5 use their own index as image variation; the extra slot uses the variation the
     * current ring cycles to: 100 games gives 100 / 13 = 7, in progress so nothing is subtracted,
     * and 7 % 6 = 1.
     */
    private int getRingVariation(int i) {
        if (i >= RING_VARIATIONS) {
            return (saveGame.gameData.stats.getPBA300Games() / GAMES_PER_RING - (isRingInProgress() ? 0 : 1))
                    % RING_VARIATIONS;
        }
        return i;
    }

    private void addRingRowsToAnimation() {
        int totalRings = getTotalRings();
        // One row per three rings, rounded up: 1 to 3 rings make 1 row, 4 to 6 make 2, and 7 make
        // 3.
        int rowCount = (totalRings - 1) / RINGS_PER_ROW + 1;
        ringRowAnimations = new Animation[rowCount];

        AnimationSequence contentSequence = animation.getSequence("slideout_trophyRoomScrollContent");
        // ring_row0 is the template: each row copies its properties and sits one row height lower,
        // so row 2 lands at startY + 2 * height.
        AnimatedViewInfo ringTemplate = animation.getView("ring_row0");
        float rowStartY = contentSequence.getFloatProperty(ringTemplate, Property.POSITION_Y, 0);
        float rowHeight = contentSequence.getFloatProperty(ringTemplate, Property.SIZE_Y, 0);
        for (int i = 0; i < rowCount; i++) {
            AnimatedViewInfo rowInfo = animation.getView(RING_ROW_IDENTIFIER_PREFIX + i);
            // Rows the animation does not yet define are created as custom views, which the
            // delegate later fills through getCustomViewAnimation.
            if (rowInfo == null) {
                rowInfo = new AnimatedViewInfo(animation, RING_ROW_IDENTIFIER_PREFIX + i, Type.CUSTOM);
            }
            contentSequence.copyView(ringTemplate, rowInfo);
            contentSequence.setProperty(rowInfo, Property.POSITION_Y, 0, rowStartY + i * rowHeight);
        }
        // Resizes by the change since the last layout: growing from 1 to 3 rows adds 2 row heights
        // to the content and moves the listed views below the rings down by that much, while a
        // shrink gives a negative delta that moves them back up. Surplus row views stay in the
        // sequence; getCustomViewAnimation removes them.
        if (rowCount != previousRowCount) {
            float heightDelta = rowHeight * (rowCount - previousRowCount);
            Size contentSize = contentSequence.getSize(null);
            contentSize.height += heightDelta;
            contentSequence.setSize(contentSize);

            AnimatedViewInfo viewToMove = animation.getView("diamondTotal");
            float newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("ringsbackground");
            float newViewHeight = contentSequence.getFloatProperty(viewToMove, Property.SIZE_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.SIZE_Y, 0, newViewHeight);
            viewToMove = animation.getView("contentBorder_9point2");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("totalTrophyText");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("trophiesBackground");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("trophiesFooterBackground");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("titlebar_png1");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("contentBorder_9point4");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("trophy_row0");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("trophiesText");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
        }
        // Recorded after the shift so the next call measures its delta from this layout.
        previousRowCount = rowCount;
    }

    /**
     * Builds and caches a ring row on first request. Each slot view "ringN" is renamed
     * "ringN_index", which getCustomViewSequence and displayRingInfo later parse back into a ring
     * index.
     */
    private Animation getRingRowAnimation(int rowNumber) {
        if (ringRowAnimations[rowNumber] == null) {
            Animation rowAnimation = Animation.load("ring_row.animation", true);

            int totalRings = getTotalRings();
            // The last row can be partial: 7 rings give rows of 3, 3 and 1, and the unused slot
            // views are removed below.
            int ringsInRow = Math.min(totalRings - rowNumber * RINGS_PER_ROW, RINGS_PER_ROW);

            boolean ringInProgress = isRingInProgress();

            for (int ringNumber = 0; ringNumber < ringsInRow; ringNumber++) {
                int colNumber = ringNumber;
                int ringIndex = rowNumber * RINGS_PER_ROW + colNumber;
                // With a ring in progress, slot 0 shows the in-progress (last) ring and the other
                // slots shift down by one: for 5 rings the slots show indices 4, 0, 1, 2, 3.
                // updateFocusItem reverses this mapping.
                if (ringInProgress) {
                    if (ringIndex == 0) {
                        ringIndex = totalRings - 1;
                    } else {
                        ringIndex--;
                    }
                }

                AnimatedViewInfo ringInfo = rowAnimation.getView("ring" + colNumber);
                ringInfo.setIdentifier(ringInfo.getIdentifier() + "_" + ringIndex);
            }
            for (int ringNumber = ringsInRow; ringNumber < RINGS_PER_ROW; ringNumber++) {
                // Remove rings that will not be used
                rowAnimation.removeView(rowAnimation.getView("ring" + ringNumber));
            }

            ringRowAnimations[rowNumber] = rowAnimation;
        }
        return ringRowAnimations[rowNumber];
    }

    /**
     * Collects each tournament that awards trophies, skipping those in hidden circuits until the
     * best place earns a trophy, then lays out the rows and sets the gold count text.
     */
    private void configureTrophiesContent() {
        List<Tournament> tournamentsWithTrophyList = new ArrayList<>();
        int circuitCount = Circuit.getCircuitCount();
        for (int i = 0; i < circuitCount; i++) {
            Circuit circuit = Circuit.getCircuit(i);
            int tournamentCount = circuit.getTournamentCount();
            for (int j = 0; j < tournamentCount; j++) {
                Tournament tournament = circuit.getTournament(j);
                if (tournament.hasTrophy()) {
                    // Tournaments of hidden circuits are only shown once a trophy has been earned
                    if (!circuit.isHidden() || tournament.hasTrophyForPlace(tournament.getBestPlace(saveGame))) {
                        tournamentsWithTrophyList.add(tournament);
                    }
                }
            }
        }

        tournamentsWithTrophies = tournamentsWithTrophyList.toArray(new Tournament[tournamentsWithTrophyList.size()]);

        addTrophyRowsToAnimation();

        AnimationSequence contentSequence = animation.getSequence("slideout_trophyRoomScrollContent");

        // Gold means a best place of 1; the text reads, for example, "Total Gold: 2/9".
        int goldTrophies = 0;
        for (Tournament tournament : tournamentsWithTrophies) {
            int bestPlace = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
            if (bestPlace == 1) {
                goldTrophies = goldTrophies + 1;
            }
        }
        AnimationUtils.setProperty(animation, contentSequence, "totalTrophyText", Property.TEXT, "Total Gold: "
                + goldTrophies + "/"+ tournamentsWithTrophies.length);
    }

    private void addTrophyRowsToAnimation() {
        int totalTrophies = tournamentsWithTrophies.length;
        // For example, 7 trophies give 3 rows; no tournaments give 0 rows.
        int rowCount = (totalTrophies + TROPHIES_PER_ROW - 1) / TROPHIES_PER_ROW; //round up, not down
        trophyAnimations = new Animation[rowCount];

        AnimationSequence contentSequence = animation.getSequence("slideout_trophyRoomScrollContent");
        // Positions are read from trophy_row0 after the ring layout has moved it, so trophy rows
        // start below the resized ring section.
        AnimatedViewInfo trophyTemplate = animation.getView("trophy_row0");
        float rowStartY = contentSequence.getFloatProperty(trophyTemplate, Property.POSITION_Y, 0);
        float rowHeight = contentSequence.getFloatProperty(trophyTemplate, Property.SIZE_Y, 0);
        for (int i = 0; i < rowCount; i++) {
            AnimatedViewInfo rowInfo = animation.getView(TROPHY_ROW_IDENTIFIER_PREFIX + i);
            if (rowInfo == null) {
                rowInfo = new AnimatedViewInfo(animation, TROPHY_ROW_IDENTIFIER_PREFIX + i, Type.CUSTOM);
            }
            contentSequence.copyView(trophyTemplate, rowInfo);
            contentSequence.setProperty(rowInfo, Property.POSITION_Y, 0, rowStartY + i * rowHeight);
        }
        // The template holds one row, so the section grows by rowCount - 1 row heights, and only
        // while the static flag is unset; with no tournaments the delta is minus one row height.
        if (!trophyAnimationUpdated) {
            float heightDelta = rowHeight * (rowCount - 1);
            Size contentSize = contentSequence.getSize(null);
            contentSize.height += heightDelta;
            contentSequence.setSize(contentSize);
            AnimatedViewInfo viewToMove = animation.getView("totalTrophyText");
            float newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            viewToMove = animation.getView("trophiesBackground");
            float newViewHeight = contentSequence.getFloatProperty(viewToMove, Property.SIZE_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.SIZE_Y, 0, newViewHeight);
            viewToMove = animation.getView("trophiesFooterBackground");
            newViewPosition = contentSequence.getFloatProperty(viewToMove, Property.POSITION_Y, 0) + heightDelta;
            contentSequence.setProperty(viewToMove, Property.POSITION_Y, 0, newViewPosition);
            trophyAnimationUpdated = true;
        }
    }

    /**
     * Builds and caches a trophy row on first request. Each slot gets the trophy image for the
     * best place, a breadcrumb only when that place earns a trophy that differs from the level
     * stored when the trophy was last opened, and a button tagged with its index into
     * tournamentsWithTrophies.
     */
    private Animation getTrophyRowAnimation(int rowNumber) {
        if (trophyAnimations[rowNumber] == null) {
            Animation rowAnimation = Animation.load("trophy_row.animation", true);

            int trophiesInRow = Math.min(tournamentsWithTrophies.length - rowNumber * TROPHIES_PER_ROW,
                    TROPHIES_PER_ROW);

            AnimationSequence rowSequence = rowAnimation.getSequence(TROPHY_ROW_IDENTIFIER_PREFIX);

            for (int i = 0; i < trophiesInRow; i++) {
                Tournament tournament = tournamentsWithTrophies[rowNumber * TROPHIES_PER_ROW + i];
                int trophyRank = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
                // A place that earns no trophy counts as rank 0, which hides the breadcrumb; the
                // image is still chosen from the raw best place.
                if (!tournament.hasTrophyForPlace(trophyRank)) {
                    trophyRank = 0;
                }
                String trophyImageName = tournament.getTrophyImage(saveGame.tournamentResults.getBestPlace(tournament
                        .getIdentifier()));

                AnimationUtils.addSubstituteImage(rowAnimation, PLACEHOLDER_TROPHY_IMAGE_NAME, trophyImageName);
                AnimationUtils.setProperty(rowAnimation, TROPHY_ROW_IDENTIFIER_PREFIX, "trophy" + i,
                        Property.IMAGE_NAME, trophyImageName);

                int trophyRankViewed = Preferences.getSharedPreferences().getInt(
                        "ViewedTrophyLevelForTournament" + tournament.getIdentifier());
                // For example, best place 2 with stored level 3 shows the breadcrumb;
                // displayTrophyInfo stores the new level under the same per-tournament key when
                // the trophy is opened.
                boolean trophyRankChanged = trophyRank >= 1 && trophyRankViewed != trophyRank;
                if (!trophyRankChanged) {
                    rowAnimation.removeView(rowAnimation.getView("breadcrumb_exclamation" + i));
                }
                int trophyIndex = rowNumber * TROPHIES_PER_ROW + i;

                AnimatedViewInfo buttonInfo = rowAnimation.getView(TROPHY_BUTTON_ID_PREFIX + i);
                Dictionary staticConfig = new Dictionary(rowSequence.getStaticConfig(buttonInfo));
                staticConfig.put("tag", Integer.valueOf(trophyIndex));
                // Only buttons in the last row get an onDown entry, naming scrollToBottom.
                if (rowNumber == trophyAnimations.length - 1) {
                    staticConfig.put("onDown", "scrollToBottom");
                }
                rowSequence.setStaticConfig(staticConfig, buttonInfo);
            }
            for (int i = trophiesInRow; i < TROPHIES_PER_ROW; i++) {
                // Remove trophies that will not be used
                rowAnimation.removeView(rowAnimation.getView("breadcrumb_exclamation" + i));
                rowAnimation.removeView(rowAnimation.getView(TROPHY_BUTTON_ID_PREFIX + i));
                rowAnimation.removeView(rowAnimation.getView("trophy" + i));
            }

            trophyAnimations[rowNumber] = rowAnimation;
        }
        return trophyAnimations[rowNumber];
    }

    /**
     * Animation delegate that fills the scroll content, supplies row and slot animations by view
     * identifier, and records what has been seen when a ring or trophy is opened.
     */
    private class TrophyRoomDelegate extends AnimationDelegate {

        @Override
        protected void configureScrollViewContent(AnimationView view, AnimatedViewInfo animatedViewInfo,
                                                  ScrollView scrollView, Dictionary staticConfig) {
            Animation animation = view.getSequence().getAnimation();
            AnimationView animationView = new AnimationView();
            animationView.setDelegate(this);
            // Rings come before trophies because the ring layout moves trophy_row0, which the
            // trophy rows are placed from.
            configureRingsContent();
            configureTrophiesContent();
            animationView.setSequence(animation.getSequence("slideout_trophyRoomScrollContent"));
            scrollView.setContentView(animationView);
            scrollView.setClippingEnabled(true);
            scrollView.setShowsVerticalScrollBar(true);
            mainScrollView = scrollView;
            // Only the first configuration scrolls to the top, without animation; later
            // configurations do not scroll.
            if (resetScrollView) {
                scrollView.scrollToPage(0, 0, false);
                resetScrollView = false;
            }
        }

        @Override
        public void applyStaticConfig(AnimationView view, AnimatedViewInfo animatedViewInfo, View v) {
            // Runs after the base config so breadcrumb views end up with interaction disabled
            // whatever that config set.
            super.applyStaticConfig(view, animatedViewInfo, v);
            if (animatedViewInfo.getIdentifier().startsWith("breadcrumb_exclamation"))
                v.setInteractionEnabled(false);
        }

        @Override
        protected Animation getCustomViewAnimation(AnimationView view, AnimatedViewInfo animatedViewInfo,
                                                   AnimationView animationViewForView, String customViewClassName) {
            String identifier = animatedViewInfo.getIdentifier();
            Animation viewContentAnimation;
            if (identifier.startsWith(TROPHY_ROW_IDENTIFIER_PREFIX)) {
                // Row identifiers end in their row number, e.g. "trophy_row4" gives row 4.
                int rowNumber = Integer.parseInt(identifier.substring(TROPHY_ROW_IDENTIFIER_PREFIX.length()));
                viewContentAnimation = getTrophyRowAnimation(rowNumber);
            } else if (identifier.startsWith(RING_ROW_IDENTIFIER_PREFIX)) {
                int rowNumber = Integer.parseInt(identifier.substring(RING_ROW_IDENTIFIER_PREFIX.length()));
                // A ring row beyond the current row count, possibly created by an earlier, larger
                // layout, is removed from its parent instead of being filled.
                if (rowNumber < ringRowAnimations.length) {
                    viewContentAnimation = getRingRowAnimation(rowNumber);
                } else {
                    animationViewForView.removeFromParent();
                    viewContentAnimation = super.getCustomViewAnimation(view, animatedViewInfo, animationViewForView,
                            customViewClassName);
                }
            } else {
                viewContentAnimation = super.getCustomViewAnimation(view, animatedViewInfo, animationViewForView,
                        customViewClassName);
            }
            return viewContentAnimation;
        }

        @Override
        protected AnimationSequence getCustomViewSequence(AnimationView view, AnimatedViewInfo animatedViewInfo,
                                                          AnimationView animationViewForView, Animation viewContentAnimation) {
            String identifier = animatedViewInfo.getIdentifier();
            AnimationSequence ret = null;
            // Only slot views renamed by getRingRowAnimation, e.g. "ring1_4", carry a ring index
            // after the six-character prefix; a plain "ring0" falls through to the base sequence.
            if (identifier.startsWith("ring0") || identifier.startsWith("ring1") || identifier.startsWith("ring2")) {
                if (identifier.length() > "ring0".length()) {
                    int ringIndex = Integer.parseInt(identifier.substring("ring0_".length()));
                    int currentRingDiamonds = getDiamondsInRing(ringIndex);
                    int countOfRing = getCountOfRing(ringIndex);
                    // The breadcrumb check uses diamonds times ring count, except for slot 6,
                    // which uses the total number of 300 games.
                    int diamondsEarned = currentRingDiamonds * countOfRing;
                    // Removes diamonds the ring hasn't earned: 3 diamonds removes 300diamond4 to
                    // 300diamond12, and -1 removes all twelve, the name 300diamond0 giving null.
                    for (int i = currentRingDiamonds; i < MAX_RING_DIAMONDS; i++) {
                        AnimatedViewInfo diamond = viewContentAnimation.getView("300diamond" + (i + 1));
                        if (diamond != null) {
                            viewContentAnimation.removeView(diamond);
                        }
                    }
                    AnimatedViewInfo breadcrumb = viewContentAnimation.getView("breadcrumb_exclamation");
                    int pba300Games = saveGame.gameData.stats.getPBA300Games();
                    // RING_VARIATIONS is the index for the total games.
                    if (ringIndex == RING_VARIATIONS) {
                        diamondsEarned = pba300Games;
                    }
                    // displayRingInfo stores the viewed count plus one, so the breadcrumb goes
                    // once the stored value reaches diamondsEarned + 1; with no games both sides
                    // use the key suffix -1.
                    if (breadcrumb != null) {
                        if (Preferences.getSharedPreferences().getInt("lastSeenDiamondsForRing"
                                + (pba300Games == 0 ? -1 : ringIndex)) >= diamondsEarned + 1) {
                            viewContentAnimation.removeView(breadcrumb);
                        }
                    }

                    String ringImage;
                    int currentRing = 0;
                    // With games, variation 0 uses the placeholder image name itself and the
                    // others append their number, e.g. 300ring3.ctx.
                    if (pba300Games <= 0) {
                        ringImage = "300ring_empty.ctx";

                    } else {
                        currentRing = getRingVariation(ringIndex);
                        if (currentRing == 0) {
                            ringImage = "300ring.ctx";
                        } else {
                            ringImage = "300ring" + currentRing + ".ctx";
                        }
                    }

                    ret = viewContentAnimation.getSequence("ring");
                    AnimationUtils.addSubstituteImage(viewContentAnimation, "300ring.ctx", ringImage);
                    AnimationUtils
                            .setProperty(viewContentAnimation, ret, "ring", Property.IMAGE_NAME, ringImage);
                    // The xN badge appears only for a multiplied ring; otherwise the ringvalue and
                    // alertring_png views are removed.
                    if (countOfRing > 1) {
                        AnimationUtils.setProperty(viewContentAnimation, ret, "ringvalue", Property.TEXT, "x"
                                + countOfRing);
                    } else {
                        AnimationUtils.removeView(viewContentAnimation, "ringvalue");
                        AnimationUtils.removeView(viewContentAnimation, "alertring_png");
                    }
                    return ret;
                }
            } else if (identifier.startsWith(TROPHY_ROW_IDENTIFIER_PREFIX)) {
                // Trophy row content uses the sequence named by the row's "style" config entry,
                // falling back to the base sequence when none matches.
                String style = view.getSequence().getStaticConfig(animatedViewInfo).getString("style");
                ret = viewContentAnimation.getSequence(style);
                if (ret != null)
                    return ret;
            }
            if (ret == null) {
                ret = super.getCustomViewSequence(view, animatedViewInfo, animationViewForView, viewContentAnimation);
            }
            return ret;
        }

        /**
         * Ring button handler: the enclosing slot's ID, e.g. "ring1_4", gives ring index 4. It
         * hides the breadcrumb, records the viewed count under the same key and value scheme
         * getCustomViewSequence checks, and shows the ring dialog.
         */
        private void displayRingInfo(AbstractButton<?> button) {
            String ringNumString = button.getSuperview().getID();
            int ringNum;
            ringNum = Integer.parseInt(ringNumString.substring("ring0_".length()));
            View v = button.getSuperview().getViewWithID("breadcrumb_exclamation_png");
            if (v != null)
                v.removeFromParent();
            int pba300Diamonds = getDiamondsInRing(ringNum);
            int countOfRing = getCountOfRing(ringNum);
            int ringToUse = getRingVariation(ringNum);

            // With no 300 games yet, the breadcrumb is tracked under ring index -1.
            if (saveGame.gameData.stats.getPBA300Games() == 0) {
                // Stores 1, which meets the check's threshold of 0 there, since -1 diamonds times
                // count 1, plus one, is 0.
                Preferences.getSharedPreferences().set("lastSeenDiamondsForRing-1", 1);
            } else {
                int diamondsViewed = pba300Diamonds * countOfRing;
                if (ringNum == RING_VARIATIONS)
                    diamondsViewed = saveGame.gameData.stats.getPBA300Games();

                // For example, ring 2 with 12 diamonds and count 2 stores 25.
                Preferences.getSharedPreferences().set("lastSeenDiamondsForRing" + ringNum, (diamondsViewed + 1));
            }

            new TrophyDialogView(saveGame, pba300Diamonds, countOfRing, ringToUse).display(null);
        }

        /**
         * Trophy button handler: the tag set in getTrophyRowAnimation indexes
         * tournamentsWithTrophies, and the stored level is what getTrophyRowAnimation compares to
         * decide on the breadcrumb.
         */
        private void displayTrophyInfo(AbstractButton<?> button) {
            int trophyIndex = button.tag;
            final Tournament tournament = tournamentsWithTrophies[trophyIndex];
            int trophyLevel = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
            if (trophyLevel > 3) {
                // Places below third are recorded as no trophy level
                trophyLevel = 0;
            }
            Preferences.getSharedPreferences().set("ViewedTrophyLevelForTournament" + tournament.getIdentifier(),
                    trophyLevel);

            // Index 7 lies in row 2, slot 1; the row is read from the cache that
            // getTrophyRowAnimation fills.
            int rowNumber = trophyIndex / TROPHIES_PER_ROW;
            final Animation rowAnimation = trophyAnimations[rowNumber];
            final int buttonIndex = trophyIndex - (rowNumber * TROPHIES_PER_ROW);
            TrophyDialogView trophyDialogView = new TrophyDialogView(saveGame, tournament);
            // The callback given to display removes this slot's breadcrumb from the cached row
            // animation.
            trophyDialogView.display(new Runnable() {
                @Override
                public void run() {
                    AnimatedViewInfo exclamation = rowAnimation.getView("breadcrumb_exclamation" + buttonIndex);
                    if (exclamation != null)
                        rowAnimation.removeView(exclamation);
                }
            });
        }

        @Override
        protected String getFocusIdentifier(AnimationView animationView, AnimatedViewInfo animatedViewInfo,
                                            View uiView, Dictionary staticConfig) {
            // Trophy buttons inside row animations get "trophyButton" plus their tag; the ring
            // button gets "ringButton_inside_" plus its slot view's ID, e.g.
            // "ringButton_inside_ring1_4", which updateFocusItem parses.
            return animationView.getSequence().getAnimation() != animation
                    && animatedViewInfo.getIdentifier().startsWith(TROPHY_BUTTON_ID_PREFIX) ?
                    "trophyButton" + staticConfig.getString("tag")
                    : animatedViewInfo.getIdentifier().equals(RING_BUTTON_ID) ?
                    "ringButton_inside_" + animationView.getID()
                    : super.getFocusIdentifier(animationView, animatedViewInfo, uiView, staticConfig);
        }

        @Override
        protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo animatedViewInfo,
                                                View uiView, Dictionary staticConfig, FocusableItem existingItem, String focusIdentifier) {
            FocusableItem ret = super.updateFocusItem(animationView, animatedViewInfo, uiView, staticConfig,
                    existingItem, focusIdentifier);

            // For ring buttons, skips the prefix plus the column digit and underscore to read the
            // ring index (-1 if unparsable), maps it back to its display slot by reversing
            // getRingRowAnimation's rotation, and links the row edges: the left column goes left
            // to menuListGroup and the right column gets "null" as its right target.
            if (ret instanceof ButtonFocusLeaf) {
                if (focusIdentifier.startsWith(RING_FOCUS_ITEM_ID_PREFIX)) {
                    ButtonFocusLeaf button = (ButtonFocusLeaf) ret;
                    int ringNum;
                    ringNum = PropertyListFetcher.convertToInt(
                            focusIdentifier.substring(RING_FOCUS_ITEM_ID_PREFIX.length() + 2), -1);
                    if (isRingInProgress()) {
                        int totalRings = getTotalRings();
                        // For example, with 5 rings and one in progress, index 4 is slot 0 and
                        // index 0 is slot 1.
                        if (ringNum == totalRings - 1) {
                            ringNum = 0;
                        } else {
                            ringNum++;
                        }
                    }

                    if (ringNum % RINGS_PER_ROW == 0)
                        button.setNextFocus(FocusDisplayer.NavigationType.LEFT, "menuListGroup");
                    if (ringNum % RINGS_PER_ROW == RINGS_PER_ROW - 1)
                        button.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "null");
                }
            }
            return ret;
        }

        private void scrollToTop() {
            mainScrollView.scrollToPage(0, 0, true);
        }

        private void scrollToBottom() {
            // Lines the content's bottom up with the view's bottom: offset = content height minus
            // scroll view height.
            mainScrollView.scrollToPage(0, (int) (mainScrollView.getContentView().getHeight() - mainScrollView
                    .getHeight()), true);
        }
    }

}
