/*
 * Announces a new player by ID. Unlike the other messages here, sendsToClients returns false, and
 * every other flag returns null or false.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;

public class NewUserMessage implements GameMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private int playerID;
	
	public NewUserMessage(int id) {
		this.playerID = id;
	}
	@Override
	public String getNameSetSignal() {
		return null;
	}

	@Override
	public boolean isDisconnectSignal() {
		return false;
	}

	@Override
	public boolean isHeartbeat() {
		return false;
	}

	@Override
	public boolean sendsToClients() {
		return false;
	}

	/**
	 * The name is ignored, because the message holds only the ID.
	 */
	@Override
	public void setClientName(String name) {}
	
	public int getPlayerID() {
		return playerID;
	}
}
