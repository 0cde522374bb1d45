/*
 * Leaves the intro game for the main menu and unlocks Career 3 directly on the director. It then
 * opens Tournament 18, whose venue "Harbor Lanes" has to be downloaded. After Download it waits
 * for the panel to show the venue and for the downloading dialog to close, enters, forfeits the
 * intro game and starts play. It checks that the game's alley uses the registered harbor_lanes
 * Location. It also checks that the texture named in that location's info resolves to a local file
 * in RemotePackageManager.
 */
package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.system.RemotePackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tournament whose venue comes in a package offers the download, takes it from the server stand-in, and then
 * plays at that venue, its lane read from the package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class VenueDownloadTest
{
	@Test
	public void venueDownloadedFromTheStandInThenPlayedThere() throws Exception
	{
		CircuitsProgram circuits = new CircuitsProgram();
		try
		{
			circuits.tap("#button_pause");
			circuits.tap("Main Menu");
			circuits.program.onDirector(() ->
			{
				// Unlocked directly, so no tickets are spent to reach the tournament.
				Circuit.getCircuitByName("Career 3").unlock(circuits.saveGame);
				return null;
			});
			circuits.tap("Play");
			circuits.tap("Career 3");
			circuits.tap("Tournament 18");
			circuits.assertShows("#venuename \"Harbor Lanes\"");
			circuits.tap("Download");
			// Each wait polls every half second for up to 10 seconds.
			circuits.waitFor("#tourneyLocation \"Harbor Lanes\"", 10);
			circuits.waitGone("VenueDownloadingDialog", 10); // "Complete", then it closes (the download takes real time)
			circuits.tap("#buttonEnter");
			circuits.tap("OK"); // forfeit the intro game
			circuits.program.pass(1);
			circuits.tap("#button_blue_R");
			circuits.tap("OK"); // the energy tutorial
			circuits.waitFor("#button_pause", 10);
			Location location = Location.getLocation("harbor_lanes");
			// assertSame checks identity: the alley holds the same Location object that
			// getLocation returns.
			assertSame(location, circuits.program.onDirector(() -> circuits.saveGame.gameScene.getAlley().getAlleyLocation()));
			// A non-null local file means the package resource was fetched and stored.
			assertNotNull(RemotePackageManager.getSharedManager().localFileForRemotePackageResource(location.getInfo().getString("texture")));
		}
		finally
		{
			circuits.program.stop();
		}
	}
}
