/*
 * Opens and closes the pro shop for one save game. Each request becomes a ProShopTask pushed onto
 * a single ProShopScene. Afterwards, visibility follows whether that scene is displaying content.
 * setProShopVisible pushes or removes the scene on the Director, registers it as a key view, sets
 * top-bar focus targets and posts will/did appear or disappear notifications around these steps. A
 * focus layer is created on the first open and kept in myLayer until the shop hides.
 * OPEN_CLOSE_HANDLER toggles the shop from a controller button.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.Scene;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class ProShop {
    /**
     * Posted in will/did pairs around the scene push and removal, with this ProShop as the object.
     */
    public static final String WILL_APPEAR_NOTIFICATION = "PBAProShopWillAppear";
    public static final String DID_APPEAR_NOTIFICATION = "PBAProShopDidAppear";
    public static final String WILL_DISAPPEAR_NOTIFICATION = "PBAProShopWillDisappear";
    public static final String DID_DISAPPEAR_NOTIFICATION = "PBAProShopDidDisappear";

    /**
     * Screen identifiers passed to ProShopTask.createViewScreenTask through openToScreen.
     */
    public static final String SCREEN_BOWLING_BALLS = "ball";
    public static final String SCREEN_ENERGY = "energy";
    public static final String SCREEN_GOLD_PINS = "pin";
    public static final String SCREEN_MAIN = "main";
    public static final String SCREEN_OFFER_WALL = "offerwall";
    public static final String SCREEN_OFFER_VIDEO = "tapjoyVideo";
    public static final String SCREEN_QUICKPLAY_ITEMS = "quickplay";
    public static final String SCREEN_QUICKPLAY_VENUES = "quickplayVenues";
    public static final String SCREEN_QUICKPLAY_OPPONENTS = "quickplayOpponents";
    public static final String SCREEN_QUICKPLAY_OIL_PATTERNS = "quickplayOil";

    /**
     * Stored and returned through the accessors below; nothing here calls useBall.
     */
    public interface BallSelectionDelegate {
        public void useBall(BowlingBall ball);
    }

    public ProShop(SaveGame saveGame) {
        super();
        this.saveGame = saveGame;
        scene = new ProShopScene(this);
    }

    public final SaveGame saveGame;
    private ProShopScene scene;
    /**
     * Null while the shop is closed; otherwise the focus layer created for the shop.
     */
    private FocusLayer myLayer;
    /**
     * Last visibility applied; only a change triggers the push or teardown in setProShopVisible.
     */
    private boolean proShopVisible;
    private BallSelectionDelegate ballSelectionDelegate;

    public void openToScreen(String screenIdentifier, String source) {
        openToTask(ProShopTask.createViewScreenTask(screenIdentifier, source));
    }

    public void openToViewItem(PurchasableItem item, String source) {
        openToTask(ProShopTask.createViewItemTask(item, source));
    }

    public void buyItem(PurchasableItem item, String source) {
        openToTask(ProShopTask.createBuyItemTask(item, source));
    }

    public void openToTask(ProShopTask task) {
        openToTask(task, null);
    }

    public void openToTask(ProShopTask task, Runnable runWhenDone) {
        boolean layerNeedsPop = false;
        // On the first open the new layer is current only while pushTask runs, then it is popped
        // but kept in myLayer; later opens reuse it without pushing.
        if (myLayer == null) {
            myLayer = FocusManager.getSharedManager().pushLayer();
            myLayer.addValidRootView(scene);
            scene.setLayer(myLayer);
            layerNeedsPop = true;
        }
        scene.pushTask(task, runWhenDone);
        if (layerNeedsPop) {
            FocusManager.getSharedManager().popLayer();
        }

        // A task that displays nothing leaves the shop hidden, and the hidden branch then drops
        // myLayer.
        setProShopVisible(scene.isDisplayingContent());
    }

    public void back() {
        scene.popTask();
    }

    public void closeProShop() {
        scene.popAllTasks();
    }

    void setProShopVisible(boolean visible) {
        // Example: opening while hidden with a task that displays nothing gives visible false,
        // which equals proShopVisible, so only myLayer is cleared and the next open pushes a fresh
        // layer.
        if (visible != proShopVisible) {
            proShopVisible = visible;
            if (visible) {
                NotificationCenter.getDefaultCenter().postNotification(WILL_APPEAR_NOTIFICATION, this);

                Director.pushScene(scene);
                saveGame.gameScene.pushKeyView(scene);
                // While the shop is up, top-bar navigation leads left to "store" and nowhere in
                // the middle or right.
                TopBar.getSharedTopBar().setFocusNavigationLeft("store");
                TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
                TopBar.getSharedTopBar().setFocusNavigationRight(null);

                NotificationCenter.getDefaultCenter().postNotification(DID_APPEAR_NOTIFICATION, this);
            } else {
                NotificationCenter.getDefaultCenter().postNotification(WILL_DISAPPEAR_NOTIFICATION, this);

                // Teardown undoes the appear steps: key view, then focus layer, then scene.
                saveGame.gameScene.popKeyView(scene);
                FocusManager.getSharedManager().removeLayer(myLayer);
                myLayer = null;
                // If another scene sits above the shop, the assertion fires and the shop is
                // removed from a copy of the stack, which then replaces the Director's stack.
                if (Director.getCurrentScene() == scene) {
                    Director.popScene();
                } else {
                    Asserts.CSAssert(false);
                    // Remove it from wherever it is in the list
                    List<Scene> sceneStack = new ArrayList<Scene>(Director.getSceneStack());
                    sceneStack.remove(scene);
                    Director.setSceneStack(sceneStack);
                }

                NotificationCenter.getDefaultCenter().postNotification(DID_DISAPPEAR_NOTIFICATION, this);
            }
        } else if (!visible) {
            myLayer = null;
        }
    }

    public boolean isProShopVisible() {
        return proShopVisible;
    }

    public void setBallSelectionDelegate(BallSelectionDelegate delegate) {
        ballSelectionDelegate = delegate;
    }

    public BallSelectionDelegate getBallSelectionDelegate() {
        return ballSelectionDelegate;
    }

    public static final EventHandlerAdapter OPEN_CLOSE_HANDLER = new EventHandlerAdapter() {
        // Acts only on a press of Y or key code 108, only when the current layer has a
        // "button_proshop" item and a save game exists. It closes the shop if it is on top, opens
        // the main screen if the game scene is on top, and otherwise returns false to leave the
        // event unhandled.
        public boolean keyEvent(KeyEvent event) {
            // controller buttons that toggle the pro shop
            if (event.getPhase() == KeyEvent.Phase.PRESSED
                    && (event.getKeyCode() == KeyEvent.KEY_BUTTON_Y || event.getKeyCode() == 108)) {
                FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
                FocusableItem focus = layer.getFocusItem("button_proshop");
                if (focus != null) {
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    if (saveGame != null) {
                        if (Director.getCurrentScene() instanceof ProShopScene) {
                            saveGame.getProShop().closeProShop();
                            return true;
                        }
                        if (Director.getCurrentScene() instanceof GameScene) {
                            saveGame.getProShop().openToScreen(SCREEN_MAIN, "yButton");
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };
}
