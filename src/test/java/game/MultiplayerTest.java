/*
 * These tests drive the game's network code against the stub UDP server, started on 5556 before
 * the game and on 5557 in c_. Tests run in name order and share state. a_ probes addresses, b_
 * connects through the menu to addresses that fail, and c_ joins a level and sends raw packets as
 * other pilots. d_ runs the console client with redirected standard input and output, and e_ feeds
 * records to Translator on the level left by c_.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.elements.render.TextRenderer;

import entities.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import multiplayer.Client;
import multiplayer.GameClient;
import multiplayer.Translator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

// Connecting from the menu to the game server, and the console client
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		startServer(5556);
		GameHarness.start();
		// Setting screenNum to 1 moves the game past the intro to the menu without pressing a key.
		Main.screenNum = 1;
		GameHarness.waitFor(() -> Main.nifty.getCurrentScreen().getScreenId().equals("menu"), 5000);
	}

	private static void startServer(int port) throws Exception {
		// The socket is bound in the constructor, so the port answers probes even before the
		// thread runs; the daemon thread does not keep the JVM alive.
		GameServer server = new GameServer(port); // listens from here on
		Thread thread = new Thread(() -> {
			try {
				server.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void connect(String address) throws Exception {
		GameHarness.run(() -> {
			Menu menu = new Menu();
			menu.buttonAction("multiplayer");
			Menu.multiplayerPopup.findNiftyControl("serverAddressField", TextField.class).setText(address);
			menu.buttonAction("connectServer");
		});
	}

	@Test
	public void a_probeAnswersOnlyWhereAServerListens() throws Exception {
		// The server answers "boo" with the sender's own host and port, and the probe stores that
		// reply in clientAddress.
		assertTrue(GameClient.isReachable("127.0.0.1:5556"));
		assertTrue(GameClient.clientAddress.startsWith("127.0.0.1:"));
		// A bound socket that never replies makes the probe get no answer.
		try (DatagramSocket silent = new DatagramSocket()) {
			assertFalse(GameClient.isReachable("127.0.0.1:" + silent.getLocalPort()));
		}
		assertFalse(GameClient.isReachable(""));
	}

	@Test
	public void b_unreachableOrEmptyAddressShowsTheErrorAndStays() throws Exception {
		// Both the empty address and a port with no server must show the error and keep screen 1;
		// the popup is closed before the next try.
		for (String address : new String[] {"", "127.0.0.1:5599"}) {
			connect(address);
			assertEquals("Can't connect to " + address, GameHarness.run(() -> Menu.multiplayerPopup.findElementById("connectErrorText").getRenderer(TextRenderer.class).getOriginalText()));
			assertEquals(1, Main.screenNum);
			GameHarness.run(() -> new Menu().buttonAction("closeMultiplayer"));
		}
	}

	@Test
	public void c_connectStartsTheLevelAndOtherPilotsAppearAndMove() throws Exception {
		// a server on a port of its own, given with the address
		startServer(5557);
		// Clearing the popup makes the wait below react only to the briefing of this new level.
		HudOverlay.infoPopup = null;
		connect("127.0.0.1:5557");
		GameHarness.waitFor(() -> Main.started && HudOverlay.infoPopup != null, 10000);
		GameHarness.run(() -> HudOverlay.buttonAction("continue")); // the briefing
		assertEquals("127.0.0.1:5557", Menu.lastServerAddress);
		Level level = Main.level;

		// another pilot joins and flies
		try (DatagramSocket other = new DatagramSocket()) {
			InetSocketAddress server = new InetSocketAddress("127.0.0.1", 5557);
			// The stub server takes the first message as the pilot's name. Each "w" then adds 0.15
			// × 16 = 2.4 to the speed, so four give 9.6 (below the cap of 50).
			for (String message : new String[] {"Wingman", "control;w,control;w,control;w,control;w"})
				other.send(new DatagramPacket(message.getBytes(), message.length(), server));
			GameHarness.waitFor(() -> level.playerList.stream().anyMatch(player -> "Wingman".equals(player.name)), 10000);
			Player wingman = level.playerList.stream().filter(player -> "Wingman".equals(player.name)).findFirst().get();
			float x = wingman.pos[0];
			GameHarness.frames(10);
			// The server moves each pilot every 50 ms tick by its speed, so after 10 frames x must
			// differ.
			assertTrue(wingman.pos[0] != x);
			assertEquals(9.6, wingman.speed, 0.01);

			// a crowd joins at once, and the game goes on
			DatagramSocket[] crowd = new DatagramSocket[40];
			// Forty more sockets each join under their own name; the game must keep running its
			// frames while they arrive.
			for (int i = 0; i < crowd.length; i++) {
				crowd[i] = new DatagramSocket();
				crowd[i].send(new DatagramPacket(("Pilot" + i).getBytes(), ("Pilot" + i).length(), server));
			}
			GameHarness.waitFor(() -> level.playerList.size() > crowd.length, 10000);
			GameHarness.frames(10);
			for (DatagramSocket pilot : crowd)
				pilot.close();
		}

		// kicked, the client ends, and the next connection test finds the server again
		GameHarness.run(() -> Controls.controlList = "quit");
		GameHarness.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof GameClient), 5000);
		assertTrue(GameClient.isReachable("127.0.0.1:5557"));
	}

	@Test
	public void d_consoleClientSendsLinesAndEndsWhenKicked() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		InputStream keyboard = System.in;
		// One line of three "w" controls and then "quit" stand in for the keyboard; both streams
		// are restored even if main throws.
		System.setIn(new ByteArrayInputStream("control;w,control;w,control;w\nquit\n".getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			Client.main(new String[0]);
		} finally {
			System.setOut(console);
			System.setIn(keyboard);
		}
		assertTrue(out.toString(), out.toString().contains("FROM SERVER:"));
		// The record is name, address, x, y, fakeRotation, rotation, rotationSpeed and speed. y
		// stays at the spawn height of 600, no turn was sent, and three "w" give 3 × 2.4 = 7.2.
		assertTrue(out.toString(), out.toString().matches("(?s).*FROM SERVER:.*TestPilot;127\\.0\\.0\\.1:49992;[0-9.]+;600\\.0;0\\.0;0\\.0;0;7\\.2.*"));
		assertTrue(out.toString().contains("Kicked from server."));
	}

	@Test
	public void e_translatorCreatesAndMovesARemotePlayer() throws Exception {
		// The fields are name, address, x, y, fakeRotation, rotation, rotationSpeed, speed,
		// shieldEnabled, shieldStrength and health, in the server's record order.
		GameHarness.run(() -> Translator.interpret("Escort;10.0.0.9:4000;900;700;45;40;0;12;true;80;90"));
		Player escort = Main.level.playerList.stream().filter(player -> "Escort".equals(player.name)).findFirst().get();
		assertEquals(45, escort.fakeRotation, 0);
		assertEquals(12, escort.speed, 0);
		assertEquals(90, escort.health);
		assertTrue(escort.pos[0] > 50 && escort.pos[1] > 50);

		// the same pilot again moves it; a broken record changes nothing
		GameHarness.run(() -> Translator.interpret("Escort;10.0.0.9:4000;900;700;90;40;0;12;true;80;50"));
		// This record has only three fields; the checks below show it neither adds a player nor
		// changes the escort, whose values come from the full record before.
		GameHarness.run(() -> Translator.interpret("Escort;10.0.0.9:4000;900"));
		assertEquals(1, Main.level.playerList.stream().filter(player -> "Escort".equals(player.name)).count());
		assertEquals(90, escort.fakeRotation, 0);
		assertEquals(50, escort.health);
	}
}
