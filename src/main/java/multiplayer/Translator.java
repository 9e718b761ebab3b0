/*
 * Applies a server state message to the level's players. The message holds entries separated by
 * "," and each entry holds 11 fields separated by ";": name, address, x, y, fakeRotation,
 * rotation, rotationSpeed, speed, shieldEnabled, shieldStrength and health. An address not yet in
 * Main.level.playerList adds a new Player, then every player with that address takes the entry's
 * values.
 */
package multiplayer;

import entities.Player;

import game.Main;

import java.util.ArrayList;

public final class Translator {

    private static String[] entries;
    
    public static void interpret(String message) {
        System.out.println(message);
        
        entries = message.split(",");
        
        for (short x = 0; x < entries.length; x++) {
            
            String[] commands = entries[x].split(";");

            boolean newPlayer = true;

            if (Main.level.playerList != null) {
                // Entries with any other field count are only logged and skipped.
                if (commands.length == 11) {
                    System.out.println("Interperating server commands.");

                    try {

                        short p = 0;

                        // Searches the list in order by address; newPlayer stays true only when no
                        // player's address text equals field 1.
                        while (true) {
                            if (p < Main.level.playerList.size()) {
                                if (Main.level.playerList.get(p).address.toString().equals(commands[1])) {
                                    newPlayer = false;
                                    break;
                                }
                            } else {
                                break;
                            }
                            p++;
                        }

                        if (newPlayer) {
                            System.out.println("Creating new player.");
                            // its emitters join the particle system: not while the game thread works on it
                            synchronized (Main.level.particleSystem) {
                                // Starts at (50, 50); the loop below already steps it toward the
                                // server position in this same call.
                                Player player = new Player(50, 50, Player.standardWidth, Player.standardHeight, Main.level, commands[1],
                                        Main.level.shipImage1);
                                // add to a copy: the game thread may be walking the list
                                ArrayList<Player> players = new ArrayList<>(Main.level.playerList);
                                players.add(player);
                                Main.level.playerList = players;
                            }
                        }

                        for (short index = 0; index < Main.level.playerList.size(); index++) {

                            Player player = Main.level.playerList.get(index);

                            if (player.address.equals(commands[1])) {
                                player.name = commands[0];
                                player.address = commands[1];

                                double serverX = Double.parseDouble(commands[2]);

                                // Position is stepped, not set: it moves 0.30 per unit of delta
                                // toward the server value on each axis. With delta 16 and a local
                                // x of 100, a server x of 200 moves it to 104.8.
                                if (serverX < player.pos[0]) {
                                    player.pos[0] -= 0.30d * Main.level.delta;
                                } else if (serverX > player.pos[0]) {
                                    player.pos[0] += 0.30d * Main.level.delta;
                                }

                                double serverY = Double.parseDouble(commands[3]);

                                if (serverY < player.pos[1]) {
                                    player.pos[1] -= 0.30d * Main.level.delta;
                                } else if (serverY > player.pos[1]) {
                                    player.pos[1] += 0.30d * Main.level.delta;
                                }

                                // These fields are copied directly. Text that is not a valid
                                // number throws NumberFormatException, which this catch does not
                                // handle, so it leaves interpret.
                                player.fakeRotation = Float.parseFloat(commands[4]);
                                player.rotation = Float.parseFloat(commands[5]);
                                player.rotationSpeed = Float.parseFloat(commands[6]);
                                player.speed = Float.parseFloat(commands[7]);

                                player.shieldEnabled = Boolean.parseBoolean(commands[8]);
                                player.shieldStrength = Short.parseShort(commands[9]);
                                player.health = Short.parseShort(commands[10]);
                            }
                        }

                    } catch (ArrayIndexOutOfBoundsException e) {
                        System.out.println("Array index out of bounds, continuing.");
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("Server commands not interperated. Reason: invalid data recieved");
                }
            } else {
                System.out.println("Server commands not interperated. Reason: Playerlist is null.");
            }
        }
    }

}
