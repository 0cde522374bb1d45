package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gameservices.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.ui.MultiplayerResultScreen;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.LocalMultiplayerStatsManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.welronix.util.ReflectionUtils;

public class OnlineMultiplayerGameRules extends GameRules implements MultiplayerSynchronization.MultiplayerSynchronizationDelegate
{
    private enum OpponentLeftBehavior
    {
        /** Haven't yet asked the user what they want to do */
        NOT_ASKED,
        FINISH_ALONE,
        SKIP_REMAINING_FRAMES,
        LEAVE_IMMEDIATELY
    }

    private boolean winDueToOpponentForfeit;
    private boolean gameStartRecorded;
    private RemotePlayerInterface remoteInterface;
    private boolean alreadyDisconnected;
    private OpponentLeftBehavior opponentLeftBehavior = OpponentLeftBehavior.NOT_ASKED;
    private boolean remotePlayerLeavingNeedsHandling;
    private DialogView connectionFailureDialog;
    private Runnable runToAcceptNewInvitation;
    private int[] gameOverRewardAmounts;

    public void endGameToAcceptNewInvitation(Runnable runWhenReady)
    {
        runToAcceptNewInvitation = runWhenReady;
        if(connectionFailureDialog != null)
        {
            // the runnable is run from didTransition once the controller reaches DISPOSED
            connectionFailureDialog.dismiss();
        }
        else
        {
            getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameState.GameFinishReason.FORFEITED);
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        super.didTransition(controller, oldState, newState);

        if(remotePlayerLeavingNeedsHandling)
            handleRemotePlayerLeaving();

        if(newState.getStateBasic() != GameController.GameControllerState.NEW_GAME && !gameStartRecorded) {
            gameStartRecorded = true;
            LocalMultiplayerStatsManager.updateMultiplayerState(controller.saveGame, true, 0);
        }

        if(newState == GameController.GameControllerState.PINS_COUNTED)
        {
            Game game = controller.getGame();
            Scores humanScores = game.getScoresForPlayer(game.getHumanPlayer());
            LocalMultiplayerStatsManager.updateMultiplayerState(controller.saveGame, !winDueToOpponentForfeit, humanScores.getScoreThroughFrame(9));

            boolean playerSkippedDueToForfeit;
            do
            {
                playerSkippedDueToForfeit = false;
                final Player player = game.getCurrentPlayer();
                if(winDueToOpponentForfeit)
                {
                    if(opponentLeftBehavior == OpponentLeftBehavior.NOT_ASKED)
                        promptUserToFinishGameAlone();

                    if(opponentLeftBehavior == OpponentLeftBehavior.FINISH_ALONE)
                    {
                        playerSkippedDueToForfeit = player instanceof RemotePlayer;
                    }
                    else if(opponentLeftBehavior == OpponentLeftBehavior.LEAVE_IMMEDIATELY)
                    {
                        leaveGameAfterOpponentForfeit();
                        break;
                    }
                    else
                    {
                        playerSkippedDueToForfeit = true;
                    }
                }

                if(playerSkippedDueToForfeit)
                {
                    while(game.getCurrentPlayer() == player && !controller.getGame().isGameOver())
                    {
                        Scores scores = game.getScoresForPlayer(player);
                        if(!scores.sparePossible(scores.getFrame(), scores.getBalls()))
                        {
                            game.updateGameForPinsStanding(Pins.ALL_PINS);
                        }
                        else
                        {
                            int configurationGivingScore = 0;
                            int pinsToKnock = 10 - scores.getSubscore(scores.getFrame(), scores.getBalls() - 1);
                            for(int i = 0; i < pinsToKnock; i++)
                            {
                                configurationGivingScore = Pins.setPin(configurationGivingScore, i, true);
                            }
                            game.updateGameForPinsStanding(configurationGivingScore);
                        }
                    }
                    pinsToSave = 0;
                    pinsToReset = Pins.ALL_PINS;
                }
            } while(playerSkippedDueToForfeit && !game.isGameOver());
        }
        
        if(newState == GameController.GameControllerState.GAME_OVER)
        {
            LocalMultiplayerStatsManager.updateMultiplayerState(controller.saveGame, false, 0);
        }

        if(newState == GameController.GameControllerState.DISPOSED)
        {
            LocalMultiplayerStatsManager.updateMultiplayerState(controller.saveGame, false, 0);
            if(controller.getGameState().getValidity() == GameState.Validity.FORFEITED)
            {
                controller.getGame().getRoom().getRoom().leave();
            }
            if(connectionFailureDialog != null) {
                connectionFailureDialog.dismiss();
            }
            if(runToAcceptNewInvitation != null) {
                Runnable toRun = runToAcceptNewInvitation;
                runToAcceptNewInvitation = null;
                Director.runOnMainThread(toRun);
            }
        }
    }

