/*
 * Holds one playable level: the constructor picks a map name and init loads the tiled map, camera,
 * images, particles and named sounds, then creates the entity lists and the local player. update
 * runs the player, the death check and the low-health alarm. render draws the world, but it also
 * runs much of the game logic: pickup collection, bullet lifetimes, bot AI and respawn, bullet
 * hits, and planet gravity. The level therefore only plays correctly when update and render are
 * both called each frame. update stores its frame delta in a field, and render reuses that value.
 */
package game;

import de.lessvoid.nifty.elements.render.ImageRenderer;

import entities.Bot;
import entities.Bullet;
import entities.Interactive;
import entities.Pickup;
import entities.Planet;
import entities.Player;

import java.io.IOException;
import java.util.ArrayList;

import multiplayer.GameClient;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.particles.ParticleIO;
import org.newdawn.slick.particles.ParticleSystem;
import org.newdawn.slick.tiled.TiledMap;

public class Level_1 {
	
	/**
	 * Loaded from bin/maps/<mapName>/map.tmx; its tile counts times tile sizes give mapWidth and
	 * mapHeight in pixels.
	 */
	private TiledMap map;
	
	public int mapHeight, mapWidth;
	/**
	 * Written by update and read by render for bullet movement, bot AI and black-hole drain, so
	 * render always uses the delta of the last update.
	 */
	public int delta;
	public String mapName;
	/**
	 * The camera follows selectedPlayer, while gameplay checks such as range, pickups and gravity
	 * drain use player; init makes them the same object.
	 */
	public Player player, selectedPlayer;
	/**
	 * currentPlanet is overwritten as the loop variable in both planet loops of render.
	 */
	public Planet planet, currentPlanet;
	private Bot currentBot;
	public Camera camera;
	public MusicPlayer musicPlayer;
	public Interactive station;
	public ParticleSystem particleSystem;
	
	public ArrayList<Player> playerList;
	public ArrayList<Bot> botList;
	public ArrayList<Bullet> bulletList;
	public ArrayList<Pickup> pickupList;
	public ArrayList<Planet> planetList;
	public ArrayList<Interactive> interactiveList;
	
	public Image loadButtonImage, saveButtonImage, entityOverlay;
	public Image shopImage;
	/**
	 * render draws arrow at the screen edge for off-screen interactives and dot beside the target
	 * when it is on screen; pointerImage holds whichever was chosen last.
	 */
	public Image arrow, dot;
	public Image ship3DImage;
	public Image pointerImage;
	
	public SpriteSheet shipImage1;
	public String title, goal, next, start, win, fail;
	/**
	 * Time of the last low-health alarm. It starts at construction time and controls the 7000-unit
	 * repeat interval in update.
	 */
	public float time, lastPlayed = Requisites.getTime();
	/**
	 * The player is built from these during init, which runs inside the constructor before any
	 * caller can assign them, so the player starts at 0, 0.
	 */
	public float spawnX, spawnY;
	
