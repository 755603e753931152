package com.zalnetra.networking;

import com.zalnetra.networking.game.client.GameController;
import com.zalnetra.networking.game.client.GameModel;
import com.zalnetra.networking.game.client.GameView;
import com.zalnetra.networking.game.server.EntityStateUpdate;
import com.zalnetra.networking.game.server.UpdateGameMessage;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A NetDash client for the tests: a GameModel joined to its view and controller as GameMain joins
 * them, ticked as GameMain ticks it, keeping each message the server sends and when it came.
 */
class Racer extends GameModel {
	/**
	 * The arrival time is taken on receipt, before the model handles the message.
	 */
	record Got(long nanos, GameMessage message) { }

	record Seen(long nanos, EntityStateUpdate update) { }

	final GameView view = new GameView(this);
	final GameController controller = new GameController(this);
	/**
	 * Messages are added while the test thread iterates. Copy-on-write iteration never throws
	 * ConcurrentModificationException.
	 */
	final List<Got> received = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, because waitFor reads it from the test thread.
	 */
	volatile boolean serverGone;

	Racer() {
		// key() reaches the controller only through the view's listeners.
		view.addKeyListener(controller);
	}

	@Override
	protected void processData(GameMessage data) {
		// Recorded before handling, so the time is the arrival time.
		received.add(new Got(System.nanoTime(), data));
		super.processData(data);
	}

	/** Where GameModel ends its program, the tests' client keeps a note. */
	@Override
	protected void handleUnexpectedShutdown() {
		serverGone = true;
	}

	/** One tick of GameMain's loop. */
	void tick() {
		controller.update();
		update();
	}

	/** A key pressed, typed and released, handed on to the view's key listeners as AWT does. */
	static void key(Component view, int code, char ch) {
		// Each listener gets press, typed and release, in that order.
		for (KeyListener l : view.getKeyListeners()) {
			l.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
			l.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
			l.keyReleased(new KeyEvent(view, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
		}
	}

	void key(int code, char ch) {
		key(view, code, ch);
	}

	/** Types the text and ends it with Enter. */
	void enter(String text) {
		// Character 127 is sent as VK_DELETE.
		for (char c : text.toCharArray()) key(c == 127 ? KeyEvent.VK_DELETE : KeyEvent.getExtendedKeyCodeForChar(c), c);
		key(KeyEvent.VK_ENTER, '\n');
	}

	/**
	 * Only pressed, never released, so the key stays held for later ticks. It goes straight to the
	 * controller.
	 */
	void hold(int code) {
		controller.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	<T> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Got g : received) if (type.isInstance(g.message())) found.add(type.cast(g.message()));
		return found;
	}

	<T> T last(Class<T> type) {
		List<T> found = all(type);
		// Null when no message of that type has arrived.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The entity updates received for the runner of the given player, in order, and when. */
	List<Seen> runner(int playerID) {
		List<Seen> found = new ArrayList<>();
		for (Got g : received)
			if (g.message() instanceof UpdateGameMessage m)
				for (EntityStateUpdate u : m.getEntityChanges()) if (u.getOwnerID() == playerID) found.add(new Seen(g.nanos(), u));
		return found;
	}

	/** The view as it is painted now. */
	static BufferedImage image(GameView view) {
		BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
		// The view is not laid out in a frame, so it is sized before printing.
		view.setSize(view.getPreferredSize());
		view.print(image.getGraphics());
		return image;
	}

	BufferedImage image() {
		return image(view);
	}

	/** How many pixels in the rows from top to bottom have the given colour. */
	static int count(BufferedImage image, int top, int bottom, int rgb) {
		int found = 0;
		for (int y = top; y <= bottom; y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) found++;
		return found;
	}
}
