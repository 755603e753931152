package com.zalnetra.networking.game.client;

import com.zalnetra.networking.GameClient;
import com.zalnetra.networking.GameMessage;
import com.zalnetra.networking.game.server.EntityStateUpdate;
import com.zalnetra.networking.game.server.GameResolutionMessage;
import com.zalnetra.networking.game.server.LevelUpdateMessage;
import com.zalnetra.networking.game.server.NewUserMessage;
import com.zalnetra.networking.game.server.ServerGameMessage;
import com.zalnetra.networking.game.server.UpdateGameMessage;

import java.util.ArrayList;

/**
 * Container for the primary data structures.
 *
 */
public class GameModel extends GameClient
{	
	/**
	 * The current game world this model represents.
	 */
	private World world = new World();
	
	/**
	 * A list of messages received from the server.
	 */
	private ArrayList<String> serverMessages = new ArrayList<String>();
	
	/**
	 * The string that has been entered by the user as input.
	 * Necessary if running in a browser and no console is available.
	 */
	private String enteredString;
	
	/**
	 * The status of any action the user is performing,
	 * as set by the controller and used by the view.
	 */
	private String statusString;
	
	/**
	 * Updates game state based on what has been received from
	 * the server.
	 */
	public void update()
	{
		world.update();
	}
	
	/**
	 * Gets the world this model currently represents.
	 * @return The game's current world representation.
	 */
	public World getWorld()
	{
		return world;
	}
	
	/**
	 * Until the server assigns one, the player ID is -1.<br />
	 * 0 is the OP player and 1+ are game players.
	 * 
	 * @return The playerID that this client uses to identify in the game.
	 */
	public int getPlayerID()
	{
		return  world.getPlayerID();
	}
	
	/**
	 * Enables string input.<br />
	 * Clears the current entered string and prepares to append.
	 */
	public void startEnteringString()
	{
		enteredString = "";
	}
	
	/**
	 * Adds the given string to the entered string.
	 * @param text The string to append to the enteredString.
	 */
	public void appendEnteredString(String text)
	{
		enteredString += text;
	}
	
	/**
	 * Gets the currently entered string.
	 * @return The entered string.
	 */
	public String getEnteredString()
	{
		return enteredString;
	}
	
	/**
	 * Clears the currently entered string.
	 */
	public void clearEnteredString()
	{
		enteredString = null;
	}
	
	/**
	 * Removes the given number of characters from the entered string.
	 * @param count The number of characters to trim from the end.
	 */
	public void trimEnteredString(int count)
	{
		if(enteredString.length() <= count)
		{
			enteredString = "";
		}
		else
		{
			enteredString = enteredString.substring(0, enteredString.length() - count);
		}
	}
	
	/**
	 * Sets the current status string.
	 * @param status String that describes user's status.
	 */
	public void setStatusString(String status)
	{
		statusString = status;
	}
	
	/**
	 * Gets the current status string.
	 * @return The current status string.
	 */
	public String getStatusString()
	{
		return statusString;
	}
	
	@Override
	protected GameMessage getHeartbeatData()
	{
		return new UtilGameMessage(true);
	}

	@Override
	protected void handleUnexpectedShutdown()
	{
		System.err.println("Oh snap, the server died. Nothing to see here.");
		System.exit(0);
	}

	@Override
	protected void processData(GameMessage data)
	{
		if(data instanceof UpdateGameMessage)
		{
			ArrayList<EntityStateUpdate> updates = ((UpdateGameMessage)data).getEntityChanges();
			for(int i = 0; i < updates.size(); i++)
			{
				world.updateEntity(updates.get(i));
			}
		}
		else if(data instanceof ServerGameMessage)
		{
			serverMessages.add(((ServerGameMessage)data).getMessage());
		}
		else if(data instanceof LevelUpdateMessage)
		{
			world.setLevel((LevelUpdateMessage)data);
		}
		else if(data instanceof NewUserMessage)
		{
			world.setPlayerID(((NewUserMessage)data).getPlayerID());
		}
		else if(data instanceof GameResolutionMessage)
		{
			world.setWinners((GameResolutionMessage)data);
		}
	}
	
}
