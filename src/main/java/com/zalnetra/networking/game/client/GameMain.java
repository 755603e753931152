package com.zalnetra.networking.game.client;

import java.applet.Applet;

/**
 * The main class and controller for the game, including game loop.
 *
 */
public class GameMain extends Applet 
{
	/**
	 * Because you've got to have something here.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The object that handles keyboard/mouse input for this client.
	 */
	private GameController controller;
	
	/**
	 * The model storing world state and network connection.
	 */
	private GameModel model = new GameModel();
	
	/**
	 * The object that draws the game.
	 */
	private GameView view = new GameView(model);
	
	/**
	 * Flag used to signal whether the game is running.
	 */
	private boolean running;
	
	/**
	 * If run directly, you'll need to go through
	 * the gymnastics of the window to manage the
	 * run loop.
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args)
	{
		new GameMain(true).runGameLoop();
	}
	
	/**
	 * A game that assumes it will be running as an applet
	 * without an Application window.
	 */
	public GameMain()
	{
		this(false);
	}
	
	/**
	 * Creates a game with or without accompanying application window.
	 * @param makeWindow If this game should make its own window.
	 */
	public GameMain(boolean makeWindow)
	{
		controller = new GameController(model);
		if(makeWindow)
		{
			view.createWindow();
		}
		view.addKeyListener(controller);
		view.requestFocus();
	}
	
	@Override
	public void init()
	{
		setSize(view.getPreferredSize());
		add(view);
		runGameLoop();
		view.requestFocus();
	}
	
	@Override
	public void destroy()
	{
		// Only necessary if started as an Applet.
		model.disconnect();
	}
	
	/**
	 * Starts the game loop on a new thread.
	 */
	public void runGameLoop()
	{
		Thread loop = new Thread()
		{
			public void run()
			{
				gameLoop();
			}
		};
		loop.start();
	}
	
	private void gameLoop()
	{
		final double GAME_HERTZ = 20.0;
		final double TIME_BETWEEN_UPDATES = 1000000000 / GAME_HERTZ;
		final int MAX_UPDATES_BEFORE_RENDER = 5;

		double lastUpdateTime = System.nanoTime();
		double lastRenderTime = System.nanoTime();

		final double TARGET_FPS = 60.0;
		final double TARGET_TIME_BETWEEN_RENDERS = 1000000000 / TARGET_FPS;

		// Tracks the current second.
		int lastSecondTime = (int) (lastUpdateTime / 1000000000);

		running = true;

		while(running)
		{
			double now = System.nanoTime();
			int updateCount = 0;
			
			while( (now - lastUpdateTime) > TIME_BETWEEN_UPDATES && updateCount < MAX_UPDATES_BEFORE_RENDER)
			{
				view.requestFocus();
				updateGame();
				lastUpdateTime += TIME_BETWEEN_UPDATES;
				updateCount++;
			}

	        if ( lastUpdateTime - now > TIME_BETWEEN_UPDATES)
	        {
	        	lastUpdateTime = now - TIME_BETWEEN_UPDATES;
	        }
	        
	        float interpolation = Math.min(1.0f, (float) ((now - lastUpdateTime) / TIME_BETWEEN_UPDATES) );
	        drawGame(interpolation);
	        lastRenderTime = now;

	        int thisSecond = (int) (lastUpdateTime / 1000000000);
	        if (thisSecond > lastSecondTime)
	        {
	        	lastSecondTime = thisSecond;
	        }

	        while ( now - lastRenderTime < TARGET_TIME_BETWEEN_RENDERS
	        		&& now - lastUpdateTime < TIME_BETWEEN_UPDATES)
			{
				Thread.yield();

				try {Thread.sleep(1);} catch(Exception e) {} 

				now = System.nanoTime();
			}
		}
	}
	
	private void updateGame()
	{
		controller.update();
		model.update();
	}
	
	private void drawGame(float interpolation)
	{
		view.draw(interpolation);
	}
	
}
