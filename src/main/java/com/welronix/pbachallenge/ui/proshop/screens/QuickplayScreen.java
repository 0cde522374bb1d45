/*
 * Runs one pro shop store screen for a single category of quickplay unlockables (venues, oil
 * patterns or opponents), picked by the type passed to the constructor. The inner populator keeps
 * the category's store items that are neither unlocked nor hidden, shuffling them for opponents.
 * It fills each button's animation with title, price, image, bonus and sale state. A purchase goes
 * through a confirmation dialog, a venue download prompt when needed, and the store's buyItem
 * callback, which disables the button, then removes it after the disable animation and refreshes
 * the owned/total count. When no items remain, fireworks launch on a randomly timed,
 * self-rescheduling main-thread callback until the screen disappears.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore.QuickplayPurchasableItem;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore.QuickplayStoreItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.SimpleContentDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;
import com.welronix.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickplayScreen extends StoreScreen<QuickplayPurchasableItem>{
	
	/**
	 * Selects the store, screen ID, title and purchase text; it must be set before the populator
	 * is built, because the populator's constructor reads it.
	 */
	private Unlockables.Type type;
	/**
	 * Created in loadView; the firework system takes its size, so fireworks can only start after
	 * loadView has run.
	 */
	private View superView;
	private ParticleSystem2D fireworkSystem;
	/**
	 * Each scheduled firework callback checks this flag before launching and rescheduling, so
	 * clearing it ends the chain.
	 */
	private boolean shootingFireworks;
	/**
	 * Receipt of the pending firework callback, kept so that turning fireworks off can cancel it.
	 */
	private Object nextFireworkRunReceipt;
	/**
	 * Set while a bought item's button plays its disable animation, until removal;
	 * confirmAndPurchase ignores taps while it is set.
	 */
	private boolean animatingPurchase;
	private QuickplayStorePopulator populator;

	/**
	 * Shuffles in place and returns the same list; only the opponent category is reordered, others
	 * keep store order.
	 */
	private static <T> List<T> shuffleItems(Unlockables.Type type, List<T> items) {
		if (type == Unlockables.Type.OPPONENT) {
			Collections.shuffle(items);
		}
		return items;
	}
	
	/**
	 * An unlisted type fails the assert and yields a null ID.
	 */
	private static String getScreenIDFromType(Unlockables.Type type) {
		String screenID = null;

		switch (type) {
		case LOCATION:
			screenID = "quickplayVenues";
			break;
		case OIL_PATTERN:
			screenID = "quickplayOil";
			break;
		case OPPONENT:
			screenID = "quickplayOpponents";
			break;
		default:
			Asserts.CSAssert(false);
			break;
		}
		return screenID;
	}
	
	/**
	 * The item list is fixed when the populator is built; later purchases drop entries through
	 * removeItem instead of filtering again.
	 */
	private class QuickplayStorePopulator extends ScrollViewPopulator<QuickplayPurchasableItem>{
		public QuickplayStorePopulator() {
			super(shuffleItems(type, CollectionUtilities.objectsPassingTest(QuickplayItemsStore.getStore(type).getItems(saveGame),
					new CollectionUtilities.Predicate<StoreItem<QuickplayPurchasableItem>>() {
						public boolean test(StoreItem<QuickplayPurchasableItem> object, int index, boolean[] stop) {
							return !object.getPurchasableItem().isUnlocked(saveGame) && !object.isHidden();
						}
					})));
		}
		
		/**
		 * Circuit-only items get the not-for-sale template, and updateButton also disables their
		 * buttons so they can't be bought here.
		 */
		public String getDefaultAnimationName(StoreItem<QuickplayPurchasableItem> item, int index) {
			return ((QuickplayStoreItem) item).isCircuitOnly() ? "button_storebuy_qp_not_for_sale.animation" : "button_storebuy_qp.animation";
		}

		protected void updateButton(PBAAnimationButton view, int index) {
			QuickplayStoreItem item = (QuickplayStoreItem) getItems().get(index);
			if (item.isCircuitOnly()) {
				view.setDisabled(true);
			}
		}

		/**
		 * The image swap happens only when the template names an itemImage. An empty or null bonus
		 * removes every view whose identifier starts with "save". A null sale sequence name is
		 * used when the item is not on sale.
		 */
		public void configureAnimation(Animation loadedAnimation, StoreItem<QuickplayPurchasableItem> item, int index) {
			super.configureAnimation(loadedAnimation, item, index);
			QuickplayStoreItem storeItem = (QuickplayStoreItem) item;
			
			AnimationUtils.setPropertyInAllSequences(loadedAnimation, "title", AnimationSequence.Property.TEXT, storeItem.getTitle());
			AnimationUtils.setPropertyInAllSequences(loadedAnimation, "price", AnimationSequence.Property.TEXT, String.valueOf(storeItem.getPurchasableItem().getCurrencyAmount(saveGame)));
			String replacementImage = storeItem.getImage();
			String defaultImage = AnimationUtils.getStringPropertyInAnySequence(loadedAnimation, "itemImage", AnimationSequence.Property.IMAGE_NAME);
			if (defaultImage != null) {
				AnimationUtils.addSubstituteImage(loadedAnimation, defaultImage, replacementImage);
				AnimationUtils.setPropertyInAllSequences(loadedAnimation, "itemImage", AnimationSequence.Property.IMAGE_NAME, replacementImage);
			}
			else {
				Log.d("No image in original quickplay item animation. Skipping setting image.");
			}
			String bonus = storeItem.getBonusText();
			if (bonus != null && bonus.length() > 0) {
				AnimationUtils.setPropertyInAllSequences(loadedAnimation, "saveAmount", AnimationSequence.Property.TEXT, bonus);
			} else {
				// Removal walks a copy of the view list, so the list being changed is not the one
				// being iterated.
				List<AnimatedViewInfo> views = new ArrayList<AnimatedViewInfo>(loadedAnimation.getViews());
				for (AnimatedViewInfo view : views) {
					if (view.getIdentifier().startsWith("save")) {
						loadedAnimation.removeView(view);
					}
				}
			}
			AnimationUtils.setPropertyInAllSequences(loadedAnimation, "sale", AnimationSequence.Property.SEQUENCE_NAME, storeItem.getOnSale() ? "sale" : null);
		}

		public void purchaseItem(StoreItem<QuickplayPurchasableItem> item) {
			QuickplayScreen.this.confirmAndPurchase(item.getPurchasableItem());
		}
	}

	/**
	 * The type is stored before the populator is created because the populator reads it through
	 * the enclosing instance.
	 */
	public QuickplayScreen(ProShop proShop, ProShopScene proShopScene, Unlockables.Type type, ProShopTask initialTask) {
		super(proShop, proShopScene, getScreenIDFromType(type), "storeMain.animation", "quickplayitems", initialTask);
		this.type = type;
		populator = new QuickplayStorePopulator();
	}
	
	protected QuickplayStorePopulator getScrollViewPopulator(ScrollView scrollView, AnimationView animView, AnimatedViewInfo viewInfo) {
		return populator;
	}

	/**
	 * With items left, the all-owned sequence is cleared so the list shows. The info button stays
	 * only for oil patterns outside the TV variant. The owned count is set before the superclass
	 * configures the animation.
	 */
	protected void configureAnimation(Animation animation) {
		if (populator.getItems().size() > 0) {
			AnimationUtils.setProperty(animation, "quickplayitems", "quickplayAllOwned", AnimationSequence.Property.SEQUENCE_NAME, null);
		}
		String title = "Error";
		switch (type) {
		case LOCATION:
			title = "Venues";
			break;
		case OIL_PATTERN:
			title = "Oil Patterns";
			break;
		case OPPONENT:
			title = "Opponents";
			break;
		default:
			break;
		}
		AnimationUtils.setProperty(animation, "quickplayitems", "title", AnimationSequence.Property.TEXT, title);
		if (type != Unlockables.Type.OIL_PATTERN || MainApplication.getMainApplication().isTVVariant()) {
			AnimationUtils.removeView(animation, "button_info");
		}
		setOwnedTotalText();

		super.configureAnimation(animation);
	}
	
	/**
	 * Wraps the main view in a plain view so the firework system can later be added beside it at
	 * the same size.
	 */
	protected View loadView(){
		View mainView = super.loadView();
		
		superView = new View();
		superView.addSubview(mainView);
		superView.sizeToFit();
		
		return superView;
	}

	/**
	 * For example, 3 of 10 unlocked venues shows "3/10".
	 */
	private void setOwnedTotalText() {
		int owned = type.getUnlockedCount(saveGame);
		int total = type.getUnlockableCount(saveGame);
		AnimationUtils.setProperty(getAnimation(), "quickplayitems", "own", AnimationSequence.Property.TEXT, owned + "/" + total);
	}
	
	/**
	 * beginPurchasingItem runs before the dialog; finishPurchasingItem runs on cancel, in the buy
	 * callback, or is handed to the download prompt as a callback.
	 */
	protected void confirmAndPurchase(QuickplayPurchasableItem purchasableItem) {
		if (!animatingPurchase) {
			final QuickplayStoreItem item = (QuickplayStoreItem) QuickplayItemsStore.getStore(type).getStoreItem(saveGame, purchasableItem.getIdentifierInsideCategory());
			beginPurchasingItem(purchasableItem);
			
			int cost = item.getPurchasableItem().getCurrencyAmount(saveGame);
			String title = item.getTitle();
			String msg = "Are you sure you want to buy " + title + " for " + cost + "^? ";
			
			switch (type) {
			case LOCATION:
				msg += "Venues can also be unlocked by beating a tournament played in them";
				break;
			case OIL_PATTERN:
				msg += "Oil patterns can also be unlocked by beating a tournament played on them";
				break;
			case OPPONENT:
				msg += "Opponents can also be unlocked by beating them in direct head-to-head competition";
				break;
			default:
				break;
			}
			Location location;
			boolean needsDownload;
			// Only venues whose package the loader can't load yet need the download prompt first;
			// other categories buy straight away.
			if (type == Unlockables.Type.LOCATION) {
				location = Location.getLocation(purchasableItem.getIdentifierInsideCategory());
				if (!VenuePackageLoader.getInstance().canLoadLocation(location)) {
					needsDownload = true;
				} else {
					needsDownload = false;
				}
			} else {
				needsDownload = false;
				location = null;
			}
			// The dialog result is returned directly and compared, so the code after it runs only
			// once the user has chosen.
			if (AnimationDialog.showDialog(saveGame, "Purchase " + title, msg, "Unlock Now?", "Buy", "Later")
					== DialogView.DialogResult.OK) {
				Runnable actuallyBuyItem = new Runnable() {
					
					public void run() {
						QuickplayItemsStore.getStore(type).buyItem(saveGame, (QuickplayPurchasableItem) item.getPurchasableItem(), getSource(), null, new Runnable() {
							public void run() {
								finishPurchasingItem();
								PBAAnimationButton button = populator.getButtonForItem(item);
								button.setDisabled(true);
								
								// The delay covers both button sequences; for example 0.3 s plus
								// 0.5 s removes the item 0.8 s after the purchase completes.
								float animationDuration = button.getAnimation().getSequence("up2disabled").getDuration();
								animationDuration += button.getAnimation().getSequence("disabled").getDuration();
								
								animatingPurchase = true;
								Director.runOnMainThread(new Runnable() {
									
									public void run() {
										animatingPurchase = false;
										populator.removeItem(item);
										setOwnedTotalText();
										
										// Buying the last item shows the all-owned sequence and
										// starts the fireworks at once.
										if (populator.getItems().size() == 0) {
											AnimationUtils.setProperty(getAnimation(), "quickplayitems", "quickplayAllOwned", AnimationSequence.Property.SEQUENCE_NAME, "quickplayAllOwned");
											setShootingFireworks(true);
										}
									}
								}, animationDuration);
							}
						});
					}
				};

				// The method is invoked by its name string, so renaming finishPurchasingItem
				// requires changing this string too.
				Runnable callFinishPurchasingItem = new ReflectionUtils.MethodRunner(this, "finishPurchasingItem");
				if (needsDownload) {
					new VenueDownloadPromptDialog(saveGame, location, purchasableItem.getCurrencyAmount(saveGame), callFinishPurchasingItem, actuallyBuyItem).display();
				} else {
					actuallyBuyItem.run();
				}
			} else {
				finishPurchasingItem();
			}
		}
	}

	public void didAppear() {
		super.didAppear();
		// Fireworks start on appearing only when everything in the category is already owned.
		setShootingFireworks(populator.getItems().size() == 0);
	}

	public void didDisappear() {
		// Stops scheduling new fireworks; the particle system itself stays attached.
		setShootingFireworks(false);
	}
	
	/**
	 * The particle system is created, sized and given its first scheduled firework only on the
	 * first call that turns fireworks on; turning them off only cancels the pending callback.
	 */
	private void setShootingFireworks(boolean shootFireworks) {
		shootingFireworks = shootFireworks;
		if (shootFireworks) {
			if (fireworkSystem == null) {
				fireworkSystem = new ParticleSystem2D();
				fireworkSystem.setSize(superView.getSize());
				superView.addSubview(fireworkSystem);
				scheduleNextFirework();
			}
		} else if (nextFireworkRunReceipt != null) {
			Director.cancelRunOnMainThread(nextFireworkRunReceipt);
			nextFireworkRunReceipt = null;
		}
	}

	/**
	 * Each callback launches one firework and schedules the next after a random 0.2 to 0.7
	 * seconds, storing the new receipt so it can be cancelled.
	 */
	private void scheduleNextFirework() {
		nextFireworkRunReceipt = Director.runOnMainThread(new Runnable() {
			public void run() {
				if (shootingFireworks) {
					ParticleProducer producer = new ParticleProducer("store_quickplay_firework.particle");
					producer.setPosition(Random.sharedRandom.nextPoint(0f, fireworkSystem.getWidth(), 0f, fireworkSystem.getHeight()));
					// random launch speed scaled to the screen height, then a random hue
					float speed = Random.sharedRandom.nextFloat(1250f, 2500f) * Director.screenSize.height / 600f;
					// On a 600-pixel-high screen the speed falls between 1250 and 2500; on a
					// 1200-pixel screen it doubles to 2500 to 5000.
					producer.setProperty(ParticleProducer.PROPERTY_PARTICLE_VELOCITY, 0f, speed);
					producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0f, Random.sharedRandom.nextFloat(0.8f, 1.6f) * speed);
					// Saturation is one minus the square of a random value, which favours strong
					// colours; hue spans the whole 0 to 360 wheel.
					producer.setProperty(ParticleProducer.PROPERTY_PARTICLE_BIRTH_COLOR, 0f, RGBAColor.createRGBAColorFromHSV(Random.sharedRandom.nextFloat(0f, 360f), 1f - (float) Math.pow(Random.sharedRandom.nextFloat(0f, 1f), 2), 1f, 1f));
					fireworkSystem.addProducer(producer);
					scheduleNextFirework();
				}
			}
		}, Random.sharedRandom.nextFloat(0.2f, 0.7f));
	}

	/**
	 * Shows the oil pattern help dialog only for the oil pattern category; other types do nothing.
	 */
	private void info() {
		if (type == Unlockables.Type.OIL_PATTERN) {
			new SimpleContentDialog(saveGame, "dialogcontent_oilPatternsHelp", "Oil Patterns", null, "OK").display();
		}
	}
}
