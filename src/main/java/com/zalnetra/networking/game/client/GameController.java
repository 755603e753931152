package com.zalnetra.networking.game.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * This class will handle user input/interaction for the actual gameplay.
 *
 */
public class GameController extends KeyAdapter
{
	/**
	 * The current model.
	 */
	private GameModel model;

	/**
	 * A list of keys currently pressed.
	 */
	private ArrayList<Integer> keysPressed;

	/**
	 * The current action this controller is trying to let you enter.
	 * Negative numbers indicate nothing is being entered.
	 */
	private int enteringAction = -1;

	/**
	 * The user is entering an IP to connect to.
	 */
	public static final int ENTERING_IP = 0;

	/**
	 * The user is entering a new level width.
	 */
	public static final int ENTERING_WIDTH = 1;

	/**
	 * The user is confirming a restart.
	 */
	public static final int CONFIRMING_RESTART = 2;

	/**
	 * The user is confirming a pause.
	 */
	public static final int CONFIRMING_PAUSE = 3;

	/**
	 * Creates a new input controller for this client.
	 *
	 * @param theModel The current model.
	 */
	public GameController(GameModel theModel)
	{
		model = theModel;
		keysPressed = new ArrayList<Integer>();
	}

	@Override
	public void keyPressed(KeyEvent event) 
	{
		// Gameplay keys are ignored while a prompt is collecting text.
		if(enteringAction >= 0)
		{
			return;
		}
		// Boxing the code makes contains() and the later remove() match by value rather than treat
		// the number as a list index.
		Integer code = new Integer(event.getKeyCode());
		// Each held key appears once in the list, and only arrows and space are tracked.
		if(keysPressed.contains(code) || !keyIsLegal(code))
		{
			return;
		}

		keysPressed.add(code);
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		if(enteringAction >= 0)
		{
			if(event.getKeyCode() == KeyEvent.VK_ENTER) // enter
			{
				// The status is cleared before acting, so a parse error message set below stays
				// visible.
				model.setStatusString(null);
				// An empty entry ends the prompt without doing anything.
				if(model.getEnteredString().length() > 0)
				{
					if(enteringAction == ENTERING_IP) // connect to
					{
						// Both connect paths use the same port.
						model.connect(model.getEnteredString(), 15678);
					}
					else if(enteringAction == ENTERING_WIDTH) // set width
					{
						try
						{
							int size = Integer.parseInt(model.getEnteredString());
							model.sendData(new OpGameMessage(OpGameMessage.OP_SET_WIDTH, new Integer(size)));
						}
						catch(Exception e)
						{
							model.setStatusString("Improper number. Integers only.");
						}
					}
					else if(enteringAction == CONFIRMING_PAUSE) // pause
					{
						if(model.getEnteredString().equalsIgnoreCase("y") ||
								model.getEnteredString().equalsIgnoreCase("yes"))
						{
							model.sendData(new OpGameMessage(OpGameMessage.OP_PAUSE_GAME, null));
						}
					}
					else if(enteringAction == CONFIRMING_RESTART) // confirm restart
					{
						if(model.getEnteredString().equalsIgnoreCase("y") ||
								model.getEnteredString().equalsIgnoreCase("yes"))
						{
							model.sendData(new OpGameMessage(OpGameMessage.OP_RESTART, null));
						}
					}
				}
				// The prompt ends and the text is cleared whether or not the action succeeded.
				enteringAction = -1;
				model.clearEnteredString();
			}
			else if(event.getKeyCode() == KeyEvent.VK_DELETE) // delete
			{
				model.trimEnteredString(1);
			}
			return;
		}
		// The boxed Integer makes this remove(Object), dropping that key code; remove(int) would
		// remove by position instead.
		keysPressed.remove(new Integer(event.getKeyCode()));

		if(event.getKeyCode() == KeyEvent.VK_C && !model.isConnected()) // c - connect
		{
			enteringAction = ENTERING_IP;
			model.setStatusString("Connect to what IP?");
			model.startEnteringString();
		}
		else if(event.getKeyCode() == KeyEvent.VK_L &&!model.isConnected())// l - connect local
		{
			model.connect("localhost", 15678);
		}
		else if(model.getPlayerID() == 0)
		{
			if(event.getKeyCode() == KeyEvent.VK_R) // r-restart
			{
				enteringAction = CONFIRMING_RESTART;
				model.setStatusString("Really restart? (Y/N)");
				model.startEnteringString();
			}
			else if(event.getKeyCode() == KeyEvent.VK_S) // s-start
			{
				model.sendData(new OpGameMessage(OpGameMessage.OP_START_GAME, null));
			}
			else if(event.getKeyCode() == KeyEvent.VK_P) // p-pause
			{
				enteringAction = CONFIRMING_PAUSE;
				model.setStatusString("Really pause? (Y/N)");
				model.startEnteringString();
			}
			else if(event.getKeyCode() == KeyEvent.VK_W) // w - change width
			{
				enteringAction = ENTERING_WIDTH;
				model.setStatusString("What new width? (int)");
				model.startEnteringString();
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Whitespace is never appended, so entered IPs and widths contain no spaces.
		if(enteringAction >= 0 && e.getKeyChar() != KeyEvent.VK_ENTER && e.getKeyChar() != KeyEvent.VK_DELETE &&
				!Character.isWhitespace(e.getKeyChar()))
		{
			model.appendEnteredString(""+e.getKeyChar());
		}
	}

	/**
	 * Sends the current list of keys pressed as an
	 * InputGameMessage, if any keys are pressed.
	 */
	public void update()
	{
		if(keysPressed.isEmpty())
		{
			return;
		}
		// A copy is sent, so later presses and releases do not change this message's key list.
		model.sendData(new InputGameMessage(new ArrayList<Integer>(keysPressed)));
	}

	/**
	 * Determines whether the given key code is a key
	 * that the game should pay attention to.
	 *
	 * @param code The key code of the pressed key.
	 * @return Whether the key is of interest.
	 */
	public static boolean keyIsLegal(int code)
	{
		return (code == KeyEvent.VK_LEFT ||
				code == KeyEvent.VK_RIGHT ||
				code == KeyEvent.VK_DOWN ||
				code == KeyEvent.VK_UP ||
				code == KeyEvent.VK_SPACE);
	}

}
