/*
 * Stores the game's settings, the pilot's name and saved games as Java properties files under
 * saveDir, and parses the semicolon-separated data files shipped with the game. The load methods
 * copy values into static fields of Main and Menu or into the level's player, and the save methods
 * read those same fields back. read returns null both for a missing file and for one that fails to
 * load. loadConfig and loadUser then write defaults, while loadGame returns null. readData reports
 * a failed read through Main.setError and returns an empty list, so callers that loop over its
 * records simply do nothing.
 */
package game;

import entities.Bot;
import entities.Interactive;
import entities.Pickup;
import entities.Planet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.newdawn.slick.Color;

/**
 * Reads and writes the player's settings, user, saved games,
 * and reads the data the game ships (servers, levels, store)
 */
public final class SaveLoad {

	// the player's own files, not shipped with the game
	public static String saveDir = "saves/";
	// data shipped with the game, one record a line, fields split by ';'
	public static final String serverFile = "bin/data/servers.txt", storeFile = "bin/data/store.txt";

	// load settings into Main, defaults when there is no settings file
	public static void loadConfig(){
		// Null covers both a missing and an unreadable file; either way the defaults are set and
		// written over it.
		Properties config = read("config.properties");
		if (config == null){
			saveConfig(true);
			return;
		}
		// A missing width, height or volume key makes its parse call throw; a missing boolean key
		// reads as false.
		Main.DISPLAY_WIDTH = Short.parseShort(config.getProperty("width"));
		Main.DISPLAY_HEIGHT = Short.parseShort(config.getProperty("height"));
		Main.fullscreen = Boolean.parseBoolean(config.getProperty("fullscreen"));
		Main.vSync = Boolean.parseBoolean(config.getProperty("vSync"));
		Main.antiAlias = Boolean.parseBoolean(config.getProperty("antiAlias"));
		Main.showFPS = Boolean.parseBoolean(config.getProperty("showFPS"));
		Main.graphics = config.getProperty("graphics");
		Main.music = Boolean.parseBoolean(config.getProperty("music"));
		Main.soundEffects = Boolean.parseBoolean(config.getProperty("soundEffects"));
		Main.soundVolume = Float.parseFloat(config.getProperty("soundVolume"));
		Main.musicVolume = Float.parseFloat(config.getProperty("musicVolume"));
	}

	// save the settings in Main, or the defaults first if asked
	public static void saveConfig(boolean defaults){
		// The defaults go into Main before the properties are built, so the running game uses them
		// as well as the file.
		if (defaults){
			Main.DISPLAY_WIDTH = 1024;
			Main.DISPLAY_HEIGHT = 768;
			Main.fullscreen = false;
			Main.vSync = true;
			Main.antiAlias = false;
			Main.showFPS = false;
			Main.graphics = "medium";
			Main.music = true;
			Main.soundEffects = true;
			Main.soundVolume = 100;
			Main.musicVolume = 100;
		}
		Properties config = new Properties();
		// Properties holds only strings, so each value is turned into text; loadConfig reads these
		// same keys back.
		config.setProperty("width", Main.DISPLAY_WIDTH + "");
		config.setProperty("height", Main.DISPLAY_HEIGHT + "");
		config.setProperty("fullscreen", Main.fullscreen + "");
		config.setProperty("vSync", Main.vSync + "");
		config.setProperty("antiAlias", Main.antiAlias + "");
		config.setProperty("showFPS", Main.showFPS + "");
		config.setProperty("graphics", Main.graphics);
		config.setProperty("music", Main.music + "");
		config.setProperty("soundEffects", Main.soundEffects + "");
		config.setProperty("soundVolume", Main.soundVolume + "");
		config.setProperty("musicVolume", Main.musicVolume + "");
		write("config.properties", config);
	}

	// load the pilot's name and the last server connected to
	public static void loadUser(){
		Properties user = read("user.properties");
		if (user == null){
			saveUser(true);
			return;
		}
		Main.username = user.getProperty("username");
		Menu.lastServerAddress = user.getProperty("lastServer");
	}

	public static void saveUser(boolean defaults){
		if (defaults){
			Main.username = "Pilot";
			Menu.lastServerAddress = "";
		}
		Properties user = new Properties();
		user.setProperty("username", Main.username);
		user.setProperty("lastServer", Menu.lastServerAddress);
		write("user.properties", user);
	}

	// saved servers as pairs: address, name, address, name...
	public static String[] loadServers(){
		ArrayList<String> servers = new ArrayList<>();
		// Each record needs at least two fields: a line "host;Home" adds "host" and then "Home",
		// which keeps the pairs in order.
		for (String[] server : readData(serverFile)){
			servers.add(server[0]);
			servers.add(server[1]);
		}
		return servers.toArray(new String[0]);
	}

	// returns the saved map name, and restores the pilot's state unless only the map is wanted
	public static String loadGame(Level level, short slot, boolean mapOnly){
		// The slot picks the file: slot 0 reads game0.properties, the file the hud's continue
		// action writes.
		Properties game = read("game" + slot + ".properties");
		if (game == null)
			return null;
		// With mapOnly a caller learns which map a save leads to without changing the player.
		if (!mapOnly){
			level.player.credits = Short.parseShort(game.getProperty("credits"));
			level.player.health = Short.parseShort(game.getProperty("health"));
			level.player.shieldStrength = Short.parseShort(game.getProperty("shield"));
			level.player.weapon1.roundsLeft = Short.parseShort(game.getProperty("rounds1"));
			level.player.weapon2.roundsLeft = Short.parseShort(game.getProperty("rounds2"));
			// Cleared first so items bought in the running game do not mix with the saved ones.
			level.player.purchasedItems.clear();
			// The ids are saved comma-joined. An empty list was saved as "", and splitting that
			// gives one empty string, which the check skips; "3,7" restores 3 and 7.
			for (String id : game.getProperty("items").split(",")){
				if (!id.isEmpty())
					level.player.purchasedItems.add(Integer.parseInt(id));
			}
		}
		return game.getProperty("map");
	}

