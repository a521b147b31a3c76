/**
 * The hitbox starts at 16 by 16; everything else starts at zero and false.
 */
public class GameState {
	
	protected boolean active = false;
	protected int x = 0;
	protected int y = 0;
	protected int stepX = 0;
	protected int stepY = 0;
	protected int width = 16;
	protected int height = 16;
	protected int hitPoints = 0;
	protected int posY = 0;
	protected int type = 0;
	protected int points = 0;
	protected int ticks = 0;
	protected int frame = 0;
	protected int pattern = 0;
	protected int hitFlash = 0;
	protected boolean boss = false;
	protected int flags = 0;
	public int damage = 0;
	protected int maxHitPoints = 0;
	protected int state = 0;
}
