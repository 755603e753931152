/*
 * Checks how an EntityStateUpdate taken from a server Entity is applied to the client's copy. A
 * create builds a new Entity from nothing, carrying ID, position, colour and owner. An update
 * writes position, velocity and boost into the existing copy and returns that same copy. A remove
 * marks the copy for deletion. Update and remove applied to null return null.
 */
package com.zalnetra.networking.game.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnetra.networking.game.Entity;

import java.awt.Color;

import org.junit.Test;

/** A server runner's state, applied to the client's copy: create, update, remove. */
public class EntityStateUpdateTest {
	@Test
	public void createUpdateAndRemoveApplyTheServersRunnerToTheClients() {
		Entity served = new Entity(120, 80, Color.GREEN);
		served.setOwnerDetails(3, "racer");
		Entity copy = new EntityStateUpdate(EntityStateUpdate.TYPE_CREATE, served).updateState(null);
		assertEquals(served.getIDNumber(), copy.getIDNumber());
		assertEquals(120, copy.getX(), 0);
		assertEquals(Color.GREEN, copy.getColor());
		assertEquals(3, copy.getOwnerID());
		assertEquals("racer", copy.getOwnerName());

		served.setPosition(150, 90);
		served.setVelocity(2, 3);
		served.setBoost(20, 0);
		EntityStateUpdate update = new EntityStateUpdate(EntityStateUpdate.TYPE_UPDATE, served);
		// The update changes the copy in place and returns the same object; the copy is not marked
		// for deletion.
		assertEquals(copy, update.updateState(copy));
		assertEquals(150, copy.getX(), 0);
		assertEquals(3, copy.getVelocityY(), 0);
		assertEquals(20, copy.getBoostX(), 0);
		assertFalse(copy.isMarkedForDeletion());
		assertNull(update.updateState(null));

		EntityStateUpdate remove = new EntityStateUpdate(EntityStateUpdate.TYPE_REMOVE, served);
		remove.updateState(copy);
		assertTrue(copy.isMarkedForDeletion());
		assertNull(remove.updateState(null));
	}
}
