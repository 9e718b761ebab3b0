package game;

import de.lessvoid.nifty.controls.ListBox;
import de.lessvoid.nifty.elements.render.ImageRenderer;
import de.lessvoid.nifty.elements.render.TextRenderer;

import entities.Bullet;
import entities.Interactive;

import java.lang.reflect.Field;

import org.lwjgl.input.Mouse;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Input;

/**
 * Polls Slick input once per frame through static state. Held keys act every frame they are down;
 * isKeyPressed keys act once per press.
 */
public class Controls
{
	public static Input input;
	/**
	 * Each handled key appends a ",control;<key>" token, so the string keeps growing frame after
	 * frame. Only the single leading comma is removed further down.
	 */
	public static String controlList = "";
	private static boolean hasInput;
	/**
	 * currentTime is shared by the fire cooldown and by the console and Escape debounces. Setting
	 * it in one branch also moves the window the others compare against.
	 */
	private static long currentTime, lastFired, lastEnabled;
	public static int mouseX, mouseY;

	public static void init(GameContainer gc)
	{
		input = gc.getInput();
		currentTime = Requisites.getTime();
		lastFired = 0;
		lastEnabled = 0;
		hasInput = false;

		mouseX = 0;
		mouseY = 0;
	}

	/**
	 * Input is re-read from the container each frame before keyboard and mouse are handled.
	 */
	public static void processInput(GameContainer gc, int delta)
	{
		input = gc.getInput();
		processKeyboard(gc, delta);
		processMouse(delta);
	}

