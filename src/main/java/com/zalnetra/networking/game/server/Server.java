/*
 * Sits between the network layer and the game world. processData checks each incoming message,
 * stores a player's latest input on that player, and queues operator messages. update runs once
 * per tick from the ServerMain loop. It first drains the operator queue, and then, only while the
 * game is started, feeds each player's input to its entity, advances the world and broadcasts
 * entity changes and winners. processData, update and notifyNewConnection are all synchronized on
 * this server, so arriving messages never interleave with a tick.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameConnection;
import com.zalnetra.networking.GameMessage;
import com.zalnetra.networking.GameServer;
import com.zalnetra.networking.game.Entity;
import com.zalnetra.networking.game.client.GameController;
import com.zalnetra.networking.game.client.InputGameMessage;
import com.zalnetra.networking.game.client.OpGameMessage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * GameServer implementation for the networked example game.
 * 
 */
public class Server extends GameServer {

	private ServerWorld world;
	/**
	 * Keyed by connection ID, which is also the owner ID set on each player's entity.
	 */
	private HashMap<Integer, Player> players;

	/**
	 * Size of the winner list as last broadcast; compared each tick so winners are only resent
	 * when that size changes.
	 */
	private int winnerCount;

	private static Server instance;

	public static Server getInstance() {
		return instance;
	}

	private boolean gameHasStarted = false;

	/**
	 * Filled by processData and emptied at the start of the next update, so operator commands take
	 * effect on a tick boundary.
	 */
	private ArrayList<OpGameMessage> pendingOpMessages;

	public Server() {
		super();
		instance = this;
		players = new HashMap<Integer, Player>();
		world = new ServerWorld();
		pendingOpMessages = new ArrayList<OpGameMessage>();
	}

	public synchronized void update() {
		int size = getPendingOpMessages().size();
		for (int i = 0; i < size; i++) {
			OpGameMessage m = getPendingOpMessages().get(i);
			if (m.getType() == OpGameMessage.OP_RESTART) {
				logMessage("Processing Op Message: Restarting Game");
				world.restart();
				for (int j = 0; j < connections.size(); j++) {
					// Every connection receives the level, the world state and a brand new entity
					// and Player; the map entry is overwritten because it uses the same connection
					// ID.
					sendClientNewGameData(connections.get(j),
							players.get(new Integer(connections.get(j).getID()))
									.getName());
				}
			} else if (m.getType() == OpGameMessage.OP_SET_WIDTH) {
				// Only a positive Integer width is accepted; a rejected message is skipped here
				// but still removed by the clear below.
				if (!(m.getData() instanceof Integer)
						|| ((Integer) m.getData()).intValue() <= 0) {
					logMessage("Ignoring Op Message: Invalid width "
							+ m.getData());
					continue;
				}
				logMessage("Processing Op Message: Changing Width to "
						+ m.getData());
				world.resizeLevel((Integer) m.getData());
				sendData(world.getNewUserLevel());
			} else if (m.getType() == OpGameMessage.OP_START_GAME) {
				logMessage("Processing Op Message: Starting Game");
				gameHasStarted = true;
			} else if (m.getType() == OpGameMessage.OP_PAUSE_GAME) {
				logMessage("Processing Op Message: Pausing Game");
				gameHasStarted = false;
			}
		}
		getPendingOpMessages().clear();

		// While paused, operator messages are still handled, but inputs, physics and winner checks
		// wait.
		if (!gameHasStarted) {
			return;
		}

		Collection<Player> playerSet = players.values();
		Iterator<Player> i = playerSet.iterator();
		while (i.hasNext()) {
			i.next().update();
		}
		world.update();

		if (world.hasPendingUpdates()) {
			sendData(new UpdateGameMessage(world.clearPendingUpdates()));
		}
		// For example, if two entities reach the goal in one tick, the size goes from 0 to 2,
		// winnerCount becomes 2 and one broadcast goes out; later ticks with two winners send
		// nothing.
		if (world.getWinningEntities().size() != winnerCount) {
			winnerCount = world.getWinningEntities().size();
			sendWinners(null);
		}
	}

