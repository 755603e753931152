package com.zalnetra.networking.game.client;

import com.zalnetra.networking.game.Entity;
import com.zalnetra.networking.game.server.EntityStateUpdate;
import com.zalnetra.networking.game.server.GameResolutionMessage;
import com.zalnetra.networking.game.server.LevelUpdateMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Container class for all entities in the current game world.
 *
 */
public class World
{
	/**
	 * The list of entities in this world.
	 */
	private ArrayList<Entity> entities;
	
	/**
	 * A mapping of the entities in this world, accessible
	 * by their ID numbers.
	 */
	private HashMap<Integer, Entity> entityMap;
	
	/**
	 * Entity updates that are waiting to be processed,
	 * in the order they were received.
	 */
	private ArrayList<EntityStateUpdate> pendingUpdates;
	
	/**
	 * A list of players (potentially one, possibly zero) who have
	 * conquered the current level, in finishing order.
	 */
	private ArrayList<Integer> winners;
	
	/**
	 * The current level, represented as a set of blocks, on a grid
	 * of 50x50 pixels per block.
	 * 
	 * For each item:
	 * <ul>
	 * 	<li>0 - empty</li>
	 * 	<li><0 goal area</li>
	 * 	<li>1, 2 - blocks</li>
	 * </ul>
	 * 
	 * Counts left to right in index progression.
	 */
	private int[] level;
	
	/**
	 * The number of blocks wide the level is.
	 */
	private int levelWidth;
	
	/**
	 * A new incoming level. Used to handle multithreading access to the drawing list.
	 */
	private int[] levelSet;
	
	/**
	 * A new incoming level width. Used to handle multithreading access to the drawing list.
	 */
	private int levelWidthSet;
	
	/**
	 * The last x value for scrolling.
	 */
	private float lastScrollX;
	
	/**
	 * The x value of scrolling.
	 */
	private float scrollX;
	
	/**
	 * An array of buffered images, one for each tile type.
	 * Each image is laid out as follows:
	 * <ul>
	 * 	<li>0: Block 0</li>
	 * 	<li>1: Block 1</li>
	 * 	<li>2: Walls</li>
	 * 	<li>3: Goal</li>
	 * <ul>
	 */
	private BufferedImage[] tiles;
	
	/**
	 * Count of image tiles in use. Used for their array.
	 */
	public final static int IMG_COUNT = 4;
	
	/**
	 * Image for the first block type.
	 */
	public final static int IMG_BLOCK_0 = 0;
	
	/**
	 * Image for the second block type.
	 */
	public final static int IMG_BLOCK_1 = 1;
	
	/**
	 * Image indicating that an object is a wall.
	 */
	public final static int IMG_WALL = 2;
	
	/**
	 * Image indicating that the thing drawn is a level goal.
	 */
	public final static int IMG_GOAL = 3;
	
	/**
	 * Since an update from the server is what sets this
	 * value, -1 is a defined "not set" value.
	 */
	private int playerID = -1;
	
	/**
	 * A reference to the player that currently owns
	 * this client.
	 */
	private Entity playerEntity;
	
