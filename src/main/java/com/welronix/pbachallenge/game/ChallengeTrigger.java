/*
 * Parses a condition from a Dictionary once, then evaluates it against a save game and game
 * context, with any nonzero result counting as true.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

public class ChallengeTrigger {
	
	/**
	 * One context shared by all triggers; evaluate fills both fields right before each evaluation.
	 */
	private static final ExpressionEvaluation.Context context = new ExpressionEvaluation.Context();
	
	private ExpressionEvaluation.Expression expression;
	
	public ChallengeTrigger(Dictionary dic) {
		expression = ExpressionEvaluation.parseExpression(dic);
	}
	
	public boolean evaluate(SaveGame saveGame, GameContext gameContext) {
		context.context = gameContext;
		context.saveGame = saveGame;
		return expression.evaluate(context) != 0;
	}
}
