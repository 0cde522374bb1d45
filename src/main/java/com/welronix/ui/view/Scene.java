package com.welronix.ui.view;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.EventHandler;
import com.welronix.util.IterableList;

/**
 * A Scene is the basic object that handles a screen of content. It is the root of the view
 * hierarchy and it has an event handling chain.
 */
public class Scene extends View {
	private IterableList<EventHandler> eventHandlers = new IterableList<EventHandler>(EventHandler.class);

	/**
	 * Creates a Scene that covers the whole screen.
	 */
	public Scene() {
		setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
	}
	
	/**
	 * Create a Scene, using the properties of the specified state loader.  This constructor is intended
	 * for internal use only.
	 * 
	 * @param loader
	 */
	protected Scene(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * Adds an EventHandler at the front of this Scene's chain. If you retrieve all of the event
	 * handlers to edit them directly, don't. Just add ones as you need them and remove them when
	 * you no longer need them.
	 * 
	 * @param handler the EventHandler to add
	 */
	public void addEventHandler(EventHandler handler){
		eventHandlers.add(0, handler);
	}
	
	/**
	 * Removes an EventHandler from the  Scene's chain.
	 * 
	 * @param handler The EventHandler to remove
	 * @return whether the handler was in the chain
	 */
	public boolean removeEventHandler(EventHandler handler) {
		return eventHandlers.remove(handler);
	}
	
	public void bringEventHandlerToTop(EventHandler eventHandler) {
		if (eventHandlers.remove(eventHandler))
			eventHandlers.add(eventHandler);
	}
	
	public void sendEventHandlerToBottom(EventHandler eventHandler) {
		if (eventHandlers.remove(eventHandler))
			eventHandlers.add(0, eventHandler);
	}
	
	/**
	 * Swaps out an event handler by finding it in the list of event handlers and putting a different event handler in its place.
	 * It is the responsibility of the caller to determine whether or not this method should be called instead of
	 * removing and adding event handlers.
	 * 
	 * @param eventHandler the event handler to swap out
	 * @param newEventHandler the event handler to replace the first event handler
	 * @return whether or not the swap succeeded
	 */
	public boolean swapOutEventHandler(EventHandler eventHandler, EventHandler newEventHandler) {
		int index = eventHandlers.indexOf(eventHandler);
		if (index == -1)
			return false;
		eventHandlers.set(index, newEventHandler);
		return true;
	}
	
	/**
	 * Gets the list of EventHandlers. Do not edit this list directly unless you know
	 * what you're doing.
	 * 
	 * @return the event handler chain
	 */
	public IterableList<EventHandler> getEventHandlers() {
		return eventHandlers;
	}
	
	/**
	 * Notifies the scene that the game is pausing. Does nothing by default.
	 */
	public void pause() {
	}
	
	/**
	 * Notifies the scene that the game is resuming. Does nothing by default.
	 */
	public void resume() {
	}
	
	/**
	 * Pops off this scene. Just pops off the current scene in Director.
	 * 
	 * @return always <code>true</code>
	 */
	public boolean popScene() {
		Director.popScene();
		return true;
	}

	public void sceneDidAppear(boolean animated) {
		
	}
	
	public void sceneWillAppear(boolean animated) {
		
	}
	
	public void sceneDidDisappear(boolean animated) {
		
	}
	
	public void sceneWillDisappear(boolean animated) {
		
	}
	
	public void resignKeyScene() {
		
	}
	
	public void becomeKeyScene() {
		
	}	
	
	public static final String WINDOW_KEY = "window";
	public static final String TRANSITION_OTHER_SCENE_KEY = "otherScene";
	public static final String TRANSITION_ANIMATED_KEY = "animated";
	
	public static final String WILL_APPEAR_NOTIFICATION = "CSSceneWillAppear";
	public static final String DID_APPEAR_NOTIFICATION = "CSSceneDidAppear";
	public static final String WILL_DISAPPEAR_NOTIFICATION = "CSSceneWillDisappear";
	public static final String DID_DISAPPEAR_NOTIFICATION = "CSSceneDidDisappear";
}
