/*
 * Plays music on its own thread. In menu mode it starts the single theme track; otherwise run
 * walks the files of the playermusic folder in random order, one track at a time. The game thread
 * steers it through the volatile play and skip flags, which the track loop checks every 20 ms. It
 * stops the player for good with end, which waits for the thread before closing the current MP3.
 */
package game;

import de.lessvoid.nifty.controls.TextField;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public final class MusicPlayer extends Thread {

    // set by the game's thread and read by this one
    public volatile boolean play = false, skip = false, menuMusic;
    private volatile boolean end = false;

    public MP3 mp3;

    /**
     * status shows this text while play is set; it stays as is when the folder is empty or
     * missing, since no track is then chosen.
     */
    public String currentFile = "No files found.";

    public MusicPlayer(boolean menuMusic) {
        super("IG Custom Music");
        this.menuMusic = menuMusic;
    }

    private Random randomGenerator;
    private File dir;
    private String[] children;
    private int index;
    private ArrayList<Integer> usedIndex;

    public void end() {
        end = true;
        play = false;
        // let a level's player leave its loop, so that it starts no song after this
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closing after join means no loop is left that could still open a new track.
        if (mp3 != null) {
            mp3.close();
        }
    }

    public void stopCurrent() {
        play = false;
        mp3.close();
    }

    /**
     * Catches whatever stopCurrent throws, for example when no track has been opened yet and mp3
     * is still null.
     */
    public void tryStopCurrent() {
        try {
            stopCurrent();
        } catch (Exception e) {
            if (Main.debug) {
                System.out.println("Cant stop menu music player");
            }
        }
    }

    public void play() {
        play = true;
        if (menuMusic) {
            mp3 = new MP3("bin/sounds/music/theme.mp3");
            mp3.play();
        } else {
            dir = new File("playermusic");
            children = dir.list();
            randomGenerator = new Random();
            if (usedIndex == null) {
                usedIndex = new ArrayList<>(); // kept from track to track, so none repeats until all have played
            }
            if (children != null && children.length > 0) {

                // Draws until an index not yet played comes up, and clears usedIndex once every
                // index is in it. With three files and {0,1,2} used, the first redraw clears the
                // list and the next draw is taken whatever it is.
                index = randomGenerator.nextInt(children.length);
                while (usedIndex.contains(index)) {
                    if (usedIndex.size() == children.length) {
                        usedIndex.clear();
                    }
                    index = randomGenerator.nextInt(children.length);
                }
                // stopCurrent or end may have cleared play during the draw; then nothing is opened
                // and the thread returns.
                if (play) {
                    currentFile = children[index];
                    usedIndex.add(index);
                    Main.nifty.getCurrentScreen().findNiftyControl("currentSongText", TextField.class).setText(status());
                    mp3 = new MP3("playermusic/" + currentFile);
                    mp3.setVolume(1);
                    mp3.play();
                    // wait for the track to finish unless stopped or skipped
                    while (mp3.isPlaying()) {
                        if (!play || skip) {
                            // skip is reset here so one request skips just one track; the code
                            // after the loop then picks the next.
                            skip = false;
                            mp3.close();
                            break;
                        }
                        try {
                            sleep(20);
                        } catch (InterruptedException ex) {
                            System.err.println("Can't delay MusicPlayer.");
                        }
                    }
                    // Each finished or skipped track starts the next by calling play again on this
                    // thread; end stops the chain.
                    if (!end) {
                        play();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        play();
    }

    /**
     * While playing, returns the file name with every ".mp3" removed, so "intro.mp3" gives
     * "intro"; otherwise it returns a fixed message.
     */
    public String status() {
        if (play) {
            return currentFile.replace(".mp3", "");
        } else if (skip) {
            return "Skipping...";
        } else {
            return "Not currently playing.";
        }
    }

}
