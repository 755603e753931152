/*
 * Runs one thread per client socket that opens object streams, reads client messages in a loop and
 * passes each to the server along with this connection. The server is told of the connection only
 * after both streams exist. It is told to drop the connection when reading hits end of stream or
 * an error. sendData writes on the caller's thread through the same output stream, and does
 * nothing until run has set isConnected.
 */
package com.zalnetra.networking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/*
 * A server-side connection to a single client. Received data is passed on to the server.
 */
public class GameConnection extends Thread {
	private GameServer server;
	private Socket connection;
	private long lastHeartbeat;
	private boolean isConnected;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	
	private int id;
	private static int connectionCount;
	
	public GameConnection(GameServer theServer, Socket socket) {
		server = theServer;
		connection = socket;
		setName(socket.getInetAddress().getHostName());
		// The counter is static, so numbering runs across all instances; the third connection
		// created after resetConnectionCount gets id 2.
		id = connectionCount++;
	}
	
	/* State: Unconnected
	 * 
	 * Establishes I/O streams and starts receiving/processing data from the client.
	 */
	@Override
	public void run() {
		server.logMessage("Creating new client connection...");
		lastHeartbeat = System.nanoTime();
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(connection.getOutputStream()));
			// The ObjectInputStream constructor blocks until it reads the peer's stream header.
			// Flushing our header first keeps both ends from waiting on each other.
			out.flush();
			in = new ObjectInputStream(new BufferedInputStream(connection.getInputStream()));
			in.setObjectInputFilter(GameMessage.FILTER);
		} catch (Exception e) {
			server.logMessage("Error creating streams to connection.");
			e.printStackTrace();
			isConnected = false;
			return;
		}
		isConnected = true;
		
		server.logMessage("Connection \"" + getName() + "\" created, now listening for data.");
		server.notifyNewConnection(this);
		
		GameMessage data = null;
		try {
			do {
				Object o = in.readObject();
				try {
					data = (GameMessage) o;
					String setName = data.getNameSetSignal();
					// The client can rename its connection, and every message is then stamped with
					// the current name.
					if (setName != null) setName(setName);
					data.setClientName(getName());
					server.processData(data, this);
					// Taken from nanoTime, so only differences between readings mean anything, not
					// wall-clock time.
					lastHeartbeat = System.nanoTime();
				}
				catch (ClassCastException e) {
					server.logMessage("Unknown object type sent from client: " + o);
					e.printStackTrace();
				}
			} while(isConnected && data != null);
		} catch (EOFException e) {
			server.logMessage("Client disconnected: " + connection.getInetAddress().getHostName());
			server.disconnectClient(this, server.getUserDisconnectReason());
		} catch (Exception e) {
			server.logMessage("Error communicating with client: " + connection.getInetAddress().getHostName());
			e.printStackTrace();
			server.disconnectClient(this, server.getUserDisconnectReason());
		} finally {
			try {
				if (in != null) {
					in.close();
					out.close();
				}
			} catch (Exception e) {
				server.logMessage("Couldn't close streams for a connection: " + connection.getInetAddress().getHostName());
				e.printStackTrace();
			}
		}
		
		isConnected = false;
	}
	
	/* State: Connected
	 * 
	 * Send data to the client.
	 */
	public void sendData(GameMessage data) {
		// Messages sent before the streams exist or after disconnect are dropped without notice.
		if (!isConnected) return;
		
		try {
			out.writeObject(data);
			out.flush();
		} catch (Exception e) {
			server.logMessage("Failed to write \"" + data + "\" to " + getName());
			e.printStackTrace();
		}
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	public void disconnect() {
		isConnected = false;
		try {
			// Closing the socket makes the blocked readObject in run throw, which ends the read
			// loop.
			connection.close();
		} catch (Exception e) {
			server.logMessage("Couldn't close the connection to " + getName());
			e.printStackTrace();
		}
	}
	
	public long getLastHeartbeat() {
		return lastHeartbeat;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public int getID() {
		return id;
	}
	
	public static void resetConnectionCount() {
		connectionCount = 0;
	}
}