	/**
	 * Builds a game world into which entities will
	 * be placed.
	 */
	public World()
	{
		entities = new ArrayList<Entity>();
		entityMap = new HashMap<Integer, Entity>();
		pendingUpdates = new ArrayList<EntityStateUpdate>();
		scrollX = 0;
		
		try
		{
			BufferedImage temp = 
					ImageIO.read(new BufferedInputStream(Entity.class.getClassLoader().getResourceAsStream("data/DashRaceAtlas.png")));
			tiles = new BufferedImage[IMG_COUNT];
			// Integer division happens before the float conversion; for example, a 200 px wide
			// atlas gives 50 px tiles.
			float w = temp.getWidth() / IMG_COUNT;
			float h = temp.getHeight() / IMG_COUNT;
			for(int i = 0; i < tiles.length; i++)
			{
				// Tiles are taken from a 4-column grid starting at cell 5: i = 0..3 gives (col,
				// row) = (1,1), (2,1), (3,1), (0,2).
				int col = (i+5) % IMG_COUNT, row = (i+5) / IMG_COUNT;
				tiles[i] = temp.getSubimage((int)(col*w), (int)(row*h), (int)w, (int)h);
			}
		}
		catch(Exception e)
		{
			System.err.println("Couldn't load image.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the given EntityStateUpdate message to the list of pending updates.
	 * @param change The update to add to the end of the pending changes.
	 */
	public void updateEntity(EntityStateUpdate change)
	{
		pendingUpdates.add(change);
	}
	
	/**
	 * Updates all children of this world, dealing with pending changes.
	 */
	public void update()
	{
		// A new level is installed here, before entities update. Width and array are swapped
		// together so draw() never pairs one level with another's width.
		if(levelSet != null)
		{
			level = levelSet;
			levelWidth = levelWidthSet;
			levelSet = null;
		}
		for(int i = 0; i < pendingUpdates.size(); i++)
		{
			EntityStateUpdate change = pendingUpdates.get(i);
			// updateState receives the existing entity, or null if the ID is unknown.
			Entity e = change.updateState(entityMap.get(new Integer(change.getEntityID())));
			
			// Only a CREATE for an unknown ID adds an entity, so a repeated CREATE never adds a
			// second copy.
			if(change.getType() == EntityStateUpdate.TYPE_CREATE && !entityMap.containsKey(new Integer(change.getEntityID()))) // new entity, not yet here
			{
				addEntity(e);
			}
		}
		// Iterating backwards lets removeEntity shift later elements without skipping any.
		for(int i = entities.size()-1; i >= 0; i--)
		{
			if(entities.get(i).isMarkedForDeletion())
			{
				removeEntity(i);
			}
			else
			{
				entities.get(i).update();
			}
		}
		pendingUpdates.clear();
		
		if(playerEntity != null)
		{
			lastScrollX = scrollX;
			// This keeps the player 250 px from the left edge. It is clamped to
			// [-(levelWidth*50-500), 0]; for example, width 20 gives a range of -500 to 0.
			scrollX = -playerEntity.getX() + 250; 
			float min = -(levelWidth*50-500);
			scrollX = scrollX > 0 ? 0 : (scrollX < min ? min : scrollX);
		}
	}
	
	/**
	 * Draws the current world state, with an interpolation between last and latest state.
	 * @param g The space on which to draw.
	 * @param interpolation The interpolation to use in drawing.
	 */
	public void draw(Graphics g, float interpolation)
	{
		// Linear blend of the last two scroll values; for example, last -100, now -120 and
		// interpolation 0.5 give -110.
		float scroll = (scrollX - lastScrollX) * interpolation + lastScrollX;
		
		if(level != null)
		{
			if(tiles == null) // images unavailable, draw plain blocks.
			{
				Color lastColor = Color.GRAY;
				g.setColor(lastColor); 
				for(int i = 0; i < level.length; i++)
				{
					if(level[i] != 0)
					{
						int y = i / levelWidth, x = i - (y * levelWidth);
						// Columns whose left edge is outside -50..500 are skipped as off screen.
						if(x*50 + scroll < -50 || x*50 + scroll > 500)
						{
							continue; // this is a block we don't even see.
						}
						Color choiceColor = Color.GRAY;
						if(level[i] == -1)
						{
							choiceColor = Color.RED;
						}
						// setColor is called only when the colour changes.
						if(choiceColor != lastColor)
						{
							lastColor = choiceColor;
							g.setColor(lastColor);
						}
						g.fillRect((int)(x*50 + scroll), y*50, 50, 50);
					}
				}
			}
			else // images loaded
			{
				for(int i = 0; i < level.length; i++)
				{
					int y = i / levelWidth, x = i - (y * levelWidth);
					if(x*50 + scroll < -50 || x*50 + scroll > 500)
					{
						continue; // this is a block we don't even see.
					}
					// 0 and any value not listed below draw the wall tile.
					int imageIndex = IMG_WALL;
					if(level[i] == 0)
					{
						imageIndex = IMG_WALL;
					}
					else if(level[i] == 1)
					{
						imageIndex = IMG_BLOCK_0;
					}
					else if(level[i] == 2)
					{
						imageIndex = IMG_BLOCK_1;
					}
					else if(level[i] < 0)
					{
						imageIndex = IMG_GOAL;
					}
					g.drawImage(tiles[imageIndex], (int)(x*50 + scroll), y*50, 50, 50, null);
				}
			}
		}
		((Graphics2D)g).translate(scroll, 0);
		for(int i = 0; i < entities.size(); i++)
		{
			entities.get(i).draw(g, interpolation);
		}
		((Graphics2D)g).translate(-scroll, 0);
		
		if(winners == null || winners.size() <= 0)
		{
			return;
		}
		g.setColor(Color.BLACK);
		g.drawString("WE HAVE WINNER(S)!", 75, 25);
		// Place numbers follow list order. A winner with no matching entity gets no line, but
		// still uses up a place number.
		for(int i = 0; i < winners.size(); i++)
		{
			for(int j = 0; j < entities.size(); j++)
			{
				if(entities.get(j).getOwnerID() == winners.get(i).intValue())
				{
					g.drawString("In "+(i+1)+" place: "+entities.get(j).getOwnerName(), 75, 25 + (i+1)*20);
					break;
				}
			}
		}
	}
	
	/**
	 * Gets an ArrayList of the updates yet to be processed
	 * by this world.
	 * @return The pending changes in this world.
	 */
	public ArrayList<EntityStateUpdate> getPendingUpdates()
	{
		return pendingUpdates;
	}
	
	/**
	 * Sets a new level from the given level message, which contains
	 * a new width and level description.
	 * @param newLevel The update message from the server defining the level.
	 */
	public void setLevel(LevelUpdateMessage newLevel)
	{
		// The width is stored before the array because update() treats a non-null levelSet as
		// meaning both are ready.
		levelWidthSet = newLevel.getLevelWidth();
		levelSet = newLevel.getLevel();
	}
	
	/**
	 * Adds an entity to this world.
	 * @param e The entity to add.
	 */
	private void addEntity(Entity e)
	{
		entities.add(e);
		entityMap.put(new Integer(e.getIDNumber()), e);
		// The player entity is chosen only at add time. Entities added before setPlayerID are
		// never picked later.
		if(e.getOwnerID() == playerID)
		{
			playerEntity = e;
		}
	}
	
	/**
	 * Removes the entity in the given entity ArrayList
	 * index.
	 * @param index The index of the entity to remove from the entity ArrayList.
	 */
	private void removeEntity(int index)
	{
		Entity e = entities.remove(index);
		entityMap.remove(new Integer(e.getIDNumber()));
		if(e == playerEntity)
		{
			playerEntity = null;
		}
	}
	
	/**
	 * Sets the ID of the player that this client controls.
	 * @param id This client's player ID.
	 */
	public void setPlayerID(int id)
	{
		playerID = id;
	}
	
	/**
	 * Sets the players that won this level.
	 * @param resolution The message from the game that describes who won this level and in what order.
	 */
	public void setWinners(GameResolutionMessage resolution)
	{
		winners = resolution.getWinners();
	}
	
	/**
	 * Gets this client's player ID.
	 * @return This client's player ID.
	 */
	public int getPlayerID()
	{
		return playerID;
	}
	
	/**
	 * Gets the number of entities in this world.
	 * @return Number of entities in this world.
	 */
	public int getEntityCount()
	{
		return entities.size();
	}
}
