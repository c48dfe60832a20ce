/*
 * Runs one level of a lane-based platformer: enterLevel loads the tile background, the lanes of
 * moving platforms with their riders, the player and the status bar, and unloadLevel releases them
 * again. paint is called once per frame; it draws the map, lanes, zap effect, player, bullets and
 * status bar, then advances the simulation unless a message or the hurt state is showing. Within a
 * frame the order is fixed: lanes move first, movePlayer records the frame-start origin and
 * integrates 16.16 fixed-point motion, and checkCollision then pushes the player out of platforms
 * and walkers using that origin. Items refer to one another through packed lane/platform/walker
 * indices that getSpriteAt and getEffectAt resolve, and a nonzero result ends the level by being
 * returned from paint.
 */
import javax.microedition.lcdui.Graphics;

public class Level {

	/**
	 * Selects how enterLevel starts: 0 resets score and lives for a new game, 1 restores the saved
	 * fields, and 3 skips all loading. paint sets it to 4 after a hit, which also hides the intro
	 * message in drawUI.
	 */
	public int mode;
	public GameCanvas engine;

	// lane sheets
	public SpriteSheet leftCapSprite;
	public SpriteSheet rightCapSprite;
	public SpriteSheet laneSprite;

	// bullet and shooter sprites
	public SpriteSheet bulletSprite;
	public SpriteSheet ghostBulletSprite;
	public SpriteSheet shooterEndSprite;
	public SpriteSheet shooterStartSprite;

	// 0 = free camera, 1 = normal play, 2 = free player movement
	public int cameraMode = 1;

	// playing field
	public int width;
	public int screenHeight;
	/**
	 * Height of the playing area: the screen minus the 8-pixel status strip that drawUI fills at
	 * screenHeight - 8.
	 */
	public int height;
	public int mapWidth;
	public int mapHeight;
	public int cameraX;
	public int cameraY;
	/**
	 * Example: a 176-pixel screen on the 256-pixel map gives (88 + 384) / 4 = 118.
	 */
	public int shotRange;

	public boolean finished;
	/**
	 * Nonzero once the level is over; paint returns it unchanged on every later frame. Values set
	 * here are 18 (no lives left), 16 (after the hurt pause) and whatever levelComplete returns.
	 */
	public int result;
	/**
	 * Frame counter, reset to 0 by playerHit; it drives the hurt-state delay, the intro message
	 * time and the invulnerability blink.
	 */
	public int timer;
	/**
	 * Frames remaining; the status bar shows it divided by 40, so 3999 appears as 99.
	 */
	public int timeLeft;
	/**
	 * While set, paint stops updating the world and only waits for a key or 6 frames before ending
	 * the level with result 16.
	 */
	public boolean screenHurt;
	public boolean hasKey;
	/**
	 * Packed reference (lane | platform << 8 | walker << 16) taken from the first path entry of
	 * the collected key, or -1.
	 */
	public int keyRef;
	public boolean hasPowerup;
	public boolean hasSuperPowerup;
	public boolean hasJump;
	/**
	 * These timers count down by one per frame in updateTimers and stop at 0.
	 */
	public int speedUpTimer;
	public int slowDownTimer;
	public int teleportTimer;
	public int invulnerableTimer;
	public int flashTimer;
	public int sparkleTimer;
	/**
	 * Player y at the moment of the last zap; drawZap maps it back to a lane.
	 */
	public int zapY;
	public boolean showMessage;
	public String messageText;
	public boolean messageActive;
	/**
	 * Lazy cache of sprite sheets indexed by sprite number; getImage fills it on first use.
	 */
	public SpriteSheet images[];

	// tiles
	public int cols;
	public int rows;
	/**
	 * Tile size in pixels from the map header, used as the drawing step in drawMap.
	 */
	public int tileWidth2;
	public int tileHeight2;
	public SpriteSheet tileset;
	/**
	 * One 4-bit tile index per cell, row-major, cols * rows entries.
	 */
	public byte[] tiles;

	// lanes
	public int laneTops[];
	/**
	 * Number of lanes; laneTops holds one more boundary than this.
	 */
	public int laneCount;
	/**
	 * Per lane, the head of a singly linked list of platforms chained through next, in the order
	 * they were read.
	 */
	public Lane laneSprites[];
	/**
	 * Per lane, the head of a linked list of walkers placed directly in the lane rather than on a
	 * platform.
	 */
	public Walker laneEffects[];

	/**
	 * Written by moveLanes just before each lane moves; it is true only while the lane under the
	 * player's feet is moving.
	 */
	public boolean onTargetLane;

	/**
	 * Reset to ±65536 each frame and narrowed by side push-outs, so a later push-out in the same
	 * frame cannot move the player back past an earlier one.
	 */
	public int leftBoundX;
	public int rightBoundX;
	public boolean onTeleporter;
	public boolean wasOnTeleporter;
	/**
	 * Solid walkers touched this frame; two or more without a side or top resolution counts as
	 * being squeezed and costs a life.
	 */
	public int hitCount;

	/**
	 * Outputs of computePushOut: whether the player entered from the side or from above/below,
	 * based on the frame-start origin.
	 */
	public boolean sideHit;
	public boolean topHit;

	/**
	 * Position that computePushOut computes to move the player clear of an obstacle.
	 */
	public int targetX;
	public int targetY;

	// walking speed steps while a direction is held
	public static final int[] walkSpeeds = {0, 2, 4, 5, 6, 7, 7, 8};

	// player
	public int playerX;
	/**
	 * 16.16 fixed-point x; playerX is its integer part and must be rewritten together with it, as
	 * setPlayerX does.
	 */
	public int playerXMore;
	public int playerY;
	/**
	 * 16.16 fixed-point y; playerY is its integer part.
	 */
	public int playerYMore;
	public int spriteWidth;
	public int spriteHeight;
	public int spriteWidth2;
	public int spriteFrame;
	/**
	 * Velocities in 16.16 fixed point per frame, added to playerXMore/playerYMore in movePlayer.
	 */
	public int xsp;
	public int ysp;
	public boolean spriteFlip;
	/**
	 * 4096 means nothing was stood on this frame; any other value is the speed of the surface
	 * under the player, which movePlayer uses as the ground speed.
	 */
	public int step;
	/**
	 * Position and size at the start of the frame. computePushOut compares them with the obstacle
	 * to tell which side the player came from.
	 */
	public int originX;
	public int originY;
	public int originWidth2;
	public int originHeight;
	/**
	 * Index into walkSpeeds; it advances by one per frame while walking and resets to 0 when
	 * turning or stopping.
	 */
	public int speedTab;
	/**
	 * Frames spent in the current idle frame of the stand animation.
	 */
	public int idleCounter;

	// player sprites
	public SpriteSheet standSprite;
	public SpriteSheet walkSprite;
	public SpriteSheet jumpSprite;
	public SpriteSheet spareSprite;
	public SpriteSheet crouchSprite;
	public SpriteSheet fallSprite;
	public SpriteSheet crouchAttackSprite;
	public SpriteSheet attackSprite;
	public SpriteSheet currentSprite;

	// ui
	public SpriteSheet keyIcon;
	public SpriteSheet powerupIcon;
	public SpriteSheet superPowerupIcon;
	public SpriteSheet speedIcon;
	public SpriteSheet jumpIcon;
	public SpriteSheet teleportIcon;
	public SpriteSheet livesIcon;
	/**
	 * Cache keys for the score and time strings; -65536 forces both to be built on the first
	 * drawUI.
	 */
	public int lastScore;
	public String scoreStr;
	public int lastTime;
	public String timeStr;
	/**
	 * Intro lines shown during the first 36 frames of the level.
	 */
	public String message[];

	/**
	 * Fixed pool of 12 bullet slots; null marks a free slot.
	 */
	public ScrollingSprite bullets[];

	/**
	 * Only stores the engine; enterLevel must run before the first paint.
	 */
	public Level(GameCanvas engine)
	{
		this.engine = engine;
	}