    @Override
    protected boolean checkGameOver()
    {
        return(super.checkGameOver() || (winDueToOpponentForfeit && opponentLeftBehavior == OpponentLeftBehavior.LEAVE_IMMEDIATELY));
    }

    @Override
    protected void finishGame()
    {
        LocalMultiplayerStatsManager.updateMultiplayerState(getController().saveGame, false, 0);
        if ( !winDueToOpponentForfeit || opponentLeftBehavior != OpponentLeftBehavior.LEAVE_IMMEDIATELY ) {
            super.finishGame();
        }
    }

    @Override
    public void addedToController(GameController controller)
    {
        NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();

        noteCenter.addObserver(this, "remoteBootedLocalPlayer", "PBARemotePlayerBooted", null);
        PBARoom room = controller.getGame().getRoom();
        MultiplayerRoom mpRoom = room.getRoom();

        noteCenter.addObserver(this, "remotePlayerLeft", "PBARoomPeerLeft", mpRoom);
        noteCenter.addObserver(this, "roomStateChanged", "PBARoomStateChanged", mpRoom);

        noteCenter.addObserver(this, "noInternetConnection", "PBAMultiplayerSynchronizationNoNet", null);
        noteCenter.addObserver(this, "bootRemotePlayerAndFinishAlone", "PBAMultiplayerSynchronizationBootRemote", null);
        noteCenter.addObserver(this, "prepareToLeaveGameBecauseOfUnresponsiveOpponent", "PBAMultiplayerSynchronizationLeaveGame", null);

        MultiplayerSynchronization.setMultiplayerSynchronizationDelegate(this);

        for(GameController.GameComponent component: controller.getComponents())
        {
            if(component instanceof RemotePlayerInterface)
            {
                remoteInterface = (RemotePlayerInterface) component;
                break;
            }
        }

        Asserts.CSAssert(remoteInterface != null);

        super.addedToController(controller);
    }

