package game;

import de.lessvoid.nifty.render.NiftyImage;

public class Weapon {

    public String name;
    /**
     * tempGained, maxTemp and strength are set only by setType, so a type number other than 0 or 1
     * leaves them zero and name null.
     */
    public short temp = 0, tempGained, maxTemp, strength, roundsLeft;
    public boolean active = true;

    public NiftyImage image;

    public Weapon(short num) {
        setType(num);
    }

    /**
     * Picks stats and HUD image by type number; the image loads last, so stats stay set if loading
     * throws.
     */
    private void setType(short num) {
        try {
            if (num == 0) {
                name = "Ion Cannon";
                tempGained = 30;
                maxTemp = 100;
                strength = 10;
                image = Main.nifty.getRenderEngine().createImage(Main.nifty.getScreen("hud"), "bin/textures/gui/interface/ionCannon.png", false);
            } else if (num == 1) {
                name = "Energy Cannon";
                tempGained = 100;
                maxTemp = 100;
                strength = 70;
                image = Main.nifty.getRenderEngine().createImage(Main.nifty.getScreen("hud"), "bin/textures/gui/interface/energyCannon.png", false);
            }
        } catch (Exception e) {
            // Debug mode only prints the failure; otherwise Main.setError gets the exception
            // message.
            if (Main.debug) {
                System.out.println("Can't load weapon image.");
                e.printStackTrace();
            } else {
                Main.setError("Error loading weapons - " + e.getMessage(), true);
            }
        }
    }
}
