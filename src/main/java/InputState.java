/**
 * Everything starts cleared: nothing pressed or released, touch at zero.
 */
public class InputState {

	protected boolean pressed = false;
	public boolean released = false;
	protected int touchX = 0;
	protected int touchY = 0;
	protected int touchId = 0;
}
