/*
 * Wraps a text string as a serializable message that goes to clients and has no heartbeat,
 * disconnect or name-set role.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;

public class ServerGameMessage implements GameMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	
	public ServerGameMessage(String text) {
		this.message = text;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getNameSetSignal() {
		return null;
	}

	public boolean isDisconnectSignal() {
		return false;
	}

	public boolean isHeartbeat() {
		return false;
	}

	public boolean sendsToClients() {
		return true;
	}

	public void setClientName(String name) { }
	
	/**
	 * Puts the class name before the text, so a null text prints as "ServerGameMessage: null".
	 */
	public String toString() {
		return "ServerGameMessage: " + message;
	}

}
