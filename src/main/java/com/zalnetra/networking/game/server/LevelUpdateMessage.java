/*
 * Carries level data in one of two forms: a full int array with its width, or parallel index and
 * value arrays for changed cells. isChunkUpdate reports which form it holds by checking whether
 * the full array is set.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;

public class LevelUpdateMessage implements GameMessage, Serializable {

	private static final long serialVersionUID = 1L;
	private int[] level;
	private int levelWidth;
	
	private int[] updateIndices;
	private int[] updateValues;
	
	public LevelUpdateMessage(final int[] sendAll, final int width) {
		this.level = sendAll;
		this.levelWidth = width;
	}

	public LevelUpdateMessage(final int[] indices, final int[] values) {
		this.updateIndices = indices;
		this.updateValues = values;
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
	
	public boolean isChunkUpdate() {
		if (level != null) return true;
		return false;
	}

	public int[] getLevel() {
		return level;
	}

	public int getLevelWidth() {
		return levelWidth;
	}

	/**
	 * Sets currentLevel[updateIndices[i]] to updateValues[i] for each i; for example, indices
	 * {3,7} and values {1,0} set cell 3 to 1 and cell 7 to 0. This needs the sparse form, since
	 * updateIndices is null otherwise.
	 */
	public void applyUpdates(int[] currentLevel) {
		for (int i = 0; i < updateIndices.length; i++) {
			currentLevel[updateIndices[i]] = updateValues[i];
		}
	}
}
