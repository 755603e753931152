/*
 * Tests ServerWorld's level, collisions, client updates and winners. The level is stored row by
 * row, 10 rows high: positive tiles are solid, negative tiles are the goal and zero is open.
 * Runners are added straight to the world, which queues a create for each, and clearPendingUpdates
 * hands back and empties that queue. update() moves runners, checks them against the tiles and
 * records who reaches the goal.
 */
package com.zalnetra.networking.game.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnetra.networking.game.Entity;

import java.awt.Color;
import java.util.List;

import org.junit.Test;

/** The generated level, collisions with its tiles, the updates the world owes its clients, and its winners. */
public class ServerWorldTest {
	static final int T = ServerWorld.TILE_SIZE;
	private final ServerWorld world = new ServerWorld();

	Entity runner(float x, float y) {
		Entity e = new Entity(x, y, Color.BLUE);
		world.addEntity(e);
		return e;
	}

	@Test
	public void theLevelIsWalledWithOneGoalBeforeItsRightEdgeAndCanBeResized() {
		// A 40-wide level holds 40 × 10 = 400 tiles. Row 0 and both edge columns are solid. The
		// single goal sits in column 38, beside the right wall, either on the bottom row or above
		// a solid tile.
		world.resizeLevel(40);
		LevelUpdateMessage level = world.getNewUserLevel();
		assertEquals(40, level.getLevelWidth());
		assertEquals(400, level.getLevel().length);
		int goals = 0;
		for (int x = 0; x < 40; x++) {
			assertTrue(world.getTileAt(x, 0) > 0);
			for (int y = 0; y < 10; y++) {
				if (x == 0 || x == 39) assertTrue(world.getTileAt(x, y) > 0);
				if (world.getTileAt(x, y) < 0) {
					goals++;
					assertEquals(38, x);
					assertTrue(y == 9 || world.getTileAt(x, y + 1) > 0);
				}
			}
		}
		assertEquals(1, goals);
		// A tile outside the level reads as open.
		assertEquals(0, world.getTileAt(-1, 3));
	}

	@Test
	public void runnersAreHeldOutOfWallsAndPutBackOnTheGroundWhenFallenThrough() {
		// The runner starts 2 px left of the last column and moves right at 4. It is pushed back
		// to 5 px short of that column, with its speed reversed and smaller.
		Entity wall = runner(249 * T - 2, 75);
		wall.setVelocity(4, 0);
		world.reactToLevel(wall);
		assertEquals(249 * T - 5, wall.getX(), 0);
		assertTrue(wall.getVelocityX() < 0 && wall.getVelocityX() > -4);

		// The runner starts deep in the level. One update lifts it back above the last rows and
		// stands it on the ground.
		Entity fallen = runner(125 * T + 25, 480);
		world.update();
		assertTrue(fallen.getY() < (10 - 0.75f) * T);
		assertTrue(fallen.isOnGround());
	}

	@Test
	public void clientsAreOwedACreateEachChangeAndARemove() {
		Entity e = runner(125 * T + 25, 75);
		// Adding a runner queues its create. The first update then queues nothing and the second
		// queues one update. Removing the runner queues its remove, and after the next update
		// nothing is pending and new players are sent no entities.
		assertEquals(List.of(EntityStateUpdate.TYPE_CREATE), types(world.clearPendingUpdates()));
		world.update();
		assertTrue(world.clearPendingUpdates().isEmpty());
		world.update();
		assertEquals(List.of(EntityStateUpdate.TYPE_UPDATE), types(world.clearPendingUpdates()));
		world.removeEntity(e);
		assertEquals(List.of(EntityStateUpdate.TYPE_REMOVE), types(world.clearPendingUpdates()));
		world.update();
		assertTrue(!world.hasPendingUpdates() && world.getNewUserUpdate().isEmpty());
	}

	static List<Integer> types(List<EntityStateUpdate> updates) {
		return updates.stream().map(EntityStateUpdate::getType).toList();
	}

	@Test
	public void runnersReachingTheGoalWinInFinishingOrderUntilRestart() {
		int goal = 0;
		while (world.getTileAt(goal) >= 0) goal++;
		float gx = (goal % 250) * T + 25, gy = (goal / 250) * T + 25;
		Entity first = runner(gx, gy), second = runner(125 * T + 25, 75);
		first.setOwnerDetails(1, "first");
		second.setOwnerDetails(0, "second");
		first.setVelocity(1, 0);
		world.update();
		world.update();
		// Only the runner on the goal has won.
		assertEquals(List.of(first), world.getWinningEntities());
		second.setPosition(gx, gy);
		second.setVelocity(1, 0);
		world.update();
		world.update();
		// Winners are listed in the order they reached the goal, not by owner ID: owner 1 comes
		// before owner 0.
		assertEquals(List.of(first, second), world.getWinningEntities());
		world.restart();
		// A restart clears the winners and leaves no entities to send new players.
		assertTrue(world.getWinningEntities().isEmpty() && world.getNewUserUpdate().isEmpty());
	}
}