	public boolean paused, end, confirmQuit, criticalAlertPlayed;
	public boolean newGame = false;
	public boolean shopMenu;
	/**
	 * Both are one-shot latches: completedPurchase loads bought items on the first update, and
	 * completeEnd fires the "info" HUD action once after death.
	 */
	public boolean completedPurchase, completeEnd;
	
	
	/**
	 * "next" takes the next field of the level currently in Main.level, "new" and "multiplay" load
	 * "start", and "specify" uses argument. "continue" and unknown commands leave mapName
	 * unassigned. Only "new" sets newGame.
	 */
	public Level_1(GameContainer gc, String command, String argument) {
		Main.started = false;
		switch(command) {
			case "next": mapName = Main.level.next; break;
			case "continue": break;
			case "new": mapName = "start"; newGame = true; break;
			case "multiplay": mapName = "start"; break;
			case "specify": mapName = argument; break;
			default: break;
		}
		init(gc);
		
	}

	
	private void init(GameContainer gc) {
		
		paused = false;
		shopMenu = false;
		end = false;
		confirmQuit = false;
		criticalAlertPlayed = false;
		
		musicPlayer = new MusicPlayer(false);
		
		try {
			
			map = new TiledMap("bin/maps/"+ mapName +"/map.tmx");
			
			// Pixel size of the map, e.g. 100 tiles of 32 px give 3200; the camera and
			// player.update use these as world bounds.
			mapWidth = map.getWidth() * map.getTileWidth();
			mapHeight = map.getHeight() * map.getTileHeight();
			
			camera = new Camera(map, mapWidth, mapHeight);
			
			// Shared by all emitters: bullet explosions are added to it in render, and bot
			// emitters are removed from it when finished.
			particleSystem = ParticleIO.loadConfiguredSystem("resources/particlesystem/particleSystem.xml");
			shipImage1 = Requisites.loadSprite("ships/ship1.png", 256, 128);
			entityOverlay = Requisites.loadTexture("gui/interface/entityOverlay.png");
			shopImage = Requisites.loadTexture("gui/interface/largePanelShopOverlay.png");
			ship3DImage = Requisites.loadTexture("ships/3D.png");
			arrow = Requisites.loadTexture("gui/arrow.gif");
			dot = Requisites.loadTexture("gui/dot.gif");
			// Centring the rotation point lets render turn the pointer with setRotation without
			// shifting where it lands.
			arrow.setCenterOfRotation(arrow.getWidth() / 2, arrow.getHeight() / 2);
			dot.setCenterOfRotation(dot.getWidth() / 2, dot.getHeight() / 2);
			
			// update and render look these sounds up by these exact strings, including the
			// "sheild" spelling, so any rename must change both sides.
			Main.nifty.getSoundSystem().addSound("explosionSound", "bin/sounds/misc/explosion-large.wav");
			Main.nifty.getSoundSystem().addSound("hitSound", "bin/sounds/misc/explosion-small.wav");
			Main.nifty.getSoundSystem().addSound("sheildUpSound", "bin/sounds/weapons/sheild-up.wav");
			Main.nifty.getSoundSystem().addSound("sheildDownSound", "bin/sounds/weapons/sheild-down.wav");
			Main.nifty.getSoundSystem().addSound("sheildHitSound", "bin/sounds/weapons/sheild-hit.wav");
			Main.nifty.getSoundSystem().addSound("weaponFireSound", "bin/sounds/weapons/pulse-cannon.wav");
			Main.nifty.getSoundSystem().addSound("missFireSound", "bin/sounds/gui/mouseClick.wav");
			Main.nifty.getSoundSystem().addSound("pickupSound", "bin/sounds/misc/pick-up.wav");
			Main.nifty.getSoundSystem().addSound("shipHumSound", "bin/sounds/ships/hum.wav");
			Main.nifty.getSoundSystem().addSound("criticalAlertSound", "bin/sounds/misc/critical-systems.wav");
			Main.nifty.getSoundSystem().addSound("warningSound", "bin/sounds/misc/warning.wav");
			
		} catch (SlickException | IOException e1) {
			if (Main.debug) {
				System.out.println("Can't load level files.");
				e1.printStackTrace();
			}
			Main.setError("Error loading level " + mapName + " - " + e1.getMessage(), true);
		}
		
		playerList = new ArrayList<Player>();
		botList = new ArrayList<Bot>();
		bulletList = new ArrayList<Bullet>();
		pickupList = new ArrayList<Pickup>();
		planetList = new ArrayList<Planet>();
		interactiveList = new ArrayList<Interactive>();
		
		// Passes the current Main.level and the client address to the player, along with the ship
		// sprite sheet loaded above.
		player = new Player(spawnX, spawnY, Player.standardWidth, Player.standardHeight, Main.level, GameClient.clientAddress, shipImage1);
		selectedPlayer = player;
		playerList.add(player);
		
		// Requires a "hud" screen with a "weaponImage" element, and shows the player's current
		// weapon icon there.
		Main.nifty.getScreen("hud").findElementByName("weaponImage").getRenderer(ImageRenderer.class)
				.setImage(player.currentWeapon.image);
		
		if (!newGame) {
		}
	}
	
	
	public void update(GameContainer gc, int delta) {
		
		if (!completedPurchase) {
			completedPurchase = true;
			player.loadPurchasedItems();
		}
		// The HUD and the console keep updating while the game is paused; only the block below is
		// skipped.
		HudOverlay.update();
		Extras.updateConsole();
		
		if (paused) {
			// Game paused.
		} else {
			try {
				particleSystem.update(delta);
			} catch (Exception e) {}
			player.update(gc, mapWidth, mapHeight, delta);
			this.delta = delta;
			// At zero health, explode is called every frame. Once player.explodeTime has passed,
			// end is set and the "info" action is sent only once.
			if (player.health <= 0) {
				player.explode();
				if (player.explodeTime < Requisites.getTime()) {
					end = true;
					if (!completeEnd) {
						completeEnd = true;
						HudOverlay.buttonAction("info");
					}
				}
			}
			
			
			// The first frame below lowHealth plays both alarms at once. After that they replay
			// only when 7000 time units have passed, e.g. lastPlayed 10000 replays after 17000.
			// Health exactly equal to lowHealth matches neither branch, so the alarm state is
			// kept.
			if (player.health < player.lowHealth) {
				if (!criticalAlertPlayed) {
					Main.nifty.getSoundSystem().getSound("criticalAlertSound").play();
					Main.nifty.getSoundSystem().getSound("warningSound").play();
					lastPlayed = Requisites.getTime();
				} else if ((lastPlayed + 7000) < Requisites.getTime()) {
					Main.nifty.getSoundSystem().getSound("criticalAlertSound").play();
					Main.nifty.getSoundSystem().getSound("warningSound").play();
					lastPlayed = Requisites.getTime();
				}
				criticalAlertPlayed = true;
			} else if ((player.health > player.lowHealth) && criticalAlertPlayed) {
				Main.nifty.getSoundSystem().getSound("criticalAlertSound").stop();
				Main.nifty.getSoundSystem().getSound("warningSound").stop();
				criticalAlertPlayed = false;
				lastPlayed = Requisites.getTime();
			}
		}
	}

