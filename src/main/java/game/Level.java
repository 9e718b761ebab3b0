/*
 * Holds the state of one playable map and drives it frame by frame. The constructor picks a map
 * name from the start command and then calls init, which loads the tile map, images, particles and
 * sounds, creates the local player and lets SaveLoad and HudOverlay fill in the rest. update
 * handles the one-time purchase load, HUD, player death and the low-health alarm. render draws
 * everything, and it also collects pickups, ages bullets, runs bot AI and respawns, resolves hits
 * and applies planet gravity. It reads the delta saved by the latest update, and both methods lock
 * the shared particleSystem.
 */
package game;

import static game.Requisites.alienBoldSmall;
import static game.Requisites.getTime;
import static game.Requisites.loadSprite;
import static game.Requisites.loadTexture;
import static game.Requisites.tahomaSmall;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import de.lessvoid.nifty.elements.render.ImageRenderer;

import entities.Bot;
import entities.Bullet;
import entities.Interactive;
import entities.Pickup;
import entities.Planet;
import entities.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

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

public class Level {

  private TiledMap map;
  /**
   * delta is copied from the latest update call; render has no delta parameter and uses this value
   * for bullet movement, bot AI and black-hole drain.
   */
  public int mapHeight, mapWidth, delta;
  public String mapName;
  public Player player;
  /**
   * The camera follows selectedPlayer rather than player; init points both at the same ship.
   */
  public Player selectedPlayer;
  public Planet planet;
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
  public Image loadButtonImage, saveButtonImage, entityOverlay, shopImage, arrow,
          dot, ship3DImage, pointerImage;
  public SpriteSheet shipImage1;
  public String title, goal, next, start, win, fail;
  public float time;
  /**
   * Time of the last low-health alarm playback, compared against a 7000 ms repeat interval in
   * update.
   */
  public long lastPlayed = getTime();
  /**
   * Not assigned in this class; whatever these hold when init runs becomes the new player's
   * starting position.
   */
  public float spawnX, spawnY;
  public boolean paused, end, confirmQuit, criticalAlertPlayed;
  /**
   * completedPurchase and completeEnd start false and latch true, so the actions they guard run
   * once per Level instance.
   */
  public boolean newGame = false, shopMenu, completedPurchase, completeEnd;

  public Level(GameContainer container, String command, String argument) {

    newGame = false;
    Main.started = false;
    String loaded;
    // Only "new" sets newGame, which later skips the second SaveLoad.loadGame in init; the other
    // commands keep the default false.
    switch (command) {
      case "next":
        mapName = Main.level.next; //The level being left names the next map
        break;
      case "new":
        mapName = "start";
        newGame = true;
        break;
      case "continue":
        // With the true flag loadGame returns a map name; null or an empty result falls back to
        // the "start" map.
        loaded = SaveLoad.loadGame(this, (short) 0, true);
        if (loaded == null || loaded.equals("")) {
          mapName = "start";
        } else {
          mapName = loaded;
        }
        break;
      case "multiplay":
        mapName = "start";
        break;
      case "specify":
        mapName = argument;
        break;
      //Normal menu level start
      default:
        // Any unrecognised command behaves exactly like "continue".
        loaded = SaveLoad.loadGame(this, (short) 0, true);
        if (loaded == null || loaded.equals("")) {
          mapName = "start";
        } else {
          mapName = loaded;
        }
        break;
    }

    init(container);
  }

