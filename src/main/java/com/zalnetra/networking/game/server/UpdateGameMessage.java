/*
 * Carries a list of entity state changes as a serializable game message that is sent to clients
 * and is not a name, disconnect or heartbeat signal.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class UpdateGameMessage implements GameMessage, Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<EntityStateUpdate> entityChanges;
	
	public UpdateGameMessage(ArrayList<EntityStateUpdate> changes) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show in
		// this message.
		entityChanges = changes;
	}
	
	public ArrayList<EntityStateUpdate> getEntityChanges() {
		return entityChanges;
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

	public void setClientName(String username) {
		//the client name is not used
	}

	public boolean sendsToClients() {
		return true;
	}
	
	public String toString() {
		StringBuffer builder = new StringBuffer("UpdateGameMessage (");
		// Each change is followed by one space, so two changes a and b print as "UpdateGameMessage
		// (a b )".
		for(int i = 0; i < entityChanges.size(); i++) {
			builder.append(entityChanges.get(i) + " ");
		}
		builder.append(")");
		return builder.toString();
	}

}