	/**
	 * Sets up the level for the current mode and world/level indices. The load order matters:
	 * images must be allocated before loadItems calls getImage, and loadItems must run before
	 * loadPlayer, which places the player from the lane boundaries.
	 */
	public void enterLevel()
	{
		showMessage = false;
		messageText = engine.readEntryString(80);
		width = engine.screenWidth;
		screenHeight = engine.screenHeight;
		// Reserves the bottom 8 pixels for the status bar.
		height = engine.screenHeight - 8;
		finished = false;
		switch (mode) {
		case 0: // new game
			engine.lastScore = 0;
			// A new game starts from the engine's selected ones/tens digits; level1 is the level
			// within a world and level2 the world.
			engine.level1 = engine.onesDigit;
			engine.level2 = engine.tensDigit;
			engine.lives = 3;
			// Starting a new game discards any saved game and writes that out.
			if (engine.hasSavedGame == true) {
				engine.hasSavedGame = false;
				engine.saveGameState();
			}
			break;
		case 1: // continue level
			// Continuing restores the snapshot that levelComplete stored, then clears the saved
			// flag so it is used only once.
			engine.level1 = engine.savedLevel;
			engine.level2 = engine.savedWorld;
			engine.lives = engine.savedLives;
			engine.lastScore = engine.savedScore;
			engine.hasSavedGame = false;
			engine.saveGameState();
			break;
		default:
			break;
		}
		// Mode 3 keeps everything from the previous load and only refreshes the message and sizes
		// above.
		if (mode != 3) {
			leftCapSprite = engine.loadSprite(140 + engine.level2);
			rightCapSprite = engine.loadSprite(143 + engine.level2);
			laneSprite = engine.loadSprite(137 + engine.level2);
			bulletSprite = engine.loadSprite(8);
			ghostBulletSprite = engine.loadSprite(9);
			result = 0;
			// The map is 256 pixels wide and 672 pixels tall.
			mapWidth = 16 * 16;
			mapHeight = 6 * 112;

			loadMap();
			cameraX = 0;
			// The camera starts at the bottom of the map, where the player starts.
			cameraY = mapHeight - height;

			if (mapWidth < width) {
				// When the map is narrower than the screen the offset is negative, which centres
				// the map.
				cameraX = (mapWidth - width) / 2;
			}
			if (mapHeight < height) {
				cameraY = (mapHeight - height) / 2;
			}
			shotRange = (width / 2 + mapWidth / 2 * 3) / 4;

			allocImages();

			loadItems();

			loadPlayer();

			loadUI();

			allocBullets();

			// 3999 frames of play; a time pickup can restore it to this maximum but never beyond.
			timeLeft = 3999;
			timer = 0;
			screenHurt = false;
			messageActive = false;
			hasKey = false;
			keyRef = -1;

			hasPowerup = false;
			if (GameCanvas.cheat0Unlocked) {
				hasPowerup = true;
			}
			hasSuperPowerup = false;
			hasJump = false;

			speedUpTimer = 0;
			slowDownTimer = 0;
			teleportTimer = 0;
			invulnerableTimer = 0;
			flashTimer = 0;
			sparkleTimer = 0;
			zapY = 0;
			// Clears held input so a key pressed during loading does not act on the first frame.
			engine.resetInput();
			onTeleporter = false;
			// Needs images allocated above; getImage loads these two sheets on demand.
			shooterStartSprite = getImage(130);
			shooterEndSprite = getImage(131);
		}
	}

	/**
	 * Frees every resource of the level unless finished is set, which paint sets when it returns
	 * 15.
	 */
	public void unloadLevel()
	{
		if (finished == false) {
			freeBullets();
			unloadUI();
			unloadItems();
			freeImages();
			unloadPlayer();
			unloadMap();
			bulletSprite = null;
			ghostBulletSprite = null;
			shooterStartSprite = null;
			shooterEndSprite = null;

			leftCapSprite = null;
			rightCapSprite = null;
			laneSprite = null;

			System.gc();
		}
	}

	/**
	 * Draws the frame and then runs one update step. Returns 0 to keep playing, otherwise an end
	 * code. Drawing happens before the update, so what is shown is the state left by the previous
	 * frame.
	 */
	public int paint(Graphics g)
	{
		// rendering
		engine.setBanner("", "", true, 0, true);
		// Clips the playing area so map and lanes do not draw over the status strip.
		engine.setClipRegion(g, 0, 0, width, height);

		drawMap(g);

		drawLanes(g);

		drawZap(g);
		drawPlayer(g);

		drawBullets(g);

		// ui
		engine.setClipRegion(g, 0, 0, width, screenHeight);

		drawUI(g);

		// Once a result is set the world is frozen and the same code is returned every frame.
		if (result != 0) {
			return result;
		}

		// A shown message freezes play until an action or key arrives; while the engine is paused
		// it is never dismissed.
		if (showMessage == true) {
			engine.drawTextAligned(g, messageText, 4, true, 0, true, 0);

			if (engine.paused == false && (engine.actionNow != 0 || engine.latchedKey != 0)) {
				showMessage = false;
				messageActive = false;
			}
		} else if (screenHurt == false) {
			// Update order: lanes move before the player so collision sees their new positions,
			// collision runs after movePlayer so the origin is the frame start, and the camera
			// follows after wrapping.
			moveLanes();

			movePlayer();

			checkKeyDown();

			checkCollision();

			checkVsBullets();

			stopBullets();

			wrapXPos();

			updateCamera();

			updateTimers();

			timer++;
			// pause on action 10 or the '#' key
			if (engine.actionNow == 10 || engine.latchedKey == 35) {
				showMessage = true;
				messageActive = true;
			} else if (engine.actionNow == 11) {
				finished = true;
				return 15;
			}
		} else {
			// Hurt state: an action or six frames after the hit ends the level with result 16.
			if (engine.actionNow == 10 || engine.actionNow == 5 || engine.actionNow == 11 || timer >= 6) {
				mode = 4;
				result = 16;
			}
			timer++;
		}
		return 0;
	}

	/**
	 * Moves the camera: in mode 0 the arrow keys scroll it 8 pixels per frame, otherwise it keeps
	 * a box around the player inside the view. Both paths end with the same clamp to the map.
	 */
	public void updateCamera()
	{
		// scroll
		if (cameraMode == 0) {
			// free
			// check keys
			int st = engine.pollKeys();
			boolean upKey = false;
			if ((st & 1) != 0) {
				upKey = true;
			}
			boolean downKey = false;
			if ((st & 2) != 0) {
				downKey = true;
			}
			boolean leftKey = false;
			if ((st & 4) != 0) {
				leftKey = true;
			}
			boolean rightKey = false;
			if ((st & 8) != 0) {
				rightKey = true;
			}

			// camera - move x
			if (leftKey == true) {
				cameraX -= 8;
			} else {
				if (rightKey == true) {
					cameraX += 8;
				}
			}

			// camera - move y
			if (upKey == true) {
				cameraY -= 8;
			} else {
				if (downKey == true) {
					cameraY += 8;
				}
			}
		} else {
			// follow player
			int posX = playerX - 10;
			int posY = playerY;
			int width = 20;
			int height = 22;
			// A box at the right edge is shifted back one map width so the camera follows the
			// wrapped copy.
			if (posX >= mapWidth - (width >> 1)) {
				posX -= mapWidth;
			}

			// Margins of 35 pixels left and right, 20 above and 8 below. Example: with cameraY 400
			// and playerY 410, unky is 390, so the camera moves up to 390.
			int unkx = posX - 35;
			int unky = posY - 20;

			int unkx2 = posX + width + 35;
			int unky2 = posY + height + 8;

			// camera - move x
			if (mapWidth > this.width) {
				if (unkx < cameraX) {
					cameraX = unkx;
				} else {
					if (unkx2 > cameraX + this.width) {
						cameraX = unkx2 - this.width;
					}
				}
				if (cameraX < 0) {
					cameraX = 0;
				} else {
					if (cameraX + this.width > mapWidth) {
						cameraX = mapWidth - this.width;
					}
				}
			}

			// camera - move y
			if (mapHeight > this.height) {
				if (unky < cameraY) {
					cameraY = unky;
				} else {
					if (unky2 > cameraY + this.height) {
						cameraY = unky2 - this.height;
					}
				}
				if (cameraY < 0) {
					cameraY = 0;
				} else {
					if (cameraY + this.height > mapHeight) {
						cameraY = mapHeight - this.height;
					}
				}
			}
		}

		// camera - keep inside map
		if (mapWidth > width) {
			if (cameraX < 0) {
				cameraX = 0;
			} else {
				if (cameraX + width > mapWidth) {
					cameraX = mapWidth - width;
				}
			}
		}

		if (mapHeight > height) {
			if (cameraY < 0) {
				cameraY = 0;
			} else {
				if (cameraY + height > mapHeight) {
					cameraY = mapHeight - height;
				}
			}
		}
	}

