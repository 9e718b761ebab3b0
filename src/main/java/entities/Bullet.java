/*
 * A projectile flies in a straight line along its rotation and drags its particle emitters with
 * it. Both constructors pick the spawn point and heading, from a given entity or from the level
 * player's fakeRotation, and then call init. init chooses a trail emitter by strength, registers
 * that emitter with the level, and loads an explosion emitter without adding it. movement then
 * advances the bullet one fixed step per call.
 */
package entities;

import game.Level;
import game.Main;

import org.newdawn.slick.particles.ConfigurableEmitter;
import org.newdawn.slick.particles.ParticleIO;

public class Bullet extends SimpleParticle {
	private short speed = 30;
	private float spawnX;
	private float spawnY;
	public double timeFired;
	public boolean addedParticles = false;
	public ConfigurableEmitter explosionEmitter;
	public boolean friendly;
	public boolean exploded = false;
	public short strength;

	public Bullet(Level level, Entity entity, double direction, boolean friendly, short strength, double currentTime) {
		spawnX = entity.pos[0];
		spawnY = entity.pos[1];
		// The entity's rotation points away from its target, as in Bot, so adding 180 heads the
		// bullet toward it.
		this.rotation = entity.rotation + 180;
		init(level, friendly, strength, currentTime);
	}
	/*
	 * Fires from the player's position and rotation
	 */
	public Bullet(Level level, double direction, boolean friendly, short strength, double currentTime) {
		spawnX = level.player.pos[0];
		spawnY = level.player.pos[1];
		rotation = level.player.fakeRotation;
		init(level, friendly, strength, currentTime);
	}

	private void init(Level level, boolean friendly, short strength, double currentTime) {
		timeFired = currentTime;
		this.friendly = friendly;
		this.strength = strength;
		try {
			// Strength below 11 gives the blue trail, 11 to 49 red, and 50 to 99 pwnage. Bot's
			// default strength of 3 gets the blue trail.
			if (this.strength < 11) {
				mainEmitter = ParticleIO.loadEmitter("resources/particlesystem/blueBulletEmitter.xml");
				level.particleSystem.addEmitter(mainEmitter);
			} else if (this.strength < 50) {
				mainEmitter = ParticleIO.loadEmitter("resources/particlesystem/redBulletEmitter.xml");
				level.particleSystem.addEmitter(mainEmitter);
			} else if (this.strength < 100) {
				mainEmitter = ParticleIO.loadEmitter("resources/particlesystem/pwnageBulletEmitter.xml");
				level.particleSystem.addEmitter(mainEmitter);
			}
			explosionEmitter = ParticleIO.loadEmitter("resources/particlesystem/smallExplosionEmitter.xml");
		} catch (Exception e) 
		{
			if (Main.debug) {
				System.err.println("Cant create projectile emitter");
				e.printStackTrace();
			} else {
				Main.setError("Error creating projectile emitter - " + e.getMessage(), false);
			}
		}
		// Positioning runs after the emitters load, so it happens even when loading fails.
		setPos(spawnX, spawnY);
	}

	/**
	 * The step is a fixed 30 units per call, whatever time and delta are. At rotation 90, pos[1]
	 * grows by 30.
	 */
	public void movement(double time, int delta) 
	{
		// Moves the bullet along its rotation.
		pos[0] += (float) (Math.cos(Math.toRadians(rotation))) * speed;
		pos[1] += (float) (Math.sin(Math.toRadians(rotation))) * speed;
		mainEmitter.setPosition(pos[0], pos[1]);
		explosionEmitter.setPosition(pos[0], pos[1]);
	}
}
