package com.zalnetra.networking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/*
 * A template for the client portion of a Client/Server relationship.
 * 
 * Subclasses should implement getHeartbeatData(), processData() and handleUnexpectedShutdown().
 */
public abstract class GameClient {

    private Socket connection;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private boolean isConnected = false;

    /*
     * State: Unconnected
     * 
     * Connects to a server. Subclasses should add their own pre-connection logic to prepare first.
     */
    public boolean connect(String ipAddress, int port) {
        boolean success = false;
        try {
            System.out.println("Connecting to " + ipAddress + " on port " + port);

            connection = new Socket(ipAddress, port);
            out = new ObjectOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            out.flush();
            in = new ObjectInputStream(new BufferedInputStream(connection.getInputStream()));
            in.setObjectInputFilter(GameMessage.FILTER);
            isConnected = true;
            new DataListener().start();
            new HeartbeatThread().start();
            success = true;
        } catch (EOFException e) {
            System.err.println("Server shut down suddenly.");
            handleUnexpectedShutdown();
        } catch (Exception e) {
            System.err.println("Couldn't connect to server.");
            e.printStackTrace();
        }

        if (success)
            System.out.println("Success connecting.");
        return success;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /*
     * State: Connected
     * 
     * Closes the connection to the server.
     */
    public void disconnect() {
        isConnected = false;
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            System.err.println("Couldn't disconnect client.");
            e.printStackTrace();
        }
    }

    /*
     * State: Connected
     * 
     * Sends data to the server.
     */
    public synchronized void sendData(GameMessage data) {
        if (isConnected) {
            try {
                out.writeObject(data);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * State: Connected
     * 
     * A thread to wait for data from the server and pass it off as it's received.
     */
    protected class DataListener extends Thread {
        @Override
        public void run() {
            while (isConnected) {
                try {
                    Object o = in.readObject();
                    try {
                        GameMessage data = (GameMessage) o;
                        processData(data);
                    } catch (ClassCastException e) {
                        System.err.println("Unexpected data type received from server: " + o);
                        e.printStackTrace();
                    }
                } catch (EOFException e) {
                    System.err.println("Disconnected from server.");
                    disconnect();
                    handleUnexpectedShutdown();
                } catch (Exception e) {
                    System.err.println("Error receiving data from server.");
                    e.printStackTrace();
                    disconnect();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    System.err.println("Couldn't close connection from server.");
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * State: Connected
     * 
     * Sends a heartbeat to the server, every ten seconds. Needed to avoid timeout disconnects from the
     * server.
     */
    protected class HeartbeatThread extends Thread {
        @Override
        public void run() {
            while (isConnected) {
                try {
                    sendData(getHeartbeatData());
                    sleep(10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * State: Unconnected/Connected
     * 
     * Get data to send as a heartbeat message.
     */
    protected abstract GameMessage getHeartbeatData();

    /*
     * State: Connected
     * 
     * Process data received from the server.
     */
    protected abstract void processData(GameMessage data);

    /*
     * State: Connected
     * 
     * In case the server shuts down suddenly, execute this code when the disconnect happens.
     */
    protected abstract void handleUnexpectedShutdown();
}
