package game;

import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.renderer.lwjgl.render.LwjglRenderDevice;
import de.lessvoid.nifty.slick2d.input.PlainSlickInputSystem;
import de.lessvoid.nifty.slick2d.input.SlickSlickInputSystem;
import de.lessvoid.nifty.sound.openal.OpenALSoundDevice;
import de.lessvoid.nifty.spi.time.impl.AccurateTimeProvider;

import java.io.IOException;
import java.lang.reflect.Field;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.loading.DeferredResource;
import org.newdawn.slick.loading.LoadingList;

// The main class, where everything runs.
public class Main extends BasicGame {
		
	public final static String title = "Icarus Galaxy", 	// Main Title variables
							   subTitle = "The Frontline",
							   version = "Alpha";
	
	private static AppGameContainer app;	// store App window data
	public static Nifty nifty;				// Nifty GUI object
	
	// Settings
	public static short DISPLAY_WIDTH, DISPLAY_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT, sampleRate, screenNum;
	public static long timer;
	public static float soundVolume, musicVolume;
	public static String graphics;
	public static String username;
	public static boolean antiAlias, vSync, fullscreen, showFPS, menuStarted, soundEffects, music;
	public static DisplayMode[] displayModes;
	
	// Input objects
	public static SlickSlickInputSystem inputSystem = null;
	private DeferredResource nextResource;
	
	// Resources
	public static boolean started = false;
	public static Image bgImage, loadingIcon, rotatingIcon;
	
	// Level data
	public static Level level = null;
	
	// general fields
	public static String address = "";
	
	// Debug
	public static boolean debug = false;
	
	// Error stuff
	public static boolean error = false;
	public static String errorText = "", warningText = "";
	public static long errorTime = 0;
	
	// start method, loads connfig and creates app object
	public static void main(String[] args) throws SlickException {
		// Config is loaded first because it supplies the window size and the fullscreen flag used
		// just below.
		SaveLoad.loadConfig();
		app = new AppGameContainer(new Main(title));		
		app.setDisplayMode(DISPLAY_WIDTH, DISPLAY_HEIGHT, fullscreen);
		app.setIcon("bin/16logo.png");
		app.start();
	}

	// constructor to initialise game
	public Main(String title) {
		super(title);
	}

	// called first to init stuff 
	public void init(GameContainer gc) throws SlickException {
		// load requisites queue into loading list
		LoadingList.setDeferredLoading(true);
		
		// init input
		try {
			displayModes = Display.getAvailableDisplayModes();
			inputSystem = new SlickSlickInputSystem(new PlainSlickInputSystem());
			// The input system is wired to the window's input here, before Nifty is built on top
			// of it in the next block.
			inputSystem.setInput(app.getInput());
			app.getInput().addListener(inputSystem);
		} catch (Exception e) {
			// In debug mode failures are only printed and the error screen is never shown.
			if (debug){
				System.err.println("Cant get display modes.");
				e.printStackTrace();
			}else
				setError("Fatal Error initialising display engine - " +e.getMessage(), true);
		}
		try{
			// init Nifty
			nifty = new Nifty(new LwjglRenderDevice(), new OpenALSoundDevice(), inputSystem, new AccurateTimeProvider());
			// The intro screen is shown first; menu and hud are only registered so that later
			// gotoScreen calls can find them.
			nifty.fromXml("resources/gui/intro.xml", "intro");
			nifty.addXml("resources/gui/menu.xml");
			nifty.addXml("resources/gui/hud.xml");
			// The cursor hotspot sits 3,3 pixels into the pointer image.
			gc.setMouseCursor("bin/textures/gui/interface/pointer.png", 3, 3);
			
			// initialise requisites
			Requisites.init(gc);		

			// set graphics and set sound
			setGraphics(gc);
			// This must run after Nifty is created because it sets volumes on Nifty's sound
			// system.
			setSound(gc);
			
			// init objects
			Menu.init(gc);
			Extras.init(gc);
			Controls.init(gc);
					
			// init some images
			bgImage = Requisites.loadTexture("gui/generalBG.png");
			rotatingIcon = Requisites.loadTexture("gui/loadingIcon.png");

			// set some variables for the loading phase
			menuStarted = false;
			screenNum = 0;		
			// This starts the intro countdown that update checks against.
			timer = Requisites.getTime();
		}catch(Exception e){
			if (debug){
				e.printStackTrace();
			}else
				setError("Fatal Error initialising engine - " +e.getMessage(), true);
		}
	}
	
