/*
 * Tests flight and combat, each on a fresh campaign level. The @Before step starts a new campaign,
 * turns the console off and empties the bots and planets, so each test adds only what it checks.
 * Keys go through GameHarness.key or raw xdotool events, state is set through GameHarness.run, and
 * the assertions read the player, the level and the hud's text. No test depends on another or on
 * their order.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.lessvoid.nifty.elements.render.ImageRenderer;
import de.lessvoid.nifty.elements.render.TextRenderer;

import entities.Bot;
import entities.Bullet;
import entities.Pickup;
import entities.Planet;
import entities.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Flying, fighting, the shield, pickups, damage and death, pause and the console
public class FlightTest {

	private Level level;
	private Player player;

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		Main.screenNum = 1;
	}

	@Before
	public void newLevel() throws Exception {
		level = GameHarness.newCampaign();
		player = level.player;
		// Off so key presses fly the ship instead of typing into the console.
		Extras.consoleEnabled = false;
		GameHarness.run(() -> {
			level.botList.clear(); // no one shoots unless a test asks
			level.planetList.clear();
		});
	}

	private static String hudText(String id) throws Exception {
		return GameHarness.run(() -> Main.nifty.getScreen("hud").findElementById(id).getRenderer(TextRenderer.class).getOriginalText());
	}

	@Test
	public void keysFlyTheShipAndTheCameraFollows() throws Exception {
		// transX falls as the ship moves right, which shows the camera keeping up.
		int cameraX = level.camera.transX;
		GameHarness.key("w", 30);
		assertTrue(player.speed > 0);
		assertTrue(player.pos[0] > 600);
		assertTrue(level.camera.transX < cameraX);
		// b brakes the ship to a full stop.
		GameHarness.key("b", 3);
		assertEquals(0, player.speed, 0);

		float rotation = player.fakeRotation;
		GameHarness.key("d", 10);
		assertTrue(player.fakeRotation > rotation);

		float y = player.pos[1];
		GameHarness.key("Left", 20);
		assertNotEquals(y, player.pos[1], 1);

		// Holding Shift_L raises the limit to FTL speed and the hud says so; releasing it restores
		// the sublight limit.
		GameHarness.xdotool("keydown", "Shift_L");
		GameHarness.frames(5);
		assertEquals(player.ftlSpeedLimit, player.speedLimit);
		assertEquals("FTL Speed", hudText("speedText"));
		GameHarness.xdotool("keyup", "Shift_L");
		GameHarness.frames(5);
		assertEquals(player.sublightSpeedLimit, player.speedLimit);
	}

	@Test
	public void mapEdgesHoldTheShip() throws Exception {
		GameHarness.run(() -> {
			// Starts 20 px from the left edge, heading 180 at speed 50; after 30 frames x must
			// still be above 0.
			player.setPos(20, 600, false);
			player.rotation = 180;
			player.speed = 50;
		});
		GameHarness.frames(30);
		assertTrue(player.pos[0] > 0);
	}

	@Test
	public void planetsPullAndABlackHoleDrainsShieldThenHealth() throws Exception {
		GameHarness.run(() -> {
			// A planet of size 300 and gravity 4000, placed 300 px to the right of the ship.
			level.planetList.add(new Planet(1600, 600, null, (short) 300, (short) 4000, false));
			player.setPos(1300, 600, false);
		});
		GameHarness.frames(10);
		// the pull falls with the square of the distance: 20 * 4000 / 300² is under 1 px a frame
		assertTrue(player.pos[0] > 1300 && player.pos[0] < 1330);

		GameHarness.run(() -> {
			level.planetList.clear();
			// A black hole 200 px away: shield 10 drains first, and only then does health drop
			// below 100, leaving the shield disabled.
			level.planetList.add(new Planet(1600, 600, null, (short) 250, (short) 60, true));
			player.setPos(1400, 600, false);
			player.shieldStrength = 10;
		});
		GameHarness.waitFor(() -> player.health < 100, 10000);
		assertTrue(player.shieldStrength <= 0);
		assertFalse(player.shieldEnabled);
	}

	@Test
	public void weaponsFireWithinTheirHeatAndRounds() throws Exception {
		// The number keys switch weapons, and the hud's weapon image follows the current one.
		GameHarness.key("2", 3);
		assertSame(player.weapon2, player.currentWeapon);
		assertSame(player.weapon2.image, GameHarness.run(() -> Main.nifty.getScreen("hud").findElementById("weaponImage").getRenderer(ImageRenderer.class).getImage()));
		GameHarness.key("1", 3);
		assertSame(player.weapon1, player.currentWeapon);

		// One shot gives one friendly bullet, takes rounds from 100 to 99 and raises the heat.
		GameHarness.key("space", 3);
		assertEquals(1, level.bulletList.size());
		assertTrue(level.bulletList.get(0).friendly);
		assertEquals(99, player.weapon1.roundsLeft);
		assertTrue(player.weapon1.temp > 0);

		// overheated: misfires until it has cooled to half
		Thread.sleep(250);
		GameHarness.run(() -> {
			level.bulletList.clear();
			// Full heat makes the next press fire nothing and marks the weapon inactive.
			player.weapon1.temp = 100;
		});
		GameHarness.key("space", 3);
		assertEquals(0, level.bulletList.size());
		assertFalse(player.weapon1.active);

		// out of rounds
		Thread.sleep(250);
		GameHarness.run(() -> {
			player.weapon1.temp = 0;
			player.weapon1.active = true;
			// Cool and active, but with no rounds left it still fires nothing.
			player.weapon1.roundsLeft = 0;
		});
		GameHarness.key("space", 3);
		assertEquals(0, level.bulletList.size());
	}

	@Test
	public void shotsDestroyBotsWhichLeaveCreditsAndRespawn() throws Exception {
		Bot bot = GameHarness.run(() -> {
			// The enemy starts 300 px right of the ship at x 600, with health 10, and the player
			// gets health 1000 so it survives the bot's fire.
			Bot enemy = new Bot(900, 600, Bot.standardWidth, Bot.standardHeight, false);
			enemy.id = 1;
			enemy.health = enemy.spawnHealth = 10;
			enemy.respawn = true;
			enemy.sprite = Requisites.loadTexture("bots/ship1.png");
			level.botList.add(enemy);
			player.health = 1000;
			return enemy;
		});
		// it chases and fires at the player
		GameHarness.waitFor(() -> level.bulletList.stream().anyMatch(bullet -> !bullet.friendly), 5000);
		assertTrue(bot.pos[0] < 900);

		GameHarness.run(() -> {
			// Lines the bot up 300 px from the player at the same y, with fakeRotation 0 before
			// the shot.
			bot.setPos(player.pos[0] + 300, player.pos[1], false);
			player.fakeRotation = 0;
		});
		GameHarness.key("space", 3);
		GameHarness.waitFor(() -> bot.exploded, 5000);
		// The destroyed bot leaves a credit pickup worth 80.
		assertTrue(level.pickupList.stream().anyMatch(pickup -> "credit".equals(pickup.type) && pickup.value == 80));
		// With respawn set, the destroyed bot is replaced by a new one at its spawn health of 10.
		GameHarness.waitFor(() -> !level.botList.contains(bot) && !level.botList.isEmpty(), 10000);
		assertEquals(10, level.botList.get(0).health);
	}

	@Test
	public void shieldTakesHitsUntilItFails() throws Exception {
		GameHarness.key("q", 3);
		GameHarness.waitFor(() -> player.shieldUp, 5000);
		GameHarness.run(() -> {
			// Each bullet deals 3: shield 5 drops to 2 and health stays 100; the second bullet
			// takes the shield below 0 and disables it.
			player.shieldStrength = 5;
			level.bulletList.add(new Bullet(level, player, 0, false, (short) 3, Requisites.getTime()));
		});
		GameHarness.waitFor(() -> player.shieldStrength == 2, 5000);
		assertEquals(100, player.health);
		GameHarness.run(() -> level.bulletList.add(new Bullet(level, player, 0, false, (short) 3, Requisites.getTime())));
		GameHarness.waitFor(() -> !player.shieldEnabled, 5000);
		assertFalse(player.shieldUp);
		// below its charge point the shield recharges
		GameHarness.waitFor(() -> player.shieldStrength > 0, 5000);
		// With the shield disabled, even while it recharges, the third bullet hits the hull: 100 -
		// 3 = 97.
		GameHarness.run(() -> level.bulletList.add(new Bullet(level, player, 0, false, (short) 3, Requisites.getTime())));
		GameHarness.waitFor(() -> player.health == 97, 5000);
	}

	@Test
	public void pickupsAddTheirValueAndDisappear() throws Exception {
		GameHarness.run(() -> {
			level.pickupList.clear();
			Pickup pickup = new Pickup();
			// An energy pickup of 30 on the ship raises the shield from 100 to 130 and is removed.
			pickup.setType("energy", (short) 30);
			pickup.setPos(player.pos[0], player.pos[1], true);
			level.pickupList.add(pickup);
		});
		GameHarness.waitFor(() -> level.pickupList.isEmpty(), 5000);
		assertEquals(130, player.shieldStrength);
	}

	@Test
	public void lowHealthSoundsTheAlarmAndDeathShowsTheFailText() throws Exception {
		// Health 20 triggers the critical alarm and the flame emitter, and the hull starts to
		// repair.
		GameHarness.run(() -> player.health = 20);
		GameHarness.waitFor(() -> level.criticalAlertPlayed, 5000);
		GameHarness.waitFor(() -> player.health > 20, 5000); // the hull repairs itself below the low limit
		assertTrue(GameHarness.run(() -> {
			for (int i = 0; i < level.particleSystem.getEmitterCount(); i++)
				if (level.particleSystem.getEmitter(i) == player.flameEmitter)
					return true;
			return false;
		}));

		// Health 0 explodes the ship and shows the fail text; continue then returns to the menu
		// with screenNum 1.
		GameHarness.run(() -> player.health = 0);
		GameHarness.waitFor(() -> level.completeEnd, 5000);
		assertTrue(player.exploded);
		assertEquals(level.fail, GameHarness.run(() -> HudOverlay.infoPopup.findElementById("infoPanelSummaryText").getRenderer(TextRenderer.class).getOriginalText()));
		GameHarness.run(() -> HudOverlay.buttonAction("continue"));
		GameHarness.waitFor(() -> Main.nifty.getCurrentScreen().getScreenId().equals("menu"), 5000);
		assertEquals(1, Main.screenNum);
	}

	@Test
	public void escapePausesAndResumeGoesOn() throws Exception {
		// Waits out the last key's cooldown so Escape is taken.
		Thread.sleep(1000);
		GameHarness.key("Escape", 3);
		assertTrue(level.paused);
		assertTrue(GameHarness.run(() -> Main.nifty.getTopMostPopup() == HudOverlay.pausePopup));
		float x = player.pos[0];
		// Speed set while paused must not move the ship over 10 frames.
		GameHarness.run(() -> player.speed = 50);
		GameHarness.frames(10);
		assertEquals(x, player.pos[0], 0);
		GameHarness.run(() -> HudOverlay.buttonAction("resumePause"));
		assertFalse(level.paused);
	}

	@Test
	public void consoleCommandsDoWhatTheySay() throws Exception {
		// Ctrl+Shift+C opens the console; typing lotsahealth and pressing Return closes it with
		// health 200.
		GameHarness.xdotool("keydown", "Control_L", "keydown", "Shift_L", "keydown", "c");
		GameHarness.waitFor(() -> Extras.consoleEnabled, 5000);
		GameHarness.xdotool("keyup", "c", "keyup", "Shift_L", "keyup", "Control_L");
		GameHarness.xdotool("type", "lotsahealth");
		GameHarness.frames(5);
		GameHarness.key("Return", 3);
		GameHarness.waitFor(() -> !Extras.consoleEnabled, 5000);
		assertEquals(200, player.health);

		GameHarness.run(() -> {
			// Run directly: megastrong gives shield 200, ammocrate rounds 150, friendlybot then
			// bot add a friendly and an enemy bot, noshield disables the shield, and unknown
			// changes nothing.
			Extras.consoleEnabled = true;
			for (String command : new String[] {"megastrong", "ammocrate", "friendlybot", "bot", "noshield", "unknown"})
				Extras.doCommand(command);
		});
		assertEquals(200, player.shieldStrength);
		assertEquals(150, player.currentWeapon.roundsLeft);
		assertEquals(2, level.botList.size());
		assertTrue(level.botList.get(0).friendly);
		assertFalse(level.botList.get(1).friendly);
		assertFalse(player.shieldEnabled);
		GameHarness.run(() -> Extras.doCommand("defensible"));
		assertTrue(player.shieldEnabled);
		assertEquals(100, player.shieldStrength);
		boolean debug = Main.debug;
		GameHarness.run(() -> Extras.doCommand("debug"));
		assertEquals(!debug, Main.debug);
		// Restores the debug flag that the command toggled.
		Main.debug = debug;
		// the console's enemy chases and fires at the player
		GameHarness.waitFor(() -> player.health < 200, 10000);
		Extras.consoleEnabled = false;
	}
}
