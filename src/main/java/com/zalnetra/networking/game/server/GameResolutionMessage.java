/*
 * Carries the winning player IDs as a serializable message. Its flag methods mark it as one to
 * send to clients, with no heartbeat, disconnect or name-setting role.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class GameResolutionMessage implements GameMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Integer> winners;
	
	public GameResolutionMessage(ArrayList<Integer> winningPlayers) {
		// The caller's list is stored by reference, so later changes to it show up in getWinners.
		winners = winningPlayers;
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

	public ArrayList<Integer> getWinners() {
		return winners;
	}

}
