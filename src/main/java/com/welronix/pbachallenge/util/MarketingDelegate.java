/*
 * Connects marketing web views and the game in both directions. When a view finishes loading, it
 * builds a JavaScript object literal describing the current save game (player, currencies, balls,
 * energy and quickplay prices) and evaluates it, followed by a call to the page's
 * pbaChallengeDataLoaded function. When the page fires a custom action, it dispatches on the
 * action parameter to open the offer wall, buy items, open menus or open pro shop tasks. One
 * shared instance registers both hooks in its constructor, so initialize must run before any
 * marketing page loads or acts. Work that touches game state is posted to the main thread, and
 * plain alert dialogs are posted to the UI thread.
 */
package com.welronix.pbachallenge.util;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter;
import com.welronix.sauron.concreteads.InternalWebViewActivity;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.Iterator;
import java.util.Map;

public class MarketingDelegate implements MarketingWebView.AppActionDelegate
{
	/**
	 * Set only by initialize, so getInstance returns null until initialize has run.
	 */
	private static MarketingDelegate sharedInstance;

	/**
	 * Repeated calls do nothing, which keeps the constructor's two registrations from happening
	 * more than once.
	 */
	public static void initialize()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new MarketingDelegate();
		}
	}

	public static MarketingDelegate getInstance()
	{
		return sharedInstance;
	}

	/**
	 * Becoming the app action delegate routes every page's custom actions to
	 * userClickedOnCustomAction, and the observer entry names webViewDidFinishLoad as the handler
	 * for every CSMarketingWebViewDidFinishLoad notification.
	 */
	private MarketingDelegate()
	{
		MarketingWebView.setAppActionDelegate(this);

		NotificationCenter.getDefaultCenter().addObserver(this, "webViewDidFinishLoad",
				"CSMarketingWebViewDidFinishLoad", null);
	}

	private void webViewDidFinishLoad(Notification note)
	{
		// The notification's object is the view that finished loading, and the script is evaluated
		// in that view.
		final MarketingWebView view = (MarketingWebView) note.getObject();

		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				// The save game is read on the main thread, alongside the other game-state work.
				SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();

				StringBuilder javascript = new StringBuilder();

				// With no loaded save, PBAChallengeData is never defined but the page callback is
				// still invoked, so the page must cope with the variable being absent.
				if (saveGame != null)
				{
					// The built text has the form var
					// PBAChallengeData={"player":{"name":"...","level":7},"currency":{"pins":120,"tickets":3000},...};
					// with each section written by one helper in this order.
					javascript.append("var PBAChallengeData={\"player\":");
					addPlayerJSON(saveGame, javascript);
					javascript.append(",\"currency\":");
					addCurrencyJSON(saveGame, javascript);
					javascript.append(",\"bowlingBalls\":");
					addBowlingBallsJSON(saveGame, javascript);
					javascript.append(",\"specialBalls\":");
					addSpecialBallsJSON(saveGame, javascript);
					javascript.append(",\"energy\":");
					addEnergyJSON(saveGame, javascript);
					javascript.append(",\"quickplay\":");
					addQuickplayItemsJSON(saveGame, javascript);
					javascript.append("};");
				}

				// The try/catch makes the script's last expression either the string success or
				// error: followed by the exception, and that string is the logged result.
				javascript.append(
						"try{pbaChallengeDataLoaded();\"success\";}catch(e){\"error:\"+e;}");
				String result = view.stringByEvaluatingJavaScriptFromString(javascript.toString());
				Log.d("MarketingDelegate loaded javascript result: %s", result);
			}
		}, false);
	}

	private void addPlayerJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		addJSONPair(javascript, "name", HumanPlayer.getSharedHumanPlayer().getName());
		javascript.append(",");
		addJSONPair(javascript, "level", saveGame.experienceManager.getLevel());
		javascript.append("}");
	}

	private void addCurrencyJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		// Premium currency is exposed as pins and basic currency as tickets, which is the same
		// pairing that buyDiscountedBall uses when it spends.
		addJSONPair(javascript, "pins", saveGame.currency.premium.getBalance());
		javascript.append(",");
		addJSONPair(javascript, "tickets", saveGame.currency.basic.getBalance());
		javascript.append("}");
	}

	private void addBowlingBallsJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		// Each regular ball becomes a property keyed by its identifier, and every entry is
		// followed by a comma.
		BowlingBall[] balls = BowlingBall.getRegularBalls();
		for (BowlingBall ball : balls)
		{
			javascript.append("\"");
			javascript.append(ball.getIdentifier());
			javascript.append("\":");
			addBowlingBallJSON(saveGame, javascript, ball);
			javascript.append(",");
		}

		// This drops the last entry's trailing comma; with no balls, only the opening brace was
		// written, so the delete is skipped and the result is {}.
		if (balls.length > 0)
		{
			javascript.deleteCharAt(javascript.length() - 1);
		}

		javascript.append("}");
	}

	private void addBowlingBallJSON(SaveGame saveGame, StringBuilder javascript, BowlingBall ball)
	{
		javascript.append("{");
		addJSONPair(javascript, "level", ball.getLevel());
		javascript.append(",");
		addJSONPair(javascript, "owned", ball.owned(saveGame));
		javascript.append(",");
		addJSONPair(javascript, "tickets", ball.getTicketPrice());
		javascript.append(",");
		addJSONPair(javascript, "pins", ball.getPinPrice());
		javascript.append("}");
	}

	private void addSpecialBallsJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		SpecialBall[] balls = BowlingBall.getSpecialBalls();
		for (SpecialBall ball : balls)
		{
			javascript.append("\"");
			javascript.append(ball.getIdentifier());
			javascript.append("\":");
			addSpecialBallJSON(saveGame, javascript, ball);
			javascript.append(",");
		}

		if (balls.length > 0)
		{
			javascript.deleteCharAt(javascript.length() - 1);
		}

		javascript.append("}");
	}

	private void addSpecialBallJSON(SaveGame saveGame, StringBuilder javascript, SpecialBall ball)
	{
		javascript.append("{");
		addJSONPair(javascript, "level", ball.getLevel());
		javascript.append(",");
		addJSONPair(javascript, "owned", ball.owned(saveGame));
		javascript.append(",");
		addJSONPair(javascript, "chargeTime", ball.getTimeToCharge(saveGame));
		javascript.append(",");
		// A single cost field carries two meanings: the recharge cost once the ball is owned, and
		// its pin purchase price before that.
		addJSONPair(javascript, "cost",
				ball.owned(saveGame) ? ball.getChargeCost(saveGame) : ball.getPinPrice());
		javascript.append("}");
	}

	private void addEnergyJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		addJSONPair(javascript, "current", saveGame.energy.getEnergy());
		javascript.append(",");
		addJSONPair(javascript, "max", saveGame.energy.getMaximumEnergy());
		javascript.append("}");
	}

	private void addQuickplayItemsJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{\"venues\":");
		addQuickplayVenuesJSON(saveGame, javascript);
		javascript.append(",\"opponents\":");
		addQuickplayOpponentsJSON(saveGame, javascript);
		javascript.append(",\"oil\":");
		addQuickplayOilsJSON(saveGame, javascript);
		javascript.append("}");
	}

	private void addQuickplayVenuesJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		for (String identifier : Location.getLocationIdentifiers())
		{
			javascript.append("\"");
			javascript.append(identifier);
			javascript.append("\":");
			addQuickplayVenueJSON(saveGame, javascript, Location.getLocation(identifier));
			javascript.append(",");
		}
		// This overwrites the last entry's trailing comma with the closing brace.
		javascript.replace(javascript.length() - 1, javascript.length(), "}");
	}

	private void addQuickplayVenueJSON(SaveGame saveGame, StringBuilder javascript, Location location)
	{
		javascript.append("{");
		addJSONPair(javascript, "unlocked",
				Unlockables.isUnlocked(saveGame, Unlockables.Type.LOCATION, location.getIdentifier()));
		javascript.append(",");

		Dictionary quickplay = StoreData.getStoreData().getDictionary("quickplay");
		Dictionary venues = quickplay.getDictionary("venues");
		Dictionary overrides = venues.getDictionary("overrides");
		// The price is the venue's own override, or the venues defaultPins, plus the required
		// oil's price found the same way; for example, with defaultPins 50, no venue override and
		// an oil override of 20, the totalCost is 70.
		int cost = overrides.getInt(location.getIdentifier(), venues.getInt("defaultPins"));
		String requiredOil = location.getRequiredOil();
		if (requiredOil != null)
		{
			Dictionary oil = quickplay.getDictionary("oil");
			overrides = oil.getDictionary("overrides");
			cost += overrides.getInt(requiredOil, oil.getInt("defaultPins"));
		}

		addJSONPair(javascript, "totalCost", cost);
		javascript.append("}");
	}

	private void addQuickplayOpponentsJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		Iterator<String> identifiers = ComputerPlayer.getPlayerIdentifierIterator();
		while (identifiers.hasNext())
		{
			String identifier = identifiers.next();
			// Only opponents available for quickplay are listed, and each gets its unlock state
			// and pin cost.
			if (ComputerPlayer.isPlayerAvailableForQuickplay(identifier))
			{
				javascript.append("\"");
				javascript.append(identifier);
				javascript.append("\":");
				addQuickplayOpponentJSON(saveGame, javascript, identifier);
				javascript.append(",");
			}
		}
		// The trailing comma is swapped for the closing brace, as with the venues.
		javascript.replace(javascript.length() - 1, javascript.length(), "}");
	}

	private void addQuickplayOpponentJSON(SaveGame saveGame, StringBuilder javascript,
			String identifier)
	{
		javascript.append("{");
		addJSONPair(javascript, "unlocked",
				Unlockables.isUnlocked(saveGame, Unlockables.Type.OPPONENT, identifier));
		javascript.append(",");

		Dictionary opponents = StoreData.getStoreData().getDictionary("quickplay")
				.getDictionary("opponents");
		Dictionary overrides = opponents.getDictionary("overrides");
		int cost = overrides.getInt(identifier, opponents.getInt("defaultPins"));
		addJSONPair(javascript, "cost", cost);
		javascript.append("}");
	}

	private void addQuickplayOilsJSON(SaveGame saveGame, StringBuilder javascript)
	{
		javascript.append("{");
		for (OilPattern pattern : OilPattern.values())
		{
			javascript.append("\"");
			// The pattern name is the object key, and the same name is used for the unlock lookup
			// and the price override.
			javascript.append(pattern.getName());
			javascript.append("\":");
			addQuickplayOilJSON(saveGame, javascript, pattern);
			javascript.append(",");
		}

		javascript.replace(javascript.length() - 1, javascript.length(), "}");
	}

	private void addQuickplayOilJSON(SaveGame saveGame, StringBuilder javascript, OilPattern pattern)
	{
		javascript.append("{");
		addJSONPair(javascript, "unlocked", Unlockables.isUnlocked(saveGame,
				Unlockables.Type.OIL_PATTERN, pattern.getName()));
		javascript.append(",");

		Dictionary oil = StoreData.getStoreData().getDictionary("quickplay").getDictionary("oil");
		Dictionary overrides = oil.getDictionary("overrides");
		// The oil override falls back to the oil defaultPins, using the same lookup that adds oil
		// cost to venue totals.
		int cost = overrides.getInt(pattern.getName(), oil.getInt("defaultPins"));
		addJSONPair(javascript, "cost", cost);
		javascript.append("}");
	}

	/**
	 * String values are escaped and quoted, while the int, boolean and float overloads append the
	 * bare value.
	 */
	private void addJSONPair(StringBuilder javascript, String key, String value)
	{
		javascript.append("\"");
		javascript.append(escapeJSONString(key));
		javascript.append("\":\"");
		javascript.append(escapeJSONString(value));
		javascript.append("\"");
	}

	private void addJSONPair(StringBuilder javascript, String key, int value)
	{
		javascript.append("\"");
		javascript.append(escapeJSONString(key));
		javascript.append("\":");
		javascript.append(value);
	}

	private void addJSONPair(StringBuilder javascript, String key, boolean value)
	{
		javascript.append("\"");
		javascript.append(escapeJSONString(key));
		javascript.append("\":");
		javascript.append(value ? "true" : "false");
	}

	private void addJSONPair(StringBuilder javascript, String key, float value)
	{
		javascript.append("\"");
		javascript.append(escapeJSONString(key));
		javascript.append("\":");
		// The value is written in StringBuilder's float form, so 2.5f becomes 2.5.
		javascript.append(value);
	}

	private String escapeJSONString(String str)
	{
		// Backslashes are doubled before quotes are escaped, so the backslashes added in front of
		// quotes are not doubled again; for example, a"b becomes a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public void userClickedOnCustomAction(final MarketingWebView webView,
			final Map<String, String> parameters)
	{
		// Actions are matched case-insensitively, and an unrecognised action falls through every
		// branch and does nothing.
		String action = parameters.get("action");
		if (action.equalsIgnoreCase("offerWall"))
		{
			// The offer wall is opened directly on the calling thread, while every other action is
			// posted to the main thread.
			TapjoyInterstitialAdapter.showOfferWall();
		} else if (action.equalsIgnoreCase("buyBall"))
		{
			final String ballID = parameters.get("id");
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					// Each save-dependent action reads the current save on the main thread and
					// shows a non-modal error dialog if no save has loaded.
					BowlingBall ball = BowlingBall.getBowlingBall(ballID);
					SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null)
					{
						AnimationDialog.createDialog(saveGame, "Error",
								"Unable to buy ball because your game data has not loaded.",
								"Try again later", "OK", null).showNonModal(null);
					} else
					{
						// The pro shop buys the ball with tickets when purchasableWithTickets
						// allows it and with pins otherwise, tagging the purchase source as
						// htmlAd.
						saveGame.getProShop().buyItem(
								ball.getPurchasableItem(saveGame,
										ball.purchasableWithTickets(saveGame)), "htmlAd");
					}
				}

			});
		} else if (action.equalsIgnoreCase("buyEnergyUpgrade"))
		{
			// A missing or unparsable amount becomes 1. The item requested is the one for maximum
			// energy plus amount, so a maximum of 20 with an amount of 5 asks for the item that
			// reaches 25.
			final int amount = PropertyListFetcher.convertToInt(parameters.get("amount"), 1);
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null)
					{
						AnimationDialog
								.createDialog(
										saveGame,
										"Error",
										"Unable to buy energy upgrade because your game data has not loaded.",
										"Try again later", "OK", null).showNonModal(null);
					} else
					{
						saveGame.getProShop().buyItem(
								EnergyStore.sharedEnergyStore().getPurchasableItemForRequiredEnergy(
										saveGame, saveGame.energy.getMaximumEnergy() + amount),
								"htmlAd");
					}
				}

			});
		} else if (action.equalsIgnoreCase("buyDiscountedBall"))
		{
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					// Checks run in order: save loaded, ball exists, ball not yet owned, then
					// authcode. Each failure shows a message and stops before any currency is
					// touched.
					final String ballID = parameters.get("id");
					BowlingBall ball = BowlingBall.getBowlingBall(ballID);
					SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null)
					{
						AnimationDialog.createDialog(saveGame, "Error",
								"Unable to buy ball because your game data has not loaded.",
								"Try again later", "OK", null).showNonModal(null);
						return;
					}

					if (ball == null)
					{
						Director.runOnUiThread(new Runnable()
						{
							public void run()
							{
								new AlertDialog.Builder(ConcreteApplication
										.getConcreteApplication())
										.setTitle(
												"Sorry, but the ball could not be purchased because it doesn't exist. ("
														+ ballID + ")").setPositiveButton("OK", null)
										.show();
							}
						}, false);
						return;
					}

					if (ball.owned(saveGame))
					{
						Director.runOnUiThread(new Runnable()
						{
							public void run()
							{
								new AlertDialog.Builder(ConcreteApplication
										.getConcreteApplication()).setTitle("You already own this ball.")
										.setPositiveButton("OK", null).show();
							}
						}, false);
						return;
					}

					// The currency defaults to pins, and only the exact, case-sensitive string
					// tickets selects tickets.
					boolean buyWithPins = !PropertyListFetcher.convertToString(
							parameters.get("currencyType"), "pins").equals("tickets");
					// The page may supply its own price; without one, the ball's catalog price for
					// the chosen currency is used.
					int price = PropertyListFetcher.convertToInt(parameters.get("price"),
							buyWithPins ? ball.getPinPrice() : ball.getTicketPrice());
					// The expected code is a fixed starting value chosen by currency, XORed with
					// the ball id's hashCode and with 13 times the price. Changing the price, the
					// currency or the ball therefore changes which authcode is accepted.
					int validCode = (buyWithPins ? 12890734 : 89752071);
					validCode ^= ballID.hashCode();
					validCode ^= 13 * price;
					String authcode = parameters.get("authcode");
					// The fallback of validCode + 1 makes a missing or unparsable authcode always
					// fail the comparison.
					if (authcode == null
							|| PropertyListFetcher.convertToInt(authcode, validCode + 1) != validCode)
					{
						new AlertDialog.Builder(ConcreteApplication.getConcreteApplication()).setTitle(
								"Sorry, but an error has occurred due to improper configuration of the server. No purchase has been made.").setPositiveButton(
								"OK", null).show();
					} else
					{
						buyDiscountedBall(saveGame, ballID, ball, price,
								buyWithPins, webView);
					}
				}
			});

		} else if (action.equalsIgnoreCase("showCircuit"))
		{
			String circuitName = parameters.get("name");
			// An unknown circuit name yields null, and then nothing is shown.
			final Circuit circuit = Circuit.getCircuitByName(circuitName);
			if (circuit != null)
			{
				Director.runOnMainThread(new Runnable()
				{
					public void run()
					{
						SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
						if (saveGame == null)
						{
							AnimationDialog
									.createDialog(
											saveGame,
											"Error",
											"Unable to go to circuit because your game data has not loaded.",
											"Try again later", "OK", null).showNonModal(null);
						} else
						{
							// The tournament list opens at the circuit's first tournament.
							TournamentList.openToTournament(saveGame, circuit.getTournament(0));
						}
					}
				});
			}
		} else if (action.equalsIgnoreCase("showCircuitList"))
		{
			String circuitType = parameters.get("circuitType");
			// Only bonus, matched case-insensitively, selects the bonus list; a missing or other
			// value opens the career list.
			final Circuit.CircuitType type = (circuitType != null && circuitType.equalsIgnoreCase("bonus")) ? Circuit.CircuitType.BONUS
					: Circuit.CircuitType.CAREER;
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null)
					{
						AnimationDialog.createDialog(saveGame, "Error",
								"Unable to open menu because your game data has not loaded.",
								"Try again later", "OK", null).showNonModal(null);
					} else
					{
						// The list opens at the first circuit of the chosen type.
						CircuitList.openToCircuit(SaveManager.getInstance().getCurrentSaveGame(),
								Circuit.getCircuit(type, 0));
					}
				}
			});
		} else if (action.equalsIgnoreCase("task"))
		{
			final String taskString = parameters.get("task");

			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					final SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
					if (saveGame == null)
					{
						Director.runOnUiThread(new Runnable()
						{
							public void run()
							{
								new AlertDialog.Builder(ConcreteApplication
										.getConcreteApplication())
										.setTitle(
												"Unable to complete this action because your game data has not loaded.")
										.setPositiveButton("OK", null).show();
							}
						}, false);
					} else
					{
						// A task code that cannot be turned into a task leaves result null and
						// carries an error text, which is shown instead of opening the pro shop.
						final ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(
								saveGame, taskString, "htmlAd");
						if (result.result == null)
						{
							Director.runOnUiThread(new Runnable()
							{
								public void run()
								{
									new AlertDialog.Builder(ConcreteApplication
											.getConcreteApplication()).setTitle(
											"Error: " + result.error).setPositiveButton("OK", null)
											.show();
								}
							}, false);
						} else
						{
							saveGame.getProShop().openToTask(result.result);
						}
					}
				}
			});
		}
	}

	private void buyDiscountedBall(final SaveGame saveGame, final String ballID,
			final BowlingBall ball, final int cost, final boolean buyWithPins,
			final MarketingWebView webView)
	{
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				// Pins spend premium currency and tickets spend basic currency, matching the keys
				// exposed to the page.
				Currency currency = buyWithPins ? saveGame.currency.premium
						: saveGame.currency.basic;
				// The ball's analytics identifier is recorded with the spend, falling back to the
				// raw id when there is no ball.
				Currency.CurrencyResult result = currency.spend(cost, "ball",
						ball == null ? ballID : ball.getAnalyticsPurchaseIdentifier(), "htmlAd");
				if (result == Currency.CurrencyResult.SUCCESS)
				{
					// Ownership is recorded only after the spend succeeds.
					ball.setOwned(saveGame, true);
				}
				// On failure, the cost goes into the pins slot or the tickets slot of
				// handlePurchaseError according to currency; a 300-ticket ball passes 0 and 300.
				if (result == Currency.CurrencyResult.SUCCESS)
				{
					saveGame.getProShop().buyItem(
							PurchasableItem.createPurchasableItem(saveGame, "ball:" + ballID),
							"htmlAd");
				} else
				{
					// On failure, reopen the ad's web view once the purchase error has been handled.
					result.handlePurchaseError(saveGame, buyWithPins ? cost : 0,
							buyWithPins ? 0 : cost, new Runnable()
							{
								public void run()
								{
									Director.runOnUiThread(new Runnable()
									{
										public void run()
										{
											// An Android view can have only one parent, so the web
											// view is detached from its current container before
											// it is handed to the internal web view activity.
											ViewParent parent = webView.getParent();
											if (parent instanceof ViewGroup)
											{
												((ViewGroup) parent).removeView(webView);
											}

											InternalWebViewActivity.showInternalWebView(webView);
										}
									}, false);
								}
							});
				}
			}
		});
	}
}
