/*
 * End-to-end checks of the NetDash server and client. Each test starts the real server on port
 * 15678 through ServerMain, connects Racer clients over loopback, and drives them with keys or
 * messages. Racers have no loop of their own: waitFor and ticks sleep and then tick every Racer in
 * racers, so client state moves only while a test waits. The server is read through log(), the
 * text of its JTextArea, and each client through the messages its Racer recorded. tearDown removes
 * clients, server and windows so each test begins without leftovers.
 */
package com.zalnetra.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnetra.networking.game.EntityState;
import com.zalnetra.networking.game.client.GameMain;
import com.zalnetra.networking.game.client.GameView;
import com.zalnetra.networking.game.client.InputGameMessage;
import com.zalnetra.networking.game.client.OpGameMessage;
import com.zalnetra.networking.game.client.UtilGameMessage;
import com.zalnetra.networking.game.server.EntityStateUpdate;
import com.zalnetra.networking.game.server.GameResolutionMessage;
import com.zalnetra.networking.game.server.LevelUpdateMessage;
import com.zalnetra.networking.game.server.NewUserMessage;
import com.zalnetra.networking.game.server.Server;
import com.zalnetra.networking.game.server.ServerGameMessage;
import com.zalnetra.networking.game.server.ServerMain;
import com.zalnetra.networking.game.server.UpdateGameMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/** The jobs of the server and client programs, run together as their users run them. */
public class NetDashTest {
	/**
	 * Serves both as the colour white and as the mask that strips alpha from getRGB results before
	 * they are compared.
	 */
	static final int WHITE = 0xFFFFFF;
	static final int START = OpGameMessage.OP_START_GAME, RESTART = OpGameMessage.OP_RESTART, WIDTH = OpGameMessage.OP_SET_WIDTH;
	/**
	 * Every Racer a test makes must be added here, or ticks never reach it and tearDown never
	 * disconnects it.
	 */
	private final List<Racer> racers = new ArrayList<>();
	private final String host;

	public NetDashTest() throws Exception {
		// Player names and log lines are built from this resolved name, and the second player to
		// join gets "2" appended to it.
		host = InetAddress.getByName("127.0.0.1").getHostName();
	}

	@After
	public void tearDown() throws Exception {
		// Clients leave first and the server is given time to drop them before it is destroyed.
		// Frames are disposed last so that log() in the next test, which skips frames that are no
		// longer displayable, cannot read an old window.
		for (Racer r : racers) r.disconnect();
		// Tests that never start a server skip the wait.
		if (Server.getInstance() != null) waitFor(() -> Server.getInstance().connections.isEmpty());
		Thread.sleep(200);
		if (ServerMain.getInstance() != null) ServerMain.getInstance().destroy();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/** Waits up to ten seconds for the condition, ticking every client as GameMain does. */
	void waitFor(BooleanSupplier condition) throws Exception {
		// Two hundred rounds of a 50 ms sleep give the ten seconds. The condition is checked only
		// after a tick, so at least one tick runs even when it already holds.
		for (int i = 0; i < 200; i++) {
			ticks(1);
			if (condition.getAsBoolean()) return;
		}
		fail("timed out");
	}

	void ticks(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// The sleep comes before the tick so that messages have time to arrive from the
			// network before the clients process them.
			Thread.sleep(50);
			for (Racer r : racers) r.tick();
		}
	}

	void startServer() throws Exception {
		// Started with no arguments; the test waits for the log line that shows the server is
		// listening.
		ServerMain.main(new String[0]);
		waitFor(() -> log().contains("Server connection created on port 15678"));
	}

	/** The server's log: in its window, or in its applet. */
	static String log() {
		// The applet instance is searched before any frame, and the first log area found wins.
		// With no log anywhere the result is "", so contains checks simply fail instead of
		// throwing.
		List<Container> places = new ArrayList<>();
		if (ServerMain.getInstance() != null) places.add(ServerMain.getInstance());
		for (Frame f : Frame.getFrames()) if (f.isDisplayable()) places.add(f);
		for (Container c : places) {
			JTextArea text = find(c, JTextArea.class);
			if (text != null) return text.getText();
		}
		return "";
	}

