/*
 * Builds the GameController for a GameState's current game and registers it as the application's
 * current controller. Core components come from createGameComponent, which lets the game's
 * Location substitute a class by key and falls back to the default class. Rules are chosen by game
 * type, and each player gets a PlayerInterface chosen by player class. The fixed components and
 * then the Location's extra classes are appended to the component list in that order.
 * getCurrentGameController reuses the registered controller, builds one when none is registered
 * and a game is in progress, and returns null when the registered one belongs to another
 * GameState.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController.GameComponent;
import com.welronix.pbachallenge.game.components.AIPlayerInterface;
import com.welronix.pbachallenge.game.components.AlleyComponent;
import com.welronix.pbachallenge.game.components.BallController;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.components.HUDComponent;
import com.welronix.pbachallenge.game.components.HookIndicatorComponent;
import com.welronix.pbachallenge.game.components.LocalPlayerInterface;
import com.welronix.pbachallenge.game.components.OnlineMultiplayerGameRules;
import com.welronix.pbachallenge.game.components.OnlineMultiplayerLocalPlayerInterface;
import com.welronix.pbachallenge.game.components.PauseComponent;
import com.welronix.pbachallenge.game.components.PersistenceComponent;
import com.welronix.pbachallenge.game.components.PlayerInterface;
import com.welronix.pbachallenge.game.components.QuickplayGameRules;
import com.welronix.pbachallenge.game.components.RemotePlayerInterface;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.game.components.ScoreCardComponent;
import com.welronix.pbachallenge.game.components.SoundsComponent;
import com.welronix.pbachallenge.game.components.TournamentGameRules;
import com.welronix.pbachallenge.game.components.TurnIndicatorComponent;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class GameControllerFactory
{
    public static GameController makeController(GameState state)
    {
        // Precondition: no controller is registered yet; getCurrentGameController only calls this
        // when none is.
        Asserts.CSAssert(MainApplication.getMainApplication().getCurrentGameController() == null);
        GameContext ctx = state.getCurrentGameContext();
        Game game = ctx.game();
        List<GameComponent> components = new ArrayList<GameComponent>();

        SaveGame saveGame = state.saveGame;

        Location location = game.getLocation();
        BowlingSimulationComponent bowlingSimComponent = createGameComponent(saveGame, "bowlingSimulation", location, BowlingSimulationComponent.class);
        AlleyComponent alleyComponent = createGameComponent(saveGame, "alley", location, AlleyComponent.class);
        BallController ballController = createGameComponent(saveGame, "ballController", location, BallController.class);
        GameAnimations animationsComponent = createGameComponent(saveGame, "gameAnimations", location, GameAnimations.class);
        RewardAnimationsComponent rewards = createGameComponent(saveGame, "awardAnimations", location, RewardAnimationsComponent.class);
        ScoreCardComponent scoreCard = createGameComponent(saveGame, "scoreCard", location, ScoreCardComponent.class);
        HookIndicatorComponent hook = createGameComponent(saveGame, "hookIndicator", location, HookIndicatorComponent.class);
        TurnIndicatorComponent turnIndicator = createGameComponent(saveGame, "turnIndicator", location, TurnIndicatorComponent.class);
        SoundsComponent sounds = createGameComponent(saveGame, "sounds", location, SoundsComponent.class);
        GameRules gameRules = createGameRules(game);

        // One interface per player, added in player index order ahead of the fixed components.
        for (int i=0; i<game.getPlayerCount(); i++)
        {
            components.add(createPlayerInterface(saveGame, game.getPlayer(i), game));
        }

        components.add(new PauseComponent());
        components.add(new HUDComponent(saveGame));
        components.add(new PersistenceComponent());
        components.add(new Tutorials());

        // Extra components need an accessible no-argument constructor; a class that can't be
        // found, built or cast is logged and skipped, and the rest still load.
        List<String> extraClassNames = location.getExtraComponents();
        if (extraClassNames != null)
        {
            for (String className : extraClassNames)
            {
                try
                {
                    Class<?> clazz = Class.forName(className);
                    GameComponent component = (GameComponent)clazz.newInstance();
                    components.add(component);
                }
                catch (Exception e)
                {
                    Log.e("Unable to add component named "+className, e);
                }
            }
        }

        GameController controller = new GameController(state, gameRules, ballController, alleyComponent, bowlingSimComponent, animationsComponent, rewards, scoreCard, hook, turnIndicator, sounds, components);

        // Registering here is what getCurrentGameController finds on later calls.
        MainApplication.getMainApplication().setCurrentGameController(controller);
        return controller;
    }

    /**
     * Looks up the Location's override for key, and a bare class name without a dot is looked up
     * in the components.special package, so "Foo" becomes
     * com.welronix.pbachallenge.game.components.special.Foo. If that class is missing or can't be
     * built, the error is logged and the default class is used; the result is null only if the
     * default can't be built either.
     */
    private static <T extends GameComponent> T createGameComponent(SaveGame saveGame, String key, Location loc, Class<T> defaultComponent)
    {
        String compClass = loc.getCustomGameComponent(key, null);
        if (compClass != null)
        {
            if (!compClass.contains("."))
            {
                compClass = "com.welronix.pbachallenge.game.components.special." + compClass;
            }
            try
            {
                Class<T> clazz = (Class<T>)Class.forName(compClass);
                T result = createComponent(saveGame, clazz);
                if (result != null)
                    return result;
            }
            catch (Exception e)
            {
                Log.e("Unable to find class: "+compClass, e);
            }
        }

        return createComponent(saveGame, defaultComponent);
    }

    /**
     * Prefers a public constructor taking SaveGame, since getConstructor only sees public ones,
     * and without one it quietly uses the no-argument constructor. If the SaveGame constructor
     * exists but fails, the error is logged and the no-argument constructor is still tried.
     * Returns null when both fail.
     */
    private static <T extends GameComponent> T createComponent(SaveGame saveGame, Class<T> clazz)
    {
        try
        {
            Constructor<T> constructor = clazz.getConstructor(SaveGame.class);
            return constructor.newInstance(saveGame);
        }
        catch (NoSuchMethodException e)
        {
            // no SaveGame constructor; fall back to the no-arg one below
        }
        catch (Exception e)
        {
            Log.e("Unable to instantiate class: "+clazz, e);
        }

        try
        {
            return clazz.newInstance();
        }
        catch (Exception e2)
        {
            Log.e("Unable to find/instantiate class: "+clazz, e2);
        }
        return null;
    }

    /**
     * A HumanPlayer gets the online local-player interface only in OnlineMultiplayer games. Any
     * other player class trips the assertion and still gets a LocalPlayerInterface.
     */
    private static PlayerInterface createPlayerInterface(SaveGame saveGame, Player player, Game game)
    {
        if (player instanceof HumanPlayer)
        {
            if(game.getGameType() == Game.GameType.OnlineMultiplayer)
            {
                return new OnlineMultiplayerLocalPlayerInterface(saveGame, player);
            }
            else
            {
                return new LocalPlayerInterface(saveGame, player);
            }

        }
        else if (player instanceof ComputerPlayer)
        {
            return new AIPlayerInterface(player);
        }
        else if (player instanceof RemotePlayer)
        {
            return new RemotePlayerInterface(player);
        }

        Asserts.CSAssert(false, "no interface to handle this player: %s", player);
        return new LocalPlayerInterface(saveGame, player);
    }

    /**
     * OnlineTournament shares the quickplay rules. LocalMultiplayer has no case, so it asserts and
     * gets the base GameRules.
     */
    private static GameRules createGameRules(Game game)
    {
        GameRules result;
        switch (game.getGameType())
        {
            case QuickplaySingle:
            case QuickplayVsAI:
            case OnlineTournament:
                result = new QuickplayGameRules();
                break;
            case TournamentSingle:
            case TournamentVsAI:
                result = new TournamentGameRules();
                break;
            case OnlineMultiplayer:
                result = new OnlineMultiplayerGameRules();
                break;
            default:
                Asserts.CSAssert(false);
                result = new GameRules();
                break;
        }

        return result;
    }

    /**
     * Three outcomes: the registered controller when it belongs to this GameState; a new
     * controller when none is registered and the state has a current game context; and null either
     * when none is registered and there is no context, or when the registered one belongs to a
     * different GameState, which stays registered.
     */
    public static GameController getCurrentGameController(GameState game)
    {      
        GameController current = MainApplication.getMainApplication().getCurrentGameController();

        if ((current == null) && (game.getCurrentGameContext() != null))
        {
            current = makeController(game);
        }
        else if (current != null && current.getGameState() != game)
        {
            current = null;
        }

        return current;
    }

}
