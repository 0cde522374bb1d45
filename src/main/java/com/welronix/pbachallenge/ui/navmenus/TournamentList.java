/*
 * Builds a scrolling menu of one circuit's tournaments, with one row per tournament, and shows a
 * slideout for the selected one. The constructor creates the rows, and
 * refreshTournamentListDisplay updates their star icon, new flag, locked state and pulsing on the
 * save game's current tournament. Rows carry the action name "showTournament", matching the
 * private method that records the row's index in lastSelectedTournament and calls
 * refreshTournamentInfoDisplay. That shows tournament info when the venue can be loaded and a
 * venue download prompt otherwise, and points controller focus at the matching button. The menu
 * lifecycle callbacks refresh, re-show or deactivate these pieces, and the selection is reset when
 * the menu disappears.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.TournamentNavRowItem;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.TournamentInfo;
import com.welronix.pbachallenge.ui.navcontent.TournamentVenueDownload;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;

// REFACTOR: there are lots of hard-coded strings throughout this file

public class TournamentList extends MainNavMenu {
    private Circuit circuit;
    /**
     * Created on first need and reused for every later selection.
     */
    private TournamentInfo info;
    /**
     * Created on first need, then reconfigured per tournament; it is deactivated before another
     * row is shown and when the menu hides or disappears.
     */
    private TournamentVenueDownload downloadPrompt;
    /**
     * Circuit index of the row last shown; -1 means none, and refreshTournamentInfoDisplay then
     * does nothing.
     */
    private int lastSelectedTournament = -1;
    /**
     * Returned by getVisibleRow: the current tournament's index, the initially selected
     * tournament's index, or -1 after the menu disappears.
     */
    private int visibleTournament;
    private FocusLayer myLayer;

    protected TournamentList(Circuit aCircuit, Tournament initiallySelectedTournament, MenuView view) {
        super(aCircuit.getName(), view);
        circuit = aCircuit;

        // Captured here so that later focus lookups for "menuItem" leaves use this menu's layer
        // rather than whatever layer is current at that time.
        myLayer = FocusManager.getSharedManager().getCurrentLayer();

        int count = circuit.getTournamentCount();

        setScrolls(true);

        for (int i = 0; i < count; i++) {
            Tournament tournament = circuit.getTournament(i);
            StarState state = tournament.getStarState(view.saveGame);
            Location location = Location.getLocation(tournament.getVenue());
            MainNavRowItem item = null;
            // A plain row is used only when neither the tournament nor its venue location has a
            // banner; otherwise the tournament's banner wins over the location's.
            if (tournament.getBannerImage() == null && location.getBannerImageName() == null) {
                item = new MainNavRowItem(tournament.getShortName(), tournament.getSubtitle(), state.getImageName(),
                        "showTournament");
            } else {
                String bannerImageName;
                if (tournament.getBannerImage() == null) {
                    bannerImageName = location.getBannerImageName();
                } else {
                    bannerImageName = tournament.getBannerImage();
                }

                TournamentNavRowItem tentry = new TournamentNavRowItem(tournament.getShortName(),
                        tournament.getSubtitle(), state.getImageName(), "showTournament");

                item = tentry;

                tentry.setBackgroundImage(bannerImageName);
            }
            item.setIsNew(tournament.isUnplayed(view.saveGame));
            // The tag is the circuit index, which showTournament reads back, so row order must
            // match circuit order.
            item.tag = i;
            item.setSelectable(true);

            addItem(item);
        }

        // The index of the save game's current tournament, or -1; an explicit initial selection
        // then overrides it.
        visibleTournament = refreshTournamentListDisplay();
        if (initiallySelectedTournament != null) {
            visibleTournament = circuit.getIndexOfTournament(initiallySelectedTournament);
        }
    }

    private void showTournament(MainNavRowItem item) {
        // A prompt left over from the previous selection is deactivated before the new tournament
        // is shown.
        if (downloadPrompt != null) {
            downloadPrompt.deactivate();
        }

        lastSelectedTournament = item.tag;
        refreshTournamentInfoDisplay(true);
    }

    public void redisplayTournament() {
        MainNavRowItem item = getItem(lastSelectedTournament);
        showTournament(item);
    }

    public void menuWillDisappear() {
        if (downloadPrompt != null) {
            downloadPrompt.deactivate();
        }
        // Resetting to -1 means that menuWillAppear shows no slideout until a row is picked again.
        lastSelectedTournament = -1;
        visibleTournament = -1;
    }

    private void refreshTournamentInfoDisplay(boolean reshowSlideout) {
        if (lastSelectedTournament != -1) {
            Tournament tournament = circuit.getTournament(lastSelectedTournament);
            Location location = Location.getLocation(tournament.getVenue());
            String buttonName = null;
            // Captured before the slideout changes, so that the code below can tell whether focus
            // was on either slideout button.
            String oldFocus = null;
            if (MainApplication.getMainApplication().hasFocusNavigation()) {
                FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
                if (layer.getFocus() != null) {
                    oldFocus = layer.getFocus().getIdentifier();
                }
            }

            // Loadable venues get the info panel and "buttonEnter"; the rest get the download
            // prompt and "button_downloadfree".
            if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
                if (info == null) {
                    info = new TournamentInfo(view);
                }
                info.setTournament(view.getAnimation(), tournament);
                // menuWillReappear passes false, which updates the content without showing the
                // slideout again.
                if (reshowSlideout) {
                    showSlideoutContent("slideout_tourneyInfo", info.getDelegate());
                }
                buttonName = "buttonEnter";
            } else {
                if (downloadPrompt == null) {
                    downloadPrompt = new TournamentVenueDownload(view.saveGame, view.getAnimation(), tournament, this);
                } else {
                    downloadPrompt.reconfigure(tournament);
                }
                if (reshowSlideout) {
                    showSlideoutContent("slideout_downloadVenue", downloadPrompt.getDelegate());
                }

                buttonName = "button_downloadfree";
            }

            if (MainApplication.getMainApplication().hasFocusNavigation()) {
                // Confirm and right from this row's leaf now lead to whichever button is present,
                // replacing the "buttonEnter" default set in createMenuFocusItem.
                FocusableItem focusableItem = myLayer.getFocusItem("menuItem" + lastSelectedTournament);
                if (focusableItem instanceof FocusLeaf) {
                    FocusLeaf leaf = (FocusLeaf) focusableItem;
                    leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, buttonName);
                    leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, buttonName);
                }

                // Example: focus is on "buttonEnter" and the newly picked venue cannot be loaded,
                // so buttonName is "button_downloadfree". Focus is cleared now and set to the new
                // button after a delay of 0.1, on the layer that is current at that moment.
                if ("button_downloadfree".equals(oldFocus) || "buttonEnter".equals(oldFocus)) {
                    if (!oldFocus.equals(buttonName)) {
                        myLayer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
                        final String s = buttonName;
                        Director.runOnMainThread(new Runnable() {
                            public void run() {
                                FocusManager.getSharedManager().getCurrentLayer().setFocus(s, FocusDisplayer.NavigationType.PROGRAMMATIC);
                            }
                        }, 0.1f);
                        
                    }
                }
            }
        }
    }

    /**
     * Rows are refreshed in case the save game changed; the return value is ignored, so
     * visibleTournament keeps its value.
     */
    public void menuWillReappear() {
        refreshTournamentListDisplay();
        refreshTournamentInfoDisplay(false);
        super.menuWillReappear();
    }

    public void menuWillHide() {
        super.menuWillHide();
        if (downloadPrompt != null) {
            downloadPrompt.deactivate();
        }
    }

    public void menuWillAppear() {
        refreshTournamentListDisplay();
        // The slideout is re-shown only if a selection survived since the menu last disappeared.
        if (lastSelectedTournament != -1) {
            showTournament(getItem(lastSelectedTournament));
        }
    }

    /**
     * Matches the current tournament by identity. Example: if the current tournament is at index
     * 2, row 2 pulses and 2 is returned. Locked tournaments get disabled rows.
     */
    private int refreshTournamentListDisplay() {
        int currentTournamentIndex = -1;
        int count = circuit.getTournamentCount();
        Tournament currentTournament = view.saveGame.gameStates.getCurrentTournament();
        for (int i = 0; i < count; i++) {
            Tournament tournament = circuit.getTournament(i);

            StarState state = tournament.getStarState(view.saveGame);

            MainNavRowItem item = getItem(i);
            item.setIsNew(tournament.isUnplayed(view.saveGame));
            item.setImageName(state.getImageName());
            item.setEnabled(state != StarState.LOCKED);
            boolean isCurrent = tournament == currentTournament;
            item.setPulsing(isCurrent);
            if (isCurrent) {
                currentTournamentIndex = i;
            }
        }
        return currentTournamentIndex;
    }

    public int getVisibleRow() {
        return visibleTournament;
    }


    /**
     * Clears the main menu back to its root and pushes the circuit list followed by this list,
     * with the given tournament preselected.
     */
    public static void openToTournament(SaveGame saveGame, Tournament tournament) {
        MainMenuView view = saveGame.gameScene.getMainMenu();
        view.popToRoot();
        Circuit circuit = Circuit.getCircuitContainingTournament(tournament);
        view.pushMenus(false, new CircuitList(view, circuit), new TournamentList(circuit, tournament, view));
    }

    @Override
    public FocusableItem createMenuFocusItem(int itemIndex, AnimationButton button, FocusableItem previously) {
        // The cast needs the superclass to return a ButtonFocusLeaf; the "buttonEnter" targets set
        // here are retargeted by refreshTournamentInfoDisplay when a download prompt is shown.
        ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(itemIndex, button, previously);
        leaf.setClickOnFocus(true);
        leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, "buttonEnter");
        leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "buttonEnter");
        return leaf;
    }
}
