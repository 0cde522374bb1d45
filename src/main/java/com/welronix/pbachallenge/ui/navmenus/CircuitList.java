/*
 * Builds the circuit picker in the main menu, listing either the career circuits alone or the
 * bonus and limited circuits together, and showing a purchase slideout when a locked circuit is
 * picked. The constructor chooses the type group, builds one row per non-hidden circuit and maps
 * each row to its circuit through the row's tag and the shownCircuits array. updateStates
 * refreshes each row's icon, enabled state, new flag and pulse whenever the menu appears or
 * reappears. Rows for time-limited circuits are refreshed by a self-rescheduling main-thread
 * callback that runs only while the menu is visible. showCircuits switches to the other type group
 * by replacing this menu with a new instance.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.CircuitNavRowItem;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.BuyCircuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.CollectionUtilities;

import java.util.ArrayList;
import java.util.List;

public class CircuitList extends MainNavMenu
{
	private static final String ALMOST_GONE = "Almost gone!";
	
	/**
	 * Type group on screen: either CAREER alone or BONUS then LIMITED. The first entry names the
	 * group for preferences, analytics, radio buttons and focus.
	 */
	Circuit.CircuitType[] types;
	private MainNavRowItem[] circuitItems;
	/**
	 * Sized to the total circuit count and not trimmed, so entries past the last built row stay
	 * null; row tags index into it.
	 */
	private Circuit[] shownCircuits;
	/**
	 * Row to scroll to: the initially selected circuit, else the row holding the current
	 * tournament, else -1; reset to -1 when the menu disappears.
	 */
	private int visibleCircuit;
	private boolean visible;
	/**
	 * Set while a countdown callback is pending, so scheduleCountdown never queues a second chain.
	 */
	private boolean scheduled;
	/**
	 * Read once and reset by shouldGrabFocusOnAppear; showCircuits clears it so a group switch
	 * does not take focus.
	 */
	private boolean grabFocusOnAppear = true;
	/**
	 * Stays null when no row needs a live countdown, which also keeps the countdown callback from
	 * ever being scheduled.
	 */
	private List<CountdownInfo> countdownCircuitRows;
	private BuyCircuit currentBuyCircuit;
	
	/**
	 * Links a row to its circuit so the subtitle and enabled state can be recomputed on each
	 * countdown tick.
	 */
	private static class CountdownInfo
	{
		public final MainNavRowItem item;
		public final Circuit circuit;
		
		public CountdownInfo(MainNavRowItem row, Circuit c)
		{
			item = row;
			circuit = c;
			
			updateExpiration();
		}
		
		/**
		 * Picks one of three subtitles: "EXPIRED!" when available but expired, "LIMITED!" with the
		 * time left when available and not expired, and "Unlocked in" with the time until
		 * availability otherwise. With the noLockedTournaments cheat on, a row is always enabled
		 * and shows the "LIMITED!" countdown.
		 */
		public void updateExpiration()
		{
			boolean enabled = circuit.isAvailable() || CheatCodes.noLockedTournaments;
			
			// Expired circuits are disabled unless locked tournaments are cheated away.
			boolean expired = circuit.isExpired() && !CheatCodes.noLockedTournaments;
			
			item.setEnabled(enabled && !expired);
			
			if (enabled)
			{
				if (expired)
					item.setSubtitle("EXPIRED!");
				else
					item.setSubtitle("LIMITED! "+TimeUtils.getDisplayCountdown(circuit.getExpirationTimestamp(), ALMOST_GONE));
			}
			else
			{
				item.setSubtitle("Unlocked in "+TimeUtils.getDisplayCountdown(circuit.getAvailableTimestamp(), null));
			}
		}
	}
	
	public CircuitList(MenuView menuView, Circuit initiallySelectedCircuit)
	{
		super("", menuView);
		
		// A circuit the list cannot select (hidden, not yet available or expired) is dropped, so
		// the type and row fall back to the defaults.
		if (initiallySelectedCircuit != null && 
				(initiallySelectedCircuit.isHidden() || !initiallySelectedCircuit.isAvailable() || initiallySelectedCircuit.isExpired()))
		{
			initiallySelectedCircuit = null;
		}

		Circuit.CircuitType initialType = getInitialType(initiallySelectedCircuit);
		if (initialType == Circuit.CircuitType.CAREER)
			types = new Circuit.CircuitType[] { Circuit.CircuitType.CAREER };
		else
			types = new Circuit.CircuitType[] { Circuit.CircuitType.BONUS, Circuit.CircuitType.LIMITED };
		
		int circuitCount = Circuit.getCircuitCount(types);
		circuitItems = new MainNavRowItem[circuitCount];
		shownCircuits = new Circuit[circuitCount];

		setScrolls(true);

		int index = 0;
		
		// Types are walked in reverse, so the bonus group lists LIMITED circuits above BONUS ones.
		Circuit.CircuitType[] reverseTypes = new Circuit.CircuitType[types.length];
		for (int i = 0; i < types.length; i++)
			reverseTypes[types.length - i - 1] = types[i];
		
		for (Circuit.CircuitType type : reverseTypes)
		{
			int numCircuits = Circuit.getCircuitCount(type);
			MainNavRowItem item;
			boolean isNew;
			
			// Non-career circuits are listed in reverse order.
			boolean shouldReverse = type != Circuit.CircuitType.CAREER;
			
			for (int j = 0; j < numCircuits; j++)
			{
				Circuit circuit = Circuit.getCircuit(type, shouldReverse ? numCircuits - j - 1 : j);
				
				StarState starLevel;
				boolean isInfinite = false;
				String subtitle = null;
				
				// Hidden circuits get no row unless the cheat is on, which is why fewer rows than
				// circuitCount can be built.
				if (!CheatCodes.noLockedTournaments && circuit.isHidden())
				{
					continue;
				}
				
				starLevel = circuit.getStarState(menuView.saveGame);
				// Limited circuits with an expiration and known server time, and unavailable
				// circuits with known server time, are flagged isInfinite: they get a single-space
				// subtitle and a CountdownInfo that writes the live text. Without server time,
				// unavailable circuits ask the player to go online.
				if (CheatCodes.noLockedTournaments || circuit.isAvailable())
				{
					if (type == Circuit.CircuitType.LIMITED)
					{
						long expiration = circuit.getExpirationTimestamp();
						if (expiration > 0)
						{
							if (TimeUtils.hasServerTime())
							{
								if (circuit.isExpired())
									subtitle = "EXPIRED!";
								else 
									isInfinite = true;
							}
							else
							{
								subtitle = "LIMITED! Available Until " + TimeUtils.getDisplayCountdown(expiration, ALMOST_GONE);
							}
						}
						else
						{
							subtitle = "LIMITED!";
						}
					}
				}
				else if (TimeUtils.hasServerTime())
					isInfinite = true;
				else
					subtitle = "Go online to get access!";
				
				
				// The new badge needs unplayed tournaments, no sale and no subtitle, and outside
				// the career group only the first circuit in iteration order (j == 0) qualifies.
				isNew = circuit.hasUnplayedTournaments(menuView.saveGame) && 
					!circuit.getOnSale() && 
					(j == 0 || circuit.getType() == Circuit.CircuitType.CAREER) && 
					subtitle == null;
				
				// Circuits with a banner get the banner row, which also shows a sale marker when
				// the circuit is on sale and still locked.
				if (circuit.getBannerImage() != null)
				{
					boolean locked = (!circuit.isUnlocked(menuView.saveGame) && !CheatCodes.noLockedTournaments); 
					if (locked)
					{
						starLevel = StarState.LOCKED;
					}
					
					CircuitNavRowItem circuitItem = new CircuitNavRowItem(circuit.getName(), isInfinite ? " " : subtitle, starLevel.getImageName(), "showCircuit");
					circuitItem.setBackgroundImage(circuit.getBannerImage());
					circuitItem.setOnSale(circuit.getOnSale() && locked);
					
					item = circuitItem;
				}
				else
				{
					item = new MainNavRowItem(circuit.getName(), isInfinite ? " " : subtitle, starLevel.getImageName(), "showCircuit");
				}
				item.setIsNew(isNew);
				
				circuitItems[index] = item;
				item.setEnabled(circuit.isAvailable() || CheatCodes.noLockedTournaments);
				// The tag is the row's index in shownCircuits; showCircuit(MainNavRowItem) maps a
				// tap back to its circuit this way.
				item.tag = index;
				shownCircuits[index] = circuit;
				
				if (isInfinite)
				{
					if (countdownCircuitRows == null)
						countdownCircuitRows = new ArrayList<CountdownInfo>();
					countdownCircuitRows.add(new CountdownInfo(item, circuit));
				}
				
				addItem(item);
				index++;
			}
		}
		
		// Starts the countdown chain at once, since the constructor runs before menuWillAppear
		// sets visible.
		if (countdownCircuitRows != null)
		{
			visible = true;
			scheduleCountdown();
		}
		
		// Trims circuitItems to the rows actually built; updateStates loops over its length, so no
		// null row is touched.
		if (index < circuitItems.length)
		{
			MainNavRowItem[] newItems = new MainNavRowItem[index];
			System.arraycopy(circuitItems, 0, newItems, 0, index);
			circuitItems = newItems;
		}
		
		visibleCircuit = updateStates();

		// An explicit selection overrides the current-tournament row. If it is not among the shown
		// circuits, the list scrolls to row 0.
		if (initiallySelectedCircuit != null)
		{
			visibleCircuit = 0;
			int i = 0;
			for (Circuit c : shownCircuits)
			{
				if (c == initiallySelectedCircuit)
				{
					visibleCircuit = i;
					break;
				}
				i++;
			}
		}
	}
	
	/**
	 * Runs one countdown tick and queues the next after a delay of 1. When the callback fires it
	 * clears scheduled and calls back in, so the chain stops on the first tick after visible turns
	 * false and starts again when visible is set and this is called.
	 */
	private void scheduleCountdown()
	{
		if (visible && !scheduled && countdownCircuitRows != null)
		{
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					scheduled = false;
					scheduleCountdown();
				}
			}, 1);
			scheduled = true;
			
			for (CountdownInfo info : countdownCircuitRows)
				info.updateExpiration();
		}
	}
	
	/**
	 * Chooses the group to open with: the selected circuit's type, else the type of the circuit
	 * holding the current tournament. Failing both, it uses BONUS when the Tournament of Champions
	 * has a bronze, silver or gold star but some bonus circuit is below bronze, or when every
	 * career circuit is gold but not every bonus circuit is. Otherwise it uses CAREER.
	 */
	private Circuit.CircuitType getInitialType(Circuit initiallySelectedCircuit)
	{
		Circuit.CircuitType type;
		
		if (initiallySelectedCircuit != null)
		{
			type = initiallySelectedCircuit.getType();
		}
		else
		{
			Tournament currentTournament = view.saveGame.gameStates.getCurrentTournament();
			if (currentTournament != null)
			{
				Circuit circuit = Circuit.getCircuitContainingTournament(currentTournament);
				type = circuit.getType();
			}
			else
			{
				StarState star = Circuit.getCircuitByName("Tournament of Champions").getStarState(view.saveGame);
				boolean finishedTOC = star == StarState.BRONZE || star == StarState.SILVER || star == StarState.GOLD;
				boolean goldFinishedCareer = Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.GOLD, Circuit.CircuitType.CAREER) ==
					Circuit.getCircuitCount(Circuit.CircuitType.CAREER);
				boolean finishedBonus = Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.BRONZE, Circuit.CircuitType.BONUS) ==
					Circuit.getCircuitCount(Circuit.CircuitType.BONUS);
				boolean goldFinishedBonus = Circuit.countCircuitsBetterThanOrEqualTo(view.saveGame, StarState.GOLD, Circuit.CircuitType.BONUS) ==
					Circuit.getCircuitCount(Circuit.CircuitType.BONUS);
				
				if ((finishedTOC && !finishedBonus) || (goldFinishedCareer && !goldFinishedBonus))
					type = Circuit.CircuitType.BONUS;
				else
					type = Circuit.CircuitType.CAREER;
			}
		}
		return type;
	}
	
	/**
	 * Notification badge views are made non-interactive. Type buttons for the shown group act as
	 * radio buttons and start selected.
	 */
	public void didLoadView(Animation animation, String name, View view)
	{
		if (name.endsWith("Notification"))
		{
			view.setInteractionEnabled(false);
			return;
		}
		
		if (name.endsWith("Button") && name.startsWith(types[0].getIdentifier()))
		{
			AnimationButton btn = (AnimationButton)view;
			btn.setBehavior(AbstractButton.Behavior.RADIO);
			
			if (name.startsWith(types[0].getIdentifier()))
			{
				btn.setSelected(true);
			}
		}
	}

	private void showCircuit(MainNavRowItem sender)
	{
		showCircuit(shownCircuits[sender.tag]);
	}
	
	/**
	 * An unlocked circuit (or the cheat) closes any buy panel and slideout, then pushes its
	 * tournament list. A locked circuit reuses one BuyCircuit across picks, reconfiguring it
	 * rather than creating another.
	 */
	public void showCircuit(Circuit circuit)
	{
		if (circuit.isUnlocked(view.saveGame) || CheatCodes.noLockedTournaments)
		{
			if (currentBuyCircuit != null)
				currentBuyCircuit.deactivate();
			currentBuyCircuit = null;
			
			showSlideoutContent(null, null);
			view.pushMenu(new TournamentList(circuit, null, view), true);
		}
		else 
		{
			if (currentBuyCircuit == null)
				currentBuyCircuit = new BuyCircuit(view.getAnimation(), circuit, this);
			else
				currentBuyCircuit.configureForCircuit(circuit);
			showSlideoutContent("slideout_buyCircuit", currentBuyCircuit.getDelegate());
		}
	}
	
	/**
	 * Does nothing if the requested type is already shown. Otherwise it picks the first selectable
	 * circuit in the new group, LIMITED before BONUS, in the same reversed order the list uses,
	 * and swaps in a new list opened on it.
	 */
	public void showCircuits(Circuit.CircuitType type)
	{
		if (CollectionUtilities.arrayContainsObjectEqualTo(types, type))
			return;
		
		Circuit.CircuitType[] newTypes;
		if (type == Circuit.CircuitType.LIMITED || type == Circuit.CircuitType.BONUS)
			newTypes = new Circuit.CircuitType[] { Circuit.CircuitType.LIMITED, Circuit.CircuitType.BONUS };
		else
			newTypes = new Circuit.CircuitType[] { Circuit.CircuitType.CAREER };
		
		Circuit circuit = null;
		boolean reversed = type != Circuit.CircuitType.CAREER;
		for (Circuit.CircuitType newType : newTypes)
		{
			int numCircuits = Circuit.getCircuitCount(newType);
			for (int i = 0; i < numCircuits; i++)
			{
				Circuit c = Circuit.getCircuit(newType, reversed ? numCircuits - i - 1 : i);
				
				// Never pick circuits that are hidden, unavailable, or expired
				if (c.isHidden() ||
					!c.isAvailable() ||
					c.isExpired())
				{
					continue;
				}
				
				circuit = c;
				break;
			}
			
			if (circuit != null)
				break;
		}
		
		Asserts.CSAssert(circuit != null, "No valid circuit found for type " + type);
		
		CircuitList menu = new CircuitList(view, circuit);
		menu.grabFocusOnAppear = false;
		
		view.replaceMenu(menu, true);
	}
	
	/**
	 * Sets each group's exclamation badge when the player has seen fewer circuits than are now
	 * visible. The bonus badge stays off while the best place in "proam_3_final" is greater than
	 * that tournament's advanced-player count.
	 */
	private static void setNotifications(SaveGame saveGame)
	{
		for (Circuit.CircuitType[] type : new Circuit.CircuitType[][] {{ Circuit.CircuitType.CAREER }, { Circuit.CircuitType.BONUS, Circuit.CircuitType.LIMITED } } )
		{
			Circuit.CircuitType mainType = type[0];
			boolean doNotify = saveGame.gameData.preferences.getNumberOfCircuitsSeen(mainType.getIdentifier()) < Circuit.getVisibleCircuitCount(type);
			
			if (mainType == Circuit.CircuitType.BONUS && doNotify)
			{
				Tournament tournament = Tournament.getTournament("proam_3_final");
				if (tournament.getBestPlace(saveGame) > tournament.getNumberOfAdvancedPlayers())
					doNotify = false;
			}
			
			Animation animation = saveGame.gameScene.getMainMenu().getAnimation();
			AnimationUtils.setProperty(animation, "menuCircuitNav", 
					mainType.getIdentifier() + "Notification", AnimationSequence.Property.SEQUENCE_NAME, doNotify ? "breadcrumb_exclamation" : null);
		}
	}
	
	public void menuWillAppear()
	{
		visible = true;
		scheduleCountdown();
		
		updateStates();
		
		// The seen count is stored before setNotifications, so the badge for the group being
		// opened clears right away.
		view.saveGame.gameData.preferences.setNumberOfCircuitsSeen(Circuit.getVisibleCircuitCount(types), types[0].getIdentifier());
		
		Circuit.updateOverridesFromStoreFile();
		
		setNotifications(view.saveGame);
		
		super.menuWillAppear();
	}
	
	public void menuWillHide()
	{
		visible = false;
		super.menuWillHide();
	}
	
	public void menuWillReappear()
	{
		if (countdownCircuitRows != null)
		{
			visible = true;
			scheduleCountdown();
		}
		
		updateStates();
		super.menuWillReappear();
	}
	
	public void menuDidAppear()
	{
		Analytics.logEvent("View Shown", "Career", "view", types[0].toString(), "circuits");
		super.menuDidAppear();
	}
	
	public void menuWillDisappear()
	{
		if (currentBuyCircuit != null)
		{
			currentBuyCircuit.deactivate();
			currentBuyCircuit = null;
		}
		visibleCircuit = -1;
		super.menuWillDisappear();
	}
	
	public void menuDidDisappear()
	{
		visible = false;
		super.menuDidDisappear();
	}
	
	protected String getTopMostFocusItem()
	{
		return "tournamentType";
	}

	/**
	 * Returns the stored flag and resets it to true, so a false value suppresses focus for a
	 * single appearance only.
	 */
	protected boolean shouldGrabFocusOnAppear()
	{
		boolean oldValue = grabFocusOnAppear;
		grabFocusOnAppear = true;
		return oldValue;
	}

	/**
	 * Recomputes the rows and returns the index of the row whose circuit contains the current
	 * tournament, or -1. Only that row pulses. Locked circuits show the lock icon unless the cheat
	 * is on.
	 */
	private int updateStates()
	{
		int currentCircuit = -1;
		Tournament currentTournament = view.saveGame.gameStates.getCurrentTournament();
		
		for (int i = 0; i < circuitItems.length; i++)
		{
			Circuit circuit = shownCircuits[i];
			StarState starState = circuit.getStarState(view.saveGame);
			
			circuitItems[i].setEnabled(CheatCodes.noLockedTournaments ||
					          (starState != StarState.LOCKED && circuit.isAvailable() && !circuit.isExpired()));
			if ((!circuit.isUnlocked(view.saveGame) && !CheatCodes.noLockedTournaments))
				circuitItems[i].setImageName(StarState.LOCKED.getImageName());
			else
				circuitItems[i].setImageName(starState.getImageName());
			circuitItems[i].setIsNew(circuit.hasUnplayedTournaments(view.saveGame) && 
					!circuit.getOnSale() && 
					(i == 0 || circuit.getType() == Circuit.CircuitType.CAREER) &&
					circuitItems[i].getSubtitle() == null);
			circuitItems[i].setSelectable(!circuit.isUnlocked(view.saveGame));
			
			boolean pulsing = currentTournament != null && circuit.containsTournament(currentTournament);
			if (pulsing)
				currentCircuit = i;
			circuitItems[i].setPulsing(pulsing);
		}
		
		return currentCircuit;
	}

	public int getVisibleRow()
	{
		return visibleCircuit;
	}
	
	/**
	 * Clears the menu stack to the root and opens the list on the given circuit; an unselectable
	 * circuit falls back to the default group.
	 */
	public static void openToCircuit(SaveGame saveGame, Circuit circuit)
	{
		MainMenuView menuView = saveGame.gameScene.getMainMenu();
		menuView.popToRoot();
		menuView.pushMenus(false, new CircuitList(menuView, circuit));
	}
	
	public String getUpFocusItem()
	{
		return types[0] == Circuit.CircuitType.CAREER ? "careerButton" : "bonusButton";
	}
	
	/**
	 * While the bonus group is shown, pressing right on a row moves focus to "contentGroup".
	 */
	public FocusableItem createMenuFocusItem(int index, AnimationButton btn, FocusableItem previousLeaf)
	{
		ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(index, btn, previousLeaf);
		if (CollectionUtilities.arrayContainsObjectEqualTo(types, Circuit.CircuitType.BONUS))
			leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		return leaf;
	}
}