	/**
	 * Input is legal only if every non-null key passes keyIsLegal; operator messages are accepted
	 * only from connection ID 0; any other message type passes.
	 */
	public boolean dataIsLegal(GameConnection client, GameMessage data) {
		if (data instanceof InputGameMessage) {
			InputGameMessage m = (InputGameMessage) data;
			for (int i = 0; i < m.getKeysPressed().size(); i++) {
				if (m.getKeysPressed().get(i) == null)
					continue;
				if (GameController
						.keyIsLegal(m.getKeysPressed().get(i)) == false) {
					return false;
				}
			}
		} else if (data instanceof OpGameMessage) {
			if (client.getID() == 0) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	protected GameMessage getShutdownMessage() {
		return new ServerGameMessage(
				"<Server Disconnected> - Server is shutting down.");
	}

	protected GameMessage getTimeoutMessage() {
		return new ServerGameMessage("<Server Disconnected> - User timeout.");
	}

	protected GameMessage getUserDisconnectReason() {
		return new ServerGameMessage(
				"<Server Disconnected> - User disconnect.");
	}

	public synchronized void processData(GameMessage data,
			GameConnection connection) {
		super.processData(data, connection);
		if (dataIsLegal(connection, data)) {
			// Input arriving before the game starts is dropped, and addInputData keeps only the
			// newest message, so only the latest input from each player is used per tick.
			if (data instanceof InputGameMessage && gameHasStarted) {
				InputGameMessage m = (InputGameMessage) data;
				Player p = players.get(new Integer(connection.getID()));
				if (p == null) {
					logMessage("Trying to update a player that doesn't exist: \""
							+ connection.getID() + "\""
							+ connection.getName() + " " + connection.toString());
				} else {
					p.addInputData(m);
				}
			} else if (data instanceof OpGameMessage == true) {
				getPendingOpMessages().add((OpGameMessage) data);
			}
		}
	}

	/**
	 * Appends a rising number until no player has the name, restarting the scan after each rename:
	 * with "Bob" and "Bob2" taken, the name becomes "Bob2", then "Bob3", and that one is kept.
	 */
	protected synchronized void notifyNewConnection(GameConnection newClient) {
		String name = newClient.toString();
		boolean safeName = false;
		int num = 2;
		Collection < Player > ps = players.values();
		while (safeName == false) {
			boolean thisIsSafe = true;
			Iterator<Player> i = ps.iterator();
			while (i.hasNext()) {
				Player p = i.next();
				if (p.getName().equals(name)) {
					thisIsSafe = false;
					name = newClient.toString() + num;
					num++;
					break;
				}
			}
			safeName = thisIsSafe;
		}
		newClient.setName(name);
		logMessage("New player \"" + name + "\" connected.");
		// The client gets its own ID before any level or entity data that refers to it.
		newClient.sendData(new NewUserMessage(newClient.getID()));
		sendClientNewGameData(newClient, name);
	}

	protected void logMessage(String log) {
		ServerMain.getInstance().appendLog(log);
	}

	protected void notifyDisconnected(final GameConnection disconnectingClient,
			GameMessage reason) {
		logMessage("Deleting stuff for client: " + disconnectingClient);
		ArrayList<EntityStateUpdate> updates = new ArrayList<EntityStateUpdate>();
		Integer key = new Integer(disconnectingClient.getID());
		// The removal update is built from the entity before it leaves the map and the world.
		Entity e = players.get(key).getLinkedEntity();
		updates.add(new EntityStateUpdate(EntityStateUpdate.TYPE_REMOVE, e));
		sendData(new UpdateGameMessage(updates));
		players.remove(key);
		world.removeEntity(e);
	}

	private void sendWinners(GameConnection connection) {
		ArrayList<Integer> winners = new ArrayList<Integer>();
		// Collects the owner IDs of the first winnerCount winning entities; a null connection
		// means broadcast to all.
		for (int j = 0; j < winnerCount; j++) {
			winners.add(world.getWinningEntities().get(j).getOwnerID());
		}
		if (connection == null) {
			sendData(new GameResolutionMessage(winners));
		} else {
			connection.sendData(new GameResolutionMessage(winners));
		}
	}

	private synchronized ArrayList<OpGameMessage> getPendingOpMessages() {
		return pendingOpMessages;
	}

	private synchronized void sendClientNewGameData(GameConnection newClient,
			String name) {
		newClient.sendData(world.getNewUserLevel());
		newClient
				.sendData(new UpdateGameMessage(world.getNewUserUpdate()));
		if (world.getWinningEntities().size() > 0) {
			sendWinners(newClient);
		}
		// The spawn x is between 50 and 100 and the start y is 450, with a random colour.
		Entity e = new Entity(50 * (float) (1 + Math.random()), 400 + 50,
				new Color((int) (Math.random() * 255 * 255 * 255)));
		e.setOwnerDetails(newClient.getID(), name);
		// move the spawn point up until it is out of solid tiles
		while (world.getTileAt(e.getX(), e.getY()) > 0) {
			e.setPosition(e.getX(), e.getY() - ServerWorld.TILE_SIZE);
		}
		Player p = new Player(newClient.getID(), name, e);
		players.put(new Integer(newClient.getID()), p);
		world.addEntity(e);
	}
}
