/*
 * Unit tests of Entity movement and boosts inside a ServerWorld with its default generated level.
 * Runners are placed 25 px into the middle column, 75 px down in the open row, and are moved
 * either with Entity.serverUpdate or with whole world updates. landed() drops a runner until the
 * world reports it on the ground, so that ground-only rules such as friction, jumping and dashing
 * can be tested.
 */
package com.zalnetra.networking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnetra.networking.game.server.ServerWorld;

import java.awt.Color;

import org.junit.Test;

/** A runner's physics and boosts, in a generated level: row 1 is open in every column but the edges. */
public class EntityTest {
	/**
	 * X is 25 px into column 125 of the 250-column level, and AIR is a height inside the open row.
	 */
	static final float X = 125 * ServerWorld.TILE_SIZE + 25, AIR = 75;
	private final ServerWorld world = new ServerWorld();

	Entity runner(float x, float y) {
		Entity e = new Entity(x, y, Color.RED);
		world.addEntity(e);
		return e;
	}

	Entity landed() {
		Entity e = runner(X, AIR);
		// At most 100 updates, so a runner that never lands cannot hang the test. Two further
		// updates follow the landing.
		for (int i = 0; i < 100 && !e.isOnGround(); i++) world.update();
		world.update();
		world.update();
		return e;
	}

	@Test
	public void gravityPullsARunnerInTheAirUntilItStandsOnTheGround() {
		Entity e = runner(X, AIR);
		// Position moves before gravity is added: after two updates the velocity is 2 but y has
		// grown only by 1.
		e.serverUpdate();
		assertFalse(e.isOnGround());
		assertEquals(1, e.getVelocityY(), 0);
		e.serverUpdate();
		assertEquals(2, e.getVelocityY(), 0);
		assertEquals(AIR + 1, e.getY(), 0);

		e = landed();
		assertTrue(e.isOnGround());
		// The bottom of the runner, y plus half its height, rests within 1 px of the ground.
		assertEquals(world.getGroundHeight(X, AIR), e.getY() + e.getHeight() / 2, 1);
	}

	@Test
	public void speedIsCappedAndSlowsOnTheGroundUnlessRunning() {
		Entity e = landed();
		// A speed of 30 moves the runner only MAX_X_VELOCITY, and ground friction then leaves 0.8
		// of that.
		e.setVelocity(30, 0);
		e.serverUpdate();
		assertEquals(X + Entity.MAX_X_VELOCITY, e.getX(), 0.001);
		assertEquals(Entity.MAX_X_VELOCITY * 0.8f, e.getVelocityX(), 0.001);
		// Pushing the runner counts as running, so that tick has no friction, only the push of
		// -0.5.
		e.applyVelocity(-0.5f, 0);
		e.serverUpdate();
		assertEquals(Entity.MAX_X_VELOCITY * 0.8f - 0.5f, e.getVelocityX(), 0.001);
		// A speed as small as 0.1 stops outright on the ground.
		e.setVelocity(0.1f, 0);
		e.serverUpdate();
		assertEquals(0, e.getVelocityX(), 0);
	}

	@Test
	public void aJumpNeedsTheGroundAndABoostWaitsOutItsCooldown() {
		Entity flying = runner(X, AIR);
		flying.serverUpdate();
		// A jump in the air is ignored.
		flying.applyBoost(0, 0, -20);
		assertEquals(0, flying.getBoostY(), 0);

		Entity e = landed();
		e.setVelocity(0, 3);
		// On the ground a jump sets the vertical boost and clears the downward speed.
		e.applyBoost(0, 0, -20);
		assertEquals(-20, e.getBoostY(), 0);
		assertEquals(0, e.getVelocityY(), 0);
		e.applyBoost(2, 20, 0);
		// The second dash comes during the cooldown, so the boost stays at 20 instead of adding to
		// 40.
		e.applyBoost(2, 20, 0);
		assertEquals(20, e.getBoostX(), 0);
	}

	@Test
	public void aDashKnocksBackCloseRunnersAndAJumpDoesNot() {
		Entity dasher = landed();
		Entity near = runner(dasher.getX() + 15, dasher.getY()), far = runner(dasher.getX() + 25, dasher.getY());
		// A jump pushes nobody. A dash knocks the runner 15 px away back by -20 and up by -15,
		// while the runner 25 px away is out of reach.
		dasher.applyBoost(0, 0, -20);
		assertEquals(0, near.getBoostX(), 0);
		dasher.applyBoost(2, 20, 0);
		assertEquals(-20, near.getBoostX(), 0);
		assertEquals(-15, near.getBoostY(), 0);
		assertEquals(0, far.getBoostX(), 0);
	}
}
