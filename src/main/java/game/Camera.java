/*
 * Centres the view on the player each frame, clamped so it never scrolls past the map edges, then
 * applies the offset to the Graphics context. translate must run before world drawing.
 */
package game;

import entities.Player;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.tiled.TiledMap;

public class Camera
{
	public int transX = 0;
	public int transY = 0;
	private int mapWidth;
	private int mapHeight;
	public Rectangle viewPort = new Rectangle(0, 0, Main.DISPLAY_WIDTH, Main.DISPLAY_HEIGHT);

	public Camera(TiledMap map, int mapWidth, int mapHeight)
	{
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
	}

	@SuppressWarnings("deprecation")
	public void translate(Graphics g, Player player)
	{
		// With display width 800, a player at x=100 gives 100-400+16<0, so the view stays pinned
		// at the left edge.
		if ((player.pos[0] - Main.DISPLAY_WIDTH / 2) + 32 * 0.5f < 0f)
		{
			transX = 0;
		} else if ((player.pos[0] + Main.DISPLAY_WIDTH / 2) + 32 * 0.5f > mapWidth)
		{
			transX = -mapWidth + Main.DISPLAY_WIDTH;
		} else
		{
			transX = (int) -player.pos[0] + Main.DISPLAY_WIDTH / 2 - 32 / 2;
		}

		if ((player.pos[1] - Main.DISPLAY_HEIGHT / 2) + 32 * 0.5f < 0f)
		{
			transY = 0;
		} else if ((player.pos[1] + Main.DISPLAY_HEIGHT / 2) + 32 * 0.5f > mapHeight)
		{
			transY = -mapHeight + Main.DISPLAY_HEIGHT;
		} else
		{
			transY = (int) -player.pos[1] + Main.DISPLAY_HEIGHT / 2 - 32 / 2;
		}
		g.translate(transX, transY);
		// viewPort holds world coordinates of the visible top-left, hence the sign flip.
		viewPort.setX(-transX);
		viewPort.setY(-transY);
	}
}
