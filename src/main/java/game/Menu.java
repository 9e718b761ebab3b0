package game;

import de.lessvoid.nifty.EndNotify;
import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.NiftyEventSubscriber;
import de.lessvoid.nifty.controls.Button;
import de.lessvoid.nifty.controls.ListBox;
import de.lessvoid.nifty.controls.ListBoxSelectionChangedEvent;
import de.lessvoid.nifty.controls.Slider;
import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.elements.Element;
import de.lessvoid.nifty.elements.render.TextRenderer;
import de.lessvoid.nifty.screen.Screen;
import de.lessvoid.nifty.screen.ScreenController;

import java.io.IOException;
import java.lang.reflect.Field;

import multiplayer.GameClient;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;
import org.newdawn.slick.particles.ParticleSystem;
import org.newdawn.slick.tiled.TiledMap;

/**
 * This Class handles the main menu and related
 * Menus for the game. It has it's own xml
 * implementation and gui structure
 *
 */
public final class Menu implements ScreenController {
	
	// Base controller attributes
	public static GameContainer gc;
	public static Element settingsPopup, campaignChoicePopup, multiplayerPopup;
	private static String [] serverList;
	public static String lastServerAddress, connectError;
	
	// background attributes
	private static TiledMap map;
	/**
	 * rotation starts at 180 degrees, so the background first drifts toward negative x.
	 */
	private static float offSetX = -100.0f, offSetY = 0, rotation = 180;
	public static Image shipImage;
	/**
	 * This is rerolled each time the ship wraps around in update.
	 */
	private static float shipOffset = Requisites.randomValue(800, true), shipPos = 0;
	
	// particle system and emitters
	private static ParticleSystem particleSystem;
	private static ConfigurableEmitter thrusterEmitter1, thrusterEmitter2;
	
	// temporary configurations editable in menu, only saved to config if saved by player
	private static boolean fullscreen, antialias, vsync, fps, music, soundEffects;
	private static String graphics;
	
	// menu music player
	public static MusicPlayer musicPlayer;
	
	// initialise this class
	public static void init (GameContainer gc){

		Menu.gc = gc;
		
		// load background ship
		shipImage = Requisites.loadTexture("gui/menu/ship.png");
		shipImage.setRotation(45);
		
		// setup config variables
		fullscreen = Main.fullscreen;
		antialias = Main.antiAlias;
		vsync = Main.vSync;
		fps = Main.showFPS;
		graphics = Main.graphics;
		music = Main.music;
		soundEffects = Main.soundEffects;		
		
		// setup extra things
		connectError = "";
		lastServerAddress = "";
		// Entries come in pairs: an address at each even index and its name at the following odd
		// index.
		serverList = SaveLoad.loadServers();//get list of server from server config file
		
		// create menu music player
		musicPlayer = new MusicPlayer(true);
				
		// load map and emitters
		try {
			map = new TiledMap("bin/maps/menu/map.tmx");	
			particleSystem = ParticleIO.loadConfiguredSystem("resources/particlesystem/particleSystem.xml");
	        thrusterEmitter1 = ParticleIO.loadEmitter("resources/particlesystem/thrusterEmitter.xml");
	        thrusterEmitter2 = ParticleIO.loadEmitter("resources/particlesystem/thrusterEmitter.xml");
	        particleSystem.addEmitter(thrusterEmitter1);
	        particleSystem.addEmitter(thrusterEmitter2);
		} catch (SlickException|IOException e) {
			if (Main.debug){
				System.err.println("Can't load menu files.");
				e.printStackTrace();
			}else{
				Main.setError("Error loading map or setting up emitters - "+ e.getMessage(), true);
			}
		}//try..catch
		
		// Load user file
		SaveLoad.loadUser();
	}//init
	
	// bind to nifty and screen (not used)
	public void bind(Nifty nifty, Screen screen) {}
	
