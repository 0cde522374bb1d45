/*
 * Mirrors a local human bowler's actions to a remote opponent and shows a countdown for each
 * throw. Rolling, positioning and choosing a ball each send a RemotePlayer message. After a roll,
 * a physics action is added to the dynamics world to stream updates until the state reaches
 * ADVANCE_AFTER_BOWLING or the component is removed. Turn start and finish messages follow state
 * transitions into SETUP and PINS_COUNTED, and the turn start also stamps the time that
 * getTimeRemaining counts down from. The timer view is added to the game scene when this player's
 * SETUP begins and removed once the interface mode leaves SETUP.
 */
package com.welronix.pbachallenge.game.components;

import android.os.SystemClock;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.ThrowTimer;
import com.welronix.pbachallenge.ui.ThrowTimerSource;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class OnlineMultiplayerLocalPlayerInterface extends LocalPlayerInterface implements ThrowTimerSource {
    /**
     * Throw time limit in seconds, since getTimeRemaining subtracts elapsed milliseconds scaled by
     * 0.001.
     */
    private float totalTime;
    private float warningTime;
    ThrowTimer throwTimerView;

    /**
     * Last ball announced to the opponent, compared by reference so MESSAGE_SET_BALL goes out only
     * when the player's ball object changes.
     */
    private BowlingBall lastSentBall;
    /**
     * Action currently registered with the physics world, kept so it can be removed before another
     * is added or when play moves on.
     */
    private DiscreteDynamicsWorld.Action remoteInteractionAction;

    /**
     * True from entering SETUP on this player's turn until PINS_COUNTED; the setter sends
     * START_TURN and FINISH_TURN only when this flips.
     */
    private boolean myRollStartedAndNotYetFinished;
    /**
     * SystemClock.elapsedRealtime milliseconds at which the current turn started; stays 0 until
     * the first turn.
     */
    private long startWaitingTime;

    public OnlineMultiplayerLocalPlayerInterface(SaveGame saveGame, Player player) {
        super(saveGame, player);
        Dictionary timerDict = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
        // The defaults of 15 and 5 seconds apply when the store data lacks these keys.
        totalTime = timerDict.getFloat("throwTimer", 15);
        warningTime = timerDict.getFloat("warningTime", 5);
        throwTimerView = new ThrowTimer(this);
        // Both a peer leaving the room and a synchronization boot are routed by method name to
        // opponentPlayerGone.
        NotificationCenter.getDefaultCenter().addObserver(this, "opponentPlayerGone", "PBARoomPeerLeft", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "opponentPlayerGone",
                "PBAMultiplayerSynchronizationBootRemote", null);
    }

    @Override
    protected void actuallyRollBall(float power, float initialPosition) {
        // The superclass performs the roll first, so the message carries the simulation and ball
        // after the throw has begun.
        super.actuallyRollBall(power, initialPosition);
        BowlingSimulation physicsSim = getController().getSimulation().getSimulation();
        RemotePlayer.sendRemoteMessage(RemotePlayer.MESSAGE_ROLL_BALL, (HumanPlayer) getPlayer(), null, physicsSim,
                getController().getBallController().getCurrentBall(), true);
        // Installing through setRemoteInteractionAction removes any earlier streaming action
        // first, so two are never registered at once.
        setRemoteInteractionAction(RemotePlayer.resetAndGetSendPhysicsUpdatesAction(physicsSim, getSpinController()));
    }

    @Override
    public void removedFromController(GameController controller) {
        // Detaching the streaming action here keeps it from running in the world after this
        // interface leaves the controller.
        setRemoteInteractionAction(null);
        setWaitTimerVisible(false);
        super.removedFromController(controller);
    }

    private void setRemoteInteractionAction(DiscreteDynamicsWorld.Action action) {
        // A reference check makes repeat calls with the same action a no-op; passing null only
        // removes the current action.
        if (remoteInteractionAction != action) {
            if (remoteInteractionAction != null) {
                Log.i("local multiplayer interface removing action");
                getController().getSimulation().getSimulation().getWorld().removeAction(remoteInteractionAction);
            }
            remoteInteractionAction = action;
            if (remoteInteractionAction != null) {
                Log.i("local multiplayer interface adding action");
                getController().getSimulation().getSimulation().getWorld().addAction(remoteInteractionAction);
            }
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState fromState,
            GameController.GameControllerState toState) {
        super.didTransition(controller, fromState, toState);
        boolean isMyTurn = controller.getBowlingPlayer() == getPlayer();
        if (toState == GameController.GameControllerState.SETUP) {
            // On the opponent's turn this passes false, which sends FINISH_TURN only if this
            // player's roll was still marked open.
            setMyRollStartedAndNotYetFinished(isMyTurn);
            if (isMyTurn) {
                setWaitTimerVisible(true);
            }
        } else if (toState == GameController.GameControllerState.PINS_COUNTED) {
            setMyRollStartedAndNotYetFinished(false);
        } else if (toState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING) {
            // Stops streaming physics once bowling is over.
            setRemoteInteractionAction(null);
        }
    }

    private void setMyRollStartedAndNotYetFinished(boolean started) {
        if (myRollStartedAndNotYetFinished != started) {
            myRollStartedAndNotYetFinished = started;
            if (myRollStartedAndNotYetFinished) {
                RemotePlayer.sendRemoteMessage(RemotePlayer.MESSAGE_START_TURN, null, null, null);
                // Resetting the base here restarts the countdown at totalTime for each turn.
                startWaitingTime = SystemClock.elapsedRealtime();
            } else {
                RemotePlayer.sendRemoteMessage(RemotePlayer.MESSAGE_FINISH_TURN, null, null, getController()
                        .getSimulation().getSimulation());
            }
        }
    }

    @Override
    public void ballPositioned(float position) {
        super.ballPositioned(position);
        RemotePlayer.sendRemoteMessage(RemotePlayer.MESSAGE_POSITION_BALL, (HumanPlayer) getPlayer(), null, null,
                null, false);
    }

    @Override
    protected void didChangeInterfaceMode(PlayerInterface.Mode oldMode, PlayerInterface.Mode newMode) {
        super.didChangeInterfaceMode(oldMode, newMode);
        // Entering SETUP announces the ball, and any other mode hides the countdown.
        if (newMode == PlayerInterface.Mode.SETUP) {
            sendBall();
        } else {
            setWaitTimerVisible(false);
        }
    }

    @Override
    protected void ballChanged(Notification note) {
        super.ballChanged(note);
        // A ball change is announced only during setup, and not once the controller is already
        // heading into BOWLING.
        if (getInterfaceMode() == PlayerInterface.Mode.SETUP
                && getController().getNextState() != GameController.GameControllerState.BOWLING) {
            sendBall();
        }
    }

    private void sendBall() {
        if (getPlayer().getBowlingBall(saveGame) != lastSentBall) {
            lastSentBall = getPlayer().getBowlingBall(saveGame);
            RemotePlayer.sendRemoteMessage(RemotePlayer.MESSAGE_SET_BALL, (HumanPlayer) getPlayer(), null, null,
                    lastSentBall, true);
        }
    }

    void setWaitTimerVisible(boolean shouldBeVisible) {
        // A null window means the view is not in any scene; using it as the visibility state keeps
        // adds and removes balanced.
        boolean isVisible = throwTimerView.getWindow() != null;
        if (shouldBeVisible != isVisible) {
            if (shouldBeVisible) {
                getController().saveGame.gameScene.addSubview(throwTimerView);
            } else {
                throwTimerView.removeFromParent();
            }
        }
    }

    void opponentPlayerGone(Notification note) {
        // This only hides the view and leaves it attached, unlike setWaitTimerVisible(false).
        throwTimerView.setVisible(false);
    }

    @Override
    public float getTimeRemaining() {
        // The result is not clamped: with a 15-second limit, 4200 ms gives 15 - 4.2 = 10.8, and
        // 16000 ms gives -1.
        long timeWaiting = SystemClock.elapsedRealtime() - startWaitingTime;
        return totalTime - (0.001f * timeWaiting);
    }

    @Override
    public float getTotalTime() {
        return totalTime;
    }

    @Override
    public float getWarningTime() {
        return warningTime;
    }
}
