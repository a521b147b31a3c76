/**
 * No defaults here, so a new instance starts at zero and false.
 */
public class PlayerStats {

	// Estadisticas del jugador
	protected int ticks; // a pickup's ring and fly-off counter
	protected int secondsPlayed;
	protected int gamesPlayed;
	protected int powerUpsCollected;
	protected int coinsCollected;
	protected int skillPointsPlayed;
	protected int boostersObtained;
	protected int extrasObtained;
	protected boolean mainEnabled;
	protected boolean extraEnabled;

	// Recogidas en pantalla
	protected boolean active;
	protected boolean collected;
	protected int x;
	protected int y;
	protected int dx;
	protected int dy;
	protected int width;
	protected int height;
	protected int kind;

}
