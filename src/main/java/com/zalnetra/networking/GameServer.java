package com.zalnetra.networking;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/*
 * A template for the server portion of a Client/Server relationship.
 * 
 * Subclasses, in order to use this, should at least prepare some logic for processData(), adding
 * connections when we gain them, and access to the sendData() methods for the server logic itself.
 */
public abstract class GameServer {

  private GameServer serverInstance = this;
  private ServerSocket serverSocket;
  protected ArrayList<GameConnection> connections;
  protected boolean acceptingConnections;
  protected boolean isActive;
  protected boolean serverHasStarted = false;

  public static final long HEARTBEAT_INTERVAL = 10000000000l;
  public static final long DISCONNECT_INTERVAL = 60000000000l;

  public GameServer() {
    connections = new ArrayList<>();
  }

  /*
   * State: Unused
   * 
   * Starts the server on the specified port.
   */
  public void start(int port, int maxConnections) {
    if (serverHasStarted) return;

    try {
      logMessage("Creating server connection");
      serverSocket = new ServerSocket(port, maxConnections);
      acceptingConnections = true;
      new ListenerThread().start();
      isActive = true;
      new KillerThread().start();
      serverHasStarted = true;
      logMessage("Server connection created on port " + port);

    } catch (Exception e) {
      logMessage("Error starting the server.");
      e.printStackTrace();
    }
  }

  /*
   * State: Server Running
   * 
   * Handles data intended for the server. Subclasses should first call super.processData() to
   * handle legality checks, disconnect signals and relaying, then add additional logic for the
   * game/program.
   */
  public synchronized void processData(GameMessage data, GameConnection connection) {
    /*
     * Give server logic an opportunity to refuse this message, in case it might rely upon
     * game logic that doesn't exist yet.
     */
    if (!dataIsLegal(connection, data)) {
      logMessage("Warning! Recieved illegal data \"" + data + "\" from " + connection);
      return;
    }

    // Otherwise, do something. If it is a disconnect signal, we'll handle it here.
    if (data.isDisconnectSignal()) {
      // We'll go ahead and pull the trigger here, but any additional wrapup should be done in the
      // overridden processData().
      disconnectClient(connection, getUserDisconnectReason());
    }

    // If data needs to be sent out to all clients, we'll do it here.
    if (data.sendsToClients()) sendData(data);

  }

  /*
   * State: N/A
   * 
   * Enables/disables the server from accepting any more connections.
   */
  public void setAcceptingConnections(boolean accept) {
    if (accept != acceptingConnections) {
      acceptingConnections = accept;

      /*
       * Only start a new listener thread if we're enabling; the other thread stops looping
       * if we are disabling.
       */
      if (acceptingConnections) new ListenerThread().start();
    }
  }

  /*
   * State: Server Running
   * 
   * Override this method to specify what kind of data will be accepted. Illegal data is logged and
   * ignored. This can also be used to refuse messages if the game/program logic doesn't exist yet.
   */
  public abstract boolean dataIsLegal(GameConnection connection, GameMessage message);

  /*
   * State: Server Running
   * 
   * Closes the server connection, giving clients a last message prior to shutdown.
   */
  public synchronized void disconnect() {
    acceptingConnections = false;
    isActive = false;

    // disconnectClient() removes from the list, so walk it backwards
    for (int i = connections.size() - 1; i >= 0; i--) {
      disconnectClient(connections.get(i), getShutdownMessage());
    }

    try {
      serverSocket.close();
    } catch (Exception e) {
      logMessage("Couldn't close the server socket.");
      e.printStackTrace();
    }
  }

  /*
   * State: Server Running
   * 
   * Disconnects the client with the specified name, sending the specified message.
   */
  public synchronized void disconnectClient(String name, GameMessage reason) {
    for (int i = 0; i < connections.size(); i++) {
      GameConnection gc = connections.get(i);
      if (gc.toString().equals(name)) {
        disconnectClient(gc, reason);
        return;
      }
    }
  }

