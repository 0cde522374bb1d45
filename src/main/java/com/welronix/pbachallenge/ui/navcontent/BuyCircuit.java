/*
 * Runs the slide-out panel that offers a locked circuit for purchase, showing the venue image, the
 * circuit name and one button. updateButton makes that button buy the circuit, or download the
 * venue when the venue cannot yet be loaded, and it watches "PBAVenueLoadFinished" until the venue
 * can be loaded. The button is captured when the animation view builds "button_buyCircuit".
 * Analytics runs as a session: configureForCircuit snapshots parameters and logs a start event,
 * and logEndEvent logs at most one end event and clears them.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadingDialog;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BuyCircuit
{
	private Animation animation;
	private Circuit circuit;
	private CircuitList circuitList;
	private Location location;
	private AnimationButton buyButton;
	private AnimationDelegate delegate = new AnimationDelegate();
	private Map<String,String> analyticsParameters;
	
	public BuyCircuit(Animation anAnimation, Circuit theCircuit, CircuitList theCircuitList)
	{
		animation = anAnimation;
		delegate.setButtonTarget(this);
		circuitList = theCircuitList;

		// Until the view builds this button, buyButton is null and updateButton does nothing; this
		// capture then applies the current circuit's state.
		delegate.setViewUpdater("button_buyCircuit", new AnimationViewCommonDelegate.CustomViewUpdater()
		{			
			@Override
			public void update(AnimationViewCommonDelegate delegate,
					String viewType, Dictionary properties,
					AnimationView animationView, AnimatedViewInfo animatedView,
					View view)
			{
				if(view instanceof AnimationButton)
				{
					buyButton = (AnimationButton)view;
					updateButton();
				}
			}
		});
		
		configureForCircuit(theCircuit);
	}
	
	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}
	
	private void setupAnimation()
	{
		GameScene scene = getGameScene();
		// The location is passed to the scene only when the current scene is a GameScene.
		if(scene != null)
		{
			scene.setLocation(location);
		}
		
		AnimationSequence sequence = animation.getSequence("slideout_buyCircuit");
		
		String replacementImage = location.getQuickplayImageName();
		
		// The placeholder image is swapped for the location's quickplay image, which is also set
		// as itemImage in the slide-out sequence.
		AnimationUtils.addSubstituteImage(animation, 
				"location_quickplay_chameleon.ctx", 
				replacementImage);
		
		AnimationUtils.setProperty(
				animation,
				sequence,
				"itemImage", 
				AnimationSequence.Property.IMAGE_NAME, 
				replacementImage);
			
		AnimationUtils.setProperty(
				animation,
				sequence,
				"circuitname", 
				AnimationSequence.Property.TEXT, 
				circuit.getName());
	}
	
	private GameScene getGameScene()
	{
		Scene scene = Director.getCurrentScene();
		if(scene instanceof GameScene)
			scene  = (GameScene)scene;
		else
			scene = null;
		return (GameScene)scene;
	}
	
	public void deactivate()
	{
		logEndEvent("Circuit Not Unlocked");
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
	}
	
	public void configureForCircuit(Circuit aCircuit)
	{
		// Compared by reference, so passing the same circuit again neither relogs the start event
		// nor rebuilds the panel.
		if(circuit != aCircuit)
		{
			circuit = aCircuit;
			logStartEvent();
			// The circuit's venue is taken from its first tournament.
			Tournament anyTournament = aCircuit.getTournament(0);

			location = Location.getLocation(anyTournament.getVenue());
			setupAnimation();
			updateButton();
		}
	}
	
	
	private void updateButton()
	{
		if(buyButton != null)
		{
			// Removing the observer first keeps registrations from piling up across calls; it is
			// added again only while the venue still cannot be loaded.
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
			if(VenuePackageLoader.getInstance().canLoadLocation(location))
			{
				Animation buttonAnimation = Animation.load("button_buyCircuit.animation", true);
				// The cost is formatted with US grouping, so 12500 becomes "12,500", and written
				// to every sequence plus the glow text of the "down" sequence.
				String amount = NumberFormat.getIntegerInstance(Locale.US).format(circuit.getUnlockCost());
		    	AnimationUtils.setPropertyInAllSequences(buttonAnimation, "amount", AnimationSequence.Property.TEXT, amount);
		    	AnimationUtils.setProperty(buttonAnimation, "down", "amount_glow", AnimationSequence.Property.TEXT, amount);

		    	// Only the icon of the paying currency stays: premium unlocks keep pins, others
		    	// keep tickets.
		    	if (circuit.getUnlockIsPremium())
		    		AnimationUtils.removeView(buttonAnimation, "tickets");
		    	else
		    		AnimationUtils.removeView(buttonAnimation, "pins");
		
				buyButton.setAnimation(buttonAnimation);
				buyButton.setTarget(this, "buyCircuit");
			}
			else
			{
				NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAVenueLoadFinished", null);
				Animation buttonAnimation = Animation.load("button_downloadfree.animation", true);
				buyButton.setAnimation(buttonAnimation);
				buyButton.setTarget(this, "downloadCircuit");
			}
		}
	}

	private void logStartEvent()
	{
		// A session still open from an earlier circuit is closed as not unlocked before the new
		// one starts.
		if (analyticsParameters != null)
			logEndEvent("Circuit Not Unlocked");

		analyticsParameters = createAnalyticsParameters();
		Analytics.logEvent("Circuit Tapped While Locked", analyticsParameters);
	}
	
	private void logUnlockFailed()
	{
		Asserts.CSAssert(analyticsParameters != null);
		// A failure leaves the parameters in place, so the session can still end later as unlocked
		// or not unlocked.
		if (analyticsParameters != null)
			Analytics.logEvent("Circuit Unlock Failed", analyticsParameters);
	}

	private void logEndEvent(String event)
	{
		// Clearing the parameters makes the end event fire at most once per session.
		if (analyticsParameters != null)
		{
			Analytics.logEvent(event, analyticsParameters);
			analyticsParameters = null;
		}
	}

	private void buyCircuit()
	{
		// Limited circuits first show a non-modal warning, and the purchase runs only when the
		// dialog returns OK; Cancel leaves the session open.
		if (circuit.getType() == Circuit.CircuitType.LIMITED)
		{
			final AnimationDialog dialog = AnimationDialog.createDialog(
					circuitList.getMenuView().saveGame,
					"Limited Time Circuit",
					"The tournaments in this circuit can only be played for a limited period of time. You may continue to play practice and multiplayer games at this location even when the circuit is no longer available.",
					"Buy Now?",
					"Buy",
					"Cancel");

			dialog.showNonModal(new Runnable()
			{
				@Override
				public void run()
				{
					if (dialog.getResult() == DialogView.DialogResult.OK)
						buyCircuitWithoutWarningAboutLimitedTimeCircuits();
				}
			});
		}
		else
			buyCircuitWithoutWarningAboutLimitedTimeCircuits();
	}

	private void buyCircuitWithoutWarningAboutLimitedTimeCircuits()
	{
		SaveGame saveGame = circuitList.getMenuView().saveGame;
		
		Currency currency;
		// Premium unlocks spend pins and others spend tickets, matching the Currency entry in the
		// analytics parameters.
		if(circuit.getUnlockIsPremium())
			currency = saveGame.currency.premium;
		else
			currency = saveGame.currency.basic;
		
		Currency.CurrencyResult purchaseResult = currency.spend(circuit.getUnlockCost(), "circuit", circuit.getName(), "circuit");

		if(purchaseResult == Currency.CurrencyResult.SUCCESS)
		{
			circuit.unlock(saveGame);
			logEndEvent("Circuit Unlocked");
			circuitList.showCircuit(circuit);
		}
		else
		{
			// The cost goes to the argument for the currency used and the other gets 0, so a
			// premium cost of 500 passes 500 and 0.
			purchaseResult.handlePurchaseError(saveGame, circuit.getUnlockIsPremium() ? circuit.getUnlockCost() : 0, !circuit.getUnlockIsPremium() ? circuit.getUnlockCost() : 0, null);
			logUnlockFailed();
		}
	}
	
	private void downloadCircuit()
	{
		SaveGame saveGame = circuitList.getMenuView().saveGame;
		VenuePackageLoader.getInstance().download(location);
		new VenueDownloadingDialog(saveGame, location, null, null).display();
	}
	
	private void loadFinished(Notification note)
	{
		// A null note, or one whose "location" is this same Location object, refreshes the button;
		// notes for other venues are ignored.
		if(note == null || note.getUserInfo().get("location") == location)
		{	
			updateButton();
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
		}
	}

	private Map<String,String> createAnalyticsParameters()
	{
		SaveGame saveGame = circuitList.getMenuView().saveGame;

		// Balances are taken when the session starts, not at purchase time.
		int originalPins = saveGame.currency.premium.getBalance();
		int originalTickets = saveGame.currency.basic.getBalance();

		HashMap<String,String> paramsDict = new HashMap<String,String>();
		paramsDict.put("Circuit", circuit.getName());
		paramsDict.put("Pins", String.valueOf(originalPins));
		paramsDict.put("Tickets", String.valueOf(originalTickets));
		paramsDict.put("Currency", circuit.getUnlockIsPremium() ? "pins" : "tickets");
		paramsDict.put("Cost", String.valueOf(circuit.getUnlockCost()));

		return paramsDict;
	}
}
