/*
 * Chooses which pro shop screen to build for a task, or runs the task at once when it needs no
 * screen. The Implementation constructor makes one creator per screen kind and files them in two
 * string-keyed tables: one keyed by the task's screen identifier, one keyed by the item's category
 * identifier. A third table maps screen identifiers to handlers that act immediately, opening the
 * Tapjoy offer wall or playing a rewarded video. getScreenForTask tries the screen identifier
 * first and falls back to the item category, while handleTaskWithoutScreen looks only at the
 * handler table.
 */
package com.welronix.pbachallenge.ui.proshop;

import android.app.ActivityManager;

import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.screens.BankScreen;
import com.welronix.pbachallenge.ui.proshop.screens.EnergyScreen;
import com.welronix.pbachallenge.ui.proshop.screens.MainScreen;
import com.welronix.pbachallenge.ui.proshop.screens.QuickplayScreen;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.BallsScreen;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.control.DialogView;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface designed for The ProShop to create screens based on a specific {@link ProShopTask}. This interface also handles
 * {@link ProShopTask}'s that can be acted on without the need for any screen, typically something that can be turned into a ui action
 * such as opening the OfferWall.
 */
interface ProShopScreenFactory {
    /**
     * Gets the {@link ProShopScreen} for the {@link ProShopTask}.
     *
     * @return the {@link ProShopScreen} or null if no screen could be found
     */
    ProShopScreen<?> getScreenForTask(ProShopTask task, ProShopScene scene);
    /**
     * Handles a {@link ProShopTask} such as opening the OfferWall or watching a video ad.
     *
     * @return True if the task could be handled from within the {@link ProShopScene}, false if not.
     */
    boolean handleTaskWithoutScreen(ProShopTask task, ProShopScene scene);

    /**
     * Implementation of {@link ProShopScreenFactory}
     */
    class Implementation implements ProShopScreenFactory {
        /**
         * Keyed by the task's screen identifier; several keys can share one creator, so "main" and
         * "quickplay" both build a MainScreen.
         */
        private Map<String, ProShopScreenCreator> screenIdentifierCreators;
        /**
         * Keyed by the item's category identifier and used only when the task has no screen
         * identifier; "energy" and "refill" both open the energy screen.
         */
        private Map<String, ProShopScreenCreator> itemCategoryIdentifierCreators;

        /**
         * Handlers for screen identifiers that need no screen, looked up only by
         * handleTaskWithoutScreen.
         */
        private Map<String, ProShopTaskHandler> screenHandlers;

        /**
         * Each creator captures proShop, so every screen it builds shares that instance, while the
         * scene and task are supplied on each call.
         */
        public Implementation(final ProShop proShop) {
            final ProShopScreenCreator energyCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<EnergyStore.EnergyPurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new EnergyScreen(proShop, scene, task);
                }
            };

