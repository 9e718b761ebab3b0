/*
 * Holds the game's shared assets and small helpers in static state. init must run first: it
 * creates the lists that loadTexture and loadSprite search, then loads the background and every
 * font. Textures and sprite sheets are cached by full path, so each file is read from disk once.
 * It also counts frames for an on-screen FPS readout, draws random offsets and formats timestamps.
 */
package game;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.lwjgl.Sys;
import org.newdawn.slick.AngelCodeFont;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class Requisites {

    private static int fps;
    private static int currentFPS;
    private static long lastFPS;

    /**
     * Caches searched one entry at a time by resource path; no entry is ever removed.
     */
    private static LinkedList<Image> loadedTextures;
    private static LinkedList<SpriteSheet> loadedSprites;

    public static Image BG;

    public static AngelCodeFont tahoma, tahomaSmall, tahomaTiny, alien, alienSmall, alienLarge, alienBoldSmall, alienBold;

    public static void init(GameContainer gc) {

        loadedTextures = new LinkedList<Image>();
        loadedSprites = new LinkedList<SpriteSheet>();

        // Without the background the game exits, whether loading failed through an exception or
        // through a null result.
        try {
            BG = loadTexture("backgrounds/generalBG.png");
            if (BG == null) { // loadTexture gives null for a file it can't read
                gc.exit();
            }
        } catch (Exception e) {
            gc.exit();
        }

        loadFonts(gc);
    }

    public static void loadFonts(GameContainer gc) {
        try {
            tahoma = new AngelCodeFont("bin/fonts/tahoma.fnt", "bin/fonts/tahoma_0.png");
            tahomaSmall = new AngelCodeFont("bin/fonts/tahomaSmall.fnt", "bin/fonts/tahomaSmall_0.png");
            tahomaTiny = new AngelCodeFont("bin/fonts/tahomaTiny.fnt", "bin/fonts/tahomaTiny_0.png");
            alien = new AngelCodeFont("bin/fonts/alien.fnt", "bin/fonts/alien_0.png");
            alienSmall = new AngelCodeFont("bin/fonts/alienSmall.fnt", "bin/fonts/alienSmall_0.png");
            alienLarge = new AngelCodeFont("bin/fonts/alienLarge.fnt", "bin/fonts/alienLarge_0.png");
            alienBold = new AngelCodeFont("bin/fonts/alienBold.fnt", "bin/fonts/alienBold_0.png");
            alienBoldSmall = new AngelCodeFont("bin/fonts/alienBoldSmall.fnt", "bin/fonts/alienBoldSmall_0.png");
        } catch (SlickException e) {
            if (Main.debug) {
                System.err.println("Failed to load one or more fonts.");
                e.printStackTrace();
            } else {
                gc.exit();
            }
        }
    }

    /**
     * @return the current time in milliseconds
     */
    public static long getTime() {
        // Sys.getTime counts timer ticks. Multiplying by 1000 before dividing by ticks per second
        // keeps millisecond precision in integer math.
        return (Sys.getTime() * 1000) / Sys.getTimerResolution();
    }

    public static void initFPS() {
        lastFPS = getTime();
    }

    /**
     * calculate the fps
     */
    public static void updateFPS() {
        // Called once per frame after initFPS. Once more than a second has passed, the frames
        // counted become currentFPS; for example, 60 calls in that second show 60. Adding 1000,
        // rather than setting lastFPS to the current time, keeps the windows on whole-second
        // steps.
        if (getTime() - lastFPS > 1000) {
            currentFPS = fps;
            fps = 0;
            lastFPS += 1000;
        }
        fps++;
    }

    /**
     * display the fps on screen
     */
    public static void displayFPS() {
        // Needs loadFonts to have set tahoma.
        tahoma.drawString(100, 50, "" + currentFPS, Color.orange);
    }

    /**
     * Random value below max, negated at random when andNegative is set
     */
    public static int randomValue(int max, boolean andNegative) {
        Random random = new Random();
        // The result lies in 0 to max - 1, and nextInt throws IllegalArgumentException when max is
        // zero or negative. The sign flips on about half the draws, and only when andNegative is
        // set.
        int randomInt = random.nextInt(max);
        int randomNegative = random.nextInt(2);
        if (randomNegative == 1 && andNegative) {
            randomInt = -randomInt;
            System.out.println(randomInt);
            return randomInt;
        } else {
            return randomInt;
        }
    }

    public static String buttonEnabled(boolean enabled) {
        if (enabled) {
            return "Enabled";
        } else {
            return "Disabled";
        }
    }

    public static Image loadTexture(String path) {
        path = "bin/textures/" + path;
        Image texture;
        // A hit returns a copy of the stored image, so changes to it leave the cached one alone. A
        // miss loads the file, stores it and returns that same instance; a failed load returns
        // null.
        for (int x = 0; x < loadedTextures.size(); x++) {
            if (loadedTextures.get(x).getResourceReference().equals(path)) {
                return loadedTextures.get(x).copy();
            }
        }
        try {
            texture = new Image(path);
            loadedTextures.add(texture);
            return texture;
        } catch (SlickException e) {
            if (Main.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static SpriteSheet loadSprite(String path, int tileWidth, int tileHeight) {
        path = "bin/textures/" + path;
        SpriteSheet sprite;
        // Unlike loadTexture, a hit returns the shared sheet itself. For a path already loaded,
        // the tileWidth and tileHeight of a later call are ignored.
        for (int x = 0; x < loadedSprites.size(); x++) {
            if (loadedSprites.get(x).getResourceReference().equals(path)) {
                return loadedSprites.get(x);
            }
        }
        try {
            sprite = new SpriteSheet(path, tileWidth, tileHeight);
            loadedSprites.add(sprite);
            return sprite;
        } catch (SlickException e) {
            if (Main.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String longToDate(long longdate) {
        Date date = new Date(longdate);
        // Uses the default locale and time zone; K gives the hour from 0 to 11, shown with the
        // AM/PM marker.
        DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy - K:mm a");
        return formatter.format(date);
    }
}
