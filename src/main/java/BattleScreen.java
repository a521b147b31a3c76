/*
 * Runs the battle part of a scrolling shooter. update advances one tick of the stage script,
 * enemies, player movement, weapons, shots and pickups. renderFrame draws the scene and steps the
 * animation timers. Enemies, shots, explosions, pickups and trail puffs live in fixed pools of
 * reused objects marked active; every spawn method takes the highest free slot and drops the
 * request when none is free. Score, health, lives, specials, weapon tiers and stage timers are
 * fields shared by all the methods. The GameCanvas supplies screen size, frame count, stage and
 * character index, and receives the switches to story text, stage intro, cutscene and game over.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleScreen {

	final int spriteWidth = 20;
	final int spriteHeight = 8;
	final int spriteSpacing = 20;
	final int spriteOffset = 15;
	/**
	 * The explosion pool is allocated with this size, but drawExplosions and spawnExplosion start
	 * at a literal 7, so the two only agree while it stays 8.
	 */
	private static final int EXPLOSION_SLOTS = 8;
	/**
	 * updatePickups and drawPickups loop to this bound, while spawnPickup starts at a literal 7,
	 * so the pool only works as a whole while the value is 8.
	 */
	private static final byte PICKUP_SLOTS = 8;

	/**
	 * Shared source for randomInt, which feeds drop rolls, sprite jitter, boss smoke and bonus
	 * pickup heights.
	 */
	Random random = new Random();
	int score = 0;
	/**
	 * Vertical steps for movement pattern 1, read at ticks mod 10. The ten entries sum to zero, so
	 * each run of ten ticks ends at its starting height. updateEnemies flips the sign every ten
	 * ticks, which gives 17 px up then 17 down, followed by 17 down then 17 up.
	 */
	int[] swayTable = new int[] { 4, 6, 4, 2, 1, -1, -2, -4, -6, -4 };
	/**
	 * Counts updates since the stage began. runStageScript reads one script entry every 40 ticks
	 * and raises the scroll speed at 900, 920 and 940. advanceStage and resetGame set it back to
	 * 0.
	 */
	int stageTick = 0;
	/**
	 * Top-left of the player sprite; resetGame, advanceStage and a respawn all place it at 10,
	 * 110.
	 */
	int playerX = -55;
	int playerY = -90;
	/**
	 * Runs 0 to 100. Pickups cap it at 100, and update starts the death sequence once it is 0 or
	 * less.
	 */
	int health = 0;
	/**
	 * Frames of invulnerability after a hit. drawPlayer counts it down, not update, and the sprite
	 * blinks while it is above 0.
	 */
	int hitCooldown = 0;
	/**
	 * Ranges 1 to 4. It selects the background step in drawScrollingBackground and sets how fast
	 * puffs and debris drift.
	 */
	short scrollSpeed = 1;
	/**
	 * Held specials, 0 to 4. Bonuses and boostPower add one up to 4, useSpecial spends one, and a
	 * respawn keeps at most one.
	 */
	byte bombCount = 0;
	byte lives = 0;
	/**
	 * 0 while alive. From 1 it counts up once per update, and at 20 the player respawns or the
	 * game ends.
	 */
	int deathTimer = 0;
	/**
	 * 0 outside a stage ending. A boss death sets it to 1; it then grows by one per update and
	 * drives the exit glide in updatePlayerMovement, which calls advanceStage at 55.
	 */
	int phaseTimer = 0;
	/**
	 * Only firePlayerShot sets this, and only when its limited argument is above 0; resetGame
	 * clears it.
	 */
	byte fireCooldown = 0;
	// each entry packs up to three two-digit spawn codes
	int[][] stageScript = new int[][] {
			{ 103, 2, 103, 103, 226, 103, 3, 1, 103, 103, 2, 103, 2, 127, 306, 105, 7, 9, 709, 706, 19 },
			{ 5, 9, 910, 509, 1315, 101412, 1426, 1315, 1315, 101112, 1315, 1427, 1618, 131715, 1011, 1213, 14, 1618,
					131715, 161118, 20 },
			{ 709, 8, 10503, 427, 6, 709, 8, 5, 709, 8, 406, 5, 406, 526, 103, 406, 5, 131715, 141618, 131415, 21 },
			{ 103, 5, 406, 227, 40806, 709, 8, 2, 10203, 50709, 5, 226, 709, 10203, 8, 406, 10503, 131715, 1618, 171816,
					22 },
			{ 2324, 2425, 232425, 23, 25, 2324, 25, 2425, 23, 232425 } };

	/**
	 * Pool of 20 enemy slots, bosses included; every loop over it runs from slot 19 down.
	 */
	GameState[] enemies;
	InputState[] explosions;
	/**
	 * Pools of 20 player shots and 15 enemy shots; position, velocity and damage are written per
	 * shot when fired.
	 */
	Settings[] playerShots;
	Settings[] enemyShots;
	/**
	 * Held movement keys. updatePlayerMovement moves 4 px per update for each one, and
	 * advanceStage and game over clear them.
	 */
	boolean moveUp = false;
	boolean moveRight = false;
	boolean moveDown = false;
	boolean moveLeft = false;
	/**
	 * Image sets read by the draw methods. The constructor leaves them null, so they must be
	 * assigned before the first renderFrame.
	 */
	Image[] enemyImages;
	Image[] playerImages;
	Image[] shotImages;
	Image[] explosionImages;
	Image[] backgroundImages;
	Image[] pickupImages;
	GameCanvas canvas;
	/**
	 * Active weapon tier, where 1 is the base weapon. useSpecial raises it to powerLevel, and
	 * spawnPattern drops it back to 1 when the special's time runs out. It is combined with the
	 * character as characterIndex * 3 + level - 1 to pick the firing pattern.
	 */
	private int level;
	/**
	 * Highest unlocked tier: 1 at the start, 2 after the first bonus and 3 after the second.
	 * cycleWeapon moves between the unlocked tiers.
	 */
	private int powerLevel;
	/**
	 * The grant methods set these flags. runStageScript spawns codes 27 and 26 only while they are
	 * false, and cycleWeapon checks them before allowing a tier.
	 */
	protected boolean bonusTwoTaken = false;
	protected boolean bonusOneTaken = false;
	/**
	 * Wall-clock time when the last special started; spawnPattern measures its 8 and 12 second
	 * limits from it.
	 */
	long startTime;
	/**
	 * True while a shield pattern runs. It blocks enemy shots, destroys touching non-boss enemies
	 * and makes drawPlayer draw the orbit.
	 */
	private boolean shielded = false;
	private PlayerStats[] pickups;
	/**
	 * Vertical offset of the pickup rings. drawPickups rebuilds it from the pickup's ticks each
	 * drawn frame.
	 */
	private int bounceOffset;
	/**
	 * Stage to continue after once the bonus stage 4 ends.
	 */
	protected int savedStage;

	/**
	 * One colour for each group of four laser lines in drawPlayerShots, going outward.
	 */
	private int[] laserColors = { 11137023, 8316671, 3659519, 2208986 };
	private LevelState[] puffs;

	/**
	 * Fills every pool with objects once; later spawns only flip active and overwrite fields. The
	 * sizes 20, 8, 8, 8, 20 and 15 must match the literal loop starts 19, 7 and 14 used
	 * throughout.
	 */
	public BattleScreen(GameCanvas canvas) {
		this.canvas = canvas;
		this.enemies = new GameState[20];

		for (int i = 0; i < this.enemies.length; ++i) {
			this.enemies[i] = new GameState();
		}

		this.explosions = new InputState[EXPLOSION_SLOTS];

		for (int i = 0; i < this.explosions.length; ++i) {
			this.explosions[i] = new InputState();
		}

		this.pickups = new PlayerStats[PICKUP_SLOTS];

		for (int i = 0; i < this.pickups.length; ++i) {
			this.pickups[i] = new PlayerStats();
		}

		this.puffs = new LevelState[8];

		for (int i = 0; i < this.puffs.length; ++i) {
			this.puffs[i] = new LevelState();
		}

		this.playerShots = new Settings[20];

		for (int i = 0; i < this.playerShots.length; ++i) {
			this.playerShots[i] = new Settings();
		}

		this.enemyShots = new Settings[15];

		for (int i = 0; i < this.enemyShots.length; ++i) {
			this.enemyShots[i] = new Settings();
		}

	}

	/**
	 * Drawing also advances game state: drawPlayer counts hitCooldown down, drawEnemies steps hit
	 * flashes and adds boss explosions, and drawExplosions, drawPuffs and drawPickups step their
	 * animations and free slots. It must run exactly once per update, or these timers drift
	 * against the logic in update.
	 */
	public void renderFrame(Graphics g) {
		// Clears to black, then draws back to front: background, player shots, enemies, player,
		// puffs, pickups, enemy shots, explosions, and the status bar on top.
		g.setColor(0);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		this.drawScrollingBackground(g, this.scrollSpeed, this.canvas.currentStage,
				this.stageTick);
		this.drawPlayerShots(g);
		this.drawEnemies(g);
		// The player is hidden during the death sequence, leaving only its explosion.
		if (this.deathTimer <= 0) {
			this.drawPlayer(g);
		}

		this.drawPuffs(g);
		this.drawPickups(g);
		this.drawEnemyShots(g);
		this.drawExplosions(g);
		this.drawStatus(g);
	}

	public void update() {
		// The script spawns first, so fresh enemies move and can touch the player in the same
		// update. stageTick only rises near the end, so the script sees tick 0 on the first update
		// of a stage.
		this.runStageScript();
		this.updateEnemies();
		if (this.deathTimer <= 0) {
			this.updatePlayerMovement();
		}

		if (this.health > 0 && this.deathTimer <= 0) {
			// Fires the current weapon only while alive. Character 1 at level 2 gives index 1 * 3
			// + 2 - 1 = 4.
			this.spawnPattern(this.canvas.characterIndex * 3 + this.level - 1);
		}

		this.updatePlayerShots();
		this.updateEnemyShots();
		this.updatePickups();
		if (this.scrollSpeed > 0) {
			this.stageTick++;
		}

		// Starts the death sequence once: deathTimer goes to 1, a life is lost and a large
		// explosion marks the spot.
		if (this.health <= 0 && this.deathTimer <= 0) {
			this.deathTimer = 1;
			--this.lives;
			this.spawnExplosion(this.playerX, this.playerY, true);
		}

		// Counts from 1 to 20, so the player stays gone for 19 updates before the respawn or game
		// over.
		if (this.deathTimer >= 1) {
			++this.deathTimer;
			if (this.deathTimer >= 20) {
				if (this.lives > 0) {
					this.deathTimer = 0;
					this.health = 100;
					this.playerX = 10;
					this.playerY = 110;
					// A respawn keeps at most one special: 3 becomes 1, and 0 stays 0.
					this.bombCount = (byte)Math.min(this.bombCount, 1);
					// Clears shots, explosions and pickups, but leaves the enemies in place.
					this.clearActiveSlots();
				} else {
					// Clears the held keys so they do not carry over into a new game.
					this.moveDown = false;
					this.moveUp = false;
					this.moveRight = false;
					this.moveLeft = false;
					this.canvas.setState(this.canvas.stateGameOver);
				}
			}
		}

		// Once a boss death sets it to 1, this is the only place that advances it.
		if (this.phaseTimer > 0) {
			++this.phaseTimer;
		}

	}

	/**
	 * Frees all shots, explosions and pickups; callers clear enemies and puffs themselves when
	 * needed. Respawn, advanceStage and resetGame use it.
	 */
	private void clearActiveSlots() {
		for (int i = 0; i < this.playerShots.length; ++i) {
			this.playerShots[i].active = false;
		}

		for (int i = 0; i < this.enemyShots.length; ++i) {
			this.enemyShots[i].active = false;
		}

		for (int i = 0; i < this.explosions.length; ++i) {
			this.explosions[i].active = false;
		}

		for (int i = 0; i < this.pickups.length; ++i) {
			this.pickups[i].active = false;
		}

	}

	/**
	 * Pickups drift 4 px per update, left for kinds 0 to 4 and right for kinds 5 and 6. They are
	 * collected when their box overlaps a 36x36 box at the player's top-left, compared centre to
	 * centre. Missed pickups are freed past either edge. drawPickups frees kinds 0 to 4 after the
	 * ring animation; collected kinds 5 and 6 fly off the right edge here.
	 */
	private void updatePickups() {
		for (int i = 0; i < PICKUP_SLOTS; ++i) {
			if (this.pickups[i].active) {
				if (!this.pickups[i].collected) {
					this.pickups[i].x += this.pickups[i].dx;
					this.pickups[i].y += this.pickups[i].dy;
					if (this.pickups[i].x < -16 || this.pickups[i].x > this.canvas.screenWidth) {
						this.pickups[i].active = false;
					}

					// Example: a 22 by 19 health pickup at x 100 with the player at x 90 gives
					// |100 - 90 + 11 - 18| = 3, which is below 11 + 18 = 29, so the x test passes.
					if (Math.abs(this.pickups[i].x - this.playerX + this.pickups[i].width / 2
							- 18) < this.pickups[i].width / 2 + 18
							&& Math.abs(this.pickups[i].y - this.playerY
									+ this.pickups[i].height / 2 - 18) < this.pickups[i].height / 2
									+ 18) {
						this.pickups[i].collected = true;
						// Kind 1 adds a special only once powerLevel is 2 or more, through
						// boostPower. Kinds 5 and 6 go through the bonus methods, which also open
						// story text.
						switch (this.pickups[i].kind) {
							case 0:
								this.score += 30;
								this.health += 10;
								// Healing is capped, so 95 plus 10 ends at 100.
								this.health = Math.min(this.health, 100);
								break;
							case 1:
								this.boostPower();
								this.score += 22;
								break;
							case 2:
								this.score += 23;
								break;
							case 3:
								this.score += 18;
								this.health += 5;
								this.health = Math.min(this.health, 100);
								break;
							case 4:
								this.score += 100;
								break;
							case 5:
								this.grantFirstBonus();
								break;
							case 6:
								this.grantSecondBonus();
								break;
							default:
								break;
						}
					}
				} else if (this.pickups[i].kind > 4) {
					// Collected bonuses add ticks to dx, move right each update, and reset to free
					// once past the right edge.
					this.pickups[i].dx += this.pickups[i].ticks;
					this.pickups[i].x += this.pickups[i].dx;
					if (this.pickups[i].x > this.canvas.screenWidth) {
						this.pickups[i].ticks = 0;
						this.pickups[i].collected = false;
						this.pickups[i].active = false;
					}
				}
			}
		}

	}

	/**
	 * Normal steering applies only while phaseTimer is 0. After a boss dies, ticks 1 to 29 pull
	 * the player toward about x 15, y 54, ticks 30 to 54 push it right faster each update, and
	 * tick 55 calls advanceStage, with the keys ignored throughout.
	 */
	public void updatePlayerMovement() {
		if (this.phaseTimer <= 0) {
			// The top limit keeps the player below the 60 px status bar. Steps are 4 px, so a
			// limit can be overshot by up to 3 px: y 61 moves to 57.
			if (this.moveUp && this.playerY > 60) {
				this.playerY -= 4;
			}

			if (this.moveRight && this.playerX < this.canvas.screenWidth) {
				this.playerX += 4;
			}

			if (this.moveDown && this.playerY < this.canvas.screenHeight - 20) {
				this.playerY += 4;
			}

			if (this.moveLeft && this.playerX > 1) {
				this.playerX -= 4;
			}
		} else if (this.phaseTimer >= 55) {
			this.advanceStage();
		} else if (this.phaseTimer >= 30) {
			// Quadratic push: phaseTimer 32 adds 2 px, 36 adds 18 and 40 adds 50.
			this.playerX += (this.phaseTimer - 30) * (this.phaseTimer - 30) / 2;
		} else {
			// Moves 2 px left while above 16 but only 1 px right while below 14, and 2 px
			// vertically toward 53 to 55, so each axis settles into a small band.
			if (this.playerX > 16) {
				--this.playerX;
				--this.playerX;
			}

			if (this.playerX < 14) {
				++this.playerX;
			}

			if (this.playerY > 55) {
				--this.playerY;
				--this.playerY;
			}

			if (this.playerY < 53) {
				++this.playerY;
				++this.playerY;
			}
		}

		// Drops a left-drifting puff behind the player every fifth frame.
		if (this.canvas.frameCount % 5 == 0) {
			this.spawnPuff(this.playerX - 5, this.playerY + 30, 2);
		}

	}

	/**
	 * Ends the current stage and picks the next; rows 0 to 3 are normal stages and row 4 is the
	 * bonus. A score above 18000 sends any other stage to 4, and 4 returns to savedStage + 1, so
	 * 19000 at the end of stage 1 gives stage 4 and then stage 2. Reaching 4 by normal order, or
	 * returning from stage 3, switches to the cutscene.
	 */
	private void advanceStage() {
		this.moveDown = false;
		this.moveUp = false;
		this.moveRight = false;
		this.moveLeft = false;
		this.phaseTimer = 0;
		this.stageTick = 0;
		if (this.score > 18000 && this.canvas.currentStage != 4) {
			this.savedStage = this.canvas.currentStage;
			this.canvas.currentStage = 4;
		} else if (this.canvas.currentStage == 4) {
			this.canvas.currentStage = this.savedStage + 1;
			if (this.canvas.currentStage == 4) {
				this.canvas.setState(this.canvas.stateCutscene);
				return;
			}
		} else {
			++this.canvas.currentStage;
			if (this.canvas.currentStage == 4) {
				this.canvas.setState(this.canvas.stateCutscene);
				return;
			}
		}

		for (int i = 0; i < this.enemies.length; ++i) {
			this.enemies[i].active = false;
		}

		for (int i = 0; i < this.puffs.length; ++i) {
			this.puffs[i].active = false;
		}

		this.clearActiveSlots();
		this.playerX = 10;
		this.playerY = 110;
		this.deathTimer = 0;
		this.health = 100;
		// The bonus stage scrolls at speed 3 from its start.
		if (this.canvas.currentStage == 4) {
			this.scrollSpeed = 3;
		} else {
			this.scrollSpeed = 1;
		}

		// The stage state is reset before the intro screen is shown; score, lives, specials and
		// weapon tiers carry over.
		this.hitCooldown = 0;
		this.canvas.setState(this.canvas.stateStageIntro);
	}

	/**
	 * Moves each enemy shot and frees it off screen. It then tests the shot against the shield
	 * box, which runs from 3 px above and left of the player to 40 px past its top-left, and
	 * against the 35 by 27 hit box at the player's top-left.
	 */
	private void updateEnemyShots() {
		for (short i = 14; i >= 0; --i) {
			if (this.enemyShots[i].active) {
				this.enemyShots[i].x += this.enemyShots[i].dx;
				this.enemyShots[i].y += this.enemyShots[i].dy;
				if (this.enemyShots[i].x < -16 || this.enemyShots[i].x > this.canvas.screenWidth
						|| this.enemyShots[i].y < -16
						|| this.enemyShots[i].y > this.canvas.screenHeight) {
					this.enemyShots[i].active = false;
				}

				if (this.shielded && this.enemyShots[i].x > this.playerX - 3
						&& this.enemyShots[i].x < this.playerX + 40
						&& this.enemyShots[i].y > this.playerY - 3
						&& this.enemyShots[i].y < this.playerY + 40) {
					this.enemyShots[i].active = false;
					return;
				}

				if (this.hitCooldown <= 0 && this.enemyShots[i].x > this.playerX
						&& this.enemyShots[i].x < this.playerX + 35
						&& this.enemyShots[i].y > this.playerY
						&& this.enemyShots[i].y < this.playerY + 27) {
					// Each shot costs 20 health, so five hits empty a full bar unless the player
					// heals. Another hit needs drawPlayer to count hitCooldown back down from 10.
					this.health -= 20;
					this.hitCooldown = 10;
					this.enemyShots[i].active = false;
				}

				this.enemyShots[i].ticks++;
			}
		}

	}

	/**
	 * Moves the shots and resolves hits with a centre-to-centre box test: two boxes overlap when
	 * the centre distance on each axis is below the sum of their half sizes.
	 */
	public void updatePlayerShots() {
		// the laser weapon hits every enemy in the beam
		if (this.canvas.characterIndex * 3 + this.level - 1 == 1) {
			for (short i = 19; i >= 0; --i) {
				// The beam covers y from playerY - 3 to playerY + 32, the span drawPlayerShots
				// paints, and reaches every enemy whose right edge is past playerX + 38. The
				// enemy's bottom 10 px do not count, and each hit costs 5 per update.
				if (this.enemies[i].active
						&& this.enemies[i].x + this.enemies[i].width > this.playerX + 38
						&& this.playerY + 32 > this.enemies[i].y
						&& this.playerY - 3 < this.enemies[i].y + this.enemies[i].height - 10) {
					// A boss in its first 20 ticks, still entering, takes no damage; the break
					// also ends the scan for lower slots.
					if (this.enemies[i].boss && this.enemies[i].ticks < 20) {
						break;
					}

					this.hitEnemy(5, this.enemies[i]);
				}
			}
		}

		for (short i = 19; i >= 0; --i) {
			if (this.playerShots[i].active) {
				this.playerShots[i].x += this.playerShots[i].dx;
				this.playerShots[i].y += this.playerShots[i].dy;
				if (this.playerShots[i].x > this.canvas.screenWidth
						|| this.playerShots[i].x < -16) {
					this.playerShots[i].active = false;
				}

				for (short j = 19; j >= 0; --j) {
					if (this.enemies[j].active
							&& Math.abs(this.playerShots[i].x - this.enemies[j].x
									+ this.playerShots[i].width / 2
									- this.enemies[j].width / 2) < this.playerShots[i].width / 2
									+ this.enemies[j].width / 2
									&& Math.abs(this.playerShots[i].y - this.enemies[j].y
											+ this.playerShots[i].height / 2
											- this.enemies[j].height / 2) < this.playerShots[i].height / 2
											+ this.enemies[j].height / 2) {
						// Bosses get the same entry immunity here, and the shot stays active and
						// keeps flying.
						if (this.enemies[j].boss && this.enemies[j].ticks < 20) {
							break;
						}

						this.hitEnemy(this.playerShots[i].damage, this.enemies[j]);
						// The shot is freed on its first hit, but the inner loop keeps going, so
						// one shot can damage several overlapping enemies in the same update.
						this.playerShots[i].active = false;
					}
				}

				this.playerShots[i].ticks++;
			}
		}

	}

	/**
	 * drawEnemies skips odd hitFlash values and counts it down, so a fresh hit flickers for 5 drawn
	 * frames. A hit while the counter runs does not restart it.
	 */
	private void hitEnemy(int damage, GameState enemy) {
		enemy.hitPoints -= damage;
		if (enemy.hitFlash <= 0) {
			enemy.hitFlash = 5;
		}

		if (enemy.hitPoints <= 0) {
			enemy.active = false;
			// Types 4 and 5 and bosses get the large explosion, which skips the debris.
			if (enemy.type != 5 && enemy.type != 4 && !enemy.boss) {
				this.spawnExplosion(enemy.x, enemy.y, false);
			} else {
				this.spawnExplosion(enemy.x, enemy.y, true);
			}

			this.score += enemy.points;
			// A boss death starts phaseTimer for the exit glide and clears the screen, which also
			// scores every remaining enemy. Bosses 102 to 104 then open their closing story
			// chapter.
			if (enemy.boss) {
				this.canvas.playMusic(8, 0);
				this.phaseTimer = 1;
				this.clearEnemies();
				switch (enemy.type) {
					case 102:
						this.canvas.storyChapter = 5;
						this.canvas.storyLine = 0;
						this.canvas.storyLineCount = 2;
						this.canvas.setState(this.canvas.stateStoryText);
						break;
					case 103:
						this.canvas.storyChapter = 7;
						this.canvas.storyLine = 0;
						this.canvas.storyLineCount = 2;
						this.canvas.setState(this.canvas.stateStoryText);
						break;
					case 104:
						this.canvas.storyChapter = 9;
						this.canvas.storyLine = 0;
						this.canvas.storyLineCount = 2;
						this.canvas.setState(this.canvas.stateStoryText);
						break;
					default:
						break;
				}
			} else {
				// Drop table on a roll of 0 to 99: 0 to 5 gives kind 1, 6 to 15 kind 2, 16 to 30
				// kind 3, 31 to 38 kind 0, and anything higher nothing. That is roughly 39 drops
				// in 100 kills.
				int roll = this.randomInt(100);
				if (roll <= 5) {
					this.spawnPickup(enemy.x, enemy.y, 1);
				} else if (roll <= 15) {
					this.spawnPickup(enemy.x, enemy.y, 2);
				} else if (roll <= 30) {
					this.spawnPickup(enemy.x, enemy.y, 3);
				} else if (roll <= 38) {
					this.spawnPickup(enemy.x, enemy.y, 0);
				}
			}
		}

	}

	/**
	 * Draws the player with a random 1 px jitter. While hitCooldown runs it draws only on even
	 * values, so the sprite blinks, and it counts the cooldown down, which makes a hit last 10
	 * drawn frames.
	 */
	public void drawPlayer(Graphics g) {
		if (this.hitCooldown > 0) {
			if (this.hitCooldown % 2 == 0) {
				// Keeps the jittered x from going below 0 by pushing the player back to x 0 or 1.
				if (this.playerX + this.randomInt(2) - 1 < 0) {
					this.playerX = 1 - this.randomInt(2);
				}

				g.drawImage(this.playerImages[2 + this.canvas.characterIndex * 2],
						this.playerX + this.randomInt(2) - 1, this.playerY + this.randomInt(2) - 1, 20);
			}

			--this.hitCooldown;
		} else {
			if (this.playerX < 0) {
				this.playerX = 0;
			}

			g.drawImage(this.playerImages[2 + this.canvas.characterIndex * 2],
					this.playerX + this.randomInt(2) - 1, this.playerY + this.randomInt(2) - 1, 20);
		}

		// Anchor 3 centres each of the six orbit images on its point. The layout switches between
		// even and odd frames, so the shield appears to spin.
		if (this.shielded) {
			if (this.canvas.frameCount % 2 == 0) {
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) - 15, this.playerY + this.randomInt(2) + 18, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 40, this.playerY + this.randomInt(2) + 18, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) - 5, this.playerY + this.randomInt(2) - 5, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 30, this.playerY + this.randomInt(2) - 5, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) - 5, this.playerY + this.randomInt(2) + 40, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 30, this.playerY + this.randomInt(2) + 40, 3);
			} else {
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) - 10, this.playerY + this.randomInt(2) - 3, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) - 10, this.playerY + this.randomInt(2) + 38, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 35, this.playerY + this.randomInt(2) - 3, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 35, this.playerY + this.randomInt(2) + 38, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 15, this.playerY + this.randomInt(2) - 10, 3);
				g.drawImage(this.shotImages[1 + this.canvas.characterIndex],
						this.playerX + this.randomInt(2) + 15, this.playerY + this.randomInt(2) + 45, 3);
			}
		}

	}

	/**
	 * Every 40 ticks below 840 it reads one script entry for the current stage and spawns up to
	 * three codes from it. After the script, ticks 900, 920 and 940 raise scrollSpeed to 2, 3 and
	 * 4.
	 */
	public void runStageScript() {
		int[] codes = new int[3];
		// Runs before the script lookup. The stage 4 row holds only 10 entries, for ticks 0 to
		// 360, and advanceStage resets stageTick to 0.
		if (this.canvas.currentStage == 4 && this.stageTick >= 400) {
			this.advanceStage();
		}

		if (this.stageTick < 840 && this.stageTick % 40 == 0) {
			// Splits one entry into decimal pairs: 131715 gives codes 15, 17 and 13, and 103 gives
			// 3, 1 and 0. Code 0 matches no case and spawns nothing, so a short entry fills only
			// its low slots.
			codes[0] = this.stageScript[this.canvas.currentStage][this.stageTick / 40] % 100;
			codes[2] = this.stageScript[this.canvas.currentStage][this.stageTick / 40] / 10000;
			codes[1] = this.stageScript[this.canvas.currentStage][this.stageTick / 40] % 10000 / 100;

			for (short slot = 0; slot < 3; ++slot) {
				if (codes[slot] == -1) {
					this.clearEnemies();
				}

				int i;
				// Codes 1 to 18 come in threes, one per lane, at y = (screenHeight - 90) * n / 3 +
				// 80 for n from 0 to 2. With screenHeight 300, code 2 gives 150. Groups start past
				// the right edge, 40 px apart, with ticks staggered by -6 so pattern 1 sways them
				// out of step.
				switch (codes[slot]) {
					case 1:
					case 2:
					case 3:
						for (i = 0; i < 4; ++i) {
							this.spawnEnemy(this.canvas.screenWidth + i * 40, (this.canvas.screenHeight - 90) * (codes[slot] - 1) / 3 + 80, 1, 0 - i * 6, 15, 1, 0,
									10, false, 10);
						}
						break;
					case 4:
					case 5:
					case 6:
						for (i = 0; i < 3; ++i) {
							this.spawnEnemy(this.canvas.screenWidth + i * 40, (this.canvas.screenHeight - 90) * (codes[slot] - 4) / 3 + 80, 2, 0 - i * 6, 25, 1, 1,
									15, false, 20);
						}
						break;
					case 7:
					case 8:
					case 9:
						for (i = 0; i < 3; ++i) {
							this.spawnEnemy(this.canvas.screenWidth + i * 40, (this.canvas.screenHeight - 90) * (codes[slot] - 7) / 3 + 80, 3, 0 - i * 6, 30, 1, 2,
									23, false, 20);
						}
						break;
					case 10:
					case 11:
					case 12:
						this.spawnEnemy(this.canvas.screenWidth, (this.canvas.screenHeight - 90) * (codes[slot] - 10) / 3 + 80, 4, 0, 15, 2, 3, 24,
								false, 20);
						break;
					case 13:
					case 14:
					case 15:
						this.spawnEnemy(this.canvas.screenWidth, (this.canvas.screenHeight - 90) * (codes[slot] - 13) / 3 + 80, 5, 0, 30, 2, 4, 30,
								false, 20);
						break;
					case 16:
					case 17:
					case 18:
						for (i = 0; i < 2; ++i) {
							this.spawnEnemy(this.canvas.screenWidth + i * 40, (this.canvas.screenHeight - 90) * (codes[slot] - 16) / 3 + 80, 5, 0 - i * 6, 30, 2, 4,
									30, false, 20);
						}
						break;
					// Codes 19 to 22 each spawn one boss with the boss music, and the boss's type
					// and pattern share its number.
					case 19:
						this.canvas.playMusic(7, 0);
						this.spawnEnemy(this.canvas.screenWidth, 110, 101, 0, 240, 101, 5, 3000, true, 10);
						break;
					case 20:
						this.canvas.playMusic(7, 0);
						this.spawnEnemy(this.canvas.screenWidth, 110, 102, 0, 500, 102, 6, 4500, true, 25);
						break;
					case 21:
						this.canvas.playMusic(7, 0);
						this.spawnEnemy(this.canvas.screenWidth, 110, 103, 0, 760, 103, 7, 6000, true, 38);
						break;
					case 22:
						this.canvas.playMusic(7, 0);
						this.spawnEnemy(this.canvas.screenWidth, 110, 104, 0, 1300, 104, 8, 7000, true, 0);
						break;
					// Codes 23 to 25 put a kind 4 score pickup in one of the three lanes. Codes 26
					// and 27 send the two bonus pickups in from the left edge, each only until it
					// is taken.
					case 23:
					case 24:
					case 25:
						this.spawnPickup(this.canvas.screenWidth, (this.canvas.screenHeight - 90) * (codes[slot] - 23) / 3 + 80, 4);
						break;
					case 26:
						if (!this.bonusOneTaken) {
							this.spawnPickup(0, this.randomInt(60) + 60, 5);
						}
						break;
					case 27:
						if (!this.bonusTwoTaken) {
							this.spawnPickup(0, this.randomInt(30) + 110, 6);
						}
						break;
					default:
						break;
				}
			}
		} else if (this.stageTick == 900) {
			this.scrollSpeed = 2;
		} else if (this.stageTick == 920) {
			this.scrollSpeed = 3;
		} else if (this.stageTick == 940) {
			this.scrollSpeed = 4;
		}

	}

	/**
	 * Takes the highest free of the 20 slots and does nothing when all are active. stepX and stepY
	 * keep a copy of x and y (type 6 sets its velocity there). hitPoints is the current and
	 * maxHitPoints the starting hit points, and damage the contact damage. width by height is the
	 * hitbox, 16 by 16 unless the type sets one.
	 */
	public void spawnEnemy(int x, int y, int type, int ticks, int hitPoints, int pattern, int frame, int points,
			boolean boss, int damage) {
		for (short i = 19; i >= 0; --i) {
			if (this.enemies[i].active) {
				continue;
			}

			this.enemies[i].active = true;
			this.enemies[i].x = x;
			this.enemies[i].stepX = x;
			this.enemies[i].y = y;
			this.enemies[i].stepY = y;
			this.enemies[i].type = type;
			this.enemies[i].ticks = ticks;
			this.enemies[i].hitPoints = hitPoints;
			this.enemies[i].maxHitPoints = hitPoints;
			this.enemies[i].pattern = pattern;
			this.enemies[i].frame = frame;
			this.enemies[i].points = points;
			this.enemies[i].boss = false;
			this.enemies[i].state = 0;
			this.enemies[i].hitFlash = 0;
			this.enemies[i].height = 16;
			this.enemies[i].width = 16;
			this.enemies[i].boss = boss;
			this.enemies[i].damage = damage;
			// Sets the hitbox for each type. Types 5 and 6 break out to share the 17 by 12 box
			// below, and any unlisted type keeps 16 by 16.
			switch (type) {
				case 1:
					this.enemies[i].width = 41;
					this.enemies[i].height = 38;
					return;
				case 2:
					this.enemies[i].width = 33;
					this.enemies[i].height = 38;
					return;
				case 3:
					this.enemies[i].width = 35;
					this.enemies[i].height = 38;
					return;
				case 4:
					this.enemies[i].width = 29;
					this.enemies[i].height = 32;
					return;
				case 5:
					break;
				case 6:
					// Pattern 3 moves type 6 by stepX and stepY: 4 px left and 4 * y / x px up per
					// tick, straight at the top-left corner. Integer division by x, so type 6 must
					// never spawn at x 0. With y 150 and x 240 the result is 1.
					this.enemies[i].stepX = 4;
					this.enemies[i].stepY = 4 * y / x;
					break;
				case 101:
					this.enemies[i].width = 49;
					this.enemies[i].height = 48;
					return;
				case 102:
					this.enemies[i].width = 34;
					this.enemies[i].height = 43;
					return;
				case 103:
					this.enemies[i].width = 47;
					this.enemies[i].height = 56;
					return;
				case 104:
					this.enemies[i].width = 62;
					this.enemies[i].height = 71;
					return;
				default:
					return;
			}

			this.enemies[i].width = 17;
			this.enemies[i].height = 12;
			return;
		}

	}

	/**
	 * Moves each active enemy by its pattern, advances its ticks and drops trail puffs. It then
	 * frees enemies past the left edge and checks shield ramming and body contact with the player.
	 */
	public void updateEnemies() {
		for (short i = 19; i >= 0; --i) {
			if (this.enemies[i].active) {
				switch (this.enemies[i].pattern) {
					case 1:
						this.enemies[i].x -= 2;
						// The sign is -1 while ticks / 10 is even and +1 while it is odd. Negative
						// ticks from staggered spawns follow Java truncation: ticks -6 gives index
						// 6 (value -2) and sign -1, so y grows by 2.
						this.enemies[i].y += this.swayTable[Math.abs(this.enemies[i].ticks % 10)]
								* ((1 - Math.abs(this.enemies[i].ticks / 10 % 2) * 2) * -1);
						break;
					case 2:
						// Flies 2 px per update for 10 ticks, then 1 px more each tick: 1 px at
						// tick 10 and 5 px at tick 14.
						if (this.enemies[i].ticks < 10) {
							this.enemies[i].x -= 2;
						} else {
							this.enemies[i].x -= this.enemies[i].ticks - 9;
						}
						break;
					case 3:
						this.enemies[i].x -= this.enemies[i].stepX;
						this.enemies[i].y -= this.enemies[i].stepY;
						break;
					case 101:
						// Cycle for bosses 101 to 103: enter at 2 px per tick for 20 ticks, then
						// go up 40 px, down 80 px over two runs and up 40 px, ending at the
						// starting height. In the pauses at ticks 30 to 34, 45 to 49 and 60 to 64
						// it fires on ticks 32, 48, 60 and 64. At 75, ticks is set to 19, and the
						// increment below turns it into 20 to restart the cycle.
						if (this.enemies[i].ticks < 20) {
							this.enemies[i].x -= 2;
						} else if (this.enemies[i].ticks >= 20 && this.enemies[i].ticks <= 29
								|| this.enemies[i].ticks >= 65 && this.enemies[i].ticks <= 74) {
							this.enemies[i].y -= 4;
						} else if (this.enemies[i].ticks >= 35 && this.enemies[i].ticks <= 44
								|| this.enemies[i].ticks >= 50 && this.enemies[i].ticks <= 59) {
							this.enemies[i].y += 4;
						} else if (this.enemies[i].ticks >= 75) {
							this.enemies[i].ticks = 19;
						} else if (this.enemies[i].ticks % 4 == 0) {
							for (int j = 0; j < 4; ++j) {
								// Fires four straight shots spaced 12 px apart along x, leaving
								// from the boss's mid-height.
								this.fireEnemyShot(0, 0, -4, 0, -12 * j, 0, 10, i);
							}
						}
						break;
					case 102:
						if (this.enemies[i].ticks < 20) {
							this.enemies[i].x -= 2;
							// Tick 18 of the entry opens this boss's story chapter.
							if (this.enemies[i].ticks == 18) {
								this.canvas.storyChapter = 4;
								this.canvas.storyLine = 0;
								this.canvas.storyLineCount = 2;
								this.canvas.setState(this.canvas.stateStoryText);
							}
						} else if (this.enemies[i].ticks >= 20 && this.enemies[i].ticks <= 29
								|| this.enemies[i].ticks >= 65 && this.enemies[i].ticks <= 74) {
							this.enemies[i].y -= 4;
						} else if (this.enemies[i].ticks >= 35 && this.enemies[i].ticks <= 44
								|| this.enemies[i].ticks >= 50 && this.enemies[i].ticks <= 59) {
							this.enemies[i].y += 4;
						} else if (this.enemies[i].ticks >= 75) {
							this.enemies[i].ticks = 19;
						} else if (this.enemies[i].ticks % 4 == 0) {
							// Three-way fan with dy -2, 0 and +2.
							this.fireEnemyShot(1, 1, -4, 0, -4, 0, 25, i);
							this.fireEnemyShot(1, 1, -4, -2, -4, 0, 25, i);
							this.fireEnemyShot(1, 1, -4, 2, -4, 0, 25, i);
						}
						break;
					case 103:
						if (this.enemies[i].ticks < 20) {
							this.enemies[i].x -= 2;
							if (this.enemies[i].ticks == 18) {
								this.canvas.storyChapter = 6;
								this.canvas.storyLine = 0;
								this.canvas.storyLineCount = 5;
								this.canvas.setState(this.canvas.stateStoryText);
							}
						} else if (this.enemies[i].ticks >= 20 && this.enemies[i].ticks <= 29
								|| this.enemies[i].ticks >= 65 && this.enemies[i].ticks <= 74) {
							this.enemies[i].y -= 4;
						} else if (this.enemies[i].ticks >= 35 && this.enemies[i].ticks <= 44
								|| this.enemies[i].ticks >= 50 && this.enemies[i].ticks <= 59) {
							this.enemies[i].y += 4;
						} else if (this.enemies[i].ticks >= 75) {
							this.enemies[i].ticks = 19;
						} else if (this.enemies[i].ticks % 4 == 0) {
							for (int j = 0; j < 3; ++j) {
								this.fireEnemyShot(1, 1, -4, 0, -12 * j, 0, 38, i);
							}
						}
						break;
					case 104:
						// Boss 104 enters over 35 ticks (70 px), then charges 80 px left and back
						// three times. Across the cycle it also goes up 40 px, down 80 px and up
						// 40 px, and it spawns minions on the idle ticks. At 205, ticks goes back
						// to 35 for the next round.
						if (this.enemies[i].ticks < 35) {
							this.enemies[i].x -= 2;
							if (this.enemies[i].ticks == 18) {
								this.canvas.storyChapter = 8;
								this.canvas.storyLine = 0;
								this.canvas.storyLineCount = 3;
								this.canvas.setState(this.canvas.stateStoryText);
							}
						} else if (this.enemies[i].ticks >= 55 && this.enemies[i].ticks <= 64
								|| this.enemies[i].ticks >= 105 && this.enemies[i].ticks <= 114
								|| this.enemies[i].ticks >= 165 && this.enemies[i].ticks <= 174) {
							this.enemies[i].x -= 8;
						} else if (this.enemies[i].ticks >= 65 && this.enemies[i].ticks <= 74
								|| this.enemies[i].ticks >= 115 && this.enemies[i].ticks <= 124
								|| this.enemies[i].ticks >= 175 && this.enemies[i].ticks <= 184) {
							this.enemies[i].x += 8;
						} else if (this.enemies[i].ticks >= 85 && this.enemies[i].ticks <= 94
								|| this.enemies[i].ticks >= 195 && this.enemies[i].ticks <= 204) {
							this.enemies[i].y -= 4;
						} else if (this.enemies[i].ticks >= 125 && this.enemies[i].ticks <= 134
								|| this.enemies[i].ticks >= 145 && this.enemies[i].ticks <= 154) {
							this.enemies[i].y += 4;
						} else if (this.enemies[i].ticks >= 205) {
							this.enemies[i].ticks = 35;
						} else {
							// Waves by ticks mod 4: 0 gives six type 1 enemies in two lanes plus a
							// type 6 aimed at the corner, 1 gives five type 4 enemies down the
							// height plus a type 6, 2 gives only a type 6, and 3 gives nothing.
							// The 20-slot pool caps the crowd, because spawnEnemy drops requests
							// when it is full.
							switch (this.enemies[i].ticks % 4) {
								case 0:
									for (int j = 0; j < 3; ++j) {
										this.spawnEnemy(this.canvas.screenWidth + j * 40, 60, 1, 0 - j * 6, 30, 1, 2, 23,
												false, 20);
										this.spawnEnemy(this.canvas.screenWidth + j * 40,
												(this.canvas.screenHeight - 60) * 2 / 3 + 60, 1, 0 - j * 6, 30, 1, 2, 23, false,
												20);
									}

									this.spawnEnemy(this.canvas.screenWidth, this.enemies[i].y, 6, 0, 30, 3, 4, 20, false, 50);
									break;
								case 1:
									for (int j = 0; j < 5; ++j) {
										this.spawnEnemy(this.canvas.screenWidth,
												(this.canvas.screenHeight - 60) * j / 5 + 60, 4, 0, 30, 2, 4, 20, false, 30);
									}

									this.spawnEnemy(this.canvas.screenWidth, this.enemies[i].y, 6, 0, 30, 3, 4, 20, false, 50);
									break;
								case 2:
									this.spawnEnemy(this.canvas.screenWidth, this.enemies[i].y, 6, 0, 30, 3, 4, 20, false, 50);
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}

				// ticks rises after the pattern step, so each pattern sees the value from before
				// this update.
				this.enemies[i].ticks++;
				// Every fifth tick, types below 4 and above 6, which covers types 1 to 3 and the
				// bosses, leave a right-drifting puff at their bottom-right corner.
				if (this.enemies[i].ticks % 5 == 0
						&& (this.enemies[i].type < 4 || this.enemies[i].type > 6)) {
					this.spawnPuff(this.enemies[i].x + this.enemies[i].width,
							this.enemies[i].y + this.enemies[i].height, 0);
				}

				// Enemies with x below 0 are still active and are freed only once x passes -16.
				if (this.enemies[i].x < -16) {
					this.enemies[i].active = false;
				}

				// A shielded player destroys any touching non-boss enemy, scores it and rolls the
				// same drop table as hitEnemy. The shield box here is 36 by 28 and centred at
				// playerX + 18, playerY + 14.
				if (this.shielded && this.enemies[i].active && !this.enemies[i].boss
						&& Math.abs(this.enemies[i].x - this.playerX + this.enemies[i].width / 2
								- 18) < this.enemies[i].width / 2 + 18
						&& Math.abs(this.enemies[i].y - this.playerY + this.enemies[i].height / 2
								- 14) < this.enemies[i].height / 2 + 14) {
					this.enemies[i].hitPoints = 0;
					this.enemies[i].active = false;
					if (this.enemies[i].type != 2 && this.enemies[i].type != 4
							&& !this.enemies[i].boss) {
						this.spawnExplosion(this.enemies[i].x, this.enemies[i].y, false);
					} else {
						this.spawnExplosion(this.enemies[i].x, this.enemies[i].y, true);
					}

					this.score += this.enemies[i].points;
					int roll = this.randomInt(100);
					if (roll <= 5) {
						this.spawnPickup(this.enemies[i].x, this.enemies[i].y, 1);
					} else if (roll <= 15) {
						this.spawnPickup(this.enemies[i].x, this.enemies[i].y, 2);
					} else if (roll <= 30) {
						this.spawnPickup(this.enemies[i].x, this.enemies[i].y, 3);
					} else if (roll <= 38) {
						this.spawnPickup(this.enemies[i].x, this.enemies[i].y, 0);
					}

					return;
				}

				// Contact is tested with a single point 8 px inside the player's top-left corner.
				// It costs the enemy's damage and grants 10 frames of cooldown.
				if (this.hitCooldown <= 0 && this.playerX + 8 > this.enemies[i].x
						&& this.playerX + 8 <= this.enemies[i].x + this.enemies[i].width
						&& this.playerY + 8 > this.enemies[i].y
						&& this.playerY + 8 <= this.enemies[i].y + this.enemies[i].height) {
					this.health -= this.enemies[i].damage;
					this.hitCooldown = 10;
				}
			}
		}

	}

	/**
	 * Places a shot in the highest free of 20 slots at the player's top-left plus (7 + offsetX, 5
	 * + offsetY), with the given velocity and damage. kind picks the hitbox: 10 by 7, 21 by 14 or
	 * 8 by 5. With offsetX 35 and offsetY 8, the shot starts 42 px right of and 13 px below the
	 * player's top-left.
	 */
	public void firePlayerShot(int limited, int kind, int dx, int dy, int offsetX, int offsetY, int damage) {
		for (short i = 19; i >= 0; --i) {
			if (this.playerShots[i].active) {
				continue;
			}

			this.playerShots[i].active = true;
			this.playerShots[i].x = this.playerX + 7 + offsetX;
			this.playerShots[i].y = this.playerY + 5 + offsetY;
			this.playerShots[i].dx = dx;
			this.playerShots[i].dy = dy;
			this.playerShots[i].damage = damage;
			this.playerShots[i].kind = kind;
			switch (kind) {
				case 1:
					this.playerShots[i].width = 10;
					this.playerShots[i].height = 7;
					break;
				case 2:
					this.playerShots[i].width = 21;
					this.playerShots[i].height = 14;
					break;
				case 3:
					this.playerShots[i].width = 8;
					this.playerShots[i].height = 5;
					break;
				default:
					break;
			}

			this.playerShots[i].ticks = 0;
			// With limited above 0, a shot sets fireCooldown to 5 if it was 0 or less; otherwise a
			// shot placed below slot 18 is withdrawn at once.
			if (limited > 0 && this.fireCooldown <= 0) {
				this.fireCooldown = 5;
			} else if (limited > 0 && this.fireCooldown > 0 && i < 18) {
				this.playerShots[i].active = false;
			}
			break;
		}

	}

	/**
	 * Starts a shot at the enemy's x + offsetX and its mid-height + offsetY, in the highest free
	 * of 15 slots.
	 */
	public void fireEnemyShot(int limited, int kind, int dx, int dy, int offsetX, int offsetY, int damage,
			int enemyIndex) {
		for (short i = 14; i >= 0; --i) {
			if (this.enemyShots[i].active) {
				continue;
			}

			this.enemyShots[i].active = true;
			this.enemyShots[i].x = this.enemies[enemyIndex].x + offsetX;
			this.enemyShots[i].y = this.enemies[enemyIndex].y + offsetY
					+ this.enemies[enemyIndex].height / 2;
			this.enemyShots[i].dx = dx;
			this.enemyShots[i].dy = dy;
			this.enemyShots[i].damage = damage;
			this.enemyShots[i].kind = kind;
			this.enemyShots[i].ticks = 0;
			break;
		}

	}

	/**
	 * Draws each active enemy, adds smoke explosions to badly damaged bosses, and counts hitFlash
	 * down once per drawn frame.
	 */
	public void drawEnemies(Graphics g) {
		for (int i = 19; i >= 0; --i) {
			if (this.enemies[i].active) {
				if (this.enemyImages[this.enemies[i].frame] != null && this.enemies[i].hitFlash % 2 == 0
						&& this.enemies[i].x >= 0) {
					g.drawImage(this.enemyImages[this.enemies[i].frame], this.enemies[i].x,
							this.enemies[i].y, 20);
				}

				// badly damaged large enemies keep exploding
				if (this.enemies[i].type >= 50 && this.randomInt(3) == 0
						&& this.enemies[i].hitPoints < this.enemies[i].maxHitPoints / 3) {
					this.spawnExplosion(
							this.enemies[i].x + this.enemies[i].width / 2 + this.randomInt(16) - 16,
							this.enemies[i].y + this.enemies[i].height / 2 + this.randomInt(16) - 16,
							this.enemies[i].boss);
				}

				if (this.enemies[i].hitFlash > 0) {
					--this.enemies[i].hitFlash;
				}
			}
		}

	}

	/**
	 * Explosions run 6 frames on explosionImages 0 to 5 and then free the slot. Small ones (large
	 * false) also draw debris for 4 frames, falling 6 px a frame and trailing left by scrollSpeed,
	 * and add a direction-1 puff each frame.
	 */
	public void drawExplosions(Graphics g) {
		for (int i = 7; i >= 0; --i) {
			if (this.explosions[i].active) {
				g.drawImage(this.explosionImages[this.explosions[i].frame], this.explosions[i].x,
						this.explosions[i].y, 20);
				if (this.explosions[i].frame < 4 && !this.explosions[i].large) {
					g.drawImage(this.enemyImages[9],
							this.explosions[i].x - this.scrollSpeed * this.explosions[i].frame,
							this.explosions[i].frame * 6 + this.explosions[i].y, 20);
					this.spawnPuff(this.explosions[i].x, this.explosions[i].y, 1);
				}

				// frame is also the image index, so explosionImages needs at least 6 entries.
				this.explosions[i].frame++;
				if (this.explosions[i].frame >= 6) {
					this.explosions[i].active = false;
				}
			}
		}

	}

	/**
	 * Draws uncollected pickups once they are on screen. For collected ones it draws either the
	 * ring around the player (kinds 0 to 4) or the bonus sprite flying off to the right.
	 */
	public void drawPickups(Graphics g) {
		for (int i = 0; i < PICKUP_SLOTS; ++i) {
			if (this.pickups[i].active) {
				if (!this.pickups[i].collected) {
					if (this.pickups[i].x >= 0) {
						if (this.pickups[i].kind > 4) {
							// Bonus kinds show playerImages[((characterIndex + kind - 4) % 3 + 1)
							// * 2], the sprite a player of character (characterIndex + 1) % 3 or
							// (characterIndex + 2) % 3 would use. Character 0, whose own sprite is
							// image 2, sees images 4 and 6.
							g.drawImage(this.playerImages[((this.canvas.characterIndex
									+ this.pickups[i].kind - 4) % 3 + 1) * 2],
									this.pickups[i].x, this.pickups[i].y, 20);
						} else if (this.pickups[i].kind == 4) {
							// The score pickup cycles through pickupImages 4 to 7 with frameCount.
							g.drawImage(this.pickupImages[this.canvas.frameCount % 4 + 4],
									this.pickups[i].x, this.pickups[i].y, 20);
						} else {
							g.drawImage(this.pickupImages[this.pickups[i].kind],
									this.pickups[i].x, this.pickups[i].y, 20);
						}
					}
				} else {
					if (this.pickups[i].kind <= 4) {
						// The rings bob: over ticks 0 to 6, bounceOffset goes -3, -5, -6, -6, -5,
						// -3, 0, rising and falling back.
						if (this.pickups[i].ticks == 0) {
							this.bounceOffset = -3;
						} else {
							this.bounceOffset -= 3 - this.pickups[i].ticks;
						}

						// The outer radius is 0 at ticks 0, 4 at 2 and 17 at 6; the inner rings
						// are 3 and 6 px smaller.
						int radius = (this.pickups[i].ticks + 4) * (this.pickups[i].ticks + 4) / 5 - 3;

						// expanding rings around the player when an item is picked up
						for (int ring = 3; ring >= 1; --ring) {
							g.setColor(16711680 | 17408 * ring);
							g.drawArc(this.playerX + 16 - radius, this.playerY + this.bounceOffset + 16 - radius,
									radius * 2, radius * 2, 0, 360);
							radius -= 3;
						}

						// After 7 drawn frames the slot is freed. updatePickups never frees
						// collected kinds 0 to 4, so this is their only way out.
						if (++this.pickups[i].ticks == 7) {
							this.pickups[i].ticks = 0;
							this.pickups[i].collected = false;
							this.pickups[i].active = false;
						}
						continue;
					}

					g.drawImage(this.playerImages[((this.canvas.characterIndex
							+ this.pickups[i].kind - 4) % 3 + 1) * 2], this.pickups[i].x,
							this.pickups[i].y, 20);
				}
			}
		}

	}

	/**
	 * Tiles the stage image in seven columns 30 px apart and shifts them left by an offset that
	 * wraps within 30 px. For speeds 1 to 4 the offset moves 1, 2, 3 or 6 px per tick; speed 4
	 * uses tick % 5 * 6, so tick 13 gives 18. A stage without an image draws nothing.
	 */
	public void drawScrollingBackground(Graphics g, int speed, int stage, int tick) {
		int y = 0;
		int offset = 0;
		if (this.backgroundImages[stage] != null) {
			switch (speed) {
				case 1:
					offset = tick % 30;
					break;
				case 2:
					offset = tick % 15 * 2;
					break;
				case 3:
					offset = tick % 10 * 3;
					break;
				case 4:
					offset = tick % 5 * 6;
					break;
				default:
					offset = tick % 30;
			}

			// The seven columns start at x 0, 30 and so on up to 180, each minus the offset.
			for (short column = 6; column >= 0; --column) {
				g.drawImage(this.backgroundImages[stage], column * 30 - offset, y, 20);
			}

		}
	}

	/**
	 * Takes the highest free of 8 slots. Large explosions skip the debris in drawExplosions.
	 */
	public void spawnExplosion(int x, int y, boolean large) {
		int i = 7;

		while (i >= 0) {
			if (!this.explosions[i].active) {
				this.explosions[i].active = true;
				this.explosions[i].large = large;
				this.explosions[i].x = x;
				this.explosions[i].y = y;
				this.explosions[i].frame = 0;
				break;
			}

			--i;
		}

	}

	/**
	 * Takes the highest free of 8 slots and does nothing when all are active. Pickups move left 4
	 * px per update, while bonus kinds 5 and 6 are larger and move right, since they enter from
	 * the left edge. Width and height feed the collection test in updatePickups.
	 */
	public void spawnPickup(int x, int y, int kind) {
		int i = 7;

		while (i >= 0) {
			if (!this.pickups[i].active) {
				this.pickups[i].active = true;
				this.pickups[i].x = x;
				this.pickups[i].y = y;
				this.pickups[i].dx = -4;
				this.pickups[i].dy = 0;
				this.pickups[i].ticks = 0;
				this.pickups[i].kind = kind;
				switch (kind) {
					case 0:
						this.pickups[i].width = 22;
						this.pickups[i].height = 19;
						break;
					case 1:
						this.pickups[i].width = 17;
						this.pickups[i].height = 16;
						break;
					case 2:
						this.pickups[i].width = 10;
						this.pickups[i].height = 14;
						break;
					case 3:
						this.pickups[i].width = 17;
						this.pickups[i].height = 15;
						break;
					case 4:
						this.pickups[i].width = 16;
						this.pickups[i].height = 16;
						break;
					case 5:
					case 6:
						this.pickups[i].width = 37;
						this.pickups[i].height = 35;
						this.pickups[i].dx = 4;
						break;
					default:
						break;
				}
				break;
			}

			--i;
		}

	}

	/**
	 * Deals 10 damage to every active enemy. Those at 0 or below explode and score, and a dying
	 * boss starts phaseTimer. Unlike hitEnemy it rolls no drops and opens no story.
	 */
	public void reapDeadEnemies() {
		for (short i = 19; i >= 0; --i) {
			if (this.enemies[i].active) {
				this.enemies[i].hitPoints -= 10;
				if (this.enemies[i].hitPoints <= 0) {
					if (this.enemies[i].boss) {
						this.phaseTimer = 1;
					}

					this.spawnExplosion(this.enemies[i].x, this.enemies[i].y, this.enemies[i].boss);
					this.score += this.enemies[i].points;
					this.enemies[i].active = false;
				}
			}
		}

	}

	/**
	 * Removes every active enemy at once with explosions and full score, and frees all enemy
	 * shots. A boss still among them starts phaseTimer. When hitEnemy calls this after a boss
	 * death, that boss is already inactive and was scored there.
	 */
	public void clearEnemies() {
		for (short i = 19; i >= 0; --i) {
			if (this.enemies[i].active) {
				if (this.enemies[i].boss) {
					this.phaseTimer = 1;
				}

				this.spawnExplosion(this.enemies[i].x, this.enemies[i].y, this.enemies[i].boss);
				this.score += this.enemies[i].points;
				this.enemies[i].active = false;
			}
		}

		for (int i = 14; i >= 0; --i) {
			this.enemyShots[i].active = false;
		}

	}

	/**
	 * Puts a new game at its start values: score, specials, health, position, tiers, bonus flags,
	 * timers and all pools. lives and the canvas stage are not touched here, and scrollSpeed
	 * follows the stage, with 3 for the bonus stage.
	 */
	public void resetGame() {
		this.score = 0;
		this.bombCount = 0;
		this.health = 100;
		this.hitCooldown = 0;
		this.playerX = 10;
		this.playerY = 110;
		if (this.canvas.currentStage == 4) {
			this.scrollSpeed = 3;
		} else {
			this.scrollSpeed = 1;
		}

		this.stageTick = 0;
		this.level = 1;
		this.powerLevel = 1;
		this.bonusOneTaken = false;
		this.bonusTwoTaken = false;
		this.shielded = false;
		this.deathTimer = 0;
		this.phaseTimer = 0;
		this.fireCooldown = 0;

		for (int i = 0; i < this.enemies.length; ++i) {
			this.enemies[i].active = false;
		}

		this.clearActiveSlots();

		for (int i = 0; i < this.puffs.length; ++i) {
			this.puffs[i].active = false;
		}

	}

	/**
	 * Returns 0 to bound - 1 by taking the absolute value of nextInt() % bound, so bound must be
	 * positive; 0 throws ArithmeticException. Each non-zero result comes from two remainders and 0
	 * from only one, so 0 is about half as likely as the others.
	 */
	public int randomInt(int bound) {
		return Math.abs(this.random.nextInt() % bound);
	}

	/**
	 * Fires the weapon picked by characterIndex * 3 + level - 1 for this update. Patterns 0, 3 and
	 * 6 are the level 1 base weapons, and the rest come from useSpecial; those that time out reset
	 * level to 1 after 8 or 12 seconds of wall-clock time since startTime. Pattern 1 is the laser,
	 * handled in updatePlayerShots and drawPlayerShots, so here it only times out.
	 */
	public void spawnPattern(int pattern) {
		switch (pattern) {
			case 0:
				// Fires on every third frame: a kind 1 shot at 5 px per update for 7 damage.
				if (this.canvas.frameCount % 3 == 0) {
					this.firePlayerShot(0, 1, 5, 0, 35, 8, 7);
				}
				break;
			case 1:
				if (System.currentTimeMillis() - this.startTime > 12000L) {
					this.level = 1;
				}
				break;
			// Shield patterns 2 and 4 set shielded on each update and clear it when they expire.
			case 2:
				if (System.currentTimeMillis() - this.startTime > 12000L) {
					this.level = 1;
					this.shielded = false;
					return;
				}

				this.shielded = true;
				if (this.canvas.frameCount % 5 == 0) {
					this.firePlayerShot(0, 1, 4, 0, 35, 8, 7);
					this.firePlayerShot(0, 1, 4, 2, 35, 8, 7);
					this.firePlayerShot(0, 1, 4, -2, 35, 8, 7);
				}
				break;
			case 3:
				if (this.canvas.frameCount % 15 == 0) {
					this.firePlayerShot(0, 2, 5, 0, 35, 6, 20);
				}
				break;
			case 4:
				if (System.currentTimeMillis() - this.startTime > 12000L) {
					this.level = 1;
					this.shielded = false;
					return;
				}

				this.shielded = true;
				if (this.canvas.frameCount % 10 == 0) {
					this.firePlayerShot(0, 2, 4, 0, 35, 6, 28);
					this.firePlayerShot(0, 2, 4, -2, 35, 6, 28);
					this.firePlayerShot(0, 2, 4, 2, 35, 6, 28);
				}
				break;
			case 5:
				if (System.currentTimeMillis() - this.startTime > 8000L) {
					this.level = 1;
					return;
				}

				if (this.canvas.frameCount % 5 == 0) {
					this.firePlayerShot(0, 2, 4, 0, 35, 6, 22);
				}
				break;
			case 6:
				if (this.canvas.frameCount % 5 == 0) {
					this.firePlayerShot(0, 3, 6, 0, 35, 6, 10);
					this.firePlayerShot(0, 3, 6, 4, 35, 6, 10);
					this.firePlayerShot(0, 3, 6, -4, 35, 6, 10);
				}
				break;
			case 7:
				if (System.currentTimeMillis() - this.startTime > 12000L) {
					this.level = 1;
					return;
				}

				if (this.canvas.frameCount % 3 == 0) {
					this.firePlayerShot(0, 3, 6, 0, 35, 6, 10);
					this.firePlayerShot(0, 3, 6, 4, 35, 6, 10);
					this.firePlayerShot(0, 3, 6, -4, 35, 6, 10);
				}
				break;
			case 8:
				if (System.currentTimeMillis() - this.startTime > 8000L) {
					this.level = 1;
					return;
				}

				if (this.canvas.frameCount % 5 == 0) {
					this.firePlayerShot(0, 2, 4, 0, 35, 6, 22);
					this.firePlayerShot(0, 2, 4, 2, 35, 6, 22);
					this.firePlayerShot(0, 2, 4, -2, 35, 6, 22);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Draws a screen-wide box from y top, frameHeight tall: three outlines stepping 1 px inward,
	 * then a filled centre. Corner sprites 14 to 17 are pinned with the anchors top-left (20),
	 * top-right (24), bottom-left (36) and bottom-right (40).
	 */
	public void drawFrame(Graphics g, int top, int frameHeight) {
		g.setColor(3481344);
		g.drawRect(1, top + 1, this.canvas.screenWidth - 3, frameHeight - 3);
		g.setColor(8342272);
		g.drawRect(2, top + 2, this.canvas.screenWidth - 5, frameHeight - 5);
		g.setColor(15371008);
		g.drawRect(3, top + 3, this.canvas.screenWidth - 7, frameHeight - 7);
		g.setColor(9984512);
		g.fillRect(4, top + 4, this.canvas.screenWidth - 8, frameHeight - 8);
		g.drawImage(this.canvas.sprites[14], 0, top, 20);
		g.drawImage(this.canvas.sprites[15], this.canvas.screenWidth, top, 24);
		g.drawImage(this.canvas.sprites[16], 0, top + frameHeight, 36);
		g.drawImage(this.canvas.sprites[17], this.canvas.screenWidth, top + frameHeight, 40);
	}

	/**
	 * Draws the 60 px status bar at the top: lives, score, the special label, the health bar, the
	 * icon for the unlocked tier and one icon per held special.
	 */
	public void drawStatus(Graphics g) {
		this.drawFrame(g, 0, 60);
		this.canvas.drawOutlinedText(g, "体力: X " + this.lives, 5, 5, 20, 0, 16777215);
		this.canvas.drawOutlinedText(g, "得分:" + this.score, 5, 35, 20, 0, 16777215);
		this.canvas.drawOutlinedText(g, "必杀槽", this.canvas.screenWidth - 55, 10, 20, 0, 16777215);
		g.drawImage(this.canvas.sprites[12], this.canvas.screenWidth - 90, 20, 3);
		g.drawImage(this.canvas.sprites[13], this.canvas.screenWidth - 60, 20, 3);
		g.setColor(65280);
		// Scales health to 60 px, so health 45 draws 27 px inside the 60 px outline.
		g.fillRect(10, 23, this.health * 60 / 100, 8);
		g.setColor(0);
		g.drawRect(10, 23, 60, 8);
		if (this.powerLevel > 1) {
			// The icon index comes from tens and units: character 0 at tier 2 gives code 8 and
			// sprite 8, character 1 at tier 3 gives code 10 and sprite 7, and character 2 at tier
			// 3 gives code 11 and sprite 8.
			int iconCode = this.canvas.characterIndex + this.powerLevel + 6;
			int iconIndex = iconCode % 10 + iconCode / 10 * 7;
			g.drawImage(this.canvas.sprites[iconIndex], this.canvas.screenWidth - 75, 20, 3);
		}

		// Draws one icon per held special, 13 px apart.
		for (int i = 0; i < this.bombCount; ++i) {
			g.drawImage(this.canvas.sprites[10], this.canvas.screenWidth - 55 + 13 * i, 45, 3);
		}

	}

	/**
	 * Adds a special, capped at 4, but only once powerLevel is 2 or more, which the bonus pickups
	 * set.
	 */
	public void boostPower() {
		if (this.powerLevel < 2) {
			return;
		}

		++this.bombCount;
		this.bombCount = (byte)Math.min(this.bombCount, 4);
	}

	/**
	 * Spends one special to set level to powerLevel and restart the timer that spawnPattern
	 * checks. It needs a held special and at least tier 2. Clearing shielded means a shield
	 * pattern sets it again only while it runs.
	 */
	public void useSpecial() {
		if (this.bombCount <= 0 || this.powerLevel <= 1) {
			return;
		}

		this.startTime = System.currentTimeMillis();
		this.level = this.powerLevel;
		this.shielded = false;
		--this.bombCount;
		this.bombCount = (byte)Math.max(this.bombCount, 0);
	}

	/**
	 * Steps powerLevel to the next unlocked tier and undoes the step otherwise. With both bonuses
	 * it alternates 2, 3, 2; with only the second it stays at 3; with only the first it stays at
	 * 2; with neither it stays at 1, because going up needs bonusTwoTaken.
	 */
	public void cycleWeapon() {
		++this.powerLevel;
		if (this.powerLevel == 4) {
			if (!this.bonusOneTaken) {
				--this.powerLevel;
				return;
			}

			this.powerLevel = 2;
		} else if (!this.bonusTwoTaken) {
			--this.powerLevel;
			return;
		}

	}

	public void grantFirstBonus() {
		if (!this.bonusOneTaken) {
			this.bonusOneTaken = true;
			this.powerLevel = 2;
			++this.bombCount;
			this.bombCount = (byte)Math.min(this.bombCount, 4);
			this.canvas.storyChapter = this.canvas.characterIndex + 1;
			this.canvas.storyLine = 0;
			this.canvas.storyLineCount = 2;
			this.canvas.setState(this.canvas.stateStoryText);
		}

	}

	/**
	 * Acts only the first time, for tier 3: it adds a special and opens the same chapter with
	 * storyLine 2 and storyLineCount 4.
	 */
	public void grantSecondBonus() {
		if (!this.bonusTwoTaken) {
			this.bonusTwoTaken = true;
			this.powerLevel = 3;
			++this.bombCount;
			this.bombCount = (byte)Math.min(this.bombCount, 4);
			this.canvas.storyChapter = this.canvas.characterIndex + 1;
			this.canvas.storyLine = 2;
			this.canvas.storyLineCount = 4;
			this.canvas.setState(this.canvas.stateStoryText);
		}

	}

	/**
	 * Takes the highest free of 8 puff slots and skips the puff when all are busy.
	 */
	public void spawnPuff(int x, int y, int direction) {
		short i = 7;

		while (i >= 0) {
			if (!this.puffs[i].active) {
				this.puffs[i].active = true;
				this.puffs[i].direction = direction;
				this.puffs[i].x = x;
				this.puffs[i].y = y;
				this.puffs[i].frame = 0;
				break;
			}

			--i;
		}

	}

	/**
	 * Puffs drift with scrollSpeed, right for direction 0 and left for direction 2. Over 8 drawn
	 * frames each shows explosionImages 6 + direction * 3 + frame / 3, so directions 0, 1 and 2
	 * use images 6 to 8, 9 to 11 and 12 to 14.
	 */
	public void drawPuffs(Graphics g) {
		for (short i = 7; i >= 0; --i) {
			if (this.puffs[i].active) {
				switch (this.puffs[i].direction) {
					case 0:
						this.puffs[i].x += this.scrollSpeed;
						break;
					case 2:
						this.puffs[i].x -= this.scrollSpeed;
						break;
					default:
						break;
				}

				g.drawImage(this.explosionImages[this.puffs[i].direction * 3 + 6
						+ this.puffs[i].frame++ / 3], this.puffs[i].x,
						this.puffs[i].y, 20);
				if (this.puffs[i].frame >= 8) {
					this.puffs[i].frame = 0;
					this.puffs[i].active = false;
				}
			}
		}

	}

	public void drawPlayerShots(Graphics g) {
		// laser beam of the second weapon
		if (this.canvas.characterIndex * 3 + this.level - 1 == 1) {
			// After two white centre lines, the beam widens 1 px up and down for each of 18
			// columns, so it tapers to a point near the player. At full width it spans playerY - 3
			// to playerY + 32, the span updatePlayerShots damages.
			int x = this.playerX + 37;
			int y = this.playerY + 15;
			g.setColor(16777215);
			g.drawLine(x, y, this.canvas.screenWidth, y);
			g.drawLine(x++, y + 1, this.canvas.screenWidth, y + 1);
			--y;

			for (int i = 0; i < 16; ++i) {
				// i / 4 changes the colour every four lines, running through all four laserColors.
				g.setColor(this.laserColors[i / 4]);
				g.drawLine(x, y, this.canvas.screenWidth, y);
				g.drawLine(x, y + i * 2 + 3, this.canvas.screenWidth, y + i * 2 + 3);
				++x;
				--y;
			}

			g.setColor(1021110);

			for (int i = 0; i < 2; ++i) {
				g.drawLine(x, y, this.canvas.screenWidth, y);
				g.drawLine(x, y + i * 2 + 33, this.canvas.screenWidth, y + i * 2 + 33);
				++x;
				--y;
			}
		}

		for (short i = 19; i >= 0; --i) {
			if (this.playerShots[i].active) {
				g.drawImage(this.shotImages[this.playerShots[i].kind], this.playerShots[i].x,
						this.playerShots[i].y, 20);
				this.playerShots[i].ticks++;
			}
		}

	}

	/**
	 * Kind 0 uses shotImages[0] and kind 1 uses enemyImages[4]; other kinds are not drawn.
	 */
	public void drawEnemyShots(Graphics g) {
		for (short i = 14; i >= 0; --i) {
			if (this.enemyShots[i].active) {
				switch (this.enemyShots[i].kind) {
					case 0:
						g.drawImage(this.shotImages[0], this.enemyShots[i].x,
								this.enemyShots[i].y, 20);
						break;
					case 1:
						g.drawImage(this.enemyImages[4], this.enemyShots[i].x,
								this.enemyShots[i].y, 20);
						break;
					default:
						break;
				}

				this.enemyShots[i].ticks++;
			}
		}

	}
}