            // The three quickplay creators differ only in the Unlockables.Type they pass, so one
            // QuickplayScreen class serves opponents, locations and oil patterns.
            final ProShopScreenCreator quickPlayOpponentCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<QuickplayItemsStore.QuickplayPurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new QuickplayScreen(proShop, scene, Unlockables.Type.OPPONENT, task);
                }
            };

            final ProShopScreenCreator quickPlayLocationCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<QuickplayItemsStore.QuickplayPurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new QuickplayScreen(proShop, scene, Unlockables.Type.LOCATION, task);
                }
            };

            final ProShopScreenCreator quickPlayOilPatternCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<QuickplayItemsStore.QuickplayPurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new QuickplayScreen(proShop, scene, Unlockables.Type.OIL_PATTERN, task);
                }
            };
            final ProShopScreenCreator ballsCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<PurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new BallsScreen(proShop, scene, task);
                }
            };
            final ProShopScreenCreator bankCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<PurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new BankScreen(proShop, scene, task);
                }
            };
            final ProShopScreenCreator mainCreator = new ProShopScreenCreator() {
                @Override
                public ProShopScreen<PurchasableItem> create(ProShopScene scene, ProShopTask task) {
                    return new MainScreen(proShop, scene, task);
                }
            };

            screenIdentifierCreators = new HashMap<String, ProShopScreenCreator>();
            screenIdentifierCreators.put("main", mainCreator);
            // "quickplay" opens the main screen; the specific quickplay lists are reached through
            // "quickplayOil", "quickplayOpponents" and "quickplayVenues".
            screenIdentifierCreators.put("quickplay", mainCreator);
            screenIdentifierCreators.put("pin", bankCreator);
            screenIdentifierCreators.put("energy", energyCreator);
            screenIdentifierCreators.put("quickplayOil", quickPlayOilPatternCreator);
            screenIdentifierCreators.put("quickplayOpponents", quickPlayOpponentCreator);
            screenIdentifierCreators.put("quickplayVenues", quickPlayLocationCreator);
            screenIdentifierCreators.put("ball", ballsCreator);

            itemCategoryIdentifierCreators = new HashMap<String, ProShopScreenCreator>();
            itemCategoryIdentifierCreators.put("pin", bankCreator);
            itemCategoryIdentifierCreators.put("energy", energyCreator);
            itemCategoryIdentifierCreators.put("refill", energyCreator);
            itemCategoryIdentifierCreators.put("oil", quickPlayOilPatternCreator);
            itemCategoryIdentifierCreators.put("opponents", quickPlayOpponentCreator);
            itemCategoryIdentifierCreators.put("venue", quickPlayLocationCreator);
            itemCategoryIdentifierCreators.put("ball", ballsCreator);

            screenHandlers = new HashMap<String, Implementation.ProShopTaskHandler>();
            screenHandlers.put("offerwall", new ProShopTaskHandler() {
                @Override
                public boolean handleTask(ProShopScene scene, ProShopTask task) {
                    // ActivityManager.isUserAMonkey is true when the UI is driven by the Android
                    // monkey test tool; the offer wall is then skipped, but the handler still
                    // returns true so the task counts as handled.
                    if (!ActivityManager.isUserAMonkey()) {
                        TapjoyInterstitialAdapter.showOfferWall();
                    }

                    return true;
                }
            });
            screenHandlers.put("tapjoyVideo", new ProShopTaskHandler() {
                @Override
                public boolean handleTask(ProShopScene scene, ProShopTask task) {
                    if (!ActivityManager.isUserAMonkey()) {
                    	// The ad is tied to the save game of the scene's pro shop, which receives
                    	// the reward bookkeeping.
                    	WatchAd(scene.proShop.saveGame);
                    }
                    return true;
                }
            });
        }

        /**
         * Starts a rewarded video at PROSHOP_WATCH_VIDEO. The listener first passes every outcome
         * to handleWatchAdCallback, and only on COMPLETED preloads the next ad and offers another
         * watch.
         */
        private void WatchAd(final SaveGame saveGame)
        {
            AdManager.watchAd(saveGame, AdManager.Point.PROSHOP_WATCH_VIDEO, new AdManager.WatchAdResultListener() {
                @Override
                public void watchAdFinished(final SaveGame saveGame, String adType, AdManager.WatchAdResult result) {
                    AdManager.handleWatchAdCallback(saveGame, adType, result);

                    if (result == AdManager.WatchAdResult.COMPLETED) {
                        // Preloading happens before the dialog is shown, so an ad may already be
                        // loaded if the player accepts the offer.
                        AdManager.preloadAd(saveGame, AdManager.Point.PROSHOP_WATCH_VIDEO);
                        // show another dialog with a cool animation
                        final AnimationDialog dialog = AnimationDialog.createDialog(saveGame,
                                "Success!",
                                "I have more free ^ if you want it!",
                                "Watch another to earn more ^ ?",
                                "earn ^", "lose out");

                        // The callback runs after the dialog closes; choosing OK calls WatchAd
                        // again, so the cycle repeats for as long as ads complete and the player
                        // keeps accepting.
                        dialog.showNonModal(new Runnable() {
                            @Override
                            public void run() {
                                DialogView.DialogResult result = dialog.getResult();
                                if (result == DialogView.DialogResult.OK) {
                                    WatchAd(saveGame);
                                    Analytics.logEvent("WatchedAgain");
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public ProShopScreen<?> getScreenForTask(ProShopTask task, ProShopScene scene) {
            // Stays null when no creator matches, which the caller receives as "no screen".
            ProShopScreen<?> screen = null;
            // A screen identifier was given
            if (task.getScreenIdentifier() != null) {
                // A screen identifier takes priority: if it is set but not registered, the result
                // is null and the item category is never tried. For example, "offerwall" yields
                // null here and is served by screenHandlers instead.
                ProShopScreenCreator creator = screenIdentifierCreators.get(task.getScreenIdentifier());

                if (creator != null) {
                    screen = creator.create(scene, task);
                }
            } else { // In this case we try to find the category from the item
                // Relies on a task without a screen identifier carrying an item, which holds for
                // view and buy tasks.
                String category = task.getItem().getItemCategoryIdentifier();
                if (category == null) {
                    // A missing category gives the same null result as an unregistered one.
                    return null;
                }

                ProShopScreenCreator creator = itemCategoryIdentifierCreators.get(category);
                if (creator != null) {
                    screen = creator.create(scene, task);
                }
            }

            return screen;
        }

        @Override
        public boolean handleTaskWithoutScreen(ProShopTask task, ProShopScene scene) {
            // Item tasks have no screen identifier, so they always fall through to false.
            if (task.getScreenIdentifier() != null) {
                ProShopTaskHandler handler = screenHandlers.get(task.getScreenIdentifier());

                if (handler != null) {
                    // Both registered handlers return true, so a matching identifier reports the
                    // task as handled.
                    return handler.handleTask(scene, task);
                }
            }

            return false;
        }

        /**
         * Builds a new screen on each call, so every task gets its own screen instance.
         */
        private interface ProShopScreenCreator {
            ProShopScreen<?> create(ProShopScene scene, ProShopTask task);
        }

        /**
         * Handles a task and returns if the task was handled or not. It typically handles tasks such as watching a video
         * or opening the OfferWall.
         */
        private interface ProShopTaskHandler {
            boolean handleTask(ProShopScene scene, ProShopTask task);
        }
    }
}
