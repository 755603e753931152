package com.zalnetra.networking.game.client;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A particle to be drawn on the drawing canvas.
 *
 */
public class Particle
{
	/**
	 * Particle X position.
	 */
	private float x;

	/**
	 * Particle y position. 
	 */
	private float y;
	
	/**
	 * Velocity along the X axis.
	 */
	private float velocityX;

	/**
	 * Velocity along the y axis.
	 */
	private float velocityY;
	
	/**
	 * The last x position.
	 */
	private float lastX;
	
	/**
	 * The last y position.
	 */
	private float lastY;

	/**
	 * The particle's starting color.
	 */
	private Color startColor;

	/**
	 * The particle's ending color.
	 */
	private Color endColor;
	
	/**
	 * The particle radius to start at.
	 */
	private float startRadius;
	
	/**
	 * The particle radius to end at.
	 */
	private float endRadius;
	
	/**
	 * How long in updates this particle has been alive.
	 */
	private float lifetime;

	/**
	 * The number of updates that this particle will be alive.
	 */
	private float lifespan;
	
	/**
	 * The current scale of this particle's lifetime (0 - 1).
	 */
	private float lifeScale;

	/**
	 * The last lifeScale value (0 - 1).
	 */
	private float lastLifeScale;

	/**
	 * Creates a particle at the given x,y, given starting/ending radius and color,
	 * and lifespan.
	 * @param xPos The starting x value.
	 * @param yPos The starting y value.
	 * @param beginRadius The starting radius.
	 * @param finishRadius The ending radius.
	 * @param life The length of life, in updates.
	 * @param beginColor The particle's starting color.
	 * @param finishColor The particle's ending color.
	 */
	public Particle(float xPos, float yPos, float beginRadius, float finishRadius, float life, Color beginColor, Color finishColor)
	{
		x = xPos;
		y = yPos;
		startRadius = beginRadius;
		endRadius = finishRadius;
		startColor = beginColor;
		endColor = finishColor;
		lifespan = life;
		lifetime = 0;
		lastX = x;
		lastY = y;
	}

	/**
	 * Update the particle's life and position.
	 */
	public void update()
	{
		lifetime++;
		lastX = x;
		lastY = y;
		x += velocityX;
		y += velocityY;
		lastLifeScale = lifeScale;
		lifeScale = lifetime / lifespan;
	}

	/**
	 * Draw the particle at its x, y with its radius based
	 * on the given interpolation relative to its next update value.
	 * @param g The graphics space to paint onto.
	 * @param interpolation The interpolation (0 - 1) to use in drawing.
	 */
	public void draw(Graphics g, float interpolation)
	{
		float life = (lifeScale - lastLifeScale) * interpolation + lastLifeScale;
		float drawX = (x - lastX) * interpolation + lastX;
		float drawY = (y - lastY) * interpolation + lastY;
		float drawR = (endRadius - startRadius) * life + startRadius;
		g.setColor(new Color((int)((endColor.getRed() - startColor.getRed()) * life + startColor.getRed()),
				(int)((endColor.getGreen() - startColor.getGreen()) * life + startColor.getGreen()),
				(int)((endColor.getBlue() - startColor.getBlue()) * life + startColor.getBlue()),
				(int)((endColor.getAlpha() - startColor.getAlpha()) * life + startColor.getAlpha())));
		g.fillOval((int)(drawX - drawR/2), (int)(drawY - drawR/2), (int)drawR, (int)drawR);
	}

	/**
	 * Sets this particle's velocity along the X and Y axes.
	 * @param velX The velocity along x.
	 * @param velY The velocity along y.
	 */
	public void setVelocity(float velX, float velY)
	{
		velocityX = velX;
		velocityY = velY;
	}

	/**
	 * Determines whether this particle's lifespan is over.
	 * @return Whether the particle should be removed.
	 */
	public boolean isDead()
	{
		if(lifetime >= lifespan)
		{
			return true;
		}
		return false;
	}
}
