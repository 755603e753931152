/*
 * Copies an Entity's position, colour as an int from getRGB, velocity, boost and ground flag into
 * a Serializable object with public fields.
 */
package com.zalnetra.networking.game;

import java.io.Serializable;

/**
 * Class for sending the current state of the Entity
 */
public class EntityState implements Serializable {
	private static final long serialVersionUID = 1L;
	public float x, y;
	public int color;
	public float velocityX, velocityY;
	public float boostX, boostY;
	public boolean isOnGround;
	
	public EntityState(Entity e){
		this.x = e.getX();
		this.y = e.getY();
		this.color = e.getColor().getRGB();
		this.velocityX = e.getVelocityX();
		this.velocityY = e.getVelocityY();
		this.boostX = e.getBoostX();
		this.boostY = e.getBoostY();
		this.isOnGround = e.isOnGround();
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof EntityState){
			EntityState e = (EntityState)o;
			// Only position, colour and velocity decide equality, so states differing just in
			// boost or isOnGround compare equal; floats use ==, so a NaN coordinate never matches.
			if(e.x == this.x && e.y == this.y && e.color == this.color
					&& e.velocityX == this.velocityX && e.velocityY == this.velocityY){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	@Override
	public String toString(){
		// The text leaves out isOnGround.
		return "EntityState: X:" + this.x + " Y:" + this.y + " Color:" + color + 
				"Vel: (" + this.velocityX + "," + this.velocityY + ") Boost: (" + this.boostX + "," + this.boostY + ")";
	}
}
