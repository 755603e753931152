package com.zalnetra.networking.game;

import com.zalnetra.networking.game.client.Particle;
import com.zalnetra.networking.game.server.EntityStateUpdate;
import com.zalnetra.networking.game.server.ServerWorld;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Entity is drawn on the client from interpolated positions and moved on the server by
 * serverUpdate; x and y are the center used for collision with the ground height.
 */
public class Entity {
	
	//The 32-bit color of this entity
	private Color color;
	//The X and Y positions of the center of this entity
	private float x, y;
	//The previous x and y of this entity
	private float lastX, lastY;
	//The width of this entity
	private float width;
	//The height of this entity
	private float height;
	//The speed in the X direction
	private float velocityX;
	//The speed in the Y direction
	private float velocityY;
	//BoostX
	private float boostX;
	//BoostY
	private float boostY;
	//Keeps up with the number of times an entity has been created, this
	//Is used to assign unique id numbers
	private static int entityCount = 0;
	//Keeps up with the unique id number of instances of this class
	private int idNumber;
	//Whether this entity should be deleted at the start of the next frame
	private boolean markedForDeletion;
	//Whether this has been updated from the server state during this frame
	private boolean updatedFromState;
	//If this has a sprite to draw or not
	private BufferedImage[] images;
	//ID number of the player who created this entity
	private int ownerID;
	//Name of the player who created this entity
	private String ownerName;
	//World reference
	private ServerWorld world;
	//If this object is still grounded
	private boolean isOnGround;
	//How long this object has been alive
	private int lifetime;
	//How long each boost type is on cooldown
	private int[] boostTimers;
	//Max X velocity
	public static final float MAX_X_VELOCITY = 10;
	//Max Y velocity
	public static final float MAX_Y_VELOCITY = 10;
	
	private boolean movingX;
	
	//Particles of the boost trail
	private ArrayList<Particle> particles;
	
	//Sprite draw consts
	public static final int IMG_RUN_0 = 2;
	public static final int IMG_RUN_1 = 1;
	public static final int IMG_RUN_2 = 0;
	public static final int IMG_STAND = 3;
	public static final int IMG_FLY = 4;
	public static final int IMG_COUNT = 5;
	public static final int IMG_ROWS = 4;
	public static final int IMG_COLS = 4;
	public static final int IMG_DRAW_SIZE = 32;
	