  //init data
  private void init(GameContainer container) {

    //Set options
    paused = false;
    shopMenu = false;
    end = false;
    confirmQuit = false;
    criticalAlertPlayed = false;
    musicPlayer = new MusicPlayer(false);

    // Any load failure is passed to Main.setError with the map name and message instead of being
    // thrown, and init carries on to build the lists and player.
    try {
      //Initialise resources
      map = new TiledMap("bin/maps/" + mapName + "/map.tmx");
      // Map size in pixels is tiles times tile size, e.g. 100 tiles of 32 px gives 3200.
      mapWidth = map.getWidth() * map.getTileWidth();
      mapHeight = map.getHeight() * map.getTileHeight();
      camera = new Camera(map, mapWidth, mapHeight);
      particleSystem = ParticleIO.loadConfiguredSystem("resources/particlesystem/particleSystem.xml");
      shipImage1 = loadSprite("ships/ship1.png", 256, 128);
      entityOverlay = loadTexture("gui/interface/entityOverlay.png");
      shopImage = loadTexture("gui/interface/largePanelShopOverlay.png");
      ship3DImage = loadTexture("ships/3D.png");
      arrow = loadTexture("gui/arrow.gif");
      dot = loadTexture("gui/dot.gif");
      
      //Set arrow image rotation point
      arrow.setCenterOfRotation(arrow.getWidth() / 2, arrow.getHeight() / 2);
      dot.setCenterOfRotation(dot.getWidth() / 2, dot.getHeight() / 2);

      //Add sounds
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

    } catch (SlickException | IOException | RuntimeException ex) {
      if (Main.debug) {
        System.out.println("Can't load level files.");
        ex.printStackTrace();
      }
      Main.setError("Error loading level " + mapName + " - " + ex.getMessage(),true);
    }

    //Initialise ArrayLists
    playerList = new ArrayList<>();
    botList = new ArrayList<>();
    bulletList = new ArrayList<>();
    pickupList = new ArrayList<>();
    planetList = new ArrayList<>();
    interactiveList = new ArrayList<>();

    // The player is created and added to playerList before loadGame and loadMap are called with
    // this level.
    player = new Player(spawnX, spawnY, Player.standardWidth, Player.standardHeight, this, GameClient.clientAddress, shipImage1);
    selectedPlayer = player;
    playerList.add(player);

    //Set player weapon image on HUD
    Main.nifty.getScreen("hud").findElementByName("weaponImage")
            .getRenderer(ImageRenderer.class).setImage(player.currentWeapon.image);

    //Load game if not a new game
    if (newGame != true) {
      SaveLoad.loadGame(this, (short) 0, false);
    }

    SaveLoad.loadMap(this);
    HudOverlay.init(this);
  }

  //Update data for logic
  public void update(GameContainer container, int delta) {

    // Runs on the first update only, because the flag is set before loadPurchasedItems is called.
    if (!completedPurchase) {
      completedPurchase = true;
      player.loadPurchasedItems();
    }

    HudOverlay.update();
    Extras.updateConsole();

    //Check if paused
    if (!paused) {
      try {
        // Any exception from the particle update is swallowed, so a failing emitter does not stop
        // the frame.
        synchronized (particleSystem) { // remote players add emitters from the network thread
          particleSystem.update(delta);
        }
      } catch (Exception e) {
      }

      player.update(container, mapWidth, mapHeight, delta);
      this.delta = delta;

      // explode is called on every frame while health is at or below zero; the level only ends
      // once explodeTime has passed, and completeEnd makes the "info" HUD action fire a single
      // time.
      if (player.health <= 0) {
        player.explode();

        if (player.explodeTime < getTime()) {
          end = true;
          if (!completeEnd) {
            completeEnd = true;
            HudOverlay.buttonAction("info");
          }
        }
      }

      // The first frame below lowHealth plays both alarms at once; after that they repeat every
      // 7000 ms, e.g. played at 10000 they play again on the first frame after 17000.
      if (player.health < player.lowHealth) {
        if (!criticalAlertPlayed) {
          Main.nifty.getSoundSystem().getSound("criticalAlertSound").play();
          Main.nifty.getSoundSystem().getSound("warningSound").play();
          lastPlayed = getTime();
        } else {
          if (lastPlayed + 7000 < getTime()) {
            Main.nifty.getSoundSystem().getSound("criticalAlertSound").play();
            Main.nifty.getSoundSystem().getSound("warningSound").play();
            lastPlayed = getTime();
          }
        }

        criticalAlertPlayed = true;

      } else if (player.health > player.lowHealth && criticalAlertPlayed == true) {
        Main.nifty.getSoundSystem().getSound("criticalAlertSound").stop();
        Main.nifty.getSoundSystem().getSound("warningSound").stop();
        criticalAlertPlayed = false;
        lastPlayed = getTime();
      }
    }
  }

