/*
 * Draggable button that carries a bowling ball and offers it as the dragged object, allowing only
 * horizontal drags and only when the save game owns that ball.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Rect;

public class BallButton extends DragSourceButton
{
	private float outset;
	private BowlingBall ball;
	public final SaveGame saveGame;
	
	public BallButton(SaveGame saveGame)
	{
		this.saveGame = saveGame;
	}
	
	@Override
	public Rect getBoundingBox(Rect out)
	{
		super.getBoundingBox(out);
		// The outset is negated on all four edges, so an outset of 4 becomes inset(-4, -4, -4,
		// -4).
		return out.inset(-outset, -outset, -outset, -outset);
	}
	
	@Override
	public boolean allowDragging()
	{
		// Ownership is checked against the save game on each call, so a change in ownership
		// applies without resetting the button.
		return ball.owned(saveGame);
	}
	
	@Override
	public Object getDraggedObject()
	{
		return ball;
	}

	@Override
	public boolean allowVerticalDrags()
	{
		return false;
	}

	public float getBoundingBoxOutset()
	{
		return outset;
	}

	public void setBoundingBoxOutset(float outset)
	{
		this.outset = outset;
	}
	
	public BowlingBall getBowlingBall()
	{
		return ball;
	}
	
	public void setBowlingBall( BowlingBall ball )
	{
		this.ball = ball;
	}
}