	/**
	 * Counts down the level time and every effect timer by one frame.
	 */
	public void updateTimers()
	{
		timeLeft--;
		// Counts down from 3999. Reaching 0 costs a life; so does falling below it, when a time
		// penalty has already taken it to 0.
		if (timeLeft <= 0) {
			playerHit();
		}
		if (speedUpTimer != 0) {
			speedUpTimer--;
		}
		if (slowDownTimer != 0) {
			slowDownTimer--;
		}
		if (teleportTimer != 0) {
			teleportTimer--;
		}
		if (invulnerableTimer != 0) {
			invulnerableTimer--;
		}
		if (flashTimer != 0) {
			flashTimer--;
		}
		if (sparkleTimer != 0) {
			sparkleTimer--;
		}
	}

	/**
	 * With no lives left the level ends with result 18; otherwise a life is taken (unless cheat 1
	 * is on) and the hurt state starts with timer at 0.
	 */
	public void playerHit()
	{
		if (engine.lives == 0) {
			result = 18;
		} else {
			engine.playSound(52);
			if (GameCanvas.cheat1Unlocked == false) {
				engine.lives--;
			}
			screenHurt = true;
			messageActive = true;
			timer = 0;
		}
	}

	/**
	 * Scores the finished level, records progress and advances to the next level. Example:
	 * timeLeft 2000 gives 2000 / 40 * 10 = 500 points, plus 150 if no jump pickup is held.
	 */
	public int levelComplete()
	{
		// time bonus
		engine.lastScore += timeLeft / 40 * 10;
		if (hasJump == false) {
			engine.lastScore += 150;
		}
		// Levels counted from 1 across worlds; world 1 level 3 gives 1 * 10 + 3 + 1 = 14.
		int reached = engine.level2 * 10 + engine.level1 + 1;
		if (reached > engine.maxLevel && !engine.isDemo()) {
			engine.maxLevel = reached;
			engine.saveGameState();
		}
		// Ten levels per world and three worlds; after the last one both indices wrap to 0 and 17
		// is returned without updating the saved snapshot.
		if (++engine.level1 == 10) {
			engine.level1 = 0;
			if (++engine.level2 == 3) {
				engine.level2 = 0;
				return 17;
			}
		}
		// The snapshot that enterLevel mode 1 restores.
		engine.savedScore = engine.lastScore;
		engine.savedWorld = engine.level2;
		engine.savedLevel = engine.level1;
		engine.savedLives = engine.lives;
		return 22;
	}

	/**
	 * Handles the one-shot number keys for zapping a lane and jumping.
	 */
	public void checkKeyDown()
	{
		// key '1' uses a powerup on the player's lane
		if (engine.latchedKey == 49) {
			if (hasPowerup || hasSuperPowerup) {
				// The zap hits the lane containing the player's top edge; a super powerup zaps
				// other walker kinds than a normal one.
				zapLane(laneGetYLane(playerY), hasSuperPowerup);
				if (hasSuperPowerup) {
					hasSuperPowerup = false;
					sparkleTimer = 12;
				} else {
					// With cheat 0 the normal powerup is never used up.
					if (!GameCanvas.cheat0Unlocked) {
						hasPowerup = false;
					}
					flashTimer = 6;
				}
				zapY = playerY;
			}
		} else if (engine.latchedKey == 51 && (hasJump || GameCanvas.cheat2Unlocked)) {
			// key '3' jumps the player up
			engine.playSound(45);
			// 72 pixels is two lane heights of 36; the result is clamped to the top of the map.
			int p2 = playerY - 72;
			if (p2 < 0) {
				p2 = 0;
			}
			setPlayerPos(playerX, p2);
			// Both timers run for 24 frames: invulnerability covers the landing and the teleport
			// icon replaces the time display.
			invulnerableTimer = 24;
			teleportTimer = 24;
			hasJump = false;
		}
	}

	public void allocImages()
	{
		// 137 slots; getImage returns null for any sprite number outside 0..136.
		images = new SpriteSheet[137];
	}

	public void freeImages()
	{
		images = null;
		System.gc();
	}

	/**
	 * Loads a sheet on first request and returns the cached one afterwards.
	 */
	public SpriteSheet getImage(int num)
	{
		if (num >= 0 && num < images.length) {
			if (images[num] == null) {
				images[num] = engine.loadSprite(num);
			}
			return images[num];
		}
		return null;
	}

	/**
	 * Maps a walker kind to its sprite number. Kinds that add level2 have one sheet per world, and
	 * unlisted kinds fall back to 2.
	 */
	public int spriteNumForItem(int typeNum)
	{
		switch (typeNum) {
		case 1:
			return 124 + engine.level2;
		case 2:
			return 127 + engine.level2;
		case 3:
			return 106 + engine.level2;
		case 4:
			return 103 + engine.level2;
		case 5:
			return 130;
		case 6:
			return 132;
		case 7:
			return 133;
		case 8:
			return 134;
		case 9:
			return 135;
		case 10:
			return 136;
		case 11:
			return 4;
		case 12:
			return 0;
		case 13:
			return 1;
		case 14:
			return 2;
		case 15:
			return 3;
		case 16:
			return 5;
		case 17:
			return 5;
		case 18:
			return 5;
		case 19:
			return 5;
		case 20:
			return 6;
		case 21:
			return 7;
		case 22:
			return 109 + engine.level2;
		case 23:
			return 112 + engine.level2;
		case 24:
			return 115 + engine.level2;
		case 25:
			return 118 + engine.level2;
		default:
			return 2;
		}
	}

	/**
	 * Kinds 1 and 2 only.
	 */
	public boolean isEnemyType(int typeNum)
	{
		return typeNum == 2 || typeNum == 1;
	}

	/**
	 * Category passed to each Walker. Tracing the branches: kinds 1, 22 and 23 give 7; kind 3
	 * gives 5; kind 11 gives 3; kinds 5 and 9 give 6; kind 2 gives 0; every other kind gives 1.
	 */
	public int categoryForItem(int typeNum)
	{
		if (typeNum != 1 && typeNum != 23 && typeNum != 22) {
			if (typeNum == 3) {
				return 5;
			}
			if (typeNum == 11) {
				return 3;
			}
			if (typeNum != 5 && typeNum != 9) {
				if (typeNum == 2) {
					return 0;
				}
				return 1;
			}
			return 6;
		}
		return 7;
	}

