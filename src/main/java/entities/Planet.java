package entities;

import org.newdawn.slick.Image;

public final class Planet extends Entity {
	public short gravity = 0;
	public boolean blackHole = false;

	public Planet(int x, int y, Image image, short size, short gravity, boolean blackHole) {
		setPos(x, y, true);
		setSize(size);
		sprite = image;
		this.gravity = gravity;
		this.blackHole = blackHole;
	}

	/*
	 * Planets must be round so set widths and heights equal
	 */
	public void setSize(short size) {
		this.width = size;
		this.height = size;
	}

}