	//Entity constructor
	//x, y - Starting position of this Entity
	//c - Color of this entity
	public Entity(float setX, float setY, Color c) {
		this(entityCount++, setX, setY, c, false);
	}
	public Entity(int id, float setX, float setY, Color c, boolean createSprite){
		super();
		x = setX;
		y = setY;
		
		lastX = x;
		lastY = y;
		color = c;
		velocityX = 0;
		velocityY = 0;
		idNumber = id; //Set ID Number
		markedForDeletion = false;
		updatedFromState = false;
		height = 10;
		width = 10;
		this.particles = new ArrayList<Particle>();
		this.boostTimers = new int[4];
		if(createSprite){
			try {
				// Recolors the atlas. Opaque gray pixels other than black become the entity color
				// darkened by (255 - gray) and floored at 0. For example, gray 200 on pure red
				// gives (200, 0, 0). Alpha is kept, because k stops before index 3.
				BufferedImage temp = ImageIO.read(new BufferedInputStream(Entity.class.getClassLoader().getResourceAsStream("data/DashRaceAtlas.png")));
				BufferedImage spriteSheet = new BufferedImage(temp.getWidth(), temp.getHeight(), BufferedImage.TYPE_INT_ARGB);
				spriteSheet.getGraphics().drawImage(temp, 0, 0, null);
				int[] colorPixels = {color.getRed(), color.getGreen(), color.getBlue()};
				for(int i = 0; i < spriteSheet.getWidth(); i++){
					for(int j = 0; j < spriteSheet.getHeight(); j++){
						int[] pixels = spriteSheet.getRaster().getPixel(i, j, new int[4]);
						if(pixels[3] > 0){
							if(pixels[0] == pixels[1] && pixels[0] == pixels[2]){
								//Recolor
								if(pixels[0] != 0){
									int diff = 255 - pixels[0];
									//Darken the entity color by how far this gray pixel is from white
									for(int k = 0; k < pixels.length - 1; k++){
										pixels[k] = (colorPixels[k]-diff) < 0 ? 0 : (colorPixels[k]-diff);
									}
									spriteSheet.getRaster().setPixel(i, j, pixels);
								}
							}
						}
					}
				}
				images = new BufferedImage[IMG_COUNT];
				// The cell size uses integer division before widening, so a 130 px wide atlas
				// gives 32 px cells. Image 4 (IMG_FLY) wraps to row 1, column 0.
				float w = spriteSheet.getWidth()/IMG_COLS;
				float h = spriteSheet.getHeight()/IMG_ROWS;
				for(int i = 0; i < images.length; i++){
					int col = i % IMG_COLS;
					int row = i / IMG_COLS;
					images[i] = spriteSheet.getSubimage((int)(col*w), (int)(row*h), (int)w, (int)h);
				}
			} catch (Exception e) {
				System.err.println("Couldn't load image.");
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * An update function used to draw.
	 * @param g Graphics object used for drawing
	 * @param interporlation Amount to interpolate between last position and
	 * current position. (0 - 1)
	 */
	public void draw(Graphics g, float interporlation){
		for(int i = 0; i < particles.size(); i++){
			particles.get(i).draw(g, interporlation);
		}
		// Linear blend: interpolation 0 draws at lastX, 1 draws at x.
		int drawX = (int)(((x - lastX) * interporlation) + lastX);
		int drawY = (int)(((y - lastY) * interporlation) + lastY);
		//Draw my name
		if(ownerName != null){
			g.setColor(Color.BLACK);
			g.drawString(ownerName, drawX - (int)width/2, drawY - (int)height*2);
		}
		if(images != null){
			int drawIndex = IMG_STAND;
			double rotationAngle = 0;
			if(isOnGround == false){
				drawIndex = IMG_FLY;
				// Faces the sprite along the momentum direction. The rotation is undone after
				// drawing so later draws on the same Graphics are not rotated.
				rotationAngle = Math.atan2(velocityY + boostY, velocityX + boostX);
				((Graphics2D)g).rotate(rotationAngle, drawX, drawY);
			}
			else if(velocityX + boostX == 0 && velocityY + boostY == 0){
				drawIndex = IMG_STAND;
			}
			else{
				// Each frame lasts 2 updates, and the walk ping-pongs stand, run0, run1, run2,
				// run1, run0 over 12 updates.
				switch((lifetime / 2) % 6){
				case 0:
					drawIndex = IMG_STAND;
					break;
				case 1:
					drawIndex = IMG_RUN_0;
					break;
				case 2:
					drawIndex = IMG_RUN_1;
					break;
				case 3:
					drawIndex = IMG_RUN_2;
					break;
				case 4:
					drawIndex = IMG_RUN_1;
					break;
				case 5:
					drawIndex = IMG_RUN_0;
					break;
				}
			}
			// Places the 32 px sprite so the entity point sits 24 px below its top edge and 8 px
			// above its bottom edge.
			g.drawImage(images[drawIndex], drawX - IMG_DRAW_SIZE/2, drawY - (int)(IMG_DRAW_SIZE*0.75), IMG_DRAW_SIZE, IMG_DRAW_SIZE, null);
			if(rotationAngle != 0){
				//undo rotating
				((Graphics2D)g).rotate(-rotationAngle, drawX, drawY);
			}
		}
		else{
			//If no image available, use the Oval
			g.setColor(color); //Set the color
			g.fillOval(drawX-(int)width/2, drawY-(int)height/2, (int)width, (int)height);
		}
	}
	/**
	 * Update code.
	 * Called locally for smoother animation.
	 *  
	 */
	public void update(){
		//If we weren't updated from state, run the normal update function
		if(updatedFromState == false){
			lastX = x;
			lastY = y;
		}
		//Reset the updated from state boolean
		updatedFromState = false;
		//AddParticles
		if(boostX != 0 || boostY != 0){
			// The length is nonzero here because at least one boost component is nonzero.
			// Particles start half a momentum step behind and move along the boost at speed 2 to
			// 6.
			float boostNormalX = boostX;
			float boostNormalY = boostY;
			float boostLength = (float)Math.hypot(boostX, boostY);
			boostNormalX /= boostLength;
			boostNormalY /= boostLength;
			float velX = (boostX + velocityX);
			float velY = (boostY + velocityY);
			for(int i = 0; i < 1; i++){
				Particle p = new Particle(x - (velX)/2, y - (velY)/2, 8 + (int)(Math.random()*3), 2, 
						15 + (int)(Math.random()*5), color, new Color((int)(color.getRed()*.3f), 
						(int)(color.getGreen()*.3f), (int)(color.getBlue()*.3f), (int)(color.getAlpha()*.3f)));
				p.setVelocity((float)((Math.random()*4) + 2) * boostNormalX, (float)((Math.random()*4) + 2) * boostNormalY);
				particles.add(p);
			}
		}
		// Iterates backward so removing a dead particle does not skip the next one.
		for(int i = particles.size() - 1; i >= 0; i--){
			Particle p = particles.get(i);
			if(p.isDead()){
				particles.remove(i);
			}
			else{
				p.update();
			}
		}
		lifetime++;
	}
	
	/**
	 * Server update code.
	 */
	public void serverUpdate(){
		// Requires setWorld first. Clamping and zeroing happen before the move, so this tick's
		// position uses the capped values.
		lastX = x;
		lastY = y;
		dampenVelocityAndBoost();
		x += velocityX;
		y += velocityY;
		x += boostX;
		y += boostY;
		
		float h = world.getGroundHeight(x, y);
		// Boost cooldowns only tick while the bottom edge reaches the ground. This is stricter
		// than the half-height grounded test below, so cooldowns pause in the air.
		if(y + height >= h){
			//If on the ground, reduce boost time
			for(int i = 0; i < boostTimers.length; i++){
				boostTimers[i]--;
			}
		}
		//If we're on the ground
		if(y + height/2 >= h){
			//hit the ground, if just landed, and we were moving fast, cap our boost
			if(isOnGround == false && boostY < 0){
				boostY = 0;
			}
			isOnGround = true;
			// Friction applies only when applyVelocity gave x input since the last tick. movingX
			// is cleared at the end, so input must arrive before each serverUpdate.
			if(movingX == false){
				velocityX *= 0.8f;
			}
		}
		//If we don't have any ground under us
		else{
			//Falling due to gravity, since there isn't any ground for us to stand on
			isOnGround = false;
			// velocityY is capped at 10 on the next tick, so a fall reaches terminal speed after
			// 10 ticks.
			velocityY += 1; //basic gravity
		}
		
		//Dampen boost
		boostX *= .9f;
		boostY *= .9f;
		movingX = false;
	}
	
	/**
	 * Code to move the center of this Entity to a new location.
	 * Stores the last position so client code can interpolate
	 * between the two locations.
	 */
	public void moveTo(float newX, float newY){
		lastX = x;
		lastY = y;
		x = newX;
		y = newY;
	}
	/**
	 * Override to set the position, <b>DON'T</b> interpolate
	 */
	public void setPosition(float newX, float newY){
		lastX = newX;
		lastY = newY;
		x = newX;
		y = newY;
	}
	/**
	 * Code to move the center of this Entity by a relative amount.
	 * Stores the last position so the client code can interpolate
	 * between the two locations.
	 */
	public void moveBy(float dx, float dy){
		moveTo(x+dx, y+dy);
	}
	public void applyVelocity(float dx, float dy){
		this.velocityX += dx;
		this.velocityY += dy;
		if(dx != 0){
			movingX = true;
		}
	}
	public void setVelocity(float vx, float vy){
		this.velocityX = vx;
		this.velocityY = vy;
	}
	public float getX(){
		return this.x;
	}
	public float getY(){
		return this.y;
	}
	public Color getColor(){
		return this.color;
	}
	public float getWidth(){
		return this.width;
	}
	public float getHeight(){
		return this.height;
	}
	public int getIDNumber(){
		return this.idNumber;
	}
	public boolean isMarkedForDeletion(){
		return this.markedForDeletion;
	}
	/**
	 * If true, this Entity will be removed from the world
	 * at the End of the Frame, and will be ignored.
	 * @param b
	 */
	public void setMarkedForDeletion(boolean b){
		this.markedForDeletion = b; //Set marked for deletion
	}
	public float getVelocityX(){
		return this.velocityX;
	}
	public float getVelocityY(){
		return this.velocityY;
	}
	/**
	 * Overridable method to be called when a state is forced
	 * @param e
	 */
	public void updateFromState(EntityStateUpdate e){
		//Say we were updated from state
		updatedFromState = true;
		// Keeps the old position in lastX and lastY so the client interpolates toward the server
		// state. setPosition instead sets both to the same point.
		lastX = x;
		lastY = y;
		//Copy all of the data from the state to us
		x = e.getState().x;
		y = e.getState().y;
		// A new Color is only allocated when the RGB value changed.
		if(color.getRGB() != e.getState().color){
			color = new Color(e.getState().color);
		}
		velocityX = e.getState().velocityX;
		velocityY = e.getState().velocityY;
		boostX = e.getState().boostX;
		boostY = e.getState().boostY;
		isOnGround = e.getState().isOnGround;
		if(e.getType() == EntityStateUpdate.TYPE_REMOVE){
			//if we're to be removed
			markedForDeletion = true;
		}
		
	}
	public void setWorld(ServerWorld w){
		this.world = w;
	}
	public void setOwnerDetails(int id, String name){
		this.ownerID = id;
		this.ownerName = name;
	}
	public int getOwnerID(){
		return ownerID;
	}
	public String getOwnerName(){
		return ownerName;
	}
	public void applyBoost(int type, float dx, float dy){
		// type indexes boostTimers, so it must be 0 to 3. A boost starts a 10-tick cooldown, and
		// the countdown only runs while grounded.
		if(boostTimers[type] <= 0){
			// Type 0 only works from the ground. It replaces boostY and cancels vertical velocity.
			// Used in the air, it does nothing and starts no cooldown.
			if(type == 0){
				if(isOnGround){
					boostTimers[type] = 10;
					boostX += dx;
					boostY = dy;
					velocityY = 0;
				}
			}
			else{
				boostTimers[type] = 10;
				boostX += dx;
				boostY += dy;
				// Types 1 and 2 knock back others; type 3 does not.
				if(type < 3){
					world.knockBackOthers(this);
				}
			}
		}
	}
	public float getBoostX(){
		return boostX;
	}
	public float getBoostY(){
		return boostY;
	}
	public void setBoost(float bx, float by){
		boostX = bx;
		boostY = by;
	}
	public float getMomentumX(){
		return velocityX + boostX;
	}
	public float getMomentumY(){
		return velocityY + boostY;
	}
	public boolean isOnGround(){
		return isOnGround;
	}
	/**
	 * Helper function to dampen velocity + boost
	 */
	private void dampenVelocityAndBoost(){
		velocityX = velocityX >= MAX_X_VELOCITY ? MAX_X_VELOCITY 
				: velocityX <= -MAX_X_VELOCITY ? -MAX_X_VELOCITY : velocityX;
		velocityY = velocityY >= MAX_Y_VELOCITY ? MAX_Y_VELOCITY 
				: velocityY <= -MAX_Y_VELOCITY ? -MAX_Y_VELOCITY : velocityY;
		if(Math.abs(velocityX) <= 0.15f){
			velocityX = 0;
		}
		// velocityY below 1 snaps to 0, velocityX only below 0.15. Gravity adds exactly 1, so a
		// fall starting from rest survives this check.
		if(Math.abs(velocityY) < 1){
			velocityY = 0;
		}
		if(Math.abs(boostX) <= 1.5f){
			boostX = 0;
		}
		if(Math.abs(boostY) < 3.f){
			boostY = 0;
		}
	}
}
