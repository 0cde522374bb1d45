/*
 * Hosts the pro shop as a scene that turns each ProShopTask into a screen and keeps a back stack
 * of earlier tasks. pushTask and popTask go through transitionToTask. It asks the screen factories
 * for a screen, or lets a factory handle the task outright, then calls transitionToScreen. That
 * method runs the screens' veto and lifecycle hooks, swaps the displayed view and updates the task
 * stack together with a parallel stack of finish callbacks. A transition that starts while the
 * scene has no window is finished in sceneDidAppear through the stored AnimationContext. The scene
 * also acts as delegate of the shared banner ad point, showing either the network ad or a locally
 * built backup ad, and hiding both when the current screen asks.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.AdPointDelegate;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ProShopScene extends Scene implements TopBar.TopBarDisplayingScene, AnimationDialog.KeyViewResetter, AdPointDelegate {
    public final ProShop proShop;

    /**
     * Tasks of screens left behind by forward navigation, oldest at the bottom; the task on
     * display is not in it until another push moves it here.
     */
    private Stack<ProShopTask> taskStack;
    /**
     * Consulted in list order; the first factory that returns a screen, or handles the task
     * without one, is used.
     */
    private List<ProShopScreenFactory> screenFactories;
    /**
     * Set once the current banner ad has been shown, so the next sceneWillAppear requests a fresh
     * ad instead of reusing it.
     */
    private boolean needNewAdOnAppear;
    /**
     * True while the current screen hides banner ads; the two visibility flags below still record
     * which ad should come back when this clears.
     */
    private boolean allBannerAdsHidden;
    private boolean networkAdVisible;
    private boolean backupAdVisible;
    private AdView backupAd;
    /**
     * Non-null from the start of a transition until the incoming screen's didAppear has run, which
     * may be deferred to sceneDidAppear.
     */
    private AnimationContext currentAnimationContext;
    private View currentView;
    private ProShopScreen<?> currentScreen;
    /**
     * Callback chain to run when the task on display is finished; each entry of
     * onTaskFinishRunnables belongs to the task at the same depth in taskStack.
     */
    private Runnable currentTaskFinishedRunnable;
    private Stack<Runnable> onTaskFinishRunnables;
    /**
     * Focus layer waiting to be pushed on the next sceneDidAppear; dropped if the scene disappears
     * first.
     */
    private FocusLayer proShopLayer;

    public static final float ANIMATION_SCALE_FACTOR = Layout.DEFAULT_IMAGE_SCALE;

    public ProShopScene(ProShop proShop) {
        super();
        this.proShop = proShop;
        taskStack = new Stack<>();
        onTaskFinishRunnables = new Stack<>();
        screenFactories = Collections.singletonList(new ProShopScreenFactory.Implementation(proShop));
    }

    public AnimationContext getCurrentAnimationContext() {
        return currentAnimationContext;
    }

    @Override
    public void sceneWillAppear(boolean animated) {
        BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
        if (bannerAdPoint != null) {
            bannerAdPoint.setDelegate(this);
            // No ad type yet means the network has not delivered an ad, so the backup ad fills the
            // slot until adDidReceiveAd swaps it out.
            boolean needBackupAd = bannerAdPoint.getCurrentAdType() == null;
            setBackupAdVisible(needBackupAd);
            setNetworkAdVisible(!needBackupAd);

            // A backup ad always triggers a request; otherwise the first appearance keeps the ad
            // already loaded and only later appearances ask for a fresh one.
            if (needNewAdOnAppear || needBackupAd) {
                bannerAdPoint.requestFreshAd();
            } else {
                needNewAdOnAppear = true;
            }
        }
    }

    @Override
    public void sceneDidDisappear(boolean animated) {
        rebuildRenderableChildren();
        proShopLayer = null;
    }

    @Override
    public void adDidReceiveAd(AdPoint adPoint) {
        BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
        setBackupAdVisible(false);
        setNetworkAdVisible(true);
        positionAd(bannerAdPoint.getView());
        // An ad that arrives while this scene is showing counts as seen, so the next appearance
        // asks for another; one that arrives while the scene is off screen is kept for that
        // appearance.
        needNewAdOnAppear = (Director.getCurrentScene() == this);
    }

    private void positionAd(View adView) {
        Size adSize = adView.getSize();
        // The shop content takes 78.125% of the screen height and the ad sits just past it: on a
        // 1024-high screen the shop spans 800, so a 90-high ad gets y = 1024 - 800 - 90 = 134.
        float proShopHeight = 0.78125F * Director.screenSize.height;
        adView.setPosition(0, (Director.screenSize.height - proShopHeight) - adSize.height);
    }

    private void addBackupAdToScene() {
        // The backup ad is built and loaded only once and reused on later calls; its content spans
        // the full screen width and 243 scaled by BANNER_AD_SCALE in height.
        if (backupAd == null) {
            backupAd = new AdView("dummyAdPointName");
            float maxHeight = AdManager.BANNER_AD_SCALE * 243.0F;
            backupAd.setAdContentSize(new Size(Director.screenSize.width, maxHeight));
            Dictionary adMetadata = Dictionary.getDictionaryNamed("defaultProshopAdMetadata.plist");
            backupAd.loadAd(adMetadata);
        }
        // Inserted at index 0 of the subviews, the same slot the network ad uses.
        insertSubview(backupAd, 0);
        positionAd(backupAd);
    }

    private void setBackupAdVisible(boolean visible) {
        // Acts only on a change of flag. The flag is stored even while all banner ads are hidden,
        // so setAdHidden(false) can re-add the backup ad later.
        if (backupAdVisible != visible) {
            backupAdVisible = visible;
            if (visible && !allBannerAdsHidden) {
                addBackupAdToScene();
            } else if (backupAd != null) {
                backupAd.removeFromParent();
            }
        }
    }

    private void addNetworkAdToScene() {
        BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
        insertSubview(bannerAdPoint.getView(), 0);
        positionAd(bannerAdPoint.getView());
    }

    private void setNetworkAdVisible(boolean visible) {
        // Acts only on a change of flag, so repeated calls with the same value do not insert the
        // ad view twice.
        if (networkAdVisible != visible) {
            networkAdVisible = visible;
            if (visible) {
                addNetworkAdToScene();
            } else {
                BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
                if (bannerAdPoint != null) {
                    bannerAdPoint.getView().removeFromParent();
                }
            }
        }
    }

    private void setAdHidden(boolean hidden) {
        // Hiding removes both ad views but keeps their flags; unhiding re-adds the one marked
        // visible, preferring the backup ad if both flags are set.
        if (allBannerAdsHidden != hidden) {
            allBannerAdsHidden = hidden;
            if (hidden) {
                if (backupAd != null) {
                    backupAd.removeFromParent();
                }
                BannerAdPoint bannerAdPoint = AdManager.getBannerAdPoint();
                if (bannerAdPoint != null) {
                    bannerAdPoint.getView().removeFromParent();
                }
            } else {
                if (backupAdVisible) {
                    addBackupAdToScene();
                } else if (networkAdVisible) {
                    addNetworkAdToScene();
                }
            }
        }
    }

    public void pushTask(ProShopTask task, Runnable onFinish) {
        // Both push and pop assert they run on the main thread, where the screen views are
        // swapped.
        Asserts.CSAssert(Director.isMainThread());
        transitionToTask(task, onFinish, true);
    }

    public void popTask() {
        Asserts.CSAssert(Director.isMainThread());
        // The top of the stack is the task to return to; an empty stack gives a null task, which
        // removes the current screen and closes the pro shop through removeTasks.
        ProShopTask task = taskStack.isEmpty() ? null : taskStack.peek();
        transitionToTask(task, null, false);
    }

    public void popAllTasks() {
        // Trace with stack [A, B]: removeTasks(2) runs the current finish callback and B's,
        // empties the stack and leaves A's callback current. The null transition then calls
        // removeTasks(1), unless the outgoing screen vetoes, which runs A's callback and, finding
        // the stack empty, hides the pro shop.
        removeTasks(taskStack.size());
        transitionToTask(null, null, false);
    }

    public boolean isDisplayingContent() {
        return currentScreen != null;
    }

    @Override
    protected void update(float dt) {
        // Time inside the shop is scaled by the cheat time-distortion factor before it reaches the
        // base update.
        super.update(CheatCodes.timeDistortionFactor * dt);
    }

    @Override
    public boolean shouldShowTopBar() {
        return true;
    }

    private void transitionToTask(ProShopTask task, Runnable onFinish, boolean pushingTask) {
        ProShopScreen<?> nextScreen;
        nextScreen = null;

        if (task != null) {
            for (ProShopScreenFactory screenFactory: screenFactories) {
                nextScreen = screenFactory.getScreenForTask(task, this);
                if (nextScreen != null) {
                    break;
                }
            }
        }
        // No factory supplied a screen, so let one of them handle the task directly.
        if (nextScreen == null && task != null) {
            boolean taskHandled = false;
            for (ProShopScreenFactory screenFactory : screenFactories) {
                taskHandled = screenFactory.handleTaskWithoutScreen(task, this);
                if (taskHandled) {
                    break;
                }
            }

            // When no factory takes the task, an error dialog is shown and the current screen and
            // stack stay as they are.
            if (!taskHandled) {
                ProShopScene.showGenericError();
                return;
            }
            // A task handled without a screen leaves the display and stack unchanged; only pushes
            // are logged, with the task's own identifier as destination.
            if (pushingTask) {
                logProShopNavigation(task, null);
            }
            return;
        }
        // Pops navigate back without an analytics event.
        if (pushingTask) {
            logProShopNavigation(task, nextScreen);
        }

        transitionToScreen(nextScreen, task, onFinish, pushingTask);
    }

    /**
     * Log the navigation to a new screen within the Pro Shop
     *
     * @param task the task to log
     * @param screen the screen that we are navigating to
     */
    private void logProShopNavigation(ProShopTask task, ProShopScreen<?> screen) {
        // Destination falls back from the screen's identifier to the task's, then to "none" after
        // a failed assertion; item and source likewise become "none" when absent, so every event
        // carries all four fields.
        String dest = null;
        if (screen != null) {
            dest = screen.getScreenIdentifier();
        }
        if (dest == null) {
            dest = task.getScreenIdentifier();
        }
        if (dest == null) {
            Asserts.CSAssert(false, "No destination for task: %s", task);
            dest = "none";
        }
        String actionType = task.getTask().taskString();
        String itemId = null;
        if (task.getItem() != null) {
            itemId = task.getItem().getIdentifier();
        }
        if (itemId == null) {
            itemId = "none";
        }
        String source = task.getSource();
        if (source == null) {
            source = "none";
        }

        // Arguments run as value, key pairs.
        Analytics.logEvent("Pro Shop Navigated",
                source, "source",
                dest, "destination",
                actionType, "task",
                itemId, "item");
    }

    public static void showGenericError() {
        AnimationDialog.showDialog(null, "Error", "Your request could not be processed", "Error", "OK", null);
    }

    /**
     * Chains callbacks so the earlier one runs first; a null runnable leaves the chain unchanged.
     */
    private void combineOnFinishRunnables(final Runnable runnable) {
        if (runnable != null) {
            if (currentTaskFinishedRunnable != null) {
                // Save the old runnable in final previousRunnable so that we don't make an infinite loop
                final  Runnable previousRunnable = currentTaskFinishedRunnable;
                currentTaskFinishedRunnable = new Runnable() {
                    public void run() {
                        previousRunnable.run();
                        runnable.run();
                    }
                };
            } else {
                currentTaskFinishedRunnable = runnable;
            }
        }
    }
    private void transitionToScreen(ProShopScreen<?> nextScreen, ProShopTask task, Runnable onFinish, boolean pushingTask) {
        // If we are already on this task, just set its internal state
        if (currentScreen != null && nextScreen != null && currentScreen.getScreenIdentifier().equals(nextScreen.getScreenIdentifier())) {
            // A matching screen identifier means the screen is reused: no lifecycle hooks and no
            // stack change, just the new task state and the extra finish callback chained on.
            combineOnFinishRunnables(onFinish);
            currentScreen.setCurrentTask(task);
            return;
        }
        // We need to transition to the next screen

        // What task are we navigating from?
        ProShopTask currentTask = currentScreen == null ? null : currentScreen.getCurrentTask();

        AnimationContext previousContext = currentAnimationContext;
        // navigatingForward in the context is true only for pushes.
        currentAnimationContext = new AnimationContext(currentScreen, currentTask, nextScreen, task, pushingTask);

        // We will immediately let the screen modify any of its internal state
        ProShopScreen<?> outgoingScreen = currentAnimationContext.outgoingScreen;

        // Either screen can veto the transition; the previous context is restored so a transition
        // still awaiting sceneDidAppear is kept. If the outgoing screen vetoes, the incoming one
        // is not told.
        if (outgoingScreen != null && !outgoingScreen.shouldDisappear()) {
            outgoingScreen.transitionCanceled();
            currentAnimationContext = previousContext;
            return;
        }
        if (currentAnimationContext.incomingScreen != null && !currentAnimationContext.incomingScreen.shouldAppear()) {
            if (outgoingScreen != null) {
                outgoingScreen.transitionCanceled();
            }
            currentAnimationContext.incomingScreen.transitionCanceled();
            currentAnimationContext = previousContext;
            return;
        }

        // The outgoing screen's willDisappear runs before the incoming screen's willAppear, and
        // both run before any view is swapped.
        if (outgoingScreen != null) {
            outgoingScreen.willDisappearInternal();
        }
        if (currentAnimationContext.incomingScreen != null) {
            currentAnimationContext.incomingScreen.willAppearInternal();
        }

        boolean updateTaskStack = true;

        // Remove the views so we can rebuild
        if (currentView != null) {
            currentView.removeFromParent();
        }

        // currentScreen stays null through the stack update, so callbacks run by removeTasks see
        // isDisplayingContent() as false.
        currentScreen = null;
        if (outgoingScreen != null) {
            outgoingScreen.didDisappearInternal();
        }
        // If the task is in the stack already, remove it
        if (pushingTask) {
            // Stack iteration runs from the bottom, so index counts from the oldest task. With
            // stack [A, B, C] and B pushed again, index is 1 and removeTasks(2) runs the current
            // callback and C's, pops C and B, and leaves B's callback current, so B is shown
            // without a duplicate entry.
            int index = 0;
            for (ProShopTask taskItem : taskStack) {
                if (task.equals(taskItem)) {
                    removeTasks(taskStack.size() - index);
                    updateTaskStack = false;
                    break;
                }
                index++;
            }

            // Add current task to the stack if it needs to be there
            if (updateTaskStack) {
                // The outgoing screen's task snapshot goes onto the stack with its finish
                // callback, and onFinish starts a new chain for the incoming task; with no
                // outgoing screen nothing is pushed.
                if (currentAnimationContext.outgoingTask != null) {
                    taskStack.push(currentAnimationContext.outgoingTask);
                    onTaskFinishRunnables.add(currentTaskFinishedRunnable);
                }
                currentTaskFinishedRunnable = onFinish;
            } else {
                combineOnFinishRunnables(onFinish);
            }
        } else {
            // A pop runs the current finish callback and restores the one saved with the popped
            // task, or closes the pro shop if the stack is empty.
            removeTasks(1);
        }
        currentView = currentAnimationContext.incomingScreen == null ? null : currentAnimationContext.incomingScreen.getView();
        currentScreen = currentAnimationContext.incomingScreen;
        if (currentView != null) {
            addSubview(currentView);
            AnimationViewScreen.positionView(currentView);
            // Ad visibility follows the incoming screen; when no screen comes in, the previous
            // setting stays.
            setAdHidden(currentScreen.getHidesBannerAd());
        }
        
        // Without a window the appearance is not complete, so didAppear and clearing the context
        // wait for sceneDidAppear.
        if (getWindow() != null) {
            if (currentAnimationContext.incomingScreen != null) {
                currentAnimationContext.incomingScreen.didAppearInternal();
            }
            currentAnimationContext = null;
        }
    }

    public void setLayer(FocusLayer layer) {
        proShopLayer = layer;
    }

    @Override
    public void sceneDidAppear(boolean animated) {
        // The pending focus layer is pushed once and then forgotten.
        if (proShopLayer != null) {
            FocusManager.getSharedManager().pushLayer(proShopLayer);
            proShopLayer = null;
        }
        if (currentAnimationContext != null && currentAnimationContext.incomingScreen != null) {
            currentAnimationContext.incomingScreen.didAppearInternal();
            currentAnimationContext = null;
        }
        // Completed purchases are consumed for the shop's save game on every appearance.
        MainApplication.getMainApplication().consumeCompletedPurchases(proShop.saveGame);
    }

    // Go back, running the onFinish runnables as we go
    private void removeTasks(int count) {
        // Each step runs the current finish callback, then pops one task and makes its saved
        // callback current. When the stack is already empty the pro shop is hidden and the loop
        // stops early.
        for (int i = 0; i < count; i++) {

            Runnable r = currentTaskFinishedRunnable;
            currentTaskFinishedRunnable = null;
            // Run the finish runnable first
            if (r != null) {
                r.run();
            }
            // Nothing left to pop, so the pro shop is closed
            if (taskStack.size() > 0) {
                taskStack.pop();
                currentTaskFinishedRunnable = onTaskFinishRunnables.pop();
            } else {
                proShop.setProShopVisible(false);
                break;
            }
        }
    }

    @Override
    public boolean popScene() {
        // Back navigation on the scene becomes a task pop, and false is always returned.
        popTask();
        return false;
    }

    @Override
    public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint ad, float[] delayToRequestNewAd) {
        // Always keeps retrying, leaving the suggested delay untouched.
        return true;
    }
    
    @Override
    public void adClicked(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void adWillShowModalView(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void adDidShowModalView(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void adWillHideModalView(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void adDidHideModalView(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void adNotRequested(AdPoint ad) {
        // Delegate method
    }
    
    @Override
    public void incentivizedActionCompleted(AdPoint ad) {
        // Delegate method
    }

    @Override
    public void resetKeyView() {
        // Key-view handling is forwarded to the game scene of the shop's save game.
        proShop.saveGame.gameScene.resetKeyView();
    }

    @Override
    public void pushKeyView(View aView) {
        proShop.saveGame.gameScene.pushKeyView(aView);
    }

    @Override
    public void popKeyView(View aView) {
        proShop.saveGame.gameScene.popKeyView(aView);
    }

    /**
     * Snapshot of one screen transition, readable through getCurrentAnimationContext while it is
     * in progress; navigatingForward is true for pushes.
     */
    public static final class AnimationContext {
        public final ProShopScreen<?> outgoingScreen, incomingScreen;
        public final ProShopTask outgoingTask, incomingTask;
        public boolean navigatingForward;

        private AnimationContext(ProShopScreen<?> outgoingScreen, ProShopTask outgoingTask,
                                 ProShopScreen<?> incomingScreen, ProShopTask incomingTask,
                                 boolean navigatingForward) {
            super();
            this.outgoingScreen = outgoingScreen;
            this.incomingScreen = incomingScreen;
            this.outgoingTask = outgoingTask;
            this.incomingTask = incomingTask;
            this.navigatingForward = navigatingForward;
        }
    }
}
