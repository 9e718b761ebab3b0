/*
 * Describes a world object with a radius, action and message, positioned, sized and given a sprite
 * through Entity's setters.
 */
package entities;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public class Interactive extends Entity {
	public int radius;
	public String action = "";
	public String message;
	public Color pointerColor;

	public Interactive(int x, int y, short width, short height, short radius, String action, String message, Image sprite) {
		// The short radius widens to int on assignment.
		this.radius = radius;
		this.action = action;
		this.message = message;
		setWidth(width);
		setHeight(height);
		setPos(x, y, true);
		setSprite(sprite);
	}
}
