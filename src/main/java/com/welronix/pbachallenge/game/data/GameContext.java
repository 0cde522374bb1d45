/*
 * Holds one in-progress game together with its per-game data, its tournament series data and, when
 * there is one, the tournament and its result, and saves or restores them through the
 * property-list state saver. A context is either built directly from a Game, ActiveGameData and
 * GameState, or created empty by the loader constructor and then filled by initWithStateLoader.
 * The keys written by saveState must match those read by initWithStateLoader, and the GameState
 * itself is not saved, so after loading it is set only through setState.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class GameContext implements PLSavable {
	private Game _game;
	private ActiveGameData _gameData;
	private ActiveTournamentData _tournamentData;
	
	private Tournament _tournament;
	private TournamentResult _tournamentResult;
	
	private GameState _state;
	
	public GameContext(Game game, ActiveGameData gameData, GameState state)
	{
		if (game == null)
		{
			throw new NullPointerException("game is null");
		}
		
		if (gameData == null)
		{
			throw new NullPointerException("gameData is null");
		}
		
		// The tournament data is taken from the state's series data, so a state without series
		// data is rejected here.
		if (state == null || state.getSeriesData() == null)
		{
			throw new NullPointerException("tournamentData is null");
		}
		
		_game = game;
		_gameData = gameData;
		_tournamentData = state.getSeriesData();
		_state = state;
		_tournament = state.getTournament();
		_tournamentResult = state.getTournamentResult();
	}
	
	// no initializer, will be called by initWithStateLoader();
	GameContext(PLStateLoader loader)
	{
		
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		// Each saved object is type-checked; a missing or wrong object raises a crash assertion
		// and then a StateSaverException, which stops loading.
		PLSavable obj = loader.getSavable("game");
		if (!(obj instanceof Game))
		{
			Asserts.CSAssert(false, "game = " + obj);
			
			throw new StateSaverException("game = " + obj);
		}
		
		_game = (Game)obj;
		
		obj = loader.getSavable("gameData");
		if (!(obj instanceof ActiveGameData))
		{
			Asserts.CSAssert(false, "gameData = " + obj);
			
			throw new StateSaverException("gameData = " + obj);
		}
		
		_gameData = (ActiveGameData)obj;
		// The game is read before gameData because the loaded game supplies the shared human
		// player's scores to the game data.
		_gameData.setScores(_game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()));
		
		obj = loader.getSavable("tournamentData");
		if (!(obj instanceof ActiveTournamentData))
		{
			Asserts.CSAssert(false, "tournamentData = " + obj);
			
			throw new StateSaverException("tournamentData = " + obj);
		}
		
		_tournamentData = (ActiveTournamentData)obj;
		
		String tournamentName = loader.getString("tournament");
		
		// Tournament and result are read only when a tournament name was saved, matching
		// saveState, which writes both only when a tournament is set.
		if (tournamentName != null)
		{
			_tournament = Tournament.getTournament(tournamentName);
			if (_tournament == null)
			{
				Asserts.CSAssert(false, "tournament not found: %s", tournamentName);
				throw new StateSaverException("tournament not found: " + tournamentName);
			}
			
			obj = loader.getSavable("tournamentResult");
			if (!(obj instanceof TournamentResult))
			{
				Asserts.CSAssert(false, "tournamentResult = " + obj);
				
				throw new StateSaverException("tournamentResult = " + obj);
			}
			
			_tournamentResult = (TournamentResult)obj;
		}
	}
	
	public void setState(GameState state)
	{
		_state = state;
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		saver.putSavable("game", _game);
		saver.putSavable("gameData", _gameData);
		saver.putSavable("tournamentData", _tournamentData);
		
		if (_tournament != null)
		{
			saver.putString("tournament", _tournament.getIdentifier());
			saver.putSavable("tournamentResult", _tournamentResult);
		}
	}
	
	public Game game()
	{
		return _game;
	}
	
	public ActiveGameData gameData()
	{
		return _gameData;
	}
	
	public ActiveTournamentData tournamentData()
	{
		return _tournamentData;
	}
	
	public Tournament tournament()
	{
		return _tournament;
	}
	
	public TournamentResult tournamentResult()
	{
		return _tournamentResult;
	}
	
	public GameState state()
	{
		return _state;
	}
	
	public GameState.GameComparisonResult compare(GameContext other)
	{
		return _game.compare(other._game);
	}
	
	public boolean differsFrom(GameContext other)
	{
		// Any comparison result other than SAME, as decided by Game.compare, counts as a
		// difference.
		return compare(other) != GameState.GameComparisonResult.SAME;
	}
	
	public boolean validate()
	{
		if (_game == null)
		{
			return false;
		}
		
		if (_gameData == null)
		{
			return false;
		}
		
		// Series data is read from the current GameState rather than the stored tournament data,
		// so _state must be set before validate is called.
		if (_state.getSeriesData() == null)
		{
			return false;
		}
		
		return true;
	}
}
