/*
 * Models the player's ship: movement, steering, shield fading, health and shield regeneration,
 * explosion effects and store purchases. The input methods acceleration, rotation and drag change
 * speed and the two angles, and update then turns them into movement along the travel angle. The
 * heading is kept in fakeRotation and drives drawing and thruster placement, while rotation is the
 * direction of travel. update, render and toggleShield share the shield flags and the shield
 * sprite's alpha. loadPurchasedItems reapplies saved purchases through purchaseItem without
 * charging credits.
 */
package entities;

import game.HudOverlay;
import game.Level;
import game.Main;
import game.Requisites;
import game.Weapon;

import java.util.ArrayList;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.geom.Vector2f;
import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;

public final class Player extends Entity
{
    public static final short standardWidth = 100; //Standard Constants for the player Width
    public static final short standardHeight = 150; //Standard Constants for the player Height
    public String address, name; //Identifier for network players
    public short health = 100, //Player's Health
            midHealth = 60, //Limit for healths low on health
            lowHealth = 30, //Limit for criminally low on health
            credits = 0;
    /**
     * Tracks whether flameEmitter is currently in the level's particle system, so it is added and
     * removed only once per change.
     */
    private boolean isOnFire = false;
    private float healthCharge = 0, shieldCharge = 0; //Fractions regenerated but not yet whole points
    /**
     * Ids of non-reusable items bought; loadPurchasedItems reapplies these.
     */
    public ArrayList<Integer> purchasedItems;
    public Vector2f trans; //Translation per frame
    public Image ftlSprite, //Light speed sprite
            shieldSprite = null; //Shield image
    public boolean drawShip = true; //Draw ship?
    public ConfigurableEmitter flameEmitter, //Particle emitters
            thrusterEmitter1,
            thrusterEmitter2,
            emEmitter,
            explosionEmitter;
    //Speed stats
    public short sublightSpeedLimit = 50, //Speed Limit
            speedLimit = sublightSpeedLimit, ftlSpeedLimit = (short)(sublightSpeedLimit * 2); //Speed Limit
    //Drag and turning
    public float drag = 20,
            fakeRotation = 0, //Dummy angle for spaceship model compensation
            rotationSpeed = 0, rotationSpeedLimit = 40,
            acceleration = 15,
            speed = 0; //Speed of craft
    /**
     * Used by update: below this strength the shield slowly regains points.
     */
    public short shieldChargePoint = 10, //Shield strength below which the shield recharges
            shieldStrength = 100; //Strength of shield
    public boolean activateShield = false, //Turn on shield?
            shieldUp = false, //Is shield Up
            shieldEnabled = true, //is Shield functionality possible
            fadeShield = false, //Are we fading?
            thrust = false; //Boost?
    public Weapon weapon1, weapon2, currentWeapon;
    private Level level;
    /**
     * Sprite sheet cells 0, 1 and 2 of row 0 give the ship, light speed and shield images. The
     * shield image starts fully transparent. Only the two thruster emitters are attached to the
     * particle system here; the flame, explosion and pulse emitters are attached when they are
     * needed.
     */
    public Player(float x, float y, short width, short height, Level startLevel, String host, SpriteSheet spriteSheet) {
        level = startLevel;
        address = host;
        pos = new float[2];
        pos[0] = x;
        pos[1] = y;
        purchasedItems = new ArrayList<>();
        trans = new Vector2f(0, 0);
        this.width = width;
        this.height = height;
        colOffset = -5;
        box = new Rectangle(x, y, width, height);
        weapon1 = new Weapon((short)0);
        weapon2 = new Weapon((short)1);
        currentWeapon = weapon1;
        weapon1.roundsLeft = 100;
        weapon2.roundsLeft = 25;
        try {
            sprite = spriteSheet.getSprite(0, 0);
            ftlSprite = spriteSheet.getSprite(1, 0);
            shieldSprite = spriteSheet.getSprite(2, 0);
            shieldSprite.setAlpha(0);
            flameEmitter = ParticleIO.loadEmitter("resources/particlesystem/flameEmitter.xml");
            thrusterEmitter1 = ParticleIO.loadEmitter("resources/particlesystem/thrusterEmitter.xml");
            thrusterEmitter2 = ParticleIO.loadEmitter("resources/particlesystem/thrusterEmitter.xml");
            explosionEmitter = ParticleIO.loadEmitter("resources/particlesystem/normalExplosionEmitter.xml");
            emEmitter = ParticleIO.loadEmitter("resources/particlesystem/emPulseEmitter.xml");
            level.particleSystem.addEmitter(thrusterEmitter1);
            level.particleSystem.addEmitter(thrusterEmitter2);
        } catch (Exception e) {
            // In debug mode a loading failure is only printed; otherwise it is reported through
            // Main.setError.
            if(Main.debug) {
                System.err.println("Cant load player sprite sheets or particle systems.");
                e.printStackTrace(); //In case image file doesn't exist.
            } else Main.setError("Error loading player - " + e.getMessage(), true);
        }
    }
    @Override
    public void update(GameContainer gc, int mapWidth, int mapHeight, int delta) {
        // The thrusters sit at local points (-35, 30) and (-35, -30), 35 units behind the ship's
        // centre and 30 to each side, rotated by the heading. At heading 0 the first one is at
        // (pos[0]-35, pos[1]+30).
        final double radianRotation = Math.toRadians(fakeRotation);
        final double cosRotation = Math.cos(radianRotation);
        final double sinRotation = Math.sin(radianRotation);
        final int x1 = (int)(-35 * cosRotation + -30 * sinRotation + pos[0]);
        final int y1 = (int)(-35 * sinRotation + 30 * cosRotation + pos[1]);
        thrusterEmitter1.setPosition(x1 , y1);
        final int x2 = (int)(-35 * cosRotation + 30 * sinRotation + pos[0]);
        final int y2 = (int)(-35 * sinRotation + -30 * cosRotation + pos[1]);
        thrusterEmitter2.setPosition(x2 , y2);
        // Movement follows the travel angle, not the heading. Example: speed 50 and delta 16 give
        // 50/100*16 = 8 units per frame.
        trans.x = (float)(Math.cos(Math.toRadians(rotation))*(speed/100*delta));
        trans.y = (float)(Math.sin(Math.toRadians(rotation))*(speed/100*delta));
        // Each axis moves only if the new position stays strictly inside Main.level's bounds, so
        // the ship can slide along an edge.
        if(pos[0] + trans.x > 0 && pos[0] + trans.x < Main.level.mapWidth) {
            pos[0] += trans.x;
            box.setX(pos[0]);
        }
        if(pos[1] + trans.y > 0 && pos[1] + trans.y < Main.level.mapHeight) {
            pos[1] += trans.y;
            box.setY(pos[1]);
        }
        toggleShield(delta);
        // Only the selected weapon cools, by 0.01 per millisecond.
        if(currentWeapon.temp > 0) currentWeapon.temp -= (0.01*delta);
        // When the heading wraps around, the travel angle is shifted by 360 the same way so that
        // the two stay close together.
        if(fakeRotation > 360) {
            rotation -= 360;
            fakeRotation = 0;
        } else if(fakeRotation < 0) {
            rotation += 360;
            fakeRotation = 360;
        }
        // Below lowHealth, regeneration is 0.001 points per millisecond. With delta 16 that is
        // 0.016 per frame, so one whole point is added about every 63 frames. Only whole points
        // move into health and the fraction is kept.
        if(health < lowHealth) {
            if(health > 0) healthCharge += (0.001 * delta); //A destroyed ship stays destroyed
            health += (short) healthCharge;
            healthCharge -= (short) healthCharge;
            flameEmitter.setPosition((int)pos[0], (int)pos[1]);
            if(!isOnFire) {
                isOnFire = true;
                level.particleSystem.addEmitter(flameEmitter);
            }
        } else
            if(isOnFire) {
                isOnFire = false;
                    level.particleSystem.removeEmitter(flameEmitter);
            }
        // This regenerates only up to shieldChargePoint. With delta 16, 0.032 is added per frame,
        // which is one point about every 32 frames.
        if(shieldStrength < shieldChargePoint) {
            shieldCharge += (0.002 * delta);
            shieldStrength += (short) shieldCharge;
            shieldCharge -= (short) shieldCharge;
        }
        // The light speed glow grows with speed. For example, a speed of 50 gives alpha 0.1.
        ftlSprite.setAlpha(speed/500);
    }
    @Override
    public void render(Graphics g) { //Render unrotated sprite on rotated plane
        // The whole plane is rotated about the ship's centre so the sprite can be drawn unrotated.
        // The matching rotation at the end restores it for anything drawn later.
        g.rotate((int)pos[0], (int)pos[1], fakeRotation);
        float drawX = pos[0] - (this.width / 2);
        float drawY = pos[1] - (this.height / 2);
        sprite.draw(drawX, pos[1] - (this.height / 2), this.width, this.height);
        //Render Pretty lights
        if(shieldEnabled) {
            // The shield and light speed images overhang the ship by 20 units on every side.
            if(this.shieldUp) shieldSprite.draw(drawX - 20, drawY - 20, this.width + 40, this.height + 40);
            // The light speed image appears only while the current limit equals the light speed
            // limit.
            if(this.speedLimit == this.ftlSpeedLimit) ftlSprite.draw(drawX - 20, drawY - 20, this.width + 40, this.height + 40);
        }
        g.rotate((int)pos[0], (int)pos[1], -fakeRotation); //Undo the offset rotation irregardless of texture
    }
    /**
     * Acts only while fadeShield is set, and is called each frame from update. Fading in adds 0.01
     * alpha per millisecond, about 7 frames at delta 16, and marks the shield up at once. Fading
     * out removes 0.05 per millisecond and clears shieldUp only once the alpha reaches 0.
     */
    public void toggleShield(int delta) {
        if (shieldEnabled && fadeShield) {
            float alpha = shieldSprite.getAlpha();
            if (activateShield) {
                shieldUp = true;
                alpha += (0.01 * delta);
                shieldSprite.setAlpha(alpha);
                if (alpha >= 1) {
                    activateShield = false;
                    fadeShield = false;
                }
            } else {
                alpha -= (0.05 * delta);
                shieldSprite.setAlpha(alpha);
                if (alpha <= 0) {
                    shieldUp = false;
                    fadeShield = false;
                }
            }
        }
    }
    /**
     * dir 0 speeds up forward and dir 1 speeds up in reverse. The travel angle is first clamped to
     * within 120 degrees of the heading. Example: acceleration 15 and delta 16 add 2.4 per call
     * until speedLimit is reached, and then speed snaps to the limit.
     */
    public void acceleration(short dir, int delta) {
        if(rotation < (fakeRotation-120)) rotation = fakeRotation-120; else if(rotation > (fakeRotation+120)) rotation = fakeRotation+120;
        if(dir == 0) {
            if(speed < speedLimit) speed += acceleration/100*delta; else speed = speedLimit;
        } else { if(dir == 1) {
            if(speed > -speedLimit) speed -= acceleration/100*delta; else speed = -speedLimit;}
        }
        // Above 25 in either direction, while pushing along the current motion, the travel angle
        // turns toward the heading by 40/100*16 = 6.4 degrees at delta 16. At lower speeds it
        // simply matches the heading.
        if(speed > 25 || speed < -25) {
            if ((dir == 0 && speed > 0) || (dir == 1 && speed < 0)) {
                if (rotation > fakeRotation) rotation -= (rotationSpeedLimit / 100 * delta);
                if (rotation < fakeRotation) rotation += (rotationSpeedLimit / 100 * delta);
            }
        } else rotation = fakeRotation;
    }
    /**
     * Speeds between -4 and 4 stop dead. Otherwise the speed falls toward zero by drag/10000 per
     * millisecond, 0.032 at delta 16. Speed is then clamped to the current limit, so lowering
     * speedLimit also slows the ship.
     */
    public void drag(int delta) {
        if(this.speed < 4 && this.speed > -4) this.speed = 0;
        else {
            if(this.speed > 0) this.speed -= drag/10000*delta; else if(this.speed < 0) this.speed += drag/10000*delta;
        }
        if(this.speed > this.speedLimit) this.speed = this.speedLimit; else if(this.speed < -this.speedLimit) this.speed = -this.speedLimit;
    }
    /**
     * dir 0 increases the heading and dir 1 decreases it. The turn rate builds up by
     * acceleration/100 per millisecond while it is below its limit, so the first call turns by
     * nothing when rotationSpeed is 0.
     */
    public void rotation(short dir, int delta) {
        if(dir == 0) this.fakeRotation += this.rotationSpeed/100*delta; else if(dir == 1) this.fakeRotation -= this.rotationSpeed/100*delta;
        if(this.rotationSpeed < this.rotationSpeedLimit) this.rotationSpeed += this.acceleration/100*delta;
    }

