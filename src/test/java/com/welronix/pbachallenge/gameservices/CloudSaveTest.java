package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OtherDevice;
import com.welronix.pbachallenge.scene.ConflictScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Date;

/**
 * With cloud saving turned on, leaving the program saves to the cloud snapshot and coming
 * back opens it again. The save left beside it on this device, and a snapshot that another device
 * saved since this one opened it, each come back as a conflict whose choice is kept: here the
 * other device's version, without the daily spin's prize won meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class CloudSaveTest
{
	private MultiplayerSteps steps;

	private boolean conflictShown() throws Exception
	{
		return steps.program.onDirector(() -> Director.getCurrentScene() instanceof ConflictScene);
	}

	private int wealth() throws Exception
	{
		return steps.program.onDirector(() ->
		{
			SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			return saveGame.currency.basic.getBalance() + saveGame.currency.premium.getBalance();
		});
	}

	/** Leaves the program and comes back; returns the program's files in between. */
	private String away() throws Exception
	{
		steps.program.background();
		String files = String.join("\n", steps.program.files());
		steps.program.foreground();
		steps.program.pass(3);
		return files;
	}

	@Test
	public void conflictChoiceIsKept() throws Exception
	{
		steps = new MultiplayerSteps();
		try
		{
			steps.tap("Settings", 2);
			steps.tap("Cloud Save", 1);
			steps.tap("#cloudSaveSwitch", 2);
			String files = away();
			assertTrue(files, files.contains("snapshots/Main.data"));
			// the save on this device beside the snapshot: kept either way, it then goes
			assertTrue(steps.screen(), conflictShown());
			// the cards show each save's date (today) and its play time
			String cards = steps.screen();
			assertTrue(cards, cards.contains("#date \"" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())));
			assertFalse(cards, cards.contains("#play_time \"0 s\""));
			steps.tap("#KeepButton", 3);
			files = away();
			assertFalse(steps.screen(), conflictShown());
			assertFalse(files, files.contains("localSave"));

			OtherDevice.save(steps.program, "Main");
			int before = wealth();
			steps.tap("Back", 2);
			steps.tap("Daily Spin", 2);
			steps.program.swipe(560, 300, 720, 420, 0.3);
			steps.program.pass(12);
			assertTrue(steps.screen(), wealth() > before);
			files = away();
			assertTrue(files, files.contains("snapshots/Main.conflict.data"));
			String screen = steps.screen();
			assertTrue(screen, conflictShown());
			steps.tap("#KeepButton", 3); // the other device's version (the second card)
			screen = steps.screen();
			assertFalse(screen, conflictShown());
			assertEquals(screen, before, wealth());
			files = away();
			assertFalse(files, files.contains("conflict"));
			assertFalse(steps.screen(), conflictShown());
			assertEquals(before, wealth());
		}
		finally
		{
			steps.program.stop();
		}
	}

	/** A pending upload overtaken by newer local data and by another device's save stops counting as uploading. */
	@Test
	public void supersededPendingUploadIsDropped() throws Exception
	{
		Store.setContext(RuntimeEnvironment.getApplication());
		Store.writeData("pending1".getBytes(), "cloud_t_pending", Store.getDefaultStoreLocation(), true);
		Store.writeData("newer123".getBytes(), "cloud_t_unsubmitted", Store.getDefaultStoreLocation(), true);
		AppStateClientWrapper.setAppStateClientWrapper(new AppStateClientWrapper()
		{
			public void loadState(OnStateLoadedListener listener, int key) { listener.onStateLoaded(STATUS_OK, key, "server12".getBytes()); }
			public void updateStateImmediate(OnStateLoadedListener listener, int key, byte[] data) {}
			public void resolveState(OnStateLoadedListener listener, int key, String version, byte[] data) {}
		});
		CloudSaveFileTracker tracker = new CloudSaveFileTracker("t", 9, (versions, key) -> {});
		assertTrue(tracker.checkIfCurrentFileIsUploading());
		tracker.checkForNewData();
		for (int i = 0; i < 50 && tracker.checkIfCurrentFileIsUploading(); i++)
			Thread.sleep(100);
		assertFalse(tracker.checkIfCurrentFileIsUploading());
	}
}
