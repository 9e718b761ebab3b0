/*
 * Runs the game's side of a UDP connection on its own thread. The constructor parses
 * "host[:port]"; run sends Main.username once, then loops, sending pending input from
 * Controls.controlList and passing each server reply to Translator.interpret. isReachable probes a
 * server with a one-second timeout before connecting. Both use one static socket, and run closes
 * and clears it when its loop ends, so the next probe or connection opens a new one.
 */
package multiplayer;

import game.Controls;
import game.Main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class GameClient extends Thread {
    
    private boolean running, hasRun;
    
    private int serverPort;
    
    private byte[] sendData, receiveData;
    
    private DatagramPacket sendPacket, receivePacket;
    
    private static DatagramSocket clientSocket = null;
    
    public static String clientAddress, connectAddress, connectPort, sendMessage, receiveMessage;
    
    public InetAddress serverAddress;

    /**
     * "a.b:7000" gives host "a.b" and port 7000, while "a.b" or "a.b:1:2" gives 5556. Without a
     * "." nothing is set: connectAddress keeps any earlier static value and serverPort stays 0. A
     * port that is not a number makes parseInt throw NumberFormatException.
     */
    public GameClient(String connectAddress) {
        if (!connectAddress.isEmpty() && connectAddress.contains(".")) {
            String[] splitAddress = connectAddress.split(":");
            GameClient.connectAddress = splitAddress[0];
            if (splitAddress.length > 1 && splitAddress.length < 3) {
                this.serverPort = Integer.parseInt(splitAddress[1]);
            } else {
                this.serverPort = 5556;
            }
        }
    }
    
    @Override
    public void run() {
        try {
            running = true;
            hasRun = false;
            
            serverAddress = InetAddress.getByName(connectAddress);
            // Port 0 means the constructor skipped the address, so the default port is used.
            if (serverPort == 0) {
                serverPort = 5556;
            }
    
            // reuse the shared socket if one already exists
            if (clientSocket == null) {
                clientSocket = new DatagramSocket();
            }
            
            System.out.println("port used is "+Main.level.player.address);
            
            while (running) {
                if (!hasRun) {
                    sendMessage = Main.username;
                    sendData = sendMessage.getBytes();

                    sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, serverPort);
                    clientSocket.send(sendPacket);

                    hasRun = true;

                    receiveData = new byte[clientSocket.getReceiveBufferSize()];
                    receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    clientSocket.receive(receivePacket); // Receive here takes data

                    receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());

                } else {
                    
                    // Each pass sends at most one pending control string and then blocks on
                    // receive, so input goes out only as fast as server messages come in.
                    sendMessage = Controls.controlList;
                    
                    if (!sendMessage.equals("")) {
                        sendData = sendMessage.getBytes();

                        sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, serverPort);
                        clientSocket.send(sendPacket); // sends the packet
                        
                        // Cleared after sending so the same controls go out only once.
                        Controls.controlList = "";
                    }
                    
                    receiveData = new byte[clientSocket.getReceiveBufferSize()];
                    receivePacket = new DatagramPacket(receiveData, receiveData.length); // create a new packet to recieve
                    clientSocket.receive(receivePacket); // Receive here takes data
                    
                    
                    receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    
                    // Strips every "/" before the kicked check and before Translator splits the
                    // fields.
                    receiveMessage = receiveMessage.replace("/", "");
                    
                    if (receiveMessage.equals("kicked")) {
                        System.out.println("Kicked from server.");
                        break;
                    }
                    
                    Translator.interpret(receiveMessage);
                }
            }

            clientSocket.close();
            clientSocket = null; // a closed socket can't be used again: the next connection makes its own
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }
    
    /**
     * Returns true only when a non-empty reply arrives within 1000 ms, and keeps that reply in
     * clientAddress. An empty address, a socket that can't be made, a failed lookup or a timeout
     * gives false. The port follows the constructor's rule: 5556 unless the address holds exactly
     * one ":".
     */
    public static boolean isReachable(String address) {
        
        if (!address.isEmpty()) {
            
            if (clientSocket == null) {
                try {
                    clientSocket = new DatagramSocket();
                } catch (SocketException e) {
                    System.out.println("Can't create new socket");
                    return false;
                }
            }
            
            String[] splitAddress = address.split(":");
            String testAddress = splitAddress[0];
            int testPort;

            if (splitAddress.length > 1 && splitAddress.length < 3) {
                testPort = Integer.parseInt(splitAddress[1]);
            } else {
                testPort = 5556;
            }
            
            try {
                InetAddress testServerAddress = InetAddress.getByName(testAddress);
                // A receive that times out throws SocketTimeoutException, an IOException, which
                // lands in the catch below.
                clientSocket.setSoTimeout(1000);
                
                String testMessage = "boo";
                byte[] testData = testMessage.getBytes();
                
                DatagramPacket testPacket = new DatagramPacket(testData, testData.length, testServerAddress, testPort);
                clientSocket.send(testPacket);
                
                byte[] replyData = new byte[clientSocket.getReceiveBufferSize()];
                DatagramPacket replyPacket = new DatagramPacket(replyData, replyData.length);
                clientSocket.receive(replyPacket);
                
                String replyMessage = new String(replyPacket.getData(), 0, replyPacket.getLength());
                
                // Reset on success too, for the same reason given in the catch.
                clientSocket.setSoTimeout(0);
                
                if (!replyMessage.equals("")) {
                    System.out.println("connection test successful: " + replyMessage);
                    clientAddress = replyMessage;
                    return true;
                } else {
                    System.out.println("connection test failed to " + address);
                    return false;
                }
            } catch (IOException e) {
                System.out.println("io exception in connection test with "+address);
                try {
                    clientSocket.setSoTimeout(0); // the game client shares the socket and waits as long as it takes
                } catch (SocketException ex) {
                }
                return false;
            }
        } else {
            System.out.println("empty address for connection test");
            return false;
        }
    }
}
