package com.zalnetra.networking.game.client;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;

/**
 * A message from the game Op to the server, with instructions
 * to handle some way.
 *
 */
public class OpGameMessage implements GameMessage, Serializable
{
	/**
	 * For the IDE.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Indicates that the Op wants to start the game.
	 */
	public static final int OP_START_GAME = 0;

	/**
	 * Indicates that the Op wants to restart the game.
	 */
	public static final int OP_RESTART = 1;

	/**
	 * Indicates that the game wants to create a new level with
	 * a different width.
	 */
	public static final int OP_SET_WIDTH = 2;

	/**
	 * Indicates that the game wants to pause play.
	 */
	public static final int OP_PAUSE_GAME = 3;

	/**
	 * The enumerated message.
	 */
	private int message;

	/**
	 * Additional data that may be included with the message.
	 */
	private Object payload;

	/**
	 * Creates a new OpGameMessage with the given data and message.
	 *
	 * @param message The indicator of the message to send.
	 * @param data The payload of the message to send.
	 */
	public OpGameMessage(int message, Object data)
	{
		this.message = message;
		payload = data;
	}

	/**
	 * The indicator of the message to send.
	 *
	 * @return The Op's message to the game.
	 */
	public int getType()
	{
		return message;
	}

	/**
	 * The additional data that come with this message. Could be
	 * null, and in that case, using a message type that can
	 * handle any data at all is risky.
	 * @return The object sent with this message.
	 */
	public Object getData()
	{
		return payload;
	}

	@Override
	public String getNameSetSignal()
	{
		return null;
	}

	@Override
	public boolean isDisconnectSignal()
	{
		return false;
	}

	@Override
	public boolean isHeartbeat()
	{
		return false;
	}

	@Override
	public boolean sendsToClients()
	{
		return false;
	}

	@Override
	public void setClientName(String name)
	{
		
	}

}
