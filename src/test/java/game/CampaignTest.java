/*
 * Plays one campaign through the running game. MethodSorters.NAME_ASCENDING runs the tests a_ to
 * g_ in that order, and each depends on what the one before left: the current level, the store
 * purchases and the save in slot 0. Actions on the game go through GameHarness.run, key presses
 * through GameHarness.key, and each step waits on a condition with a timeout before it asserts.
 * The last test closes the window, so it has to run last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.elements.render.TextRenderer;

import entities.StoreItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A campaign from the menu, the store, the next level, the HUD, the music and closing the window
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

	/**
	 * The game is started once for every test in the class; setting screenNum to 1 sends it to the
	 * menu.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		Main.screenNum = 1;
		GameHarness.waitFor(() -> Main.nifty.getCurrentScreen().getScreenId().equals("menu"), 5000);
	}

	/**
	 * Reads the text last set on a hud element through its TextRenderer.
	 */
	static String hudText(String id) throws Exception {
		return GameHarness.run(() -> Main.nifty.getScreen("hud").findElementById(id).getRenderer(TextRenderer.class).getOriginalText());
	}

	@Test
	public void a_continueWithNoSaveStartsLevelStart() throws Exception {
		GameHarness.run(() -> {
			new Menu().buttonAction("campaign");
			new Menu().buttonAction("continueCampaign");
		});
		GameHarness.waitFor(() -> Main.level != null && Main.started, 10000);
		assertEquals("start", Main.level.mapName);
	}

	@Test
	public void b_newCampaignLoadsLevelStartFromItsData() throws Exception {
		// The expected values match the shipped start map: spawn x 600, two planets, three bots,
		// three pickups and a store station first.
		Level level = GameHarness.newCampaign();
		assertEquals("start", level.mapName);
		assertEquals("hud", Main.nifty.getCurrentScreen().getScreenId());
		assertEquals("Sector 1 - First Contact", level.title);
		assertEquals("outpost", level.next);
		assertEquals(600, level.player.pos[0], 0.5);
		assertEquals(level.spawnY, level.player.pos[1], 0.5);
		assertEquals(2, level.planetList.size());
		assertEquals(3, level.botList.size());
		assertEquals(3, level.pickupList.size());
		assertEquals("store", level.interactiveList.get(0).action);
		assertFalse(level.paused);
	}

	@Test
	public void c_hudReadOutsFollowThePlayer() throws Exception {
		GameHarness.run(() -> {
			Main.level.player.health = 77;
			Main.level.player.credits = 321;
		});
		// Waiting a few frames lets the hud's per-frame update write the new values.
		GameHarness.frames(3);
		assertEquals("Health: 77", hudText("healthText"));
		assertEquals("Credits: 321", hudText("creditsText"));
		assertEquals("Ion Cannon", hudText("weaponText"));
		assertEquals("Rounds: 100", hudText("roundsText"));
	}

	@Test
	public void d_storeSellsWhatIsAffordableAndUnlocksWhatRequiresIt() throws Exception {
		GameHarness.run(() -> {
			// Moves the ship to the store station and empties its credits, so the first buy must
			// fail.
			Main.level.player.setPos(1000, 850, false);
			Main.level.player.credits = 0;
		});
		GameHarness.key("e", 3);
		GameHarness.waitFor(() -> Main.level.shopMenu, 5000);
		String items = GameHarness.run(() -> HudOverlay.storeListBox.getItems().stream().map(item -> item.name).collect(Collectors.joining(",")));
		assertEquals("Ion Cannon Mk II,Thrusters,Shield Cell,Hull Plating,Ion Rounds", items);

		// too few credits buys nothing
		GameHarness.run(() -> HudOverlay.buttonAction("buy"));
		// The failed buy leaves the weapon at strength 10 and all five items listed.
		assertEquals(10, Main.level.player.weapon1.strength);
		assertEquals(5, (int) GameHarness.run(() -> HudOverlay.storeListBox.itemCount()));

		GameHarness.run(() -> {
			// With 150 credits the focused Ion Cannon Mk II sells: strength goes from 10 to 20 and
			// credits from 150 to 50, so it costs 100, and it leaves the list because it was
			// purchased.
			Main.level.player.credits = 150;
			HudOverlay.buttonAction("buy");
		});
		assertEquals(20, Main.level.player.weapon1.strength);
		assertEquals(50, Main.level.player.credits);
		assertEquals(4, (int) GameHarness.run(() -> HudOverlay.storeListBox.itemCount()));

		// the exact price buys, and rounds stay for sale
		GameHarness.run(() -> {
			// After that removal, index 3 is Ion Rounds. 50 credits buy it exactly, so credits
			// drop to 0 and rounds rise from 100 to 150, and the item stays listed, leaving four.
			HudOverlay.storeListBox.selectItemByIndex(3);
			HudOverlay.buttonAction("buy");
		});
		assertEquals(0, Main.level.player.credits);
		assertEquals(150, Main.level.player.weapon1.roundsLeft);
		assertEquals(4, (int) GameHarness.run(() -> HudOverlay.storeListBox.itemCount()));

		GameHarness.run(() -> HudOverlay.buttonAction("closeStore"));
		assertFalse(Main.level.paused);
		Thread.sleep(600); // the station's cooldown
		GameHarness.key("e", 3);
		GameHarness.waitFor(() -> Main.level.shopMenu, 5000);
		StoreItem first = GameHarness.run(() -> HudOverlay.storeListBox.getItems().get(0));
		// Reopening the store shows Ion Cannon Mk III first, unlocked by the Mk II bought above.
		assertEquals("Ion Cannon Mk III", first.name);
		Thread.sleep(1000); // Esc waits out the last key's cooldown
		GameHarness.key("Escape", 3);
		GameHarness.waitFor(() -> !Main.level.shopMenu && !Main.level.paused, 5000);
	}

	@Test
	public void e_jumpPointLeadsToTheNextLevelAndSavesTheProgress() throws Exception {
		// Held to tell the old level from the one the jump point creates.
		Level start = Main.level;
		Thread.sleep(600); // the station's cooldown
		GameHarness.run(() -> {
			// Moves the ship to the jump point, with 99 credits to check that they carry over.
			start.player.setPos(4500, 3300, false);
			start.player.credits = 99;
		});
		GameHarness.key("e", 3);
		GameHarness.waitFor(() -> start.end, 5000);
		assertEquals("Ready?", GameHarness.run(() -> HudOverlay.infoPopup.findElementById("infoPanelTitleText").getRenderer(TextRenderer.class).getOriginalText()));
		assertEquals(start.win, GameHarness.run(() -> HudOverlay.infoPopup.findElementById("infoPanelSummaryText").getRenderer(TextRenderer.class).getOriginalText()));

		// With level.end set, health above 0 and next "outpost", continue saves slot 0 and builds
		// the next level.
		GameHarness.run(() -> HudOverlay.buttonAction("continue"));
		GameHarness.waitFor(() -> Main.level != start && Main.started, 10000);
		assertEquals("outpost", Main.level.mapName);
		assertEquals(99, Main.level.player.credits);
		// outpost is the last map, so its next is empty.
		assertEquals("", Main.level.next);
		assertTrue(new String(Files.readAllBytes(Paths.get(SaveLoad.saveDir, "game0.properties"))).contains("map=outpost"));
	}

	@Test
	public void f_continueResumesTheSavedLevel() throws Exception {
		GameHarness.run(() -> HudOverlay.buttonAction("continue")); // the briefing
		// Returning to the menu and continuing loads the map saved in slot 0, outpost.
		GameHarness.run(() -> {
			Main.screenNum = 1;
			new Menu().buttonAction("campaign");
			new Menu().buttonAction("continueCampaign");
		});
		GameHarness.waitFor(() -> Main.level != null && Main.level.mapName.equals("outpost") && Main.started, 10000);
		GameHarness.frames(3);
		assertEquals(99, Main.level.player.credits);
		// the bought cannon is restored whatever the credits, the bought rounds are only the saved ones
		assertEquals(20, Main.level.player.weapon1.strength);
		assertEquals(150, Main.level.player.weapon1.roundsLeft);
	}

	@Test
	public void g_musicPlaysThePlayersFilesAndShowsTheSong() throws Exception {
		Path dir = Paths.get("playermusic");
		// made records whether this test created the folder, so it only removes a folder it
		// created itself.
		boolean made = dir.toFile().mkdir();
		Path song = dir.resolve("Test Flight Song.mp3");
		// The shipped theme is copied in as a player's song; the hud is expected to show its file
		// name without the extension.
		Files.copy(Paths.get("bin/sounds/music/theme.mp3"), song);
		try {
			Level level = GameHarness.newCampaign();
			GameHarness.waitFor(() -> level.musicPlayer.mp3 != null && level.musicPlayer.mp3.isPlaying(), 5000);
			GameHarness.frames(3);
			String shown = GameHarness.run(() -> Main.nifty.getScreen("hud").findNiftyControl("currentSongText", TextField.class).getRealText());
			assertEquals("Test Flight Song", shown);
			// Shift_R skips the song; the skip flag goes back to false once the next song is
			// chosen.
			GameHarness.key("Shift_R", 3);
			GameHarness.waitFor(() -> !level.musicPlayer.skip, 5000);
			assertNotNull(level.musicPlayer.mp3);
			// closing the window ends the song before Slick shuts OpenAL down, as quit does
			GameHarness.waitFor(() -> level.musicPlayer.mp3.isPlaying(), 5000);
			GameHarness.closeWindow();
			GameHarness.waitFor(() -> !GameHarness.game.isAlive(), 5000);
			// Checks that music was no longer playing when the game shut down.
			assertFalse(GameHarness.musicAtShutdown);
		} finally {
			Files.delete(song);
			if (made)
				new File("playermusic").delete();
		}
	}
}
