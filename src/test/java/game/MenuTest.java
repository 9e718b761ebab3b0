/*
 * Each test builds on the state the one before it left, because JUnit runs them here in name order
 * against one game started once. The game goes from the intro to the menu, the settings change to
 * 800x600, low graphics and music off, music comes back on, and then the game quits. Every call on
 * Nifty screens, the menu or the level goes through GameHarness.run, so it happens on the game
 * thread between frames, while key presses reach the window through xdotool.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lessvoid.nifty.controls.Button;
import de.lessvoid.nifty.controls.TextField;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start-up, intro, main menu, settings and quit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * One Menu is shared by all tests, and each of its buttonAction calls here is made inside
	 * GameHarness.run.
	 */
	private static final Menu menu = new Menu();

	@BeforeClass
	public static void startGame() throws Exception {
		// GameHarness.start points the saves at a new empty temp folder before loading the config,
		// so the settings checked in a_ are the defaults.
		GameHarness.start();
	}

	@Test
	public void a_startUpUsesDefaultSettingsAndShowsTheIntro() throws Exception {
		assertEquals(1024, Main.DISPLAY_WIDTH);
		assertEquals("medium", Main.graphics);
		assertTrue(Main.music && Main.soundEffects);
		// The save folder started empty, so this file must have been written during start-up.
		assertTrue(new File(SaveLoad.saveDir + "config.properties").exists());
		assertEquals(1024, GameHarness.app.getWidth());
		assertEquals("intro", GameHarness.run(() -> Main.nifty.getCurrentScreen().getScreenId()));
		assertEquals(0, Main.screenNum);
	}

	@Test
	public void b_enterSkipsTheIntroToTheMenu() throws Exception {
		// xdotool holds Return on the focused window for 3 frames, and key then waits 2 more
		// frames after the release.
		GameHarness.key("Return", 3);
		GameHarness.waitFor(() -> Main.nifty.getCurrentScreen().getScreenId().equals("menu"), 5000);
		assertEquals(1, Main.screenNum);
	}

	@Test
	public void c_menuDriftsAndPlaysItsMusic() throws Exception {
		GameHarness.frames(10);
		float ship = GameHarness.run(() -> {
			// A 100 ms delta is passed straight to Menu.update on the game thread, so the rotation
			// read next includes that extra step.
			Menu.update(GameHarness.app, 100);
			return Menu.shipImage.getRotation();
		});
		assertEquals(45, ship, 0.01);
		// The song starts in the background, so this polls for up to 5 s.
		GameHarness.waitFor(() -> Menu.musicPlayer.mp3 != null && Menu.musicPlayer.mp3.isPlaying(), 5000);
	}

	@Test
	public void d_settingsTogglesCycleAndApplyOnClose() throws Exception {
		GameHarness.run(() -> {
			menu.buttonAction("settings");
			Button fullscreen = Menu.settingsPopup.findNiftyControl("fullscreenButton", Button.class);
			assertEquals("Disabled", fullscreen.getText());
			menu.buttonAction("vSync");
			assertEquals("Disabled", Menu.settingsPopup.findNiftyControl("vsyncButton", Button.class).getText());
			// Graphics starts at "medium" (checked in a_), and two presses step it to "low".
			menu.buttonAction("graphics");
			menu.buttonAction("graphics");
			assertEquals("low", Menu.settingsPopup.findNiftyControl("graphicsButton", Button.class).getText());
			menu.buttonAction("music");
			Menu.settingsPopup.findNiftyControl("screenSizeField", TextField.class).setText("800x600");
			menu.buttonAction("closeSettings");
		});
		// The new size and mode are applied on the game thread, so the test waits a few frames
		// before reading them.
		GameHarness.frames(5);
		assertEquals(800, Main.DISPLAY_WIDTH);
		assertEquals(600, GameHarness.app.getHeight());
		assertFalse(Main.vSync);
		assertEquals("low", Main.graphics);
		assertFalse(Main.music);

		// read back as the next start does
		Main.DISPLAY_WIDTH = 0;
		Main.graphics = null;
		SaveLoad.loadConfig();
		assertEquals(800, Main.DISPLAY_WIDTH);
		assertEquals("low", Main.graphics);
	}

	@Test
	public void e_settingsIgnoreAResolutionThatIsNotWxH() throws Exception {
		// These inputs are text without an x, an empty string, and a width with no height; the
		// width must stay at the 800 set in d_.
		for (String text : new String[] {"abc", "", "800x"}) {
			GameHarness.run(() -> {
				menu.buttonAction("settings");
				Menu.settingsPopup.findNiftyControl("screenSizeField", TextField.class).setText(text);
				menu.buttonAction("closeSettings");
			});
			GameHarness.frames(5);
			assertEquals(800, Main.DISPLAY_WIDTH);
		}

		// full screen in a mode the monitor lacks (the virtual one has only its own size) is neither applied nor saved
		GameHarness.run(() -> {
			// The first press turns full screen on, and closing the popup tries to apply it.
			menu.buttonAction("settings");
			menu.buttonAction("fullScreen");
			menu.buttonAction("closeSettings");
		});
		GameHarness.frames(5);
		assertFalse(Main.error);
		SaveLoad.loadConfig();
		assertFalse(Main.fullscreen);
		GameHarness.run(() -> {
			// A second press turns the toggle off again, so the later tests keep full screen off.
			menu.buttonAction("settings");
			menu.buttonAction("fullScreen");
			menu.buttonAction("closeSettings");
		});
	}

	@Test
	public void f_musicSwitchedOnAgainStartsTheMenuMusic() throws Exception {
		// music was off at the start of the menu only in the settings; switching on must not fail
		Menu.musicPlayer.mp3 = null;
		GameHarness.run(() -> {
			menu.buttonAction("settings");
			menu.buttonAction("music");
			menu.buttonAction("closeSettings");
		});
		assertTrue(Main.music);
		GameHarness.waitFor(() -> Menu.musicPlayer.mp3 != null && Menu.musicPlayer.mp3.isPlaying(), 5000);
	}

	@Test
	public void z_quitEndsTheProgram() throws Exception {
		assertNotNull(GameHarness.app);
		// Quit is pressed while a song is playing, which is the case the musicAtShutdown check
		// covers.
		GameHarness.waitFor(() -> Menu.musicPlayer.mp3.isPlaying(), 5000);
		GameHarness.run(() -> menu.buttonAction("quit"));
		// The harness set setForceExit(false), so quitting ends only the game thread, not the test
		// JVM.
		GameHarness.waitFor(() -> !GameHarness.game.isAlive(), 5000);
		// no song goes on into OpenAL once the game has shut it down
		assertFalse(GameHarness.musicAtShutdown);
	}
}