    @Override
    public void removedFromController(GameController controller)
    {
        Asserts.CSAssert(MultiplayerSynchronization.getMultiplayerSynchronizationDelegate() == this, "online multiplayer game rules not multiplayer synchronization delegate when being removed from controller");
        MultiplayerSynchronization.setMultiplayerSynchronizationDelegate(null);
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    @Override
    public int[] getGameOverRewardAmounts()
    {
        return gameOverRewardAmounts;
    }

    @Override
    public boolean playerCanEarn300Ring(Player player)
    {
        return player instanceof HumanPlayer;
    }

    @Override
    public boolean hasChallenge()
    {
        return true;
    }

    @Override
    public boolean getChallengeCompleted()
    {
        return getController().saveGame.multiplayer.getChallengeCompleted();
    }

    @Override
    public String getChallengeDescription()
    {
        return getController().saveGame.multiplayer.getChallengeDescription();
    }

    @Override
    public RewardType getChallengeRewardType()
    {
        return getController().saveGame.multiplayer.getRewardType(getController().saveGame.multiplayer.getToday());
    }

    @Override
    public int getChallengeRewardAmount()
    {
        return getController().saveGame.multiplayer.getRewardAmount(getController().saveGame.multiplayer.getToday());
    }
    
    @Override
    public RewardType[] getGameOverRewardTypes()
    {
        return new RewardType[]{RewardType.TICKETS, RewardType.EXP};
    }

    @Override
    public boolean getGameEndedWell()
    {
        return getWinningPlayer() == HumanPlayer.getSharedHumanPlayer();
    }

    @Override
    public boolean getGameOverCrowdIsHappy()
    {
        return getGameEndedWell();
    }

    @Override
    protected GameState.GameFinishReason getFinishReason()
    {
        return winDueToOpponentForfeit && opponentLeftBehavior != OpponentLeftBehavior.FINISH_ALONE ? GameState.GameFinishReason.FORFEITED_REMOTELY : GameState.GameFinishReason.COMPLETED;
    }

    @Override
    protected void prepareToFinishGame()
    {
        Game game = getController().getGame();
        int win = game.getRoom().getOriginalWinPayout();
        int lose = game.getRoom().getOriginalLosePayout();
        int remoteScore = (game.getNonHumanPlayer() == null) ? 0 : game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
        int humanScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
        int payoutAmount;
        if(humanScore > remoteScore || winDueToOpponentForfeit)
            payoutAmount = win;
        else if(humanScore < remoteScore)
            payoutAmount = lose;
        else
            payoutAmount = (win+lose)/10*5;
        gameOverRewardAmounts = new int[]{payoutAmount, payoutAmount};
    }

    @Override
    public boolean checkChallengeCompleted()
    {
        return getController().saveGame.multiplayer.checkChallengeCompleted(getController().getGameContext());
    }
    
    @Override
    public boolean canMulliganBadThrow(GameController controller) {
        return false; // Multiplayer games do not allow mulligans
    }

    @Override
    public void advanceAfterGameOver()
    {
        AdManager.hitAdPoint(getController().saveGame, (getGameEndedWell() ? AdManager.Point.MULTIPLAYER_GAME_ENDED_WELL : AdManager.Point.MULTIPLAYER_GAME_ENDED_POORLY), new Runnable(){
           public void run()
           {
               MultiplayerResultScreen results = new MultiplayerResultScreen(getController().getGameState(), getController().getGame());
               results.show();
           } 
        });
    }

    private void promptUserToFinishGameAlone()
    {
        String[] messages = {
                "Opponents are slippery creatures. Sometimes they stay and finish games. Sometimes they don’t. This is one of those second kinds of times.",
                "Your opponent has disconnected. But remember, if you let them go, and they come back, then it was truly meant to be. (note: they won’t be coming back)",
                "Your opponent has disconnected. Not like a cyborg, more like somebody who is having technical difficulty with their mobile device. So kind of like a cyborg.",
                "Your opponent has disconnected. But don’t think of it as “losing an opponent.” Think of it as “winning the game because they left.”",
                "Your opponent is a brilliant surgeon and was called away to perform an emergency operation. Hopefully he is a better doctor than a bowler...",
                "Your opponent isn’t half the bowler you are. Apparently their internet connection isn’t half as good either...",
                "Your opponent is, like, splitsville, man. Dig it.",
                "Your opponent had to step away to take an important phone call. They were playing on their phone. These things happen.",
                "Obviously your opponent was just too intimidated by your bowling prowess to continue. This is the curse of being such a good bowler.",
                "Your opponent just got real sleepy and had to take a break for an emergency nap. Emergency naps are totally a real thing. Don’t judge.",
                "Your opponent is a big deal defense attorney and was called away for an arraignment hearing. Hopefully she is a better lawyer than a bowler...",
                "Unfortunately, your opponent had some urgent business to attend to. Like forfeiting this game... Burn.",
                "We have no reason to believe that spontaneous human combustion has anything to do with your opponent’s disconnection. That is all.",
                "Your opponent has disappeared. We haven’t completely ruled out alien abduction, but it seems pretty unlikely. Still, crop circles...",
                "Your opponent is a super successful wall street tycoon and had to step away to amalgamate her holdings or something. Business people. (shrug)",
                "Your opponent had to step away for a quick milk and cookie break. Take from that what you will.",
                "You opponent is an astronaut and lost his internet connection when he passed behind an asteroid. Space travel is such a hassle.",
                "Your opponent has disappeared. We can’t be certain that magic was involved, but we have brought a few wizards in for questioning. Standard procedure.",
                "Attention: Your opponent has left the building. There will be no encore, your opponent has left the building.",
                "Your opponent has disappeared in a plume of smoke. We aren’t saying she was a ninja, but she did slip away like a shadow in the night. So there’s that.",
                "Opponents: can’t live with ‘em. Can’t finish a multiplayer game without ‘em. Wait...yes you can!",
                "I’m sure your opponent had a good reason for disconnecting. Like...maybe they, um...won the lottery. Yeah, that’s probably what happened."
        };

        connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Opponent Forfeited", messages[Random.sharedRandom.nextInt(messages.length)], "Continue this game alone?", "Continue", "Leave Now");
        DialogView.DialogResult result = connectionFailureDialog.showModal().getResult();

        opponentLeftBehavior = result == DialogView.DialogResult.OK ? OpponentLeftBehavior.FINISH_ALONE : OpponentLeftBehavior.SKIP_REMAINING_FRAMES;
        Analytics.logEvent("Multiplayer Game Disconnected", opponentLeftBehavior == OpponentLeftBehavior.FINISH_ALONE ? "Continue" : "Leave", "action");
        if(result == DialogView.DialogResult.DISMISSED)
            opponentLeftBehavior = OpponentLeftBehavior.LEAVE_IMMEDIATELY;
    }

    void remoteBootedLocalPlayer(Notification note)
    {
        if(!alreadyDisconnected)
        {
            Player currentPlayer = getController().getGame().getCurrentPlayer();
            boolean playerStalling = (getController().getState() == GameController.GameControllerState.SETUP_PAUSED || getController().getState() == GameController.GameControllerState.SETUP_INACTIVE);
            if(currentPlayer instanceof RemotePlayer && !playerStalling)
            {
                remotePlayerLeft(null);
            }
            else
            {
                alreadyDisconnected = true;
                getController().getGame().getRoom().getRoom().leave();
                getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameState.GameFinishReason.FORFEITED);
                AnimationDialog.showDialog(getController().saveGame, "Timed Out", "You took too long on your turn and your opponent has left the game. This game will appear on your record as a forfeit.", "Game Over", "OK", null);
            }
        }
    }

