/**
 * kind starts at 2 and damage at 1; other fields start cleared.
 */
public class Settings {

	protected boolean active = false;
	protected int x = 0;
	protected int y = 0;
	protected int width = 0;
	protected int height = 0;
	protected int kind = 2;
	protected int dx = 0;
	protected int dy = 0;
	protected int damage = 1;
	protected int ticks = 0;

}
