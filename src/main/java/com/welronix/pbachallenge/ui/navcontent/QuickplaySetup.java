/*
 * Holds the quickplay screen's choice of opponent, location and oil pattern, keeping one selected
 * index per mode into item arrays that are built on first use. The constructor restores the saved
 * practice settings and subscribes to purchase, unlock and venue-download notifications. The inner
 * delegate builds the carousel for the current mode. Its scroll notifications reach carouselMoved,
 * which updates the selection, the label text and the scene's location, and keeps the oil in line
 * with any oil the location requires. Before play, locked picks can be bought with premium
 * currency; playGame then hides the main menu, and startGameAfterMenuClosed saves the settings and
 * builds the practice game. setMode must run before any carousel-driven method, since those read
 * currentMode and mainAnimation.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.ui.CarouselScrollView;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.QuickplaySettings;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickplaySetup
{
	/**
	 * The three setup pages. Each ordinal indexes selectedItems and contentItems, and the display
	 * string is the page's label.
	 */
	public enum Mode
	{
		OPPONENT ("Opponent"),
		LOCATION ("Location"),
		OIL_PATTERN ("Oil Pattern");
		
		private String displayString;
		Mode (String display)
		{
			this.displayString = display;
		}
		
		public String getDisplayString()
		{
			return displayString;
		}
	};
	public static final String SETTINGS_CHANGED_NOTIFICATION = "PBQuickplaySettingsChanged";
	/**
	 * Posted with REQUIRED_MODE_KEY in its user info, holding the Mode that the screen should
	 * switch to so a locked item can be shown on its own page.
	 */
	public static final String MODE_NEEDS_CHANGE_NOTIFICATION = "PBQuickplayModeNeedsChange";
	public static final String REQUIRED_MODE_KEY = "mode";
	
	private static final String CAROUSEL_IDENTIFIER="quickplayOpponentCarousel";
	/**
	 * Prefix of the carousel item view IDs, followed by the item's index: "shopItem3" is item 3 of
	 * the current mode's array. willLoadView parses it, and the button lookups rebuild it.
	 */
	private static final String CAROUSEL_ITEM_IDENTIFIER="shopItem";
	/**
	 * One key frame shared by all instances. configureScrollViewContent overwrites its value for
	 * each cloned item just before passing it to addKeyFrame.
	 */
	private final static AnimationSequence.KeyFrame tempFrame=new AnimationSequence.KeyFrame(0);
	
	public final SaveGame saveGame;
	private QuickplaySetupAnimationDelegate delegate;
	protected Animation mainAnimation;
	private Mode currentMode;
	private CarouselScrollView carousel;
	/**
	 * For each mode, the index into that mode's content array. It starts at 0, so a mode with no
	 * saved setting shows its first item.
	 */
	private int [] selectedItems=new int [Mode.values().length];
	/**
	 * The oil index the user last chose directly. It is restored when the location changes to one
	 * that forces no oil.
	 */
	private int freelySelectedOil;
	/**
	 * Filled lazily by getContentItems, one array per mode.
	 */
	private QuickplayContentItem [][] contentItems=new QuickplayContentItem [Mode.values().length][];
	private final Size carouselItemSize=new Size();
	/**
	 * True while configureScrollViewContent scrolls the carousel to the stored page, so that
	 * carouselMoved ignores this programmatic scroll.
	 */
	private boolean settingUpScrollView;
	/**
	 * When true, the index setters return without changing anything. carouselMoved still writes
	 * selectedItems directly for the page being scrolled.
	 */
	protected boolean settingsLocked;
	
	public QuickplaySetup(SaveGame saveGame)
	{	
		this.saveGame = saveGame;
		delegate = createDelegate();
		// Restores the last saved practice choices. The opponent and oil setters return early on
		// an empty id and keep index 0, while an empty location id selects index 0 explicitly and
		// also updates the scene.
		QuickplaySettings quickplaySettings=saveGame.gameData.preferences.practiceSettings;
		setOpponent (quickplaySettings.opponentID);
		setOil (quickplaySettings.oilID);
		setLocation (quickplaySettings.locationID);
	
		// Observers are bound by method name, so renaming quickplayItemPurchased,
		// unlockableUnlocked or venueDownloaded would silently stop these callbacks.
		NotificationCenter.getDefaultCenter().addObserver(this, "quickplayItemPurchased", "CSQuickplayContentItemPurchased", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "unlockableUnlocked", "PBUnlockablesUnlocked", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "venueDownloaded", "PBAVenueLoadFinished", null);
	}
	
	/**
	 * Hook that lets subclasses supply their own delegate subclass. The constructor calls it
	 * before restoring settings.
	 */
	protected QuickplaySetupAnimationDelegate createDelegate()
	{
		return new QuickplaySetupAnimationDelegate();
	}
	
	public String getAnalyticsSource()
	{
		return "quickplaySetup";
	}
	
	/**
	 * Linear search by unlockable identifier. An empty id or an id with no match leaves the
	 * current opponent index unchanged.
	 */
	private void setOpponent (String opponentIdentifier)
	{
		if (opponentIdentifier==null || opponentIdentifier.length()==0) 
			return;
		QuickplayContentItem [] quickplayItems=getContentItems(Mode.OPPONENT);
		int opponentIndex=0;
		for (QuickplayContentItem item: quickplayItems)
		{
			if(opponentIdentifier.equals(item.getUnlockableIdentifier()))
			{
				setOpponent(opponentIndex);
				return;
			}
			opponentIndex++;
		}
	}
	
	protected void setOpponent(int indexOfPlayerToSelect)
	{
		if(settingsLocked) return;
		selectedItems[Mode.OPPONENT.ordinal()] = indexOfPlayerToSelect;
	}
	
	/**
	 * An empty id falls back to the first location. An id with no match changes neither the index
	 * nor the scene.
	 */
	protected void setLocation (String locationIdentifier)
	{
		if (locationIdentifier==null || locationIdentifier.length()==0)
		{
			setLocation(0);
			return;
		}
		QuickplayContentItem [] quickplayItems=getContentItems(Mode.LOCATION);
		int locationIndex=0;
		for (QuickplayContentItem item: quickplayItems)
		{
			if(locationIdentifier.equals(item.getUnlockableIdentifier()))
			{
				setLocation(locationIndex);
				return;
			}
			locationIndex++;
		}
	}
	
	/**
	 * Besides storing the index, it pushes the resolved Location to the game scene, so the scene
	 * follows the selection from the start.
	 */
	private void setLocation(int indexOfLocationToSelect)
	{
		if(settingsLocked) return;
		selectedItems[Mode.LOCATION.ordinal()] = indexOfLocationToSelect;
		saveGame.gameScene.setLocation(Location.getLocation(getContentItems(Mode.LOCATION)[indexOfLocationToSelect].getUnlockableIdentifier()));
	}

	public Location getLocation()
	{
		return Location.getLocation(getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getUnlockableIdentifier());
	}
	
	/**
	 * Items are matched by comparing the OilPattern objects that oilPatternNamed returns, with ==.
	 * An item therefore matches when its identifier resolves to the same pattern object as the
	 * requested name.
	 */
	protected void setOil(String oilPatternIdentifier)
	{
		if (oilPatternIdentifier==null || oilPatternIdentifier.length()==0) 
			return;
		OilPattern oilPattern=OilPattern.oilPatternNamed(oilPatternIdentifier);
		QuickplayContentItem [] quickplayItems=getContentItems(Mode.OIL_PATTERN);
		int oilPatternIndex=0;
		for (QuickplayContentItem item: quickplayItems)
		{
			if(OilPattern.oilPatternNamed(item.getUnlockableIdentifier()) == oilPattern)
			{
				setOil (oilPatternIndex);
				return;
			}
			oilPatternIndex++;
		}
	}
	
	public OilPattern getOil ()
	{
		return OilPattern.oilPatternNamed(getContentItems(Mode.OIL_PATTERN)[selectedItems[Mode.OIL_PATTERN.ordinal()]].getUnlockableIdentifier());
	}
	/**
	 * Also records the index as the user's free choice. carouselMoved saves and restores
	 * freelySelectedOil around a forced oil, so a required oil does not overwrite it.
	 */
	private void setOil(int indexOfOilPatternToSelect)
	{
		if(settingsLocked) return;
		freelySelectedOil = indexOfOilPatternToSelect;
		selectedItems[Mode.OIL_PATTERN.ordinal()] = indexOfOilPatternToSelect;
	}
	
	public void setSettingsLocked(boolean settingsLocked)
	{
		this.settingsLocked = settingsLocked;
	}
	
	public Mode getMode()
	{
		return currentMode;
	}
	
	protected String getSequenceName()
	{
		return "slideout_quickplay";
	}
	
	/**
	 * Stores the page and its animation, then refreshes the download and item-name labels. If the
	 * carousel already exists, it rebuilds the carousel's content for the new page;
	 * configureScrollViewContent only uses the scroll view argument, so the nulls are not read.
	 */
	public void setMode(Animation animation, Mode mode)
	{
		currentMode = mode;
		mainAnimation = animation;
		AnimationSequence sequence=animation.getSequence(getSequenceName());
		AnimationUtils.setProperty (animation, sequence, "freedownload", AnimationSequence.Property.TEXT, getDownloadText());
		AnimationUtils.setProperty (animation, sequence, "selectedItemName", AnimationSequence.Property.TEXT, getSelectedItemName(currentMode));
		if (carousel!=null)
			delegate.configureScrollViewContent(null,null,carousel.getScrollView(),null);
	}
	
	public String getSelectedItemName(Mode mode)
	{
		return getContentItems(mode)[selectedItems[mode.ordinal()]].getTitle();
	}
	
	/**
	 * Only the location page can show text, and only when the selected venue cannot be loaded yet.
	 * An unlocked venue reads "FREE DOWNLOAD" and a locked one "REQUIRES DOWNLOAD". The opponent
	 * and oil pages always get an empty string.
	 */
	private String getDownloadText()
	{
		if (currentMode==Mode.LOCATION)
		{
			QuickplayContentItem item=getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]];
			if (!VenuePackageLoader.getInstance().canLoadLocation(Location.getLocation(item.getUnlockableIdentifier())))
			{
				return item.isUnlocked(saveGame) ? "FREE DOWNLOAD" : "REQUIRES DOWNLOAD";
			}
		}
		return "";
	}
	
	/**
	 * Refreshes the label after a venue package finishes loading, so "FREE DOWNLOAD" disappears
	 * once the venue becomes loadable.
	 */
	private void venueDownloaded(Notification note)
	{
		AnimationUtils.setProperty(mainAnimation, getSequenceName(), "freedownload", AnimationSequence.Property.TEXT, getDownloadText());		
	}
	
	/**
	 * False when the selected location forces its own oil pattern. The cast relies on location
	 * items holding a Location object.
	 */
	public boolean canSelectOil()
	{
		Location location = (Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject();
		return location.getRequiredOil() == null;
	}
	
	/**
	 * Each array is built once per mode and then cached. Later unlocks change the items' state but
	 * never rebuild the arrays, so indices stay stable.
	 */
	public QuickplayContentItem[] getContentItems(Mode mode)
	{
		int index = mode.ordinal();
		if(contentItems[index] == null)
		{
			switch(mode)
			{
				case OPPONENT:
					contentItems[index] = createOpponents();
					break;
				case LOCATION:
					contentItems[index] = createLocations();
					break;
				case OIL_PATTERN:
					contentItems[index] = createOilPatterns();
					break;
			}
		}
		return contentItems[index];
	}
	
	private QuickplayContentItem[] createOpponents()
	{
		List<QuickplayContentItem> opponents = new ArrayList<QuickplayContentItem>();
		// Index 0 is the "Single Player" entry. startGameAfterMenuClosed treats a null opponent
		// object as having no opponent.
		opponents.add(new QuickplayContentItem("Single Player", "oppQuickplay_none.ctx"));
		QuickplayContentItem.createOpponentQuickplayItems(saveGame, opponents);
		
		return opponents.toArray(new QuickplayContentItem[opponents.size()]);
	}
	
	private QuickplayContentItem[] createLocations()
	{
		List<QuickplayContentItem> locations = new ArrayList<QuickplayContentItem>();
		QuickplayContentItem.createQuickplayLocations(saveGame, locations);
		
		return locations.toArray(new QuickplayContentItem[locations.size()]);
	}
	
	private QuickplayContentItem[] createOilPatterns()
	{
		List<QuickplayContentItem> oils = new ArrayList<QuickplayContentItem>();
		QuickplayContentItem.createQuickplayOilPatterns(saveGame, oils);
		return oils.toArray(new QuickplayContentItem[oils.size()]);
	}
	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}
	
	/**
	 * Makes two passes over the modes: the first counts the locked selections, the second fills an
	 * array of exactly that size in Mode order (opponent, location, oil). It returns true at once
	 * when nothing is locked.
	 */
	public boolean purchaseSelectedItemsIfNecessary()
	{
		int numLockedItems = 0;
		for(QuickplaySetup.Mode mode : QuickplaySetup.Mode.values())
		{
			QuickplayContentItem selectedItem = getContentItems(mode)[selectedItems[mode.ordinal()]];
			if(!selectedItem.isUnlocked(saveGame))
			{
				numLockedItems++;
			}
		}
		if(numLockedItems == 0)
		{
			return true;
		}
		QuickplayContentItem[] lockedItems = new QuickplayContentItem[numLockedItems];
		numLockedItems = 0;
		for(QuickplaySetup.Mode mode : QuickplaySetup.Mode.values())
		{
			QuickplayContentItem selectedItem = getContentItems(mode)[selectedItems[mode.ordinal()]];
			if(!selectedItem.isUnlocked(saveGame))
			{
				lockedItems[numLockedItems] = selectedItem;
				numLockedItems++;
			}
		}
		
		return unlockSelectedItems(lockedItems);
	}
	
	private boolean unlockSelectedItems(final QuickplayContentItem[] lockedItems)
	{
		// Picks the first circuit-only locked item if there is one, otherwise the last locked
		// item. A circuit-only item forces the single-item path, which cannot buy it.
		QuickplayContentItem lockedItem = null;
		for(QuickplayContentItem item : lockedItems)
		{
			lockedItem = item;
			if (lockedItem.getItem().isCircuitOnly())
			{
				break;
			}
		}
		if(lockedItems.length>1 && !lockedItem.getItem().isCircuitOnly())
		{
			// Bundle price. For example, an opponent at 100, a location at 200 whose price
			// includes its oil, and a locked oil at 50 give 350 - 50 = 300, so the oil is not
			// charged twice.
			int cost = 0;
			int oilCost = 0;
			boolean oilCostIncluded = false;
			for(QuickplayContentItem item : lockedItems)
			{
				int price = item.getPrice(saveGame);
				cost += price;
				if (item.getItem().getPurchasableItem().getType() == Unlockables.Type.OIL_PATTERN)
				{
					oilCost = price;
				}
				if (!oilCostIncluded && item.getPriceIncludesOil(saveGame))
					oilCostIncluded=true;
			}
			if (oilCostIncluded)
				cost-=oilCost;
			String message = "";
			// Joins the titles as "A, B and C" for three items, or "A and B" for two. The bundle
			// path always has at least two items.
			for(int i = 0; i < lockedItems.length - 2; i++)
			{
				message += lockedItems[i].getTitle() + ", ";
			}
			message += lockedItems[lockedItems.length-2].getTitle() + " and " + lockedItems[lockedItems.length-1].getTitle() +  " are locked. Unlock them now for " + cost + " ^, or later by playing in tournaments.";
			
			if (AnimationDialog.showDialog(saveGame, "Item Locked", message, "Unlock and play now?", "Unlock", "Later") == DialogView.DialogResult.OK)
			{
				// The balance is captured before spending so each item's analytics entry can refer
				// to it. The final copies exist for the anonymous Runnable.
				final int originalBalance=saveGame.currency.premium.getBalance();
				final int finalCost = cost;
				final boolean finallyIncludesOil = oilCostIncluded;
				final int finalOilCost = oilCost;
				downloadVenueIfNecessary(lockedItems, cost, new Runnable() {
					
					@Override
					public void run() {
						
						// Spends the bundle total once, without a good type or id, then logs each
						// item separately through logGoodBought without spending again. A
						// location's logged price drops by the oil price when the bundle included
						// the oil.
						Currency.CurrencyResult purchaseResult=saveGame.currency.premium.spend(finalCost, null, null, getAnalyticsSource());
						if (purchaseResult==Currency.CurrencyResult.SUCCESS)
						{
							for (QuickplayContentItem item: lockedItems)
							{
								int cost = item.getPrice(saveGame);
								if (item.getItem().getPurchasableItem().getType() == Unlockables.Type.LOCATION && finallyIncludesOil)
									cost -= finalOilCost;
								logGoodBoughtAndUnlockWithoutSpendingPins(cost, originalBalance, item.getAnalyticsGoodType(), item);
							}
						}
						else
						{
							purchaseResult.handlePurchaseError(saveGame, finalCost, 0, null);
						}					
					}
				});
				// Reads the unlock state right after downloadVenueIfNecessary. If a download
				// prompt was shown, the purchase has not run yet, so this is false and playGame
				// stops.
				return lockedItems[lockedItems.length-1].isUnlocked(saveGame);
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Builds a type-specific explanation for one item. For an opponent, the price and
			// pronoun come from the item's Player object.
			String message = lockedItem.getTitle() + " is locked. ";
			if (!lockedItem.isUnlocked(saveGame))
			{
				switch (lockedItem.getItem().getPurchasableItem().getType())
				{
				case OPPONENT:
					String pronoun = ((Player)lockedItem.getObject()).getGender().getThirdPersonSingularObjectPronoun();
					message += "Unlock " + pronoun + " now for " + lockedItem.getPrice(saveGame) + " ^, or later by defeating " + pronoun + " in head-to-head competition in a tournament.";
					break;
				case LOCATION:
					if (lockedItem.getItem().isCircuitOnly())
					{
						message += "You can unlock it by playing in bonus mode.";
					}
					else
					{
					message += "Unlock it now for " + lockedItem.getPrice(saveGame) + " ^, or later by placing in a tournament at " + lockedItem.getTitle();
					}
					break;
				case OIL_PATTERN:
					message += "Unlock it now for " + lockedItem.getPrice(saveGame) + " ^ or later by placing in a tournament on this pattern.";
				}
				
				// If the locked item lives on another page, it asks listeners to switch to that
				// page so the item is visible behind the dialog.
				Mode requiredMode = getModeForUnlockableType(lockedItem.getItem().getPurchasableItem().getType());
				if (requiredMode != currentMode)
				{
					NotificationCenter.getDefaultCenter().postNotification(MODE_NEEDS_CHANGE_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(requiredMode, REQUIRED_MODE_KEY));
				}
				
				// Circuit-only items cannot be bought here, so they get an OK-only dialog.
				if (lockedItem.getItem().isCircuitOnly())
				{
					AnimationDialog.showDialog(saveGame, "Item Locked", message, "Item Locked", "OK", null);
				}
				else if (AnimationDialog.showDialog(saveGame, "Item Locked", message, "Unlock and play now?", "Unlock", "Later") == DialogView.DialogResult.OK)
				{
					final QuickplayContentItem finalLockedItem = lockedItem;
					// The purchase runs only after any needed venue download, or immediately when
					// none is needed.
					downloadVenueIfNecessary(lockedItems, lockedItem.getPrice(saveGame), new Runnable()
					{

						@Override
						public void run()
						{
							confirmPurchase(finalLockedItem.getPrice(saveGame), finalLockedItem);
						}
						
					});
				}
				// False when the purchase is pending behind a download prompt, was declined, or
				// failed.
				return lockedItem.isUnlocked(saveGame);
			}
			return false;
		}
	}
	
	/**
	 * Only the first location that cannot be loaded triggers a prompt, which receives the total
	 * cost and the runnable to call afterwards. If no location needs downloading, the runnable
	 * runs synchronously.
	 */
	private void downloadVenueIfNecessary(final QuickplayContentItem[] lockedItems, int totalCost, final Runnable runWhenDownloadCompleteOrUnnecessary)
	{
		for (QuickplayContentItem item: lockedItems)
		{
			if(item.getItem().getPurchasableItem().getType() == Unlockables.Type.LOCATION)
			{
				Location location = Location.getLocation(item.getUnlockableIdentifier());
				if (!VenuePackageLoader.getInstance().canLoadLocation(location))
				{
					new VenueDownloadPromptDialog(saveGame, location, totalCost, null, runWhenDownloadCompleteOrUnnecessary).display();
					return;					
				}
			}
		}
		runWhenDownloadCompleteOrUnnecessary.run();
	}
	
	/**
	 * Reached by name from the carousel item views. The button tag is the item's index in the
	 * current page's array. The runnable passed to buy calls this method again with the same
	 * button.
	 */
	private void buyQuickplayItem(final AbstractButton<AnimationButton> button)
	{
		button.setClicked(false);
		int index = button.tag;
		final QuickplayContentItem purchaseItem=getContentItems(currentMode)[index];
		purchaseItem.buy(saveGame, new Runnable() {
		
			@Override
			public void run()
			{
				buyQuickplayItem(button);
			}
		}, getAnalyticsSource());
	}
	
	/**
	 * Spends the item's price with its analytics details. On failure, the currency result handles
	 * the error instead of unlocking.
	 */
	private void confirmPurchase(int cost, QuickplayContentItem purchaseItem)
	{
		Currency.CurrencyResult purchaseResult=saveGame.currency.premium.spend(cost, purchaseItem.getAnalyticsGoodType(), purchaseItem.getUnlockableIdentifier(), getAnalyticsSource());
		if (purchaseResult==Currency.CurrencyResult.SUCCESS)
		{
			purchaseSuccessful(purchaseItem);
		}
		else
		{
			purchaseResult.handlePurchaseError(saveGame, cost, 0, null);
		}
	}
	
	/**
	 * Used after a bundle purchase whose pins were already spent. It only records analytics and
	 * unlocks.
	 */
	private void logGoodBoughtAndUnlockWithoutSpendingPins(int pinsForItem, int originalPins, String analyticsGoodType, QuickplayContentItem purchaseItem)
	{
		saveGame.currency.premium.logGoodBought(pinsForItem, originalPins, analyticsGoodType, purchaseItem.getUnlockableIdentifier(), getAnalyticsSource());
		purchaseSuccessful(purchaseItem);
	}
	
	/**
	 * Bumps the per-type purchase counter, then unlocks the item in the save game. Unlocking a
	 * location also unlocks its required oil, which matches the bundle pricing that deducts that
	 * oil. Finally, it disables the item's carousel button and marks the carousel item for
	 * redrawing.
	 */
	private void purchaseSuccessful(QuickplayContentItem purchaseItem)
	{
		// analytics
		Unlockables.Type analyticsType = purchaseItem.getItem().getPurchasableItem().getType();		
		switch(analyticsType)
		{
			case OPPONENT:
				AnalyticsVariables.OPPONENTS_PURCHASED.increment();
				break;
			case LOCATION:
				AnalyticsVariables.LOCATIONS_PURCHASED.increment();
				break;
			case OIL_PATTERN:
				AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();
				break;
		}
		Unlockables.setLocked(saveGame, analyticsType, purchaseItem.getUnlockableIdentifier(), false, "other");
		
		if(analyticsType == Unlockables.Type.LOCATION)
		{
			Location location = (Location)purchaseItem.getObject();
			String requiredOil = location.getRequiredOil();
			if(requiredOil != null)
			{
				Unlockables.setLocked(saveGame, Unlockables.Type.OIL_PATTERN, requiredOil, false, "other");
			}
		}
		AbstractButton<AnimationButton> button = getButtonForItem(purchaseItem);
		if(button != null)
		{
			button.setDisabled(true);
			CarouselItem carouselItem = (CarouselItem) button.getSuperview();
			carouselItem.setBufferNeedsUpdate(true);
		}
	}
	
	/**
	 * Returns null unless the item's page is the one shown. The button is the first subview of the
	 * view with ID "shopItem" plus the item's index.
	 */
	private AbstractButton<AnimationButton> getButtonForItem(QuickplayContentItem purchaseItem)
	{
		AbstractButton<AnimationButton> button = null;
		Mode mode = getModeForUnlockableType(purchaseItem.getItem().getPurchasableItem().getType());
		
		if(currentMode == mode)
		{
			int index = CollectionUtilities.indexOfObjectEqualTo(getContentItems(mode), purchaseItem);
			if(index != -1)
			{
				button = (AbstractButton<AnimationButton>) carousel.getScrollView().getContentView().getViewWithID(CAROUSEL_ITEM_IDENTIFIER + index).getSubviewAtIndex(0);
			}
		}
		return button;
	}
	
	/**
	 * Same lookup as getButtonForItem, but matching by type and unlockable identifier. Items with
	 * a null identifier are skipped.
	 */
	private AbstractButton<AnimationButton> getButtonForIdentifier(Unlockables.Type purchaseType, String id)
	{
		AbstractButton<AnimationButton> button = null;
		Mode mode = getModeForUnlockableType(purchaseType);
		
		if(currentMode == mode)
		{
			QuickplayContentItem[] contentItems = getContentItems(mode);
			for(int i = 0; i < contentItems.length; i++)
			{
				if(contentItems[i].getUnlockableIdentifier() != null && contentItems[i].getUnlockableIdentifier().equals(id))
				{
					button = (AbstractButton<AnimationButton>) carousel.getScrollView().getContentView().getViewWithID(CAROUSEL_ITEM_IDENTIFIER + i).getSubviewAtIndex(0);
					break;
				}
			}
		}
		return button;
	}
	
	private void quickplayItemPurchased(Notification note)
	{
		// The purchase notification carries the bought QuickplayContentItem as its object.
		QuickplayContentItem purchaseItem = (QuickplayContentItem)note.getObject();
		AbstractButton<AnimationButton> button = getButtonForItem(purchaseItem);
		unlockButton(button);
	}
	
	private void unlockableUnlocked(Notification note)
	{
		// The unlock notification's user info holds the Unlockables.Type under "type" and the
		// identifier under "id".
		Map<String, ?> userInfo = note.getUserInfo();
		Unlockables.Type type = (Unlockables.Type) userInfo.get("type");
		String unlockableIdentifier = (String) userInfo.get("id");
		
		unlockButton(getButtonForIdentifier(type, unlockableIdentifier));
	}
	
	/**
	 * Ignores null, which is what the lookups return when the unlocked item is not on the visible
	 * page. With focus navigation, focus moves to the "buttonEnter" view.
	 */
	private void unlockButton(AbstractButton<AnimationButton> button)
	{
		if(button != null)
		{
			button.setDisabled(true);
			CarouselItem carouselItem = (CarouselItem) button.getSuperview();
			carouselItem.setBufferNeedsUpdate(true);		
			
			if (MainApplication.getMainApplication().hasFocusNavigation())
				FocusManager.getSharedManager().getRootLayer().setFocus("buttonEnter", FocusDisplayer.NavigationType.PROGRAMMATIC);
		}
	}
	
	/**
	 * Returns null for any type other than the three listed.
	 */
	private Mode getModeForUnlockableType(Unlockables.Type type)
	{
		Mode mode = null;
		switch(type)
		{
		case OPPONENT:
			mode = Mode.OPPONENT;
			break;
		case LOCATION:
			mode = Mode.LOCATION;
			break;
		case OIL_PATTERN:
			mode = Mode.OIL_PATTERN;
			break;
		}
		return mode;
	}
	
	/**
	 * Runs on every scroll of the carousel and acts only when the page index differs from the
	 * stored selection. It updates both labels and the scene location, then posts
	 * SETTINGS_CHANGED_NOTIFICATION.
	 */
	private void carouselMoved (Notification notification)
	{
		if (settingUpScrollView) return;
		int currentItemIndex=carousel.getScrollView().getCurrentPageIndexX();
		int previousItemIndex=selectedItems[currentMode.ordinal()];
		if (currentItemIndex!=previousItemIndex)
		{
			selectedItems[currentMode.ordinal()] = currentItemIndex;
			AnimationUtils.setProperty (mainAnimation, getSequenceName(), "selectedItemName", AnimationSequence.Property.TEXT, getSelectedItemName(currentMode));
			AnimationUtils.setProperty(mainAnimation, getSequenceName(), "freedownload", AnimationSequence.Property.TEXT, getDownloadText());
			if(currentMode == Mode.LOCATION)
			{
				Location location = (Location)getContentItems(Mode.LOCATION)[currentItemIndex].getObject();
				saveGame.gameScene.setLocation(location);
				// For example, with freelySelectedOil at 2 and a location that requires the oil at
				// index 5, setOil sets both values to 5 and freelySelectedOil is then put back to
				// 2. Moving to a location with no required oil makes the oil index 2 again.
				String oil = location.getRequiredOil();
				if(oil != null)
				{
					int oldOil = freelySelectedOil;
					setOil(oil);
					freelySelectedOil = oldOil;
				}
				else
				{
					selectedItems[Mode.OIL_PATTERN.ordinal()] = freelySelectedOil;
				}
			}
			else if(currentMode == Mode.OIL_PATTERN)
			{
				// A direct pick on the oil page becomes the choice that later location changes
				// restore.
				freelySelectedOil = selectedItems[Mode.OIL_PATTERN.ordinal()];
			}
			NotificationCenter.getDefaultCenter().postNotification(SETTINGS_CHANGED_NOTIFICATION, this);
		}
	}
	
	/**
	 * Clamps the target page to the item range. With 5 items, a target page of 4 and a direction
	 * of +1 give 5, which is clamped to 4.
	 */
	public void scroll(int direction)
	{
		if(carousel != null)
		{
			int itemToScrollTo = carousel.getScrollView().getTargetPageX() + direction;
			int maxItem = getContentItems(currentMode).length - 1;
			itemToScrollTo = Math.min(itemToScrollTo, maxItem);
			itemToScrollTo = Math.max(itemToScrollTo, 0);
			carousel.getScrollView().scrollToPage(itemToScrollTo, 0, true);
		}
	}
	
	public boolean isSelectedItemLocked(Mode mode)
	{
		return !(getContentItems(mode)[selectedItems[mode.ordinal()]].isUnlocked(saveGame));
	}
	
	public int getSelectedItemIndex(QuickplaySetup.Mode mode)
	{
		return selectedItems[mode.ordinal()];
	}
	
	/**
	 * Builds the carousel views and runs the start-game sequence. It shares the outer instance's
	 * selection state.
	 */
	protected class QuickplaySetupAnimationDelegate extends AnimationDelegate
	{
		/**
		 * Stops a second play press from starting the flow while one is already running.
		 */
		private boolean startingGame;
		
		@Override
		public View willLoadView(AnimationView view, AnimatedViewInfo animatedViewInfo)
		{
			View loadedView;
			String identifier=animatedViewInfo.getIdentifier();
			if (identifier.startsWith(CAROUSEL_ITEM_IDENTIFIER))
			{
				int index=Integer.parseInt(identifier.substring(CAROUSEL_ITEM_IDENTIFIER.length()));
				QuickplayContentItem contentItem=getContentItems(currentMode)[index];
				loadedView=contentItem.createCarouselItemView(saveGame, QuickplaySetup.this, "buyQuickplayItem", index);
			}
			else
			{
				loadedView=super.willLoadView(view, animatedViewInfo);
				if (identifier.equals(CAROUSEL_IDENTIFIER))
				{
					carousel=(CarouselScrollView)loadedView;
					NotificationCenter.getDefaultCenter().addObserver(QuickplaySetup.this, "carouselMoved", "ScrollViewDidScrollNotification", carousel.getScrollView());
				}
			}
			return loadedView;
		}
		
		@Override
		protected void configureScrollViewContent(AnimationView view, AnimatedViewInfo animatedViewInfo, ScrollView scrollView, Dictionary parameters)
		{
			Animation itemAnimation=Animation.load("shopCarouselSpacing.animation", true);
			AnimationSequence sequence=itemAnimation.getSequence("bankCarouselSpacing");
			QuickplayContentItem [] contentItems=getContentItems(currentMode);
			int numItems=contentItems.length;
			
			AnimatedViewInfo firstCarouselItem=itemAnimation.getView("shopItem0");
			AnimatedViewInfo secondCarouselItem=itemAnimation.getView("shopItem1");
			float firstItemX=sequence.getFloatProperty(firstCarouselItem,AnimationSequence.Property.POSITION_X, 0);
			float itemSpacing=sequence.getFloatProperty(secondCarouselItem,AnimationSequence.Property.POSITION_X, 0)-firstItemX;
			carouselItemSize.width=sequence.getFloatProperty(firstCarouselItem, AnimationSequence.Property.SIZE_X, 0);
			carouselItemSize.height=sequence.getFloatProperty(firstCarouselItem, AnimationSequence.Property.SIZE_Y, 0);
			for (int itemNum=2;itemNum<numItems;itemNum++)
			{
				AnimatedViewInfo newItem = new AnimatedViewInfo(itemAnimation, CAROUSEL_ITEM_IDENTIFIER+itemNum, AnimatedViewInfo.Type.CUSTOM);
				sequence.copyView(firstCarouselItem, newItem);
				tempFrame.value=firstItemX+itemNum*itemSpacing;
				sequence.addKeyFrame(newItem, AnimationSequence.Property.POSITION_X, 0, tempFrame);
			}
			Size size=sequence.getSize(null);
			size.width+=(numItems-2)*itemSpacing;
			sequence.setSize(size);
			AnimationView animView=new AnimationView();
			animView.setDelegate(this);
			animView.setSequence(sequence);
			settingUpScrollView=true;
			scrollView.setContentView(animView);
			// Setting the page width to the item spacing makes the page index equal the item
			// index, which carouselMoved and scroll rely on.
			scrollView.setPageWidth((int)itemSpacing);
			scrollView.scrollToPage(selectedItems[currentMode.ordinal()], 0, false);
			settingUpScrollView=false;
			
			// Carousel might not yet be set up if we're creating a Quickplay screen
			// for the first time. In that case, the carousel not being up is OK.
			if (carousel != null)
			{
				carousel.updateScrollViewContent();
			}
		}
		@Override
		protected FocusableItem updateFocusItem(AnimationView view, AnimatedViewInfo animatedViewInfo, View newView, Dictionary animationData, FocusableItem existingFocusItem, String identifier)
		{
			if(newView instanceof CarouselItem)
			{
				newView = ((CarouselItem)newView).getSubviewAtIndex(0);
			}
			return super.updateFocusItem(view, animatedViewInfo, newView, animationData, existingFocusItem, identifier);
		}
		
		/**
		 * Runs in order: unlock purchases, venue download, forfeit of any running game, setting
		 * the scene location and waiting for the alley, then hiding the menu on the main thread.
		 * The guard flag also resets itself after 5 seconds through a named method call.
		 */
		protected void playGame()
		{
			if (!startingGame)
			{
				startingGame=true;
				
				// Just in case starting the game stalls, reset startingGame 5 seconds later.
				Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this,"resetStartingGame"),5);
			}
			else
			{
				return;
			}
			SoundManager.playConfirm();
			
			// Clears the guard so the player can press play again after declining or failing to
			// unlock.
			if(!QuickplaySetup.this.purchaseSelectedItemsIfNecessary())
			{
				startingGame = false;
				return;
			}
			
			Location location = (Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject();
			// The loader receives this method by name and calls it again once a requested download
			// completes.
			if (VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(saveGame, location, this, "playGame"))
			{
				// They'll be asked whether they want to download the venue. If they say yes, we'll download it
				// and then continue with game execution. If they say no, we'll do nothing.
				return;
			}
	
			if(ForfeitGameMessage.startingGameRequiresForfeit(saveGame, null))
			{
				if (!ForfeitGameMessage.forfeitGame(saveGame)) return;
			}
			
			saveGame.gameScene.setLocation(location);
			// Waits until the alley for the chosen location has loaded before the menu is hidden.
			saveGame.gameScene.getAlley().waitAlleyLoaded();
			
			Director.runOnMainThread(new Runnable() {

				@Override
				public void run()
				{
					saveGame.gameScene.getMainMenu().setOnScreen(false);		
				
					// The game is built only after the menu has finished disappearing, in
					// startGameAfterMenuClosed.
					NotificationCenter.getDefaultCenter().addObserver(QuickplaySetupAnimationDelegate.this, "startGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
					
					// When we start the game, remove focus explicitly.
					if (MainApplication.getMainApplication().hasFocusNavigation())
						FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
				}
			});
		}
		
		/**
		 * Removes its observer first, so it runs once per playGame. It saves the chosen ids as the
		 * practice settings, clears the guard, then builds the practice series, the state and the
		 * controller. The assert expects addCurrentState to return true.
		 */
		private void startGameAfterMenuClosed(Notification note)
		{
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
			
			OilPattern oil = (OilPattern)getContentItems(Mode.OIL_PATTERN)[selectedItems[Mode.OIL_PATTERN.ordinal()]].getObject();
			Location location = (Location)getContentItems(Mode.LOCATION)[selectedItems[Mode.LOCATION.ordinal()]].getObject();
			ComputerPlayer opponent = (ComputerPlayer)getContentItems(Mode.OPPONENT)[selectedItems[Mode.OPPONENT.ordinal()]].getObject();

			// An empty opponent id is stored for a single-player game, and setOpponent(String)
			// later treats it as keeping index 0.
			saveGame.gameData.preferences.practiceSettings.opponentID=(opponent==null)?"":opponent.getPlayerID();
			saveGame.gameData.preferences.practiceSettings.locationID=location.getIdentifier();
			saveGame.gameData.preferences.practiceSettings.oilID=oil.getName();
			Player[] players=null; 
			
			if (opponent == null)
			{
				players = getPlayersForNoOpponent();
			}
			else
			{
				players = new Player[] { HumanPlayer.getSharedHumanPlayer(), opponent };
			}
			resetStartingGame();
			GameSeries gameSeries = new GameSeries.PracticeGameSeries(opponent, oil, location, false);
			GameState gameState=new GameState(saveGame, gameSeries);
			gameState.startNextGame();
			Asserts.CSAssert(saveGame.gameStates.addCurrentState(gameState));
			
			GameController gameController=GameControllerFactory.makeController(gameState);
			saveGame.gameScene.setController(gameController);
		}
		
		private void resetStartingGame()
		{
			startingGame=false;
		}
		
		/**
		 * Used when no opponent is chosen. Subclasses may override it to supply a different set of
		 * players.
		 */
		protected Player[] getPlayersForNoOpponent()
		{
			return new Player[]{ HumanPlayer.getSharedHumanPlayer() };	
		}
	}
}
