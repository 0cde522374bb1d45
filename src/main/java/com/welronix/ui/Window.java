package com.welronix.ui;

import android.annotation.TargetApi;
import android.opengl.GLES10;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * <b>Window</b> is the primary root node of your view hierarchy. Every application creates a Window to
 * receive touch and key events.
 * A Window always occupies the entire screen. Look <code>Scene</code> for an easy way
 * to show multiple views and nested transitions.
 * 
 */
@SuppressWarnings("unchecked")
public class Window extends BufferedView {
    /**
     * Clear color channels kept here so getBackgroundColor can report them; alpha is never stored
     * because the window is always opaque.
     */
    private float clearR, clearG, clearB;

    /**
     * Window-scope handlers. Dispatch walks this list in reverse, so the last handler added
     * receives events first.
     */
    private IterableList<EventHandler> eventHandlers;

    private Scene currentScene;
    private Transition currentTransition;
    /**
     * The top of this stack always mirrors currentScene after replaceScene runs, because
     * replaceScene pops the top entry and pushes the new scene.
     */
    private Stack<Scene> sceneStack = new Stack<Scene>();
    /**
     * Created lazily by getSceneStack. It is a live read-only view of sceneStack, so later pushes
     * and pops show through it.
     */
    private List<Scene> readonlySceneStack;

    /**
     * Node that receives key and joystick events after all handlers decline them. It is dropped
     * whenever it is found to no longer descend from this window.
     */
    private Node keyEventNode;

    /**
     * Creates a Window with the size given by {@link Director#screenSize}.
     */
    public Window() {
        eventHandlers = new IterableList<EventHandler>(EventHandler.class);
        // Goes through super because this class's setPositionAndSize always throws.
        super.setPositionAndSize(0, 0, Director.screenSize.width, Director.screenSize.height);
        setBufferingEnabled(false);
        this.setOpaque(true);
        this.setBufferType(GLES10.GL_UNSIGNED_SHORT_5_6_5);
        inWindow = true;
    }

    /**
     * Builds the userInfo for the scene lifecycle notifications. The "otherScene" key is left out
     * when there is no other scene, because the dictionary builder takes alternating values and
     * keys.
     */
    private Dictionary getInfoDictionaryForSceneTransition(Scene otherScene, boolean animated) {
        if (otherScene == null) {
            return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated");
        }
        return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated", otherScene, "otherScene");
    }

