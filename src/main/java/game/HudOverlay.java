package game;

import de.lessvoid.nifty.EndNotify;
import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.controls.ListBox;
import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.elements.Element;
import de.lessvoid.nifty.elements.render.TextRenderer;
import de.lessvoid.nifty.screen.Screen;
import de.lessvoid.nifty.screen.ScreenController;

import entities.Player;
import entities.StoreItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * This Class is the controller of the in-game hud screen:
 * the read-outs, the store, pause and info popups,
 * and going on to the next level
 */
public final class HudOverlay implements ScreenController {

	public static Element storePopup, infoPopup, pausePopup;
	public static ListBox<StoreItem> storeListBox;
	public static ArrayList<StoreItem> storeItemList;
	private static Screen screen;
	private static boolean briefing;

	// called by the level once it is loaded, shows the level's briefing
	public static void init(Level level){
		screen = Main.nifty.getScreen("hud");

		// load the store items from the shipped data
		storeItemList = new ArrayList<>();
		for (String[] data : SaveLoad.readData(SaveLoad.storeFile)){
			// id;cost;required;name;type;reusable;value;description;image
			StoreItem item = new StoreItem(Main.nifty, Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]),
					data[3], data[4], Boolean.parseBoolean(data[5]), data[6], data[7]);
			item.setImage(data[8]);
			storeItemList.add(item);
		}

		// the briefing shows once the hud screen has started
		briefing = true;
		level.paused = true;
	}

	// show the info popup with the given texts and pause the game until the pilot goes on
	private static void showInfo(Level level, String title, String summary){
		level.paused = true;
		infoPopup = Main.nifty.createPopup("infoPopup");
		infoPopup.findElementById("infoPanelTitleText").getRenderer(TextRenderer.class).setText(title);
		infoPopup.findElementById("infoPanelSummaryText").getRenderer(TextRenderer.class).setText(summary);
		Main.nifty.showPopup(screen, infoPopup.getId(), null);
	}

	// read-outs follow the player every frame
	public static void update(){
		Level level = Main.level;
		Player player = level.player;
		if (Main.nifty.getCurrentScreen() != screen)
			return;
		if (briefing){
			briefing = false;
			showInfo(level, level.title, level.goal + "\n\n" + level.start);
		}
		if (Main.music && level.musicPlayer.getState() == Thread.State.NEW)
			level.musicPlayer.start();

		setText("healthText", "Health: " + player.health);
		setText("shieldText", "Shield: " + player.shieldStrength + (player.shieldUp ? " (up)" : ""));
		setText("velocityText", "Speed: " + (int) player.speed);
		if (player.speedLimit != player.ftlSpeedLimit)
			setText("speedText", "Sublight Speed");
		setText("creditsText", "Credits: " + player.credits);
		setText("weaponText", player.currentWeapon.name);
		setText("heatText", "Heat: " + player.currentWeapon.temp + "/" + player.currentWeapon.maxTemp
				+ (player.currentWeapon.active ? "" : " OVERHEATED"));
		setText("roundsText", "Rounds: " + (player.currentWeapon.roundsLeft == -1 ? "unlimited" : player.currentWeapon.roundsLeft));
		TextField song = screen.findNiftyControl("currentSongText", TextField.class);
		if (!song.getRealText().equals(level.getValue("currentSong")))
			song.setText(level.getValue("currentSong"));

		if (level.shopMenu && storeListBox != null && storeListBox.getFocusItem() != null){
			StoreItem item = storeListBox.getFocusItem();
			storePopup.findElementById("storeItemText").getRenderer(TextRenderer.class)
					.setText(item.description + " - " + item.cost + " credits (you have " + player.credits + ")");
		}
	}

	private static void setText(String id, String text){
		screen.findElementByName(id).getRenderer(TextRenderer.class).setText(text);
	}

	// called on button pressed within the hud and its popups, and by the level once the player exploded
	public static void buttonAction(String action){
		switch (action){
		case "buy":
			StoreItem item = storeListBox.getFocusItem();
			if (item != null && Main.level.player.purchaseItem(item, false, false) && item.purchased)
				storeListBox.removeItem(item);
			break;
		case "closeStore":
			Main.nifty.closePopup(storePopup.getId());
			Main.level.shopMenu = false;
			Main.level.paused = false;
			break;
		case "resumePause":
			new Menu().buttonAction(action);
			break;
		case "info":
			showInfo(Main.level, Main.level.title, Main.level.fail);
			break;
		case "continue":
			final Level level = Main.level;
			Main.nifty.closePopup(infoPopup.getId(), new EndNotify(){
				@Override
				public void perform() {
					if (!level.end){
						// briefing read, start flying
						level.paused = false;
						return;
					}
					// leaving the level
					try {
						level.musicPlayer.end();
					} catch (Exception e) {}
					if (level.player.health > 0 && level.next != null && !level.next.isEmpty()){
						// save the progress and go on to the next level
						SaveLoad.saveGame(level, level.next, (short) 0);
						Main.level = new Level(Menu.gc, "specify", level.next);
					}else{
						// destroyed, or no level left: back to the main menu
						Main.screenNum = 1;
						try {
							Field field = Main.nifty.getClass().getDeclaredField("gotoScreenInProgress");
							field.setAccessible(true);
							field.set(Main.nifty, false);
							Main.nifty.gotoScreen("menu");
						} catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException e) {}
					}
				}});
			break;
		}
	}

	// bind to nifty and screen (not used)
	public void bind(Nifty nifty, Screen screen) {}

	public void onStartScreen() {}

	public void onEndScreen() {}
}
