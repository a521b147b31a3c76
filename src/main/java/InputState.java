/**
 * Everything starts cleared: inactive, small and at zero.
 */
public class InputState {

	protected boolean active = false;
	public boolean large = false;
	protected int x = 0;
	protected int y = 0;
	protected int frame = 0;
}