    /**
     * Switch from the currently-displayed scene to a new one.
     *
     * @param newScene     the scene to switch to. If <code>animated</code> is YES and this differs from the currently-displayed scene,
     *                     {@link Scene#sceneWillAppear(boolean)} will be called immediately on the new scene.
     * @param newTransition a {@link Transition} object that will be used to describe the transition animations. If nil, the transition will not be animated
     */
    public void replaceScene(Scene newScene, Transition newTransition) {
        // Replacing a scene with itself does nothing: no callbacks, no notifications and no stack
        // change.
        if (newScene != currentScene) {
            // Cancel any touches, because sometimes scenes do work in touch-up
            // methods as they disappear. It is convenient to not have to deal
            // with the case where touches are cancelled in that circumstance.
            Director.cancelAllTouches();

            boolean animated = newTransition != null;

            // Only one transition is attached at a time. A transition still running is detached
            // here, but its completion observer stays registered until it posts
            // TransitionCompleted.
            if (currentTransition != null) {
                super.removeSubview(currentTransition);
            }
            currentTransition = newTransition;

            // The outgoing scene is told first, then the incoming one, so observers always see
            // willDisappear before willAppear. With no current scene, the incoming scene gets no
            // willAppear call here.
            if (currentScene != null) {
                currentScene.sceneWillDisappear(animated);
                NotificationCenter.getDefaultCenter().postNotification("CSSceneWillDisappear", currentScene, getInfoDictionaryForSceneTransition(newScene, animated));
                currentScene.resignKeyScene();

                if (newScene != null) {
                    newScene.sceneWillAppear(animated);
                    NotificationCenter.getDefaultCenter().postNotification("CSSceneWillAppear", newScene, getInfoDictionaryForSceneTransition(currentScene, animated));
                }

                // When animated, the old scene stays attached until transitionCompleted removes
                // it. Otherwise it is detached right away.
                if (animated) {
                    newTransition.setOutScene(currentScene);
                } else {
                    super.removeSubview(currentScene);
                }
            }

            Scene oldScene = currentScene;
            currentScene = newScene;

            // Only the simple class names are logged; the package prefix is stripped in
            // submitAnalyticsEventForScene.
            submitAnalyticsEventForScene(oldScene == null ? "null" : oldScene.getClass().getName(), currentScene == null ? "null" : currentScene.getClass().getName());

            // The top entry is swapped rather than added to. For example, with stack [A, B],
            // replaceScene(C) leaves [A, C]. pushScene and popScene adjust the stack before
            // calling here so that this swap gives the net push or pop.
            if (sceneStack.size() > 0) {
                sceneStack.pop();
            }
            sceneStack.push(currentScene);

            // For an unanimated switch, didDisappear comes before the new scene's didAppear. For
            // an animated one, both are deferred to transitionCompleted.
            if (!animated && oldScene != null) {
                oldScene.sceneDidDisappear(false);
                NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", oldScene, getInfoDictionaryForSceneTransition(currentScene, false));
            }

            if (currentScene != null) {
                if (!animated) {
                    // Index 0 is reserved for the scene or transition. The insertSubview and
                    // removeSubviewAtIndex overrides rely on this, and super is used to get past
                    // their guards.
                    super.insertSubview(currentScene, 0);
                    // The new scene becomes key before sceneDidAppear, so the scene can handle
                    // input inside that callback.
                    currentScene.becomeKeyScene();
                    currentScene.sceneDidAppear(false);
                    NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene, getInfoDictionaryForSceneTransition(oldScene, false));
                } else {
                    newTransition.setInScene(currentScene);
                }
            }

            if (animated) {
                // The observer is scoped to this transition object, so notifications from an
                // older, replaced transition still reach transitionCompleted but are matched by
                // the object they carry.
                NotificationCenter.getDefaultCenter().addObserver(this, "transitionCompleted", "TransitionCompleted", newTransition);
                super.insertSubview(newTransition, 0);
                // start() runs last, after the transition is attached and observed, so a
                // completion it posts can't be missed.
                newTransition.start();
            }
        }
    }
    
    private void submitAnalyticsEventForScene(String fromSceneName, String sceneName) {
    	// Keeps only the text after the last dot. For example, "com.example.MenuScene" becomes
    	// "MenuScene"; a name with no dot is left as it is.
    	fromSceneName = (fromSceneName.indexOf(".") != -1) ? fromSceneName.substring(fromSceneName.lastIndexOf(".") + 1) : fromSceneName;
    	sceneName = (sceneName.indexOf(".") != -1) ? sceneName.substring(sceneName.lastIndexOf(".") + 1) : sceneName;
    	Analytics.logEvent("Scene Shown", fromSceneName, "fromScene", sceneName, "sceneName");
    }

    /**
     * Called when a transition posts its completion notification, so that {@link Scene#sceneDidAppear(boolean)} and {@link Scene#sceneDidDisappear(boolean)} can be called.
     * 
     * @param notification notification that indicates the transition has completed
     */
    protected void transitionCompleted(Notification notification) {
        // This can run for a transition that has already been replaced by a newer one, so every
        // step below works on trans and not on currentTransition.
        Transition trans = (Transition) notification.getObject();

        super.removeSubview(trans.getOutScene());
        super.insertSubview(trans.getInScene(), 0);
        super.removeSubview(trans);
        
        Scene oldScene = trans.getOutScene();
        oldScene.sceneDidDisappear(true);
        NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", oldScene, getInfoDictionaryForSceneTransition(trans.getInScene(), true));
        
        // The incoming scene becomes key and gets didAppear only if no later replaceScene has made
        // another scene current in the meantime. The outgoing scene always gets didDisappear.
        if (trans.getInScene() == currentScene) {
            currentScene.becomeKeyScene();
            currentScene.sceneDidAppear(true);
            NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene, getInfoDictionaryForSceneTransition(oldScene, true));
        }

        // Cleared only when this is still the active transition, so a newer one is not dropped.
        if (trans == currentTransition) {
            currentTransition = null;
        }
        
        // The observer is removed per transition, matching the object-scoped addObserver in
        // replaceScene.
        NotificationCenter.getDefaultCenter().removeObserver(this, "TransitionCompleted", trans);
    }

    /**
     * Effectively same as calling replaceScene(newScene, null)
     * 
     * @see #replaceScene(Scene, Transition)
     */
    public void replaceScene(Scene newScene) {
        replaceScene(newScene, null);
    }

    /**
     * Push the new scene to the current scene stack and make it current.
     * 
     * @see #replaceScene(Scene, Transition)
     * @param newScene the scene to switch to
     */
    public void pushScene(Scene newScene) {
        pushScene(newScene, null);
    }

    /**
     * Push the new scene to the current scene stack and make it current.
     * 
     * @see #replaceScene(Scene, Transition)
     * @param newScene the scene to switch to
     * @param newTransition a {@link Transition} object to use when replacing the scene
     */
    public void pushScene(Scene newScene, Transition newTransition) {
        // A null scene is not pushed. Otherwise the push is paired with the pop-and-push in
        // replaceScene, so [A] becomes [A, B] after pushing B.
        if (newScene != null) {
            sceneStack.push(newScene);
        }
        replaceScene(newScene, newTransition);
    }

    /**
     * Pop the current scene and show the previous scene as the current scene
     * 
     * @see #replaceScene(Scene, Transition)
     * @return the scene that was popped
     */
    public Scene popScene() {
        return popScene(null);
    }

    /**
     * Pop back to the initial scene that was set.
     * 
     * @see #replaceScene(Scene, Transition)
     * @return the scene that was popped
     */
    public Scene popToRootScene() {
        return popToRootScene(null);
    }

    /**
     * Pop back <code>toPop</code> scenes on the scene stack. If <code>toPop == 0</code> then nothing happens.
     * If there's not enough scenes on the stack to do this, ConcreteApplication will terminate the application.
     * 
     * @param toPop number of scenes to pop off the stack
     * @param transition An object that will be used to describe the transition animation. If nil, the transition will not be animated
     * @see #replaceScene(Scene, Transition)
     * @return the scene that was popped
     */
    public Scene popScenes(int toPop, Transition transition) {
        // Zero is a no-op that returns the current scene and not a popped one.
        if (toPop == 0) {
            return currentScene;
        } else {
            // At least one scene must remain on the stack. If toPop is not less than the stack
            // size, the application is terminated and null is returned.
            if (sceneStack.size() <= toPop) {
                ConcreteApplication.getConcreteApplication().terminate();
            } else {
                // Pops all but one here. The last pop goes through popScene, so only one scene
                // change happens. For example, with [A, B, C, D] and toPop 2, C and D are removed
                // and B is shown.
                for (int i = 0; i < (toPop - 1); i++) {
                    sceneStack.pop();
                }
                return popScene(transition);
            }
        }
        return null;
    }

    /**
     * Pop back <code>toPop</code> scenes on the scene stack. If <code>toPop == 0</code> then nothing happens.
     * If there's not enough scenes on the stack to do this, ConcreteApplication will terminate the application.
     * This uses the default transition to go to the new scene.
     * 
     * @param toPop number of scenes to pop off the stack
     * @see #replaceScene(Scene, Transition)
     * @return the scene that was popped
     */
    public Scene popScenes(int toPop) {
        return popScenes(toPop, null);
    }

    /**
     *  Pop back to a specified scene in the scene stack using an animated transition
     *  If the selected scene is not on the stack, this does nothing. 
     *  
     *  @param scene the scene to pop back to
     *  @param transition An object that will be used to describe the transition animation. If nil, the transition will not be animated
     *  @return the scene that was popped
     */
    public Scene popToScene(Scene scene, Transition transition) {
        // indexOf uses equals and counts from the bottom of the stack, where 0 is the root.
        int sceneIndex = sceneStack.indexOf(scene);
        if (sceneIndex < 0) {
            return currentScene;
        } else {
            return popScenes(sceneStack.size() - sceneIndex - 1, transition);
        }
    }

    /**
     *  Pop back to a specified scene in the scene stack without an animated transition.
     *  If the selected scene is not on the stack, this does nothing. 
     *  
     *  @param scene the scene to pop back to
     *  @return the scene that was popped
     */
    public Scene popToScene(Scene scene) {
        return popToScene(scene, null);
    }

    /**
     * Pop the current scene and show the previous scene as the current scene
     * 
     * @param transition An object that will be used to describe the transition animation. If nil, the transition will not be animated
     * @see #replaceScene(Scene, Transition)
     * @return the scene that was popped
     */
    public Scene popScene(Transition transition) {
        Scene popped = null;
        // The root scene is never popped. Popping a stack of one or zero scenes terminates the
        // application and returns null.
        if (sceneStack.size() <= 1) {
            ConcreteApplication.getConcreteApplication().terminate();
        } else {
            popped = currentScene;
            // After this pop the new top is both the stack entry and the scene to show.
            // replaceScene then pops and pushes that same scene, so the stack keeps this size.
            sceneStack.pop();
            replaceScene(sceneStack.peek(), transition);
        }
        return popped;
    }

    /**
     * Pop back to the initial scene that was set.
     * 
     * @param transition The object to use to animate the transition. If null, then the transition will not be animated.
     * @see #replaceScene(Scene, Transition)
     * @return the popped scene
     */
    public Scene popToRootScene(Transition transition) {
        if (sceneStack.empty()) {
            return null;
        } else {
            // Keeps only the bottom entry. The scene returned is whatever was current before the
            // switch, even if it was the root itself.
            Scene rootScene = sceneStack.elementAt(0);
            sceneStack.clear();
            sceneStack.push(rootScene);
            Scene popped = currentScene;
            replaceScene(rootScene, transition);
            return popped;
        }
    }
    
    /**
     * Returns the current scene being displayed by this Window
     * 
     * @return the current scene being displayed this Window
     */
    public Scene getCurrentScene() {
        return currentScene;
    }

    /**
     * Returns a read-only view of the current scene stack for the window
     * 
     * @return a read-only view of the current scene stack for the window
     */
    public List<Scene> getSceneStack() {
        if (readonlySceneStack == null) {
            // The wrapper is cached, so callers get the same instance on every call.
            readonlySceneStack = Collections.unmodifiableList(sceneStack);
        }
        return readonlySceneStack;
    }

    /**
     * Sets the scene stack for this window to the new stack. If <code>newStack</code> is nil or empty, then
     * this will raise an exception. Items on the stack are pushed from bottom to top according to the list.
     * The scene at the top of the stack will become the active scene
     * 
     * @param newStack stack for the window to use
     * @param transition transition to use when replacing the scene. If null, then no transition.
     */
    public void setSceneStack(List<Scene> newStack, Transition transition) {
        // An empty newStack makes peek throw EmptyStackException after the old stack has already
        // been cleared. A null newStack makes addAll throw.
        sceneStack.removeAllElements();
        sceneStack.addAll(newStack);

        Scene topScene = sceneStack.peek();

        // If the top scene is already current, no callbacks or notifications fire and only the
        // stack contents change.
        if (topScene != currentScene) {
            replaceScene(topScene, transition);
        }
    }

    /**
     * Sets the scene stack for this window to the new stack. If <code>newStack</code> is nil or empty, then
     * this will raise an exception. Items on the stack are pushed from bottom to top according to the list.
     * The scene at the top of the stack will become the active scene.
     * 
     * An unanimated transition will be used to transition to the new scene.
     * 
     * @param newStack stack for the window to use
     */
    public void setSceneStack(List<Scene> newStack) {
        setSceneStack(newStack, null);
    }
    
    /**
     * Checks if the specified scene is on the scene stack for this window.
     * 
     * @param scene the scene to check for
     * @return <code>true</code> if the scene is on the stack
     */
    public boolean isSceneOnStack(Scene scene) {
        // Stack.search returns a 1-based distance from the top, or -1 if the scene is absent, so
        // any other value means the scene is present.
        return sceneStack.search(scene) != -1;
    }
    
    @Override
    protected void doRender() {
        GLBridge.gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT | GLES10.GL_STENCIL_BUFFER_BIT);
        // The clear always happens. Children are drawn only while buffering is enabled, which is
        // how disabling it freezes the display.
        if (getBufferingEnabled()) {
            super.doRender();
        }
    }
    

    @Override
    public boolean getHasContent() {
        // The window always counts as having content so that it is always rendered, even with no
        // children.
        return true;
    }

    /**
     * <b>Window</b> objects can not have a transparent background.
     */
    @Override
    public void setBackgroundColor(float r, float g, float b, float a) {
        this.clearR = r;
        this.clearG = g;
        this.clearB = b;
        
        // Alpha is forced to 1 both in the GL clear color and in the view's stored color.
        getOpenGLState().setClearColor(clearR, clearG, clearB, 1);

        super.setBackgroundColor(clearR, clearG, clearB, 1);
    }

    @Override
    public RGBAColor getBackgroundColor(RGBAColor color) {
        // Fills the caller's color when one is given, so no allocation happens; otherwise a new
        // one is created.
        if (color == null)
            color = new RGBAColor();
        return color.set(clearR, clearG, clearB, 1);
    }

    @Override
    protected boolean rebuildRenderableChildren() {
        // The FPS label is appended as the last child only while the render list is rebuilt, so it
        // draws above everything. It is then removed so it never stays in the child list.
        Label fpsLabel = Director.getFPSLabel();
        if (fpsLabel != null) {
            // Add the FPS label on top of the window.
            super.addAbstractRenderableNode(fpsLabel);
        }
        boolean result = super.rebuildRenderableChildren();
        IterableList children = getChildren();
        if (fpsLabel != null) {
            // This relies on the label being the last child, as appended above.
            removeNodeAt(children.size() - 1);
        }
        return result;
    }
    
    /**
     * Override of superclass. For a window, it clears the buffer and renders all children to it.
     */
    @Override
    public void render() {
        // Marks this window as the current framebuffer target before the children render. Native
        // views not drawn during this pass are then hidden.
        currentFramebufferView = this;
        OpenGLState.setFramebufferViewOffset((int) getX(), (int) getY());
        super.render();
        NativeViewWrapper.hideViewsNotRenderedInWindow(this);
    }

    /**
     * We never want to draw a background for the window, because the clear color is handled by other means.
     */
    @Override
    protected void drawBufferedViewBackground() {}

    /**
     * Turns buffering on or off. For the <code>Window</code> class, calling
     * this method with <code>false</code> as the first argument freezes the window's
     * display, just as calling the method on any other view would. However,
     * doing this is not recommended.
     * 
     * @param enable Pass <code>true</code> to re-enable display by the window.
     */
    @Override
    public void setBufferingEnabled(boolean enable) {
        super.setBufferingEnabled(enable);
        // Disabling buffering resets the active-changes mask to 0. Enabling it sets a fixed mask
        // instead of restoring the previous one.
        if (!enable) {
            setActiveChanges(0);
        } else {
            setActiveChanges(~(MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY));
        }
    }
    
    /**
     * Adds the {@link EventHandler} running in window scope to receive the key, touch, and joystick events.
     */
    public void addEventHandler(EventHandler eventHandler) {
        eventHandlers.add(eventHandler);
    }
    
    /**
     * Removes the {@link EventHandler} from the window to receive the key, touch, and joystick events.
     */
    public boolean removeEventHandler(EventHandler eventHandler) {
        return eventHandlers.remove(eventHandler);
    }
    
    /**
     * Brings the event handler to the top in the scope so it receives events first.
     * 
     * @return True if the event handler was found, otherwise false
     */
    public boolean bringEventHandlerToTop(EventHandler eventHandler) {
        // Moving to the end makes this handler first, because dispatch iterates in reverse.
        int index = eventHandlers.indexOf(eventHandler);
        if (index >= 0) {
            eventHandlers.remove(index);
            eventHandlers.add(eventHandler);
            return true;
        }
        return false;
    }
    
    /**
     * Sends the event handler to the bottom in the scope so it receives events last.
     * 
     * @return True if the event handler was found, otherwise false
     */
    public boolean sendEventHandlerToBottom(EventHandler eventHandler) {
        int index = eventHandlers.indexOf(eventHandler);
        if (index >= 0) {
            eventHandlers.remove(index);
            // Index 0 is visited last in the reverse dispatch.
            eventHandlers.add(0, eventHandler);
            return true;
        }
        return false;
    }

    /**
     * Replaces one {@link EventHandler} in the current scope for another. The replacement will receive events in the same order as the original.
     * 
     * @return True if the old event handler was found, otherwise false
     */
    public boolean swapEventHandlers(EventHandler oldEventHandler, EventHandler newEventHandler) {
        int index = eventHandlers.indexOf(oldEventHandler);
        if (index >= 0) {
            // Keeps the old handler's position, so the new handler gets the same dispatch
            // priority.
            eventHandlers.set(index, newEventHandler);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the event handlers with window scope. If you change this list, objects will receive events at different times than expected.
     * Use {@link #addEventHandler(EventHandler)}, {@link #removeEventHandler(EventHandler)},
     * {@link #bringEventHandlerToTop(EventHandler)}, {@link #sendEventHandlerToBottom(EventHandler)},
     * or {@link #swapEventHandlers(EventHandler, EventHandler)} to modify the list of handlers. 
     * 
     * @return the event handlers with window scope
     */
    public List<EventHandler> getEventHandlers() {
        // Returns the live list and not a copy.
        return eventHandlers;
    }

    /**
     * Scenes and transitions are managed only through the scene methods. The public subview
     * methods refuse them, and internal code calls super directly.
     */
    private boolean isInternalView(Node node) {
        return node instanceof Scene || node instanceof Transition;
    }
    
    /**
     * Windows can not have scenes or transitions as subviews.
     * @see View#addSubview(View)
     */
    @Override
    public boolean addSubview(View subview) {
        if (isInternalView(subview)) {
            return false;
        }
        return super.addSubview(subview);
    }

    /**
     * Transitions and scenes may not be removed from windows.
     * @see View#removeSubviewAtIndex(int)
     */
    @Override
    public boolean removeSubviewAtIndex(int index) {
        // Index 0 is protected only while a scene or transition of this window occupies it.
        boolean sceneOrTransition = index == 0 && ((currentScene != null && currentScene.getWindow() == this) || 
            (currentTransition != null && currentTransition.getWindow() == this));
        if (sceneOrTransition) {
            return false;
        }
        return super.removeSubviewAtIndex(index);
    }

    /**
     * Transitions and scenes may not be removed from windows.
     * @see View#removeSubview(View)
     */
    @Override
    public boolean removeSubview(View subview) {
        if (isInternalView(subview)) {
            return false;
        }
        return super.removeSubview(subview);
    }

    /**
     * Windows can not have scenes or transitions as subviews.
     * @see View#insertSubview(View, int)
     */
    @Override
    public boolean insertSubview(View subview, int index) {
        if (isInternalView(subview)) {
            return false;
        } else {
            // Index 0 is reserved for the scene or transition, so a user view asked for index 0
            // goes to index 1 instead.
            index = index == 0 && (((currentScene != null && currentScene.getWindow() == this) || 
                (currentTransition != null && currentTransition.getWindow() == this))) ? 1 : index;
            
            return super.insertSubview(subview, index);
        }
    }

    /**
     * Windows can not have scenes or transitions as subviews.
     * @see View#removeAllSubviews()
     */
    @Override
    public void removeAllSubviews() {
        // Does nothing when the only child is the scene or transition. Otherwise it removes every
        // subview except those two.
        if (getNumberOfChildren() > 1 || this.currentScene == null && this.currentTransition == null) {
            List<View> subviews = new ArrayList<View>(getSubviews());
            subviews.remove(currentTransition);
            subviews.remove(currentScene);
            super.removeSubviews(subviews);
        }
    }
    
    /**
     * Windows can not have scenes or transitions as subviews.
     */
    @Override
    public boolean removeSubviews(List<? extends View> subviews) {
        // Removes the scene and transition from the list before delegating, so they are never
        // detached this way. The caller's list is copied, not changed.
        if (subviews.contains(currentScene) || subviews.contains(currentTransition)) {
            List<View> newSubviews =  new ArrayList<View>(subviews);
            newSubviews.remove(currentScene);
            newSubviews.remove(currentTransition);
            return super.removeSubviews(newSubviews);
        } else {
            return super.removeSubviews(subviews);
        }
    }
    
    /**
     * Windows can not have scenes or transitions as subviews.
     * @see View#bringSubviewToFront(View)
     */
    @Override
    public boolean bringSubviewToFront(View subview) {
        if (isInternalView(subview)) {
            return false;
        }
        return super.bringSubviewToFront(subview);
    }

    /**
     * Windows can not have scenes or transitions as subviews.
     * @see View#sendSubviewToBack(View)
     */
    @Override
    public boolean sendSubviewToBack(View subview) {
        if (isInternalView(subview)) {
            return false;
        } else if (super.sendSubviewToBack(subview)) {
            if (currentTransition != null) {
                super.sendSubviewToBack(currentTransition);
            }
            
            if (currentScene != null) {
                super.sendSubviewToBack(currentScene);
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean prepareNodeForMove(Node node) {
        // A scene may be moved only while it is the in or out scene of the current transition.
        // This lets the transition reparent it; other scenes and transitions are refused.
        if (!isInternalView(node) || 
        		(currentTransition != null && (currentTransition.getInScene() == node || currentTransition.getOutScene() == node))) {
            return super.prepareNodeForMove(node);
        }
        
        return false;
    }
    
    /**
     * Returns <code>null</code> because we have defined a window as a scene with no parent scene.
     * @return <code>null</code>
     */
    @Override
    public Scene getScene() {
        // A window has no parent scene.
        return null;
    }
    
    /**
     * Returns the current window
     * @return the current window
     */
    @Override
    public Window getWindow() {
        return this;
    }

    /**
     * Returns true if the view's visible property is true. Currently, this behaves the same as {@link #getVisible()}, but is useful for doing a view hierarchy walk to determine if a view will be on screen.
     * @return true if the view is visible
     */
    @Override
    public boolean isVisibleOnScreen() {
        // Being the root, the window has no ancestors to check, so its own visible flag decides.
        return visible;
    }

    /**
     * Per-gamepad record of which direction key is being faked for each stick axis. At most one
     * direction per axis is down at a time.
     */
    private static class FakeKeyEventState {
        private static final int AXIS_X = 0;
        private static final int AXIS_Y = 1;
        private static final int NUMBER_OF_FAKE_TYPES = 2;

        private static final byte STATE_INACTIVE = 0;
        private static final byte STATE_POSITIVE_DOWN = 1;
        /**
         * Index 0 is the X axis and index 1 is the Y axis. Each entry holds one of the STATE_
         * values.
         */
        private static final byte STATE_NEGATIVE_DOWN = (byte) 2;

        private byte[] fakeState;

        private FakeKeyEventState() {
            fakeState = new byte[NUMBER_OF_FAKE_TYPES];
        }

        /**
         * Convert from (axis, state) to keyCode. The fakeState only holds
         * the axis and +/-, so this method converts from that bit of data
         * to the keyCode that should be in the KeyEvent.
         * 
         * @param axis
         *            The axis to map
         * @param fakeType
         *            The type of fake key, either STATE_POSITIVE_DOWN or
         *            STATE_NEGATIVE_DOWN
         * @return the keyCode that should be used with the KeyEvent
         */
        private static final int indexToKeyCode(int axis, byte fakeType) {
            // An axis other than X or Y gives -1. A fakeType that is not STATE_POSITIVE_DOWN maps
            // to the negative key, including STATE_INACTIVE.
            int keyCode = -1;

            switch (axis) {
            case AXIS_X:
                keyCode = fakeType == STATE_POSITIVE_DOWN ? KeyEvent.KEY_RIGHT : KeyEvent.KEY_LEFT;
                break;
            case AXIS_Y:
                keyCode = fakeType == STATE_POSITIVE_DOWN ? KeyEvent.KEY_DOWN : KeyEvent.KEY_UP;
                break;
            default:
            }

            return keyCode;
        }
    }

    /**
     * Returns whether the node will now receive key events. The request is refused for null or for
     * a node outside this window. Turning off a node that is not the current receiver leaves the
     * current receiver unchanged.
     */
    public boolean setSendKeyEvents(Node node, boolean receiving) {
        if (node == keyEventNode) {
            if (!receiving) {
                keyEventNode = null;
            } else if (!node.isDescendantOf(this)) {
                keyEventNode = null;
                receiving = false;
            }
        } else if (node == null || !node.isDescendantOf(this)) {
            receiving = false;
        } else {
            if (receiving) {
                keyEventNode = node;
            }
        }

        return receiving;
    }

    public Node getCurrentKeyEventReceiver() {
        // The receiver is dropped lazily here if it has left the window since it was set.
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            keyEventNode = null;
        }
        return keyEventNode;
    }

    @Override
    public boolean keyEvent(KeyEvent event) {
        // The order is: window handlers, scene handlers, the key node and its ancestors, then
        // unhandled callbacks to window and scene handlers, and finally the back key. The first to
        // return true stops dispatch.
        if (!isInteractionEnabled()) {
            return false;
        }

        // Send to window event handlers
        IterableList.IterableListIterator<EventHandler> eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().keyEvent(event)) {
                // finishIteration is called on every exit path so the IterableList can settle
                // changes made during iteration.
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        // Send to scene event handlers
        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> sceneEventHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (sceneEventHandlerIterator.hasNext()) {
                if (sceneEventHandlerIterator.next().keyEvent(event)) {
                    sceneEventHandlerIterator.finishIteration();
                    return true;
                }
            }
            sceneEventHandlerIterator.finishIteration();
        }

        // Send to keyEventNode
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            keyEventNode = null;
        }
        Node currentNode = keyEventNode;
        // Walks up from the key node, skipping nodes whose interaction is disabled but still
        // visiting their ancestors. It stops before the window itself.
        while (currentNode != null && currentNode != this) {
            if (currentNode.isInteractionEnabled()) {
                if (currentNode.keyEvent(event)) {
                    return true;
                }
            }
            currentNode = currentNode.getParentNode();
        }

        // Send to unhandledKeyEvent only if the keyEvent handler ignored the
        // event, otherwise the event was handled by a child view and isn't for
        // this view
        eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().unhandledKeyEvent(event)) {
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> sceneEventHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (sceneEventHandlerIterator.hasNext()) {
                if (sceneEventHandlerIterator.next().unhandledKeyEvent(event)) {
                    sceneEventHandlerIterator.finishIteration();
                    return true;
                }
            }
            sceneEventHandlerIterator.finishIteration();
        }

        // Handle back key to pop the scene stack
        if (currentScene != null && currentScene.isInteractionEnabled() && currentTransition == null && event.getPhase() == KeyEvent.Phase.PRESSED
            && KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == KeyEvent.KEY_BACK) {
            return currentScene.popScene();
        }

        return false;
    }

    private HashMap<GamePad, FakeKeyEventState> joystickKeyEventState;

    @Override
    public boolean joystickEvent(final JoystickEvent event) {
        if (!isInteractionEnabled()) {
            return false;
        }

        // Convert joystick events into fake key events
        sendKeyEventsFromJoystick(event, false);

        // Send to window event handlers
        IterableList.IterableListIterator<EventHandler> eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().joystickEvent(event)) {
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        // Send to scene event handler
        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> sceneEventHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (sceneEventHandlerIterator.hasNext()) {
                if (sceneEventHandlerIterator.next().joystickEvent(event)) {
                    sceneEventHandlerIterator.finishIteration();
                    return true;
                }
            }
            sceneEventHandlerIterator.finishIteration();
        }

        // Send to keyEventNode
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            keyEventNode = null;
        }
        Node currentNode = keyEventNode;
        while (currentNode != null && currentNode != this) {
            if (currentNode.isInteractionEnabled()) {
                if (currentNode.joystickEvent(event)) {
                    return true;
                }
            }
            currentNode = currentNode.getParentNode();
        }

        // Send to unhandledJoystickEvent only if the joystickEvent handler ignored the
        // event, otherwise the event was handled by a child view and isn't for
        // this view
        eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().unhandledJoystickEvent(event)) {
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        // If not handled, then dispatch to the current scene
        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> eventSceneHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (eventSceneHandlerIterator.hasNext()) {
                if (eventSceneHandlerIterator.next().unhandledJoystickEvent(event)) {
                    eventSceneHandlerIterator.finishIteration();
                    return true;
                }
            }
            eventSceneHandlerIterator.finishIteration();
        } else {
            // With no scene the scene handlers are skipped, but fake key presses are still sent
            // before returning.
            sendKeyEventsFromJoystick(event, true);
            return false;
        }

        // Nothing handled the joystick event, so send it as fake key events
        sendKeyEventsFromJoystick(event, true);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void sendKeyEventsFromJoystick(final JoystickEvent event, boolean sendDownEvent) {
        // The detach observer is registered once, together with the lazily created state map.
        if (joystickKeyEventState == null) {
            joystickKeyEventState = new HashMap<GamePad, FakeKeyEventState>();
            NotificationCenter.getDefaultCenter().addObserver(this, "removeGamePad", "CSGamePadDetached", null);
        }

        // Store the state of KeyEvents that need to be cancelled
        final GamePad pad = event.getGamePad();
        FakeKeyEventState state = joystickKeyEventState.get(pad);
        if (state == null) {
            state = new FakeKeyEventState();
            joystickKeyEventState.put(pad, state);
        }

        // Convert the joysticks into wasd like key presses.
        int[] currentState = { 0, 0 };
        // Two axes are summed per direction, and each value is truncated to int separately. For
        // example, 0.9 becomes 0, so a stick must reach full deflection of 1.0 or -1.0, and 0.6 +
        // 0.6 still gives 0.
        currentState[0] = (int) event.getAxisValue(pad.getAxisIndex(MotionEvent.AXIS_X)) + (int) event.getAxisValue(pad.getAxisIndex(MotionEvent.AXIS_HAT_X));
        currentState[1] = (int) event.getAxisValue(pad.getAxisIndex(MotionEvent.AXIS_Y)) + (int) event.getAxisValue(pad.getAxisIndex(MotionEvent.AXIS_HAT_Y));

        for (int i = 0; i < 2; i++) {
            // A result of 1 or more is positive, -1 or less is negative, and anything else is
            // inactive. A sum of 2 or -2 from both axes counts the same as 1 or -1.
            byte index = currentState[i] >= 1 ? FakeKeyEventState.STATE_POSITIVE_DOWN : currentState[i] <= -1 ? FakeKeyEventState.STATE_NEGATIVE_DOWN
                    : FakeKeyEventState.STATE_INACTIVE;
            // Events are sent only on a change, so holding a direction produces one DOWN and
            // PRESSED pair and no repeats.
            if (index != state.fakeState[i]) {
                long time = event.getTimestamp();
                if (state.fakeState[i] != FakeKeyEventState.STATE_INACTIVE) {
                    // Something was changed, so release whatever fakeState is
                    // active.
                    sendFakeKeyEvent(KeyEvent.Phase.UP, FakeKeyEventState.indexToKeyCode(i, state.fakeState[i]), time);
                }
                if (!sendDownEvent) {
                    state.fakeState[i] = FakeKeyEventState.STATE_INACTIVE;
                } else {
                    state.fakeState[i] = index;
                    if (index != FakeKeyEventState.STATE_INACTIVE) {
                        int keyCode = FakeKeyEventState.indexToKeyCode(i, index);
                        // DOWN is followed by PRESSED, so the same PRESSED checks that real keys
                        // meet in keyEvent, such as the back-key handling, also apply here.
                        sendFakeKeyEvent(KeyEvent.Phase.DOWN, keyCode, time);
                        sendFakeKeyEvent(KeyEvent.Phase.PRESSED, keyCode, time);
                    }
                }
            }
        }
    }

    private void removeGamePad(Notification notification) {
        // The timestamp is taken when the detach notification arrives, not when the cancel events
        // are sent.
        final long timestamp = SystemClock.uptimeMillis();
        final GamePad pad = (GamePad) notification.getObject();
        Director.runOnMainThread(new Runnable() {
            boolean run = false;

            @Override
            public void run() {
                // The first run re-posts itself, so the cleanup happens one main-thread pass later
                // than the notification.
                if (!run) {
                    run = true;
                    Director.runOnMainThread(this);
                    return;
                }
                FakeKeyEventState state = joystickKeyEventState.get(pad);
                if (state == null) {
                    return;
                }
                for (int i = 0; i < 2; i++) {
                    // Active fake keys get CANCELED instead of UP, so receivers can tell a lost
                    // pad from a release.
                    if (state.fakeState[i] != FakeKeyEventState.STATE_INACTIVE) {
                        // The pad is gone, so cancel whatever fakeState is
                        // active.
                        sendFakeKeyEvent(KeyEvent.Phase.CANCELED, FakeKeyEventState.indexToKeyCode(i, state.fakeState[i]), timestamp);
                    }
                }
                joystickKeyEventState.remove(pad);
            }
        });
    }

    private static int[] characterArrayForFakeKeyEventsFromJoystickEvents;

    private void sendFakeKeyEvent(KeyEvent.Phase phase, int keyCode, long timestamp) {
        // Every fake event shares this one static array, so a receiver must not rely on its
        // contents staying the same.
        if (characterArrayForFakeKeyEventsFromJoystickEvents == null) {
            characterArrayForFakeKeyEventsFromJoystickEvents = new int[4];
        }
        KeyEvent fakeEvent = new KeyEvent(phase, keyCode, 0, characterArrayForFakeKeyEventsFromJoystickEvents, timestamp);
        // Fake events go through the full keyEvent path, including its interaction-enabled check.
        keyEvent(fakeEvent);
    }

    @Override
    public boolean touchEvent(Touch[] touches, TouchEvent event) {
        if (!isInteractionEnabled()) {
            return false;
        }

        // Send to window event handler
        IterableList.IterableListIterator<EventHandler> eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().touchEvent(touches, event)) {
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        // Send to scene event handlers
        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> sceneEventHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (sceneEventHandlerIterator.hasNext()) {
                if (sceneEventHandlerIterator.next().touchEvent(touches, event)) {
                    sceneEventHandlerIterator.finishIteration();
                    return true;
                }
            }
            sceneEventHandlerIterator.finishIteration();
        }

        // Cancel touches for nodes that are no longer in this window
        for (Touch touch : touches) {
            Node touchedNode = touch.getTouchedNode();
            if (touchedNode == null) {
                continue;
            }
            // For views, being attached to this window counts. For other nodes, descending from it
            // counts.
            boolean touchedNodeIsNotRunningWithUs = touchedNode instanceof View ? ((View) touchedNode).getWindow() != this : !touchedNode.isDescendantOf(this);

            if (touchedNodeIsNotRunningWithUs) {
                List<Touch> cancelledTouches = getNewList();
                for (Touch t : touches) {
                    if (t.getTouchedNode() == touchedNode) {
                        cancelledTouches.add(t);
                        t.setPhaseInternal(TouchEvent.TouchPhase.CANCEL);
                    }
                }
                // All touches on the same departed node are cancelled together in one batch.
                Touch[] touchArray = arrayOfTouches(cancelledTouches);
                recycleList(cancelledTouches);
                dispatchTouches(touchArray, TouchEvent.createFakeEvent(event.getTimestamp(), touchArray, TouchEvent.TouchPhase.CANCEL));
                for (Touch t : touchArray) {
                    t.setTouchedNode(null);
                    t.setPhaseInternal(event.getPhase());
                }
            }
        }

        List<Touch> remaining = dispatchTouches(touches, event);
        // All touches were handled by the nodes that own them, so the handlers' unhandled
        // callbacks are skipped.
        if (remaining.size() == 0) {
            recycleList(remaining);
            return true;
        }

        // Send to unhandledTouchEvent only if the touch handler ignored the
        // event, otherwise the event was handled by a child view and isn't for
        // this view
        eventHandlerIterator = eventHandlers.reverseIterator();
        while (eventHandlerIterator.hasNext()) {
            if (eventHandlerIterator.next().unhandledTouchEvent(arrayOfTouches(remaining), event)) {
                eventHandlerIterator.finishIteration();
                return true;
            }
        }
        eventHandlerIterator.finishIteration();

        if (currentScene != null) {
            IterableList.IterableListIterator<EventHandler> sceneEventHandlerIterator = currentScene.getEventHandlers().reverseIterator();
            while (sceneEventHandlerIterator.hasNext()) {
                if (sceneEventHandlerIterator.next().unhandledTouchEvent(arrayOfTouches(remaining), event)) {
                    sceneEventHandlerIterator.finishIteration();
                    return true;
                }
            }
            sceneEventHandlerIterator.finishIteration();
        }

        // This always reports the touch as consumed, even when no unhandled callback took it.
        return true;
    }

    /**
     * Up to 10 spare lists are kept. Lists recycled past that are left for garbage collection.
     */
    private static final List<Touch>[] listPool = new ArrayList[10];
    private static int listPoolCount = 0;
    /**
     * Slot i holds a reusable array of length i + 1. An array returned by arrayOfTouches is
     * overwritten by the next call with the same count, so callers must not keep it.
     */
    private static Touch[][] arrayPool = new Touch[][] { new Touch[1], new Touch[2], new Touch[3], new Touch[4], new Touch[5] };
    
    private static List<Touch> getNewList() {
        if (listPoolCount > 0) {
            listPoolCount--;
            List<Touch> list = listPool[listPoolCount];
            // The slot is nulled so a pooled list is never handed out twice.
            listPool[listPoolCount] = null;
            return list;
        } else {
            return new ArrayList<Touch>();
        }
    }
    
    private static void recycleList(List<Touch> list) {
        if (listPool.length > listPoolCount) {
            list.clear();
            listPool[listPoolCount] = list;
            listPoolCount++;
        }
    }
    
    private static Touch[] arrayOfTouches(List<Touch> touches) {
        // Requires a non-empty list; an empty one would index slot -1 and throw. For 7 touches,
        // requiredSize is 6, so slots 5 and 6 are added with arrays of length 6 and 7.
        int requiredSize = touches.size() - 1;
        int size = arrayPool.length;
        if (requiredSize >= size) {
            Touch[][] newArrayPool = new Touch[requiredSize + 1][];
            for (int i = 0; i < size; i++) {
                newArrayPool[i] = arrayPool[i];
            }
            for (int i = size; i <= requiredSize; i++) {
                newArrayPool[i] = new Touch[i + 1];
            }
            arrayPool = newArrayPool;
        }
        // The array's length matches the list's size exactly, so toArray fills it in place and
        // returns that same array.
        return touches.toArray(arrayPool[requiredSize]);
    }

    // This is kept so we don't have to keep reallocating it
    private static Map<Node, List<Touch>> nodeToTouchSetToReuse = null;
    
    /**
     * Send touch events to touched view
     * @param touches Array of touches to send
     * @return list of touches that weren't handled
     */
    private List<Touch> dispatchTouches(Touch[] touches, TouchEvent event) {
        // The shared map is taken out while in use. A nested call during dispatch finds null and
        // builds its own map instead of corrupting this one.
        Map<Node, List<Touch>> nodeToTouchSet = nodeToTouchSetToReuse;
        if (nodeToTouchSet == null) {
            nodeToTouchSet = new HashMap<Node, List<Touch>>(4);
        } else {
            nodeToTouchSetToReuse = null;
        }

        // Check for any touches that should be received exclusively by their
        // touchedNode
        boolean explodeIfMixingTouchTypes = true;
        Touch exclusiveTouch = null;
        
        // Only the first touch in the event that already has a node decides the mode. If it is
        // exclusive, only hit tests on that node can bind new touches. Otherwise exclusive nodes
        // can no longer take new touches.
        for (Touch touch : event.getTouches()) {
            Node node = touch.getTouchedNode();
            if (node != null) {
                if (node.isExclusiveForTouch(touch)) {
                    exclusiveTouch = touch;
                    break;
                }
                explodeIfMixingTouchTypes = false;
                break;
            }
        }

        List<Touch> unhandled = getNewList();

        for (Touch touch : touches) {
            if (touch != null) {
                // Only DOWN touches are hit-tested. Later phases keep the node bound at DOWN, and
                // a touch that was never bound goes to the unhandled list.
                if (touch.getPhase() == TouchEvent.TouchPhase.DOWN) {
                    Point point = touch.getPosition();
                    Node hitTestNode = hitTest(point.x, point.y);
                    // A hit on the window itself means no child was hit, so the touch stays
                    // unbound.
                    if (hitTestNode != null && hitTestNode != this) {
                        if (exclusiveTouch == null || exclusiveTouch.getTouchedNode() == hitTestNode) {
                            boolean exclusive = hitTestNode.isExclusiveForTouch(touch);
                            if (!exclusive || explodeIfMixingTouchTypes) {
                                touch.setTouchedNode(hitTestNode);
                                // The first exclusive DOWN also limits the rest of this batch to
                                // its node.
                                if (exclusive && exclusiveTouch == null) {
                                    exclusiveTouch = touch;
                                } else if (!exclusive) {
                                    explodeIfMixingTouchTypes = false;
                                }
                            }
                        }
                    }
                }
                Node touchedNode = touch.getTouchedNode();
                if (touchedNode != null) {
                    List<Touch> nodeTouches = nodeToTouchSet.get(touchedNode);
                    if (nodeTouches == null) {
                        nodeTouches = getNewList();
                        nodeToTouchSet.put(touchedNode, nodeTouches);
                    }
                    nodeTouches.add(touch);
                } else {
                    unhandled.add(touch);
                }
            }
        }

        // Now send touches to each view
        for (Node node : nodeToTouchSet.keySet()) {
            List<Touch> set = nodeToTouchSet.get(node);
            // Touches are grouped so each node gets one call with all of its touches. Touches
            // rejected by a node are passed on to the unhandled callbacks.
            boolean handled = node.touchEvent(arrayOfTouches(set), event);
            if (!handled) {
                unhandled.addAll(set);
            }
            recycleList(set);
        }
        nodeToTouchSet.clear();
        // The map is cleared before being returned for reuse, so no nodes are held between events.
        nodeToTouchSetToReuse = nodeToTouchSet;
        return unhandled;
    }

    @Override
    protected void setTransformNeedsApply(boolean needsApply) {
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // The window's frame is set only from the Director's screen size and position, internally
        // through super.
        throw new UnsupportedOperationException();
    }

    @Override
    public void sizeToFit() {
        // Keeps the current origin and resets the size to the screen size.
        super.setPositionAndSize(getX(), getY(), Director.screenSize.width, Director.screenSize.height);
    }
    
    /**
     * Sizes and positions the window based on the Director's window position and size.
     */
    void alignToDirector() {
        Point windowPosition = Director.getWindowPosition(this);
        // A nonzero origin gets an explicit viewport. At the origin, the viewport bit is cleared
        // from the active GL changes.
        if (windowPosition.x != 0 || windowPosition.y != 0) {
            getOpenGLState().setViewport((int) windowPosition.x, (int) windowPosition.y, (int) Director.screenSize.width,
            (int) Director.screenSize.height, false);
        } else {
            setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~OpenGLState.MASK_VIEWPORT);
        }
        super.setPositionAndSize(windowPosition.x, windowPosition.y, Director.screenSize.width,
                Director.screenSize.height);
    }

    @Override
    public Node hitTest(float x, float y) {
        Node node = hitTestChildren(x, y);
        if (node == null) {
            // Returns the window rather than null when no child is hit. dispatchTouches treats
            // that as unowned.
            return this;
        }
        return node;
    }

    @Override
    public void setScaleX(float scale) {
        // The window always fills the screen unscaled and unrotated, so transform setters throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScaleY(float scale) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScale(float scale) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setScale(float scaleX, float scaleY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRotation(float rotation) {
        throw new UnsupportedOperationException();
    }

}
