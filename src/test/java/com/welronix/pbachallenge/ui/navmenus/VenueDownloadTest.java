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
		CircuitsProgram p = new CircuitsProgram();
		try
		{
			p.tap("#button_pause");
			p.tap("Main Menu");
			p.program.onDirector(() ->
			{
				Circuit.getCircuitByName("Career 3").unlock(p.saveGame);
				return null;
			});
			p.tap("Play");
			p.tap("Career 3");
			p.tap("Tournament 18");
			p.assertShows("#venuename \"Harbor Lanes\"");
			p.tap("Download");
			p.waitFor("#tourneyLocation \"Harbor Lanes\"", 10);
			p.waitGone("VenueDownloadingDialog", 10); // "Complete", then it closes (the download takes real time)
			p.tap("#buttonEnter");
			p.tap("OK"); // forfeit the intro game
			p.program.pass(1);
			p.tap("#button_blue_R");
			p.tap("OK"); // the energy tutorial
			p.waitFor("#button_pause", 10);
			Location location = Location.getLocation("harbor_lanes");
			assertSame(location, p.program.onDirector(() -> p.saveGame.gameScene.getAlley().getAlleyLocation()));
			assertNotNull(RemotePackageManager.getSharedManager().localFileForRemotePackageResource(location.getInfo().getString("texture")));
		}
		finally
		{
			p.program.stop();
		}
	}
}
