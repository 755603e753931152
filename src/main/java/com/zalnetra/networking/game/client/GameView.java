package com.zalnetra.networking.game.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The panel that will display the actual game.
 *
 */
public class GameView extends JPanel
{
	/**
	 * The model providing state data.
	 */
	private GameModel model;

	/**
	 * The latest interpolation value as given by
	 * the game loop. Used for drawing in between frames.
	 */
	private float lastInterpolation;

	/**
	 * Used to indicate whether a text cursor should appear.
	 */
	private boolean textFlash;

	/**
	 * Creates a new game view with the given model.
	 *
	 * @param theModel The model providing necessary game state.
	 */
	public GameView(GameModel theModel)
	{
		setBackground(Color.WHITE);
		model = theModel;
		setPreferredSize(new Dimension(500, 500));
	}

	/**
	 * If this is where the game will run, create a window.
	 */
	public void createWindow()
	{
		JFrame window = new JFrame("NetDash");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.getContentPane().add(this);
		window.pack();
		window.setVisible(true);
		window.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - getWidth()/2,
				Toolkit.getDefaultToolkit().getScreenSize().height / 2 - getHeight()/2);
	}

	/**
	 * Draws this game panel with the interpolation value provided.
	 *
	 * @param interpolation The interpolation to use, between 0 and 1.
	 */
	public void draw(float interpolation)
	{
		lastInterpolation = interpolation;
		repaint();
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// World
		model.getWorld().draw(g, lastInterpolation);

		// Status
		if(!model.isConnected())
		{
			g.setFont(new Font("Monaco", Font.BOLD, 25));
			g.drawString("The game is not connected.", 10, 250);
			g.drawString("Press C to connect to a server.", 10, 280);
		}
		else
		{
			if(model.getPlayerID() == 0)
			{
				g.setFont(new Font("Monaco", Font.BOLD, 12));
				g.setColor(Color.WHITE);
				g.drawString("You're the game Op! Commands:", 10, 10);
				g.drawString("S - Start game, R - Restart level, W - Change Level Width, P - Pause", 25, 25);
			}
			// World state description
			if(model.getWorld().getEntityCount() <= 0)
			{
				g.setFont(new Font("Monaco", Font.BOLD, 25));
				g.setColor(Color.WHITE);
				g.drawString("THE GAME HASN'T STARTED YET.", 10, 250);
				g.drawString("WAIT FOR AN OP TO START IT.", 10, 280);
			}
		}
		// Entered string
		if(model.getEnteredString() != null || model.getStatusString() != null)
		{
			String drawString = model.getEnteredString();
			if(textFlash)
			{
				drawString += "_";
			}
			textFlash = !textFlash;
			if(model.isConnected())
			{
				g.setColor(Color.WHITE);
			}
			else
			{
				g.setColor(Color.BLACK);
			}
			g.setFont(new Font("Monaco", Font.BOLD, 25));

			if(model.getStatusString() != null)
			{
				g.drawString(model.getStatusString(), 10, 430);
			}
			if(model.getEnteredString() != null)
			{
				g.drawString(drawString, 10, 470);
			}
		}
	}

}
