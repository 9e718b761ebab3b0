/*
 * Runs a text console for testing: init builds the field, renderConsole draws it only while
 * consoleEnabled is set, updateConsole moves it with the camera, and doCommand applies a cheat to
 * the current level. init must run first, since the other methods use consoleField without a null
 * check.
 */
package game;

import entities.Bot;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.gui.TextField;

public class Extras
{
	public static boolean consoleEnabled;
	public static TextField consoleField;
	
	public static void init(GameContainer gc)
	{
		// Add a console which can be used for testing
		consoleEnabled = false;
		// The position is only a placeholder, because updateConsole moves the field every update.
		consoleField = new TextField(gc, Requisites.tahomaSmall, 0, 0, 125, 25);
		consoleField.setAcceptingInput(consoleEnabled);
	}
	
	public static void renderConsole(GameContainer gc, Graphics g)
	{
		if(consoleEnabled)
			consoleField.render(gc, g);
	}
	
	public static void updateConsole()
	{
		// Needs Main.level to be set, and pins the field to the camera viewport's corner.
		consoleField.setLocation((int) Main.level.camera.viewPort.getX(), (int) Main.level.camera.viewPort.getY());
	}
	
	public static void doCommand(String command)
	{
		if(consoleEnabled)
		{
			switch(command)
			{
				case "lotsahealth":
					Main.level.player.health += 100;
					break;
				case "megastrong":
					Main.level.player.shieldStrength += 100;
					
					break;
				case "ammocrate":
					Main.level.player.currentWeapon.roundsLeft += 50;
					break;
				case "debug":
					Main.debug = !Main.debug;
					
					break;
				case "friendlybot":
					Bot friend = new Bot(100, 150, Bot.standardWidth, Bot.standardHeight, true);
					friend.sprite = Menu.shipImage;
					
					Main.level.botList.add(friend);
					break;
				case "bot":
					Bot enemy = new Bot(100, 150, Bot.standardWidth, Bot.standardHeight, false);
					enemy.sprite = Requisites.loadTexture("bots/ship1.png");
					// With three bots listed, the new bot gets id 4.
					enemy.id = (short) (Main.level.botList.size() + 1); // the player is 0: the enemy must tell itself from the player
					
					Main.level.botList.add(enemy);
					break;
				case "defensible":
					Main.level.player.shieldEnabled = true;
					Main.level.player.shieldStrength = 100;
					break;
				case "noshield":
					Main.level.player.shieldEnabled = false;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Any exception gives false, so null or an out-of-range value such as "2147483648" gives
	 * false.
	 */
	public static boolean integerTryParse(String integer)
	{
		try
		{
			Integer.parseInt(integer);
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}
}