  /*
   * State: Server Running
   * 
   * Disconnects the specified client, sending the specified disconnect message. Subclasses can
   * override this method to add additional logic, but should call super.disconnectClient() in order
   * to perform these steps.
   */
  public synchronized void disconnectClient(GameConnection client, GameMessage reason) {
    if (reason != null) client.sendData(reason);

    client.disconnect();
    // A connection already dropped is not dropped twice.
    if (!connections.remove(client)) return;
    notifyDisconnected(client, reason);
    
    // Restart connection ids once no clients remain.
    if (connections.isEmpty())
      GameConnection.resetConnectionCount();
  }

  /*
   * State: Server Running
   * 
   * General method to send data to all clients.
   */
  protected synchronized void sendData(GameMessage data) {
    for (int i = 0; i < connections.size(); i++) {
      connections.get(i).sendData(data);
    }
  }

  /*
   * State: Server Running
   * 
   * General method to get some subset of connected clients, from the list of all clients. If true is
   * passed for the exclude parameter, all clients NOT in refineList will be sent the data, otherwise
   * any clients IN refineList will be sent the data.
   * 
   * Subclasses may want to call this themselves to target/exclude specific clients by some criterion
   * from data they recieved.
   */
  protected synchronized void sendData(GameMessage data, ArrayList<GameConnection> refineList, boolean exclude) {
    if (exclude) {
      ArrayList<GameConnection> sendList = new ArrayList<>(connections);
      sendList.removeAll(refineList);
      for (int i = 0; i < sendList.size(); i++) {
        sendList.get(i).sendData(data);
      }
    } else {
      for (int i = 0; i < refineList.size(); i++) {
        refineList.get(i).sendData(data);
      }
    }
  }

  /*
   * State: Server Running
   * 
   * Adds and starts a connection.
   */
  protected synchronized void addConnection(GameConnection connection) {
    connections.add(connection);
    connection.start();
  }

  /*
   * State: Server Running
   * 
   * Logs a server message. Default implementation is to print.
   */
  protected void logMessage(String log) {
    System.out.println(log);
  }

  /*
   * State: Server Running
   * 
   * Called whenever a new GameConnection is created and begins listening. Here, you may perform any
   * other actions neccessary, such as immediately sending some information a new client.
   */
  protected void notifyNewConnection(GameConnection newClient) {
  };

  /*
   * State: Server Running
   * 
   * Called whenever a GameConnection disconnects. Again, this is subclass specific, and remains
   * empty by default.
   */
  protected void notifyDisconnected(GameConnection disconnectingClient, GameMessage reason) {
  };

  /*
   * State: Server Running
   * 
   * Used when a client has timed out, to let them know they timed out.
   */
  protected abstract GameMessage getTimeoutMessage();

  /*
   * State: Server Running
   * 
   * Used when the server is shutting down intentionally.
   */
  protected abstract GameMessage getShutdownMessage();

  /*
   * State: Server Running
   * 
   * Used when a client disconnects or its connection fails.
   */
  protected abstract GameMessage getUserDisconnectReason();

  /*
   * State: Server Running
   * 
   * A thread that listens for new connections, and adds and starts them.
   */
  protected class ListenerThread extends Thread {
    public ListenerThread() {
      setDaemon(true);
    }

    @Override
    public void run() {
      while (acceptingConnections) {
        try {
          Socket connection = serverSocket.accept();
          // Disabled while this thread waited: turn the newcomer away.
          if (!acceptingConnections) {
            connection.close();
            break;
          }
          logMessage("Connection made from " + connection.getInetAddress().getHostName());
          addConnection(new GameConnection(serverInstance, connection));
        } catch (Exception e) {
          logMessage("Error receiving connection.");
          e.printStackTrace();
        }
      }
    }
  }

  /*
   * State: Server Running
   * 
   * A thread to kill any "lost" connections - any connections that haven't sent a message within
   * the maximum amount of time.
   */
  protected class KillerThread extends Thread {
    public KillerThread() {
      setDaemon(true);
    }

    @Override
    public void run() {
      while (isActive) {
        long now = System.nanoTime();

        for (int i = 0; i < connections.size(); i++) {
          GameConnection gc = connections.get(i);

          if (now - gc.getLastHeartbeat() >= DISCONNECT_INTERVAL) {
            disconnectClient(gc, getTimeoutMessage());
          }
        }

        try {
          sleep(1000);
        } catch (Exception e) {
          logMessage("KillerThread couldn't sleep.");
          e.printStackTrace();
        }
      }
    }
  }
}
