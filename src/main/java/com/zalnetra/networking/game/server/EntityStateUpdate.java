package com.zalnetra.networking.game.server;

import com.zalnetra.networking.game.Entity;
import com.zalnetra.networking.game.EntityState;

import java.awt.Color;
import java.io.Serializable;

/**
 * This class serves to update the state of the entities on the server to those on the clients
 */
public class EntityStateUpdate implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * update type int - this event is updating an existing entity's state
	 */
	public static final int TYPE_UPDATE = 0;
	/**
	 * create type int - this event is constructing a new entity
	 */
	public static final int TYPE_CREATE = 1;
	/**
	 * remove type int - this event will delete an entity
	 */
	public static final int TYPE_REMOVE = 2;
	
	private int type;
	private int entityID;
	private int entityOwner;
	private String entityOwnerName;
	
	private EntityState state;
	
	/**
	 * Creates a new EntityStateUpdate for entity e, with the type flag stateType.
	 * 
	 * @param stateType
	 * @param e
	 */
	public EntityStateUpdate(final int stateType, final Entity e) {
		this.type = stateType;
		this.entityID = e.getIDNumber();
		this.state = new EntityState(e);
		this.entityOwner = e.getOwnerID();
		this.entityOwnerName = e.getOwnerName(); 
	}
	
	/**
	 * Applies this update object to the entity.
	 * @param e the entity to apply this update to
	 * @return the updated or created entity
	 */
	public Entity updateState(Entity e) {
		if (this.type == TYPE_UPDATE) {
			if (e == null) return null;
			e.updateFromState(this);
		} else if (this.type == TYPE_REMOVE) {
			if (e == null) return null;
			e.updateFromState(this);
			e.setMarkedForDeletion(true);
		} else if (this.type == TYPE_CREATE) {
			e = new Entity(this.entityID, state.x, state.y, new Color(state.color), true);
			e.setOwnerDetails(this.entityOwner, this.entityOwnerName);
		}
		return e;
	}
	
	/**
	 * Retrieves the entity state stored within this update.
	 * @return the entity state associated with this update
	 */
	public EntityState getState() {
		return state;
	}
	
	/**
	 * Retrieves the update type flag.
	 * @return this update's type flag
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Retrieves the ID number of the associated entity.
	 * @return the entity ID number
	 */
	public int getEntityID() {
		return entityID;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString() 
	 */
	public String toString() {
		return "EntityStateUpdate: Type:" + (type == TYPE_UPDATE ? "Update" : (type == TYPE_CREATE ? "Create" : "Remove")) +
				" ID:" + entityID + " State:" + state;
	}

	/**
	 * Retrieves the entity owner ID number stored within this update.
	 * @return the entity owner ID
	 */
	public int getOwnerID() {
		return entityOwner;
	}
	
	/**
	 * Retrieves the entity owner name stored within this update.
	 * @return the entity owner nick name
	 */
	public String getOwnerName() {
		return entityOwnerName;
	}
	
	
	/**
	 * Sets the owner ID and name, stored within this update, to the given values.
	 * @param id The owner's ID number
	 * @param name The owner's nick name
	 */
	public void setOwnerDetails(int id, String name) {
		this.entityOwner = id;
		this.entityOwnerName = name;
	}
}