	@SuppressWarnings("deprecation")
	public static void processKeyboard(GameContainer gc, int delta)
	{
		// Gameplay keys are handled only on screen 2, while unpaused and with the console closed.
		if (Main.screenNum == 2 && !Main.level.paused && !Extras.consoleEnabled) // If pressed key was not for the menu or console
		{
			if (input.isKeyDown(Input.KEY_W)) // W to accelerate the player
			{
				hasInput = true;

				// Checking isPlaying keeps the hum from restarting every frame the key is held.
				if (!Main.nifty.getSoundSystem().getSound("shipHumSound").isPlaying())
					Main.nifty.getSoundSystem().getSound("shipHumSound").play();

				Main.level.player.acceleration((short) 0, delta); // player.acceleration( = 0 to speed up
				Main.level.player.thrust = true;

				controlList = controlList.concat(",control;w");
			} else if (input.isKeyDown(Input.KEY_S)) // S to slow down the player
			{
				hasInput = true;

				if (!Main.nifty.getSoundSystem().getSound("shipHumSound").isPlaying())
					Main.nifty.getSoundSystem().getSound("shipHumSound").play();

				Main.level.player.acceleration((short) 1, delta); // player.acceleration( = 1 to slow down or move in reverse
																	// (based on rotation of ship)

				controlList = controlList.concat(",control;s");
			} else
			{
				// hasInput is set only by W or S, so the hum is stopped once, on the first frame
				// after thrust or brake is released.
				if (Main.nifty.getSoundSystem().getSound("shipHumSound").isPlaying() && hasInput)
				{
					hasInput = false;

					Main.nifty.getSoundSystem().getSound("shipHumSound").stop();
				}

				Main.level.player.drag(delta); // Apply air resistance (drag) to the ships speed
				Main.level.player.thrust = false;
			}

			if (input.isKeyDown(Input.KEY_D)) // D to rotate the player clockwise
			{
				Main.level.player.rotation((short) 0, delta); // player.rotation( = 0 to rotate clockwise

				controlList = controlList.concat(",control;d");
			} else if (input.isKeyDown(Input.KEY_A)) // A to rotate the player anticlockwise
			{
				Main.level.player.rotation((short) 1, delta); // player.rotation( = 1 to rotate anticlockwise

				controlList = controlList.concat(",control;a");
			} else
				Main.level.player.rotationSpeed = 0; // Set the rotation speed to 0 as there's no input

			// Strafing moves 0.07 units per ms along the heading, or along heading + 90 for left
			// and right. With delta = 16 ms that is 1.12 units per frame.
			if (input.isKeyDown(Input.KEY_UP)) // Arrow keys move the player directly along or across its heading
			{
				Main.level.player.pos[0] += Math.cos(Math.toRadians(Main.level.player.fakeRotation)) * (0.07 * delta);
				Main.level.player.pos[1] += Math.sin(Math.toRadians(Main.level.player.fakeRotation)) * (0.07 * delta);
			} else if (input.isKeyDown(Input.KEY_DOWN))
			{
				Main.level.player.pos[0] -= Math.cos(Math.toRadians(Main.level.player.fakeRotation)) * (0.07 * delta);
				Main.level.player.pos[1] -= Math.sin(Math.toRadians(Main.level.player.fakeRotation)) * (0.07 * delta);
			}

			if (input.isKeyDown(Input.KEY_LEFT))
			{
				Main.level.player.pos[0] -= Math.cos(Math.toRadians(Main.level.player.fakeRotation + 90)) * (0.07 * delta);
				Main.level.player.pos[1] -= Math.sin(Math.toRadians(Main.level.player.fakeRotation + 90)) * (0.07 * delta);
			} else if (input.isKeyDown(Input.KEY_RIGHT))
			{
				Main.level.player.pos[0] += Math.cos(Math.toRadians(Main.level.player.fakeRotation + 90)) * (0.07 * delta);
				Main.level.player.pos[1] += Math.sin(Math.toRadians(Main.level.player.fakeRotation + 90)) * (0.07 * delta);
			}

			// The speed limit falls back to sublight on every frame without Shift.
			if (input.isKeyDown(Input.KEY_LSHIFT)) // Hold left shift for FTL speed
			{
				Main.level.player.speedLimit = Main.level.player.ftlSpeedLimit;

				Main.nifty.getCurrentScreen().findElementByName("speedText").getRenderer(TextRenderer.class)
						.setText("FTL Speed");

				controlList = controlList.concat(",control;lshift");
			} else
				Main.level.player.speedLimit = Main.level.player.sublightSpeedLimit;

			// isKeyPressed, unlike isKeyDown, fires once per press.
			if (input.isKeyPressed(Input.KEY_B)) // B to stop the selected player
			{
				Main.level.selectedPlayer.speed = 0;

				controlList = controlList.concat(",control;b");
			}

			if (input.isKeyDown(Input.KEY_1)) // 1 to change to first weapon
			{
				Main.level.player.currentWeapon = Main.level.player.weapon1;

				Main.nifty.getScreen("hud").findElementByName("weaponImage")
						.getRenderer(ImageRenderer.class).setImage(Main.level.player.currentWeapon.image);

				controlList = controlList.concat(",control;1");
			} else if (input.isKeyDown(Input.KEY_2)) // 2 to change to second weapon
			{
				Main.level.player.currentWeapon = Main.level.player.weapon2;

				Main.nifty.getScreen("hud").findElementByName("weaponImage")
						.getRenderer(ImageRenderer.class).setImage(Main.level.player.currentWeapon.image);

				controlList = controlList.concat(",control;2");
			}

			if (input.isKeyDown(Input.KEY_SPACE))
			{
				currentTime = Requisites.getTime();

				// lastFired is set 200 ms ahead. A shot at t = 1000 allows the next one only once
				// the time passes 1200.
				if (lastFired < currentTime) // Only fire once the cooldown has passed
				{
					// A shot needs room for one more strength's worth of heat: with maxTemp 100
					// and strength 10, temp must be below 90. A roundsLeft of -1 means unlimited
					// rounds and is never decremented.
					if (Main.level.player.currentWeapon.temp < (Main.level.player.currentWeapon.maxTemp
							- Main.level.player.currentWeapon.strength) && Main.level.player.currentWeapon.active && 
							(Main.level.player.currentWeapon.roundsLeft > 0 || Main.level.player.currentWeapon.roundsLeft == -1)) // If temperature is less than Max temperature; and it's not overheated
					{
						Main.level.bulletList.add(new Bullet(Main.level, Main.level.player.fakeRotation, true,
								Main.level.player.currentWeapon.strength, currentTime));
						Main.level.player.currentWeapon.temp += Main.level.player.currentWeapon.tempGained;
						
						if(Main.level.player.currentWeapon.roundsLeft != -1)
							Main.level.player.currentWeapon.roundsLeft--;

						// Wait 200 ms before the next shot
						lastFired = currentTime + 200;

						Main.nifty.getSoundSystem().getSound("weaponFireSound").play();
					} else
					{
						// A blocked shot disables the weapon. It is re-enabled below only when
						// temp drops under half of maxTemp, for example under 50 for maxTemp 100.
						// That check runs only while Space is held and the cooldown has passed.
						Main.level.player.currentWeapon.active = false;

						Main.nifty.getSoundSystem().getSound("missFireSound").play();
					}

					// Enable the weapon again if the temperature is below half of the max temperature
					if (Main.level.player.currentWeapon.temp < (Main.level.player.currentWeapon.maxTemp / 2))
						Main.level.player.currentWeapon.active = true;
				}

				controlList = controlList.concat(",control;space");
			}

			// Q works only when the shield is enabled. Its 500 ms cooldown uses lastEnabled, which
			// it shares with the E interactions.
			if (input.isKeyDown(Input.KEY_Q)) // Q to toggle the shield
			{
				if (Main.level.player.shieldEnabled)
				{
					currentTime = Requisites.getTime();

					if (lastEnabled < currentTime) // Only allow change once the cooldown has passed
					{

						Main.level.player.fadeShield = true;

						if (Main.level.player.shieldUp)
						{
							Main.nifty.getSoundSystem().getSound("sheildDownSound").play();
						} else
						{
							Main.nifty.getSoundSystem().getSound("sheildUpSound").play();
							Main.level.player.activateShield = true;
						}

						// Wait 500 ms
						lastEnabled = Requisites.getTime() + 500;
					}

					controlList = controlList.concat(",control;e");
				}
			}

			if (input.isKeyDown(Input.KEY_E))
			{
				currentTime = Requisites.getTime();

				// Every interactive in range is handled in the same frame. The shared lastEnabled
				// cooldown gates each action.
				for (short i = 0; i < Main.level.interactiveList.size(); i++)
				{
					Interactive currentInteractive = Main.level.interactiveList.get(i);

					if (currentInteractive.inRange(Main.level.player.pos, currentInteractive.radius))
					{
						if (lastEnabled < currentTime) // Only allow change once the cooldown has passed
						{
							switch (currentInteractive.action)
							{
							case "store": // Show the store popup
								Main.level.paused = true;
								Main.level.shopMenu = true;

								HudOverlay.storePopup = Main.nifty.createPopup("storePopup");
								HudOverlay.storeListBox = HudOverlay.storePopup.findNiftyControl("storeListBox",
										ListBox.class);

								// Add purchasable items to the list
								if (HudOverlay.storeItemList != null)
								{
									// An item is listed if it is not yet purchased and either
									// needs nothing (required == 0) or needs an item already in
									// purchasedItems.
									for (short x = 0; x < HudOverlay.storeItemList.size(); x++)
									{
										if (!HudOverlay.storeItemList.get(x).purchased && HudOverlay.storeItemList.get(x).required == 0)
										{
											HudOverlay.storeListBox.addItem(HudOverlay.storeItemList.get(x));
										} else if (!HudOverlay.storeItemList.get(x).purchased
												&& HudOverlay.storeItemList.get(x).required != 0
												&& Main.level.player.purchasedItems.contains(HudOverlay.storeItemList.get(x).required))
										{
											HudOverlay.storeListBox.addItem(HudOverlay.storeItemList.get(x));
										}

									}
								}

								Main.nifty.showPopup(Main.nifty.getScreen("hud"), HudOverlay.storePopup.getId(), null);

								// Wait 500 ms
								lastEnabled = Requisites.getTime() + 500;
								break;
							case "next":
								HudOverlay.infoPopup = Main.nifty.createPopup("infoPopup");
								Main.level.paused = true; // Pause the game
								Main.level.end = true; // Set the level end state

								HudOverlay.infoPopup.findElementById("infoPanelTitleText")
										.getRenderer(TextRenderer.class).setText("Ready?");// Set the title text

								HudOverlay.infoPopup.findElementById("infoPanelSummaryText")
										.getRenderer(TextRenderer.class).setText(Main.level.win); // Set the information text

								Main.nifty.showPopup(Main.nifty.getScreen("hud"), HudOverlay.infoPopup.getId(), null);

								break;
							}
						}
					}
				}
			}

			// Strips the comma left by the first appended token.
			if (controlList.startsWith(","))
				controlList = controlList.replaceFirst(",", ""); // Remove the comma from the start of the list

			if (input.isKeyPressed(Input.KEY_RSHIFT) && Main.level != null) // Skip music
				Main.level.musicPlayer.skip = true;

			if (input.isKeyDown(Input.KEY_V)) // Set the health to a ridiculously low amount for testing purposes
				Main.level.player.health = 15;
			else if (input.isKeyDown(Input.KEY_C)) // Set the health to maximum
				Main.level.player.health = 100;
		} else if (Main.screenNum == 0 && (input.isKeyDown(Input.KEY_ESCAPE) || input.isKeyDown(Input.KEY_ENTER) || input.isKeyDown(Input.KEY_SPACE))) // Skip the disclaimer screen
		{
			Main.screenNum = 1;

			try
			{
				// This clears Nifty's private gotoScreenInProgress flag by reflection so that
				// gotoScreen("menu") is not held back by a pending transition. If reflection
				// fails, the exception is swallowed: screenNum is already 1, but the menu is not
				// entered and menuStarted stays false.
				Field gotoScreenInProgressField = Main.nifty.getClass().getDeclaredField("gotoScreenInProgress");
				gotoScreenInProgressField.setAccessible(true);
				gotoScreenInProgressField.set(Main.nifty, Boolean.FALSE);

				Main.nifty.gotoScreen("menu");
				Main.menuStarted = true;
			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
			{

			}
		}

		// the console, also while it takes the keys
		if (Extras.consoleEnabled && input.isKeyDown(Input.KEY_ENTER) && Main.level != null)
		{
			// Enter runs the typed command once per 200 ms. doCommand runs before consoleEnabled
			// is cleared because it ignores commands while the console is closed.
			if ((currentTime + 200) < Requisites.getTime()) // Once Every 0.2 seconds
			{
				currentTime = Requisites.getTime(); // Reset time to current time

				Extras.doCommand(Extras.consoleField.getText());

				Extras.consoleField.setText("");
				Extras.consoleField.setFocus(false);
				Extras.consoleEnabled = false;
			}
		} else if (input.isKeyDown(Input.KEY_LCONTROL) && input.isKeyDown(Input.KEY_LSHIFT) && input.isKeyDown(Input.KEY_C)
				&& Main.level != null) // Bring up the console
		{
			if ((currentTime + 200) < Requisites.getTime()) // Once Every 0.2 seconds
			{
				currentTime = Requisites.getTime(); // Reset time to current time

				// This is an else-if after the Enter branch, so the toggle is skipped on frames
				// where the console is open and Enter is held.
				Extras.consoleEnabled = !Extras.consoleEnabled;

				Extras.consoleField.setAcceptingInput(Extras.consoleEnabled);

				Extras.consoleField.setText("");
				Extras.consoleField.setFocus(Extras.consoleEnabled);
			}
		}

		// Escape debounces at 900 ms using the shared currentTime.
		if (input.isKeyDown(Input.KEY_ESCAPE)) // Pause
		{
			if (Main.error) // If there is an error, allow the escape key to exit
				Main.exit(gc);
			else if (Main.screenNum == 1 && currentTime + 900 < Requisites.getTime())
			{
				currentTime = Requisites.getTime();

				try
				{
					// Failures from closing the top popup are ignored, for example when no popup
					// is open.
					Main.nifty.closePopup(Main.nifty.getTopMostPopup().getId());
				} catch (Exception e)
				{
				}
			} else if (currentTime + 900 < Requisites.getTime() && Main.level != null)
			{
				currentTime = Requisites.getTime();

				// With the shop open, Escape closes it and unpauses. Otherwise it toggles pause
				// and shows or closes the pause popup.
				if (Main.level.shopMenu)
				{
					Main.level.shopMenu = false;
					Main.level.paused = false;

					try
					{
						Main.nifty.closePopup(Main.nifty.getTopMostPopup().getId());
					} catch (Exception e)
					{
					}
				} else
				{
					Main.level.paused = !Main.level.paused;

					if (Main.level.paused)
					{
						HudOverlay.pausePopup = Main.nifty.createPopup("pausePopup");

						Main.nifty.showPopup(Main.nifty.getScreen("hud"), HudOverlay.pausePopup.getId(), null);
					} else
					{
						try
						{
							Main.nifty.closePopup(Main.nifty.getTopMostPopup().getId());
						} catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	public static void processMouse(int delta)
	{
		// LWJGL reports mouse coordinates with the origin at the bottom-left of the window.
		mouseX = Mouse.getX();
		mouseY = Mouse.getY();
	}

}
