/*
 * Replaces the rake and pin-setter animations with a dinosaur decoration whose mouth closes over
 * the pins. Lowering queues a delayed mouth close; running queues the end of the rake sweep, a pin
 * reset and the mouth reopening. The dinosaur node is found in the alley's reflected scene when
 * the controller becomes active and released when it goes inactive or is disposed. In between,
 * mouthClosed remembers the state to restore.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.object.decorations.Dinosaur;
import com.welronix.ui.Node;

public class GameAnimationsJurassic extends GameAnimations 
{
	
	private boolean	mouthClosed;
	private Dinosaur dino;
		
	public GameAnimationsJurassic() {
		super();
	}
	
	@Override
	protected void lowerRakeAndSetter()
	{
		// Replaces the base behaviour entirely: the mouth closes after a 0.75-second wait.
		rakeAnimationsInProgress = true;
		animations.addWaitAction(0.75f);
		animations.addRunnableAction(new Runnable(){public void run(){
			dino.setMouthClosed(true);
			mouthClosed = true;
		}});
	}

	@Override
	protected void runRakeAndSetter()
	{
		animations.addWaitAction(1.0f);
		// Queued in this order after a one-second wait: the simulation ends its sweep, the pins
		// are reset, then the mouth reopens.
		animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
		animations.addRunnableAction(this, "resetPins");
		animations.addRunnableAction(this, "removeRakeAndSetter");		
	}

	/**
	 * Invoked only by name through the queued action above, hence the unused-warning suppression.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void resetPins()
	{
		controller.getAlley().getAlleyView().resetPins(controller.getSimulation().getSimulation());
	}
	
	@Override
	protected void removeRakeAndSetter()
	{
		dino.setMouthClosed(false);
		mouthClosed = false;
		super.removeRakeAndSetter();
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
	{
		// The dinosaur is looked up on the first active state and dropped on inactive or disposed
		// ones.
		if (dino == null && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED)
		{
			initializeDinosaur();
		}
		else if (dino != null && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive()))
		{
			uninitializeDinosaur();
		}
		
		super.didTransition(controller, oldState, newState);
	}

	private void initializeDinosaur()
	{
		controller.getAlley().getAlleyView().getReflectedGroup().iterateNodes(new Node.NodeIterator()
		{
			@Override
			public int iterateNode(Node node)
			{
				if (node instanceof Dinosaur)
				{
					dino = (Dinosaur)node;
					// Stops at the first Dinosaur found; the reflected group is expected to
					// contain one.
					return -1; // stop iterating
				}
				
				return 0;
			}
		});
		
		// Restores the remembered state, such as a mouth closed before the controller went
		// inactive.
		dino.setMouthClosed(mouthClosed, false);
	}
	
	private void uninitializeDinosaur()
	{
		// Opens the mouth but keeps mouthClosed, so the next initializeDinosaur can restore it.
		dino.setMouthClosed(false, false);
		dino = null;
	}
}