	// sets necessary graphics to ones listen in config and apply changes to game container
	public static void setGraphics(GameContainer gc){
		// set vsync, fps, and proper hint
		gc.setVSync(vSync);
		gc.setShowFPS(showFPS);
		// graphics must be non-null, since a switch on a null String throws. Any value other than
		// "high" or "low" gets the medium settings.
		switch(graphics){
		case "high":
			GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_NICEST);
			gc.setUpdateOnlyWhenVisible(false); 
			gc.setSmoothDeltas(true);
			break;
		case "low":
			GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_FASTEST);
			gc.setUpdateOnlyWhenVisible(true); 
			gc.setSmoothDeltas(false);
			break;
			//default medium
		default:
			GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_DONT_CARE);
			gc.setUpdateOnlyWhenVisible(false); 
			gc.setSmoothDeltas(true);
			break;
		}
	}
	
	// apply sound settings to game container and nifty
	public static void setSound(GameContainer gc){
		gc.setSoundOn(soundEffects);
		gc.setSoundVolume(soundVolume);
		// nifty must already exist here.
		nifty.getSoundSystem().setMusicVolume(musicVolume);
		nifty.getSoundSystem().setSoundVolume(soundVolume);
	}
	
	// Set the window width, height, and full-screen
	public static void setDisplay(int width, int height, boolean fullscreen) {
		try {
			app.setDisplayMode(width, height, fullscreen);
			nifty.resolutionChanged();
		} catch (SlickException e) {
			if (debug){
				System.err.println("Cant get display modes.");
				e.printStackTrace();
			}else
				setError("Error setting display mode or resolution - "+ e.getMessage(),true);
		}
	}

	// check if the resolution is supported in full screen by current monitor
	public static boolean checkDisplay(int width, int height) {
		// This needs displayModes filled by init. Only width and height are compared, so any depth
		// or refresh rate counts as a match.
		boolean exists = false;
		for (DisplayMode dm : displayModes) {
			if (dm.getWidth() == width && dm.getHeight() == height) {
				exists = true;
			}
		}
		return exists;
	}

	// Update method, gets input and updates based on current screen showing.
	public void update(GameContainer gc, int delta) throws SlickException {
		// One deferred resource is loaded per update, so the loading screen is redrawn between
		// loads.
		if (!started) {
			// if still loading resources
			if (nextResource != null) {
				try {
					nextResource.load();
				} catch (IOException e) {
					if (debug){
						System.err.println("Cant get display modes.");
						e.printStackTrace();
					}else
						setError("Error loading resources - " +e.getMessage(),true);
				}
				// The resource is cleared even if it failed to load, so a failing resource is
				// skipped instead of retried forever.
				nextResource = null;
			}
			
			// if still queued resources
			if (LoadingList.get().getRemainingResources() > 0) {
				nextResource = LoadingList.get().getNext();
			} else if (!started) {
				started = true;
			}
		} else if (!error){
			// if no error occurred process the inputs and update nifty
			try{
				nifty.update();
				Controls.processInput(gc, delta);
			}catch(Exception e){}

			// screenNum is 0 for the intro, 1 for the menu and 2 for in-game.
			if (screenNum == 2 && level != null && !error) {
				// in-game		
				level.update(gc, delta);
			} else if (screenNum == 1){
				if (!menuStarted) {
					try {
						// This clears Nifty's private gotoScreenInProgress flag before switching
						// to the menu. If reflection throws, the exception is swallowed and
						// menuStarted stays false, so the attempt repeats on every update.
						Field field = nifty.getClass().getDeclaredField("gotoScreenInProgress");
						field.setAccessible(true);
						field.set(nifty, false);
			            nifty.gotoScreen("menu");
			            menuStarted = true;
		            } catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e) {}
		        }
				Menu.update(gc, delta);
			}else if (screenNum == 0 && Requisites.getTime() > (timer + 7000)){
				screenNum = 1;
			}
		}else if (gc.getInput().isKeyDown(Input.KEY_ESCAPE))
			exit(gc); // Esc leaves the error screen
	}

	// render method, renders current screen
	public void render(GameContainer gc, Graphics g) throws SlickException {
		if (!started) {
			// Display loading icon
			if (screenNum != 0){
				bgImage.draw(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				rotatingIcon.drawCentered(DISPLAY_WIDTH/2, DISPLAY_HEIGHT/2);
				rotatingIcon.rotate(10);
				// For an 800x600 display and a 64x64 icon, the text goes at x = 400-32+30 = 398
				// and y = 300-32+50 = 318.
				g.drawString("loading", (DISPLAY_WIDTH/2)-(rotatingIcon.getWidth()/2) + 30, (DISPLAY_HEIGHT/2)-(rotatingIcon.getHeight()/2) + 50);
			}
			// if in debug mode draw loading bar
			if (debug) {
				if (nextResource != null)
					g.drawString("Loading: "
							+ nextResource.getDescription(), 100, 100);
				// loaded is total minus remaining. The bar is 40 pixels per resource, so 10 total
				// with 3 remaining fills 280 of a 400 pixel outline.
				int total = LoadingList.get().getTotalResources(), loaded = LoadingList
						.get().getTotalResources()
						- LoadingList.get().getRemainingResources();
				g.fillRect(100, 150, loaded * 40, 20);
				g.drawRect(100, 150, total * 40, 20);
			}
		} else if (!error){
			g.drawString(warningText, 10,10);
			// loaded resources
			if (screenNum == 2 && level != null){
				// in-game		
				level.render(gc, g);
			}else if (screenNum == 1){
				// in-menu
				Menu.render(gc, g);
			}else if (screenNum == 0)
				// in-opening animation
				nifty.render(false);
		}else{
			// error occured show error screen
			Requisites.BG.draw(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
			// The error screen relies on Requisites' images and fonts, so it needs Requisites.init
			// to have run.
			Requisites.alienLarge.drawString(40, 50, "Systems Malfunction:", Color.red);	
			Requisites.tahoma.drawString(40, 100, errorText, Color.white);
		}
	}
	
	// stop the music before Slick shuts OpenAL down, then end the program
	public static void exit(GameContainer gc){
		if (Menu.musicPlayer != null)
			Menu.musicPlayer.end();
		if (level != null)
			level.musicPlayer.end();
		gc.exit();
	}
	
	// the window's close button ends the program the same way
	public boolean closeRequested(){
		// Returning true lets the window close after the music has been stopped.
		exit(app);
		return true;
	}
	
	// set error text to display on a crash screen
	public static void setError(String errorText, Boolean fatal){		
		// The time is stamped for warnings as well as fatal errors.
		errorTime = Requisites.getTime();
		if (fatal){
			// set error text and error state if inputted text isnt empty string
			Main.errorText = errorText;
			// An empty text leaves error false, so setError("", true) clears the error state.
			error = !Main.errorText.equals("");
		}else{
			warningText = errorText;
		}
	}
}
