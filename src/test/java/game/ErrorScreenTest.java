package game;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

// A fatal error stops the game on the error screen, and Esc ends it
public class ErrorScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Test
	public void missingLevelMapShowsTheErrorScreenAndEscapeExits() throws Exception {
		// a saved campaign whose level has no map, continued from the menu
		Files.write(Paths.get(SaveLoad.saveDir, "game0.properties"), "map=nowhere\ncredits=0\nhealth=100\nshield=100\nrounds1=100\nrounds2=25\nitems=\n".getBytes());
		Main.screenNum = 1;
		GameHarness.waitFor(() -> Main.nifty.getCurrentScreen().getScreenId().equals("menu"), 5000);
		GameHarness.run(() -> {
			new Menu().buttonAction("campaign");
			new Menu().buttonAction("continueCampaign");
		});
		GameHarness.waitFor(() -> Main.error, 10000);
		GameHarness.frames(5);
		assertTrue(Main.errorText, Main.errorText.startsWith("Error reading bin/maps/nowhere/level.txt"));
		// Escape stays held until the game has ended, and is released afterwards.
		GameHarness.xdotool("keydown", "Escape");
		GameHarness.waitFor(() -> !GameHarness.game.isAlive(), 5000);
		GameHarness.xdotool("keyup", "Escape");
	}
}