	// when menu is loaded start music and emitters
	public void onStartScreen() {		
		if (Main.music){
			// start the media player object
			try {
				// A fresh player is made every time the menu screen starts, replacing the one
				// created in init.
				musicPlayer = new MusicPlayer(true);
				musicPlayer.start();
			} catch (Exception e) {
				if (Main.debug) System.out.println("Cant start menu music player");
			}
		}
		
		// start emitters
		thrusterEmitter1.setEnabled(true);
		thrusterEmitter2.setEnabled(true);
	}//onStartScreen
	
	// when leaving menu stop music and stop emitters
	public void onEndScreen() {
		musicPlayer.tryStopCurrent();
		
		// stop emitters
		thrusterEmitter1.setEnabled(false);
		thrusterEmitter2.setEnabled(false);
	}//onEndScreen
	
	// update method managing background and emitters
	public static void update(GameContainer gc, int delta){
		
		// center background position by offset
		rotation = (float) (rotation + 0.01 * delta);
        offSetX = (float) (offSetX + Math.cos(Math.toRadians(rotation)) * (0.02 * delta));
        offSetY = (float) (offSetY + Math.sin(Math.toRadians(rotation)) * (0.02 * delta));
        
        // increment the ships position each update
        shipPos = (float) (shipPos + (0.2 * delta));
        if (shipPos > 1400){
        	shipPos = 0;
        	shipOffset = Requisites.randomValue(800, true);
        }
        
        // get thruster emitter relative position around a angle and place them accordingly
        double radianRotation = Math.toRadians(45);
        double cosRotation = Math.cos(radianRotation);
        double sinRotation = Math.sin(radianRotation);
        
        // get first thruster 
        int emitter1X = (int)((-35 * cosRotation + -30 * sinRotation + shipOffset + shipPos + offSetX));
        // The y position uses shipPos + offSetX, the same as the ship's drawn y, so the thrusters
        // stay on the ship. The (-35, 30) offset turns into about (-46, -3.5).
        int emitter1Y = (int)((-35 * sinRotation + (30) * cosRotation + shipPos + offSetX));
        thrusterEmitter1.setPosition(emitter1X, emitter1Y);
        
        // get second thruster
        int emitter2X = (int)((-35 * cosRotation + (30) * sinRotation + shipOffset + shipPos + offSetX));
        // The mirrored (-35, -30) offset turns into about (-3.5, -46).
        int emitter2Y = (int)((-35 * sinRotation + -30 * cosRotation + shipPos + offSetX));
        thrusterEmitter2.setPosition(emitter2X, emitter2Y);
        
        // update particle system
        particleSystem.update(delta);
	}//update
	
	// render method renders background objects and then nifty elements
	public static void render(GameContainer gc, Graphics g){
		
		map.render((int) offSetX, (int) offSetY);
		particleSystem.render();
		
		// render ship
		shipImage.draw(shipOffset + shipPos + offSetX - 75, shipPos + offSetX, 80, 110);		

		// render main menu interface
		Main.nifty.render(false);
	}//render
	
