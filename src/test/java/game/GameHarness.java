package game;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.SlickException;

// Starts the game as Main.main does, on a display, and runs test steps on the game's own thread between frames.
public final class GameHarness extends Main {

	public static AppGameContainer app;
	/**
	 * Unbounded, so adding a step from a test thread never blocks while the game thread is busy
	 * drawing a frame.
	 */
	private static final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	public static volatile long frames;
	public static Thread game;
	public static volatile boolean musicAtShutdown;

	private GameHarness() {
		super(Main.title);
	}

	@Override
	public void update(GameContainer gc, int delta) throws SlickException {
		super.update(gc, delta);
		// Counted before the queued steps run, so a test that waits on frames knows every game
		// update up to that count has finished.
		frames++;
		// Drains the whole queue each frame, so several queued steps all run between the same two
		// frames, after the game's own update.
		for (Runnable task; (task = tasks.poll()) != null;)
			task.run();
	}

	// start the game with its settings and saves in a fresh folder, and wait for the intro
	public static void start() throws Exception {
		// A fresh folder per start, so the first test sees default settings and no earlier saves.
		// The trailing slash is there because file names are appended straight to saveDir.
		SaveLoad.saveDir = Files.createTempDirectory("saves").toString() + "/";
		SaveLoad.loadConfig();
		app = new AppGameContainer(new GameHarness()) {
			@Override
			public void destroy() {
				// a song still playing now would go on into OpenAL after it is shut down
				musicAtShutdown = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("MP3 "));
				super.destroy();
			}
		};
		// The game's static Main.app is set through reflection, so game code that reads it gets
		// this container with the recording destroy().
		Field field = Main.class.getDeclaredField("app");
		field.setAccessible(true);
		field.set(null, app);
		app.setDisplayMode(DISPLAY_WIDTH, DISPLAY_HEIGHT, fullscreen);
		app.setIcon("bin/16logo.png");
		app.setAlwaysRender(true); // the window may have no focus on a virtual display
		// With force exit, Slick ends the JVM with System.exit when the game quits, which would
		// end the test run before quit can be asserted.
		app.setForceExit(false);
		app.setTargetFrameRate(60); // as a synced display would
		game = new Thread(() -> {
			try {
				app.start();
			} catch (SlickException e) {
				e.printStackTrace();
			}
		}, "game");
		// A daemon thread, so a game that never ends does not keep the JVM alive after the tests.
		game.setDaemon(true);
		game.start();
		waitFor(() -> started && nifty != null, 30000);
		// Keyboard input from xdotool goes to the focused window, so the window is focused only
		// after it exists.
		xdotool("search", "--name", title, "windowfocus");
	}

	// run a step on the game thread and return its result
	public static <T> T run(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<>(step);
		tasks.add(task);
		// On timeout the step stays queued and may still run later. An exception thrown by the
		// step comes back wrapped in an ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}

	public static void run(ThrowingRunnable step) throws Exception {
		run(() -> {
			step.run();
			return null;
		});
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * The condition is read on the test thread, not the game thread. It is always checked once,
	 * even when millis is 0.
	 */
	public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	// let the game run some frames
	public static void frames(int count) throws Exception {
		// Counts from the frame number at the call: at 120 frames with count 10, this waits until
		// 130.
		long end = frames + count;
		waitFor(() -> frames >= end, 30000);
	}

	// start a new campaign, as the menu's buttons do, and wait until the level is playing
	public static Level newCampaign() throws Exception {
		// Cleared first, so the wait below sees this campaign's briefing and not an earlier popup.
		HudOverlay.infoPopup = null;
		run(() -> {
			Menu menu = new Menu();
			menu.buttonAction("campaign");
			menu.buttonAction("newCampaign");
		});
		waitFor(() -> started && HudOverlay.infoPopup != null, 30000);
		run(() -> HudOverlay.buttonAction("continue")); // the briefing
		waitFor(() -> !level.paused, 5000);
		return level;
	}

	// hold a key on the game's window for some frames, as a player does
	public static void key(String key, int holdFrames) throws Exception {
		xdotool("keydown", key);
		try {
			frames(holdFrames);
		} finally {
			// Released in finally, so a timed-out wait does not leave the key held for later
			// tests.
			xdotool("keyup", key);
		}
		// Gives the game two frames to see the key release.
		frames(2);
	}

	// press the window's close button as a window manager does: send the window a WM_DELETE_WINDOW message
	public static void closeWindow() throws Exception {
		Process search = new ProcessBuilder("xdotool", "search", "--name", title).start();
		String window = new String(search.getInputStream().readAllBytes()).trim();
		new ProcessBuilder("/usr/bin/python3", "-c", String.join("\n",
				"import sys",
				"from Xlib import display, X",
				"from Xlib.protocol import event",
				"d = display.Display()",
				"w = d.create_resource_object('window', int(sys.argv[1]))",
				"w.send_event(event.ClientMessage(window=w, client_type=d.intern_atom('WM_PROTOCOLS'),",
				"    data=(32, [d.intern_atom('WM_DELETE_WINDOW'), X.CurrentTime, 0, 0, 0])), event_mask=0)",
				"d.flush()"), window).inheritIO().start().waitFor();
	}

	public static void xdotool(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		// Waits for xdotool to exit, so the input is sent before frames are counted. Its exit
		// status is not checked.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
