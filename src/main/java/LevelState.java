/**
 * No defaults here, so a new instance starts at zero and false.
 */
public class LevelState {
	
	protected int level;
	protected int lives;
	protected int coins;
	protected int score;
	protected int speed;
	protected int rowIndex;
	protected boolean paused;

}