	// called on button pressed within nifty root
	public void buttonAction(String action){	
		switch (action){
		case "campaign":
			campaignChoicePopup = Main.nifty.createPopup("campaignChoicePopup");
	        Main.nifty.showPopup(Main.nifty.getScreen("menu"), campaignChoicePopup.getId(), null);
			break;
		case "multiplayer":
			multiplayerPopup = Main.nifty.createPopup("multiplayerPopup");
	        Main.nifty.showPopup(Main.nifty.getScreen("menu"), multiplayerPopup.getId(), null);
	        //if stored server values in saves arrayList then load them into listbox
	        ListBox<String> listBox = multiplayerPopup.findNiftyControl("serverListBox", ListBox.class);
	        // serverList must have an even length, because every step reads x+1. Each pair is
	        // shown as " name - address".
	        for (short x = 0 ; x < serverList.length ; x+=2){
	        	listBox.addItem(" "+serverList[x+1]+" - "+serverList[x]);
	        }
			break;
		case "settings":
			settingsPopup = Main.nifty.createPopup("settingsPopup");
	        Main.nifty.showPopup(Main.nifty.getScreen("menu"), settingsPopup.getId(), null);
			break;
		case "quit":
			Main.exit(gc);
			break;
		case "closeSettings":
			// close the popup and apply the settings, resolution only if the text is valid
			Main.nifty.closePopup(settingsPopup.getId());
	        // The text is expected in the "WxH" form that getValue writes, for example "1280x720"
	        // giving 1280 and 720.
	        String [] res = settingsPopup.findNiftyControl("screenSizeField", TextField.class).getText().split("x");
	        if (res.length == 2 && Extras.integerTryParse(res[0]) && Extras.integerTryParse(res[1])
	        		&& (!fullscreen || Main.checkDisplay(Integer.parseInt(res[0]), Integer.parseInt(res[1])))){ // full screen only in a mode the monitor has
		        int width = Short.parseShort(res[0]);
		        int height = Short.parseShort(res[1]);
		        Main.setDisplay(width, height, fullscreen);
		        Main.fullscreen = fullscreen;
		        Main.DISPLAY_WIDTH = (short) width;
				Main.DISPLAY_HEIGHT = (short) height;
	        }
	        Main.antiAlias = antialias;
			Main.vSync = vsync;
			Main.showFPS = fps;
			Main.graphics = graphics;
			Main.music = music;
			Main.soundEffects = soundEffects;

			// get volumes from sliders then set them
			Main.musicVolume = (short) settingsPopup.findNiftyControl("musicSlider", Slider.class).getValue();
			Main.soundVolume = (short) settingsPopup.findNiftyControl("effectSlider", Slider.class).getValue();
			Main.nifty.getSoundSystem().setMusicVolume(Main.musicVolume);
			Main.nifty.getSoundSystem().setSoundVolume(Main.soundVolume);
			
			// The new settings are saved before they are applied to the container and sound.
			SaveLoad.saveConfig(false);
			Main.setGraphics(gc);
			Main.setSound(gc);
			// if music enabled
			if (Main.music && (musicPlayer.mp3 == null || !musicPlayer.mp3.isPlaying())){
				// if music enabled and music is stopped (in any way)
				musicPlayer = new MusicPlayer(true);
				try {
					musicPlayer.start();
				} catch (Exception e) {
					if (Main.debug) System.out.println("Cant start menu music player");
				}
			}else if (!Main.music)
				// stope music if running and music disabled
				musicPlayer.tryStopCurrent();
			break;
		case "fullScreen":
			// XOR with true flips the flag.
			fullscreen ^= true;
			settingsPopup.findNiftyControl("fullscreenButton", Button.class).setText(getButtonText(fullscreen));
			break;
		case "antiAlias":
			antialias ^= true;
			settingsPopup.findNiftyControl("antialiasButton", Button.class).setText(getButtonText(antialias));
			break;
		case "vSync":
			vsync ^= true;
			settingsPopup.findNiftyControl("vsyncButton", Button.class).setText(getButtonText(vsync));
			break;
		case "fps":
			fps ^= true;
			settingsPopup.findNiftyControl("fpsButton", Button.class).setText(getButtonText(fps));
			break;
		case "graphics":
			// sets next graphics level if high setting would be 
			// exceded then low level is selected instead
			switch (graphics){
			case "low":
				graphics = "medium";
				break;
			case "medium":
				graphics = "high";
				break;
			case "high":
				graphics = "low";
				break;
			}
			settingsPopup.findNiftyControl("graphicsButton", Button.class).setText(graphics);
			break;
		case "music":
			music ^= true;
			settingsPopup.findNiftyControl("musicButton", Button.class).setText(getButtonText(music));
			break;
		case "soundEffects":
			soundEffects ^= true;
			settingsPopup.findNiftyControl("soundEffectsButton", Button.class).setText(getButtonText(soundEffects));
			break;
		case "continueCampaign":
			// The screen switch and level creation run only once the popup has finished closing.
			Main.nifty.closePopup(campaignChoicePopup.getId(), new EndNotify(){
				@Override
				public void perform() {// make an Endnotify when screen fades out to new level
					//set up variables to start the level
					Main.screenNum = 2;
					try {
						Field field = Main.nifty.getClass().getDeclaredField("gotoScreenInProgress");
						field.setAccessible(true);
						field.set(Main.nifty, false);
			            Main.nifty.gotoScreen("hud");
		            } catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e) {}
					//start the level
					Main.level = new Level(gc, "continue", null);
				}});
			break;
		case "newCampaign":
			// Unlike continueCampaign, this switches screens at once without waiting for the popup
			// to close.
			Main.nifty.closePopup(campaignChoicePopup.getId());
			//set up variables to start the level
			Main.screenNum = 2;
			//use reflectionApi to set the current screen to the hud screen
			try {
				Field field = Main.nifty.getClass().getDeclaredField("gotoScreenInProgress");
				field.setAccessible(true);
				field.set(Main.nifty, false);
	            Main.nifty.gotoScreen("hud");
            } catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e) {}
			//start the level
			Main.level = new Level(gc, "new", null);
			break;
		case "closeCampaign":
			Main.nifty.closePopup(campaignChoicePopup.getId());
			break;
		case "closeMultiplayer":
			System.out.println("closing multiplayer popup");
			Main.nifty.closePopup(multiplayerPopup.getId());
			break;
		case "connectServer":
			// if cant connect display error message and return from action
			String ip = multiplayerPopup.findNiftyControl("serverAddressField", TextField.class).getText();
			// The level is created before the client starts, and the hud is shown last.
			if (GameClient.isReachable(ip)){	
				connectError = "";
				Main.nifty.closePopup(multiplayerPopup.getId());
				Main.screenNum = 2;
				// The address is stored before saveUser so that it is persisted.
				lastServerAddress = ip;
				SaveLoad.saveUser(false);
				Main.level = new Level(gc, "multiplay", null);
				new GameClient(ip).start();
				try {
					Field field = Main.nifty.getClass().getDeclaredField("gotoScreenInProgress");
					field.setAccessible(true);
					field.set(Main.nifty, false);
		            Main.nifty.gotoScreen("hud");
	            } catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e) {}
			}else{
				// display error
				connectError = "Can't connect to "+ip;
				multiplayerPopup.findElementById("connectErrorText").getRenderer(TextRenderer.class).setText(connectError);
			}//if..else
			break;
		case "resumePause":
			Main.nifty.closePopup(HudOverlay.pausePopup.getId());
			Main.level.paused = false;
			break;
		}
	}
	
	// gets a value which is used to preset textfields or labels in window
	public String getValue(String key){
		switch (key){
		case "screenSizeField":
			// This "WxH" format is what closeSettings splits on "x".
			return Main.DISPLAY_WIDTH + "x" + Main.DISPLAY_HEIGHT;
		case "fullscreen":
			return getButtonText(fullscreen);
		case "antiAlias":
			return getButtonText(antialias);
		case "vSync":
			return getButtonText(vsync);
		case "fps":
			return getButtonText(fps);
		case "graphics":
			return graphics;
		case "music":
			return getButtonText(music);
		case "soundEffects":
			return getButtonText(soundEffects);
		case "soundEffectVolume":
			return Main.soundVolume+"";
		case "musicVolume":
			return Main.musicVolume+"";
		case "lastServer":
			return lastServerAddress;
		case "connectError":
			return connectError;
		default:
			return "";
		}
	}
	
	// returns the state of a button on whether its true or false for simplicity
	public static String getButtonText(boolean state){
		if (state)
			return "Enabled";
		return "Disabled";
		
	}
	
	@NiftyEventSubscriber(id="serverListBox")
	public void onServerListBoxSelectionChanged(final String id, final ListBoxSelectionChangedEvent<String> event) {
		//get selected item and extract ip and set server address textfield
		int selection = event.getListBox().getFocusItemIndex();
		String address = "";
		int x = 0, y = 0;
		// List item y matches the pair that starts at serverList[2*y], so selection 2 reads
		// serverList[4]. If no item matches, the field is set to "".
		for (x = 0 ; x < serverList.length ; x+=2){
			if (y == selection){
				address = serverList[x];
				break;
			}
        	y ++;
        }
		//set it
		multiplayerPopup.findNiftyControl("serverAddressField", TextField.class).setText(address);
	}
}
