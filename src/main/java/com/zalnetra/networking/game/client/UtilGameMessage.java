package com.zalnetra.networking.game.client;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;

/**
 * A utility message from client to server: a heartbeat,
 * a name-set signal, or a disconnect signal.
 *
 */
public class UtilGameMessage implements GameMessage, Serializable
{	
	/**
	 * For the IDE.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Whether this message is a heartbeat signal.
	 */
	private boolean isHeartbeat;

	/**
	 * If this is not null, it's a signal to set this client's server-side name.
	 */
	private String nameSet;

	/**
	 * Creates a new heartbeat signal with the given heartbeat status.
	 *
	 * @param heartbeat If this message is a heartbeat signal.
	 */
	public UtilGameMessage(boolean heartbeat)
	{
		isHeartbeat = heartbeat;
	}

	/**
	 * Creates a name-set signal from the given name to set.
	 *
	 * @param nameToSet Name to use for this client's reference.
	 */
	public UtilGameMessage(String nameToSet)
	{
		nameSet = nameToSet;
	}

	@Override
	public String getNameSetSignal()
	{
		return nameSet;
	}

	@Override
	public boolean isDisconnectSignal()
	{
		if(nameSet == null && !isHeartbeat)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isHeartbeat()
	{
		if(nameSet == null && isHeartbeat)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setClientName(String name)
	{
		// Not used by this message type.
	}

	@Override
	public boolean sendsToClients()
	{
		return false;
	}

}