    void remotePlayerLeft(Notification note)
    {
        if(opponentLeavingMatters())
        {
            if(!getController().getGame().getRemotePlayer().wasAutomatched())
                disconnected(true, false);
            else
                handleRemotePlayerLeaving();

        }
    }

    private void handleRemotePlayerLeaving()
    {
        remotePlayerLeavingNeedsHandling = false;
        switch(getController().getState())
        {
            case ADVANCE_AFTER_BOWLING:
            case PINS_COUNTED:
            case AFTER_GAME_OVER:
            case DISPOSED:
                Asserts.CSAssert(false); // should never happen
                // $FALL-THROUGH$
            case NEW_GAME_INACTIVE:
            case NEW_GAME_PAUSED:
            case SETUP_INACTIVE:
            case SETUP_PAUSED:
            case BOWLING_INACTIVE:
            case BOWLING_PAUSED:
            case RAKE_ADDED_INACTIVE:
            case RAKE_ADDED_PAUSED:
            case SWEEP_PINS_INACTIVE:
            case SWEEP_PINS_PAUSED:
                remotePlayerLeavingNeedsHandling = true;
                return;
            case NEW_GAME:
                disconnected(true, false);
                break;
            case SETUP:
            case BOWLING:
            case RAKE_ADDED:
            case SWEEP_PINS:
                winDueToOpponentForfeit();
                break;
        }
        alreadyDisconnected = true;
    }

    private void winDueToOpponentForfeit()
    {
        winDueToOpponentForfeit = true;
        getController().getGame().setOpponentForfeit(true);
        getController().getGame().getRemotePlayer().setForfeited(true);
        remoteInterface.setForfeited(true);
        remoteInterface.setDisconnected(true);
    }

    void roomStateChanged(Notification note)
    {
        disconnected(false, false);
    }

    private boolean opponentLeavingMatters()
    {
        Game currentGame = getController().getGame();
        return !winDueToOpponentForfeit && !alreadyDisconnected && currentGame != null && !currentGame.isGameOver() && currentGame.isOnlineMultiplayer() && !currentGame.getRemotePlayer().getCompletedGame();
    }

