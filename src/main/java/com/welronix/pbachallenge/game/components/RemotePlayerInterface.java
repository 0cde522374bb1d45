/*
 * Stands in for a remote opponent: instead of taking local input, it reacts to network
 * notifications and replays the opponent's throw in the local physics simulation. The
 * notifications registered in the constructor cover turn start, ball positioning, ball change,
 * bowling, physics updates and turn finish. As simulation delegate, it lets physics step only when
 * the remote player has buffered enough data. Two main-thread timers put
 * MultiplayerSynchronization into waiting states, ANY_UPDATE after updateTimer and BOWL after
 * throwTimer, and remote messages reset them. Forfeit or disconnect stops all waiting and lets the
 * turn finish on local simulation.
 */
package com.welronix.pbachallenge.game.components;

import android.os.SystemClock;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization;
import com.welronix.pbachallenge.ui.ThrowTimer;
import com.welronix.pbachallenge.ui.ThrowTimerSource;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class RemotePlayerInterface extends PlayerInterface implements ThrowTimerSource {
	
	/**
	 * Runs inside the super call, so the type is asserted before the superclass constructor; the
	 * same reference is returned.
	 */
	private static Player asRemotePlayer(Player player) {
		Asserts.CSAssert(player instanceof RemotePlayer);
		return player;
	}
	
	/**
	 * Receipts from Director.runOnMainThread, kept so a pending timer can be canceled; null when
	 * no timer is pending.
	 */
	Object shortWaitReceipt;
	Object bowlWaitReceipt;
	/**
	 * Set when a turn starts, or the game pauses with the countdown showing, before it can be
	 * shown; the next SETUP transition shows it and clears the flag.
	 */
	boolean displayWaitTimerImmediately;
	/**
	 * The elapsedRealtime milliseconds at which the long bowl timer started; getTimeRemaining
	 * counts from here.
	 */
	long startWaitingTime;
	
	/**
	 * Seconds, read from the multiplayer.timer store dictionary with defaults of 5, 15 and 15.
	 */
	float warningTime, waitTimeout, bowlWaitTimeout;
	
	ThrowTimer throwTimerView;
	
	public RemotePlayerInterface(Player player) {
		super(asRemotePlayer(player));
		
		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
		noteCenter.addObserver(this, "remoteTurnStarted", "PBARemoteTurnStarted", null);
		noteCenter.addObserver(this, "remoteBallPositioned", "PBARemoteBallPositioned", null);
		noteCenter.addObserver(this, "remoteBallChanged", "PBARemoteBallChanged", null);
		noteCenter.addObserver(this, "remotePlayerBowled", "PBARemotePlayerBowled", null);
		noteCenter.addObserver(this, "remotePhysicsUpdateReceived", "PBARemoteCriticalPhysicsReceived", null);
		noteCenter.addObserver(this, "remoteTurnFinished", "PBARemoteTurnFinished", null);
		noteCenter.addObserver(this, "opponentPlayerGone", "PBARoomPeerLeft", null);
		noteCenter.addObserver(this, "opponentPlayerGone", "PBAMultiplayerSynchronizationBootRemote", null);
		
		Dictionary multiplayerTimerConfig = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
		waitTimeout = multiplayerTimerConfig.getFloat("updateTimer", 15);
		bowlWaitTimeout = multiplayerTimerConfig.getFloat("throwTimer", 15);
		warningTime = multiplayerTimerConfig.getFloat("warningTime", 5);
		
		throwTimerView = new ThrowTimer(this);
	}
	
	private SpinController spinController;
	
	@Override
	public void addedToController(GameController controller) {
		// The spin controller stays paused until remotePlayerBowled starts the throw.
		spinController = new SpinController(controller.getSimulation().getSimulation(), controller.getGameContext());
		spinController.setPaused(true);
		super.addedToController(controller);
	}
	
	@Override
	public void removedFromController(GameController controller) {
		// The timer, world action and observers all use getController, so they are torn down
		// before the superclass detaches.
		setWaitTimerVisible(false);
		cleanupRemotePlayerInterface();
		
		super.removedFromController(controller);
	}
	
	private void cleanupRemotePlayerInterface() {
		setRemoteInteractionAction(null);
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}
	
	@Override
	protected void didChangeInterfaceMode(PlayerInterface.Mode oldMode, PlayerInterface.Mode newMode) {
		switch (newMode) {
		case SETUP:
			RemotePlayer player = (RemotePlayer)getPlayer();
			getController().getTurnIndicator().displayOpponentTurn(player);
			CameraController camera = getController().getAlley().getAlleyView().getCameraController();
			getController().getAnimations().setCurrentCameraAnimation(camera.createRemoteSetupCameraAnimation());
			getController().getBallController().setCurrentBall(player.getBowlingBall(getController().saveGame));
			getController().getHook().setDelegate(this);
			
			// If the bowl message arrived before SETUP, it is replayed once a transition is
			// allowed. A forfeited or disconnected player sends no more data, so animations are
			// skipped.
			if (player.getBowled()) {
				getController().runWhenStateTransitionPossible(new Runnable() {
					@Override
					public void run() {
						remotePlayerBowled(null);
						if (forfeited || disconnected) {
							getController().skipAnimationsLater();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean shouldTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// Returning false cancels PINS_COUNTED until the remote turn is finished;
		// remoteTurnFinished then sets the state again.
		if (newState == GameController.GameControllerState.PINS_COUNTED) {
			
			RemotePlayer remote = (RemotePlayer)getPlayer();
			if (controller.getBowlingPlayer() == remote) {
				if (!remote.canFinishTurn() && !forfeited) {
					MultiplayerSynchronization.beginWaitingFor(controller.saveGame, MultiplayerSynchronization.Event.FINISH_TURN);
					return false;
				}
				
				if (!forfeited) {
					// The simulated result is replaced with the remote player's final pins so both
					// devices agree. A forfeited turn keeps the local result.
					int overridePinConfig = remote.getFinalPinConfig();
					controller.getSimulation().getSimulation().resetStandingPins(overridePinConfig, false);
				}
				
				MultiplayerSynchronization.endWaiting();
			}
		}
		
		return super.shouldTransition(controller, oldState, newState);
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		boolean myPlayer = controller.getBowlingPlayer() == getPlayer();
		
		// Leaving the remote throw detaches the per-step update action before the remote player
		// advances.
		if (myPlayer && newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING) {
			setRemoteInteractionAction(null);			
			((RemotePlayer)getPlayer()).advance();
		}
		
		// Each SETUP for this player restarts both timers; any other state cancels them and hides
		// the countdown. Pausing with the countdown visible sets the flag to reshow it.
		if (myPlayer && newState == GameController.GameControllerState.SETUP) {
			resetWaitingTimer(false);
			if (displayWaitTimerImmediately) {
				setWaitTimerVisible(true);
				displayWaitTimerImmediately = false;
			}
		} else {
			if (newState.isPaused() && getWaitTimerVisible()) {
				displayWaitTimerImmediately = true;
			}
			setWaitTimerVisible(false);
			disableWaitingTimer(false);
		}
		
		// Finishes a PINS_COUNTED that remoteTurnFinished deferred because the state was not
		// exactly RAKE_ADDED.
		if (countPinsOnReturnToRakeAddedState && newState == GameController.GameControllerState.RAKE_ADDED) {
			controller.setState(GameController.GameControllerState.PINS_COUNTED);
			countPinsOnReturnToRakeAddedState = false;
		}
		
		if (newState == GameController.GameControllerState.DISPOSED) {
			cleanupRemotePlayerInterface();
		}
		
		super.didTransition(controller, oldState, newState);
	}
	
	private DiscreteDynamicsWorld.Action remoteInteractionAction;
	/**
	 * At most one action is registered with the dynamics world: a new one replaces the old,
	 * passing the same one does nothing, and null only removes.
	 */
	private void setRemoteInteractionAction(DiscreteDynamicsWorld.Action action) {
		if (remoteInteractionAction != action) {
			if (remoteInteractionAction != null) {
				Log.i("Remote Player interface removing action");
				getController().getSimulation().getSimulation().getWorld().removeAction(remoteInteractionAction);
			}
			remoteInteractionAction = action;
			if (remoteInteractionAction != null) {
				Log.i("Remote Player interface adding action");
				getController().getSimulation().getSimulation().getWorld().addAction(remoteInteractionAction);
			}
		}
	}
	
	void remoteTurnStarted(Notification note) {
		// In SETUP the timers start and the countdown shows now; otherwise the flag defers this to
		// the next SETUP transition.
		if (getInterfaceMode() == PlayerInterface.Mode.SETUP) {
			resetWaitingTimer(false);
			setWaitTimerVisible(true);
		} else {
			displayWaitTimerImmediately = true;
		}
	}
	
	boolean countPinsOnReturnToRakeAddedState;
	
	private boolean disconnected;
	private boolean forfeited;
	
	void remoteBallPositioned(Notification note) {
		// Positioning and ball changes show the opponent is active, so only the short timer
		// restarts and the bowl countdown keeps running.
		resetWaitingTimer(true);
		getController().getBallController().setBallSetupPosition(getPlayer().getPosition());
	}
	
	void remoteBallChanged(Notification note) {
		resetWaitingTimer(true);
		getController().getHook().updateHookRatingDisplay();
	}
	
	void remotePlayerBowled(Notification note) {
		// Cancels both timers and any ANY_UPDATE or BOWL wait, since the throw has arrived.
		disableWaitingTimer(false);
		
		if (getInterfaceMode() == PlayerInterface.Mode.SETUP) {
			RemotePlayer player = (RemotePlayer)getPlayer();
			RemotePlayer bowlingRemote = player;
			BowlingBall ball = bowlingRemote.getBowlingBall(getController().saveGame);
			// Bonus info and the update action come from remote data, so a forfeited throw skips
			// them and runs on local inputs alone.
			if (!forfeited) {
				ball.loadRemoteBonusInfo(getController().saveGame, bowlingRemote.getBonusInfoLoader(), getController().getBallController().getPhysicsBall());
			}
			getController().getBallController().prepareCurrentBallForBowling(false);
			spinController.configureForBall(ball);
			spinController.beginBowling();
			BowlingSimulation simulation = getController().getSimulation().getSimulation();
			player.prepareToBowlAtPins(simulation.getStandingPins(), simulation.getLane().getOilPattern(), getController().getGame()); 
			if (!forfeited) {
				setRemoteInteractionAction(player.resetAndGetApplyUpdatesAction(getController().getSimulation().getSimulation(), spinController));
			}
			// The simulation starts before the state becomes BOWLING, and this object becomes the
			// delegate so shouldSkip and shouldUpdateSimulation gate its steps.
			simulation.bowl(getController().saveGame, player);
			getController().setState(GameController.GameControllerState.BOWLING);
			getController().getSimulation().setDelegate(this);
		}
	}
	
	void remotePhysicsUpdateReceived(Notification note) {
		// Waiting ends once enough data is buffered for a 0.05 s step.
		if (((RemotePlayer)getPlayer()).canDoUpdate(0.05f)) {
			MultiplayerSynchronization.endWaiting();
		}
	}
	
	void remoteTurnFinished(Notification note) {
		// Acts only when shouldTransition is holding for FINISH_TURN. The assertion checks the
		// basic state, but setState needs exactly RAKE_ADDED; any other variant sets a flag that
		// didTransition handles on return to RAKE_ADDED.
		if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.FINISH_TURN) {
			MultiplayerSynchronization.endWaiting();
			Asserts.CSAssert(getController().getState().getStateBasic() == GameController.GameControllerState.RAKE_ADDED, "controller was in state %s when waiting for remote turn to finish", getController().getState());
			
			if (getController().getState() == GameController.GameControllerState.RAKE_ADDED) {
				getController().setState(GameController.GameControllerState.PINS_COUNTED);
			} else {
				countPinsOnReturnToRakeAddedState = true;
			}
		}
	}
	
	/**
	 * With shortOnly true, only the ANY_UPDATE timer restarts. With false, both restart, the start
	 * time is recorded and the grace period is reset.
	 */
	private void resetWaitingTimer(boolean shortOnly) {
		disableWaitingTimer(shortOnly);
		
		GameController.GameControllerState state = getController().getState();
		// No timers are scheduled while inactive, paused, forfeited or disconnected, though the
		// grace period is still reset.
		if (!state.isInactive() && !state.isPaused() && !forfeited && !disconnected) {
			shortWaitReceipt = Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					shortWaitReceipt = null;
					// Fires after waitTimeout seconds and starts an ANY_UPDATE wait only if
					// nothing else is being waited for.
					if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.NOT_WAITING && !forfeited && !disconnected) {
						MultiplayerSynchronization.beginWaitingFor(getController().saveGame, MultiplayerSynchronization.Event.ANY_UPDATE);
					}
				}
			}, waitTimeout);
			if (!shortOnly) {
				startWaitingTime = SystemClock.elapsedRealtime();
				bowlWaitReceipt = Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						bowlWaitReceipt = null;
						
						// After bowlWaitTimeout, an idle state starts a BOWL wait (cancelling the
						// short timer), and an ANY_UPDATE wait is upgraded to BOWL.
						if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.NOT_WAITING && !forfeited && !disconnected) {
							disableWaitingTimer(true);
							MultiplayerSynchronization.beginWaitingFor(getController().saveGame, MultiplayerSynchronization.Event.BOWL);
						} else if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.ANY_UPDATE && !forfeited && !disconnected) {
							MultiplayerSynchronization.changeWaitingFor(MultiplayerSynchronization.Event.BOWL);
						}
					}
				}, bowlWaitTimeout);
			}
		}
		
		if (!shortOnly) {
			MultiplayerSynchronization.resetGrace();
		}
	}
	
	private void disableWaitingTimer(boolean shortOnly) {
		// With shortOnly, the BOWL wait and bowl timer are left untouched.
		if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.ANY_UPDATE) {
			MultiplayerSynchronization.endWaiting();
		}
		if (!shortOnly && MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.BOWL) {
			MultiplayerSynchronization.endWaiting();
		}
		if (shortWaitReceipt != null) {
			Director.cancelRunOnMainThread(shortWaitReceipt);
			shortWaitReceipt = null;
		}
		if (!shortOnly && bowlWaitReceipt != null) {
			Director.cancelRunOnMainThread(bowlWaitReceipt);
			bowlWaitReceipt = null;
		}
	}
	
	private boolean getWaitTimerVisible() {
		// The countdown counts as visible while it is attached to a window.
		return throwTimerView.getWindow() != null;
	}

	private void setWaitTimerVisible(boolean shouldBeVisible) {
		boolean isVisible = getWaitTimerVisible();
		if (shouldBeVisible != isVisible) {
			if (shouldBeVisible) {
				getController().saveGame.gameScene.addSubview(throwTimerView);
			} else {
				throwTimerView.removeFromParent();
			}
		}
	}
	
	void opponentPlayerGone(Notification note) {
		throwTimerView.setVisible(false);
	}

	@Override
	public float getTimeRemaining() {
		// Example: a timeout of 15 with 4200 ms elapsed gives 15 − 4.2 = 10.8 s; past expiry the
		// result goes negative.
		long elapsed = SystemClock.elapsedRealtime() - startWaitingTime;
		return bowlWaitTimeout - elapsed * 0.001f;
	}
	
	@Override
	public float getTotalTime() {
		return bowlWaitTimeout;
	}
	
	@Override
	public float getWarningTime() {
		return warningTime;
	}
	
	@Override
	public float getHookRating() {
		// During and after the throw, the hook comes from the ball in play; before it, from the
		// remote player's chosen ball.
		GameController.GameControllerState state = getController().getState().getStateBasic();
		if (state == GameController.GameControllerState.BOWLING ||
				state == GameController.GameControllerState.RAKE_ADDED ||
				state == GameController.GameControllerState.SWEEP_PINS) {
			return getController().getBallController().getCurrentBall().getHook();
		} else {
			return getPlayer().getBowlingBall(getController().saveGame).getHook();
		}
	}	
	
	@Override
	public float getCurrentHookInput() {
		return spinController.getEffectiveSpinInput();
	}

	@Override
	public boolean shouldSkip(BowlingSimulationComponent simulation) {
		return ((RemotePlayer)getPlayer()).canFinishTurn() || forfeited;
	}
	
	@Override
	public boolean shouldUpdateSimulation(BowlingSimulationComponent simulaiton, float dt) {
		RemotePlayer player = (RemotePlayer)getPlayer();
		MultiplayerSynchronization.Event waitingFor = MultiplayerSynchronization.getWaitingFor();
		
		// A step runs when data covers dt, or when no data is expected. A pending critical-update
		// wait ends; any other wait blocks the step. Without data, a critical-update wait begins
		// and the step is held.
		if (player.canDoUpdate(dt) || disconnected || forfeited) {
			if (waitingFor == MultiplayerSynchronization.Event.CRITICAL_PHYSICS_UPDATE) {
				MultiplayerSynchronization.endWaiting();
			} else if (waitingFor != MultiplayerSynchronization.Event.NOT_WAITING) {
				return false;
			}
			return true;
		} else {
			if (waitingFor == MultiplayerSynchronization.Event.NOT_WAITING) {
				MultiplayerSynchronization.beginWaitingFor(getController().saveGame, MultiplayerSynchronization.Event.CRITICAL_PHYSICS_UPDATE);
			}
			return false;
		}
	}
	
	public void setForfeited(boolean forfeited) {
		if (this.forfeited != forfeited) {
			// The flag may only go from false to true. A pending FINISH_TURN wait is released
			// first, then any other wait ends.
			Asserts.CSAssert(forfeited);
			this.forfeited = forfeited;
			if (MultiplayerSynchronization.getWaitingFor() == MultiplayerSynchronization.Event.FINISH_TURN) {
				remoteTurnFinished(null);
			}
			MultiplayerSynchronization.endWaiting();
			
			// While the remote player is bowling, SETUP starts the throw at once with no remote
			// data; mid-throw states only skip animations.
			if (getController().getBowlingPlayer() == getPlayer()) {
				switch (getController().getState()) {
				case SETUP:
					remotePlayerBowled(null);
					getController().skipAnimationsLater();
					break;
				case BOWLING:
				case RAKE_ADDED:
				case SWEEP_PINS:
					getController().skipAnimationsLater();
					break;
				default:
					break;
				}
			}
		}
	}
	public boolean getForfeited() {
		return forfeited;
	}
	public void setDisconnected(boolean disconnected) {
		if (this.disconnected != disconnected) {
			// The flag is also one-way. Both timers are canceled, and resetWaitingTimer will not
			// restart them while it is set.
			Asserts.CSAssert(disconnected);
			this.disconnected = disconnected;
			MultiplayerSynchronization.endWaiting();
			disableWaitingTimer(false);
		}
	}
}
