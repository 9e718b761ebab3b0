package game;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 20: a fatal error stops the game on the error screen, and Esc ends it
public class ErrorScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Test
	public void missingLevelMapShowsTheErrorScreenAndEscapeExits() throws Exception {
		GameHarness.run(() -> {
			Main.screenNum = 2;
			Main.level = new Level(GameHarness.app, "specify", "nowhere");
		});
		GameHarness.waitFor(() -> Main.error, 10000);
		assertTrue(Main.errorText.contains("nowhere"));
		GameHarness.frames(5);
		GameHarness.xdotool("keydown", "Escape");
		GameHarness.waitFor(() -> !GameHarness.game.isAlive(), 5000);
		GameHarness.xdotool("keyup", "Escape");
	}
}
