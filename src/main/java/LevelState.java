/**
 * Plain holder of position, coins, score, direction, frame and active flag.
 */
public class LevelState {
	
	protected int x;
	protected int y;
	protected int coins;
	protected int score;
	protected int direction;
	protected int frame;
	protected boolean active;

}
