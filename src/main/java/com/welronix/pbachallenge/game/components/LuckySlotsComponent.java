/*
 * Runs a slot-machine bonus in the alley. A strike, or a spare bowled with the "dice" ball, by the
 * local human player arms a spin that is paid from the save game's basic currency and settled with
 * a reward. The payout table is read from store data when the component is added, and it is shown
 * in a dialog when a new game enters setup. PINS_COUNTED arms the spin, shouldTransition holds
 * ADVANCE_AFTER_BOWLING while the spin starts and runs, update stops each wheel in turn, and
 * finishSpin pays out; SETUP resets everything to idle. The slot machine node is looked up
 * whenever the controller becomes active, and its state is snapshotted into slotMachineState when
 * the controller goes inactive or saves, so it can be restored later.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.ui.dialogs.LuckySlotsPayoutDialog;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.util.AlleyDecorationsHelper.SlotMachine;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

public class LuckySlotsComponent extends GameController.GameComponentAdapter {

    // Seconds after the spin starts before each wheel may stop.
    private static final float[] WHEEL_STOP_TIMES = { .75f, .9f, 1.3f };

    /**
     * Indexes into results, ordered from the most likely to the rarest under the default weights;
     * NUMBER_OF_RESULTS must stay one past the last index because spin walks results by it.
     */
    private static final int BUST = 0;
    private static final int ONE_CHERRY = 1;
    private static final int TWO_CHERRIES = 2;
    private static final int THREE_CHERRIES = 3;
    private static final int THREE_SPARES = 4;
    private static final int THREE_BALLS = 5;
    private static final int THREE_SEVENS = 6;
    private static final int THREE_STRIKES = 7;
    private static final int THREE_PINS = 8;
    private static final int NUMBER_OF_RESULTS = 9;

    /**
     * Drawing ordinals from FIRST_AFTER_CHERRY upward skips CHERRY, so non-cherry outcomes never
     * show an extra cherry.
     */
    private static final int FIRST_AFTER_CHERRY = SlotMachine.SlotState.CHERRY.ordinal() + 1;
    private static final int NUMBER_OF_SLOT_STATES = SlotMachine.SlotState.values().length;

    /**
     * IDLE after setup; WAITING_TO_SPIN once a qualifying ball is counted; SPINNING while the
     * wheels turn and updates are needed; SHOWING_RESULTS after the payout until the next setup.
     */
    private enum SlotControllerState {
        IDLE,
        WAITING_TO_SPIN,
        SPINNING,
        SHOWING_RESULTS,
    }

    /**
     * One row of the payout table: weight is its relative chance, style picks the banner and win
     * sound, and rewardType with rewardAmount is what finishSpin awards.
     */
    private static class SlotResult {
        public int weight;
        public RewardType rewardType;
        public SlotMachine.BannerState style;
        public Integer rewardAmount;
    }

    /**
     * Filled by loadSlotsData at the index constants; spin sums the weights of every entry, so
     * none may be left empty.
     */
    private SlotResult[] results = new SlotResult[NUMBER_OF_RESULTS];
    /**
     * Target symbol for each of the three wheels, chosen by spin and then either reached in update
     * or forced by finishSpin.
     */
    private SlotMachine.SlotState[] finalSlot = new SlotMachine.SlotState[3];
    /**
     * Index into results picked by the weighted draw in spin and read again by finishSpin.
     */
    private int selectedResult;
    private Integer costPerSpin;
    private GameController myController;
    private SlotMachine slotMachine;
    /**
     * True only while slotMachine refers to a node found in the alley view.
     */
    private boolean slotsInitialized;
    /**
     * Last snapshot of the machine, set by load, uninitializeSlots or save, and handed to
     * restoreState when the node is found again.
     */
    private Dictionary slotMachineState;
    private SlotControllerState slotControllerState;
    /**
     * Seconds since the current spin began, accumulated in update.
     */
    private float stopTime;

    @Override
    public void addedToController(GameController controller) {
        myController = controller;
        // The looping spin sound is instantiated once here, so that spin can start it and
        // finishSpin can stop the same instance.
        SoundEffect spinEffect = SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_spin.ogg");
        if (spinEffect != null) {
            spinInstance = spinEffect.instantiate();
        }
        // Payouts are loaded here, so results is filled before any transition can show the dialog
        // or arm a spin.
        loadSlotsData();
    }
    
    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        if(oldState == GameController.GameControllerState.NEW_GAME && newState == GameController.GameControllerState.SETUP && !CheatCodes.testingVenues) {
            // Show the payout table at the start of a new game.
            LuckySlotsPayoutDialog dialog = new LuckySlotsPayoutDialog(controller.saveGame);
            dialog.cost = costPerSpin;
            dialog.payout1Cherry = results[ONE_CHERRY].rewardAmount;
            dialog.payout2Cherries = results[TWO_CHERRIES].rewardAmount;
            dialog.payout3Cherries = results[THREE_CHERRIES].rewardAmount;
            dialog.payout3Spares = results[THREE_SPARES].rewardAmount;
            dialog.payout3Balls = results[THREE_BALLS].rewardAmount;
            dialog.payout3Sevens = results[THREE_SEVENS].rewardAmount;
            dialog.payout3Strikes = results[THREE_STRIKES].rewardAmount;
            dialog.payout3Pins = results[THREE_PINS].rewardAmount;
            dialog.display();
        }
        // The machine is looked up on entering any active state; if it isn't found,
        // slotsInitialized stays false and the lookup is tried again on the next active
        // transition.
        if(!slotsInitialized && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
            initializeSlots();
            // The wheels are stopped unless this component is mid-spin, so a restored machine
            // matches the controller state.
            if (slotControllerState != SlotControllerState.SPINNING && slotMachine != null) {
                for (int slot = 0; slot < 3; ++slot) {
                    slotMachine.setSlotSpinning(slot, false);
                }
            }
            
        } else if(slotsInitialized && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive())) {
            // The machine is snapshotted before the reference is dropped, so it can be restored on
            // reactivation.
            uninitializeSlots();
        }
        
        // Only the local human's own strike, or a spare with the ball named "dice", arms a spin;
        // the actual spin starts later, in shouldTransition.
        if (newState == GameController.GameControllerState.PINS_COUNTED) {
            Player bowlingPlayer = controller.getBowlingPlayer();
            if (bowlingPlayer.isLocalHuman()) {
                Scores scores = controller.getGame().getScoresForPlayer(bowlingPlayer);
                int frame = controller.getFrame();
                int ball = controller.getBall();
                if (scores.isStrike(frame, ball)
                        || (scores.isSpare(frame, ball) && "dice".equals(controller.getGameContext().gameData().getBallUsed(frame, ball)))) {
                    slotControllerState = SlotControllerState.WAITING_TO_SPIN;
                }
            }
        } else if (newState == GameController.GameControllerState.SETUP) {
            // A new setup clears any pending or finished spin and turns off the result banner.
            slotControllerState = SlotControllerState.IDLE;
            if (slotMachine != null) {
                slotMachine.setBannerState(SlotMachine.BannerState.OFF);
            }
        }
    }

    @Override
    public boolean shouldTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        // The advance after bowling is held while a spin is pending or running. The spin waits
        // until queued reward animations finish. Then spin either starts and the camera turns to
        // the machine, or fails (the player is not the local human or the spend failed) and the
        // advance goes ahead.
        if (newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING) {
            if (slotControllerState == SlotControllerState.WAITING_TO_SPIN) {
                if (!controller.getRewards().getHasAnimationsQueued()) {
                    if (!spin()) {
                        return true;
                    }
                    controller.getAnimations().setCurrentCameraAnimation(
                            controller.getAlley().getAlleyView().getCameraController().createLookAtSlotMachineCameraAnimation());
                }
                return false;
            } else if (slotControllerState == SlotControllerState.SPINNING) {
                return false;
            }
        }
        return true;
    }

    private void initializeSlots() {
        // Only the reflected group of the alley view is searched, and only the first SlotMachine
        // found is used.
        myController.getAlley().getAlleyView().getReflectedGroup().iterateNodes(new Node.NodeIterator() {
            @Override
            public int iterateNode(Node node) {
                if(node instanceof SlotMachine) {
                    slotsInitialized = true;
                    slotMachine = (SlotMachine) node;
                    // Stop iterating once the slot machine is found.
                    return -1;
                }
                return 0;
            }
        });
        // slotMachineState may still be null here if nothing was loaded or snapshotted yet.
        if(slotMachine != null) {
            slotMachine.restoreState(slotMachineState);
        }
    }

    private void uninitializeSlots() {
        if(slotMachine != null) {
            slotMachineState = slotMachine.getSaveDictionary();
        }
        slotMachine = null;
        slotsInitialized = false;
    }

    private void loadSlotsData() {
        // A payout entry may omit weight, type, style or amount; the defaults passed below fill
        // the gaps.
        Dictionary slotsData = StoreData.getStoreData().getDictionary("luckySlots");
        costPerSpin = slotsData.getInt("costPerSpin");
        Dictionary payouts = slotsData.getDictionary("payouts");
        // With the default weights the total is 1279, so a bust is drawn 1024 times in 1279 and
        // the three-pins jackpot once.
        results[BUST] = loadPayout(payouts.getDictionary("bust"), SlotMachine.BannerState.BUST, 1024, RewardType.TICKETS, 0);
        results[ONE_CHERRY] = loadPayout(payouts.getDictionary("1cherry"), SlotMachine.BannerState.WIN, 128, RewardType.TICKETS, 50);
        results[TWO_CHERRIES] = loadPayout(payouts.getDictionary("2cherries"), SlotMachine.BannerState.WIN, 64, RewardType.TICKETS, 100);
        results[THREE_CHERRIES] = loadPayout(payouts.getDictionary("3cherries"), SlotMachine.BannerState.WIN, 32, RewardType.TICKETS, 150);
        results[THREE_SPARES] = loadPayout(payouts.getDictionary("3spares"), SlotMachine.BannerState.WIN, 16, RewardType.TICKETS, 200);
        results[THREE_BALLS] = loadPayout(payouts.getDictionary("3balls"), SlotMachine.BannerState.WIN, 8, RewardType.TICKETS, 250);
        results[THREE_SEVENS] = loadPayout(payouts.getDictionary("3sevens"), SlotMachine.BannerState.WIN, 4, RewardType.TICKETS, 500);
        results[THREE_STRIKES] = loadPayout(payouts.getDictionary("3strikes"), SlotMachine.BannerState.WIN, 2, RewardType.TICKETS, 1000);
        results[THREE_PINS] = loadPayout(payouts.getDictionary("3pins"), SlotMachine.BannerState.JACKPOT, 1, RewardType.TICKETS, 10000);
    }

    private SlotResult loadPayout(Dictionary dictionary, SlotMachine.BannerState defaultBannerStyle, int defaultWeight, RewardType defaultPayoutType, int defaultAmount) {
        SlotResult result = new SlotResult();
        // Weight and amount fall back to the given defaults when absent, and the type falls back
        // through RewardType.getReward.
        result.weight = dictionary.getInt("weight", defaultWeight);
        String typeString = dictionary.getString("type");
        result.rewardType = RewardType.getReward(typeString, defaultPayoutType);
        String style = dictionary.getString("style");
        // Only the exact strings bust, win and jackpot set the banner; any other or missing style
        // keeps the default.
        if ("bust".equals(style)) {
            result.style = SlotMachine.BannerState.BUST;
        } else if ("win".equals(style)) {
            result.style = SlotMachine.BannerState.WIN;
        } else if ("jackpot".equals(style)) {
            result.style = SlotMachine.BannerState.JACKPOT;
        } else {
            result.style = defaultBannerStyle;
        }
        result.rewardAmount = dictionary.getInt("amount", defaultAmount);
        return result;
    }

    @Override
    public void skipAnimations(GameController controller) {
        // Skipping lands every wheel on its target at once and pays out without waiting for
        // update.
        if (slotControllerState == SlotControllerState.SPINNING) {
            finishSpin();
        }
    }

    @Override
    public Dictionary save(GameController controller) {
        // While the machine is present the snapshot is refreshed from it; otherwise the last
        // snapshot is saved unchanged.
        if(slotsInitialized) {
            slotMachineState = slotMachine.getSaveDictionary();
        }
        Dictionary saveInfo = new Dictionary();
        saveInfo.put("slotMachineState", slotMachineState);
        return saveInfo;
    }
    
    @Override
    public void load(GameController controller, Dictionary savedData) {
        // The state is only stored here; it reaches the machine when initializeSlots next finds
        // it.
        slotMachineState = savedData.getDictionary("slotMachineState");
    }

    @Override
    public boolean needsUpdates(GameController controller) {
        // spin and finishSpin call refreshComponentNeedsUpdates so the controller re-reads this
        // when spinning starts and ends.
        return slotControllerState == SlotControllerState.SPINNING;
    }
    
    @Override
    public void update(GameController controller, float dt) {
        if (slotControllerState == SlotControllerState.SPINNING) {
            // A wheel stops only once its earliest stop time has passed and its displayed symbol
            // equals the target, so it keeps spinning until the target comes round.
            stopTime += dt;
            boolean allStopped = true;
            for (int slot = 0; slot < 3; ++slot) {
                if (slotMachine.getSlotSpinning(slot)) {
                    allStopped = false;
                    if (WHEEL_STOP_TIMES[slot] <= stopTime && slotMachine.getSlotState(slot) == finalSlot[slot]) {
                        slotMachine.setSlotSpinning(slot, false);
                        controller.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_stop.ogg"));
                    }
                }
            }
            // allStopped reflects the wheels at the top of the loop, so the payout happens on the
            // update after the last wheel stops, not on the same one.
            if (allStopped) {
                finishSpin();
            }
        }
    }

    /**
     * Looping spin sound; it is null if addedToController couldn't find the sound.
     */
    SoundEffectInstance spinInstance;

    private boolean spin() {
        // A spin happens only for the local human who can pay costPerSpin in basic currency;
        // returning false lets the game advance without a spin.
        if (myController.getBowlingPlayer().isLocalHuman()) {
            if (myController.saveGame.currency.basic.spend(costPerSpin, "Special Effect", "luckylanes", "venueSpecialEffects") == Currency.CurrencyResult.SUCCESS) {
                myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_pull.ogg"));
                // The spin loop starts 0.2 s after the pull, and only if the spin hasn't already
                // finished, for example through skipAnimations.
                Director.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (slotControllerState == SlotControllerState.SPINNING) {
                            myController.getSounds().getSounds().playInstance(spinInstance);
                        }
                    }
                }, .2f);
                stopTime = 0;
                slotControllerState = SlotControllerState.SPINNING;
                // Weighted draw: each weight is subtracted in index order until the remainder goes
                // negative. With the default sum of 1279, a draw of 1100 leaves 76 after BUST's
                // 1024; 76 minus 128 is negative, so ONE_CHERRY is chosen.
                int sum = 0;
                for (SlotResult result : results) {
                    sum += result.weight;
                }
                int selectionWeight = Random.sharedRandom.nextInt(sum);
                selectedResult = 0;
                for (int i = 0; i < NUMBER_OF_RESULTS; ++i) {
                    selectionWeight -= results[i].weight;
                    if (selectionWeight < 0) {
                        selectedResult = i;
                        break;
                    }
                }
                int wildCard;
                switch (selectedResult) {
                // A bust shows three non-cherry symbols that aren't all equal, so it can't look
                // like any paying line.
                case BUST:
                    for (int i = 0; i < 3; ++i) {
                        finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                    }
                    // If all three were randomly equal this could be a payout
                    // so make sure one is different.
                    while (finalSlot[0] == finalSlot[1] && finalSlot[1] == finalSlot[2]) {
                        finalSlot[2] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                    }
                    break;
                // One random wheel gets the cherry; the other two get non-cherry symbols, which
                // may match each other.
                case ONE_CHERRY:
                    wildCard = Random.sharedRandom.nextInt(0, 3);
                    for (int i = 0; i < 3; ++i) {
                        if (i == wildCard) {
                            finalSlot[i] = SlotMachine.SlotState.CHERRY;
                        } else {
                            finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                        }
                    }
                    break;
                // The reverse of one cherry: one random wheel gets a non-cherry symbol and the
                // other two get cherries.
                case TWO_CHERRIES:
                    wildCard = Random.sharedRandom.nextInt(0, 3);
                    for (int i = 0; i < 3; ++i) {
                        if (i == wildCard) {
                            finalSlot[i] = slot(Random.sharedRandom.nextInt(FIRST_AFTER_CHERRY, NUMBER_OF_SLOT_STATES));
                        } else {
                            finalSlot[i] = SlotMachine.SlotState.CHERRY;
                        }
                    }
                    break;
                case THREE_CHERRIES:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.CHERRY;
                    break;
                case THREE_SPARES:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.SPARE;
                    break;
                case THREE_BALLS:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.BALL;
                    break;
                case THREE_SEVENS:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.SEVEN;
                    break;
                case THREE_STRIKES:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.STRIKE;
                    break;
                case THREE_PINS:
                    finalSlot[2] = finalSlot[1] = finalSlot[0] = SlotMachine.SlotState.PIN;
                    break;
                }
                // The wheels are set spinning only after the targets are chosen, because update
                // compares each wheel against finalSlot.
                for (int i = 0; i < 3; ++i) {
                    slotMachine.setSlotSpinning(i, true);
                }
                myController.refreshComponentNeedsUpdates(this);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void finishSpin() {
        // Every wheel is forced to its target, so this works both after update has stopped the
        // wheels and when skipping mid-spin.
        for (int i = 0; i < 3; ++i) {
            slotMachine.setSlotState(i, finalSlot[i]);
            slotMachine.setSlotSpinning(i, false);
        }
        myController.getSounds().getSounds().stopInstance(spinInstance);
        // The banner and sound follow the result's style, not its index, so a style set in the
        // config changes both.
        slotMachine.setBannerState(results[selectedResult].style);
        String rewardStyle = null;
        switch (results[selectedResult].style) {
        case BUST:
            break;
        case WIN:
            rewardStyle = "casino_win";
            myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_win.ogg"));
            break;
        case JACKPOT:
            rewardStyle = "casino_jackpot";
            myController.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("package://luckylanes.tar.gz:luckylanes_slotmachine_jackpot.ogg"));
            break;
        }
        // On a win the stake is returned with the prize: with a cost of 100 and an amount of 50,
        // RewardView shows 50 but 150 is awarded. A zero amount awards nothing, because spin
        // already spent the cost; it only shows the lost cost as a negative ticket bonus.
        if (results[selectedResult].rewardAmount > 0) {
            RewardView.postBonus(results[selectedResult].rewardType, results[selectedResult].rewardAmount, rewardStyle);
            int rewardAmount = results[selectedResult].rewardAmount;
            rewardAmount += costPerSpin;
            results[selectedResult].rewardType.award(myController.saveGame, rewardAmount);
        } else {
            RewardView.postBonus(RewardType.TICKETS, -costPerSpin, rewardStyle);
        }
        // SHOWING_RESULTS turns off updates and stops shouldTransition from holding the advance.
        slotControllerState = SlotControllerState.SHOWING_RESULTS;
        myController.refreshComponentNeedsUpdates(this);
    }

    /**
     * Maps a drawn ordinal back to its symbol; the ordinal must be below the number of states.
     */
    private SlotMachine.SlotState slot(int ordinal) {
        return SlotMachine.SlotState.values()[ordinal];
    }

    /**
     * Changes the weight of the first result, in index order, whose style is JACKPOT; if none has
     * that style, nothing changes. The new weight applies from the next spin's draw.
     */
    public void setJackpotWeight(int weight) {
        for (int i = 0; i < NUMBER_OF_RESULTS; ++i) {
            if (results[i].style == SlotMachine.BannerState.JACKPOT) {
                results[i].weight = weight;
                break;
            }
        }
    }
}