  //Render data to screen
  public void render(GameContainer container, Graphics graphics) {

    //Translate camera
    camera.translate(graphics, selectedPlayer);

    map.render(0, 0);

    //Draw  interactive objects
    for (Iterator<Interactive> interactiveIterator = interactiveList.iterator(); interactiveIterator.hasNext();) {
      Interactive currentInteractive = interactiveIterator.next();
      currentInteractive.draw();

      // Angle in degrees from the player to the interactive object, used both to place the pointer
      // and to rotate it.
      float angle = (float) toDegrees(atan2(currentInteractive.getY() - player.pos[1], currentInteractive.getX() - player.pos[0]));
      float absCosAngle = (float) abs(cos(toRadians(angle)));
      float absSinAngle = (float) abs(sin(toRadians(angle)));
      float magnitude;

      // Picks which screen edge the direction ray hits first. With an 800x600 display at angle 0,
      // 400*0 <= 300*1, so magnitude is 780/2/1 = 390 px; at 90 degrees the test fails and
      // magnitude is 580/2/1 = 290 px.
      if (((Main.DISPLAY_WIDTH / 2) * absSinAngle <= ((Main.DISPLAY_HEIGHT / 2) * absCosAngle))) {
        magnitude = ((Main.DISPLAY_WIDTH - 20) / 2) / absCosAngle;
      } else {
        magnitude = ((Main.DISPLAY_HEIGHT - 20) / 2) / absSinAngle;
      }

      float ax, ay;

      // Objects within half a display of the player count as on screen and the marker sits on the
      // object itself; otherwise it is pinned near the viewport edge along the angle.
      if (currentInteractive.pos[0] > player.pos[0] - (Main.DISPLAY_WIDTH / 2) && currentInteractive.pos[0] < player.pos[0] + (Main.DISPLAY_WIDTH / 2)
              && currentInteractive.pos[1] > player.pos[1] - (Main.DISPLAY_HEIGHT / 2) && currentInteractive.pos[1] < player.pos[1] + (Main.DISPLAY_HEIGHT / 2)) {
        ax = currentInteractive.pos[0];
        ay = currentInteractive.pos[1];
      } else {
        //Set arrow position
        ax = ((float) (cos(toRadians(angle)) * magnitude) + camera.viewPort.getCenterX()) - 10;
        ay = ((float) (sin(toRadians(angle)) * magnitude) + camera.viewPort.getCenterY()) - 10;
      }
      //Object on screen draw circle
      pointerImage = arrow;
      
      // This equality holds only when the on-screen branch copied the position directly, so
      // on-screen objects get the dot, nudged 6 px left and 16 px down, instead of the arrow.
      if(ax == currentInteractive.pos[0] && ay == currentInteractive.pos[1]){
            pointerImage = dot;
            ax = ax-6;
            ay+=16;
      }
      
      // The +90 offset aligns the arrow image with the atan2 direction.
      pointerImage.setRotation(angle + 90);
      pointerImage.draw(ax, ay, currentInteractive.pointerColor);

      //Display message
      if (currentInteractive.inRange(Main.level.player.pos, currentInteractive.radius)) {
        alienBoldSmall.drawString((camera.viewPort.getCenterX() - (alienBoldSmall.getWidth(currentInteractive.message) / 2)), (camera.viewPort.getY() + camera.viewPort.getHeight()) - 80, currentInteractive.message, Color.white);
      }
    }

    //Draw pickupList
    for (ListIterator<Pickup> pickupIterator = pickupList.listIterator(); pickupIterator.hasNext();) {
      Pickup currentPickup = pickupIterator.next();
      currentPickup.draw();

      // An overlapping pickup is applied and removed through the iterator; an unknown type still
      // plays the sound and is removed without any effect.
      if (currentPickup.box.intersects(player.box)) {
        Main.nifty.getSoundSystem().getSound("pickupSound").play();

        //Add pickup to user
        switch (currentPickup.type) {
          case "health":
            player.health += currentPickup.value;
            break;
          case "energy":
            player.shieldStrength += currentPickup.value;
            break;
          case "credit":
            player.credits += currentPickup.value;
            break;
          default:
            break;
        }

        System.out.println("Pickup used.");
        pickupIterator.remove();
      }
    }

    //Draw bulletList
    for (Iterator<Bullet> bulletIterator = bulletList.iterator(); bulletIterator.hasNext();) {
      Bullet currentBullet = bulletIterator.next();

      // An exploded bullet adds its explosion emitter on the first frame and is removed once that
      // emitter completes; an unexploded bullet is removed 2000 ms after timeFired; otherwise it
      // moves.
      if (currentBullet.exploded) {
        currentBullet.mainEmitter.setEnabled(false);

        if (!currentBullet.addedParticles) {
          currentBullet.addedParticles = true;
          particleSystem.addEmitter(currentBullet.explosionEmitter);
        } else {
          if (currentBullet.explosionEmitter.completed()) {
            currentBullet.explosionEmitter.setEnabled(false);
            bulletIterator.remove();
          }
        }
      } else if (currentBullet.timeFired + 2000 < getTime()) {
        currentBullet.explosionEmitter.setEnabled(false);
        currentBullet.mainEmitter.setEnabled(false);

        bulletIterator.remove();
      } else {
        // Bullets move here using the stored delta, and this path does not check paused.
        currentBullet.movement(getTime(), delta);
      }
    }

    //Draw planetList
    for (Iterator<Planet> planetIterator = planetList.iterator(); planetIterator.hasNext();) {
      Planet currentPlanet = planetIterator.next();
      currentPlanet.draw();
    }

    //Draw botList
    for (ListIterator<Bot> botIterator = botList.listIterator(); botIterator.hasNext();) {
      Bot currentBot = botIterator.next();

      if (!currentBot.exploded) {
        currentBot.draw();
        // Within 250 px the bot's health is printed and the overlay is drawn with a 25 px margin
        // on every side.
        if (currentBot.inRange(player.pos, 250)) {
          tahomaSmall.drawString(currentBot.getX(), currentBot.getY(), currentBot.health + "");
          entityOverlay.draw(currentBot.pos[0] - (currentBot.width / 2) - 25, currentBot.pos[1] - (currentBot.height / 2) - 25, currentBot.width + 50, currentBot.height + 50);
        }
      }

      // AI and removal or respawn of finished bots only happen while not paused.
      if (!paused) {
        currentBot.ai(playerList, botList, delta);

        if (currentBot.exploded) {
          if (currentBot.explosionEmitter.completed() && currentBot.emEmitter.completed()) {
            particleSystem.removeEmitter(currentBot.explosionEmitter);
            particleSystem.removeEmitter(currentBot.emEmitter);

            // The respawned bot copies sprite, respawn flag, spawnHealth and id, and starts at its
            // spawn position with full spawnHealth. ListIterator.add inserts it before the cursor,
            // so it is not visited again this frame.
            if (currentBot.respawn) {
              Bot bot = new Bot(currentBot.spawnPos[0], currentBot.spawnPos[1], currentBot.width, currentBot.height, currentBot.friendly);
              bot.sprite = currentBot.sprite;
              bot.respawn = currentBot.respawn;
              bot.spawnHealth = currentBot.spawnHealth;
              bot.health = currentBot.spawnHealth;
              bot.id = currentBot.id;
              botIterator.remove();
              botIterator.add(bot);
            } else {
              botIterator.remove();
            }
          }
        }
      }

      // Only friendly, unexploded bullets within width minus colOffset damage a bot, and each hit
      // marks the bullet exploded so it counts once.
      for (ListIterator<Bullet> bulletIterator = bulletList.listIterator(); bulletIterator.hasNext();) {
        Bullet currentBullet = bulletIterator.next();

        //Decrease bot's health if hit by bullet 
        if (currentBullet.inRange(currentBot.pos, currentBot.width - currentBot.colOffset) && currentBullet.friendly == true && currentBullet.exploded == false) {
          //Subtract strength of pulse only
          currentBot.health -= currentBullet.strength;

          currentBullet.exploded = true;
          Main.nifty.getSoundSystem().getSound("hitSound").play();
        }

        // This check runs for every bullet in the loop, but the 80-credit reward and explosion
        // sound are only produced while the bot's exploded flag is still false.
        if (currentBot.health <= 0) {

          if (!currentBot.exploded) {
            //Spawn pickups at location of bot
            Pickup rewardPickup = new Pickup();
            rewardPickup.setType("credit", (short) 80);
            rewardPickup.setSprite(Requisites.loadTexture("pickups/credit.png"));
            rewardPickup.setPos(currentBot.getX(), currentBot.getY(), false);
            pickupList.add(rewardPickup);
            Main.nifty.getSoundSystem().getSound("explosionSound").play();
          }

          currentBot.explode();
        }
      }
    }

    for (ListIterator<Player> playerIterator = playerList.listIterator(); playerIterator.hasNext();) {
      Player currentPlayer = playerIterator.next();

      //Do gravity
      for (Planet currentPlanet : planetList) {

        // Gravity applies to each planet within 2000 px, and only when not paused.
        if (!paused && currentPlanet.inRange(currentPlayer.pos, 2000.0f)) {

          double dx = currentPlayer.pos[0] - currentPlanet.pos[0];
          double dy = currentPlayer.pos[1] - currentPlanet.pos[1];
          // Distance is truncated to an int; players within 5 px are skipped, which also keeps the
          // divisions below away from zero.
          int distance = (int) Math.sqrt((dx * dx) + (dy * dy));

          if (distance > 5) {

            short maxForce = 10;
            //TODO balance force

            //ax = -(r.x) / magR * G(planet mass)/(planet radius^2)
            //Find force acting on player
            double force = (20.0 * currentPlanet.gravity) / (distance * distance);

            //Don't go faster than maxForce
            if (force > maxForce) {
              force = maxForce;
            }

            //Direction unit vector
            double difX = (currentPlanet.pos[0] - currentPlayer.pos[0]) / distance;
            double difY = (currentPlanet.pos[1] - currentPlayer.pos[1]) / distance;

            //Get gravity pull
            double gravX = (difX) * force;
            double gravY = (difY) * force;

            //Pull player towards planet
            currentPlayer.pos[0] += gravX;
            currentPlayer.pos[1] += gravY;

            // Near a black hole the shield drains 0.1 per ms of delta before health does, e.g.
            // delta 16 takes 1.6, and the short cast truncates 48.4 to 48.
            if (currentPlanet.blackHole && distance < 300) {
              currentPlayer.shieldUp = false;
              if (currentPlayer.shieldStrength > 0) {
                currentPlayer.shieldStrength = (short) (currentPlayer.shieldStrength - (0.1 * delta));
              } else {
                currentPlayer.shieldUp = false;
                currentPlayer.shieldEnabled = false;
                currentPlayer.health = (short) (currentPlayer.health - (0.1 * delta));
              }
            }
          }
        }
      }

      //Used to detect collision between player and bullets
      for (ListIterator<Bullet> bulletIterator = bulletList.listIterator(); bulletIterator.hasNext();) {
        Bullet currentBullet = bulletIterator.next();

        // Only hostile, unexploded bullets hit players; marking the bullet exploded lets the
        // bullet loop above finish and remove it on later frames.
        if (currentBullet.inRange(currentPlayer.pos, currentPlayer.width - currentPlayer.colOffset) && currentBullet.friendly == false && currentBullet.exploded == false) {

          //If shields on and have enough energy
          if (currentPlayer.shieldUp && currentPlayer.shieldEnabled) {
            Main.nifty.getSoundSystem().getSound("sheildHitSound").play();
            currentPlayer.shieldStrength -= currentBullet.strength;

            //Disable shield if run out of energy
            if (currentPlayer.shieldStrength <= 0) {
              currentPlayer.shieldUp = false;
              currentPlayer.shieldEnabled = false;
            }
          } else {
            Main.nifty.getSoundSystem().getSound("hitSound").play();
            currentPlayer.health -= currentBullet.strength;
          }

          currentBullet.exploded = true;
        }
      }

      // The particle system is rendered once for each player in the list, each time before that
      // player's ship.
      try {
        synchronized (particleSystem) { // remote players add emitters from the network thread
          particleSystem.render();
        }
      } catch (Exception e) {
      }
        
      //Draw current player
      if (currentPlayer.drawShip) {
        currentPlayer.render(graphics);
      }
    }

    //Show menu
    graphics.translate(-camera.transX, -camera.transY);
    Main.nifty.render(false);
    graphics.translate(camera.transX, camera.transY);
    
    Extras.renderConsole(container, graphics);
  }

  //Button click handler
  public void buttonAction(String id) {
    switch (id) {
      case "":
        break;
    }
  }

  //Returns the value for the given name
  public String getValue(String id) {
    switch (id) {
      case "currentSong":
        if (Main.music) {
          return Main.level.musicPlayer.status();
        } else {
          return "Silence";
        }
      case "":
        return "";
      default:
        return "";
    }
  }

}