	/**
	 * Depth-first in component order, so the first match in that order is returned; null when the
	 * tree holds none.
	 */
	static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	Racer join() throws Exception {
		Racer r = new Racer();
		// The Racer is listed before it connects so that the ticks inside waitFor process its
		// messages.
		racers.add(r);
		assertTrue(r.connect("localhost", 15678));
		// The tests count a client as joined only once it holds both its new-user message and a
		// world update.
		waitFor(() -> r.last(NewUserMessage.class) != null && r.last(UpdateGameMessage.class) != null);
		return r;
	}

	static boolean landed(Racer r, int playerID) {
		// True if any update ever received for that runner had it on the ground, not only the
		// latest one.
		return r.runner(playerID).stream().anyMatch(s -> s.update().getState().isOnGround);
	}

	/** The Op starts the game; waits until both runners stand on the ground, for both clients. */
	void startAndLand(Racer op, Racer other) throws Exception {
		op.sendData(new OpGameMessage(START, null));
		// Both runners must be seen on the ground by both clients; the extra ticks let later
		// updates arrive before the test acts.
		waitFor(() -> landed(op, 0) && landed(op, 1) && landed(other, 0) && landed(other, 1));
		ticks(3);
	}

	static List<Integer> winners(Racer r) {
		GameResolutionMessage m = r.last(GameResolutionMessage.class);
		// null when no resolution message has arrived yet.
		return m == null ? null : m.getWinners();
	}