	public void render(GameContainer gc, Graphics g) {
		
		// Everything drawn until the reverse translation below uses world coordinates.
		camera.translate(g, selectedPlayer);
		map.render(0, 0);
		
		
		for (short i = 0; i < interactiveList.size(); i++) {
			Interactive currentInteractive = interactiveList.get(i);
			
			currentInteractive.draw();
			
			// Direction from the player to the interactive, in degrees, as the angle of the vector
			// (target minus player).
			float angle = (float) Math.toDegrees(Math.atan2(currentInteractive.getY() - player.pos[1], currentInteractive.getX() - player.pos[0]));
			
			float absCosAngle = (float) Math.abs(Math.cos(Math.toRadians(angle)));
			float absSinAngle = (float) Math.abs(Math.sin(Math.toRadians(angle)));

			float magnitude;
			
			// Picks which screen edge the direction ray meets first, by comparing the angle's
			// slope with the screen aspect. For an 800×600 screen at angle 0, sin is 0, so the
			// vertical edge wins: magnitude = 780/2 = 390 px from the centre. At 90 degrees, 400 >
			// 0, so magnitude = 580/2 = 290.
			if (Main.DISPLAY_WIDTH/2*absSinAngle <= Main.DISPLAY_HEIGHT/2*absCosAngle) {
				magnitude = (Main.DISPLAY_WIDTH-20)/2 / absCosAngle;
			} else {
				magnitude = (Main.DISPLAY_HEIGHT-20)/2 / absSinAngle;
			}
			
			float ax, ay;
			
			// Inside a screen-sized box around the player, the pointer sits on the target itself.
			// Otherwise it is placed along the ray from the viewport centre at the edge distance,
			// with a 10 px offset.
			if ((currentInteractive.pos[0] > player.pos[0] - Main.DISPLAY_WIDTH/2)
			   && (currentInteractive.pos[0] < player.pos[0] + Main.DISPLAY_WIDTH/2)
			   && (currentInteractive.pos[1] > player.pos[1] - Main.DISPLAY_HEIGHT/2)
			   && (currentInteractive.pos[1] < player.pos[1] + Main.DISPLAY_HEIGHT/2)) {
				ax = currentInteractive.pos[0];
				ay = currentInteractive.pos[1];
			} else {
				ax = (float) (Math.cos(Math.toRadians(angle)) * magnitude) + camera.viewPort.getCenterX() - 10;
				ay = (float) (Math.sin(Math.toRadians(angle)) * magnitude) + camera.viewPort.getCenterY() - 10;
			}
			
			pointerImage = arrow;
			// The equality holds when the on-screen branch was taken, so on-screen targets get the
			// dot, nudged 6 px left and 16 px down.
			if ((ax == currentInteractive.pos[0]) && (ay == currentInteractive.pos[1])) {
				pointerImage = dot;
				ax -= 6;
				ay += 16;
			}
			pointerImage.setRotation(angle + 90);
			pointerImage.draw(ax, ay, currentInteractive.pointerColor);
			
			// Draw message if in range.
			if (currentInteractive.inRange(Main.level.player.pos, currentInteractive.radius)) {
				// Centres the message horizontally and draws it 80 px above the bottom of the
				// viewport.
				Requisites.alienBoldSmall.drawString(
						camera.viewPort.getCenterX() - (Requisites.alienBoldSmall.getWidth(currentInteractive.message) / 2),
						camera.viewPort.getY() + camera.viewPort.getHeight() - 80, currentInteractive.message, Color.white);
			}
		}
		
		// Pickup list.
		for (short p = 0; p < pickupList.size(); p++) {
			// Pickups are collected during rendering when their box overlaps the player's box. An
			// unknown type still plays the sound and is removed, but changes nothing.
			Pickup currentPickup = pickupList.get(p);
			currentPickup.draw();
			if (currentPickup.box.intersects(player.box)) {
				Main.nifty.getSoundSystem().getSound("pickupSound").play();
				switch(currentPickup.type) {
				case "health":
					player.health += currentPickup.value;
					break;
				case "energy":
					player.shieldStrength += currentPickup.value;
					break;
				case "credit":
					player.credits += currentPickup.value;
					break;
				}
				System.out.println("Pickup used.");
				// Decrementing the index after removal makes the loop revisit the same slot, which
				// now holds the next pickup, so none is skipped.
				pickupList.remove(p--);
			}
		}
		
		// Bullet list.
		for (short b = 0; b < bulletList.size(); b++) {
			// Exploded bullets turn off their trail. On the first frame they add their explosion
			// emitter, and they are removed once it completes. Unexploded bullets are dropped 2000
			// time units after firing; all others move.
			Bullet currentBullet = bulletList.get(b);
			if (currentBullet.exploded) {
				currentBullet.mainEmitter.setEnabled(false);
				if (!currentBullet.addedParticles) {
					currentBullet.addedParticles = true;
					particleSystem.addEmitter(currentBullet.explosionEmitter);
				} else if (currentBullet.explosionEmitter.completed()) {
					currentBullet.explosionEmitter.setEnabled(false);
					bulletList.remove(b--);
				}
			} else if ((currentBullet.timeFired + 2000) < Requisites.getTime()) {
				currentBullet.explosionEmitter.setEnabled(false);
				currentBullet.mainEmitter.setEnabled(false);
				bulletList.remove(b--);
			} else {
				currentBullet.movement(Requisites.getTime(), delta);
			}
		}
		
		// Planet list.
		for (short e = 0; e < planetList.size(); e++) {
			currentPlanet = planetList.get(e);
			currentPlanet.draw();
		}
		
		// Bot list.
		for (short e = 0; e < botList.size(); e++) {
			// Live bots are drawn. Within 250 px they also get a health label and an overlay that
			// extends 25 px on each side, hence width + 50.
			currentBot = botList.get(e);
			if (!currentBot.exploded) {
				currentBot.draw();
				if (currentBot.inRange(player.pos, 250)) {
					Requisites.tahomaSmall.drawString(currentBot.getX(), currentBot.getY(), ((currentBot.health) + ""));
					entityOverlay.draw(
							currentBot.pos[0] - (currentBot.width / 2) - 25,
							currentBot.pos[1] - (currentBot.height / 2) - 25,
							currentBot.width + 50, currentBot.height + 50
					);
				}
			}
			
			// AI runs only while unpaused. An exploded bot is removed once both its emitters
			// finish. A respawning bot is replaced by a fresh one at spawnPos, with its sprite,
			// respawn flag, spawnHealth and id copied. The new bot is appended, so this same pass
			// reaches it, because size is re-read each iteration.
			if (!paused) {
				currentBot.ai(playerList, botList, delta);
				if (currentBot.exploded) {
					if (currentBot.explosionEmitter.completed() && currentBot.emEmitter.completed()) {
						particleSystem.removeEmitter(currentBot.explosionEmitter);
						particleSystem.removeEmitter(currentBot.emEmitter);
						if (currentBot.respawn) {
							Bot bot = new Bot(currentBot.spawnPos[0], currentBot.spawnPos[1],
									currentBot.width, currentBot.height, currentBot.friendly);
							bot.sprite = currentBot.sprite;
							bot.respawn = currentBot.respawn;
							bot.spawnHealth = currentBot.spawnHealth;
							bot.health = currentBot.spawnHealth;
							bot.id = currentBot.id;
							botList.remove(e--);
							botList.add(bot);
						} else {
							botList.remove(e--);
						}
					}
				}
			}
			
			// Friendly bullets within width minus colOffset of the bot deal their strength once;
			// setting exploded stops them from hitting again.
			for (short b = 0; b < bulletList.size(); b++) {
				if (bulletList.get(b).inRange(currentBot.pos, currentBot.width-currentBot.colOffset)) {
					if (bulletList.get(b).friendly && !bulletList.get(b).exploded) {
						currentBot.health -= bulletList.get(b).strength;
						bulletList.get(b).exploded = true;
						Main.nifty.getSoundSystem().getSound("hitSound").play();
					}
				}
				
				// The credit reward of 80 is spawned only while the bot is not yet exploded, so
				// one kill drops one pickup even though explode is called on later checks.
				if (currentBot.health <= 0) {
					if (!currentBot.exploded) {
						Pickup rewardPickup = new Pickup();
						rewardPickup.setType("credit", (short)80);
						rewardPickup.setSprite(Requisites.loadTexture("pickups/credit.png"));
						rewardPickup.setPos(currentBot.getX(), currentBot.getY(), false);
						pickupList.add(rewardPickup);
						Main.nifty.getSoundSystem().getSound("explosionSound").play();
					}
					currentBot.explode();
				}
			}
		}
		
		// Player list.
		for (short pl = 0; pl < playerList.size(); pl++) {
			Player currentPlayer = playerList.get(pl);
			
			// Planets.
			for (short p = 0; p < planetList.size(); p++) {
				currentPlanet = planetList.get(p);
				if (!paused) {
					// Within 2000 px, the player is pulled toward the planet by force =
					// 20·gravity/distance², capped at 10 px per frame. For example, gravity 50000
					// at distance 500 gives 4, and at distance 100 it is capped at 10. Distances
					// of 5 or less are skipped, which also avoids dividing by zero.
					if (currentPlanet.inRange(currentPlayer.pos, 2000)) {
						double dx = currentPlayer.pos[0] - currentPlanet.pos[0];
						double dy = currentPlayer.pos[1] - currentPlanet.pos[1];
						int distance = (int) Math.sqrt(dx * dx + dy * dy);
						if (distance > 5) {
							short maxForce = 10;
							double force = 20.0 * currentPlanet.gravity / (distance * distance);
							if (force > maxForce) {
								force = maxForce;
							}
							double difX = (currentPlanet.pos[0] - currentPlayer.pos[0]) / distance;
							double difY = (currentPlanet.pos[1] - currentPlayer.pos[1]) / distance;
							double gravX = (difX * force);
							double gravY = (difY * force);
							currentPlayer.pos[0] += gravX;
							currentPlayer.pos[1] += gravY;
							
							// Within 300 px of a black hole the shield is forced down and drained
							// at 0.1 per unit of delta, e.g. 1.6 per 16-unit frame. Once the
							// shield is empty, health drains at the same rate instead.
							if (currentPlanet.blackHole && (distance < 300)) {
								currentPlayer.shieldUp = false;
								if (currentPlayer.shieldStrength > 0) {
									currentPlayer.shieldStrength -= 0.1 * delta;
								} else {
									currentPlayer.shieldUp = false;
									currentPlayer.shieldEnabled = false;
									currentPlayer.health -= 0.1 * delta;
								}
							}
						}
					}
				}
			}
			
			// Bullets.
			for (short b = 0; b < bulletList.size(); b++) {
				// Enemy bullets are taken by the shield if it is up and enabled, and disable it at
				// zero or below; otherwise they reduce health. Either way the bullet is marked
				// exploded, so it hits once.
				if (bulletList.get(b).inRange(currentPlayer.pos, currentPlayer.width-currentPlayer.colOffset)) {
					if (!bulletList.get(b).friendly && !bulletList.get(b).exploded) {
						if (currentPlayer.shieldUp && currentPlayer.shieldEnabled) {
							Main.nifty.getSoundSystem().getSound("sheildHitSound").play();
							currentPlayer.shieldStrength -= bulletList.get(b).strength;
							if (currentPlayer.shieldStrength <= 0) {
								currentPlayer.shieldUp = false;
								currentPlayer.shieldEnabled = false;
							}
						} else {
							Main.nifty.getSoundSystem().getSound("hitSound").play();
							currentPlayer.health -= bulletList.get(b).strength;
						}
						bulletList.get(b).exploded = true;
					}
				}
			}
			
			// This call sits inside the player loop, so particles are rendered once per player,
			// and any exception is ignored.
			try {
				particleSystem.render();
			} catch (Exception e) {}
			
			// Render it.
			if (currentPlayer.drawShip) {
				currentPlayer.render(g);
			}
		}
		
		// Undoing the camera offset makes Nifty draw its GUI in screen coordinates; the offset is
		// restored before the console is drawn.
		g.translate(-camera.transX, -camera.transY);
		
		Main.nifty.render(false);
		g.translate(camera.transX, camera.transY);
		Extras.renderConsole(gc, g);
		
	}

	
	public void buttonAction(String id) {
		switch(id) {
			
			case "":
			default: break;
		}
	}
	
	/**
	 * "currentSong" returns the music player's status when Main.music is on and "Silence"
	 * otherwise; every other id gives an empty string.
	 */
	public String getValue(String id) {
		switch(id) {
			
			case "currentSong": if (Main.music) return Main.level.musicPlayer.status();
								else return "Silence";
			
			case "": return "";
			default: return "";
		}
	}
	
}
