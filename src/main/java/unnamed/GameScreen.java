/*
 * Runs a side-scrolling runner game and all of its menus on one canvas, driven by a single thread
 * in run(). Each pass calls updateGame to advance timers and the run by the real time elapsed,
 * then handleKeys to consume the last key code, then paint to draw into a 320x240 buffer that is
 * shown rotated on portrait screens. Every screen is one int, screenState, and the touch and key
 * handlers move it between values while sharing flags such as dialogOpen, smileyPanelOpen,
 * actionPending and overlayVisible. Layout uses an 800x480 space: touch input is mapped into it
 * and drawBox scales back out of it. Best scores, settings and a player id persist through
 * SettingsStore, and leaderboard requests are started as ScoreTask threads that are given this
 * screen.
 */
package unnamed;

import com.landastudio.stickzulu11.StickZuluMidlet;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * GameCanvas is built with super(false), so key events still reach keyPressed, and the class is
 * Runnable so a thread can drive run().
 */
public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Used only to call exitApp when the loop ends or the player chooses to leave.
	 */
	StickZuluMidlet midlet;

	/**
	 * Passed to VolumeControl.setLevel each time a track starts, on that control's 0 to 100 scale.
	 */
	int volume = 100;

	// variables for screen
	protected static int screenWidth;
	/**
	 * Static because drawBox scales the 800x480 layout by these values, and loadContent copies
	 * them into ImageSprite as well.
	 */
	protected static int screenHeight;

	/**
	 * Every screen is drawn into this off-screen image first, then pushed to the display through
	 * screenSprite in one step.
	 */
	Image buffer;

	// draws the buffer image to the screen
	Sprite screenSprite;

	/**
	 * Focused key on the name-entry keyboard in key mode: 0-9 row one, 10-18 row two, 19 shift,
	 * 20-26 row three, 27 backspace, 28 smiley, 29 page switch, 30 space, 31-35 symbols, 36 OK, 37
	 * privacy link, 38 back.
	 */
	byte selectedKey = 0;

	/**
	 * Gates every vibrate call; toggled and stored as the "effects" setting.
	 */
	boolean effectsOn = true;
	/**
	 * A confirm dialog is up; dialogChoice says whether it confirms a restart (0) or quitting to
	 * the menu (1). paint draws the dialog in place of any screen.
	 */
	boolean dialogOpen;
	/**
	 * Set while the smiley panel or the about screen is open. It stops goBack from exiting the
	 * app, makes the up, down and left handlers set dialogButton 3, and makes drawBackground draw
	 * the film overlay.
	 */
	boolean actionPending;
	/**
	 * When true, drawBackground draws filmSprite over the scene, dimming it behind menus such as
	 * pause and results.
	 */
	boolean overlayVisible;
	/**
	 * Smiley picker on the name-entry screen; while it is open, taps and arrow keys act on its
	 * 42-cell grid.
	 */
	boolean smileyPanelOpen;
	/**
	 * Typed and drawn letters are converted to upper case while this is false, so the default
	 * false gives capitals.
	 */
	boolean uppercase;
	/**
	 * Selects the second half of each key-row array, for example digits instead of letters in row
	 * one.
	 */
	boolean altKeyboardPage;

	/**
	 * Music plays only while this is true; read from the "sound" setting.
	 */
	boolean soundOn;

	/**
	 * True while keys drive focus. Any pointer event clears it, any navigation key sets it, and
	 * pressFire does nothing while it is false.
	 */
	protected static boolean keyMode;
	// Storage
	String playerName = "";
	/**
	 * Random line from QuoteList picked on each death and shown on the failed screen.
	 */
	String quote;
	/**
	 * Stored once and reused; leaderboard rows whose id equals it are drawn in colour 2.
	 */
	String playerId;

	/**
	 * Raw leaderboard text per difficulty; drawLeaderboard splits it on a separator character into
	 * groups of four fields, each group one ScoreEntry.
	 */
	String[] boardRaw;
	/**
	 * Message per difficulty drawn under the leaderboard; while it and the list are both empty,
	 * "Loading" is shown.
	 */
	String[] boardStatus;

	/**
	 * Per difficulty; while true, animated dots are drawn and tab switching by tap or key is
	 * blocked.
	 */
	boolean[] boardLoaded;

	/**
	 * Cleared when a run starts and when results show; while it is false and the failed screen's
	 * timer sits at 2000, updateGame calls onResultReady each frame.
	 */
	boolean resultShown;
	/**
	 * Set by paint when the screen is taller than wide; handleKeys then remaps the arrow keys to
	 * match the rotated picture.
	 */
	boolean rotated;

	ImageSprite titleSprite;
	ImageSprite logoSprite;
	ImageSprite zuluSprite;
	ImageSprite groundSprite;
	ImageSprite skySprite;
	ImageSprite cloudSprite;
	ImageSprite grassSprite;
	ImageSprite heartSprite;
	ImageSprite enemySprite;
	ImageSprite bambooSprite;
	ImageSprite iconSprite;
	ImageSprite pauseSprite;
	ImageSprite treeSprite;
	ImageSprite hutSprite;
	ImageSprite buttonSprite1;
	ImageSprite buttonSprite2;
	ImageSprite buttonSprite3;
	ImageSprite filmSprite;

	/**
	 * World position in units: 120 units per track tile and 60 per displayed distance unit. On
	 * menus it keeps scrolling at 50 units per second so the background moves.
	 */
	long distance;
	/**
	 * Distance at which the current jump, duck or attack began; each animation runs over the next
	 * 270 units.
	 */
	long actionStartDistance;

	long score;
	/**
	 * World position of the enemy; -100 means none, which lets drawBackground spawn the next one.
	 */
	long nextEnemyAt;

	/**
	 * Distance at death, shown as the run's distance on the failed and results screens. On the
	 * menus it is reused as the distance at which difficulty next cycles.
	 */
	long deathDistance;

	long lastScore;

	/**
	 * Milliseconds on the current timed screen: the logo leaves at 4000, and the other menu states
	 * cap it at 2000.
	 */
	int stateTimer;
	int lives;
	/**
	 * Divides the paced time into distance, energy and score, so a smaller value means a faster
	 * game; endless runs start at 35 and ramp down to 20 and then 10.
	 */
	int paceDivisor;
	/**
	 * Displayed distance at which an extra life is given; moves up by 1000 each time.
	 */
	int nextLifeAt;

	/**
	 * Menu focus. Menu items use 0-2 or 0-3 and the settings icons use 4-6; in the smiley panel it
	 * is a cell from 0 to 41.
	 */
	int focusIndex;
	/**
	 * Vertical layout position of the player sprite; 240 is standing, and a jump lifts it as high
	 * as 120.
	 */
	int playerY;
	int lineHeight;
	/**
	 * Where a screen returns to: 16 sends the difficulty pick to how-to-play, 17 sends it towards
	 * the leaderboard, and name entry goes back to whatever was saved here.
	 */
	int returnState;
	int resetCounter;
	int dialogChoice;
	/**
	 * One of the action constants, which are also the first sprite frame of that action's four;
	 * noneState hides the player.
	 */
	int playerAction;
	int spawnStep;
	/**
	 * Grows by 6000 per second during a run; each frame it is divided by paceDivisor, and only the
	 * remainder is kept.
	 */
	int paceAccumulator;

	/**
	 * Charge gauge from 0 to 12000; reaching 12000 forces a boost, which drains it.
	 */
	int energy;
	/**
	 * First enemy sprite frame; noneState marks a defeated enemy that can no longer hurt the
	 * player.
	 */
	int enemyType;
	/**
	 * Next displayed distance at which pace and level rise; it starts at 500 and steps by 500.
	 */
	int nextDifficultyAt;
	/**
	 * 0 easy, 1 normal, 2 hard; indexes the best-score arrays and the leaderboard arrays.
	 */
	int difficulty;
	/**
	 * First leaderboard row shown; moved a page at a time by visibleRows.
	 */
	int listScroll;
	// also the selected leaderboard tab
	int levelTimer;
	/**
	 * Layout y where a left-side drag began; -100 means the next drag event becomes the new start.
	 */
	int dragStartY;
	/**
	 * Set to 480 by a hit. While it is positive, tile and enemy hits are ignored and the player
	 * blinks; it counts down in paced units rather than milliseconds.
	 */
	int hurtTimer;

	/**
	 * Shared 0-79 clock for blinking and pulsing; static so it is one value for every screen.
	 */
	protected static int animFrame;

	/**
	 * -1 is the endless run. Values from 0 select a staged run, where generateStageTrack lays one
	 * obstacle type per stage and drawBackground moves to the next stage after a set distance.
	 */
	int stage;
	// 13 logo, 14 main menu, 12 difficulty select, 4 how to play, 16 playing,
	// 15 paused, 7 failed, 8 game over menu, 9 name entry, 3 privacy policy,
	// 5 about, 17 leaderboard
	int screenState;

	/**
	 * 500 tiles of 120 units, read modulo their length so the track wraps: 0 empty, 1 overhead
	 * bamboo to duck, 2 pit to jump, 3 an enemy spawn.
	 */
	int[] trackTiles;
	/**
	 * Longest run per difficulty, in displayed units (distance / 60).
	 */
	int[] bestDistances;

	/**
	 * Best score per difficulty, loaded from and saved to SettingsStore.
	 */
	long[] bestScores;

	/**
	 * Key to highlight under touch input. 'K' matches none of the lower-case key arrays; '\r',
	 * '\b', '\t' and '\n' stand for the shift, backspace, smiley and page buttons.
	 */
	char lastChar;

	TextRenderer textRenderer;
	Random random;
	/**
	 * captionFont is fetched with the same face, style and size as smallFont.
	 */
	protected static Font smallFont, largeFont, mediumFont, captionFont;

	/**
	 * Zero until the first frame, which therefore gets a delta of zero.
	 */
	private long lastFrameTime;

	// game loop time delta in seconds
	double frameSeconds;

	// the fractions of a unit that updateGame's casts leave, carried to the next frame
	double animCarry, enemyCarry, scrollCarry;

	/**
	 * Static and read through synchronized accessors, because the game thread checks it while
	 * event callbacks clear it.
	 */
	static boolean running = true;
	/**
	 * Set on hide and cleared on show; while it is true run() skips update, input and painting but
	 * keeps looping.
	 */
	static boolean paused = false;

	static int difficultyEasy = 0, difficultyNormal = 1, difficultyHard = 2;

	/**
	 * Each value is also that action's first frame in zulu.png, four frames apart.
	 */
	static int actionIdle = 0, actionJump = 4, actionDuck = 8, actionAttack = 12, actionBoost = 16;

	static int enemyFirst = 0;

	static int spacingShort = 6, spacingMedium = 12, spacingLong = 18, spacingWide = 24;

	/**
	 * Marks a defeated enemy in enemyType and a hidden player in playerAction.
	 */
	static int noneState = -1;

	// keys of the on-screen keyboard
	private static char[] keysRow1 = { 'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', '0' };
	private static char[] keysRow2 = { 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '*', '#', '?', '!', ':', ';', '+',
			'(', ')' };
	private static char[] keysRow3 = { 'z', 'x', 'c', 'v', 'b', 'n', 'm', '%', '&', '>', '<', '\'', '/', '"' };
	private static char[] symbolKeys = { '.', ',', '@', '-', '_' };
	/**
	 * Leaderboard rows per page; also the scroll step.
	 */
	int visibleRows = 8;

	/**
	 * Kept in the same order as serviceNames, so index 0 and index 1 refer to the same service in
	 * both arrays.
	 */
	private final static String[] serviceUrls = { "http://leaderboard.example/GetLeaderBoards",
			"http://leaderboard.example/InsertGetLeaderBoards" };

	private final static String[] serviceNames = { "GetLeaderBoards", "InsertGetLeaderBoards" };

	/**
	 * Set on key press and cleared on release.
	 */
	boolean keyHeld;
	/**
	 * Last key pressed; handleKeys swaps in -10000 once it has read it, so each press acts only
	 * once.
	 */
	int keyCode;

	/**
	 * Starts on the logo screen (13); loadContent must run here because updateGame and paint
	 * dereference the sprites and arrays it creates.
	 */
	public GameScreen(StickZuluMidlet midlet) {
		super(false);
		setFullScreenMode(true);
		running = true;
		this.midlet = midlet;
		screenState = 13;
		loadContent();
	}

	/**
	 * Called from updateGame on every frame that the failed screen spends at its 2000 ms cap while
	 * resultShown is false.
	 */
	void onResultReady() {

	}

	/**
	 * The 1 ms sleep yields to event threads on each pass. Exceptions are only printed, so one bad
	 * frame does not stop the loop; once running is cleared, music stops and the app exits.
	 */
	public void run() {
		while (isRunning()) {
			try {
				Thread.sleep(1L);
				if (!isPaused()) {
					updateGame();
					handleKeys();
					paint(getGraphics());

					flushGraphics();
				}
			} catch (Exception ex) {
				System.out.println("Error: " + ex.getMessage());
			}
		}
		stopMusic();
		midlet.exitApp();
	}

	/**
	 * Advances timers, the run and the menu background by the real time since the last frame. It
	 * updates the model only; player actions finish in drawZulu and enemies spawn in
	 * drawBackground during paint.
	 */
	private void updateGame() {
		long now = System.currentTimeMillis();

		// do nothing if time went backwards
		if (lastFrameTime > now) {
			return;
		}

		// On the first call lastFrameTime is 0, so it is set to now and this frame's delta is 0
		// rather than the whole epoch.
		if (lastFrameTime == 0l) {
			lastFrameTime = now;
		}

		// update frameSeconds first so other functions can use it
		frameSeconds = (now - lastFrameTime) / 1000.0;
		lastFrameTime = now;

		try {

			// Shared blink and pulse clock: 100 steps per second, wrapping at 80 (about 0.8 s per
			// cycle). What the cast leaves is carried, so frames under 10 ms still add up.
			animCarry += 100.0 * frameSeconds;
			animFrame += (int) animCarry;
			animCarry -= (int) animCarry;

			// Wraps at 80 rather than using modulo, so any carry past 79 is dropped.
			if (animFrame >= 80) {
				animFrame = 0;
			}

			// The logo holds for 4000 ms of summed frame time, then the main menu shows.
			if (screenState == 13) {
				stateTimer += (int) (1000.0 * frameSeconds);
				if (stateTimer >= 4000) {
					screenState = 14;
				}
			} else if (screenState != 14 && screenState != 7 && screenState != 17 && screenState != 5
					&& screenState != 12) {
				if (screenState == 16) {

					// At a 60 ms frame this adds 360; with paceDivisor 35 each quantity below
					// grows by 360 / 35 = 10, and the leftover 10 carries over.
					paceAccumulator += (int) (6000.0 * frameSeconds);

					if (levelTimer > 0) {
						levelTimer -= 1000.0 * frameSeconds;
					}

					// Player movement
					if (stage == -1 || stage == 2 || stage == 5 || stage == 8 || stage == 10) {
						distance += paceAccumulator / paceDivisor;
					}

					// Charge gauge
					// Increase when not boosting
					if (playerAction != actionBoost && (stage == -1 || stage == 10)) {
						energy += paceAccumulator / paceDivisor;
						if (stage == 10) {
							energy += (paceAccumulator / paceDivisor) * 2;
						}

						// Decrease when boosting
					} else if (stage == -1 || stage == 10) {
						// A boost drains six paced units per unit gained; when it empties the
						// boost ends, and hurtTimer 480 gives a grace period in which
						// updateCollisions ignores hits.
						energy -= (paceAccumulator * 6) / paceDivisor;
						if (energy <= 0) {
							energy = 0;
							hurtTimer = 480;
							playerAction = actionIdle;
						}
					}

					// when fully charged, automatically boost
					if (energy >= 12000) {
						playerAction = actionBoost;
						playerY = 240;

						// Remove hurt state counter
					} else if (hurtTimer > 0) {
						// Counts down in paced units, so the grace period gets shorter in real
						// time as paceDivisor falls.
						hurtTimer -= paceAccumulator / paceDivisor;
					}

					if (stage == -1) {
						score += paceAccumulator / paceDivisor;
					}

					// boosting doubles the score gain
					if (playerAction == actionBoost && stage == -1) {
						// Together with the line above, a boost in the endless run adds twice the
						// paced units to the score.
						score += paceAccumulator / paceDivisor;
					}

					// Keeps only the part smaller than paceDivisor, so no paced time is lost
					// between frames.
					paceAccumulator = paceAccumulator % paceDivisor;

					// Moves only while the enemy is less than 200 units behind the player; its
					// speed is 3500 / paceDivisor units per second, 100 at the starting pace of
					// 35.
					if (nextEnemyAt > distance - 200 && (stage == -1 || stage == 8)) {
						// Enemy movement
						enemyCarry += 100.0 * frameSeconds * 35.0 / paceDivisor;
						nextEnemyAt -= (int) enemyCarry;
						enemyCarry -= (int) enemyCarry;
					}

					// remove enemy when it's off-screen
					if (distance - nextEnemyAt > enemySprite.getFrameWidth() && (distance > nextEnemyAt)) {
						nextEnemyAt = -100;
					}

					// Displayed distance: 60 world units per unit shown.
					int actualDistance = (int) distance / 60;

					// Determine when there should be an increase in difficulty
					if (actualDistance > nextDifficultyAt) {
						nextDifficultyAt += 500;
						if (nextDifficultyAt >= 5000 && paceDivisor <= 20) {
							if (nextDifficultyAt > 5000) {
								paceDivisor -= 2;
								if (paceDivisor < 10) {
									paceDivisor = 10;
								}
							}
						} else {
							paceDivisor -= 5;
							if (paceDivisor < 20) {
								paceDivisor = 20;
							}
						}
						// Shows the "Level" banner for 2000 ms.
						levelTimer = 2000;

						// Change Level
						if (actualDistance % 1000 < 100) {
							generateTrack();
						}
					}

					// One extra life per 1000 displayed units, with a vibration if effects are on.
					if (actualDistance > nextLifeAt) {
						lives++;
						nextLifeAt += 1000;

						if (effectsOn) {
							vibrate(200, 300, true);
						}
					}
					// Runs after distance has moved, so the tiles under the player's new position
					// are the ones tested.
					updateCollisions();
				}
			} else {
				// Caps at 2000 ms; the failed screen's slide-in uses this timer, and taps on it
				// wait for the cap.
				if (stateTimer < 2000) {
					stateTimer += (int) (1000.0 * frameSeconds);
				} else {
					stateTimer = 2000;
					if (screenState == 7 && resultShown == false) {
						onResultReady();
					}
				}

				// Menu background scroll at 50 units per second, with the fraction carried like
				// animCarry.
				scrollCarry += 50.0 * frameSeconds;
				distance += (int) scrollCarry;
				scrollCarry -= (int) scrollCarry;

				// cycle the difficulty every 200 distance units on the menus
				if (screenState == 14 || screenState == 12) {
					// Reseeds when distance has moved past the mark or the mark is out of range,
					// then cycles difficulty every 200 units, which is 4 s at menu speed.
					if (deathDistance - distance > 200 || distance > deathDistance) {
						deathDistance = distance + 200;
						difficulty = (difficulty + 1) % 3;

					}
				}
			}
		} catch (Exception e) {
			stateTimer = 0;
		}
	}

	/**
	 * Does nothing while sound is off. Any previous player is released before the new one is
	 * created, the MIME type follows the file extension with MIDI as the default, the track loops
	 * with count -1, and the stored volume is applied.
	 */
	private void playMusic(String musicName) {
		if (!soundOn) {
			return;
		}

		try {
			if (StickZuluMidlet.player != null) {
				StickZuluMidlet.player.deallocate();
				StickZuluMidlet.player.close();
				StickZuluMidlet.player = null;
			}
			InputStream is = getClass().getResourceAsStream("/" + musicName);
			String mime = "audio/midi";
			if (musicName.endsWith(".wav")) {
				mime = "audio/x-wav";
			} else if (musicName.endsWith(".mp3")) {
				mime = "audio/mpeg";
			}
			StickZuluMidlet.player = Manager.createPlayer(is, mime);

			StickZuluMidlet.player.realize();
			StickZuluMidlet.player.prefetch();
			StickZuluMidlet.player.setLoopCount(-1);
			StickZuluMidlet.player.start();
			StickZuluMidlet.volumeControl = (VolumeControl) StickZuluMidlet.player.getControl("VolumeControl");
			StickZuluMidlet.volumeControl.setLevel(volume);
		} catch (Exception ex) {

			System.out.println("Error Playing Music: " + ex.getMessage());
		}
	}

	/**
	 * Exceptions are ignored, including the null dereference when no player has been created yet.
	 */
	private void stopMusic() {
		try {
			StickZuluMidlet.player.stop();
		} catch (Exception ex) {

		}
	}

	/**
	 * Called when the canvas is hidden; a live run is first sent to the pause screen through
	 * goBack, so a resume lands on that menu and not in play.
	 */
	public boolean pauseGame() {
		System.out.println("deactivated");
		GameScreen.setPaused(true);
		if (screenState == 16) {
			goBack();
		}
		stopMusic();
		return true;
	}

	/**
	 * restoreMusic plays only in states 16 and 15, which is where pauseGame leaves an interrupted
	 * run.
	 */
	public boolean resumeGame() {
		System.out.println("activated");

		GameScreen.setPaused(false);
		restoreMusic();

		return true;
	}

	/**
	 * Called by the platform when the canvas leaves the screen.
	 */
	public void hideNotify() {

		pauseGame();
	}

	/**
	 * Called by the platform when the canvas returns to the screen.
	 */
	public void showNotify() {
		resumeGame();
	}

	// ==============================================
	// // TOUCH INPUT
	// ==============================================

	// coordinates are swapped because the screen is drawn rotated

	protected void pointerDragged(int x, int y) {

		// Mode 1 marks a drag for handlePointer.
		handlePointer(y, x, 1);

	}

	protected void pointerPressed(int x, int y) {

		// Mode 0 marks a press; button taps are handled on release in handleTap.
		handlePointer(y, x, 0);

	}

	// Touch is released

	protected void pointerReleased(int x, int y) {
		// Menu and keyboard actions happen on release, after handlePointer has already handled the
		// press for player movement and key highlighting.
		handleTap(y, x);
	}

	// ==============================================
	// // ASSET LOADING
	// ==============================================

	void loadContent() {

		try {
			System.out.println("Loading Content");
			// Devices without touch start in key mode so that pressFire and focus highlighting
			// work.
			if (!hasPointerEvents()) {
				// no touch screen: items are selected with keys
				keyMode = true;
			}
			distance = 120;
			playerY = 240;
			screenWidth = 320;
			screenHeight = 240;
			resetCounter = 0;
			ImageSprite.screenHeight = screenHeight;
			ImageSprite.screenWidth = screenWidth;
			buffer = Image.createImage(screenWidth, screenHeight);
			screenSprite = new Sprite(buffer);
			textRenderer = new TextRenderer();
			random = new Random();

			// The leaderboard arrays are created only when missing, so a second call keeps loaded
			// boards.
			if (boardStatus == null) {
				boardStatus = new String[3];
				boardRaw = new String[3];
				boardLoaded = new boolean[3];

				for (int i = 0; i < boardLoaded.length; i++) {
					boardRaw[i] = "";
					boardStatus[i] = "";
					boardLoaded[i] = false;
				}
			}
			soundOn = true;
			effectsOn = true;

			stage = -1;

			// Load art

			titleSprite = new ImageSprite("titlescreennew.png", 205, 226);
			logoSprite = new ImageSprite("landalogo.png", 192, 200);
			skySprite = new ImageSprite("stagesky.png", 320, 185);
			groundSprite = new ImageSprite("groundnew.png", 48, 60);
			zuluSprite = new ImageSprite("zulu.png", 48, 60);
			enemySprite = new ImageSprite("enemies.png", 48, 60);
			cloudSprite = new ImageSprite("cloud1.png", 76, 41);
			grassSprite = new ImageSprite("grass.png", 170, 47);
			treeSprite = new ImageSprite("tree.png", 71, 106);
			heartSprite = new ImageSprite("hearts.png", 21, 24);
			bambooSprite = new ImageSprite("bamboo.png", 48, 120);
			hutSprite = new ImageSprite("hut.png", 96, 100);
			iconSprite = new ImageSprite("icons.png", 32, 40);
			buttonSprite1 = new ImageSprite("buttons1.png", 96, 40);
			buttonSprite2 = new ImageSprite("buttons2.png", 48, 40);
			buttonSprite3 = new ImageSprite("buttons3.png", 32, 40);
			filmSprite = new ImageSprite("bigfilm.png", 320, 240);
			pauseSprite = new ImageSprite("pause.png", 20, 25);

			// Overrides the 120 set above; startGame sets 120 again when a run begins.
			distance = 10;

			trackTiles = new int[500];

			// 'K' matches no key, so no key is highlighted.
			lastChar = 'K';

			bestScores = new long[3];
			bestDistances = new int[3];

			long v = 0;
			// Keys are "highestScore" and "longestDistance" followed by the difficulty 0-2, the
			// same keys updateCollisions writes.
			for (int i = 0; i < bestScores.length; i++) {
				v = new SettingsStore().getLong("highestScore" + i);
				bestScores[i] = v;
				v = new SettingsStore().getLong("longestDistance" + i);
				bestDistances[i] = (int) v;
			}

			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			playerId = new SettingsStore().getString("playerId");
			// An empty stored id means none was saved, so one is made from random numbers and
			// stored for every later launch.
			if (playerId.length() == 0) {
				long idNumber = random.nextLong() - random.nextInt();
				playerId = "" + idNumber + random.nextInt();

				new SettingsStore().putString("playerId", playerId);
			}

			// Only a stored "false" turns sound off; any other value, including an empty one,
			// leaves it on.
			if (new SettingsStore().getString("sound").equalsIgnoreCase("false")) {
				soundOn = false;
			} else {
				soundOn = true;
			}

			if (new SettingsStore().getString("effects").equalsIgnoreCase("false")) {
				effectsOn = false;
			} else {
				effectsOn = true;
			}

		} catch (Exception e) {

			System.out.println("Load Content" + e.getMessage());
		}
	}

	// ==============================================
	// // INPUT PROCESSING
	// ==============================================

	protected void handleTap(int x, int y) {
		// map to the 800x480 layout space
		x = (800 * x) / 320;
		y = 480 - ((480 * y) / 240);
		lastChar = 'K';

		// The panel is 6 columns 100 wide from x 100 by 7 rows 60 high from y 30, 42 cells. A tap
		// at (350, 150) is column 2, row 2, cell 14. Taps outside the grid leave the panel open.
		if (smileyPanelOpen) {
			int overLeft = 100;
			int overTop = 30;

			if (x >= overLeft && x < overLeft + 600 && y >= overTop && y < overTop + 60 * 7) {

				int col = (x - overLeft) / 100;
				int row = (y - overTop) / 60;

				int num = row * 6 + col;

				if (textRenderer.countDisplayChars(playerName) < 16) {
					playerName += TextRenderer.smileyCodes[num];
				}
				smileyPanelOpen = false;
				actionPending = false;
			}
		} else if (screenState == 5 || screenState == 3) {
			goBack();
		} else if (screenState == 17) {

			// Four fields per entry, so a text of 40 fields gives 10 entries.
			int numEntries = 0;
			if (boardRaw[difficulty].length() > 0) {
				String[] parts = textRenderer.splitString(boardRaw[difficulty], "\u00ac");
				numEntries = parts.length / 4;
			}
			if (y > 350 && x < 120) {
				goBack();
			} else if (y < textRenderer.getLineHeight(largeFont) + 50 && !boardLoaded[difficulty]) {

				if (x > 10 && x < 790) {
					int tab = (x - 10) / 260;
					if (tab != levelTimer) {
						levelTimer = tab;
						listScroll = 0;
						new ScoreTask(this, 0, difficulty).start();
					}
				}
			} else if (y > textRenderer.getLineHeight(largeFont) + 50 && y < 150 && x > 700) {

				if (listScroll - visibleRows >= 0) {
					listScroll -= visibleRows;
				}
			} else if (y > 380 && x > 700) {
				if (listScroll + visibleRows < numEntries) {
					listScroll += visibleRows;
				}
			}
		} else if (dialogOpen) {
			if (y > 380) {
				if (x < 300) {
					if (dialogChoice == 0) {
						overlayVisible = false;
						if (stage == -1) {
							startGame();
						} else {
							startStage(true);
						}
					} else if (dialogChoice == 1) {
						overlayVisible = false;
						stage = -1;
						screenState = 14;
						stopMusic();
					}
					dialogOpen = false;
				} else if (x > 500) {
					dialogOpen = false;
				}
			}

			// Active Results
		} else if (screenState == 7 && stateTimer >= 2000) {
			showResults();
			// Main Menu
		} else if (screenState == 14) {
			// Options are 80 high from y 150: 150-229 start, 230-309 leaderboards, 310-389 exit.
			if (y > 150 && x > 300) { // START/LEADERBOARDS/EXIT
				// each option is 80 high
				int option = (y - 150) / 80;
				if (option == 0) {
					screenState = 12;
					// Both START and LEADERBOARDS go through difficulty select; returnState
					// records which path was taken.
					returnState = 16;
				} else if (option == 1) {
					returnState = 17;
					screenState = 12;

				} else if (option == 2) {
					// Clearing running ends run()'s loop as well as the app.
					GameScreen.setExiting(false);
					midlet.exitApp();

				}

			} else {
				handleSettingsTap(x, y);
			}
		} else if (screenState == 4) {
			startGame();
		} else if (screenState == 12) {

			if (y > 150 && x > 300) { // EASY/NORMAL/HARD
				int num = (y - 150) / 80;
				if (num < 3) {
					difficulty = num;
					// After a pick from START, how-to-play comes next. From LEADERBOARDS, a stored
					// "post" flag of 1 starts a fetch (mode 0); 0 or any other value opens name
					// entry first, and updateCollisions stores 0 after each new best.
					if (returnState == 16) {
						screenState = 4;
					} else {
						returnState = screenState;
						lastScore = bestScores[difficulty];
						long posted = new SettingsStore().getLong("post" + difficulty);
						if (posted == 0) {
							screenState = 9;
						} else if (posted == 1) {
							levelTimer = 0;
							listScroll = 0;
							ScoreTask task = new ScoreTask(this, 0, difficulty);
							task.start();
						} else {
							screenState = 9;
						}

						levelTimer = 0;
						overlayVisible = true;
					}

				} else if (num == 3) {
					goBack();
				}
			} else {
				handleSettingsTap(x, y);
			}

		} else if (screenState == 15) { // Pause
			// Three buttons 250 wide from x 25, between y 80 and 250: x 300 gives (300 - 25) / 250
			// = 1, restart, which opens a confirm dialog.
			if (y > 80 && y < 250 && x > 25 && x < 775) {

				int num = (x - 25) / 250;

				if (num == 0) {
					resumeRun();
				} else if (num == 1) {
					dialogChoice = 0;
					dialogOpen = true;
				} else if (num == 2) {
					dialogChoice = 1;
					dialogOpen = true;
				}
			} else {
				handleSettingsTap(x, y);
			}

		} else if (screenState == 8) { // Results
			// Same grid as the pause screen; submit opens name entry and returns here afterwards.
			if (y > 80 && y < 250 && x > 25 && x < 775) {
				int num = (x - 25) / 250;

				if (num == 0) {
					startGame();
				} else if (num == 1) {
					returnState = screenState;
					screenState = 9;
				} else if (num == 2) {
					screenState = 14;
					overlayVisible = false;
					stopMusic();
				}
			} else {
				handleSettingsTap(x, y);
			}

		} else if (screenState == 16) { // Game
			// Pause button strip at the bottom centre.
			if (x > 250 && x < 450 && y > 400) { // Pause Button
				goBack();
			}
		} else if (screenState == 9) {

			// Top strip: back at the left, OK at the right, the privacy-policy link between them.
			if (y < 160) {
				if (x < 130) { // Back
					goBack();
				} else if (x > 670) { // OK
					if (playerName.length() == 0) {
						playerName = "Zulu Player";
					}

					levelTimer = 0;
					listScroll = 0;
					// Starts ScoreTask with mode 1; board fetches elsewhere in this class use mode
					// 0.
					ScoreTask task = new ScoreTask(this, 1, difficulty);
					task.start();
				} else { // privacy policy link
					screenState = 3;
				}
			} else {
				// Each character row shows half of its key array, 80 units per key, centred in
				// 800. Row 1 shows 10 keys from x 0, row 2 shows 9 from x 40 and row 3 shows 7
				// from x 120, starting at y 160, 240 and 320. altKeyboardPage switches to each
				// array's second half. The first row hit wins, so later rows only test while
				// keyText is empty.
				int rowWidth = 80 * (keysRow1.length / 2);
				int col = 0;
				String keyText = "";

				// Detect key input on for touch screens
				int leftX = (800 - rowWidth) / 2;
				int topY = 160;

				int pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = keysRow1.length / 2;
				}

				if (y <= topY + 80) {
					col = ((x - leftX) / 80);
					keyText = String.valueOf(keysRow1[col + pageOffset]);
				}

				rowWidth = 80 * (keysRow2.length / 2);
				leftX = (800 - rowWidth) / 2;
				topY += 80;

				pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = (keysRow2.length / 2);
				}

				if (y <= topY + 80 && x >= leftX) {
					if (keyText.length() == 0) {
						if (x < (leftX + ((keysRow2.length / 2) * 80))) { // Max X coordinate
							col = (x - leftX) / 80;
							keyText = String.valueOf(keysRow2[col + pageOffset]);
						}
					}
				}

				rowWidth = 80 * (keysRow3.length / 2);
				leftX = (800 - rowWidth) / 2;
				topY += 80;

				pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = (keysRow3.length / 2);
				}

				if (y <= topY + 80 && x >= leftX) {

					if (keyText.length() == 0) {

						// Row three ends before x 680, where the backspace button starts.
						if (x < 680) {
							col = (x - leftX) / 80;
							keyText = String.valueOf(keysRow3[col + pageOffset]);
						}
					}
				}

				// Detect Uppercase / Lowercase
				// options
				if (y <= topY + 80 && x <= 120) { // Shift

					if (keyText.length() == 0) {
						uppercase = !uppercase;
					}
				}
				if (y <= topY + 80 && x >= 680) { // Backspace
					if (keyText.length() == 0) {
						if (screenState == 9) {
							if (playerName.length() > 0) {
								playerName = textRenderer.removeTrailingSmiley(playerName);
							}
						} else {
							if (quote.length() > 0) {
								quote = textRenderer.removeTrailingSmiley(quote);
							}
						}
					}
				}

				// Detect options for the bottom row
				leftX = 0;
				topY += 80;
				if (y <= topY + 80 && keyText.length() == 0 && x < 800) {
					if (y > topY) {
						int cell = (x - leftX) / 80;

						if (cell == 0) { // :)
							smileyPanelOpen = true;
							actionPending = true;
						} else if (cell == 1) { // 123
							altKeyboardPage = !altKeyboardPage;
						} else if (cell > 4) { // Symbols
							keyText = String.valueOf(symbolKeys[cell - 5]);
						} else { // Space
							keyText = " ";
						}
					}
				}
				if (keyText.length() > 0) {
					if (!uppercase) {
						// Force to uppercase
						keyText = keyText.toUpperCase();
					}

					if (screenState == 9) {

						// Keys that would take the name beyond 16 display characters are dropped.
						if (textRenderer.countDisplayChars(playerName) < 16) {
							playerName += keyText;
						}
					} else {
						if (textRenderer.countDisplayChars(quote) < 60) {
							quote += keyText;
						}
					}
				}
			}
		}
	}

	// mode 0: pressed, mode 1: dragged

	protected void handlePointer(int x, int y, int mode) {

		keyMode = false; // uses touch controls from now on

		x = (800 * x) / 320;
		y = 480 - ((480 * y) / 240);

		// ZULU MOVEMENT
		if (!dialogOpen) {
			// Run controls take effect only while idle, so one action must finish before the next
			// begins.
			if (screenState == 16 && playerAction == actionIdle) {

				// A right-side press attacks; in stage 7 it only moves to the next stage.
				if (mode == 0 && x > 500 && (stage == -1 || stage == 7 || stage == 8) /* Right Side Tapped */ ) {
					if (stage == 7) {
						stage++;
					} else {
						playerAction = actionAttack;
						actionStartDistance = distance;
					}
				} else if (mode == 0 && x < 400
						&& (stage == -1 || stage == 1 || stage == 2 || stage == 4 || stage == 5)) {
					dragStartY = y;
				} else if (mode == 1 && x < 400
						&& (stage == -1 || stage == 1 || stage == 2 || stage == 4 || stage == 5)) {
					if (dragStartY == -100) {
						dragStartY = y;
					}

					int diff = y - dragStartY;
					// A change above +40 layout units (20 buffer pixels) ducks and one below -40
					// jumps. In stages 1 and 4 it only advances the stage.
					if (diff > 40 && (stage == -1 || stage == 1 || stage == 2)) {

						if (stage == 1) {
							stage++;
						} else {

							playerAction = actionDuck;
							actionStartDistance = distance;
							// Resetting the start means a further 40 units of drag are needed for
							// the next action.
							dragStartY = y;
						}
					} else if (diff < -40 && (stage == -1 || stage == 4 || stage == 5)) {
						if (stage == 4) {
							stage++;
						} else {
							playerAction = actionJump;
							actionStartDistance = distance;
							dragStartY = y;
						}
					}
				}
			} else if (screenState == 9) {

				// Mirrors the keyboard layout in handleTap but only records lastChar, so the key
				// under the finger lights up; handleTap types it on release. Shift and backspace
				// store '\r' and '\b', and the first two bottom cells store '\t' and '\n', the
				// codes drawKeyboardRows highlights for the smiley and page buttons.
				if (y >= 160) {

					int rowWidth = 80 * (keysRow1.length / 2);
					int col = 0;
					String keyText = "";

					// Detect key input on for touch screens
					int leftX = (800 - rowWidth) / 2;
					int topY = 160;

					int pageOffset = 0;
					if (altKeyboardPage == true) {
						pageOffset = keysRow1.length / 2;
					}

					if (y <= topY + 80) {
						col = ((x - leftX) / 80);
						keyText = String.valueOf(keysRow1[col + pageOffset]);
					}

					rowWidth = 80 * (keysRow2.length / 2);
					leftX = (800 - rowWidth) / 2;
					topY += 80;

					pageOffset = 0;
					if (altKeyboardPage == true) {
						pageOffset = (keysRow2.length / 2);
					}

					if (y <= topY + 80 && x >= leftX) {
						if (keyText.length() == 0) {
							if (x < (leftX + ((keysRow2.length / 2) * 80))) { // Max X coordinate
								col = (x - leftX) / 80;
								keyText = String.valueOf(keysRow2[col + pageOffset]);
							}
						}
					}

					rowWidth = 80 * (keysRow3.length / 2);
					leftX = (800 - rowWidth) / 2;
					topY += 80;

					pageOffset = 0;
					if (altKeyboardPage == true) {
						pageOffset = (keysRow3.length / 2);
					}

					if (y <= topY + 80 && x >= leftX) {

						if (keyText.length() == 0) {

							if (x < 680) {
								col = (x - leftX) / 80;
								keyText = String.valueOf(keysRow3[col + pageOffset]);
							}
						}
					}

					// Unlike handleTap, shift here also needs y at or below row three's top.
					if (y <= topY + 80 && x <= 120 && y >= topY) { // Shift
						if (keyText.length() == 0) {
							lastChar = '\r';
							return;
						}
					}
					if (y <= topY + 80 && x >= 680) { // Backspace
						if (keyText.length() == 0) {
							lastChar = '\b';
							return;
						}
					}

					// Detect options for the bottom row
					leftX = 0;
					topY += 80;
					if (y <= topY + 80 && keyText.length() == 0 && x < 800) {
						if (y > topY) {
							int cell = (x - leftX) / 80;

							if (cell == 0) { // Tab
								keyText = "\t";
							} else if (cell == 1) { // New line
								keyText = "\n";
							} else if (cell > 4) { // Symbols
								keyText = String.valueOf(symbolKeys[cell - 5]);
							} else { // Space
								keyText = " ";
							}
						}
					}
					if (keyText.length() > 0) {
						lastChar = keyText.charAt(0);

					} else {
						lastChar = 'K';
					}
				} else {

					lastChar = 'K';
				}
			}
		}
	}

	/**
	 * Unwinds one level per call: an open dialog first, then the smiley panel, then a move chosen
	 * by screen. On the logo or main menu with nothing open, it exits the app. It always returns
	 * true.
	 */
	public boolean goBack() {
		if ((screenState == 13 || screenState == 14) && !actionPending && !dialogOpen) {

			GameScreen.setExiting(false);
			midlet.exitApp();
		} else {
			if (dialogOpen) {
				dialogOpen = false;
			} else if (smileyPanelOpen) {
				actionPending = false;
				smileyPanelOpen = false;
			} else if (screenState == 3) {
				screenState = 9;
			} else if (screenState == 4) {
				screenState = 12;
			} else if (screenState == 9) {

				// Name entry returns to the saved screen and clears returnState; only the results
				// screen keeps the overlay.
				screenState = returnState;
				returnState = -1;
				if (screenState == 8) {
					overlayVisible = true;
				} else {
					overlayVisible = false;
				}
			} else if (screenState == 16) {
				// Pause Game
				returnState = screenState;
				screenState = 15;
				overlayVisible = true;
				focusIndex = 0;
				// Resume Game
			} else if (screenState == 15) {

				resumeRun();
			} else if (screenState == 5) {
				screenState = 14;
				actionPending = false;
				focusIndex = 0;
			} else if (screenState == 17 || screenState == 12) {
				screenState = 14;
				// reset options
				overlayVisible = false;
				focusIndex = 0;

				// Proceed
			} else if (screenState == 7) {
				showResults();
			} else if (screenState == 8) {
				screenState = 14;
				overlayVisible = false;
				focusIndex = 0;

			}
		}
		return true;
	}

	// ==============================================
	// // DEVICE SPECIFIC FEATURES
	// ==============================================

	protected void vibrate(int duration, int intensity, boolean pattern) {
		// Any exception from the vibration call is ignored, so the game carries on without it.
		try {
			DeviceControl.startVibra(duration, intensity);
		} catch (Exception ex) {

		}
	}

	/**
	 * Stops the music, or lets restoreMusic start it if the current screen plays music.
	 */
	protected void setSoundEnabled(boolean value) {

		soundOn = value;

		if (!soundOn) {
			stopMusic();
		} else {
			restoreMusic();
		}
	}

	protected void restoreMusic() {
		// Music belongs only to a run and its pause screen; anywhere else it is stopped.
		if (screenState == 16 || screenState == 15) {
			playMusic("sound0.mp3");
		} else {
			stopMusic();
		}
	}

	/**
	 * Settings icons are 100 wide from x 20 in the strip below y 380: x 21-120 sound, 121-220
	 * effects, 221-320 about (main menu only). Key input reaches this through synthetic taps from
	 * pressFire.
	 */
	void handleSettingsTap(int x, int y) {
		if (x > 20 && x <= 320 && y > 380) {
			if (x <= 120) { // Sound
				soundOn = !soundOn;
				// Flips soundOn and then passes the same new value to setSoundEnabled, which
				// starts or stops the music; the value is stored as "true" or "false" for
				// loadContent.
				setSoundEnabled(soundOn);

				new SettingsStore().putString("sound", "" + soundOn);
			} else if (x <= 220) {
				effectsOn = !effectsOn;
				new SettingsStore().putString("effects", "" + effectsOn);
			} else if (screenState == 14) {
				actionPending = true;
				screenState = 5;
			}
		}
	}

	// ==============================================
	// // MOST OF THE BUSINESS LOGIC FOR THE CURRENT GAME
	// ==============================================

	public void startGame() {
		overlayVisible = false;
		paceDivisor = 35;
		distance = 120;
		playerY = 240;
		screenState = 16;
		playerAction = actionIdle;
		energy = 0;
		lives = 3;
		nextEnemyAt = -100;
		nextDifficultyAt = 500;
		nextLifeAt = 1000;
		hurtTimer = 0;
		stage = -1;
		score = 0;
		levelTimer = 3000;
		resultShown = false;
		generateTrack();
		playMusic("sound0.mp3");
		focusIndex = 0;
	}

	/**
	 * Restarts a staged run at the slower pace 45, with the first extra life at 3000. With all
	 * true it goes back to stage 0; with false it keeps whatever stage the caller set.
	 */
	public void startStage(boolean all) {
		overlayVisible = false;
		paceDivisor = 45;
		distance = 120;
		playerY = 240;
		screenState = 16;
		playerAction = actionIdle;
		energy = 0;
		lives = 3;
		nextEnemyAt = -100;
		nextDifficultyAt = 500;
		nextLifeAt = 3000;
		hurtTimer = 0;
		if (all) {
			stage = 0;
		}
		score = 0;
		generateStageTrack();
		playMusic("sound0.mp3");
	}

	/**
	 * Leaves the pause screen without changing any run state.
	 */
	public void resumeRun() {

		screenState = 16;
		overlayVisible = false;
		focusIndex = 0;
	}

	public void clearTrack() {
		for (int i = 0; i < trackTiles.length; i++) {
			trackTiles[i] = 0;
		}
	}

	/**
	 * Fills every spacing-th tile (5 easy, 4 normal, 3 hard) from tile 15 to 489 with a random
	 * 1-3. Tile 1 must be ducked under, tile 2 jumped, and tile 3 spawns an enemy as it comes into
	 * view. The first 15 tiles (1800 units, 30 shown) and the last 10 stay empty.
	 */
	public void generateTrack() {
		clearTrack();

		Random random = new Random();

		// Normal objects
		int spacing = 5;
		if (difficulty == difficultyNormal) {
			spacing = 4;
		} else if (difficulty == difficultyHard) {
			spacing = 3;
		}

		for (int i = 15; i < trackTiles.length - 10; i += spacing) {
			// nextInt(100) % 3 gives 1 for 34 of the 100 values and 2 or 3 for 33 each.
			trackTiles[i] = 1 + (random.nextInt(100) % 3);
		}
	}

	/**
	 * Puts one tile type on every sixth tile from tile 6: pits in stages 3-4, enemy spawns in 6-7,
	 * nothing in 9 and overhead bamboo otherwise. Stages 6 and 7 also place an enemy 600 units
	 * ahead.
	 */
	public void generateStageTrack() {
		clearTrack();

		int spacing = 6;

		int type = 1;
		if (stage == 3 || stage == 4) {
			type = 2;
		} else if (stage == 6 || stage == 7) {
			type = 3;
		} else if (stage == 9) {
			type = 0;
		}

		for (int i = 6; i < trackTiles.length; i += spacing) {
			trackTiles[i] = type;
		}

		if (stage == 6 || stage == 7) {
			nextEnemyAt = distance + 600;
			enemyType = enemyFirst;

		}
		spawnStep = 3;
	}

	/**
	 * Tests the tile near the player's front and the one near its back, applies enemy contact,
	 * then ends the run or the stage when lives reach zero.
	 */
	void updateCollisions() {
		boolean stateChanged = false;

		// Fetch Nearby Track Tiles

		int[] checks = new int[2];
		// At distance 1000 these probes are tiles 1090 / 120 = 9 and 1030 / 120 = 8.
		checks[0] = (int) ((distance + 90) / 120) % trackTiles.length;
		checks[1] = (int) ((distance + 30) / 120) % trackTiles.length;

		int a = 0;
		// No tile can hit during the grace period or a boost, and the break allows at most one hit
		// per frame.
		while (a < checks.length && hurtTimer <= 0 && playerAction != actionBoost) {

			// Overhead bamboo needs a duck and a pit needs a jump; enemy-spawn tiles never hurt.
			if (trackTiles[checks[a]] == 1 && playerAction != actionDuck) {
				lives--;
				hurtTimer = 480;
				energy -= 2000;
				stateChanged = true;

				break;
			} else if (trackTiles[checks[a]] == 2 && playerAction != actionJump) {
				lives--;
				hurtTimer = 480;
				energy -= 2000;
				stateChanged = true;

				break;
			} else {
				a++;
			}
		}

		// =====ENEMY========\\

		// check if enemy reached the player
		if (nextEnemyAt >= distance && nextEnemyAt - distance < 100) {

			int anim = (int) (distance - actionStartDistance);

			// A boost, or the first 200 of an attack's 270 units, defeats the enemy and scores
			// 100.
			if (playerAction == actionBoost || (playerAction == actionAttack && anim < 200)) {
				enemyType = noneState;
				score += 100;

			} else {
				// Damage needs the grace period to be over and the enemy not yet defeated.
				if (hurtTimer <= 0 && enemyType != noneState) {
					lives--;
					hurtTimer = 480;
					energy -= 4000;
					stateChanged = true;
				}
			}
		}

		if (energy < 0) {
			energy = 0;
		}

		if (lives <= 0) {
			if (stage != -1) {

				// In a staged run, running out of lives steps the stage back by one and restarts
				// with full lives.
				stage--;
				startStage(false);
				return;
			} else {
				// Ending an endless run opens the failed screen, hides the player and keeps the
				// death distance for display.
				screenState = 7;
				stateTimer = 0;
				playerAction = noneState;
				overlayVisible = true;

				Random random = new Random();
				quote = new QuoteList().quotes[random.nextInt(100) % new QuoteList().quotes.length];

				deathDistance = distance;
				if (effectsOn) {
					vibrate(500, 1000, true);
				}

				// record info
				if (score > bestScores[difficulty]) {
					bestScores[difficulty] = score;
					new SettingsStore().putLong("highestScore" + difficulty, bestScores[difficulty]);
					new SettingsStore().putLong("post" + difficulty, 0);
				}

				// Best distances are stored in displayed units, 60 world units each.
				int actual = (int) (deathDistance / 60);
				if (actual > bestDistances[difficulty]) {
					bestDistances[difficulty] = actual;
					new SettingsStore().putLong("longestDistance" + difficulty, bestDistances[difficulty]);
				}

				lastScore = score;
			}
		} else {
			// vibrate if collision happened
			if (stateChanged) {
				if (effectsOn) {
					vibrate(500, 500, false);
				}
			}
		}
	}

	/**
	 * Switches to the results menu and stops the music.
	 */
	void showResults() {
		try {
			screenState = 8;
			stopMusic();
			resultShown = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized so the game thread and event threads see the same flag.
	 */
	public static synchronized void setExiting(boolean value) {
		running = value;
	}

	public static synchronized boolean isRunning() {
		return running;
	}

	public static synchronized void setPaused(boolean value) {
		paused = value;
	}

	public static synchronized boolean isPaused() {
		return paused;
	}

	// ==============================================
	// // PRESENTATION LAYER -- Rendering of the Image and Buffer
	// ==============================================

	public void paint(Graphics screen) {
		try {
			Graphics g = buffer.getGraphics();
			// check for landscape mode
			if (screen.getClipHeight() > screen.getClipWidth()) {
				// for portrait use rotated image

				screenSprite.setTransform(Sprite.TRANS_ROT90);
				screenSprite.setPosition(0, 0);
				rotated = true;
			} else if (screen.getClipHeight() != screen.getClipWidth()) {
				screenSprite.setTransform(Sprite.TRANS_NONE);
				screenSprite.setPosition(0, 0);
				rotated = false;
			}

			// A dialog replaces whatever screen is active.
			if (dialogOpen) {
				drawBackground(g);

				String msg = "";

				if (dialogChoice == 0) {
					msg = "Are you sure you want to restart?";
				} else if (dialogChoice == 1) {
					msg = "Are you sure you want to quit to menu?";
				}
				textRenderer.drawDialog(g, msg, 0, 1, (byte) 1);
			} else if (screenState == 13) {
				drawTitle(g);
			} else if (screenState == 14) {

				drawBackground(g);
				drawMainMenu(g);

			} else if (screenState == 12) { // draw difficulty menu
				drawBackground(g);
				drawDifficultyMenu(g);

			} else if (screenState == 3) { // privacy policy
				drawBackground(g);

				int indy = textRenderer.drawWrappedText(g, largeFont, "PRIVACY POLICY", 0, 10, 800, 1);
				indy = textRenderer.drawWrappedText(g, captionFont,
						"We at Example Games are commited to protecting your privacy. ", 40, indy, 720, 0);
				indy = textRenderer.drawWrappedText(g, mediumFont,
						"We use/display your username for the purposes of rankings in the leaderboards only.", 40, indy,
						720, 0);
				textRenderer.drawWrappedText(g, captionFont,
						"All data that we collect is stored on one or more secure database servers that cannot be accessed"
								+ " from outside our corporate network.",
						40, indy, 720, 0);

			} else if (screenState == 9) { // name entry keyboard
				drawBackground(g);

				g.setColor(255, 255, 0);
				int linkAlign = 0;

				// Key focus 37 draws a box behind the privacy link.
				if (selectedKey == 37) {
					drawBox(g, 200, 5, 400, 35, true);
					linkAlign = 3;
				}
				textRenderer.drawWrappedText(g, captionFont, "Read Privacy Policy", 0, 5, 800, linkAlign);
				textRenderer.drawWrappedText(g, mediumFont, "EDIT HIGHSCORE NAME", 0, 40, 800, 1);

				textRenderer.drawWrappedText(g, smallFont, playerName, 0, 90, 800, 0);

				g.setColor(255, 255, 255); // reset color

				// The cursor box shows while animFrame is above 20, at TextRenderer.textX as it
				// stands after the name was drawn.
				if (animFrame > 20) {
					drawBox(g, TextRenderer.textX, 90, 30, 30, true);
				}

				int top = 100;

				drawKeyboardRows(g, top + 60);

				// With the panel open the film overlay hides the arrows; the panel itself is drawn
				// at the end of paint.
				if (smileyPanelOpen) {
					filmSprite.draw(g);
				} else {

					// draw cursor
					if (selectedKey == 38) {
						g.setColor(255, 255, 0);
						drawBox(g, 20, 20, 70, 70, true);
					}
					pauseSprite.setFrame(1);
					// The back and OK arrows bob outwards by up to 19 units as animFrame climbs.
					pauseSprite.setPosition(40 - (animFrame / 4), 30);
					pauseSprite.draw(g);

					if (selectedKey == 36) {
						g.setColor(255, 255, 0);
						drawBox(g, 720, 20, 70, 70, true);
					}
					pauseSprite.setFrame(2);
					pauseSprite.setPosition(730 + animFrame / 4, 30);
					pauseSprite.draw(g);
				}
			} else if (screenState == 17) {
				drawBackground(g);
				drawLeaderboard(g);

				// The back arrow is drawn only on touch screens, where tapping it is possible.
				if (hasPointerEvents()) {
					pauseSprite.setFrame(1);
					pauseSprite.setPosition(40 - (animFrame / 4), 430);
					pauseSprite.draw(g);
				}
			} else if (screenState == 5) { // about
				drawCredits(g);
			} else if (screenState == 4) { // instructions

				// draw instructions
				g.setColor(255, 255, 255);
				drawBox(g, 0, 0, 800, 480, true);
				filmSprite.draw(g);
				int indy = textRenderer.drawWrappedText(g, largeFont, "HOW TO PLAY", 0, 10, 800, 0);

				String[] diffs = { "EASY", "NORMAL", "HARD" };
				textRenderer.drawAlignedWrappedText(g, largeFont, diffs[difficulty], 0, 10, 800, (byte) 2, 1);

				indy += 15;

				if (hasPointerEvents()) {
					// draw instructions
					textRenderer.drawAlignedWrappedText(g, captionFont,
							"-Slide up on left side of screen to jump over bamboo pits", 30, indy, 600, (byte) 0, 1);
					textRenderer.drawAlignedWrappedText(g, captionFont,
							"-Slide down on left side of screen to slide under overhead bamboo traps", 30, indy + 130, 600,
							(byte) 0, 1);
					textRenderer.drawAlignedWrappedText(g, captionFont,
							"-Tap right side of screen to attack zulu enemies", 30, indy + 260, 600, (byte) 0, 1);

				} else {
					// draw instructions
					textRenderer.drawAlignedWrappedText(g, captionFont, "-Press UP to jump over bamboo pits", 30,
							indy, 600, (byte) 0, 1);
					textRenderer.drawAlignedWrappedText(g, captionFont, "-Press DOWN to slide under overhead bamboo traps",
							30, indy + 130, 600, (byte) 0, 1);
					textRenderer.drawAlignedWrappedText(g, captionFont, "-Press FIRE to attack zulu enemies", 30, indy + 260,
							600, (byte) 0, 1);
				}

				// Example ground, bamboo and enemy pictures drawn beside each line of
				// instructions.
				groundSprite.setFrame(2);
				groundSprite.setPosition(650, indy);
				groundSprite.draw(g);

				bambooSprite.setFrame(0);
				bambooSprite.setPosition(650, indy - 130);
				bambooSprite.draw(g);

				bambooSprite.setFrame(1);
				bambooSprite.setPosition(650, indy + 40);
				bambooSprite.draw(g);

				enemySprite.setFrame(1);
				enemySprite.setPosition(620, indy + 260);
				enemySprite.draw(g);

				// The prompt is hidden for animFrame 70-79, a short blink in each 80-step cycle.
				if (animFrame < 70) {
					textRenderer.drawWrappedText(g, mediumFont, "Click to proceed", 0, 430, 800, 0);
				}
			} else if (screenState == 16 || screenState == 7 || screenState == 15 || screenState == 8) { // in-game screens
				drawBackground(g);

				if (screenState == 16) {
					pauseSprite.setFrame(0);
					pauseSprite.setPosition(375, 410);
					pauseSprite.draw(g);

				} else if (screenState == 15) {

					drawSmallMenu(g, new String[] { "RESUME", "RESTART", "MAIN MENU" }, 120);
					drawSettingsIcons(g);

				} else if (screenState == 7) {
					// draw quote
					int indy = 100;
					// Over 2000 ms the title slides in from x 800 to 0 (800 - 2000 * 10 / 25 = 0),
					// the enemy moves from -60 to 340, and the quote rises 500 units into place.
					indy = textRenderer.drawWrappedText(g, largeFont, "YOU FAILED!!!", 800 - ((stateTimer * 10) / 25),
							indy, 800, 0);
					enemySprite.setFrame(4);
					enemySprite.setPosition(stateTimer / 5 - 60, indy - 90);
					indy += 40;
					enemySprite.draw(g);

					textRenderer.drawWrappedText(g, mediumFont, quote, 0, indy + ((2000 - stateTimer) / 4), 800, 1);

					if (stateTimer >= 2000) {
						indy = textRenderer.drawWrappedText(g, mediumFont, "Loading", 0, 400, 800, 1);

						String dots = ".";
						// One dot plus one per ten animFrame steps, so 1 to 8 dots.
						for (int i = 0; i < animFrame / 10; i++) {
							dots += ".";
						}

						textRenderer.drawWrappedText(g, mediumFont, dots, 0, indy, 800, 1);
					}

				} else if (screenState == 8) {

					drawSmallMenu(g, new String[] { "PLAY AGAIN", "SUBMIT SCORE", "MAIN MENU" }, 120);
					drawSettingsIcons(g);

				}

				if (screenState == 8 || screenState == 15) {

					int indy = 250;

					String[] diffs = { "EASY", "NORMAL", "HARD" };
					indy = textRenderer.drawWrappedText(g, smallFont, diffs[difficulty], 0, indy, 800, 1);

					indy = textRenderer.drawWrappedText(g, captionFont, "HIGHEST SCORE", 0, indy, 800, 1);
					String disp = textRenderer.overwriteTail("0000000000", bestScores[difficulty]);
					indy = textRenderer.drawWrappedText(g, captionFont, disp, 0, indy, 800, 0);

					indy += 5;

					indy = textRenderer.drawWrappedText(g, captionFont, "LONGEST RUN", 0, indy, 800, 1);
					disp = textRenderer.overwriteTail("000000", bestDistances[difficulty]);
					textRenderer.drawWrappedText(g, captionFont, disp, 0, indy, 800, 0);

				}
			}

			if (smileyPanelOpen) {
				drawSmileyPanel(g);
			}

			// The buffer is handed to the sprite again each frame before painting it.
			screenSprite.setImage(buffer, buffer.getWidth(), buffer.getHeight());
			screenSprite.paint(screen);

		} catch (Exception e) {

			System.out.println("Paint:" + e.getMessage());
		}
	}

	/**
	 * Stacks items 80 apart. The first item pulses under touch and the focused item pulses under
	 * keys, shown small below animFrame 25, medium below 50 and large otherwise.
	 */
	protected void drawMenu(Graphics g, String[] items, int leftX, int topY, int areaWidth) {

		// Centres each line of text inside its 80-high band.
		int myOffset = (80 - textRenderer.getLineHeight(largeFont)) / 2;

		for (int i = 0; i < items.length; i++) {

			// pulse the selected item
			Font font = largeFont;
			if (animFrame < 25 && (i == 0 && hasPointerEvents() && !keyMode || keyMode && i == focusIndex)) {
				font = smallFont;
			} else if (animFrame < 50
					&& (i == 0 && hasPointerEvents() && !keyMode || keyMode && i == focusIndex)) {
				font = mediumFont;
			}

			int color = 0;
			if (i == 1) {
				color = 1;
			} else if (i == 3) {
				color = 3;
			}
			textRenderer.drawWrappedText(g, font, items[i], leftX, topY + myOffset, areaWidth, color);

			topY += 80;
		}
	}

	/**
	 * Lays three items across in cells 260 wide from x 10, with the same pulse for the first or
	 * focused item.
	 */
	protected void drawSmallMenu(Graphics g, String[] items, int topY) {

		int leftX = 10; // padding from left

		for (int i = 0; i < items.length; i++) {
			Font font = mediumFont;
			if (animFrame < 40 && (i == 0 && hasPointerEvents() && !keyMode || keyMode && i == focusIndex)) {
				font = smallFont;
			}

			int color = 0;
			if (i == 1) {
				color = 1;
			} else if (i == 2) {
				color = 3;
			}

			textRenderer.drawAlignedWrappedText(g, font, items[i], leftX, topY, 260, (byte) 1, color);

			leftX += 260;

		}
	}

	/**
	 * Each drawWrappedText call returns the y below its text, so lines stack down with 5 units
	 * between groups.
	 */
	void drawCredits(Graphics g) {
		drawBackground(g);

		int indy = 10;

		// display credits

		indy = textRenderer.drawWrappedText(g, smallFont, "BLUEBELL IS:", 0, indy, 800, 0);
		indy += 5;

		indy = textRenderer.drawWrappedText(g, smallFont, "Producer", 0, indy, 800, 1);
		indy = textRenderer.drawWrappedText(g, smallFont, "Jamie Smith", 0, indy, 800, 0);
		indy += 5;

		indy = textRenderer.drawWrappedText(g, smallFont, "Programmer", 0, indy, 800, 1);
		indy = textRenderer.drawWrappedText(g, smallFont, "Taylor Jones", 0, indy, 800, 0);
		indy += 5;

		indy = textRenderer.drawWrappedText(g, smallFont, "Sound", 0, indy, 800, 1);
		indy = textRenderer.drawWrappedText(g, smallFont, "Morgan Lee", 0, indy, 800, 0);
		indy += 5;

		indy = textRenderer.drawWrappedText(g, smallFont, "Extra Artist", 0, indy, 800, 1);
		indy = textRenderer.drawWrappedText(g, smallFont, "Avery Brown", 0, indy, 800, 0);

		indy = textRenderer.drawWrappedText(g, smallFont, "Quinn Davis", 0, indy, 800, 0);
		indy += 5;

		// Game Version
		textRenderer.drawWrappedText(g, smallFont, "STICK ZULU Version 1.0.5", 0, indy, 800, 0);
	}

	/**
	 * Draws every smiley on the same 6-column grid of 100x60 cells from (100, 30) that handleTap
	 * uses, boxing the focused cell in key mode.
	 */
	private void drawSmileyPanel(Graphics g) {
		int baseX = 100;
		int baseY = 30;
		for (int i = 0; i < TextRenderer.smileyCodes.length; i++) {
			if (i == focusIndex && keyMode) {
				drawBox(g, baseX + (i % 6 * 100 - 34), baseY + (i / 6 * 60 - 14), 100, 60, true);
			}

			textRenderer.smileySprite.setPosition(baseX + (i % 6 * 100) + 9, baseY + (i / 6 * 60) + 5);
			textRenderer.smileySprite.setFrame(i);
			textRenderer.smileySprite.draw(g);
		}
	}

	private void drawTitle(Graphics g) {

		// draw title screen

		logoSprite.setPosition(160, 40);
		logoSprite.draw(g);
	}

	/**
	 * The menu starts at y 150 with 80 per item, the geometry handleTap expects.
	 */
	private void drawMainMenu(Graphics g) {

		// draw main menu
		titleSprite.setPosition(0, 0);
		titleSprite.draw(g);

		drawMenu(g, new String[] { "START", "LEADERBOARDS", "EXIT" }, 300, 150, 500);
		drawSettingsIcons(g);
	}

	private void drawDifficultyMenu(Graphics g) {

		// draw difficulty menu
		titleSprite.setPosition(0, 0);
		titleSprite.draw(g);

		drawMenu(g, new String[] { "EASY", "NORMAL", "HARD", "BACK" }, 300, 150, 500);
		drawSettingsIcons(g);
	}

	// ==============================================
	// // LOCAL INGAME DRAW CALLS
	// ==============================================

	private void drawEnemy(Graphics g) {

		if (nextEnemyAt == -100) {
			return;
		}

		int anim = (int) (nextEnemyAt % 64) / 8;
		if (enemyType == noneState) {
			enemySprite.setFrame(5);
		} else {
			if (anim <= 3) {
				enemySprite.setFrame(anim + enemyType);
			} else {
				enemySprite.setFrame((7 - anim) + enemyType);
			}
		}

		// Its x is relative to the player's distance, so the enemy scrolls with the ground.
		enemySprite.moveTo(nextEnemyAt - distance, 240.0F);
		enemySprite.draw(g);
	}

	/**
	 * Also finishes actions: after 270 units a jump, duck or attack returns to idle here, so an
	 * action only ends while this is being drawn.
	 */
	private void drawZulu(Graphics g) {
		if (playerAction == noneState || screenState == 4) {
			return;
		}
		// Running frames step every 30 units over 240, using the same back-and-forth mapping as
		// the enemy.
		int anim = (int) (distance % 240) / 30;

		if (playerAction == actionIdle || playerAction == actionBoost) {
			if (anim <= 3) {
				zuluSprite.setFrame(anim + playerAction);
			} else {
				zuluSprite.setFrame((7 - anim) + playerAction);
			}
		} else if (playerAction == actionJump) {

			int progress = (int) (distance - actionStartDistance);
			if (progress > 270) {
				progress = 270;
			}

			// During a jump, y falls from 180 towards 136 over the first 90 units and holds at 120
			// until 180. It then climbs back to 210 by 270 and is reset to 240.
			if (progress < 90) {
				playerY = 240 - 60;
				playerY -= progress / 2;
			} else if (progress < 180) {
				playerY = 120;
			} else {
				playerY = 120;
				playerY += progress - 180;
			}

			if (anim <= 3) {

				// anim 0 becomes 1 during a jump, so the first frame of the jump's block is not
				// shown on that step.
				if (anim == 0) {
					anim++;
				}
				zuluSprite.setFrame(anim + playerAction);
			} else {
				zuluSprite.setFrame((7 - anim) + playerAction);
			}

			if (progress >= 270) {
				playerAction = actionIdle;
				playerY = 240;
				dragStartY = -100;
			}
		} else {

			int progress = (int) (distance - actionStartDistance);

			if (progress > 270) {
				progress = 270;
			}

			// Duck and attack frames go 0, 1, 2 over the first 135 units and back 3, 2, 1 by 270,
			// at 67 units per frame.
			if (progress > 135) {
				int step = 3 - ((progress - 135) / 67);
				zuluSprite.setFrame(playerAction + step);
			} else {
				int step = progress / 67;
				zuluSprite.setFrame(playerAction + step);
			}

			if (progress >= 270) {
				playerAction = actionIdle;
				dragStartY = -100;
			}
		}

		zuluSprite.setPosition(10, playerY);

		// blink while hurt
		if (hurtTimer <= 0 || hurtTimer % 2 != 0) {
			zuluSprite.draw(g);
		}

	}

	/**
	 * Draws the scene and the HUD, and also spawns enemies and moves staged runs on to their next
	 * stage, so these happen only while it is drawing.
	 */
	public void drawBackground(Graphics g) {
		// draw background layer

		skySprite.setPosition(0, 0);
		skySprite.draw(g);

		// The cloud moves at a tenth of the ground speed, from x 800 to about -189 before
		// wrapping.
		int x = (int) (800 - ((distance % 9890) / 10));
		cloudSprite.setPosition(x, 120);
		cloudSprite.draw(g);

		// Grass tiles come in pairs 426 apart, and each pair carries a scenery pattern picked by
		// which (0-8); nine pairs of 852 make the 7668-unit repeat. Pieces outside -430 to 860 are
		// not drawn.
		int moved = 0 - (int) (distance % 7668);
		int which = 0;

		while (moved < 800) {
			grassSprite.setPosition(moved, 280);

			if (which == 1) {
				treeSprite.setPosition(moved, 148);

				if (moved > -430 && moved < 860) {
					treeSprite.draw(g);
				}
			} else if (which == 2) {
				hutSprite.setPosition(moved, 160);

				if (moved > -430 && moved < 860) {
					hutSprite.draw(g);
				}
			} else if (which == 3) {
				treeSprite.setPosition(moved, 148);

				if (moved > -430 && moved < 860) {
					treeSprite.draw(g);
				}
				hutSprite.setPosition(moved + 185, 160);

				if (moved + 185 > -430 && moved + 185 < 860) {
					hutSprite.draw(g);
				}
			} else if (which == 4) {
				treeSprite.setPosition(moved, 148);

				if (moved > -430 && moved < 860) {
					treeSprite.draw(g);
				}
				treeSprite.setPosition(moved + 185, 160);

				if (moved + 185 > -430 && moved + 185 < 860) {
					treeSprite.draw(g);
				}
			} else if (which == 5) {
				treeSprite.setPosition(moved, 148);

				if (moved > -430 && moved < 860) {
					treeSprite.draw(g);
				}
				treeSprite.setPosition(moved + 185, 148);

				if (moved + 185 > -430 && moved + 185 < 860) {
					treeSprite.draw(g);
				}
			} else if (which == 6) {
				hutSprite.setPosition(moved, 160);

				if (moved > -430 && moved < 860) {
					hutSprite.draw(g);
				}
				treeSprite.setPosition(moved + 240, 148);

				if (moved + 240 > -430 && moved + 240 < 860) {
					treeSprite.draw(g);
				}
			} else if (which == 7) {
				hutSprite.setPosition(moved, 160);

				if (moved > -430 && moved < 860) {
					hutSprite.draw(g);
				}
				hutSprite.setPosition(moved + 240, 148);

				if (moved + 240 > -430 && moved + 240 < 860) {
					hutSprite.draw(g);
				}
			} else if (which == 8) {
				hutSprite.setPosition(moved + 170, 160);

				if (moved + 170 > -430 && moved + 170 < 860) {
					hutSprite.draw(g);
				}

				treeSprite.setPosition(moved, 148);

				if (moved > -430 && moved < 860) {
					treeSprite.draw(g);
				}
				treeSprite.setPosition(moved + 170, 148);

				if (moved + 170 > -430 && moved + 170 < 860) {
					treeSprite.draw(g);
				}
			}

			if (moved > -430 && moved < 860) {
				grassSprite.draw(g);
			}
			moved += 426;

			grassSprite.setPosition(moved, 280);

			if (moved > -430 && moved < 860) {
				grassSprite.draw(g);
			}
			moved += 426;
			which = (which + 1) % 9;
		}

		// draw ground tiles
		int index = (int) ((distance - 10) / 120) % trackTiles.length;

		moved = (int) (0 - (distance - 10) % 120);

		while (moved < 800) {
			int groundFrame = trackTiles[index];
			if (index < trackTiles.length) {
				// Only pits get their own ground frame; other tiles draw plain ground.
				if (trackTiles[index] != 2) {
					groundFrame = 0;
				}
				groundSprite.setFrame(groundFrame);
			} else {
				// draw straight ground
				groundSprite.setFrame(0);
			}

			groundSprite.setPosition(moved, 360);
			groundSprite.draw(g);

			// Overhead bamboo is drawn high at y 120 and the pit's bamboo low at y 210.
			if (trackTiles[index] == 1) {
				bambooSprite.setFrame(1);
				bambooSprite.setPosition(moved, 120);
				bambooSprite.draw(g);
			} else if (trackTiles[index] == 2) {
				bambooSprite.setFrame(0);
				bambooSprite.setPosition(moved, 210);
				bambooSprite.draw(g);
			}

			moved += 120;
			index++;
			index = index % trackTiles.length;

		}

		if (index < trackTiles.length) {

			// After the loop, index is the first tile past the right edge; if it is a spawn tile
			// and no enemy is out, one is placed 360 units beyond that edge.
			if (nextEnemyAt == -100) {
				if (trackTiles[index] == 3) {
					nextEnemyAt = distance + moved + 360;
					enemyType = enemyFirst;
				}
			}
		}

		// level for levelling up
		if (levelTimer > 0 && screenState == 16) {
			// Level is 1 plus the ramps passed, so nextDifficultyAt 1500 shows level 3.
			int level = 1;
			int increase = nextDifficultyAt - 500;
			if (increase > 0) {
				level += increase / 500;
			}
			textRenderer.drawAlignedWrappedText(g, largeFont, "Level " + textRenderer.overwriteTail("00", level), 0, 85,
					800, (byte) 1, 0);
		}

		// draw overlay if necessary
		if ((overlayVisible || actionPending) && !dialogOpen) {
			filmSprite.draw(g);
		}

		// The player, enemy and HUD are drawn only on run-related screens.
		if (screenState != 14 && screenState != 17 && screenState != 9 && screenState != 5 && screenState != 12
				&& screenState != 4 && screenState != 3) {

			drawZulu(g);

			if (screenState == 16 || screenState == 15) {
				drawEnemy(g);
			}

			if (screenState == 16) {
				String[] diffs = { "EASY", "NORMAL", "HARD" };
				textRenderer.drawWrappedText(g, captionFont, diffs[difficulty], 0, 10, 800, 1);
			}

			String text = "   SCORE";
			int indy = 10;
			textRenderer.drawAlignedWrappedText(g, captionFont, text, 5, indy, 790, (byte) 0, 0);

			text = "DISTANCE";
			indy = textRenderer.drawAlignedWrappedText(g, captionFont, text, 5, indy, 790, (byte) 2, 0);

			String disp = textRenderer.overwriteTail("0000000000", score);
			textRenderer.drawAlignedWrappedText(g, captionFont, disp, 5, indy, 790, (byte) 0, 1);

			// The shown distance freezes at the death distance on the failed and results screens.
			int actual = (int) (distance / 60);
			if (screenState == 7 || screenState == 8) {
				actual = (int) (deathDistance / 60);
			}

			disp = textRenderer.overwriteTail("000000", actual);
			textRenderer.drawAlignedWrappedText(g, captionFont, "  " + disp, 5, indy, 790, (byte) 2, 1);

			// draw power
			if (!dialogOpen) {

				g.setColor(255, 255, 225);
				if (playerAction == actionBoost) {
					g.setColor(255, 255, 0);
				}
				drawBox(g, 580, 440, 200, 30, false);

				// The bar is 200 wide for 12000 energy, so 6000 fills 100.
				int realWidth = (200 * energy) / 12000;
				if (realWidth > 0) {

					drawBox(g, 580, 440, realWidth, 30, true);
				}
			}

			if (stage != -1) {
				// Staged runs move to the next stage after 50 displayed units below stage 9, and
				// after 100 above it.
				if ((actual > 100 && stage > 9) || (actual > 50 && stage < 9)) {
					stage++;
					startStage(false);
				}
			}

			// draw lives
			int heartX = 728;
			// Hearts are drawn right to left from x 728, 52 apart, one per life.
			int leftY = 387;
			for (int i = 0; i < lives; i++) {
				heartSprite.setPosition(heartX, leftY);
				heartSprite.draw(g);
				heartX -= 52;
			}

			if (dialogOpen || actionPending) {
				filmSprite.draw(g);
			}
		}
	}

	/**
	 * focusIndex 4, 5 and 6 box the sound, effects and about icons; about is drawn only on the
	 * main menu.
	 */
	void drawSettingsIcons(Graphics g) {

		int leftX = 20;
		int topY = 390;
		// offset from focusIndex
		int w = focusIndex - 4;
		g.setColor(1);
		if (w == 0) {
			drawBox(g, leftX, topY, 100, 80, true);
		}
		iconSprite.setPosition(leftX, topY);
		iconSprite.setFrame(1);

		if (soundOn == false) {
			iconSprite.setFrame(3);
		}
		iconSprite.draw(g);

		leftX += 100;
		if (w == 1) {
			drawBox(g, leftX, topY, 100, 80, true);
		}

		iconSprite.setPosition(leftX, topY);
		iconSprite.setFrame(0);

		if (effectsOn == false) {
			iconSprite.setFrame(2);
		}
		iconSprite.draw(g);
		leftX += 100;

		iconSprite.setPosition(leftX, topY);
		iconSprite.setFrame(4);

		if (screenState == 14) {
			if (w == 2) {
				drawBox(g, leftX, topY, 110, 80, true);
			}

			iconSprite.draw(g);
			textRenderer.drawAlignedWrappedText(g, captionFont, "about", leftX, topY, 100, (byte) 0, 1);
		}
	}

	/**
	 * Scales layout units to the buffer: (580, 440, 200, 30) becomes (232, 220, 80, 15) on
	 * 320x240.
	 */
	void drawBox(Graphics g, int left, int top, int width, int height, boolean fill) {
		if (fill) {
			g.fillRect(left * screenWidth / 800, top * screenHeight / 480, width * screenWidth / 800, height * screenHeight
					/ 480);
		} else {
			g.drawRect(left * screenWidth / 800, top * screenHeight / 480, width * screenWidth / 800, height * screenHeight
					/ 480);
		}
	}

	/**
	 * Uses the same row geometry as handleTap. Keys light up when they match lastChar under touch,
	 * or the selectedKey index under keys, with rows two and three offset by 10 and 20.
	 */
	void drawKeyboardRows(Graphics g, int topY) {
		int rowWidth = 80 * (keysRow1.length / 2);
		int leftX = (800 - rowWidth) / 2;
		int row = topY;

		int hcorr = 25;
		int wcorr = 28;
		String keyText = "";

		int pageOffset = 0;
		if (altKeyboardPage == true) {
			pageOffset = keysRow1.length / 2;
		}

		for (int i = 0; i < keysRow1.length / 2; i++) {

			keyText = "" + keysRow1[i + pageOffset];

			buttonSprite3.setFrame(0);

			if ((lastChar == keysRow1[i + pageOffset] && !keyMode) || (selectedKey == i && keyMode)) { // check for active key
				if (smileyPanelOpen == false) {
					buttonSprite3.setFrame(1);
				}
			}

			if (!uppercase) {

				keyText = keyText.toUpperCase();
			}

			buttonSprite3.setPosition(leftX + i * 80, row);
			buttonSprite3.draw(g);

			textRenderer.drawText(g, smallFont, keyText, leftX + i * 80 + wcorr, row + hcorr);
		}

		rowWidth = 80 * (keysRow2.length / 2);
		leftX = (800 - rowWidth) / 2;
		row += 80;

		pageOffset = 0;
		int rowKey = selectedKey - 10;
		if (altKeyboardPage == true) {
			pageOffset = keysRow2.length / 2;
		}

		for (int i = 0; i < keysRow2.length / 2; i++) {

			keyText = "" + keysRow2[i + pageOffset];

			buttonSprite3.setFrame(0);

			if ((lastChar == keysRow2[i + pageOffset] && !keyMode) || (rowKey == i && keyMode)) { // check for active key
				if (smileyPanelOpen == false) {
					buttonSprite3.setFrame(1);
				}
			}

			if (!uppercase) {
				keyText = keyText.toUpperCase();
			}

			buttonSprite3.setPosition(leftX + i * 80, row);
			buttonSprite3.draw(g);

			textRenderer.drawText(g, smallFont, keyText, leftX + i * 80 + wcorr, row + hcorr);
		}

		rowWidth = 80 * (keysRow3.length / 2);
		leftX = (800 - rowWidth) / 2;
		row += 80;
		pageOffset = 0;
		rowKey = selectedKey - 20;
		if (altKeyboardPage == true) {
			pageOffset = keysRow3.length / 2;
		}
		for (int i = 0; i < keysRow3.length / 2; i++) {

			keyText = "" + keysRow3[i + pageOffset];

			buttonSprite3.setFrame(0);

			if ((lastChar == keysRow3[i + pageOffset] && !keyMode) || (rowKey == i && keyMode)) { // check for active key
				if (smileyPanelOpen == false) {
					buttonSprite3.setFrame(1);
				}
			}

			if (!uppercase) {
				keyText = keyText.toUpperCase();
			}

			buttonSprite3.setPosition(leftX + i * 80, row);
			buttonSprite3.draw(g);

			textRenderer.drawText(g, smallFont, keyText, leftX + i * 80 + wcorr, row + hcorr);
		}
		buttonSprite2.setFrame(0);
		// Shift sits at x 0 and lights for '\r' or focus 19; backspace sits at x 680 and lights
		// for '\b' or focus 27.
		if (lastChar == '\r' && !keyMode || keyMode && selectedKey == 19) {
			if (smileyPanelOpen == false) {
				buttonSprite2.setFrame(1);
			}
		}

		buttonSprite2.setPosition(0, row);
		buttonSprite2.draw(g);

		textRenderer.drawArrow(g, 0, 48, row + hcorr);

		buttonSprite2.setFrame(0);
		if (lastChar == '\b' && !keyMode || keyMode && selectedKey == 27) {
			if (smileyPanelOpen == false) {
				buttonSprite2.setFrame(1);
			}
		}

		buttonSprite2.setPosition(680, row);
		buttonSprite2.draw(g);

		textRenderer.drawArrow(g, 1, 728, row + hcorr);

		int col = 0;
		row += 80;

		buttonSprite3.setFrame(0);
		// Bottom row: smiley ('\t' or 28), page switch ('\n' or 29), the 240-wide space bar (' '
		// or 30), then symbols from x 400 for focus 31-35.
		if (lastChar == '\t' && !keyMode || keyMode && selectedKey == 28) {
			if (smileyPanelOpen == false) {
				buttonSprite3.setFrame(1);
			}
		}

		buttonSprite3.setPosition(col, row);
		buttonSprite3.draw(g);
		textRenderer.drawText(g, smallFont, ":)", col + 24, row + hcorr);
		col += 80;

		buttonSprite3.setFrame(0);
		if (lastChar == '\n' && !keyMode || keyMode && selectedKey == 29) {
			if (smileyPanelOpen == false) {
				buttonSprite3.setFrame(1);
			}
		}

		buttonSprite3.setPosition(col, row);
		buttonSprite3.draw(g);

		String pageLabel = "123";
		if (altKeyboardPage == true) {
			pageLabel = "ABC";
		}
		textRenderer.drawText(g, smallFont, pageLabel, col + 16, row + hcorr);
		col += 80;

		buttonSprite1.setFrame(0);
		if (lastChar == ' ' && !keyMode || keyMode && selectedKey == 30) {
			if (smileyPanelOpen == false) {
				buttonSprite1.setFrame(1);
			}
		}

		buttonSprite1.setPosition(col, row);
		buttonSprite1.draw(g);

		rowKey = selectedKey - 31;
		col += 240;
		for (int i = 0; i < symbolKeys.length; i++) {

			keyText = "" + symbolKeys[i];

			buttonSprite3.setFrame(0);

			if ((lastChar == symbolKeys[i] && !keyMode) || (rowKey == i && keyMode)) { // check for active key
				if (smileyPanelOpen == false) {
					buttonSprite3.setFrame(1);
				}
			}
			if (!uppercase) {
				keyText = keyText.toUpperCase();
			}

			buttonSprite3.setPosition(col + i * 80, row);
			buttonSprite3.draw(g);

			textRenderer.drawText(g, smallFont, keyText, col + i * 80 + wcorr, row + hcorr);

		}
	}

	/**
	 * Splits the raw board into entries. The last entry is drawn only as "YOUR HIGHEST", and the
	 * rest are listed from listScroll, at most visibleRows rows starting at y 130.
	 */
	void drawLeaderboard(Graphics g) {
		int indy = 130;
		String ex = boardRaw[difficulty];

		Vector vec = new Vector();
		if (ex.length() > 0) {

			String[] parts = textRenderer.splitString(ex, "\u00ac");
			// Text without a separator yields no entries.
			if (parts.length != 1) {
				for (int i = 0; i < parts.length; i += 4) {

					vec.addElement(new ScoreEntry(parts[i], parts[i + 1], parts[i + 3], parts[i + 2]));

				}
			}
		}
		boolean loading = boardLoaded[difficulty];
		String status = boardStatus[difficulty];

		lineHeight = textRenderer.getLineHeight(captionFont);
		int h = 0;
		// Shows at most visibleRows rows from listScroll. Rows whose id matches playerId are drawn
		// in colour 2, green.
		for (int i = listScroll; i < vec.size() - 1 && h < visibleRows; i++) {
			if (indy > 130 - lineHeight / 2 && indy < 480 - (lineHeight * 2)) {

				int color = 0;
				if (((ScoreEntry) vec.elementAt(i)).playerId.equalsIgnoreCase(playerId)) {
					color = 2;
				}

				textRenderer.drawAlignedWrappedText(g, captionFont, textRenderer.overwriteTail("000", i + 1) + " "
						+ ((ScoreEntry) vec.elementAt(i)).name, 20, indy, 760, (byte) 0, color);

				textRenderer.drawAlignedWrappedText(g, captionFont, ((ScoreEntry) vec.elementAt(i)).score, 20, indy,
						700, (byte) 2, color);

				textRenderer.drawWrappedText(g, captionFont, ((ScoreEntry) vec.elementAt(i)).country, 0, indy, 800,
						color);

				h++;
			}

			indy += lineHeight;
		}

		indy = 380;
		// "Loading" shows only while there are no entries and no status message.
		if (vec.size() == 0 && status.length() == 0) {
			indy = textRenderer.drawWrappedText(g, mediumFont, "Loading", 0, indy, 800, 1);
		}

		if (loading) {
			String dots = ".";
			for (int i = 0; i < animFrame / 10; i++) {
				dots += ".";
			}

			textRenderer.drawWrappedText(g, mediumFont, dots, 0, indy, 800, 1);
		}

		if (status.length() > 0) {
			textRenderer.drawWrappedText(g, mediumFont, status, 10, indy, 780, 3);

		}

		// draw title
		indy = 0;
		String[] diffs = { "EASY", "NORMAL", "HARD" };
		indy = textRenderer.drawWrappedText(g, mediumFont, diffs[difficulty] + " LEADERBOARD", 0, indy, 800, 1);

		// draw buttons
		String[] modes = { "ALL TIME", "WEEKLY", "TODAY" };
		int leftX = 10;

		for (int i = 0; i < modes.length; i++) {

			Font font = largeFont;

			// levelTimer is the selected tab here and pulses like the menu items.
			if (animFrame < 25 && i == levelTimer) {
				font = smallFont;
			} else if (animFrame < 50 && i == levelTimer) {
				font = mediumFont;
			}

			g.setColor(255, 255, 0);
			drawBox(g, leftX, indy, 260, 50, false);
			textRenderer.drawAlignedWrappedText(g, font, modes[i], leftX, indy, 260, (byte) 1, 0);

			leftX += 260;

		}
		indy += 50;

		// draw field headers
		textRenderer.drawAlignedWrappedText(g, captionFont, "NAMES", 50, indy, 700, (byte) 0, 1);
		textRenderer.drawAlignedWrappedText(g, captionFont, "SCORE", 0, indy, 700, (byte) 2, 1);
		textRenderer.drawWrappedText(g, captionFont, "COUNTRY", 0, indy, 800, 1);

		textRenderer.drawArrow(g, 0, 750, indy);

		// draw scroll bar
		indy += 20;
		int maxY = (ImageSprite.virtualHeight - (lineHeight * 4) / 3);
		// The thumb runs from listScroll to the last visible row, in proportion to the entry
		// count: with 33 entries and listScroll 8 it covers a quarter to a half of the track.
		if (vec.size() - 1 > visibleRows) {

			int totalHeight = maxY - (indy + 20);
			int minY = listScroll * totalHeight / (vec.size() - 1);

			int lastRow = listScroll + visibleRows;
			if (lastRow > vec.size() - 2) {
				lastRow = vec.size() - 2;
			}
			int maxY2 = lastRow * totalHeight / (vec.size() - 1);

			g.setColor(255, 255, 0);
			drawBox(g, 750, indy + minY + 10, 12, maxY2 - minY, true);
		}

		// draw highest score
		if (vec.size() > 1) {
			ScoreEntry entry = (ScoreEntry) vec.elementAt(vec.size() - 1);
			textRenderer.drawAlignedWrappedText(g, captionFont, "YOUR HIGHEST: " + entry.score, 5, maxY,
					ImageSprite.virtualWidth - 150, (byte) 2, 1);
		}

		textRenderer.drawArrow(g, 3, 750, maxY);
	}

	/**
	 * Tries platform properties in order, then the first three characters of the subscriber id,
	 * then "mcc". It returns "??" when the last property is null and "" if a lookup throws.
	 */
	public String getMobileCountryCode() {
		String country = "";
		try {
			if (country == null || country.equals("null") || country.equals("")) {
				country = System.getProperty("phone.mcc");
			}

			if (country == null || country.equals("null") || country.equals("")) {
				country = System.getProperty("com.sonyericsson.net.mcc");
			}
			if (country == null || country.equals("null") || country.equals("")) {
				country = getSubscriberId().equals("") ? "" : getSubscriberId().substring(0, 3);
			}
			if (country == null || country.equals("null") || country.equals("")) {
				country = System.getProperty("mcc");
			}

		} catch (Exception e) {
			return country == null ? "" : country;
		}
		return country == null ? "??" : country;
	}

	/**
	 * Tries the listed system properties in order until one is non-empty and not "null"; it
	 * returns "" when none has a value.
	 */
	public String getSubscriberId() {
		String subId = "";
		try {
			subId = System.getProperty("IMSI");
			if (subId == null || subId.equals("null") || subId.equals("")) {
				subId = System.getProperty("phone.imsi");
			}
			if (subId == null || subId.equals("null") || subId.equals("")) {
				subId = System.getProperty("com.nokia.mid.mobinfo.IMSI");
			}
			if (subId == null || subId.equals("null") || subId.equals("")) {
				subId = System.getProperty("com.nokia.mid.imsi");
			}
			if (subId == null || subId.equals("null") || subId.equals("")) {
				subId = System.getProperty("IMSI");
			}
			if (subId == null || subId.equals("null") || subId.equals("")) {
				subId = System.getProperty("imsi");
			}
		} catch (Exception e) {
			return subId == null ? "" : subId;
		}
		return subId == null ? "" : subId;
	}

	/**
	 * Only records the code; the game thread acts on it in handleKeys, so a press replaced by
	 * another within the same frame is lost.
	 */
	public void keyPressed(int keyCode) {
		setKeyCode(keyCode);
		setKeyHeld(true);
	}

	public void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		setKeyHeld(false);
	}

	public synchronized void setKeyHeld(boolean keyHeld) {
		this.keyHeld = keyHeld;
	}

	// When a key is pressed, use this method to tell the Canvas which
	// key has been pressed.

	public synchronized void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	// This method returns the value of the key.

	public synchronized int getKeyCode() {
		return keyCode;
	}

	/**
	 * Reads and clears the stored code, then acts on it. Soft keys -6 and -8 do nothing; -7, -9
	 * and GAME_A go back. On a rotated screen the arrows are remapped so they match the rotated
	 * picture.
	 */
	public void handleKeys() {
		int kCode = getKeyCode();
		setKeyCode(-10000);

		try {

			if (kCode == -6 || kCode == -8) {
				// LEFT SOFT BUTTON: no action
			} else if (kCode == -7 || kCode == -9 || getGameAction(kCode) == GAME_A) {
				// RIGHT SOFT BUTTON
				keyMode = true;
				goBack();
			} else if (kCode == LEFT || getGameAction(kCode) == LEFT) {
				keyMode = true;
				if (rotated) {
					// move to the bottom
					moveDown();
				} else {
					moveLeft();
				}
			} else if (kCode == RIGHT || getGameAction(kCode) == RIGHT) {
				keyMode = true;
				if (rotated) {
					// move to the top
					moveUp();
				} else {
					moveRight();
				}
			} else if (kCode == UP || getGameAction(kCode) == UP) {
				keyMode = true;
				if (rotated) {
					// move to the left
					moveLeft();
				} else {
					moveUp();
				}
			} else if (kCode == DOWN || getGameAction(kCode) == DOWN) {
				keyMode = true;
				if (rotated) {
					// move to the right
					moveRight();
				} else {
					moveDown();
				}
			} else if (kCode == FIRE || getGameAction(kCode) == FIRE) {
				keyMode = true;
				pressFire();
			}
		} catch (Exception ve) {
		}
	}

	/**
	 * Moves key focus up on the current screen. On name entry, row 1 goes to OK (36), the top
	 * items go to 35, and each lower row maps to the one above. During an idle run it starts a
	 * jump.
	 */
	protected void moveUp() {
		if (smileyPanelOpen) {
			// The grid is 7 rows of 6, so stepping up from cell 3 wraps to 3 - 6 + 42 = 39.
			focusIndex -= 6;
			if (focusIndex < 0) {
				focusIndex += 42;
			}
		} else if (!actionPending && screenState != 102 && screenState != 103) {
			if (dialogOpen) {
				// Button 2 is confirm and 1 is cancel when pressFire reads it.
				TextRenderer.dialogButton = 2;
			} else if (screenState == 14) {
				focusIndex--;
				if (focusIndex < 0) {
					focusIndex = 2;
				} else if (focusIndex >= 3) {
					focusIndex = 2;
				}
			} else if (screenState == 15 || screenState == 8) {
				int len = 5;
				if (screenState == 14) {
					len = 6;
				}

				// On pause and results, up cycles the settings focus 5, 4, 5 and enters at 5 from
				// the menu items.
				if (focusIndex < 4) {
					focusIndex = len;
				} else {
					focusIndex--;
				}
				if (focusIndex < 4) {
					focusIndex = len;
				}
			} else if (screenState == 12) {

				focusIndex--;
				if (focusIndex < 0) {
					focusIndex = 3;
				} else if (focusIndex > 3) {
					focusIndex = 3;
				}

			} else if (screenState == 17) {
				if (listScroll - visibleRows >= 0) {
					listScroll -= visibleRows;
				}
			} else if (screenState == 9) {

				if (selectedKey >= 36) {
					selectedKey = 35;
				} else if (selectedKey < 10) {
					selectedKey = 36;
				} else if (selectedKey < 19) {
					selectedKey -= 10;
				} else if (selectedKey < 28) {
					selectedKey -= 9;
				} else {
					selectedKey -= 8;
				}
			} else if (screenState == 16 && playerAction == actionIdle) {
				playerAction = actionJump;
				actionStartDistance = distance;
			}
		} else {
			// 3 matches neither confirm nor cancel, so pressFire just clears it.
			TextRenderer.dialogButton = 3;
		}
	}

	/**
	 * Mirror of moveUp. On name entry the top items go to 0, row 1 moves +10, rows 2-3 move +9 and
	 * the bottom row goes to OK. During an idle run it starts a duck.
	 */
	protected void moveDown() {
		if (smileyPanelOpen) {
			// Wraps past 41 back into the top row: 39 + 6 - 42 = 3.
			focusIndex += 6;
			if (focusIndex > 41) {
				focusIndex -= 42;
			}
		} else if (!actionPending && screenState != 102 && screenState != 103) {
			if (dialogOpen) {
				TextRenderer.dialogButton = 1;
			} else if (screenState == 14) {
				focusIndex++;
				if (focusIndex > 2) {
					focusIndex = 0;
				}
			} else if (screenState == 15 || screenState == 8) {
				int len = 5;
				if (screenState == 14) {
					len = 6;
				}

				if (focusIndex < 4) {
					focusIndex = 4;
				} else {
					focusIndex++;
				}
				if (focusIndex > len) {
					focusIndex = 4;
				}

			} else if (screenState == 12) {

				focusIndex++;
				if (focusIndex > 3) {
					focusIndex = 0;
				}

			} else if (screenState == 17) {

				int numEntries = 0;
				if (boardRaw[difficulty].length() > 0) {
					String[] parts = textRenderer.splitString(boardRaw[difficulty], "\u00ac");
					numEntries = parts.length / 4;
				}

				if (listScroll + visibleRows < numEntries) {
					listScroll += visibleRows;
				}
			} else if (screenState == 9) {

				// For example key 5 moves to 15, and 23 moves to 32.
				if (selectedKey >= 36) {
					selectedKey = 0;
				} else if (selectedKey < 10) {
					selectedKey += 10;
				} else if (selectedKey < 19) {
					selectedKey += 9;
				} else if (selectedKey < 28) {
					selectedKey += 9;
				} else {
					selectedKey = 36;
				}
			} else if (screenState == 16 && playerAction == actionIdle) {
				playerAction = actionDuck;
				actionStartDistance = distance;
			}
		} else {
			TextRenderer.dialogButton = 3;
		}
	}

	/**
	 * Moves focus right: among pause and results items, into and along the settings icons on the
	 * menus, to the next leaderboard tab with a new fetch, or to the next keyboard key. On the
	 * keyboard, 36, 37 and 38 form their own loop.
	 */
	protected void moveRight() {
		if (smileyPanelOpen) {
			if (focusIndex < 41) {
				focusIndex += 1;
			} else {
				focusIndex = 0;
			}
		} else if (!dialogOpen && screenState != 101) {
			if (screenState == 15 || screenState == 8) {
				focusIndex++;
				if (focusIndex > 2) {
					focusIndex = 0;
				}
			} else if (screenState == 14 || screenState == 12) {
				int len = 5;
				if (screenState == 14) {
					len = 6;
				}

				if (focusIndex < 4) {
					focusIndex = 4;
				} else {
					focusIndex++;
				}

				if (focusIndex > len) {
					focusIndex = 4;
				}
			} else if (screenState == 17 && !boardLoaded[difficulty]) {

				levelTimer++;
				if (levelTimer > 2) {
					levelTimer = 0;
				}

				listScroll = 0;
				ScoreTask task = new ScoreTask(this, 0, difficulty);
				task.start();

			} else if (screenState == 9) {

				if (selectedKey == 38) {
					selectedKey = 37;
				} else if (selectedKey == 37) {
					selectedKey = 36;
				} else if (selectedKey == 36) {
					selectedKey = 38;
				} else {
					selectedKey++;
				}
			}
		} else {
			// When a dialog is open, right selects cancel.
			TextRenderer.dialogButton = 1;
		}
	}

	/**
	 * Mirror of moveRight: the smiley grid wraps from 0 to 41, and key 0 goes round to back (38).
	 */
	protected void moveLeft() {
		if (smileyPanelOpen) {
			if (focusIndex > 0) {
				focusIndex -= 1;
			} else {
				focusIndex = 41;
			}
		} else if (!actionPending && screenState != 102 && screenState != 103) {
			if (!dialogOpen && screenState != 101) {
				if (screenState == 15 || screenState == 8) {
					focusIndex--;
					if (focusIndex < 0) {
						focusIndex = 2;
					} else if (focusIndex > 2) {
						focusIndex = 0;
					}
				} else if (screenState == 14 || screenState == 12) {
					int len = 5;
					if (screenState == 14) {
						len = 6;
					}

					if (focusIndex < 4) {
						focusIndex = len;
					} else {
						focusIndex--;
					}
					if (focusIndex < 4) {
						focusIndex = len;
					}
				} else if (screenState == 17 && !boardLoaded[difficulty]) {
					levelTimer--;
					if (levelTimer < 0) {
						levelTimer = 2;
					}

					listScroll = 0;
					ScoreTask task = new ScoreTask(this, 0, difficulty);
					task.start();
				} else if (screenState == 9) {

					if (selectedKey == 36) {
						selectedKey = 37;
					} else if (selectedKey == 37) {
						selectedKey = 38;
					} else if (selectedKey == 38) {
						selectedKey = 36;
					} else if (selectedKey == 0) {
						selectedKey = 38;
					} else {
						selectedKey--;
					}
				}
			} else {
				// When a dialog is open, left selects confirm.
				TextRenderer.dialogButton = 2;
			}
		} else {
			TextRenderer.dialogButton = 3;
		}
	}

	/**
	 * Acts on the focused item, and does nothing while keyMode is off.
	 */
	protected void pressFire() {
		if (keyMode == false) {
			return;
		}

		if (smileyPanelOpen) {
			if (focusIndex >= 0 && focusIndex < 42) {
				if (textRenderer.countDisplayChars(playerName) < 16) {
					playerName += TextRenderer.smileyCodes[focusIndex];
				}
				focusIndex = 0;
				smileyPanelOpen = false;
				actionPending = false;
			}
		} else if (dialogOpen) {
			// Button 2 confirms and 1 cancels; any other value leaves the dialog open, and the
			// button is reset to 0 afterwards.
			if (TextRenderer.dialogButton == 2) {
				if (dialogChoice == 0) {
					overlayVisible = false;
					if (stage == -1) {
						startGame();
					} else {
						startStage(true);
					}
				} else if (dialogChoice == 1) {
					overlayVisible = false;
					stage = -1;
					screenState = 14;
					focusIndex = 0;
					stopMusic();
				}
				dialogOpen = false;
			} else if (TextRenderer.dialogButton == 1) {
				dialogOpen = false;
			}
			TextRenderer.dialogButton = 0;
		} else if (screenState == 5) {
			goBack();
		} else if (screenState == 17) {
			// back to main menu
			goBack();
		} else if (screenState == 103) {
			// back to menu
			screenState = 14;
			focusIndex = 0;
		} else if (screenState == 102) {
			// continue
			screenState = 101;
		} else if (screenState == 3) { // privacy policy screen
			screenState = 9;
			selectedKey = 36;
		} else if (screenState == 9) {

			if (selectedKey < 10) {

				int pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = keysRow1.length / 2;
				}

				// The key index is the column, shifted by the page: on the second page key 3 reads
				// keysRow1[13].
				lastChar = keysRow1[pageOffset + selectedKey];
				if (!uppercase) {
					lastChar = ("" + lastChar).toUpperCase().charAt(0);
				}

				typeChar(lastChar);

			} else if (selectedKey < 19) {
				// Translate key to new coordinates

				int pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = keysRow2.length / 2;
				}

				lastChar = keysRow2[pageOffset + (selectedKey - 10)];
				if (!uppercase) {
					lastChar = ("" + lastChar).toUpperCase().charAt(0);
				}

				typeChar(lastChar);
			} else if (selectedKey == 19) { // Shift
				uppercase = !uppercase;
			} else if (selectedKey < 27) {
				int pageOffset = 0;
				if (altKeyboardPage == true) {
					pageOffset = keysRow3.length / 2;
				}

				lastChar = keysRow3[pageOffset + (selectedKey - 20)];
				if (!uppercase) {
					lastChar = ("" + lastChar).toUpperCase().charAt(0);
				}

				typeChar(lastChar);
			} else if (selectedKey == 27) { // Backspace
				lastChar = '\b';
				typeChar(lastChar);
			} else if (selectedKey == 28) { // :)
				smileyPanelOpen = true;
				actionPending = true;

			} else if (selectedKey == 29) { // Alphabet/number button
				altKeyboardPage = !altKeyboardPage;
			} else if (selectedKey == 30) { // Space button
				lastChar = ' ';
				typeChar(lastChar);
			} else if (selectedKey == 36) { // Proceed
				lastChar = '\n';
				typeChar(lastChar);
			} else if (selectedKey == 37) { // Privacy policy
				screenState = 3;
			} else if (selectedKey == 38) { // Back
				goBack();
			} else { // Symbols
				lastChar = symbolKeys[selectedKey - 31];
				if (!uppercase) {
					lastChar = ("" + lastChar).toUpperCase().charAt(0);
				}

				typeChar(lastChar);
			}

		} else if (screenState == 14) {

			if (focusIndex == 0) {
				// Difficulty
				screenState = 12;
				returnState = 16;
				focusIndex = 1;
			} else if (focusIndex == 1) {
				returnState = 17;
				screenState = 12;
				focusIndex = 1;
			} else if (focusIndex == 2) {
				GameScreen.setExiting(false);
				midlet.exitApp();
			} else if (focusIndex > 3 && focusIndex < 7) {

				// Presses a settings icon through a synthetic tap at x 120, 220 or 320, one per
				// icon.
				handleSettingsTap(120 + ((focusIndex - 4) * 100), 390);

			}

		} else if (screenState == 4) {
			startGame();
		} else if (screenState == 100) {
			GameScreen.setExiting(false);
			midlet.exitApp();
		} else if (screenState == 12) {

			if (focusIndex < 3) {
				difficulty = focusIndex;
				if (returnState == 16) {
					screenState = 4;
				} else {
					returnState = screenState;
					lastScore = bestScores[difficulty];
					long posted = new SettingsStore().getLong("post" + difficulty);
					if (posted == 0) {
						screenState = 9;
					} else if (posted == 1) {
						levelTimer = 0;
						listScroll = 0;
						ScoreTask task = new ScoreTask(this, 0, difficulty);
						task.start();
					} else {
						screenState = 9;
					}

					levelTimer = 0;
					overlayVisible = true;
				}

			} else if (focusIndex == 3) {
				// back
				goBack();
			} else if (focusIndex > 3 && focusIndex < 6) {
				handleSettingsTap(120 + ((focusIndex - 4) * 100), 390);
			}

		} else if (screenState == 15) { // Pause
			if (focusIndex == 0) { // Resume
				resumeRun();
			} else if (focusIndex == 1) { // Restart
				dialogChoice = 0;
				dialogOpen = true;
			} else if (focusIndex == 2) { // Main Menu
				dialogChoice = 1;
				dialogOpen = true;
			} else if (focusIndex > 3 && focusIndex < 6) {
				// On pause and results the taps land at x 60 and 140, the sound and effects icons.
				handleSettingsTap(60 + ((focusIndex - 4) * 80), 390);
			}

		} else if (screenState == 7 && stateTimer >= 2000) { // Results
			showResults();
		} else if (screenState == 8) { // Results
			if (focusIndex == 0) { // PLay Again
				startGame();
			} else if (focusIndex == 1) { // Submit Score
				returnState = screenState;
				screenState = 9;
			} else if (focusIndex == 2) { // Exit
				screenState = 14;
				overlayVisible = false;
				focusIndex = 0;
				stopMusic();
			} else if (focusIndex > 3 && focusIndex < 6) {
				handleSettingsTap(60 + ((focusIndex - 4) * 80), 390);
			}

		} else if (screenState == 16 && playerAction == actionIdle) { // Game
			playerAction = actionAttack;
			actionStartDistance = distance;
		}
	}

	/**
	 * Backspace removes the last smiley or character, a newline submits the name (defaulting it
	 * when empty), and anything else is appended while under 16 display characters.
	 */
	private void typeChar(char c) {
		if (c == '\b') {
			if (playerName.length() > 0) {
				playerName = textRenderer.removeTrailingSmiley(playerName);
			}
		} else if (c == '\n') {
			if (playerName.length() == 0) {
				playerName = "Zulu Player";
			}

			levelTimer = 0;
			listScroll = 0;
			ScoreTask task = new ScoreTask(this, 1, difficulty);
			task.start();
		} else {
			if (textRenderer.countDisplayChars(playerName) < 16) {
				// Append to string
				playerName += c;
			}
		}
	}

	/**
	 * Returns the class's own array, not a copy, so every caller shares it.
	 */
	static String[] requestNames() {
		return serviceNames;
	}

	static String[] requestUrls() {
		return serviceUrls;
	}
}
