package entities;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.geom.Rectangle;

public class Entity {
	public short id = 0;
	public boolean exploded = false;
	public double explodeTime = 0;
	public float[] spawnPos = new float[2];
	public float[] pos = new float[2];
	public double rotation;
	public Rectangle box;
	public short colOffset;
	public short width = 0;
	public short height = 0;
	public Image sprite;

	public Entity() {
		this.box = new Rectangle(0, 0, 0, 0);
		this.colOffset = 0;
		this.sprite = null;
	}

	/*
	 * Get a last spawn position or current position
	 */
	public float[] getPos(boolean spawn) {
		if (spawn) {
			return spawnPos;
		} else {
			return pos;
		}
	}

	/**
	 * spawnPos gets a clone so later moves leave it unchanged. pos becomes the caller's own array,
	 * so writes to it move this entity.
	 */
	public void setPos(float[] pos, boolean spawn) {
		if (spawn) {
			this.spawnPos = pos.clone();
			this.pos = pos;
			this.box.setLocation(pos[0], pos[1]);
		} else {
			this.pos = pos;
			this.box.setLocation(pos[0], pos[1]);
		}
	}

	/*
	 * insert values seperately
	 */
	public void setPos(float x, float y, boolean spawn) {
		// Writes into the existing arrays, so holders of getPos() see the change.
		if (spawn) {
			spawnPos[0] = x;
			spawnPos[1] = y;
			pos[0] = x;
			pos[1] = y;
			box.setLocation(x, y);
		} else {
			pos[0] = x;
			pos[1] = y;
			box.setLocation(x, y);
		}
	}

	public float getX() {
		return pos[0];
	}

	public void setX(float x) {
		pos[0] = x;
		box.setX(x);
	}

	public float getY() {
		return pos[1];
	}

	public void setY(float y) {
		pos[1] = y;
		box.setY(y);
	}

	public Rectangle getBox() {
		return box;
	}

	/**
	 * The new box keeps its own location and size, not pos, width or height.
	 */
	public void setBox(Rectangle box) {
		this.box = box;
	}

	public Image getSprite() {
		return sprite;
	}

	public void setSprite(Image sprite) {
		this.sprite = sprite;
	}

	public void setSize(short width, short height) {
		this.width = width;
		box.setWidth(width);
		this.height = height;
		box.setHeight(height);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(short height) {
		this.height = height;
		box.setHeight(height);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
		box.setWidth(width);
	}

	// TODO Create a proper collision system
	/*
	 * Checks if the entity is colliding with this one
	 */
	public boolean collidesWith(Entity entity) {
		float left1, left2;
		float right1, right2;
		float top1, top2;
		float bottom1, bottom2;

		// pos is the middle, as entities are drawn
		left1 = pos[0] - (width / 2);
		// width/2 is integer division, so width 101 gives left = x-50 and right = x+51.
		right1 = left1 + width;
		top1 = pos[1] - (height / 2);
		bottom1 = top1 + height;

		left2 = entity.pos[0] - (entity.width / 2);
		right2 = left2 + entity.width;
		top2 = entity.pos[1] - (entity.height / 2);
		bottom2 = top2 + entity.height;

		// The comparisons are strict, so edges that only touch still count as a collision.
		if (bottom1 < top2)
			return false;
		if (top1 > bottom2)
			return false;

		if (right1 < left2)
			return false;
		if (left1 > right2)
			return false;

		return true;
	}

	/*
	 * Calculates distance between here and entity, used for AI
	 */
	public boolean inRange(float[] pos, float radius) {
		// Calculate distance
		double dx = this.pos[0] - pos[0];
		double dy = this.pos[1] - pos[1];
		double distance = Math.sqrt(dx * dx + dy * dy);

		// Is the distance less than the radius
		return (distance <= radius);
	}

	public void draw() {
		// Runs before drawing so sprite rotation set in extra() applies this frame.
		extra(); // Inherited classes can add extra attributes.	
		//entities drawn at their middle not top left corner
		if (sprite != null) {
			sprite.draw(pos[0] - (width / 2), pos[1] - (height / 2), width, height);
		}
	}

	/*
	 * A void running method for inherited objects to run before drawing
	 */
	public void extra() {

	}

	/*
	 * Void update and render hooks for inherited objects
	 */
	public void update(GameContainer gc, int mapWidth, int mapHeight, int delta) {

	}

	public void render(Graphics g) {

	}
}