	// save the pilot's state to go on at the given map
	public static void saveGame(Level level, String mapName, short slot){
		Properties game = new Properties();
		game.setProperty("map", mapName);
		game.setProperty("credits", level.player.credits + "");
		game.setProperty("health", level.player.health + "");
		game.setProperty("shield", level.player.shieldStrength + "");
		game.setProperty("rounds1", level.player.weapon1.roundsLeft + "");
		game.setProperty("rounds2", level.player.weapon2.roundsLeft + "");
		// Joins the ids, so [3, 7] becomes "3,7" and no items becomes "", the form loadGame splits
		// again.
		game.setProperty("items", String.join(",", level.player.purchasedItems.stream().map(String::valueOf).toArray(String[]::new)));
		write("game" + slot + ".properties", game);
	}

	// fill the level from the data of its map: texts, spawn point, planets, stations, bots and pickups
	public static void loadMap(Level level){
		// The first field names the record kind, and lines of any other kind are ignored. If the
		// map has no level.txt, readData's error path leaves the level unfilled.
		for (String[] data : readData("bin/maps/" + level.mapName + "/level.txt")){
			switch (data[0]){
			case "title": level.title = data[1]; break;
			case "goal": level.goal = data[1]; break;
			case "start": level.start = data[1]; break;
			case "win": level.win = data[1]; break;
			case "fail": level.fail = data[1]; break;
			// String.split drops trailing empty fields, so a line "next;" gives just ["next"];
			// that is stored as "", meaning no next level.
			case "next": level.next = data.length > 1 ? data[1] : ""; break;
			case "spawn":
				level.spawnX = Float.parseFloat(data[1]);
				level.spawnY = Float.parseFloat(data[2]);
				// Moves the player to the spawn point as soon as the record is read.
				level.player.setPos(level.spawnX, level.spawnY, true);
				break;
			case "planet": // planet;x;y;size;gravity;blackHole;image
				// The file's field order differs from the constructor's: the image in field 6
				// comes first, then size, gravity and blackHole.
				level.planetList.add(new Planet(Integer.parseInt(data[1]), Integer.parseInt(data[2]), Requisites.loadTexture(data[6]),
						Short.parseShort(data[3]), Short.parseShort(data[4]), Boolean.parseBoolean(data[5])));
				break;
			case "station": // station;x;y;width;height;radius;action;pointerColor;sprite;message
				Interactive station = new Interactive(Integer.parseInt(data[1]), Integer.parseInt(data[2]), Short.parseShort(data[3]),
						Short.parseShort(data[4]), Short.parseShort(data[5]), data[6], data[9], Requisites.loadTexture(data[8]));
				// Field 7 is a colour string parsed by Slick's Color.decode.
				station.pointerColor = Color.decode(data[7]);
				level.interactiveList.add(station);
				break;
			case "bot": // bot;x;y;health;friendly;respawn;sprite
				Bot bot = new Bot(Float.parseFloat(data[1]), Float.parseFloat(data[2]), Bot.standardWidth, Bot.standardHeight, Boolean.parseBoolean(data[4]));
				bot.id = (short) (level.botList.size() + 1); // the player is 0: bots must tell themselves from the player
				bot.health = bot.spawnHealth = Short.parseShort(data[3]);
				bot.respawn = Boolean.parseBoolean(data[5]);
				bot.sprite = Requisites.loadTexture(data[6]);
				level.botList.add(bot);
				break;
			case "pickup": // pickup;x;y;type;value;sprite
				Pickup pickup = new Pickup();
				pickup.setType(data[3], Short.parseShort(data[4]));
				pickup.setSprite(Requisites.loadTexture(data[5]));
				pickup.setPos(Float.parseFloat(data[1]), Float.parseFloat(data[2]), true);
				level.pickupList.add(pickup);
				break;
			}
		}
	}

	// records of a shipped data file, blank lines and # comments left out
	public static ArrayList<String[]> readData(String path){
		ArrayList<String[]> records = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)){
				// Only lines whose very first character is # are skipped; a blank line is one made
				// of whitespace only.
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					records.add(line.split(";"));
			}
		} catch (IOException e) {
			// Passes true to Main.setError and returns the empty list.
			Main.setError("Error reading " + path + " - " + e.getMessage(), true);
		}
		return records;
	}

	private static Properties read(String name){
		// Every name is relative to saveDir.
		File file = new File(saveDir + name);
		if (!file.exists())
			return null;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
			return properties;
		} catch (IOException e) {
			System.err.println("Can't read " + file + " - " + e.getMessage());
			return null;
		}
	}

	private static void write(String name, Properties properties){
		// Creates the save folder on the first write; if that fails, opening the stream throws and
		// the message below is printed.
		new File(saveDir).mkdirs();
		try (OutputStream out = new FileOutputStream(saveDir + name)) {
			// Main.title becomes the header comment of the file.
			properties.store(out, Main.title);
		} catch (IOException e) {
			System.err.println("Can't save " + saveDir + name + " - " + e.getMessage());
		}
	}
}