	// Job 1
	@Test
	public void serverOpensItsLogListensAndTicksTwentyTimesASecond() throws Exception {
		startServer();
		// Some showing frame must hold the log area.
		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && find(f, JTextArea.class) != null));
		Racer op = join();
		op.sendData(new OpGameMessage(START, null));
		waitFor(() -> landed(op, 0));
		// gravity adds one to a falling runner's speed each tick
		List<Racer.Seen> fall = new ArrayList<>();
		// Updates are read in arrival order up to the first one on the ground; the create update
		// is left out, so only falling updates are kept.
		for (Racer.Seen s : op.runner(0)) {
			if (s.update().getState().isOnGround) break;
			if (s.update().getType() == EntityStateUpdate.TYPE_UPDATE) fall.add(s);
		}
		Racer.Seen first = fall.get(0), last = fall.get(fall.size() - 1);
		// Velocity grows by one per server tick, so the change in velocity divided by the seconds
		// between arrivals is the tick rate. For example, a change from 1 to 15 over 0.7 s gives
		// 20 ticks a second. Arrival times carry network jitter, hence the range of 17 to 23.
		double rate = (last.update().getState().velocityY - first.update().getState().velocityY) * 1e9 / (last.nanos() - first.nanos());
		assertTrue("ticks a second: " + rate, rate > 17 && rate < 23);
	}

	// Job 2, and each runner once on every client
	@Test
	public void joiningPlayersGetAnIdANameTheLevelThePlayersThereAndARunner() throws Exception {
		startServer();
		Racer op = join(), other = join();
		// IDs are handed out from zero in joining order.
		assertEquals(0, op.getPlayerID());
		assertEquals(1, other.getPlayerID());
		assertTrue(log().contains("New player \"" + host + "\" connected."));
		assertTrue(log().contains("New player \"" + host + "2\" connected."));
		// A new level starts 250 tiles wide.
		assertEquals(250, other.last(LevelUpdateMessage.class).getLevelWidth());
		// The later joiner learns of the existing runner through a create that carries its owner's
		// name.
		EntityStateUpdate there = other.runner(0).get(0).update();
		assertEquals(EntityStateUpdate.TYPE_CREATE, there.getType());
		assertEquals(host, there.getOwnerName());
		startAndLand(op, other);
		assertEquals(host + "2", op.runner(1).get(0).update().getOwnerName());
		// Two entities on each client means no runner was created twice.
		assertEquals(2, op.getWorld().getEntityCount());
		assertEquals(2, other.getWorld().getEntityCount());
	}

	// Job 3
	@Test
	public void onlyTheOpStartsPausesRestartsAndResizes() throws Exception {
		startServer();
		Racer op = join(), other = join();
		// A start from a client other than the Op is logged as illegal data and does nothing.
		other.sendData(new OpGameMessage(START, null));
		waitFor(() -> log().contains("Warning! Recieved illegal data"));
		ticks(4);
		assertFalse(log().contains("Starting Game"));
		// Only the create has been seen for runner 0, so the game did not start.
		assertEquals(1, other.runner(0).size());
		startAndLand(op, other);

		// every command is carried out, however fast they come
		for (int i = 0; i < 200; i++) {
			op.sendData(new OpGameMessage(OpGameMessage.OP_PAUSE_GAME, null));
			Thread.sleep(1);
		}
		// Splitting with a limit of -1 keeps trailing empty pieces, so n occurrences give n + 1
		// pieces: 201 pieces means all 200 pauses were logged.
		waitFor(() -> log().split("Pausing Game", -1).length == 201);
		ticks(2);
		int seen = op.runner(1).size();
		other.hold(KeyEvent.VK_UP);
		ticks(6);
		// While paused, a held key brings the Op no new updates for the other runner.
		assertEquals(seen, op.runner(1).size());

		// the runners respawn, once each on every client
		op.sendData(new OpGameMessage(RESTART, null));
		op.sendData(new OpGameMessage(START, null));
		// Each client must see both runners removed and then hold exactly two again. Three more
		// ticks confirm that no late create adds a third.
		waitFor(() -> removed(op) == 2 && removed(other) == 2 && op.getWorld().getEntityCount() == 2
				&& other.getWorld().getEntityCount() == 2);
		ticks(3);
		assertEquals(2, other.getWorld().getEntityCount());

		int levels = other.all(LevelUpdateMessage.class).size();
		// The width 0 and the non-number are refused and logged; only the width 30 produces a new
		// level message.
		op.sendData(new OpGameMessage(WIDTH, 0));
		op.sendData(new OpGameMessage(WIDTH, "wide"));
		op.sendData(new OpGameMessage(WIDTH, 30));
		waitFor(() -> other.last(LevelUpdateMessage.class).getLevelWidth() == 30
				&& op.last(LevelUpdateMessage.class).getLevelWidth() == 30);
		assertEquals(levels + 1, other.all(LevelUpdateMessage.class).size());
		assertTrue(log().contains("Ignoring Op Message: Invalid width 0"));
		assertTrue(log().contains("Ignoring Op Message: Invalid width wide"));
	}

	/**
	 * Counts remove updates across every world update the client received.
	 */
	static long removed(Racer r) {
		return r.all(UpdateGameMessage.class).stream().flatMap(m -> m.getEntityChanges().stream())
				.filter(u -> u.getType() == EntityStateUpdate.TYPE_REMOVE).count();
	}

	// Job 4
	@Test
	public void keysMoveTheirOwnRunnerForEveryClient() throws Exception {
		startServer();
		Racer op = join(), other = join();
		startAndLand(op, other);
		int opSeen = other.runner(0).size();
		// The runner's height when standing, as the Op last saw it.
		float ground = op.runner(1).get(op.runner(1).size() - 1).update().getState().y;
		other.hold(KeyEvent.VK_UP);
		other.hold(KeyEvent.VK_RIGHT);
		// The other player's runner must both rise more than 10 above the ground and move right,
		// as seen by the Op.
		waitFor(() -> op.runner(1).stream().anyMatch(s -> s.update().getState().y < ground - 10)
				&& op.runner(1).stream().anyMatch(s -> s.update().getState().velocityX > 0));
		// The other player's keys produced no updates for the Op's own runner.
		assertEquals(opSeen, other.runner(0).size());
	}

	// Job 5
	@Test
	public void runnersOnTheGoalAreListedInOrderForEveryClient() throws Exception {
		startServer();
		Racer op = join(), other = join();
		// three tiles wide, the level has its goal where runners spawn
		op.sendData(new OpGameMessage(WIDTH, 3));
		op.sendData(new OpGameMessage(RESTART, null));
		op.sendData(new OpGameMessage(START, null));
		// Both runners win at once and are listed by owner ID, for both clients.
		waitFor(() -> List.of(0, 1).equals(winners(op)) && List.of(0, 1).equals(winners(other)));
		op.sendData(new OpGameMessage(RESTART, null));
		// A restart sends a resolution message with no winners.
		waitFor(() -> other.all(GameResolutionMessage.class).stream().anyMatch(m -> m.getWinners().isEmpty()));
	}

	// Job 6
	@Test
	public void aLeavingPlayersRunnerLeavesEveryClient() throws Exception {
		startServer();
		Racer op = join(), other = join();
		startAndLand(op, other);
		other.disconnect();
		// The leaver's runner is gone from the Op's world, leaving one entity.
		waitFor(() -> op.getWorld().getEntityCount() == 1);
		assertTrue(log().contains("Deleting stuff for client: " + host + "2"));
	}

	// Job 8
	@Test
	public void theClientWindowAsksToConnect() throws Exception {
		// No server is running; the window opens in its unconnected state.
		GameMain.main(new String[0]);
		Frame window = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "NetDash".equals(f.getTitle()))
				.findFirst().orElse(null);
		assertNotNull(window);
		BufferedImage view = Racer.image(find(window, GameView.class));
		// The top 200 rows, 500 pixels each, are all white.
		assertEquals(200 * 500, Racer.count(view, 0, 199, WHITE));
		// The 61 rows from 225 to 285 are not all white, so something is painted there.
		assertTrue(Racer.count(view, 225, 285, WHITE) < 61 * 500);
	}

	// Job 9
	@Test
	public void cConnectsToATypedHostAndLToThisMachine() throws Exception {
		startServer();
		Racer typed = new Racer(), local = new Racer();
		racers.addAll(List.of(typed, local));
		typed.key(KeyEvent.VK_C, 'c');
		assertEquals("Connect to what IP?", typed.getStatusString());
		typed.enter("");
		assertNull(typed.getEnteredString());
		assertFalse(typed.isConnected());
		typed.key(KeyEvent.VK_C, 'c');
		typed.enter("local host!\u007f");
		assertTrue(typed.isConnected());
		local.key(KeyEvent.VK_L, 'l');
		assertTrue(local.isConnected());
		waitFor(() -> typed.getPlayerID() == 0 && local.getPlayerID() == 1);
	}

	// Job 10
	@Test
	public void theViewShowsTheLevelTheRunnerTheOpsCommandsAndTheWait() throws Exception {
		startServer();
		Racer op = join(), other = join();
		BufferedImage opView = op.image(), otherView = other.image();
		// All 3 × 500 pixels of rows 475 to 477 are one of these two greys.
		assertEquals(3 * 500, Racer.count(otherView, 475, 477, 0x808080) + Racer.count(otherView, 475, 477, 0x606060));
		assertEquals(0x4682B4, otherView.getRGB(275, 75) & WHITE);
		// Before the game starts, the Op's view has white in the band 225 to 285 and white in the
		// top rows. The other client's top rows have none.
		assertTrue(Racer.count(opView, 225, 285, WHITE) > 0);
		assertTrue(Racer.count(opView, 0, 28, WHITE) > 0);
		assertEquals(0, Racer.count(otherView, 0, 28, WHITE));

		// With only the Op left, the game is started so the waiting view can be checked against
		// the running one.
		other.disconnect();
		waitFor(() -> Server.getInstance().connections.size() == 1);
		op.sendData(new OpGameMessage(START, null));
		waitFor(() -> landed(op, 0));
		ticks(3);
		opView = op.image();
		// Once running, the white band is gone.
		assertEquals(0, Racer.count(opView, 225, 285, WHITE));
		EntityState at = op.runner(0).get(op.runner(0).size() - 1).update().getState();
		// The pixel 8 above the runner's centre has the runner's colour, and there is a black
		// pixel 20 to 32 rows above that centre.
		assertEquals(at.color & WHITE, opView.getRGB((int) at.x, (int) at.y - 8) & WHITE);
		assertTrue(Racer.count(opView, (int) at.y - 32, (int) at.y - 20, 0) > 0);
	}

	// Job 11
	@Test
	public void theOpsKeysStartPauseRestartAndResize() throws Exception {
		startServer();
		Racer op = join(), other = join();
		// The S key from a client other than the Op sends nothing; the later check for no warnings
		// in the log proves it.
		other.key(KeyEvent.VK_S, 's');
		op.key(KeyEvent.VK_S, 's');
		waitFor(() -> log().contains("Processing Op Message: Starting Game"));
		// Pause and restart each ask for confirmation. Pause is confirmed, the first restart is
		// declined with n and the second confirmed, so exactly one restart is logged.
		op.key(KeyEvent.VK_P, 'p');
		assertEquals("Really pause? (Y/N)", op.getStatusString());
		op.enter("y");
		op.key(KeyEvent.VK_R, 'r');
		op.enter("n");
		op.key(KeyEvent.VK_R, 'r');
		op.enter("y");
		op.key(KeyEvent.VK_W, 'w');
		op.enter("12");
		waitFor(() -> other.last(LevelUpdateMessage.class).getLevelWidth() == 12);
		assertTrue(log().contains("Processing Op Message: Pausing Game"));
		assertEquals(1, log().split("Restarting Game", -1).length - 1);
		assertFalse(log().contains("Warning"));
		op.key(KeyEvent.VK_W, 'w');
		// A non-integer width is refused on the client with this status, which is painted as white
		// in rows 405 to 435.
		op.enter("abc");
		assertEquals("Improper number. Integers only.", op.getStatusString());
		assertTrue(Racer.count(op.image(), 405, 435, WHITE) > 0);
	}

	// Job 13
	@Test
	public void bothProgramsRunAsApplets() throws Exception {
		// Server and client are created and started as applets through init, not through main.
		ServerMain server = new ServerMain();
		server.init();
		waitFor(() -> log().contains("Server connection created on port 15678"));
		GameMain game = new GameMain();
		game.init();
		// The L key goes straight to the applet's first component.
		Racer.key(game.getComponent(0), KeyEvent.VK_L, 'l');
		waitFor(() -> log().contains("New player \"" + host + "\" connected."));
		Racer other = join();
		game.destroy();
		// The trailing newline makes the check match the first player's name alone, not the
		// second's.
		waitFor(() -> log().contains("Deleting stuff for client: " + host + "\n"));
		server.destroy();
		// Destroying the server tells the remaining client why and ends its connection, which the
		// Racer records in serverGone.
		waitFor(() -> other.serverGone && !other.isConnected());
		assertEquals("<Server Disconnected> - Server is shutting down.", other.last(ServerGameMessage.class).getMessage());
		// the world stops ticking
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("mainLoop")));
	}

	// Job 14
	@Test
	public void theTemplateRenamesConnectionsAndDisconnectsThemByName() throws Exception {
		startServer();
		Racer first = join(), second = join();
		// A utility message carrying a string renames the sender's connection to that string.
		first.sendData(new UtilGameMessage("racer"));
		waitFor(() -> "racer".equals(Server.getInstance().connections.get(0).toString()));
		// Clients are dropped by name, each with its own farewell message.
		Server.getInstance().disconnectClient(host + "2", new ServerGameMessage("bye two"));
		Server.getInstance().disconnectClient("racer", new ServerGameMessage("bye racer"));
		waitFor(() -> first.last(ServerGameMessage.class) != null && second.last(ServerGameMessage.class) != null);
		assertEquals("bye racer", first.last(ServerGameMessage.class).getMessage());
		assertEquals("bye two", second.last(ServerGameMessage.class).getMessage());
		assertTrue(Server.getInstance().connections.isEmpty());
		// each dropped connection is closed at once, and dropped once
		ticks(20);
		assertFalse(first.isConnected() || second.isConnected());
		// The renamed client's cleanup was logged exactly once.
		assertEquals(1, log().split("Deleting stuff for client: racer\n", -1).length - 1);
	}

	@Test
	public void theServerRefusesIllegalKeysAndRelaysWhatIsForEveryone() throws Exception {
		startServer();
		Racer op = join(), other = join();
		startAndLand(op, other);
		int seen = other.runner(0).size();
		// Only some keys are allowed from a client; this input is refused and logged with its key
		// codes, 65 and 38.
		op.sendData(new InputGameMessage(new ArrayList<>(List.of(KeyEvent.VK_A, KeyEvent.VK_UP))));
		waitFor(() -> log().contains("Warning! Recieved illegal data \"InputGameMessage - " + host + " - 65 38 \" from " + host));
		ticks(4);
		// The refused input moved nothing.
		assertEquals(seen, other.runner(0).size());
		// A server message sent by a client is passed on to the other clients.
		op.sendData(new ServerGameMessage("hello"));
		waitFor(() -> other.last(ServerGameMessage.class) != null);
		assertEquals("hello", other.last(ServerGameMessage.class).getMessage());
	}

	@Test
	public void aDisconnectSignalDropsItsSender() throws Exception {
		startServer();
		Racer op = join(), other = join();
		startAndLand(op, other);
		// A utility message carrying false asks the server to drop its sender, and the sender's
		// runner leaves the other clients.
		other.sendData(new UtilGameMessage(false));
		waitFor(() -> !other.isConnected() && op.getWorld().getEntityCount() == 1);
	}

	@Test
	public void bothEndsReadNothingButMessages() throws Exception {
		startServer();
		// A raw socket sends a serialized object that is not a game message. The server must treat
		// it as a communication error, not as an unknown message type.
		try (Socket s = new Socket("localhost", 15678)) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			try {
				out.writeObject(new Date(0));
				out.flush();
			} catch (SocketException e) { } // the server may refuse it and close before the write ends
			waitFor(() -> log().contains("Error communicating with client"));
		}
		assertFalse(log().contains("Unknown object type"));
		// A fake server sends the same kind of object to a Racer, which must then disconnect.
		// Reading until end of stream keeps the fake server's socket open until the client closes
		// it.
		try (ServerSocket other = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = other.accept()) {
					ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
					out.writeObject(new Date(0));
					out.flush();
					while (s.getInputStream().read() != -1) { }
				} catch (Exception e) { }
			}).start();
			Racer r = new Racer();
			racers.add(r);
			assertTrue(r.connect("localhost", other.getLocalPort()));
			waitFor(() -> !r.isConnected());
		}
	}

	@Test
	public void aServerNotAcceptingConnectionsTurnsNewcomersAway() throws Exception {
		startServer();
		join();
		// While not accepting, the server closes a new socket at once, so the first read meets end
		// of stream and the count stays at one.
		Server.getInstance().setAcceptingConnections(false);
		try (Socket s = new Socket("localhost", 15678)) {
			assertEquals(-1, s.getInputStream().read());
		}
		assertEquals(1, Server.getInstance().connections.size());
		// Accepting again lets the next player join as usual.
		Server.getInstance().setAcceptingConnections(true);
		join();
	}
}
