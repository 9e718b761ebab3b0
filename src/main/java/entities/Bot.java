/*
 * An enemy or allied ship is steered each frame by ai. It picks the nearest entity from the
 * opposing list, fires when that target is within 800 units, and moves toward it: it speeds up
 * between 100 and 1000 units and brakes inside 100. fire adds a Bullet to Main.level.bulletList
 * and throttles shots with lastFired. explode marks the bot exploded and hands its two emitters to
 * the level particle system, and extra then spins the sprite instead of aiming it.
 */
package entities;

import game.Main;
import game.Requisites;

import java.util.ArrayList;

import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;

public class Bot extends Entity {
	public final static short standardWidth = 100;
	public final static short standardHeight = 150;
	public boolean friendly = false;//Friendly bots wont shoot the player and attack enemies instead
	public boolean respawn = false;// Can bot respawn
	public double moveXOffset = 0;//So they dont all follow the player in a line
	public double moveYOffset = 0;
	public double speed = 0;
	private double moveX = 0;
	private double moveY = 0;
	public short health = 100;
	public short spawnHealth = health;
	public short weaponStrength = 3;//Used for damage
	public short speedLimit = 80;
	public short acceleration = 10;
	public short deceleration = 3;
	public double lastFired;//Used for cooldown
	public ConfigurableEmitter emEmitter;
	public ConfigurableEmitter explosionEmitter;
	private Entity target;

	public Bot(float xPos, float yPos, short width, short height, boolean friendly) {
		this.friendly = friendly;
		// This gives each bot its own offset so they don't all follow
		// a straight line at the player
		moveXOffset = Requisites.randomValue(20, true);
		// These offsets are added inside atan2 in movement, which shifts each bot's aim point.
		moveYOffset = Requisites.randomValue(20, true);
		setPos(xPos, yPos, true);
		setWidth(width);
		setHeight(height);

		try {
			explosionEmitter = ParticleIO.loadEmitter("resources/particlesystem/normalExplosionEmitter.xml");
			emEmitter = ParticleIO.loadEmitter("resources/particlesystem/emPulseEmitter.xml");
		} catch (Exception e) {
			System.out.println("Can't load bot particle emitters.");
		}
	}

	/**
	 * Friendly bots hunt the nearest bot and hostile bots hunt the nearest player. closest skips
	 * entries whose id matches this bot's id, so a bot listed in botList does not choose itself.
	 */
	public void ai(ArrayList playerList, ArrayList botList, float delta) {
		if (friendly) {
			target = closest(botList);
		} else {
			target = closest(playerList);
		}
		if (target != null) {
			// if within range to attack
			if (inRange(target.pos, 800)) {
				fire();
			}
			// Get movement
			movement(target, delta);
		}
	}

	// Normal movement
	private void movement(Entity entity, float delta) {
		if (!exploded) {
			// Check if it can begin to position to dock with
			// target
			if (inRange(entity.pos, 100)) {
				//slow down
				if (speed > 0) {
					// With deceleration 3 and delta 16, speed drops by 4.8. The bot keeps drifting
					// along the last moveX and moveY until speed is no longer positive.
					speed -= deceleration / 10.0 * delta;
					pos[0] -= moveX * delta;
					pos[1] -= moveY * delta;
				}
				//Face the target
				rotation = Math.toDegrees(Math.atan2(pos[1] - entity.pos[1], pos[0] - entity.pos[0]));
			} else if (inRange(entity.pos, 1000)) {
				// Chase entity
				if (speed < speedLimit) {
					// With acceleration 10 and delta 16, speed rises by 1.6. Speed can overshoot
					// speedLimit by one step, and the next frame clamps it.
					speed += acceleration / 100.0 * delta;
				} else if (speed > speedLimit) {
					speed = speedLimit;
				}
				// atan2 of self minus target gives an angle pointing away from the target, so
				// subtracting moveX and moveY moves the bot toward it. At speed 80 the bot covers
				// 0.8 units per delta unit.
				rotation = Math.toDegrees(Math.atan2(pos[1] - entity.pos[1] + moveYOffset, pos[0] - entity.pos[0] + moveXOffset));
				moveX = Math.cos(Math.toRadians(rotation)) * (speed / 100);
				moveY = Math.sin(Math.toRadians(rotation)) * (speed / 100);
				pos[0] -= moveX * delta;
				pos[1] -= moveY * delta;
			}
		}
	}

	/**
	 * The scan returns null for an empty list or when only this bot's id is present. On equal
	 * distances the first entity found wins.
	 */
	private Entity closest(ArrayList<Entity> entityList) {
		double min = Double.MAX_VALUE;
		Entity closestTarget = null;
		for (Entity p : entityList) {
			double diff = Math.abs(distance(p.pos, this.pos));

			if ((diff < min) && p.id != id)
			{
				min = diff;
				closestTarget = p;
			}
		}
		return closestTarget;
	}

	private double distance(float[] pos, float[] pointPos) {
		double xs = pointPos[0] - pos[0];
		xs *= xs;

		double ys = pointPos[1] - pos[1];
		ys *= ys;

		return Math.sqrt(xs + ys);
	}

	private void fire() {
		if (!exploded) {
			// Shots are at least 500 Requisites.getTime units apart and are skipped once the
			// target has exploded. Adding 180 is undone by Bullet's own +180, which aims the shot
			// at the target.
			if ((Requisites.getTime() > lastFired + 500) &&  target.exploded == false) {
				Main.level.bulletList.add(new Bullet(Main.level, this, rotation-180, friendly, weaponStrength, Requisites.getTime()));
				Main.nifty.getSoundSystem().getSound("weaponFireSound").play();
				lastFired = Requisites.getTime();
			}
		}
	}

	public void explode() {
		// The guard adds the emitters only once, however many hits arrive.
		if (!exploded) {
			exploded = true;
			explodeTime = Requisites.getTime();
		         explosionEmitter.setPosition(pos[0],pos[1]);
		         emEmitter.setPosition(pos[0],pos[1]);
		         Main.level.particleSystem.addEmitter(explosionEmitter);
		         Main.level.particleSystem.addEmitter(emEmitter);
		}
	}

	@Override
	public void extra() {
		sprite.setCenterOfRotation(width/2, height/2);
		if (!exploded) {
			// The added 180 turns the sprite toward the target. After the explosion, each draw
			// spins the sprite a further 20 degrees.
			sprite.setRotation(((float) rotation) + 180);
		} else {
			sprite.rotate(20f);
		}
	}
}