    public void explode() {
        // The exploded flag makes sure the explosion emitters are attached only once.
        if(!exploded) {
            this.drawShip = false;
            exploded = true;
            explodeTime = Requisites.getTime();
            explosionEmitter.setPosition(pos[0], pos[1]);
            emEmitter.setPosition(pos[0], pos[1]);
            Main.level.particleSystem.addEmitter(explosionEmitter);
            Main.level.particleSystem.addEmitter(emEmitter);
        }
    }
    /**
     * Each saved id that matches a non-reusable store item is reapplied free with load set. The id
     * is therefore not recorded again in purchasedItems, and a duplicate saved id applies its
     * effect again.
     */
    public void loadPurchasedItems() {
        ArrayList<StoreItem> list = HudOverlay.storeItemList;
        for (short x = 0;x < list.size();x++) {
            for (short y = 0; y < purchasedItems.size();y++) {
                if (purchasedItems.get(y) == list.get(x).id && !list.get(x).reusable) {
                    purchaseItem(list.get(x), true, true);
                }
            }
        }
    }

    /**
     * @param item store item to purchase
     * @param free is player allowed to buy it for free
     * @param load is this item being restored from the saved purchases
     * @return did purchasing item succeed
     */

    public boolean purchaseItem(StoreItem item, boolean free, boolean load) {
        // Either a free purchase or enough credits is required. The item's value is read according
        // to its type: weapon is "index,strength", thruster is "speed,acceleration", bullets is
        // "index,amount" (added to the rounds), and shield and plating are single numbers that
        // replace the current value.
        if(free || this.credits >= item.cost) {
            System.out.println("Purchasing item " + item.id+ ": " + item.name);
            try {
                switch (item.type) {
                    case "weapon": //Weapon1:Strength
                        String[] weaponvalue = item.value.split(",");
                        if(weaponvalue.length == 2) {
                            switch (weaponvalue[0]) {
                                case "0":
                                    Main.level.player.weapon1.strength = Short.parseShort(weaponvalue[1]);
                                    break;
                                case "1":
                                    Main.level.player.weapon2.strength = Short.parseShort(weaponvalue[1]);
                                    break;
                            }
                        }
                        break;
                    case "thruster": //Speed:Acceleration
                        String[] thrustervalue = item.value.split(",");
                        if(thrustervalue.length == 2) {
                            this.sublightSpeedLimit = Short.parseShort(thrustervalue[0]);
                            // The light speed limit is always kept at twice the new sublight
                            // limit.
                            this.ftlSpeedLimit = (short)(this.sublightSpeedLimit *2);
                            this.acceleration = Float.parseFloat(thrustervalue[1]);
                        } else {
                            // A thruster value that does not split into two parts is not charged.
                            free = true;
                        }
                        break;
                    case "shield": //Shield Max
                        Main.level.player.shieldStrength = Short.parseShort(item.value);
                        break;
                    case "plating": //Health Max
                        Main.level.player.health = Short.parseShort(item.value);
                        break;
                    case "bullets": //Weapon:Ammo
                        String[] bulletvalue = item.value.split(",");
                        if(bulletvalue.length == 2) {
                            switch (bulletvalue[0]) {
                                case "0":
                                    Main.level.player.weapon1.roundsLeft += Short.parseShort(bulletvalue[1]);
                                    break;
                                case "1":
                                    Main.level.player.weapon2.roundsLeft += Short.parseShort(bulletvalue[1]);
                                    break;
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {
                System.out.println("can't purchase item: " + item.name + ", with id " + item.id);
                if(Main.debug) e.printStackTrace();
                return false;
            }
            finally {
                // The finally block runs whether or not parsing succeeded. Non-free purchases
                // deduct the cost, and a non-reusable item is marked purchased and, unless it is
                // being restored, recorded.
                if (!free) {
                    credits -= item.cost;
                }
                if (!load && !item.reusable) {
                    purchasedItems.add(item.id);
                }
                if (!item.reusable) {
                    item.purchased = true;
                }
                return true;
            }
        } else {
            return false;
        }
    }
}
