// Stand-in for Icarus Galaxy's UDP game server, which is not part of the game's code.
// It speaks what GameClient, Translator and the console client expect: "boo" is answered with
// the sender's own address; a client's first message is its pilot's name; after that come
// control lists ("control;w,control;a"), one entry a frame, which move that pilot plainly.
// Every packet is answered with one record per pilot,
// "name;address;x;y;fakeRotation;rotation;rotationSpeed;speed;shieldEnabled;shieldStrength;health",
// joined by ","; the game's clients, which probe before they join, also get them at a steady rate.
// A client that sends "quit" is answered "kicked" and forgotten.
// Usage: GameServer [port], 5556 by default.
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GameServer {

  private static final int TICK = 50; // ms between state sends
  private static final float FRAME = 16; // ms one control entry stands for

  private static final class Pilot {
    final String name;
    final InetSocketAddress address;
    float x, y, rotation, speed;
    float speedLimit = 50;

    Pilot(String name, InetSocketAddress address, float x, float y) {
      this.name = name;
      this.address = address;
      this.x = x;
      this.y = y;
    }

    void control(String key) {
      switch (key) {
        case "w": speed = Math.min(speed + 0.15f * FRAME, speedLimit); break;
        case "s": speed = Math.max(speed - 0.15f * FRAME, -speedLimit); break;
        case "d": rotation += 0.4f * FRAME; break;
        case "a": rotation -= 0.4f * FRAME; break;
        case "b": speed = 0; break;
        case "lshift": speedLimit = 100; return;
        default: break;
      }
      speedLimit = 50;
    }

    void move(int ms) {
      x += Math.cos(Math.toRadians(rotation)) * speed / 100 * ms;
      y += Math.sin(Math.toRadians(rotation)) * speed / 100 * ms;
    }

    String record() {
      return name + ";" + key(address) + ";" + x + ";" + y + ";" + rotation + ";" + rotation + ";0;" + speed + ";true;100;100";
    }
  }

  private final DatagramSocket socket;
  private final Map<String, Pilot> pilots = new LinkedHashMap<>();
  private final Set<String> probed = new HashSet<>();

  public GameServer(int port) throws IOException {
    socket = new DatagramSocket(port);
    socket.setSoTimeout(TICK);
  }

  static String key(InetSocketAddress address) {
    return address.getAddress().getHostAddress() + ":" + address.getPort();
  }

  public void run() throws IOException {
    byte[] buffer = new byte[65507];
    long lastTick = System.currentTimeMillis();
    while (!socket.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim(),
            (InetSocketAddress) packet.getSocketAddress());
      } catch (SocketTimeoutException e) {
        // no packet this tick
      }
      long now = System.currentTimeMillis();
      if (now - lastTick >= TICK) {
        for (Pilot pilot : pilots.values()) {
          pilot.move((int) (now - lastTick));
        }
        lastTick = now;
        String state = state();
        for (Pilot pilot : pilots.values()) {
          if (probed.contains(key(pilot.address))) {
            send(state, pilot.address);
          }
        }
      }
    }
  }

  void handle(String message, InetSocketAddress from) throws IOException {
    String key = key(from);
    Pilot pilot = pilots.get(key);
    if (message.equals("boo")) {
      probed.add(key);
      send(key, from);
      return;
    }
    if (pilot == null) {
      pilot = new Pilot(message, from, 600 + 150 * pilots.size(), 600);
      pilots.put(key, pilot);
      System.out.println("Pilot " + message + " joined from " + key);
    } else if (message.equals("quit")) {
      pilots.remove(key);
      probed.remove(key);
      send("kicked", from);
      System.out.println("Pilot " + pilot.name + " left");
      return;
    } else {
      for (String entry : message.split(",")) {
        String[] control = entry.split(";");
        if (control.length == 2 && control[0].equals("control")) {
          pilot.control(control[1]);
        }
      }
    }
    send(state(), from);
  }

  String state() {
    StringBuilder state = new StringBuilder();
    for (Pilot pilot : pilots.values()) {
      state.append(state.length() == 0 ? "" : ",").append(pilot.record());
    }
    return state.toString();
  }

  private void send(String message, InetSocketAddress to) throws IOException {
    byte[] data = message.getBytes(StandardCharsets.UTF_8);
    socket.send(new DatagramPacket(data, data.length, to));
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5556;
    System.out.println("Game server stand-in listening on UDP port " + port);
    new GameServer(port).run();
  }
}