	/**
	 * Reads the background for the current world: a header of tile width, tile height, column
	 * count and row count (8 bits each), then one 4-bit tile index per cell in row-major order.
	 * Example: 16 columns by 20 rows give 320 tiles, read as 320 nibbles.
	 */
	public void loadMap()
	{
		// load tileset
		tileset = engine.loadSprite(95 + engine.level2);

		// load tile-feed
		int fileId = 92 + engine.level2;
		engine.openBitStream(fileId);

		tileWidth2 = engine.readBits(8);
		tileHeight2 = engine.readBits(8);
		cols = engine.readBits(8);
		rows = engine.readBits(8);

		// read map-tile data
		tiles = new byte[cols * rows];

		int pos2 = 0;
		int flags = 0;
		byte data = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (y >= 0) {
					if (flags != 0) {
						flags--;
					} else {
						data = (byte) engine.readBits(4);
					}
				} else {
					data = 0;
				}
				tiles[pos2] = data;
				pos2++;
			}
		}

		engine.closeBitStream();
	}

	public void unloadMap()
	{
		tileset = null;
		tiles = null;

		System.gc();
	}

	/**
	 * Draws only the tiles that overlap the view. The background moves at half the camera speed,
	 * so a camera y of 500 starts at pixel 250, which is row 15 of 16-pixel cells.
	 */
	public void drawMap(Graphics g)
	{
		// draw map, scrolled at half speed
		int cx = cameraX >> 1;
		int cy = cameraY >> 1;
		int tcx = cx >> 4;
		int tcy = cy >> 4;
		int tcx2 = ((cx + width - 1) >> 4);
		int tcy2 = ((cy + height - 1) >> 4);

		// Clamps the range to the grid so indices stay inside tiles.
		if (tcx < 0) {
			tcx = 0;
		}
		if (tcy < 0) {
			tcy = 0;
		}
		if (tcx2 >= cols) {
			tcx2 = cols - 1;
		}
		if (tcy2 >= rows) {
			tcy2 = rows - 1;
		}

		int drawY = (tcy * tileHeight2) - cy;
		for (int y = tcy; y <= tcy2; y++) {
			int i = (y * cols) + tcx;
			int drawX = (tcx * tileWidth2) - cx;
			for (int x = tcx; x <= tcx2; x++) {
				tileset.draw(g, drawX, drawY, tiles[i], 0);
				i++;
				drawX += tileWidth2;
			}
			drawY += tileHeight2;
		}
	}

	/**
	 * Reads the item stream for the current level (index 15 + world * 10 + level). For each lane
	 * it reads a 3-bit platform count and, for each platform, its fields, its riders and its
	 * moving walkers. A block list follows per lane, and the stream ends with the marker checked
	 * below. Lane, platform and rider order define the indices used by packed references.
	 */
	public void loadItems()
	{
		// load lanes
		engine.openBitStream(15 + engine.level2 * 10 + engine.level1);
		int n = engine.readBits(4);
		allocLanes(n);

		int lockCount = 0;
		int lockRefs[] = new int[22];
		for (int n2 = 0; n2 < n; n2++) {
			// get y of lane
			int y = laneGetTop(n2 + 1);

			// spawn all platforms for one lane
			int nLen = engine.readBits(3);
			for (int i = 0; i < nLen; i++) {
				int enemyStartX = engine.readBits(5);
				int platformWidth = engine.readBits(5) + 1;
				int spd = engine.readSignedBits(4);
				boolean flag = engine.readBits(1) != 0;
				int offsetX = engine.readBits(5);
				int offsetWidth = engine.readBits(5) + 1;
				// Positions and widths are in 8-pixel units, so 5 bits cover 0 to 248 pixels.
				int laneX = enemyStartX * 8;
				Lane lane = new Lane(laneX, y, platformWidth * 8, 3, spd, flag, offsetX * 8, offsetWidth * 8, this);

				// walkers riding on the platform
				int len = engine.readBits(3);
				for (int i2 = 0; i2 < len; i2++) {
					int walkerType = engine.readBits(5);
					int walkerStartPos = engine.readBits(5);
					int wagonDirLen = engine.readBits(3);
					SpriteSheet itemSprite = getImage(spriteNumForItem(walkerType));
					int cornx = categoryForItem(walkerType);

					// Rider x is stored relative to the platform start and wrapped into the map.
					// Example: platform at 200 and rider cell 3 give 24 - 200 = -176, which
					// becomes 80.
					int walkerX = walkerStartPos * 8 - laneX;
					if (walkerX < 0) {
						walkerX += mapWidth;
					}

					Walker e = new Walker(itemSprite, walkerType, walkerX, y, 4096, cornx, engine, this);

					// references to other walkers: lane | platform << 8 | walker << 16
					if (wagonDirLen != 0) {
						int dirs[] = new int[wagonDirLen];
						for (int i3 = 0; i3 < wagonDirLen; i3++) {
							// The three fields are packed into one int as lane | platform << 8 |
							// walker << 16, read back by getSpriteAt and getEffectAt.
							dirs[i3] = engine.readBits(4) | engine.readBits(3) << 8 | engine.readBits(3) << 16;
							if (walkerType == 23) {
								// References held by type 23 switches are remembered so their
								// platforms can be stopped after loading. lockRefs has room for
								// 22.
								lockRefs[lockCount++] = dirs[i3];
							}
						}
						e.setPath(dirs);
					}

					// add to lane
					lane.addNode(e);
				}

				// moving walkers
				int moverCount = engine.readBits(2);
				for (int i2 = 0; i2 < moverCount; i2++) {
					int walkerType = engine.readBits(5);
					int walkerStartPos = engine.readBits(5);
					int walkerDir = engine.readSignedBits(4);
					SpriteSheet itemSprite = getImage(spriteNumForItem(walkerType));
					int cornx = categoryForItem(walkerType);

					int walkerX = walkerStartPos * 8 - laneX;
					if (walkerX < 0) {
						walkerX += mapWidth;
					}

					int walkerSpeed2;
					// Moving walkers get a per-kind speed and take their direction from the sign.
					// Example: kind 7 with a negative direction moves at -14.
					switch (walkerType) {
					case 6:
						walkerSpeed2 = 5;
						break;
					case 7:
						walkerSpeed2 = 14;
						break;
					case 8:
						walkerSpeed2 = 8;
						break;
					case 9:
						walkerSpeed2 = 16;
						break;
					case 10:
						walkerSpeed2 = 6;
						break;
					default:
						walkerSpeed2 = 4;
						break;
					}

					lane.addNode(new Walker(itemSprite, walkerType, walkerX, y, (walkerDir >= 0 ? 1 : -1) * walkerSpeed2, cornx, engine, this));
				}

				lane.checkNodes();

				// Appended at the tail, so the platform's index in the lane equals its read order.
				addSprite(n2, lane);
			}

			// walkers standing directly in the lane
			int effectCount = engine.readBits(3);
			for (int i = 0; i < effectCount; i++) {
				int walkerStartPos = engine.readBits(5);
				SpriteSheet blockSprite = getImage(spriteNumForItem(4));
				int cornx = categoryForItem(4);
				// Cell 0 is flush left, cell 31 and above flush right against 256, and other cells
				// are centred in their 8-pixel cell. Example: frame width 6 at cell 10 gives 80 +
				// 1 = 81.
				int walkerX = walkerStartPos == 0 ? 0 : walkerStartPos >= 31 ? 256 - blockSprite.frameWidth : walkerStartPos * 8 + (8 - blockSprite.frameWidth) / 2;
				addEffect(n2, new Walker(blockSprite, 4, walkerX, y, 4096, cornx, engine, this));
			}
		}
		// the feed ends with a 'w' marker, anything else crashes
		if (engine.readBits(8) != 119) {
			int crash = 0 / 0;
		}

		engine.closeBitStream();

		// platforms referenced by locks start stopped
		for (int i = 0; i < lockCount; i++) {
			int e = lockRefs[i];
			// Only the lane and platform fields are used; the walker field is ignored here.
			getSpriteAt(e & 0xff, e >> 8 & 0xff).stop();
		}
	}

	public void unloadItems()
	{
		laneSprites = null;
		laneEffects = null;
		laneTops = null;
		System.gc();
	}

	/**
	 * Sizes the per-lane arrays. Lane boundaries are spaced 36 pixels apart from 22; with 3 lanes
	 * laneTops is 22, 58, 94, 130.
	 */
	public void allocLanes(int laneCount)
	{
		this.laneCount = laneCount;
		laneSprites = new Lane[this.laneCount];
		laneEffects = new Walker[this.laneCount];
		laneTops = new int[this.laneCount + 1];
		for (int i = this.laneCount; i >= 0; i--) {
			laneTops[i] = 22 + 36 * i;
		}
	}

	public int laneGetTop(int num)
	{
		return laneTops[num];
	}

	/**
	 * Converts a y coordinate to a lane index, clamped to the valid range. Example: y 100 gives
	 * (100 - 22) / 36 = 2.
	 */
	public int laneGetYLane(int y)
	{
		int lane = (y - laneTops[0]) / 36;
		if (lane < 0) {
			return 0;
		}
		if (lane > laneCount - 1) {
			return laneCount - 1;
		}
		return lane;
	}

	/**
	 * Appends to the tail of a lane's platform list, keeping read order.
	 */
	public void addSprite(int y, Lane e)
	{
		if (laneSprites[y] != null) {
			Lane b = laneSprites[y];
			while (b.next != null) {
				b = b.next;
			}
			b.next = e;
			return;
		}
		laneSprites[y] = e;
	}

	/**
	 * Appends to the tail of a lane's list of directly placed walkers.
	 */
	public void addEffect(int y, Walker e)
	{
		if (laneEffects[y] != null) {
			Walker b = laneEffects[y];
			while (b.next != null) {
				b = b.next;
			}
			b.next = e;
			return;
		}
		laneEffects[y] = e;
	}

	/**
	 * Returns the platform at position selected in lane num. The position must be less than the
	 * list length; otherwise the walk reaches null.
	 */
	public Lane getSpriteAt(int num, int selected)
	{
		Lane e = laneSprites[num];
		for (int i = 0; i < selected; i++) {
			e = e.next;
		}
		return e;
	}

	/**
	 * Walks the rider list of the given platform, starting at firstNode, to index num.
	 */
	public Walker getEffectAt(Lane tlyr, int num)
	{
		Walker e = tlyr.firstNode;
		for (int i = 0; i < num; i++) {
			e = e.next;
		}
		return e;
	}

	/**
	 * Moves every platform once per frame, or on even frames only when cheat 3 is on.
	 */
	public void moveLanes()
	{
		// get players lane
		int playerLane = laneGetYLane(playerY + spriteHeight - 1);

		for (int l = 0; l < laneCount; l++) {
			onTargetLane = l == playerLane;
			Lane plyr = laneSprites[l];
			while (plyr != null) {
				if (GameCanvas.cheat3Unlocked) {
					// half speed
					if ((engine.frameTick & 1) == 0) {
						plyr.move();
					}
				} else {
					plyr.move();
				}
				plyr = plyr.next;
			}
		}
	}

	/**
	 * Normal zap: kinds 9 and 10 drop out for 20 points, and kinds 16 to 21 drop out for none.
	 * Super zap: kinds 5 to 8 are given fallSpeed 524288, the same value an attack gives, for 20
	 * points each.
	 */
	public void zapLane(int laneNum, boolean superZap)
	{
		for (Lane lane = laneSprites[laneNum]; lane != null; lane = lane.next) {
			for (Walker walker = lane.firstNode; walker != null; walker = walker.next) {
				int type = walker.kind;
				if (!superZap) {
					if (type == 9 || type == 10) {
						engine.playSound(45);
						walker.dropOut();
						engine.lastScore += 20;
					} else if (type >= 16 && type <= 21) {
						engine.playSound(45);
						walker.dropOut();
					}
				} else if (type == 5 || type == 6 || type == 7 || type == 8) {
					engine.playSound(45);
					walker.fallSpeed = 524288;
					engine.lastScore += 20;
				}
			}
		}
	}

	/**
	 * Draws only lanes whose band from laneTops[i] to laneTops[i+1] + 3 meets the view. For the
	 * directly placed walkers only the list head's draw is called.
	 */
	public void drawLanes(Graphics g)
	{
		int topLimit = cameraY;
		int botLimit = topLimit + height;
		for (int i = 0; i < laneCount; i++) {
			if (laneTops[i + 1] + 3 > topLimit && laneTops[i] < botLimit) {
				Lane lane = laneSprites[i];
				while (lane != null) {
					lane.draw(g);
					lane = lane.next;
				}

				if (laneEffects[i] != null) {
					laneEffects[i].draw(g, 0);
				}
			}
		}
	}

	/**
	 * Draws the effect of the last zap over its lane: a fading flash for a normal zap, random
	 * sparkles for a super zap.
	 */
	public void drawZap(Graphics g)
	{
		if (flashTimer != 0) {
			// fading flash over the zapped lane
			Lane lane = laneSprites[laneGetYLane(zapY)];
			// The colour brightens as the timer runs down: flashTimer 6 gives (159, 159, 255) and
			// 1 gives (239, 239, 255).
			int d = 255 - (flashTimer << 4);
			int sty = lane.y - 2 - cameraY;
			engine.applyClip(g);
			g.setColor(d, d, 255);
			g.fillRect(0, sty - (36 - (lane.cullBound << 1)), width, 36 - lane.cullBound);
		} else if (sparkleTimer != 0 && showMessage == false) {
			// sparkles over the zapped lane
			engine.applyClip(g);
			Lane lane = laneSprites[laneGetYLane(zapY)];
			g.setColor(0, 150, 0);
			int sty = lane.y - 2 - cameraY;
			int top = sty - (36 - (lane.cullBound << 1));
			int size = 1;
			int base = 2;
			// With base 2 the thresholds are 0, 1, 6 and 8. From 12 down to 8 the size stays 1, at
			// 7 and 6 it is 2, and from 5 to 1 it is 3.
			if (sparkleTimer < base / 4) {
				size = 1;
			} else if (sparkleTimer < base / 2) {
				size = 2;
			} else if (sparkleTimer < base * 3) {
				size = 3;
			} else if (sparkleTimer < base * 4) {
				size = 2;
			}
			for (int n = 99; n >= 0; n--) {
				g.fillRect(Math.abs(engine.random.nextInt()) % width, top + Math.abs(engine.random.nextInt()) % (36 - lane.cullBound), size, size);
			}
			return;
		}
	}

	/**
	 * Resolves the player against the world after movement. It clamps the top, hurts the player
	 * below the map, then visits lanes from bottom to top that overlap the player's vertical span.
	 * In each lane the directly placed walkers come first, then each platform and its riders;
	 * riders use the platform's x and speed.
	 */
	public void checkCollision()
	{
		resetCollision();
		int y = playerY;
		int bottom = y + spriteHeight;
		if (laneTops[0] > y) {
			checkTop();
		}
		if (playerY > mapHeight) {
			playerHit();
		}
		for (int i = laneCount - 1; i >= 0; i--) {
			if (laneTops[i + 1] + 3 > y && laneTops[i] < bottom) {
				for (Walker walker = laneEffects[i]; walker != null; walker = walker.next) {
					collideWalker(walker, 0, 0);
				}
				for (Lane lane = laneSprites[i]; lane != null; lane = lane.next) {
					collideLane(lane);
					for (Walker walker = lane.firstNode; walker != null; walker = walker.next) {
						collideWalker(walker, lane.x, lane.speed);
					}
				}
			}
		}
	}

	public void resetCollision()
	{
		// Clears the per-frame collision state; if nothing is stood on this frame, step stays 4096
		// and the next movePlayer treats the player as airborne.
		leftBoundX = -65536;
		rightBoundX = 65536;
		step = 4096;
		// wasOnTeleporter keeps last frame's teleporter contact. A teleporter fires only on the
		// first frame of standing on it, so holding still on one does not bounce the player back
		// and forth.
		wasOnTeleporter = onTeleporter;
		onTeleporter = false;
		hitCount = 0;
	}

	/**
	 * Keeps the player at least 18 pixels from the top of the map.
	 */
	public void checkTop()
	{
		if (playerY < 18) {
			setPlayerY(18);
		}
	}

	/**
	 * Pushes the player out of a platform. The platform centre is wrapped toward the player, and
	 * platforms 256 or more wide match at any x. The previous centre passed to computePushOut
	 * removes the platform's own motion this frame, so being carried is not taken as entering from
	 * the side.
	 */
	public void collideLane(Lane lane)
	{
		int half = lane.width >> 1;
		int centerX = lane.x + half;
		if (playerX < centerX - (mapWidth >> 1)) {
			centerX -= mapWidth;
		}
		int reach = spriteWidth2 + half;
		if ((playerX > centerX - reach && playerX < centerX + reach || lane.width >= 256) && playerY + spriteHeight > lane.y && playerY < lane.y + lane.cullBound) {
			// A side hit moves the player horizontally within the frame's bounds; otherwise the
			// player lands on top or is pushed below.
			computePushOut(centerX, half, lane.y, lane.cullBound, centerX - lane.speed, lane.y);
			if (sideHit && targetX >= leftBoundX && targetX <= rightBoundX) {
				if (targetX < playerX && rightBoundX > targetX) {
					rightBoundX = targetX;
				}
				if (targetX > playerX && leftBoundX < targetX) {
					leftBoundX = targetX;
				}
				setPlayerX(targetX);
			} else {
				// standing on the platform: carry the player along
				if (targetY < playerY) {
					step = lane.speed;
				}
				setPlayerY(targetY);
			}
		}
	}

	/**
	 * Same push-out as collideLane for solid kinds 1, 2 and 4; every other kind is a pickup,
	 * switch or hazard acting on contact. The walker's centre x is laneX plus half its position.
	 * Kinds 4 and below also use the copy nearest the player across the wrap.
	 */
	public void collideWalker(Walker walker, int laneX, int laneSpeed)
	{
		int half = walker.halfWidth;
		int centerX = laneX + (walker.position >> 1);
		if (centerX >= mapWidth) {
			centerX -= mapWidth;
		}
		if (walker.kind <= 4) {
			if (centerX >= playerX + (mapWidth >> 1)) {
				centerX -= mapWidth;
			} else if (centerX <= playerX - (mapWidth >> 1)) {
				centerX += mapWidth;
			}
		}
		int reach = spriteWidth2 + half;
		if (playerX > centerX - reach && playerX < centerX + reach && playerY + spriteHeight > walker.y && playerY < walker.y + walker.height) {
			switch (walker.kind) {
			case 1:
			case 2:
			case 4:
				// solid
				hitCount++;
				computePushOut(centerX, half, walker.y, walker.height, centerX - laneSpeed, walker.y);
				if (sideHit && targetX >= leftBoundX && targetX <= rightBoundX) {
					if (targetX < playerX && rightBoundX > targetX) {
						rightBoundX = targetX;
					}
					if (targetX > playerX && leftBoundX < targetX) {
						leftBoundX = targetX;
					}
					setPlayerX(targetX);
					return;
				}
				// Landing on a solid counts only when its bottom is at least 36 pixels below the
				// player's top.
				if (targetY < playerY && walker.y + walker.height - playerY >= 36) {
					step = laneSpeed;
					setPlayerY(targetY);
					return;
				}
				if (targetY > playerY && topHit) {
					setPlayerY(targetY);
					return;
				}
				// squeezed between two blocks
				if (hitCount >= 2) {
					playerHit();
				}
				return;
			case 3:
				// level exit
				walker.mode = 4;
				// The exit completes the level only when the player's feet are level with its
				// bottom, within 10 pixels of its centre, and its animation is on the last frame.
				// Touching it sets mode 4.
				if (walker.y + walker.height == playerY + spriteHeight && playerX >= centerX - 10 && playerX <= centerX + 10 && walker.frame == walker.sprite.frameCount - 1) {
					result = levelComplete();
				}
				return;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				break;
			case 9:
				if (currentSprite == crouchSprite) {
					return;
				}
				break;
			case 11:
				// time bonus or penalty
				if (walker.frame == 0) {
					engine.playSound(47);
					// Frame 0 adds 400 frames, capped at 3999 (3800 becomes 3999); any other frame
					// subtracts 400, floored at 0.
					int time = timeLeft + 400;
					if (time > 3999) {
						time = 3999;
					}
					timeLeft = time;
				} else {
					engine.playSound(46);
					int time = timeLeft - 400;
					if (time < 0) {
						time = 0;
					}
					timeLeft = time;
				}
				walker.dropOut();
				return;
			case 12:
				// A powerup is left in place while either powerup is held.
				if (!hasSuperPowerup && !hasPowerup) {
					engine.playSound(47);
					hasPowerup = true;
					walker.dropOut();
				}
				return;
			case 13:
				// extra life
				if (engine.lives < 3) {
					engine.playSound(47);
					engine.lives++;
					walker.dropOut();
				}
				return;
			case 14:
				// key
				if (!hasKey) {
					engine.playSound(47);
					hasKey = true;
					// The key remembers the gate it opens through its first path entry.
					keyRef = walker.path != null ? walker.path[0] : -1;
					walker.dropOut();
				}
				return;
			case 15:
				if (!hasSuperPowerup && !hasPowerup) {
					engine.playSound(47);
					hasSuperPowerup = true;
					walker.dropOut();
				}
				return;
			case 16:
			case 17:
				{
					engine.playSound(46);
					int time = timeLeft - 400;
					if (time < 0) {
						time = 0;
					}
					timeLeft = time;
					walker.dropOut();
					return;
				}
			case 18:
				engine.playSound(46);
				slowDownTimer = 120;
				walker.dropOut();
				return;
			case 19:
				engine.playSound(46);
				speedUpTimer = 120;
				walker.dropOut();
				return;
			case 20:
				// drop to the bottom lane
				engine.playSound(46);
				setPlayerPos(playerX, laneGetTop(laneCount) - 24 - spriteHeight);
				invulnerableTimer = 24;
				walker.dropOut();
				return;
			case 21:
				{
					// drop one lane down
					engine.playSound(46);
					int lowest = laneGetTop(laneCount) - spriteHeight;
					int below = playerY + 36;
					setPlayerPos(playerX, lowest < below ? lowest : below);
					invulnerableTimer = 24;
					walker.dropOut();
					return;
				}
			case 22:
				// gate opened by the matching key
				if (hasKey && walker.frame == 0 && walker.path != null && keyRef != -1) {
					int laneNum = keyRef & 0xff;
					int laneIndex = keyRef >> 8 & 0xff;
					int walkerIndex = keyRef >> 16 & 0xff;
					if (getEffectAt(getSpriteAt(laneNum, laneIndex), walkerIndex) == walker) {
						engine.playSound(47);
						hasKey = false;
						walker.frame = 1;
						for (int i = walker.path.length - 1; i >= 0; i--) {
							int ref = walker.path[i];
							getEffectAt(getSpriteAt(ref & 0xff, ref >> 8 & 0xff), ref >> 16 & 0xff).mode = 2;
						}
						return;
					}
				}
				return;
			case 23:
				// switch that starts platforms
				if (walker.frame == 0 && walker.path != null) {
					engine.playSound(47);
					walker.frame = 1;
					for (int i = walker.path.length - 1; i >= 0; i--) {
						int ref = walker.path[i];
						getSpriteAt(ref & 0xff, ref >> 8 & 0xff).resume();
					}
					return;
				}
				return;
			case 24:
				// teleporter
				if (walker.y + walker.height == playerY + spriteHeight && playerX >= centerX - 6 && playerX <= centerX + 6 && walker.path != null) {
					if (!wasOnTeleporter) {
						engine.playSound(47);
						int ref = walker.path[0];
						int laneNum = ref & 0xff;
						int laneIndex = ref >> 8 & 0xff;
						int walkerIndex = ref >> 16 & 0xff;
						Lane lane = getSpriteAt(laneNum, laneIndex);
						Walker exit = getEffectAt(lane, walkerIndex);
						int exitX = lane.x + (exit.position >> 1);
						if (exitX >= mapWidth) {
							exitX -= mapWidth;
						}
						// Lands the player with feet on the exit walker's bottom, at its centre x.
						setPlayerPos(exitX, exit.y + exit.height - spriteHeight);
						invulnerableTimer = 24;
					}
					onTeleporter = true;
				}
				return;
			case 25:
				if (!hasJump) {
					engine.playSound(47);
					hasJump = true;
					walker.dropOut();
				}
				return;
			default:
				return;
			}
			// harmful walkers: attacking kills them, touching them hurts
			if (invulnerableTimer == 0 && walker.fallSpeed == 0) {
				// An attack kills unless the player faces away from the walker while the walker
				// faces the same way; a crouch attack always kills. Touching otherwise hurts,
				// using a hit box 3 pixels narrower on each side.
				if (currentSprite != crouchAttackSprite && (currentSprite != attackSprite || (playerX >= centerX ? !spriteFlip : spriteFlip) && walker.facingLeft == spriteFlip)) {
					reach -= 3;
					if (playerX > centerX - reach && playerX < centerX + reach) {
						playerHit();
					}
				} else {
					engine.playSound(45);
					engine.lastScore += 20;
					walker.fallSpeed = 524288;
				}
			}
		}
	}

	/**
	 * Computes the exit position from a box centred at centerX with half-width half, top top and
	 * height h. The entry side comes from the frame-start origin against the previous box: fully
	 * left or right gives a side hit, fully above or below a top hit, otherwise the nearer side by
	 * centres. Example: half 8, spriteWidth2 5, player left of centre 100 gives targetX 87.
	 */
	public void computePushOut(int centerX, int half, int top, int h, int prevCenterX, int prevTop)
	{
		// decide the side from the position before this frame
		boolean pushLeft;
		if (originX <= prevCenterX - (half + originWidth2)) {
			sideHit = true;
			pushLeft = true;
		} else if (originX >= prevCenterX + (half + originWidth2)) {
			sideHit = true;
			pushLeft = false;
		} else {
			sideHit = false;
			pushLeft = playerX < centerX;
		}
		if (pushLeft) {
			targetX = centerX - (half + spriteWidth2);
		} else {
			targetX = centerX + (half + spriteWidth2);
		}
		boolean pushUp;
		if (originY + originHeight <= prevTop) {
			topHit = true;
			pushUp = true;
		} else if (originY >= prevTop + h) {
			topHit = true;
			pushUp = false;
		} else {
			topHit = false;
			pushUp = playerY + (spriteHeight >> 1) < top + (h >> 1);
		}
		if (pushUp) {
			targetY = top - spriteHeight;
		} else {
			targetY = top + h;
		}
	}

	/**
	 * Places the player at x 24 with feet 24 pixels above the bottom lane floor. Needs allocLanes
	 * to have run.
	 */
	public void loadPlayer()
	{
		int startX = 24;
		int startY = laneGetTop(laneCount) - 24;

		// set sprite data
		standSprite = engine.loadSprite(91);
		walkSprite = engine.loadSprite(90);
		jumpSprite = engine.loadSprite(87);
		crouchSprite = engine.loadSprite(85);
		fallSprite = engine.loadSprite(86);
		crouchAttackSprite = engine.loadSprite(88);
		attackSprite = engine.loadSprite(89);

		currentSprite = standSprite;

		spriteWidth = currentSprite.frameWidth;
		spriteHeight = currentSprite.frameHeight;
		spriteWidth2 = spriteWidth >> 1;

		spriteFrame = 0;
		playerX = startX;
		playerXMore = playerX << 16;
		playerY = startY - spriteHeight;
		playerYMore = playerY << 16;
		xsp = 0;
		ysp = 0;
		spriteFlip = false;

		originX = playerX;
		originY = playerY;
		originWidth2 = spriteWidth2;
		originHeight = spriteHeight;
		speedTab = 0;
	}

	public void unloadPlayer()
	{
		standSprite = null;
		walkSprite = null;
		jumpSprite = null;
		spareSprite = null;
		crouchSprite = null;
		fallSprite = null;
		crouchAttackSprite = null;
		attackSprite = null;
		currentSprite = null;

		System.gc();
	}

	/**
	 * Teleports the player. The origin is reset to the new spot so the next push-out does not read
	 * the jump as side entry, and velocity is cleared.
	 */
	public void setPlayerPos(int xpos, int ypos)
	{
		playerX = xpos;
		playerXMore = xpos << 16;
		playerY = ypos;
		playerYMore = playerY << 16;

		step = 4096;
		originX = playerX;
		originY = playerY;
		originWidth2 = spriteWidth2;
		originHeight = spriteHeight;
		xsp = 0;
		ysp = 0;
	}

	/**
	 * While invulnerable the player is hidden whenever bit 1 of timer is set, so it blinks two
	 * frames on, two frames off.
	 */
	public void drawPlayer(Graphics g)
	{
		// blink while invulnerable
		if (invulnerableTimer == 0 || (timer & 2) != 2) {
			int x = playerX - cameraX;
			if (playerX >= mapWidth) {
				x -= mapWidth;
			}
			currentSprite.draw(g, x - spriteWidth2, playerY - cameraY, spriteFrame, spriteFlip ? 8192 : 0);
		}
	}

	/**
	 * Integrates one frame of player motion in 16.16 fixed point and chooses the animation. On the
	 * ground, step is the surface speed and xsp is set relative to it; in the air, keys accelerate
	 * xsp within ±550502. The sprite is switched at the end while keeping the feet in place.
	 */
	public void movePlayer()
	{
		// gravity
		ysp += 186777;

		originX = playerX;
		originY = playerY;
		originWidth2 = spriteWidth2;
		originHeight = spriteHeight;

		// check keys
		int status = engine.pollKeys();
		boolean upKey = false;
		if ((status & 1) != 0) {
			upKey = true;
		}
		boolean downKey = false;
		if ((status & 2) != 0) {
			downKey = true;
		}
		boolean leftKey = (status & 4) != 0;
		boolean rightKey = false;
		if ((status & 8) != 0) {
			rightKey = true;
		}
		boolean fireKey = false;
		if ((status & 0x10) != 0) {
			fireKey = true;
		}

		SpriteSheet nextSprite = null;
		if (cameraMode == 1) {
			if (step != 4096) {
				// on ground, step is the speed of what the player stands on
				int base = step << 16;
				// Without keys, speed relative to the ground above 4 pixels per frame is trimmed
				// to 2 pixels, and anything smaller snaps to the ground speed.
				int rel = xsp - base;
				int move;
				if (!leftKey && !rightKey) {
					// slow down to the ground speed
					if (rel >= 262144) {
						move = 131072;
					} else if (rel <= -262144) {
						move = -131072;
					} else {
						move = 0;
					}
					speedTab = 0;
					if (move == 0 && currentSprite != standSprite && currentSprite != crouchSprite && currentSprite != attackSprite && currentSprite != crouchAttackSprite) {
						nextSprite = standSprite;
						idleCounter = 0;
					}
				} else {
					// flip
					if (spriteFlip != leftKey) {
						spriteFlip = leftKey;
						speedTab = 0;
					}
					// Ramps through walkSpeeds one step per frame, 0 up to 8 px. It restarts at 0
					// when turning, and a slowdown quarters it.
					int speed = walkSpeeds[speedTab] << 16;
					if (speedTab < walkSpeeds.length - 1) {
						speedTab++;
					}
					if (slowDownTimer != 0) {
						move = speed >> 2;
					} else {
						move = speed;
					}
					if (leftKey) {
						move = -move;
					}
					if (currentSprite != walkSprite && currentSprite != attackSprite && currentSprite != crouchAttackSprite) {
						nextSprite = walkSprite;
					}
					// Walking cancels the crouch, so crouching works only while standing still.
					downKey = false;
				}
				xsp = move + base;
				if (upKey) {
					engine.playSound(49);
					// A jump starts at -943718, about -14.4 pixels per frame; gravity adds 186777
					// each frame.
					ysp = -943718;
					nextSprite = jumpSprite;
				} else if (downKey) {
					nextSprite = crouchSprite;
				}
			} else {
				// in the air
				if (leftKey) {
					if (xsp > -550502) {
						if (slowDownTimer != 0) {
							xsp -= 11468;
						} else if (speedUpTimer != 0) {
							xsp -= 137625;
						} else {
							xsp -= 45875;
						}
						// Besides acceleration, each held frame also shifts the player by 114688,
						// 1.75 pixels.
						playerXMore -= 114688;
						if (xsp < -550502) {
							xsp = -550502;
						}
					}
					spriteFlip = true;
				} else if (rightKey) {
					if (xsp < 550502) {
						if (slowDownTimer != 0) {
							xsp += 11468;
						} else if (speedUpTimer != 0) {
							xsp += 137625;
						} else {
							xsp += 45875;
						}
						playerXMore += 114688;
						if (xsp > 550502) {
							xsp = 550502;
						}
					}
					spriteFlip = false;
				}
				if (currentSprite == standSprite && ysp > 0) {
					nextSprite = fallSprite;
				}
			}
			if (fireKey) {
				if (currentSprite != crouchSprite && currentSprite != crouchAttackSprite) {
					if (currentSprite != attackSprite) {
						nextSprite = attackSprite;
					}
				} else if (currentSprite != crouchAttackSprite) {
					nextSprite = crouchAttackSprite;
				}
			}
			// Falling speed is capped at 1258291, about 19.2 pixels per frame.
			if (ysp > 1258291) {
				ysp = 1258291;
			}
			playerXMore += xsp;
			playerYMore += ysp;
		} else if (cameraMode == 2) {
			// free movement
			if (rightKey) {
				playerXMore += 1048576;
			} else if (leftKey) {
				playerXMore -= 1048576;
			}
			if (upKey) {
				playerYMore -= 1048576;
			} else if (downKey) {
				playerYMore += 1048576;
			}
		}
		playerX = playerXMore >> 16;
		playerY = playerYMore >> 16;

		// anim our sprite
		if (currentSprite == crouchSprite) {
			spriteFrame = 0;
		} else if (currentSprite == standSprite) {
			if (spriteFrame == 0) {
				if (++idleCounter == 24) {
					spriteFrame = 1;
					idleCounter = 0;
				}
			} else if (++idleCounter == 12) {
				spriteFrame = 0;
				idleCounter = 0;
			}
		} else if (++spriteFrame == currentSprite.frameCount) {
			spriteFrame = 0;
			if (currentSprite == jumpSprite) {
				nextSprite = fallSprite;
			} else if (currentSprite == attackSprite) {
				nextSprite = standSprite;
			} else if (currentSprite == crouchAttackSprite) {
				nextSprite = crouchSprite;
			}
		}

		if (nextSprite != null) {
			// keep the feet in place when the sprite changes
			playerYMore += spriteHeight << 16;
			currentSprite = nextSprite;
			spriteWidth = currentSprite.frameWidth;
			spriteHeight = currentSprite.frameHeight;
			spriteWidth2 = spriteWidth >> 1;
			spriteFrame = 0;
			playerYMore -= spriteHeight << 16;
			playerY = playerYMore >> 16;
		}
	}

	public void setPlayerX(int x)
	{
		playerX = x;
		playerXMore = playerX << 16;
	}

	public void setPlayerY(int y)
	{
		playerY = y;
		playerYMore = playerY << 16;
		ysp = 0;
	}

	/**
	 * Keeps playerX within 0..mapWidth - 1 by wrapping one map width, which is enough because a
	 * frame never moves the player a whole map width.
	 */
	public void wrapXPos()
	{
		// x pos - repeat map if outside
		if (playerX < 0) {
			playerX += mapWidth;
			playerXMore = playerX << 16;
		} else {
			if (playerX >= mapWidth) {
				playerX -= mapWidth;
				playerXMore = playerX << 16;
			}
		}
	}

	/**
	 * Loads the status bar icons and formats the intro message with the 1-based level number and
	 * the world's name string.
	 */
	public void loadUI()
	{
		jumpIcon = engine.loadSprite(10);

		keyIcon = engine.loadSprite(spriteNumForItem(14));
		powerupIcon = engine.loadSprite(spriteNumForItem(12));
		superPowerupIcon = engine.loadSprite(spriteNumForItem(15));
		speedIcon = engine.loadSprite(spriteNumForItem(16));

		livesIcon = engine.loadSprite(11);
		teleportIcon = engine.loadSprite(84);

		int param[] = new int[1];
		param[0] = engine.level1 + 1;
		String params[] = new String[1];
		params[0] = engine.readEntryString(71 + engine.level2);
		message = engine.loadFormattedText(58, param, params);

		lastScore = -65536;
		lastTime = -65536;
	}

	public void unloadUI()
	{
		jumpIcon = null;
		keyIcon = null;
		powerupIcon = null;
		superPowerupIcon = null;
		speedIcon = null;
		livesIcon = null;
		teleportIcon = null;
		message = null;
		System.gc();
	}

	/**
	 * Draws score, lives, held items, effect icons, the time or teleport icon, and the intro or
	 * hurt message.
	 */
	public void drawUI(Graphics g)
	{
		// get score string
		if (engine.lastScore != lastScore) {
			lastScore = engine.lastScore;
			scoreStr = Integer.toString(engine.lastScore);
		}
		engine.drawText(g, scoreStr, engine.textWidth(4, scoreStr), 1, 0, 4);

		// draw overlay background
		engine.fillRectColor(g, 0, screenHeight - 8, width, 8, 0);

		int ofx = 1;

		// draw lives
		for (int x = 0; x < 3; x++) {
			// Three life slots; slots below the life count use frame 1.
			livesIcon.draw(g, ofx, screenHeight - livesIcon.frameHeight, (x < engine.lives) ? 1 : 0, 0);
			ofx += livesIcon.frameWidth + 1;
		}

		ofx++;

		// if had key
		if (hasKey) {
			keyIcon.draw(g, ofx, screenHeight - keyIcon.frameHeight, 0, 0);
		}
		// Each item slot is always advanced, so icons stay in fixed places whether held or not.
		ofx += keyIcon.frameWidth + 1;

		if (hasSuperPowerup) {
			superPowerupIcon.draw(g, ofx, screenHeight - superPowerupIcon.frameHeight, 0, 0);
		} else if (hasPowerup) {
			powerupIcon.draw(g, ofx, screenHeight - powerupIcon.frameHeight, 0, 0);
		}
		ofx += powerupIcon.frameWidth + 1;

		if (hasJump) {
			jumpIcon.draw(g, ofx, screenHeight - jumpIcon.frameHeight, 0, 0);
		}
		ofx += jumpIcon.frameWidth + 1;

		if (speedUpTimer != 0 || slowDownTimer != 0) {
			speedIcon.draw(g, ofx, screenHeight - speedIcon.frameHeight, 0, 0);
		}

		if (teleportTimer != 0) {
			teleportIcon.draw(g, width - teleportIcon.frameWidth - 4, screenHeight - teleportIcon.frameHeight - 4, 0, 0);
		} else {
			if (timeLeft != lastTime) {
				// Rebuilt only when the time changes; 3999 shows as 99.
				timeStr = Integer.toString(timeLeft / 40);
				lastTime = timeLeft;
			}
			engine.drawText(g, timeStr, width - engine.textWidth(4, timeStr), screenHeight - 10, 0, 4);
		}

		if (!screenHurt) {
			// The intro message shows for the first 36 frames unless the level restarted after a
			// hit.
			if (mode != 4 && timer < 36) {
				engine.drawLines(g, message, 2, true, 0, true, height >> 1);
			}
		} else {
			engine.drawLines(g, engine.loadFormattedText(60, null, null), 2, true, 0, true, height >> 1);
		}
	}

	public void allocBullets()
	{
		bullets = new ScrollingSprite[12];
	}

	public void freeBullets()
	{
		bullets = null;
		System.gc();
	}

	/**
	 * Places a bullet in the first free slot and returns false when all 12 are in use. Kind 9 uses
	 * the ghost sheet, 5 pixels out and 4 lower; other kinds start 8 out and 3 lower. Speed is the
	 * shooter's speed plus 3 in the firing direction.
	 */
	public boolean spawnBullet(int x, int y, int speed, boolean left, int type)
	{
		for (int i = 0; i < 12; i++) {
			if (bullets[i] == null) {
				SpriteSheet s;
				int spd;
				int startX;
				if (type == 9) {
					s = ghostBulletSprite;
					spd = 3;
					y += 4;
					startX = x + (left ? -5 : 5);
				} else {
					s = bulletSprite;
					spd = 3;
					y += 3;
					startX = x + (left ? -8 : 8);
				}
				bullets[i] = new ScrollingSprite(startX, y, speed + (left ? -spd : spd), s, this);
				return true;
			}
		}
		return false;
	}

	public void drawBullets(Graphics g)
	{
		for (int i = 11; i >= 0; i--) {
			ScrollingSprite bullet = bullets[i];
			// drawAndStep returning true frees the slot.
			if (bullet != null && bullet.drawAndStep(g)) {
				bullets[i] = null;
			}
		}
	}

	public void checkVsBullets()
	{
		// Crouching or invulnerability dodges bullets unless cheat 5 is on.
		if (currentSprite != crouchSprite && invulnerableTimer == 0 || GameCanvas.cheat5Unlocked) {
			for (int i = 11; i >= 0; i--) {
				ScrollingSprite bullet = bullets[i];
				if (bullet != null) {
					int reach = spriteWidth2 + bullet.halfWidth;
					// Box overlap between the player and each bullet; each overlapping bullet
					// calls playerHit.
					if (playerX > bullet.x - reach && playerX < bullet.x + reach && playerY + spriteHeight > bullet.y && playerY < bullet.y + bullet.spriteHeight) {
						playerHit();
					}
				}
			}
			return;
		}
	}

	/**
	 * Removes a bullet that overlaps a rider of kinds 1 to 4 on the platforms of the bullet's
	 * lane; the loops end once the bullet is gone.
	 */
	public void stopBullets()
	{
		// bullets stop at solid walkers
		for (int slot = 11; slot >= 0; slot--) {
			ScrollingSprite bullet = bullets[slot];
			if (bullet != null) {
				int laneNum = laneGetYLane(bullet.y);
				for (Lane lane = laneSprites[laneNum]; lane != null && bullet != null; lane = lane.next) {
					for (Walker walker = lane.firstNode; walker != null && bullet != null; walker = walker.next) {
						int type = walker.kind;
						if (type >= 1 && type <= 4) {
							int reach = walker.halfWidth + bullet.halfWidth;
							int centerX = lane.x + (walker.position >> 1);
							if (centerX > bullet.x - reach && centerX < bullet.x + reach && walker.y + walker.height > bullet.y && walker.y < bullet.y + bullet.spriteHeight) {
								bullets[slot] = null;
								bullet = null;
							}
						}
					}
				}
			}
		}
	}
}
