/**
 * Both maximums start at 16 while current health and energy start at zero.
 */
public class GameState {
	
	protected boolean active = false;
	protected int health = 0;
	protected int ammo = 0;
	protected int shield = 0;
	protected int energy = 0;
	protected int maxHealth = 16;
	protected int maxEnergy = 16;
	protected int posX = 0;
	protected int posY = 0;
	protected int speed = 0;
	protected int angle = 0;
	protected int ticks = 0;
	protected int frame = 0;
	protected int width = 0;
	protected int height = 0;
	protected boolean dead = false;
	protected int flags = 0;
	public int kills = 0;
	protected int maxHitPoints = 0;
	protected int state = 0;
}
