/*
 * Runs the server-side simulation of a tile-grid world. Each tick it steps every entity, pushes it
 * out of solid tiles and snaps it to the ground when it falls past the bottom or ends up fully
 * buried. Creates, changes and removals become EntityStateUpdate messages queued for clients. The
 * level is a flat int array read row by row (y * levelWidth + x): positive values are solid, zero
 * is empty and -1 is the win tile. Call update once per tick, then drain the queue with
 * clearPendingUpdates; owned entities that reach the win tile stay in winningEntities until
 * restart.
 */
package com.zalnetra.networking.game.server;

import com.zalnetra.networking.game.Entity;
import com.zalnetra.networking.game.EntityState;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerWorld {
	private ArrayList<Entity> entities;
	private ArrayList<EntityStateUpdate> pendingUpdates;
	/**
	 * Holds each entity's snapshot from the last tick. On an entity's first tick there is no
	 * snapshot yet, so only its create message goes out, never an update.
	 */
	private HashMap<Entity, EntityState> previousStates;
	private ArrayList<Entity> winningEntities;
	private int[] level;
	private int levelWidth;
	private int levelHeight;
	
	public static final int TILE_SIZE = 50;
	
	public ServerWorld() {
		entities = new ArrayList<Entity>();
		pendingUpdates = new ArrayList<EntityStateUpdate>();
		previousStates = new HashMap<Entity, EntityState>();
		winningEntities = new ArrayList<Entity>();
		createLevel(250); //MAKE THIS CONFIGURABLE SOMEHOW
	}
	
	public void addEntity(Entity e) {
		e.setWorld(this);
		// Queuing the create message here means clients learn of the entity at the next drain,
		// before any update for it.
		pendingUpdates.add(new EntityStateUpdate(EntityStateUpdate.TYPE_CREATE, e));
		entities.add(e);
	}
	
	public void removeEntity(Entity e) {
		pendingUpdates.add(new EntityStateUpdate(EntityStateUpdate.TYPE_REMOVE, e));
		entities.remove(e);
		// Dropping the snapshot means a re-added entity again skips one update tick.
		previousStates.remove(e);
	}
	
	public void update() {
		for(int i = 0; i < entities.size(); i++) {
			Entity e = entities.get(i);
			reactToLevel(e);
			e.serverUpdate();
			//if they fall past the border re-position them on the ground
			if(e.getY() >= (levelHeight - 0.75f) * TILE_SIZE 
					|| (getTileAt(e.getX(), e.getY()) > 0 && getTileAt(e.getX() - TILE_SIZE, e.getY()) > 0 && 
					getTileAt(e.getX() + TILE_SIZE, e.getY()) > 0 && getTileAt(e.getX(), e.getY() + TILE_SIZE) > 0 &&
					getTileAt(e.getX(), e.getY() - TILE_SIZE) > 0)) {
				// With 10 rows the bottom cutoff is 9.25 * 50 = 462.5 px. The buried test needs
				// the centre tile and all four neighbours one tile away to be solid. The new y
				// rests the entity's bottom edge on the first solid tile below.
				e.setPosition(e.getX(), getGroundHeight(e.getX(), e.getY()) - (e.getHeight() / 2));
			}
			
			//if the state of the entity has changed since the last update add this entity to the updates
			EntityState previousState = previousStates.get(e);
			EntityState thisState = new EntityState(e);
			if(previousState != null && !thisState.equals(previousState)) {
				// The win check runs only on ticks where the state changed, and only for
				// non-negative owner IDs.
				if(getTileAt(e.getX(), e.getY()) == -1 && !winningEntities.contains(e) && e.getOwnerID() >= 0) {
					winningEntities.add(e);
				}
				pendingUpdates.add(new EntityStateUpdate(EntityStateUpdate.TYPE_UPDATE, e ));
			}
			previousStates.put(e, thisState);
		}
	}
	
	public boolean hasPendingUpdates() {
		return !pendingUpdates.isEmpty();
	}
	
	public ArrayList<EntityStateUpdate> clearPendingUpdates() {
		// Returns a copy because the live list is cleared right after; the caller owns the result.
		ArrayList<EntityStateUpdate> copy = new ArrayList<EntityStateUpdate>(pendingUpdates);
		pendingUpdates.clear();
		return copy;
	}
	
	/**
	 * Builds a full snapshot for a joining client, one create per entity, without touching the
	 * shared queue.
	 */
	public ArrayList<EntityStateUpdate> getNewUserUpdate() {
		ArrayList<EntityStateUpdate> ret = new ArrayList<EntityStateUpdate>();
		for(int i = 0; i < entities.size(); i++) {
			ret.add(new EntityStateUpdate(EntityStateUpdate.TYPE_CREATE, entities.get(i)));
		}
		return ret;
	}

	public LevelUpdateMessage getNewUserLevel() {
		return new LevelUpdateMessage(level, levelWidth);
	}
	
	/**
	 * Rows grow downward, so the scan returns the top pixel of the first solid tile at or below y.
	 * For example, x=120, y=130 gives column 2, row 2; if row 5 is the first solid tile, the
	 * result is 250. An off-grid column or no solid tile gives the bottom edge, levelHeight *
	 * TILE_SIZE.
	 */
	public float getGroundHeight(float x, float y) {
		int xIndex = (int) (x / TILE_SIZE);
		if(xIndex < 0 || xIndex >= levelWidth) {
			return levelHeight * TILE_SIZE;
		}
		int yIndex = (int) (y / TILE_SIZE);
		for(int i = yIndex; i < levelHeight; i++) {
			if(getTileAt(xIndex, i) > 0) {
				return i * TILE_SIZE;
			}
		}
		return levelHeight * TILE_SIZE;
	}
	
	/**
	 * Reads the raw index with no bounds check.
	 */
	public int getTileAt(int i) {
		return level[i];
	}
	
	public int getTileAt(int x, int y) {
		// Off-grid cells read as empty, so probes near or past the edges never throw and never
		// push an entity back.
		if(x < 0 || y < 0 || x >= levelWidth || y >= levelHeight) {
			return 0;
		}
		return level[(y * levelWidth) + x];
	}
	
	public int getTileAt(float x, float y) {
		// Truncation rounds toward zero, so -10 px maps to tile 0, not -1.
		return getTileAt((int)(x / TILE_SIZE), (int)(y / TILE_SIZE));
	}
	
	public ArrayList<Entity> getWinningEntities() {
		return winningEntities;
	}
	
	public void knockBackOthers(Entity e) {
		for(int i = 0; i < entities.size(); i++) {
			Entity other = entities.get(i);
			if(other != e) {
				// Manhattan distance: with a width of 40, any entity whose x and y gaps sum to 80
				// px or less gets boosted.
				if(Math.abs(other.getX() - e.getX()) + Math.abs(other.getY() - e.getY()) <= e.getWidth() * 2) {
					other.applyBoost(3, -20, -15);
				}
			}
		}
	}
	
	/**
	 * A corner is skipped only when both momentum components point away from it. Momentum (+,+)
	 * skips just the top-left corner, and zero momentum checks all four.
	 */
	public void reactToLevel(Entity e) {
		//check the corners facing the direction of momentum
		if(e.getMomentumX() <= 0 || e.getMomentumY() <= 0) { //top left corner
			reactToLevel(e, -(e.getWidth() / 2), -(e.getHeight() / 2));
		}
		if(e.getMomentumX() >= 0 || e.getMomentumY() <= 0) { //top right corner
			reactToLevel(e, (e.getWidth() / 2), -(e.getHeight() / 2));
		}
		if(e.getMomentumX() >= 0 || e.getMomentumY() >= 0) { //bottom right corner
			reactToLevel(e, (e.getWidth() / 2), (e.getHeight() / 2));
		}
		if(e.getMomentumX() <= 0 || e.getMomentumY() >= 0) { //bottom left corner
			reactToLevel(e, -(e.getWidth() / 2), (e.getHeight() / 2));
		}
	}
	
	public void restart() {
		// Walks backward because removeEntity shrinks the list; each entity still queues a remove
		// message.
		for(int i = entities.size() - 1; i >= 0; i--) {
			removeEntity(entities.get(i));
		}
		winningEntities.clear();
	}
	
	public void resizeLevel(int newWidth) {
		createLevel(newWidth);
	}
	
	/**
	 * Rebuilds the level: a random solid border of 1s and 2s, then a random-walk ground. Ground
	 * height starts between 0 and 7 and is clamped to 0..8. Column i fills its bottom height rows;
	 * with height 3 those are rows 9, 8 and 7. Column levelWidth-2 gets the win tile directly
	 * above its ground, row 6 in that case.
	 */
	private void createLevel(int width) {
		levelWidth = width;
		levelHeight = 10;
		level = new int[levelWidth * levelHeight];
		//make the edges solid
		for(int i = 0; i < levelWidth; i++) {
			int x, y;
			x = i; y = 0;
			level[(y * levelWidth) + x] = Math.random() < 0.5 ? 1 : 2;
			x = i; y = levelHeight - 1;
			level[(y * levelWidth) + x] = Math.random() < 0.5 ? 1 : 2;
		}
		for(int i = 0; i < levelHeight; i++) {
			int x, y;
			x = 0; y = i;
			level[(y * levelWidth) + x] = Math.random() < 0.5 ? 1 : 2;
			x = levelWidth - 1; y = i;
			level[(y * levelWidth) + x] = Math.random() < 0.5 ? 1 : 2;
		}
		//make a rolling ground
		int height = (int) (Math.random() * (levelHeight - 2)); //between 0 and levelHeight - 3
		for(int i = 1; i < levelWidth - 1; i++) {
			height += Math.random() < 0.5 ? -1 : 1;
			height = height < 0 ? 0 : height > (levelHeight - 2) ? (levelHeight - 2) : height;
			//draw ground
			for(int j = 0; j < height; j++) {
				level[((levelHeight - j - 1) * levelWidth) + i] = (Math.random() < 0.5 ? 1 : 2);
			}
			//draw win tile
			if(i == levelWidth - 2) {
				level[((levelHeight - height - 1) * levelWidth) + i] = -1;
			}
		}
	}
	
	/**
	 * Probes one corner at offset (ox, oy). The atan2 angle from the hit tile's centre to the
	 * corner picks the face. Screen y grows downward, so a negative angle means the corner is
	 * above the centre. A face is resolved only if the neighbour tile past it is not solid.
	 */
	private void reactToLevel(Entity e, float ox, float oy) {
		float ex = e.getX() + ox, ey = e.getY() + oy;
		int xIndex = (int) (ex / TILE_SIZE);
		int yIndex = (int) (ey / TILE_SIZE);
		if(getTileAt(xIndex, yIndex) > 0) {
			float tileCenterX = (xIndex + 0.5f) * TILE_SIZE;
			float tileCenterY = (yIndex + 0.5f) * TILE_SIZE;
			float y = e.getY();
			//collision with left or right wall
			double angle = Math.atan2(ey - tileCenterY, ex - tileCenterX);
			if(angle <= Math.PI / 4 && angle >= -Math.PI / 4) {
				if(getTileAt(xIndex + 1, yIndex) <= 0) {
					// Puts the corner on the tile's right edge and sends x velocity rightward at
					// 45% of its speed.
					e.setPosition((xIndex + 1) * TILE_SIZE - ox, y);
					e.setVelocity(Math.abs(e.getVelocityX()) * 0.45f, e.getVelocityY());
					if(e.getBoostX() < 0) {
						e.setBoost(Math.abs(e.getBoostX()) * 0.45f, e.getBoostY());
					}
				}
			}
			else if(angle >= 3 * Math.PI / 4 || angle <= -3 * Math.PI / 4) {
				if(getTileAt(xIndex - 1, yIndex) <= 0) {
					e.setPosition(xIndex * TILE_SIZE - ox, y);
					e.setVelocity(Math.abs(e.getVelocityX()) * -0.45f, e.getVelocityY());
					if(e.getBoostX() > 0) {
						e.setBoost(Math.abs(e.getBoostX()) * -0.45f, e.getBoostY());
					}
				}
			}
			//collision with top or bottom wall
			//atan2 goes 0 to PI (ceiling), 0 to -PI (ground)
			if(angle <= -Math.PI / 4 && angle >= -3 * Math.PI / 4) {
				if(getTileAt(xIndex, yIndex - 1) <= 0) {
					// Puts the corner on top of the tile and zeroes downward velocity and boost,
					// leaving the entity resting there.
					e.setPosition(e.getX(), yIndex * TILE_SIZE - oy + 0.5f); //not sure why the .5f is needed...
					if(e.getVelocityY() > 0) {
						e.setVelocity(e.getVelocityX(), 0);
					}
					if(e.getBoostY() > 0) {
						e.setBoost(e.getBoostX(), 0);
					}
				}
			}
			else if(angle >= Math.PI / 4 && angle <= 3 * Math.PI / 4) {
				if(getTileAt(xIndex, yIndex + 1) <= 0) {
					e.setPosition(e.getX(), (yIndex + 1) * TILE_SIZE - oy);
					if(e.getVelocityY() < 0) {
						e.setVelocity(e.getVelocityX(), 0);
					}
					if(e.getBoostY() < 0) {
						e.setBoost(e.getBoostX(), 0);
					}
				}
			}
		}
	}
}
