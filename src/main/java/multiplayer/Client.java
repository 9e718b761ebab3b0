/*
 * Standalone console client for a UDP server on the local machine at port 5556, bound to local
 * port 49992. It first sends a fixed name, then repeats a cycle: read a line from standard input,
 * send it, block until a reply arrives and print it. It stops at the end of input or when the
 * server answers "kicked", then closes the socket.
 */
package multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class Client {

    private static boolean running, hasRun;

    private static short serverPort;

    private static byte[] sendData, receiveData;

    private static DatagramPacket sendPacket, receivePacket;

    private static DatagramSocket clientSocket;

    public static String sendMessage, receiveMessage;

    public static InetAddress clientAddress, serverAddress;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        running = true;
        hasRun = false;

        serverAddress = InetAddress.getByName("127.0.0.1");
        serverPort = 5556;

        clientSocket = new DatagramSocket(49992);

        BufferedReader inFromUser = new BufferedReader(new InputStreamReader(System.in));

        while (running) {
            if (!hasRun) {
                sendMessage = "TestPilot";
                sendData = sendMessage.getBytes();

                sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, serverPort);
                clientSocket.send(sendPacket);

                hasRun = true;

                // Sized to the socket's receive buffer, so a reply up to that size arrives whole.
                // The first reply is stored but not printed.
                receiveData = new byte[clientSocket.getReceiveBufferSize()];
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                clientSocket.receive(receivePacket); // Receive here takes data

                receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());

            } else {
                // readLine blocks until a whole line is typed; null means standard input was
                // closed.
                sendMessage = inFromUser.readLine();
                if (sendMessage == null) { // end of input
                    break;
                }
                sendData = sendMessage.getBytes();

                sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, serverPort);
                clientSocket.send(sendPacket); // sends the packet

                receiveData = new byte[clientSocket.getReceiveBufferSize()];
                receivePacket = new DatagramPacket(receiveData, receiveData.length); // create a new packet to recieve
                // No timeout is set, so this waits until a datagram reaches port 49992.
                clientSocket.receive(receivePacket); // Receive here takes data

                receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());

                // The reply is compared untrimmed, so only a payload of exactly "kicked" ends the
                // loop.
                if (receiveMessage.equals("kicked")) {
                    System.out.println("Kicked from server.");
                    break;
                }

                System.out.println("FROM SERVER:" + receiveMessage);
            }
        }

        clientSocket.close();
    }
}
