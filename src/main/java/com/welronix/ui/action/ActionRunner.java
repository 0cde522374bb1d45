/*
 * Runs a queue of actions on a Node through one wrapper action, which addToNode attaches and whose
 * update and finish forward here. Sequential mode advances only the head and carries leftover time
 * into the next action, while parallel mode advances all of them by the same time. Finished
 * actions are dropped, the wrapper detaches once the queue empties, and addAction reattaches it.
 * When finishable, a touch finishes the queue up to the next break point.
 */
package com.welronix.ui.action;

import com.welronix.ui.Node;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.IterableList;

public class ActionRunner extends EventHandlerAdapter {
	
	private IterableList<Action> actions;
	/**
	 * Stands in the node for the whole queue and has an infinite duration; finishing it jumps to
	 * the next break point, when finishable, rather than ending everything.
	 */
	private DurationAction updateAction=new DurationAction(Float.POSITIVE_INFINITY) {
		@Override
		public void update(float totalElapsedTime) {
			ActionRunner.this.update(totalElapsedTime);
		}

		@Override
		public void finish() {
			ActionRunner.this.finishToNextBreakPoint();
		}
	};
	
	private Node activeNode;
	private boolean finishable, runInParallel;

	public ActionRunner() {
		this(false);
	}
	
	public ActionRunner(boolean runInParallel) {
		actions = new IterableList<Action>(Action.class);
		this.runInParallel = runInParallel;
	}

	public boolean isFinishable() {
		return finishable;
	}

	public void setFinishable(boolean finishable) {
		this.finishable = finishable;
	}
	
	public int getActionCount() {
		return actions.size();
	}

	public void addAction(Action action) {
		actions.add(action);
		// Reattaches the wrapper, which update detaches whenever the queue empties; addToNode
		// removes it before adding it again.
		addToNode(activeNode);
	}
	
	public CallFunctionAction addRunnableAction(Runnable runnable) {
		CallFunctionAction action=new CallFunctionAction(runnable);
		addAction(action);
		return action;
	}
	
	public CallFunctionAction addRunnableAction(Object target, String methodName) {
		CallFunctionAction action=new CallFunctionAction(target, methodName);
		addAction(action);
		return action;
	}

	public WaitAction addWaitAction(float duration) {
		WaitAction action=new WaitAction(duration);
		addAction(action);
		return action;
	}

	public Action addBreakPoint() {
		if(actions.size()>0 && !(actions.last() instanceof BreakPointAction)) {
			BreakPointAction action=new BreakPointAction();
			addAction(action);
			addToNode(activeNode);
			return action;
		}

		return null;
	}

	public boolean removeAction(Action action) {
		return actions.remove(action);
	}
	
	public void removeAllActions() {
		actions.clear();
	}
	
	public Action getFirstAction() {
		return actions.size()>0?actions.get(0):null;
	}

	/**
	 * Removes each head action before finishing it, up to and including the first break point;
	 * returns false and changes nothing if not finishable or the queue is empty.
	 */
	public boolean finishToNextBreakPoint() {
		if(actions.size()>0 && finishable) {
			while(actions.size()>0) {
				Action action=actions.get(0);
				actions.remove(0);
				action.finish();
				if(action instanceof BreakPointAction)
					break;
			}

			return true;
		}

		return false;
	}
	
	public boolean touchesBegan(Touch[] touches, TouchEvent touchEvent) {
		return finishToNextBreakPoint();
	}

	public void addToNode(Node node) {
		if(activeNode!=null)
			activeNode.removeAction(updateAction);
		
		activeNode=node;
		if(activeNode!=null && actions.size()>0)
			activeNode.addAction(updateAction);
	}

	public void removeFromNode() {
		if(activeNode!=null)
			activeNode.removeAction(updateAction);
		activeNode=null;
	}
	
	public void update(float totalElapsedTime) {
		if(actions.size()>0) {
			if(!runInParallel) {
				// count caps this pass at the actions queued when it began and shrinks with
				// removals, so actions added meanwhile wait for a later update.
				int count=actions.size();
				while(count>0) {
					Action action=actions.get(0);
					
					float actionDuration=action.getDuration();
					// With no time left, only zero-duration actions such as break points still
					// run; a timed action waits for the next update.
					if(totalElapsedTime<=0.0f && actionDuration>0.0f)
						break;
	
					float elapsedTime=action.getElapsed();
					action.update(totalElapsedTime);
					if(!action.isDone())
						break;
	
					// Carries leftover time forward: a 2 s action already 1.5 s in, given 1.0 s,
					// uses 0.5 s and leaves 0.5 s for the next.
					totalElapsedTime-=actionDuration-elapsedTime;
					actions.remove(action);
					count=Math.min(count-1, actions.size());
				}
				
			} else {
				int index=0;
				IterableList.FastIterator<Action> it=actions.safeEnumerate();
				for(Action action : it.get()) {
					action.update(totalElapsedTime);
					
					if(action.isDone())
						actions.remove(action, index);
					
					index++;
				}
				it.finishIteration();
			}
		}
		
		if(actions.size()==0 && activeNode!=null)
			activeNode.removeAction(updateAction);
	}
	
	/**
	 * Zero-duration marker; finishToNextBreakPoint stops after finishing one.
	 */
	private static class BreakPointAction extends DurationAction {
		public BreakPointAction() {
			super(0.0f);
		}
	}
}
