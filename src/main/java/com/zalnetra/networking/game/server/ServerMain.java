package com.zalnetra.networking.game.server;

import java.applet.Applet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Template game Server class, extends from Java Applet.
 * 
 */
public class ServerMain extends Applet {

	private static final long serialVersionUID = 1L;

	private static ServerMain instance;

	private JFrame window;
	private JTextArea output;

	private Server server;
	private volatile boolean running = false;

	public static void main(String[] args) {
		// Standalone launch shows the log window. Applet launch uses the no-argument constructor
		// instead.
		instance = new ServerMain(true);
		instance.run();
	}

	public static ServerMain getInstance() {
		return instance;
	}

	/**
	 * Creates a new ServerMain instance, with createWindow flag set to false.
	 */
	public ServerMain() {
		this(false);
	}

	/**
	 * Creates a new ServerMain instance.
	 * 
	 * @param createWindow
	 *            If set to true, creates an output window. Otherwise, waits to
	 *            be added to a web page as an applet.
	 */
	public ServerMain(final boolean createWindow) {
		server = new Server();
		// The frame is always created but only shown in standalone mode.
		window = new JFrame();
		output = new JTextArea();
		output.setEditable(false);
		if (createWindow) {
			window.getContentPane().add(new JScrollPane(output));
			window.setSize(400, 200);
			window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			window.setVisible(true);
		}
	}

	public void init() {
		// Server.logMessage goes through this instance, so it must be set before the loop thread
		// starts.
		instance = this;
		output.setPreferredSize(getSize());
		add(new JScrollPane(output));
		run();
	}

	public void destroy() {
		// volatile so the loop thread sees the stop request.
		running = false;
		server.disconnect();
	}

	/**
	 * Starts the main game loop in a separate thread, after initializing the
	 * server
	 */
	public void run() {
		Thread loop = new Thread() {
			public void run() {
				server.start(15678, 10);
				mainLoop();
			}
		};
		loop.start();
	}

	/**
	 * Appends the given string to the log output area.
	 * 
	 * @param log
	 *            The string to add.
	 */
	public void appendLog(String log) {
		output.append(log + "\n");
		output.setCaretPosition(output.getDocument().getLength());
	}

	/**
	 * Contains the main game loop. Handles the timing between ticks.
	 */
	private void mainLoop() {
		final double GAME_HERTZ = 20.0;
		// 1e9 / 20 gives 50,000,000 ns, one tick every 50 ms.
		final double TIME_BETWEEN_UPDATES = 1000000000 / GAME_HERTZ;
		double lastUpdateTime = System.nanoTime();

		running = true;
		while (running) {
			double now = System.nanoTime();
			int updateCount = 0;

			// Catches up after a stall with no cap. A 120 ms gap runs 2 ticks and carries 20 ms
			// over.
			while (now - lastUpdateTime > TIME_BETWEEN_UPDATES) {
				updateGame();
				lastUpdateTime += TIME_BETWEEN_UPDATES;
				updateCount++;
			}

			while ((now - lastUpdateTime) < TIME_BETWEEN_UPDATES) {
				Thread.yield();
				try {
					// Interrupts are swallowed, so the loop ends only when running is cleared.
					Thread.sleep(1);
				} catch (Exception e) {
				}
				now = System.nanoTime();
			}
		}
	}

	private void updateGame() {
		server.update();
	}

}
