/**
 * Mode starts at 2 and multiplier at 1; other fields start cleared.
 */
public class Settings {

	protected boolean soundOn = false;
	protected int musicVolume = 0;
	protected int difficulty = 0;
	protected int startLevel = 0;
	protected int lives = 0;
	protected int mode = 2;
	protected int bestScore = 0;
	protected int timer = 0;
	protected int multiplier = 1;
	protected int seed = 0;

}