    private void disconnected(final boolean opponentLeft, final boolean forced)
    {
        if(forced || opponentLeavingMatters())
        {
            alreadyDisconnected = true;
            remoteInterface.setDisconnected(true);
            if(!opponentLeft && !forced && getController().getGame().getRemotePlayer().wasAutomatched())
            {
                final AnimationDialog dialog = AnimationDialog.createDialog(getController().saveGame, "Connecting...", "We're having some trouble reaching your opponent...", "Trying to connect...", null, null);
                final boolean[] checkedAndLocalDeviceWasNotConnectedToTheInternet = { false };
                Director.runOnBackgroundThread(new Runnable(){
                    public void run()
                    {
                        checkedAndLocalDeviceWasNotConnectedToTheInternet[0] = !MultiplayerSynchronization.connectedToInternet();
                        Director.runOnMainThread(new ReflectionUtils.MethodRunner(dialog, "dismiss"));
                    }
                });
                dialog.showNonModal(new Runnable(){
                    public void run()
                    {
                        if(!checkedAndLocalDeviceWasNotConnectedToTheInternet[0])
                            winDueToOpponentForfeit();
                        else
                            disconnected(false, true);
                    }
                });
                return;
            }

            Analytics.logEvent("Multiplayer Game Disconnected");
            if(getController().getGameState().getValidity() == GameState.Validity.FORFEITED) return;
            Director.runOnMainThread(new Runnable(){
                public void run()
                {
                    MultiplayerSynchronization.endWaiting();
                    GameState.GameFinishReason finishReason;
                    if(opponentLeft)
                    {
                        connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Opponent Left", "Your opponent has left the game.", "", "OK", null);
                        finishReason = GameState.GameFinishReason.FORFEITED_REMOTELY;
                    }
                    else if(forced)
                    {
                        connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "No Internet Connection", "You are not connected to the internet. You must be connected to the internet to play multiplayer games.", "You have been disconnected", "OK", null);
                        finishReason = GameState.GameFinishReason.FORFEITED;
                    }
                    else
                    {
                        GameState.Validity gameExitReason = getController().getGameState().getValidity();
                        if(gameExitReason != GameState.Validity.FORFEITED)
                        {
                            connectionFailureDialog = AnimationDialog.createDialog(getController().saveGame, "Disconnected", "You have been disconnected. This can happen if you leave the game and come back later or are temporarily disconnected from the internet.", "", "OK", null);
                            finishReason = GameState.GameFinishReason.DISCONNECTED;
                        }
                        else
                            finishReason = GameState.GameFinishReason.FORFEITED;
                    }
                    connectionFailureDialog.showModal();
                    getController().saveGame.energy.awardEnergy(getController().getGame().getRoom().getOriginalEntryFee());
                    getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), finishReason);
                }
            });
        }
        getController().getGame().getRoom().getRoom().leave();
    }

    void noInternetConnection(Notification note)
    {
        if(opponentLeavingMatters())
        {
            disconnected(false, true);
        }       
    }

    void bootRemotePlayerAndFinishAlone(Notification note)
    {
        RemotePlayer.sendBootOpponent();
        opponentLeftBehavior = OpponentLeftBehavior.FINISH_ALONE;
        winDueToOpponentForfeit();
        getController().getGame().getRoom().getRoom().leave();
    }

    void prepareToLeaveGameBecauseOfUnresponsiveOpponent(Notification note)
    {
        RemotePlayer.sendBootOpponent();
        opponentLeftBehavior = OpponentLeftBehavior.SKIP_REMAINING_FRAMES;
        winDueToOpponentForfeit();
        getController().getGame().getRoom().getRoom().leave();
    }

    private void leaveGameAfterOpponentForfeit()
    {
        if(!getController().getGame().getRemotePlayer().wasAutomatched())
            getController().saveGame.energy.awardEnergy(getController().getGame().getRoom().getOriginalEntryFee());
        getController().saveGame.gameStates.finishGameSeries(getController().getGameState(), GameState.GameFinishReason.FORFEITED_REMOTELY);
    }

    @Override
    public boolean allowWaitingFor(MultiplayerSynchronization.Event event)
    {
        return opponentLeavingMatters();
    }

}
