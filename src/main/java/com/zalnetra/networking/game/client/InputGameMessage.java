package com.zalnetra.networking.game.client;

import com.zalnetra.networking.GameMessage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A representing a registered input from the client
 * or other input to be sent from client to server.
 *
 */
public class InputGameMessage implements GameMessage, Serializable
{

	/**
	 * For the IDE.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A list of the buttons that are pressed.
	 */
	private ArrayList<Integer> buttonsPressed;

	/**
	 * The key for the client that's sending this update.
	 */
	private String playerKey;

	/**
	 * Creates an InputGameMessage with the given keypresses.
	 *
	 * @param keysPressed The keys currently pressed.
	 */
	public InputGameMessage(ArrayList<Integer> keysPressed)
	{
		buttonsPressed = keysPressed;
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
	public String getNameSetSignal()
	{
		return null;
	}

	@Override
	public void setClientName(String name)
	{
		playerKey = name;
	}

	/**
	 * The authorization key for the client that sent this
	 * message.
	 * @return The client's name.
	 */
	public String getPlayerKey()
	{
		return playerKey;
	}

	/**
	 * The keys that were pressed, in the order they were pressed.
	 *
	 * @return The keypresses that are described by this object.
	 */
	public ArrayList<Integer> getKeysPressed()
	{
		return buttonsPressed;
	}

	@Override
	public boolean sendsToClients()
	{
		return false;
	}

	/**
	 * Creates an InputGameMessage as a string in the following format:
	 * "InputGameMessage - [PlayerKey] - [space separated list of keys pressed]"
	 */
	public String toString()
	{
		StringBuffer text = new StringBuffer("InputGameMessage - "+playerKey+" - ");
		for(int i = 0; i < buttonsPressed.size(); i++)
		{
			text.append(buttonsPressed.get(i)+" ");
		}
		return text.toString();
	}

}
