/*
 * Runs one tile-based platform level. reset loads the dialog text, the HUD images and the level
 * bytes, turns the bytes into a spawn table sorted along the scroll axis, and places the player
 * and the camera. update then advances play, dialog, the victory pose or the pause and quit
 * prompts each frame. Objects live in numbered Stage sprite lists: 0 platforms and hazards, 1
 * carriable items, 2 enemies, 3 the player, 4 carried, thrown and flung objects, 5 enemy attacks,
 * 6 the companion and effects. The player keeps its state bit in ints[0], its allowed-input bits
 * in ints[1] and its flags in ints[2]. Positions and velocities are fixed point, 64 units per
 * pixel.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
	/**
	 * Screen state: 0 playing, 1 paused, 2 quit prompt, 3 game over. paint picks the overlay image
	 * from it, and update runs play only in 0.
	 */
	public byte state = 0;
	/**
	 * Static play mode inside state 0: 0 normal play, 1 dialog, 2 victory pose after a world-0
	 * boss, 3 closing dialog after a boss. reset clears it and picks 1 for stages that have an
	 * opening text.
	 */
	public static byte mode = 0;

	/**
	 * Holds the tile map, the numbered sprite lists and the views that the objects of this class
	 * are moved through.
	 */
	private Stage stage = new Stage();
	/**
	 * The first Stage view. Its left, top, width and height form the camera rectangle that the
	 * range checks here use, and its screenY is slid during the HUD and dialog transitions.
	 */
	private Viewport view;

	/**
	 * Camera position in level pixels. reset, scrollCamera and the boss ground-pound shake write
	 * it to views[0].
	 */
	public int scrollX;
	public int scrollY;

	/**
	 * True when the stage is wider than it is tall. Spawns are then sorted and released by x and
	 * the camera follows x; otherwise they go by y and the camera moves up.
	 */
	public boolean horizontal;
	/**
	 * Set only for world 0 stages 5 and 8. Such tall levels rise by scrollStep each frame instead
	 * of following the player.
	 */
	public boolean autoScroll;
	/**
	 * True on frames when the self-scrolling camera moved. The bonus wave and behaviour 18
	 * subtract scrollStep so they keep their place on screen.
	 */
	public boolean cameraMoved;
	/**
	 * When false, updatePlayerAnim skips handleInput; reset sets it back to true.
	 */
	public boolean keysEnabled;

	private Image pausedImage;
	private Image quitImage;
	private Image quitYesImage;
	private Image quitNoImage;
	private Image gameOverImage;

	private ImageStrip dialogFrame;
	private ImageStrip portraits;
	private ImageStrip dialogPointer;
	/**
	 * Dialog lines for the current text, split on backquotes. Lines "0" to "4" switch the speaker
	 * instead of being shown.
	 */
	private String[] messages;
	/**
	 * Frame 0 is the HUD bar, whose height is also the gap left above the view; frame 1 is one
	 * life icon.
	 */
	private ImageStrip lifeIcons;
	/**
	 * 13 frames: digits 0 to 9 at their own index, and the frames from 10 up, which paint picks by
	 * worldIndex + 10.
	 */
	private ImageStrip digitFont;

	public Popup dialog;
	/**
	 * Index of the next line nextMessage will read; initDialog resets it to 0.
	 */
	public byte messageIndex;
	/**
	 * Portrait chosen by the last speaker line, 0 to 4. Speaker 4 shows no portrait and no
	 * pointer.
	 */
	public byte speaker;
	/**
	 * Frames since the last press of key mask 295008 while the game is not hidden. Below 49 the
	 * portrait's second frame blinks.
	 */
	public int idleTicks;

	/**
	 * Static, so they carry over between stages, and advanceLevel stores them with Input.setStat.
	 * extras are spares spent on each death fall, lives are hits left (0 to 3), and coins wrap at
	 * 50.
	 */
	public static byte extras = 4;
	public static byte coins = 0;
	public static byte lives = 3;

	private Sprite player;
	private Sprite companion;
	/**
	 * Object the player carries, or null. Whether it is set decides between the plain and the
	 * carrying variant of each player state.
	 */
	private Sprite targetSprite;
	/**
	 * Set when an enemy with placement rule 5 spawns. While it is non-null the camera stops, and
	 * the end of a dialog checks its health.
	 */
	private Sprite boss;
	/**
	 * Per-type prototypes indexed by sprite type and filled by configureSprite. Every live object
	 * is made from one of them by spawnCopy.
	 */
	private Sprite[] templates;

	/**
	 * Stage.loadLevel gets the id worldIndex * 10 + stageIndex, so world 1 stage 3 loads level 13.
	 */
	public static byte worldIndex = 0;
	public static byte stageIndex = 0;

	/**
	 * Frames of play since reset. It drives the invulnerability blink, the animation of types 21
	 * to 23 and the bonus wave.
	 */
	private int frame = 0;
	/**
	 * Pixels per frame that the self-scrolling camera rises. It is set from a type 28 object's
	 * param when that object spawns.
	 */
	private static int scrollStep = 0;
	private byte[] levelData;
	/**
	 * One row per level object: {type, kind 0 to 3, tile x in pixels, tile y in pixels, param 0 to
	 * 63}. Type 0 marks the player's start.
	 */
	private short[][] spawnTable;
	/**
	 * First row that updateObjects has not yet released; every earlier row has spawned or is the
	 * player's row.
	 */
	private int spawnIndex;
	/**
	 * Vertical offset that centres the five-line text block inside the inner area of the dialog
	 * frame.
	 */
	private int textOffset;

	/**
	 * The list-0 object the player stands on this frame. checkTriggers and updatePlayerAnim
	 * rebuild it.
	 */
	public Sprite platform;
	/**
	 * The last type 14 enemy spawned. checkTriggers lifts it onto any type 28 platform it
	 * overlaps.
	 */
	public Sprite floorRider;

	/**
	 * All loading happens in reset, which reads the static world and stage indices.
	 */
	public GameScreen() {
		reset();
	}

	/**
	 * Steps run in a fixed order. The text is loaded first because it decides mode. The images are
	 * loaded before closePackage. horizontal is set before parseLevel, which sorts by it. Spawning
	 * comes before the view is placed.
	 */
	public final void reset() {
		// Clears the per-level references so nothing from the previous stage survives; the static
		// lives, coins and extras are kept.
		this.view = null;
		this.frame = 0;
		this.spawnIndex = 0;
		this.player = null;
		this.companion = null;
		this.targetSprite = null;
		this.boss = null;
		this.templates = null;
		this.state = 0;
		mode = 0;
		this.keysEnabled = true;
		// Only these stages get an opening dialog. On any other stage mode stays 0 and no text is
		// loaded.
		if (worldIndex == 0) {
			switch (stageIndex) {
			case 0:
				loadText(0);
				mode = 1;
				break;
			case 1:
				loadText(1);
				mode = 1;
				break;
			case 5:
				loadText(2);
				mode = 1;
				break;
			case 8:
				loadText(3);
				mode = 1;
				break;
			case 9:
				loadText(4);
				mode = 1;
				break;
			}
		} else {
			switch (stageIndex) {
			case 0:
				loadText(5);
				mode = 1;
				break;
			case 1:
				loadText(6);
				mode = 1;
				break;
			case 4:
				loadText(7);
				mode = 1;
				break;
			case 9:
				loadText(8);
				mode = 1;
				break;
			}
		}
		Input.clear();
		Input.setProgress(5);
		// Every loadImage below reads from this package, so it must run before closePackage.
		Resources.openPackage("/else.pak");
		if (mode == 1) {
			loadDialogImages();
		}
		// The HUD and overlay images load once per instance, and later resets reuse them.
		if (pausedImage == null) {
			pausedImage = Resources.loadImage(13);
			quitImage = Resources.loadImage(16);
			quitYesImage = Resources.loadImage(30);
			quitNoImage = Resources.loadImage(15);
			gameOverImage = Resources.loadImage(14);
			lifeIcons = new ImageStrip();
			lifeIcons.addFrame(Resources.loadImage(25));
			lifeIcons.addFrame(Resources.loadImage(26));
			digitFont = new ImageStrip();
			for (int i = 0; i < 13; i++) {
				digitFont.addFrame(Resources.loadImage(i));
			}
		}
		Resources.closePackage();
		if (mode == 1) {
			// initDialog needs the sizes of dialogFrame, so it runs only after the dialog images
			// are loaded.
			initDialog();
		}
		Input.setProgress(20);
		this.levelData = this.stage.loadLevel(worldIndex * 10 + stageIndex);
		this.autoScroll = (worldIndex == 0 && (stageIndex == 5 || stageIndex == 8));
		Input.setProgress(70);
		this.horizontal = (this.stage.width > this.stage.height);
		parseLevel(this.levelData);
		Input.setProgress(80);
		spawnEntities();
		Input.setProgress(90);
		this.stage.reset();
		this.view = this.stage.views[0];
		// The view is shortened by the HUD bar's height and moved down below the bar.
		this.view.setSize(Resources.width, Resources.height - lifeIcons.getHeight(0));
		this.view.setOrigin(Resources.originX, Resources.originY + lifeIcons.getHeight(0));
		// The starting camera matches the rule scrollCamera follows later. Self-scrolling levels start
		// at the bottom. Wide levels put the player 2/5 of the way in from the left. Tall levels
		// centre the player vertically.
		if (autoScroll) {
			if (!this.horizontal) {
				// Operator precedence makes this (stage.width - view.width) >> 1, which centres
				// the level: widths 320 and 240 give 40.
				this.scrollX = this.stage.width - this.view.width >> 1;
				this.scrollY = this.stage.height - this.view.height;
			}
		} else if (this.horizontal) {
			// With player x 300 and view width 240, the camera starts at 300 - 96 = 204.
			this.scrollX = this.player.x - this.view.width * 2 / 5;
			this.scrollY = this.stage.height - this.view.height;
		} else {
			this.scrollX = this.stage.width - this.view.width >> 1;
			// With player y 500 and view height 200, the camera starts at 400.
			this.scrollY = this.player.y - this.view.height / 2;
		}
		this.stage.views[0].setPosition(this.scrollX, this.scrollY);
		// Spawns the objects already in range before the first frame is drawn.
		updateObjects();
		Input.setProgress(100);
	}

	/**
	 * Loads 8 portrait frames (two per speaker), the pointer and two frame pieces, but only when
	 * portraits is null. clearDialog nulls it, so the next dialog reloads them. This must run
	 * while else.pak is open.
	 */
	private final void loadDialogImages() {
		if (this.portraits == null) {
			this.portraits = new ImageStrip();
			for (int i = 0; i < 8; i++) {
				this.portraits.addFrame(Resources.loadImage(17 + i));
			}
			this.dialogPointer = new ImageStrip();
			this.dialogPointer.addFrame(Resources.loadImage(27));
			this.dialogFrame = new ImageStrip();
			for (int i = 0; i < 2; i++) {
				this.dialogFrame.addFrame(Resources.loadImage(28 + i));
			}
		}
	}

	/**
	 * Builds the text popup to fit the frame's inner area: the width of piece 1, and the height of
	 * piece 0 minus twice the height of piece 1. Five blank lines give the height of a full box so
	 * textOffset can centre it; then the first line is shown.
	 */
	private final void initDialog() {
		this.messageIndex = 0;
		this.speaker = 0;
		this.idleTicks = 0;
		this.dialog = new Popup(1, this.dialogFrame.getWidth(1),
				this.dialogFrame.getHeight(0) - (this.dialogFrame.getHeight(1) << 1), -67139, 0, -13098478, 2);
		Resources.setFontSize(8);
		this.dialog.setText("\n\n\n\n\n");
		this.textOffset = this.dialogFrame.getHeight(0) - (this.dialogFrame.getHeight(1) << 1) - this.dialog.height >> 1;
		nextMessage();
	}

	/**
	 * Drops the dialog images, the popup and the text. reset reloads them through loadDialogImages
	 * when the next stage needs a dialog.
	 */
	private final void clearDialog() {
		this.dialogPointer = null;
		this.dialogFrame = null;
		this.portraits = null;
		this.dialog = null;
		this.messages = null;
	}

	/**
	 * Timing is driven by update; this hook does nothing.
	 */
	@Override
    public final void onFrame(int deltaMs) {
    }

	/**
	 * Only the first type-0 row places the player, and the loop breaks after it. Then every
	 * non-null Stage.sprites entry from 1 up becomes a template.
	 */
	private final void spawnEntities() {
		this.templates = new Sprite[Stage.sprites.length];
		for (int i = 0; i < this.spawnTable.length; i++) {
			if (this.spawnTable[i][0] == 0) {
				initPlayer();
				// Kind 3 wants facing 2 and every other kind wants facing 0. setAnim(2) is how
				// this class turns a sprite around.
				if (this.spawnTable[i][1] == 3) {
					if (this.player.facing == 0) {
						this.player.setAnim(2);
					}
				} else if (this.player.facing == 2) {
					this.player.setAnim(2);
				}
				// Centres the player on the tile and rests its bottom on the tile's lower edge: fy
				// = tile top + tileH - offsetY - height.
				int fx = this.spawnTable[i][2] + (this.stage.tileW >> 1);
				int fy = this.spawnTable[i][3] + this.stage.tileH;
				fy -= this.player.strip.getOffsetY(0);
				fy -= this.player.strip.getHeight(0);
		        this.player.setPosition(fx << 6, fy << 6);
		        break;
			}
		}
		for (int i = 1; i < Stage.sprites.length; i++) {
			if (Stage.sprites[i] != null) {
				configureSprite(i);
			}
		}
	}

	/**
	 * data holds the knockback direction, the death-rise frames and the effect offset. shorts holds
	 * the stun, knockback and invulnerability counters. ints starts in state 1 with mode 6421,
	 * matching setPlayerState(1).
	 */
	private final void initPlayer() {
		this.player = Stage.sprites[0];
		this.player.data = new byte[] {
				0, 10, 0, -10
		};
		this.player.shorts = new short[] {
				30, 10, 0
		};
		this.player.ints = new int[] {
				1, 6421, 0, 0
		};
		this.player.visible = true;
		this.player.pushable = true;
		this.player.collidable = true;
		setPlayerState(1);
		// The player goes into list 3. The companion goes into list 6, which also holds the
		// effects, and stays hidden until updateCompanion shows it.
		this.stage.addSprite(3, this.player);
		this.companion = Stage.sprites[1];
		this.companion.visible = false;
		this.stage.addSprite(6, this.companion);
	}

	/**
	 * Fills the arrays that spawnCopy clones for each type. For 9-byte data: data[0] list rule,
	 * data[1] damage dealt when thrown, data[2]/data[3] effect offset, data[4] 0 when shots
	 * can hit it, data[5] health, data[6] 1 to revert to a carriable item at 1 health, data[7]
	 * death fling direction, data[8] placement rule.
	 */
	private final void configureSprite(int type) {
		// Templates are the Stage.sprites objects themselves, tagged with their type. In shorts,
		// the entry at index ints[0] picks the updateBehavior case, shorts[3] is the walk rule,
		// shorts[4] the ledge rule, shorts[5] the shield rule, and shorts[6] (100) the death
		// fling.
		this.templates[type] = Stage.sprites[type];
		this.templates[type].type = (byte) type;
		switch (type) {
		case 2:
			this.templates[type].ints = new int[] {
					0, 0
			};
			this.templates[type].data = new byte[] {
					1, 1
			};
			return;
		case 3:
			this.templates[type].ints = new int[] {
					0, 0
			};
			this.templates[type].data = new byte[] {
					2, 3
			};
			return;
		case 5:
			this.templates[type].ints = new int[] {
					0, 0
			};
			this.templates[type].data = new byte[] {
					0, 0
			};
			return;
		case 8:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 0, 1, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					1, 8, 8, 80, 90, 70, 100
			};
			// In the 11-int arrays: ints[0] state, ints[1] spawn row, ints[2] speed or angle,
			// ints[3] jump speed or step, ints[4] distance, radius or delay, ints[5] counter,
			// ints[6] horizontal wake range, ints[7] and ints[8] vertical wake ranges when the
			// object is below or above the player, ints[9] scratch.
			this.templates[type].ints = new int[] {
					0, 0, 0, 1024, 0, 0, 2 * this.stage.tileW, Resources.height, Resources.height, 0, 0
			};
			return;
		case 9:
			this.templates[type].data = new byte[] {
					4, 3, 5, -18, 0, 2, 1, 0, 0
			};
			this.templates[type].shorts = new short[] {
					4, 3, 3, 82, 92, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 192, 1024, 5 * this.stage.tileW, 0, 3 * this.stage.tileW, 3 * this.stage.tileW,
					3 * this.stage.tileW, 0, 0
			};
			return;
		case 10:
			this.templates[type].data = new byte[] {
					4, 3, 18, -22, 0, 2, 1, 0, 0
			};
			this.templates[type].shorts = new short[] {
					3, 3, 3, 81, 92, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 256, 1024, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 11:
			this.templates[type].data = new byte[] {
					4, 3, 12, -22, 0, 2, 1, 0, 0
			};
			this.templates[type].shorts = new short[] {
					0, 0, 0, 80, 90, 72, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 12:
			this.templates[type].data = new byte[] {
					4, 3, 0, -14, 0, 3, 1, 0, 0
			};
			this.templates[type].shorts = new short[] {
					2, 2, 2, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 1152, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 13:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 1, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					5, 5, 5, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 384, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 14:
			this.templates[type].data = new byte[] {
					4, 3, 15, -12, 0, 2, 1, 0, 0
			};
			this.templates[type].shorts = new short[] {
					4, 4, 4, 80, 91, 71, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 64, 0, 6 * this.stage.tileW, 0, 0, 0, 0, 0, 0
			};
			return;
		case 15:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 0, 1, 0, 0, 1
			};
			this.templates[type].shorts = new short[] {
					6, 7, 5, 80, 91, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 512, 384, 0, 0, Resources.width, Resources.height, this.stage.tileW, 0, 0
			};
			return;
		case 16:
			// Effect template. ints[0] holds the key that followEffect and removeEffect match: -1
			// for the player, or a spawn row.
			this.templates[type].ints = new int[] {
					0
			};
			return;
		case 17:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 0, 6, 0, 0, 5
			};
			this.templates[type].shorts = new short[] {
					41, 41, 41, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 192, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 18:
			this.templates[type].data = new byte[] {
					5, 1, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					51, 51, 51, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 19:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 0, 8, 0, 0, 5
			};
			this.templates[type].shorts = new short[] {
					44, 44, 44, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 1536, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 20:
			this.templates[type].data = new byte[] {
					5, 1, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					45, 46, 46, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 21:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					13, 13, 13, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 22:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					13, 13, 13, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 23:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					13, 13, 13, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 24:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					15, 15, 15, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 25:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 2, 0, 0, 0, 4
			};
			this.templates[type].shorts = new short[] {
					16, 16, 16, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 256, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 26:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					1, 1, 1, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 27:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					17, 17, 17, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 28:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					18, 18, 18, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 29:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					19, 19, 19, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 64, 64, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 30:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					20, 20, 20, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 31:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 2, 0, 0, 0, 7
			};
			this.templates[type].shorts = new short[] {
					21, 21, 21, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, -5760, 640,
					this.stage.tileW + (this.templates[type].strip.getWidth(0) >> 1) << 6,
					0, 0, 0, 0, 0, 0
			};
			return;
		case 32:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					1, 1, 1, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 33:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					22, 22, 22, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 34:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					1, 1, 1, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 35:
			this.templates[type].data = new byte[] {
					0, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					23, 23, 23, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		case 36:
			this.templates[type].data = new byte[] {
					4, 0, 0, 0, 2, 0, 0, 0, 0
			};
			this.templates[type].shorts = new short[] {
					24, 24, 24, 80, 90, 70, 100
			};
			this.templates[type].ints = new int[] {
					0, 0, 1024, 0, 0, 0, 0, 0, 0, 0, 0
			};
			return;
		}
	}

	/**
	 * Level bytes hold a count, then groups of {type, n, then n triples of (column, row, flags)}.
	 * The low 2 bits of flags are the kind and the rest is the param. For example 2, 9, 2, 3, 4,
	 * 7, 5, 4, 1 gives two type 9 rows: tile (3,4) with kind 3 and param 1, and tile (5,4) with
	 * kind 1 and param 0. The group sizes must add up to count exactly.
	 */
	private final void parseLevel(byte[] data) {
		int pos = 1;
		int count = data[0] & 0xFF;
		this.spawnTable = new short[count][];
		int row = 0;
		while (row < count) {
			int group = data[pos++] & 0xFF;
			int n = data[pos++] & 0xFF;
			for (int j = 0; j < n; j++) {
				int px = data[pos++] & 0xFF;
				int py = data[pos++] & 0xFF;
				// Rows are stored in pixels, and the short casts need each coordinate below 32768.
				px *= this.stage.tileW;
				py *= this.stage.tileH;
				int flags = data[pos++] & 0xFF;
				int kind = flags & 0x3;
				this.spawnTable[row] = new short[] {
						(short) group, (short) kind, (short) px, (short) py, (short) (flags >>> 2)
				};
				row++;
			}
		}
		// Wide levels sort by x ascending and tall ones by y descending, which is the order
		// updateObjects releases rows in.
		this.spawnTable = (this.horizontal ? sortRows(this.spawnTable, 2, true) : sortRows(this.spawnTable, 3, false));
	}

	/**
	 * Runs one frame. Pause, the quit prompt and game over only wait for keys; in state 0 the
	 * static mode decides which systems run.
	 */
	@Override
    public final void update() {
		if (this.state == 0) {
			// Key mask 131072 pauses and 65536 opens the quit prompt. Both are checked before any
			// mode work.
			if (Input.isPressed(131072)) {
				this.state = 1;
			} else if (Input.isPressed(65536)) {
				this.state = 2;
			} else if (mode == 0) {
				// Slides the view's screen position to just below the HUD: a quarter of the gap
				// per frame, then half, then the rest, so it lands exactly. A gap of 10 moves 2,
				// 2, 1, 1, 1, 1, 1, 1. Play waits until the slide is done.
				int dy = Resources.originY + lifeIcons.getHeight(0) - this.view.screenY;
				if (dy != 0) {
					int k = dy >> 2;
					if (k == 0) {
						k = dy >> 1;
						if (k == 0) {
							k = dy;
						}
					}
					this.view.screenY += k;
					return;
				}
                // The order matters: spawning first; then list 0, which sets the platform and push
                // flags; then items, attacks, enemies, thrown objects and the player; and last the
                // camera, from the player's new position.
                if (!Input.isHidden()) {
                    updateObjects();
                    checkTriggers();
                    updateItems();
                    updateHazards();
                    updateNpc();
                    updateProjectiles();
                    updatePlayer();
                    scrollCamera();
                    this.frame++;
                }
			} else if (mode == 1) {
				// Dialog modes move the view up by the frame height to make room for the dialog
				// box.
				int dy = (Resources.originY + lifeIcons.getHeight(0) - dialogFrame.getHeight(0)) - this.view.screenY;
				if (dy != 0) {
					int k = dy >> 2;
					if (k == 0) {
						k = dy >> 1;
						if (k == 0) {
							k = dy;
						}
					}
					this.view.screenY += k;
					return;
				}
				if (!Input.isHidden()) {
					this.idleTicks++;
				}
				// A press of this mask restarts the portrait blink.
				if (Input.isPressed(295008)) {
					this.idleTicks = 0;
				}
				// The dialog ends when the popup is done and no lines remain. Without a boss, the
				// images are freed. With a dead boss, closing text 10 starts in mode 3. With a
				// live boss, play resumes and the images are kept.
				if ((this.dialog.isDone()) && (!nextMessage())) {
					mode = 0;
					if (this.boss == null) {
						clearDialog();
					} else if (this.boss.data[5] <= 0) {
						mode = 3;
						loadText(10);
						initDialog();
					}
				}
			} else if (mode == 2) {
				// Victory: key mask 262176 moves on, while list 0, the attacks and the thrown
				// objects keep running around the posing player.
				if (Input.isPressed(262176)) {
					advanceLevel();
				}
				checkTriggers();
				updateHazards();
				updateProjectiles();
				updateVictoryPose();
				this.frame++;
			} else if (mode == 3) {
				// Slides the same way as mode 1, but does not return, so the pose keeps animating
				// during the slide.
				int dy = (Resources.originY + lifeIcons.getHeight(0) - dialogFrame.getHeight(0)) - this.view.screenY;
				if (dy != 0) {
					int k = dy >> 2;
					if (k == 0) {
						k = dy >> 1;
						if (k == 0) {
							k = dy;
						}
					}
					this.view.screenY += k;
				}
				updateVictoryPose();
				if ((this.dialog.isDone()) && (!nextMessage())) {
					advanceLevel();
				}
			}
		} else if (this.state == 1) {
			if (Input.isPressed(131072)) {
				this.state = 0;
			}
		} else if (this.state == 2) {
			// In the quit prompt, 65536 again leaves for screen 2 and 131072 cancels.
			if (Input.isPressed(65536)) {
				Input.setScreen(2);
			} else if (Input.isPressed(131072)) {
				this.state = 0;
			}
		} else if (this.state == 3) {
			// Game over waits for key mask 262176, then shows screen 2.
			if (Input.isPressed(262176)) {
				Input.setScreen(2);
			}
		}
	}

	/**
	 * The camera is frozen during the fly-in (4096), after death (lives 0) and while a boss
	 * exists. A wide level eases a quarter of the gap toward keeping the player 2/5 from the left,
	 * never going left of view.left. With scrollX 100, player x 300 and width 240, it moves to
	 * 126. A tall level never scrolls down. Self-scrolling levels rise by scrollStep per frame.
	 */
	private final void scrollCamera() {
		this.cameraMoved = false;
		if ((!hasFlags(4096)) && (lives > 0)) {
			if (boss == null) {
				if (this.autoScroll) {
					if (!this.horizontal) {
						this.cameraMoved = true;
						this.scrollX = this.stage.width - this.view.width >> 1;
						// scrollY falls, so the view climbs; the horizontal centre is reapplied
						// every frame.
						this.scrollY -= scrollStep;
					}
				} else if (this.horizontal) {
					this.scrollX = Math.max(this.view.left, this.scrollX + (this.player.x - this.view.width * 2 / 5 - this.scrollX >> 2));
					this.scrollY = this.stage.height - this.view.height;
				} else {
					this.scrollX = this.stage.width - this.view.width >> 1;
					this.scrollY = Math.min(this.view.top, this.scrollY + (this.player.y - this.view.height / 2 - this.scrollY >> 2));
				}
				// Applied only when the camera may move, so a boss fight keeps the last position.
				this.stage.views[0].setPosition(this.scrollX, this.scrollY);
			}
		}
	}

	// Spawns the level objects that have scrolled into range.
	private final void updateObjects() {
		// Rows are sorted along the scroll axis, so the first out-of-range row ends the scan and
		// the later rows wait for a later frame. Player rows (type 0) are passed over.
		for (int i = this.spawnIndex; i < this.spawnTable.length; i++) {
			if (this.spawnTable[i][0] != 0) {
				// A wide level releases a row once its tile centre is within 48 pixels past the
				// right edge: with left 100 and width 240, centres up to 388 are released.
				if ((this.horizontal) && (this.spawnTable[i][2] + (this.stage.tileW >> 1) > this.view.left + this.view.width + 48)) {
					return;
				}
				// A tall level releases rows from the bottom up, once the tile centre is no more
				// than 48 pixels above the top.
				if ((!this.horizontal) && (this.spawnTable[i][3] + (this.stage.tileH >> 1) < this.view.top - 48)) {
					return;
				}
				this.spawnIndex = i + 1;
				Sprite sprite = this.templates[this.spawnTable[i][0]].spawnCopy();
				sprite.param = (byte) this.spawnTable[i][4];
				// ints[1] keeps the row index. Later code reads spawnTable[ints[1]] to find the
				// spawn point again, and effects are keyed by it.
				sprite.ints[1] = i;
				sprite.dir = (byte) this.spawnTable[i][1];
				int fx;
				int fy;
				// Objects with data[0] 4 are enemies in list 2, placed by their data[8] rule.
				// Those with data[0] 0 are platforms and hazards in list 0. All others are items
				// in list 1.
				if (sprite.data[0] == 4) {
					if (this.spawnTable[i][1] == 3) {
						sprite.setAnim(2);
					}
					switch (sprite.data[8]) {
					case 1:
						// Rule 1 hides the enemy just above the view's top-right corner. ints[5]
						// is the x limit, param tiles to the right; updateNpc brings the enemy
						// back as long as the view has not passed it.
						fx = this.view.left + this.view.width - sprite.offsetX - sprite.width();
						fy = this.view.top - sprite.offsetY - sprite.height();
						sprite.setPosition(fx << 6, fy << 6);
						sprite.ints[5] = sprite.x + sprite.param * this.stage.tileW;
						break;
					case 4:
						sprite.collidable = false;
						// Rule 4 sits at the tile's right edge and starts non-collidable.
						// updateNpc returns it here when it leaves.
						sprite.setPosition(this.spawnTable[i][2] + this.stage.tileW << 6, this.spawnTable[i][3] << 6);
						break;
					case 7:
						// Rule 7 sits one tile to the right, with its bottom on the tile's top
						// edge.
						fx = this.spawnTable[i][2] + this.stage.tileW;
						fy = this.spawnTable[i][3] - sprite.strip.getOffsetY(0);
						fy -= sprite.strip.getHeight(0);
						sprite.setPosition(fx << 6, fy << 6);
						break;
					case 5:
						this.boss = sprite;
						switch (sprite.type) {
						case 17:
							fx = this.view.left + this.view.width - sprite.offsetX;
							fy = this.view.top + (this.view.height >> 1) - 55;
							sprite.setPosition(fx << 6, fy << 6);
							// dx and dy are measured from a pivot 80 pixels above the view's top
							// centre. ints[4] is sqrt((dx² + dy²) · 64), eight times the distance,
							// so dx 30 and dy 40 give 400. Behaviour 41 swings the boss around
							// this pivot, and paint draws the line to it.
							int dx = sprite.x - this.view.left - (this.view.width >> 1);
							int dy = sprite.y - this.view.top + 80;
							sprite.ints[2] = FixedMath.atan2(dy, dx);
							sprite.ints[4] = FixedMath.sqrt(dx * dx + dy * dy << 6);
							break;
						case 19:
							fx = this.spawnTable[i][2] + (this.stage.tileW >> 1);
							fy = this.spawnTable[i][3] + this.stage.tileH;
							fy -= sprite.strip.getOffsetY(0);
							fy -= sprite.strip.getHeight(0);
							sprite.setPosition(fx << 6, fy << 6);
							break;
						}
						break;
					default:
						switch (sprite.type) {
						case 25:
							fx = this.spawnTable[i][2] + (this.stage.tileW >> 1);
							fy = this.spawnTable[i][3] + (this.stage.tileH >> 1);
							sprite.setPosition(fx << 6, fy << 6);
							break;
						default:
							fx = this.spawnTable[i][2] + (this.stage.tileW >> 1);
							fy = this.spawnTable[i][3] + this.stage.tileH;
							fy -= sprite.strip.getOffsetY(0);
							fy -= sprite.strip.getHeight(0);
							sprite.setPosition(fx << 6, fy << 6);
							switch (sprite.type) {
							case 9:
							case 29:
								// ints[4] is the patrol or path length, param tiles long, after
								// which behaviour 4 or 19 turns.
								sprite.ints[4] = sprite.param * this.stage.tileW;
								break;
							case 14:
							    this.floorRider = sprite;
							    sprite.ints[4] = sprite.param * this.stage.tileW;
								break;
							}
							break;
						}
						break;
					}
					this.stage.addSprite(2, sprite);
				} else if (sprite.data[0] == 0) {
					if (sprite.type == 35) {
						switch (this.spawnTable[i][1]) {
						case 0:
							sprite.setAnim(1);
							break;
						case 1:
							sprite.setAnim(5);
							break;
						case 3:
							sprite.setAnim(6);
							break;
						}
					} else if (this.spawnTable[i][1] == 3) {
						sprite.setAnim(2);
					}
					switch (sprite.type) {
					case 22:
						fx = this.spawnTable[i][2] + (this.stage.tileW << 1);
						sprite.setPosition(
								fx << 6, (this.spawnTable[i][3] + this.stage.tileH
										- sprite.strip.getOffsetY(0) - sprite.strip
												.getHeight(0)) << 6);
						break;
					case 24:
						sprite.pushable = false;
						sprite.collidable = false;
						// Param bits 3 to 5 give the speed in pixels, stored in ints[3] as fixed
						// point, and bits 0 to 2 plus one give the distance in tiles. ints[4] is
						// the number of frames to cover that distance. Param 10 with tileH 16
						// gives ints[3] 64 and ints[4] 48. Bits 3 to 5 must not be 0, because they
						// are the divisor.
						sprite.ints[3] = ((sprite.param & 0x38) >> 3) << 6;
						sprite.ints[4] = ((sprite.param & 0x7) + 1) * this.stage.tileH
								/ ((sprite.param & 0x38) >> 3);
						// Because the counter starts at its limit, the first platform is released
						// on the first frame.
						sprite.ints[5] = sprite.ints[4];
						// Behaviour 14 replaces the template's 15. This object stays at the bottom
						// of the view as a spawner and sends out type 24 copies that use behaviour
						// 15.
						sprite.shorts[0] = 14;
						sprite.shorts[1] = 14;
						sprite.shorts[2] = 14;
						sprite.setPosition(this.spawnTable[i][2]
								+ (this.stage.tileW >> 1) << 6, this.view.top
								+ this.view.height - sprite.offsetY << 6);
						break;
					case 26:
						sprite.setPosition(
								(this.spawnTable[i][2] + this.stage.tileW) << 6,
								(this.spawnTable[i][3] - this.stage.tileH - sprite.strip
										.getOffsetY(0)) << 6);
						break;
					case 27:
					case 30:
					case 32:
					case 33:
						sprite.setPosition(
								this.spawnTable[i][2] + this.stage.tileW << 6,
								(this.spawnTable[i][3] + this.stage.tileH
										- sprite.strip.getOffsetY(0) - sprite.strip
											.getHeight(0)) << 6);
						break;
					case 28:
						// Sets the global scroll speed, then falls through to the default
						// placement.
						scrollStep = sprite.param;
					default:
						fx = this.spawnTable[i][2] + (this.stage.tileW >> 1);
						fy = this.spawnTable[i][3] + this.stage.tileH;
						fy -= sprite.strip.getOffsetY(0);
						fy -= sprite.strip.getHeight(0);
						sprite.setPosition(fx << 6, fy << 6);
						break;
					case 34:
						sprite.setPosition(
								this.spawnTable[i][2] + this.stage.tileW << 6,
								(this.spawnTable[i][3] + this.stage.tileH
										- sprite.strip.getOffsetY(0) - sprite.strip
											.getHeight(0)) << 6);
						break;
					}
					this.stage.addSprite(0, sprite);
				} else {
					// Items start in state 3 in list 1, the same state a landed thrown block gets.
					sprite.ints[0] = 3;
					sprite.setPosition(this.spawnTable[i][2]
							+ (this.stage.tileW >> 1) << 6,
							(this.spawnTable[i][3] + this.stage.tileH
									- sprite.strip.getOffsetY(0) - sprite.strip
										.getHeight(0)) << 6);
					this.stage.addSprite(1, sprite);
				}
			}
		}
	}

	/**
	 * The bonus enters at the right edge at mid height, 3 tiles lower in self-scrolling levels, moving
	 * left 2 pixels per frame. State 6 gives it its wave and pickup.
	 */
	private final void spawnDrop() {
		Sprite sprite = this.templates[5].spawnCopy();
		int fx = this.view.left + this.view.width - sprite.offsetX;
		int fy = this.view.top + (this.view.height >> 1)
				+ (this.autoScroll ? 3 * this.stage.tileH : 0);
		sprite.setPosition(fx << 6, fy << 6);
		sprite.ints[0] = 6;
		sprite.velX = -128;
		this.stage.addSprite(4, sprite);
	}

	/**
	 * Holds pose 31. Each time the animation ends, the player turns and the phase restarts at tick
	 * 0, so the pose repeats facing each way in turn.
	 */
	private final void updateVictoryPose() {
		this.player.setPose(31);
		if (this.player.isAnimDone()) {
			this.player.setAnim(2);
			this.player.setState(this.player.phase, 0);
		}
	}

	/**
	 * Flag 4096 runs the fly-in after a death instead of normal control. Flag 131072, set by a
	 * type 27 object, stops all player updates.
	 */
	private final void updatePlayer() {
		if (hasFlags(4096)) {
			updateFlyIn();
			return;
		}
		if (!hasFlags(131072)) {
			updatePlayerAnim();
		}
	}

	/**
	 * Flag 8192 means the landing has been chosen: once that animation ends, both flags clear and
	 * the player falls in state 128. Until then the player bounces between the view's top and
	 * bottom at 4 pixels per frame and steers sideways.
	 */
	private final void updateFlyIn() {
		if (hasFlags(8192)) {
			if (this.player.isAnimDone()) {
				removeFlags(12288);
				setPlayerState(128);
				this.player.setState(29, 0);
			}
		} else {
			if (bottomY(this.player) >= this.view.top + this.view.height) {
				this.player.velY = -256;
			} else if (topY(this.player) <= this.view.top) {
				this.player.velY = 256;
			}
			if (Input.isPressed(16400)) {
				this.player.velX = -256;
			} else if (Input.isPressed(32832)) {
				this.player.velX = 256;
			}
			// clampToView returns a positive correction at the left edge and a negative one at the
			// right, so the player bounces back from each side.
			int wall = clampToView(this.player);
			if (wall < 0) {
				this.player.velX = -256;
			} else if (wall > 0) {
				this.player.velX = 256;
			}
			this.player.move();
			// Landing needs key mask 262176 held, and a spot where hitsWall finds nothing and no
			// list 0 or list 1 object overlaps.
			if ((Input.isHeldKey(262176))
					&& (!this.stage.hitsWall(this.player, 0, 3, true))
					&& (!this.stage
							.collidesWith(this.player, 0, this.stage.spriteLists[1], 0, true))
					&& (!this.stage
							.collidesWith(this.player, 0, this.stage.spriteLists[0], 0, true))) {
				this.player.velX = 0;
				this.player.velY = 0;
				this.player.isAnimDone();
				addFlags(8192);
			}
		}
	}

	/**
	 * Normal control for one frame, in this order: blink, death check, gravity, keys, push flags,
	 * companion, platform catch, movement, pickups, state step and the carried object.
	 */
	private final void updatePlayerAnim() {
		this.player.visible = true;
		// shorts[2] counts the invulnerable frames after a hit. While it is above 0, the player is
		// hidden on odd frames.
		this.player.shorts[2]--;
		if (this.player.shorts[2] < 0) {
			this.player.shorts[2] = 0;
		} else if ((this.player.shorts[2] > 0) && (this.frame % 2 == 1)) {
			this.player.visible = false;
		}
		// Falling out of the view kills the player, and flag 32768 makes the later death launch
		// stronger.
		if ((!hasAction(4194304)) && (isFallen())) {
			addFlags(32768);
			setPlayerState(4194304);
		}
		// Gravity adds 2 pixels per frame to velY each frame, before input can change it.
		this.player.velY += 128;
		if (this.keysEnabled)
			handleInput();
		// Flags 512 and 1024, set by checkTriggers on types 21 to 23, push only while the player
		// is grounded (flag 1 clear).
		if ((hasFlags(512)) && (!hasFlags(1))) {
			this.player.velX -= 128;
		} else if ((hasFlags(1024)) && (!hasFlags(1))) {
			this.player.velX += 128;
		}
		// Flags 32 and 64 from a type 34 object, or flag 65536 during the boss sweep, push the
		// player while it is in the states of mask 465123.
		if ((hasFlags(32))
				|| ((hasFlags(65536)) && (this.boss.facing == 0))) {
			if (hasAction(465123)) {
				this.player.velX += 128;
			}
		} else if ((hasFlags(64))
				|| ((hasFlags(65536)) && (this.boss.facing == 2))) {
			if (hasAction(465123)) {
				this.player.velX -= 128;
			}
		}
		updateCompanion();
		Sprite[] hazards = this.stage.spriteLists[0];
		// If no platform was found, a type 24 or 28 object catches the player only when its top
		// before this frame's move (ints[9]) was at or below the player's feet. The feet then snap
		// to the object's new top.
		if (this.platform == null) {
			for (int i = hazards.length - 1; i >= 0; i--) {
				if ((hazards[i].type == 24 || hazards[i].type == 28)
						&& (Stage.overlaps(this.player, 0, hazards[i], 1, false))) {
					if (hazards[i].ints[9] + hazards[i].strip.getOffsetY(0) >= this.player.y
							+ this.player.strip.getOffsetY(0)
							+ this.player.strip.getHeight(0)) {
						this.platform = hazards[i];
						int fy = this.platform.y + this.platform.strip.getOffsetY(0);
						fy -= this.player.strip.getOffsetY(0);
						fy -= this.player.strip.getHeight(0);
						this.player.setPosition(this.player.fixedX, fy << 6);
						break;
					}
				}
			}
		}
		// The correction from clampToView keeps the player from ever leaving the view sideways.
		this.player.velX += clampToView(this.player);
		this.stage.moveSprite(this.player, 1, false);
		if (!hasAction(4194304)) {
			collectItems();
			// Skipped while dead, so the body falls through everything. On a type 24 platform, the
			// push out of walls goes downward.
			pushOutOfBlocks(this.player, !((this.platform != null) && (this.platform.type == 24)));
		}
		updateStateMachine();
		// The carried object is placed after the state step, so it follows this frame's animation
		// phase.
		updateCarriedTarget();
	}

	/**
	 * Each block pairs a key mask with a mode bit from ints[1] that setPlayerState chose, so a key
	 * works only in the states that allow it. Idle state 1 sets mode 6421 = 4096|2048|256|16|4|1,
	 * so the blocks guarded by 8192 do nothing there.
	 */
	private final void handleInput() {
		if ((Input.isPressed(262176)) && (hasMode(8192))) {
			// Throwing needs mode 8192, which only the carrying states set. In the air it enters
			// 536870912, from state 8192 it enters 67108864, and otherwise 134217728.
			setPlayerState(hasFlags(1) ? 536870912 : this.player.ints[0] == 8192 ? 67108864 : 134217728);
		}
		if ((Input.isPressed(641)) && (hasMode(8192))) {
			// A second key mask also throws: 1073741824 in the air, 268435456 on the ground.
			setPlayerState(hasFlags(1) ? 1073741824 : 268435456);
		}
		if ((Input.isPressed(4100)) && (hasMode(8192)) && (hasFlags(1))) {
			setPlayerState(1073741824);
		}
		if ((Input.isHeldKey(262817)) && (hasMode(4096))) {
			// Grabbing tries the two grab boxes: in the air it uses state 16777216, on the ground
			// 8388608.
			tryAction(hasFlags(1) ? 16777216 : 8388608);
		}
		if (Input.isHeldKey(4100)) {
			// Mode 16 jumps into state 64, or 131072 with a load. Mode 512 goes to state 16, or
			// 32768 with a load.
			if (hasMode(16)) {
				if (this.targetSprite == null) {
					setPlayerState(64);
				} else {
					setPlayerState(131072);
				}
			} else if (hasMode(512)) {
				if (this.targetSprite == null) {
					setPlayerState(16);
				} else {
					setPlayerState(32768);
				}
			} else if (hasMode(128)) {
				this.player.velY -= 128;
			}
		}
		if (Input.isHeldKey(8448)) {
			// Mode 256 enters state 8, or 16384 with a load.
			if (hasMode(256)) {
				if (this.targetSprite == null) {
					setPlayerState(8);
				} else {
					setPlayerState(16384);
				}
			} else if (hasMode(128)) {
				this.player.velY += 128;
			}
		}
		// Pressing mask 8448 where canDropThrough allows it falls through the floor. Flag 16384
		// picks the falling phase, and the 1-pixel nudge lifts the feet off the surface.
		if ((Input.isPressed(8448)) && (hasMode(1024)) && (canDropThrough())) {
			addFlags(16384);
			setPlayerState(this.targetSprite == null ? 128 : 262144);
			this.player.translate(0, 64);
		}
		// velX ±192 is 3 pixels per frame. Mode 4 starts walking; mode 32 steers in the air and
		// clears the jump drift flags 8 and 16.
		if (Input.isHeldKey(16400)) {
			if (hasMode(4)) {
				setPlayerState(this.targetSprite == null ? 32 : 65536);
				this.player.velX = -192;
			} else if (hasMode(32)) {
				this.player.velX = -192;
				removeFlags(24);
			}
			// Facing 0 moves right, so this key turns a player facing 0 and drops mode 8.
			// Otherwise mode 8 enters state 16 or 32768, unless mask 8448 is held.
			if ((this.player.facing == 0) && (hasMode(1))) {
				this.player.setAnim(2);
				removeMode(8);
			} else if ((hasMode(8)) && (!Input.isHeldKey(8448))) {
				setPlayerState(this.targetSprite == null ? 16 : 32768);
			}
		} else if (Input.isHeldKey(32832)) {
			if (hasMode(4)) {
				setPlayerState(this.targetSprite == null ? 32 : 65536);
				this.player.velX = 192;
			} else if (hasMode(32)) {
				this.player.velX = 192;
				removeFlags(24);
			}
			if ((this.player.facing == 2) && (hasMode(1))) {
				this.player.setAnim(2);
				removeMode(8);
			} else if ((hasMode(8)) && (!Input.isHeldKey(8448))) {
				setPlayerState(this.targetSprite == null ? 16 : 32768);
			}
		}
		// Masks 2 and 8 jump with drift, flag 8 for left and 16 for right, which states 64 and 128
		// turn into velX.
		if (Input.isHeldKey(2)) {
			if (hasMode(16)) {
				setPlayerState(this.targetSprite == null ? 64 : 131072);
				this.player.velX = -192;
				addFlags(8);
			} else if (hasMode(512)) {
				setPlayerState(this.targetSprite == null ? 16 : 32768);
			} else if (hasMode(32)) {
				this.player.velX = -192;
				removeFlags(16);
			}
			if (this.player.facing == 0) {
				this.player.setAnim(2);
			}
		} else if (Input.isHeldKey(8)) {
			if (hasMode(16)) {
				setPlayerState(this.targetSprite == null ? 64 : 131072);
				this.player.velX = 192;
				addFlags(16);
			} else if (hasMode(512)) {
				setPlayerState(this.targetSprite == null ? 16 : 32768);
			} else if (hasMode(32)) {
				this.player.velX = 192;
				removeFlags(8);
			}
			if (this.player.facing == 2) {
				this.player.setAnim(2);
			}
		}
		// On release: mode 2 returns to idle, mode 64 stops the air drift, and mode 512 gains mode
		// 8 so a sideways key can leave that state.
		if (Input.isReleased(49232)) {
			if (hasMode(2)) {
				setPlayerState(this.targetSprite == null ? 1 : 2048);
			} else if (hasMode(64)) {
				this.player.velX = 0;
			} else if (hasMode(512)) {
				addMode(8);
			}
		}
	}

	/**
	 * Most states have a carrying twin: 1/2048, 2/4096, 4/8192, 8/16384, 16/32768, 32/65536,
	 * 64/131072, 128/262144, 256/524288, 512/1048576, 1024/2097152. Each case either returns to
	 * stay in its state or sets next for setPlayerState.
	 */
	private final void updateStateMachine() {
		int next;
		switch (this.player.ints[0]) {
		case 1:
			this.player.velX = 0;
			this.player.step();
			// velY above 0 after this frame's gravity and move means nothing held the player up,
			// so the player falls.
			if (this.player.velY > 0) {
				next = 128;
				break;
			}
			// isOnEdge may also turn the player around.
			if (isOnEdge()) {
				next = 2;
				break;
			}
			return;
		case 2:
			this.player.velX = 0;
			this.player.step();
			if (this.player.velY > 0) {
				next = 128;
				break;
			}
			if (!isOnEdge()) {
				next = 1;
				break;
			}
			return;
		case 4:
			this.player.velX = 0;
			this.player.step();
			if (this.player.velY > 0) {
				next = 128;
				break;
			}
			return;
		case 8:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 4;
				break;
			}
			return;
		case 16:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 1;
				break;
			}
			return;
		case 32:
			this.player.velX = 0;
			this.player.step();
			if (this.player.velY > 0) {
				next = 128;
				break;
			}
			return;
		case 64:
			this.player.velX = hasFlags(8) ? -192 : hasFlags(16) ? 192 : 0;
			this.player.isAnimDone();
			// Rising ends at the top of the arc, once velY is no longer negative.
			if (this.player.velY >= 0) {
				next = 128;
				break;
			}
			return;
		case 128:
			this.player.velX = hasFlags(8) ? -192 : hasFlags(16) ? 192 : 0;
			this.player.isAnimDone();
			// Falling ends once velY reads 0 after the move.
			if (this.player.velY == 0) {
				next = 256;
				break;
			}
			return;
		case 256:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 1;
				break;
			}
			return;
		case 512:
			// The stun effect (key -1) follows the player. shorts[0] counts from 30 down past 0,
			// which takes 31 frames, then is reset to 30 for the next stun.
			followEffect(this.player, -1);
			this.player.velX = 0;
			this.player.shorts[0]--;
			if (this.player.shorts[0] < 0) {
				removeEffect(-1);
				this.player.shorts[0] = 30;
				next = 1;
				break;
			}
			return;
		case 1024:
			// Knockback lasts 11 frames, counted from shorts[1] at 10; then the player falls.
			this.player.shorts[1]--;
			if (this.player.shorts[1] < 0) {
				this.player.shorts[1] = 10;
				next = 128;
				break;
			}
			return;
		case 2048:
			this.player.velX = 0;
			this.player.step();
			if (this.player.velY > 0) {
				next = 262144;
				break;
			}
			if (isOnEdge()) {
				next = 4096;
				break;
			}
			return;
		case 4096:
			this.player.velX = 0;
			this.player.step();
			if (!isOnEdge()) {
				next = 2048;
				break;
			}
			if (this.player.velY > 0) {
				next = 262144;
				break;
			}
			return;
		case 8192:
			this.player.velX = 0;
			if (this.player.velY > 0) {
				next = 262144;
				break;
			}
			return;
		case 16384:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 8192;
				break;
			}
			return;
		case 32768:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 2048;
				break;
			}
			return;
		case 65536:
			this.player.velX = 0;
			this.player.step();
			if (this.player.velY > 0) {
				next = 262144;
				break;
			}
			return;
		case 131072:
			this.player.velX = hasFlags(8) ? -192 : hasFlags(16) ? 192 : 0;
			this.player.isAnimDone();
			if (this.player.velY >= 0) {
				next = 262144;
				break;
			}
			return;
		case 262144:
			this.player.velX = hasFlags(8) ? -192 : hasFlags(16) ? 192 : 0;
			this.player.isAnimDone();
			if (this.player.velY == 0) {
				next = 524288;
				break;
			}
			return;
		case 524288:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 2048;
				break;
			}
			return;
		case 1048576:
			followEffect(this.player, -1);
			this.player.velX = 0;
			this.player.shorts[0]--;
			if (this.player.shorts[0] < 0) {
				removeEffect(-1);
				this.player.shorts[0] = 30;
				next = 2048;
				break;
			}
			return;
		case 2097152:
			this.player.shorts[1]--;
			if (this.player.shorts[1] < 0) {
				this.player.shorts[1] = 10;
				next = 262144;
				break;
			}
			return;
		case 4194304:
			// Death: data[1] starts at 10, so velY is set to -128 on 10 frames. On the next frame
			// it is set to -1536 after a fall, or to -768 otherwise. After that data[1] stays at
			// -1 and only gravity acts.
			if (this.player.data[1] > 0) {
				this.player.data[1]--;
				this.player.velY = -128;
			} else if (this.player.data[1] == 0) {
				this.player.data[1]--;
				if (hasFlags(32768)) {
					this.player.velY = -1536;
					removeFlags(32768);
				} else {
					this.player.velY = -768;
				}
			}
			if (isFallen()) {
				// Each fall off the bottom after dying costs one extra, and below 0 is game over
				// (state 3). Otherwise lives refill and flag 4096 starts the fly-in.
				extras--;
				if (extras < 0) {
					this.state = 3;
					return;
				}
				addFlags(4096);
				this.player.setState(28, 0);
				this.player.velX = 256;
				this.player.velY = 0;
				this.player.pushable = true;
				this.player.collidable = true;
				lives = 3;
				this.player.data[1] = 10;
				// The player re-enters a third of the way across the view, just above its top, for
				// the fly-in.
				this.player.setPosition(this.view.left + this.view.width / 3 << 6,
						this.view.top - this.player.strip.getOffsetY(0) - this.player.strip.getHeight(0) << 6);
				if (this.player.facing == 2) {
					this.player.setAnim(2);
				}
			}
			return;
		case 8388608:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 2048;
				break;
			}
			return;
		case 16777216:
			this.player.velX = 0;
			this.player.velY = -128;
			if (this.player.isAnimDone()) {
				this.player.velY = 0;
				next = 262144;
				break;
			}
			return;
		case 33554432:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 4;
				break;
			}
			return;
		case 67108864:
		case 134217728:
		case 268435456:
			this.player.velX = 0;
			if (this.player.isAnimDone()) {
				next = 1;
				break;
			}
			return;
		case 536870912:
		case 1073741824:
			this.player.velX = 0;
			this.player.velY = -128;
			if (this.player.isAnimDone()) {
				this.player.velY = 0;
				next = 128;
				break;
			}
			return;
		default:
			return;
		}
		setPlayerState(next);
	}

	/**
	 * Enters a state: stores it in ints[0], sets or clears the airborne flag 1, sets the
	 * allowed-input mode and starts an animation phase. Some phases depend on the previous state:
	 * state 128 plays phase 14 after 64, phase 18 after 4, and phase 16 otherwise.
	 */
	private final void setPlayerState(int state) {
		int previous = this.player.ints[0];
		this.player.ints[0] = state;
		switch (state) {
		case 1:
			removeFlags(1);
			setMode(6421);
			this.player.velX = 0;
			this.player.setState(0, 0);
			return;
		case 2:
			removeFlags(1);
			setMode(6421);
			this.player.velX = 0;
			this.player.setState(2, 0);
			return;
		case 4:
			removeFlags(1);
			setMode(5641);
			this.player.setState(4, 0);
			return;
		case 8:
			removeFlags(1);
			setMode(0);
			this.player.velX = 0;
			this.player.setState(6, 0);
			return;
		case 16:
			removeFlags(1);
			setMode(0);
			this.player.velX = 0;
			this.player.setState(8, 0);
			return;
		case 32:
			removeFlags(1);
			setMode(4375);
			this.player.setPose(10);
			return;
		case 64:
			addFlags(1);
			setMode(4193);
			this.player.velY = -1024;
			this.player.setState(12, 0);
			return;
		case 128:
			addFlags(1);
			setMode(4193);
			if (previous == 64) {
				this.player.setState(14, 0);
				return;
			}
			if (previous == 4) {
				// Flag 16384 from a drop-through selects the setState call with 0 and is then
				// cleared; otherwise the second argument is 1.
				if (hasFlags(16384)) {
					this.player.setState(18, 0);
					removeFlags(16384);
					return;
				}
				this.player.setState(18, 1);
				return;
			}
			if (hasFlags(16384)) {
				this.player.setState(16, 0);
				removeFlags(16384);
				return;
			}
			this.player.setState(16, 1);
			return;
		case 256:
			removeFlags(25);
			setMode(277);
			this.player.velX = 0;
			this.player.setState(20, 0);
			return;
		case 512:
			setMode(0);
			this.player.velX = 0;
			this.player.setState(22, 0);
			spawnEffect(this.player, -1);
			return;
		case 1024:
			// A knockback grants 30 invulnerable frames and pushes the player away from the enemy.
			// data[0] 0 means the player was left of the enemy, so velX is -256.
			this.player.shorts[2] = 30;
			addFlags(1);
			setMode(0);
			this.player.velX = this.player.data[0] == 0 ? -256 : 256;
			this.player.velY = -768;
			this.player.setState(22, 0);
			return;
		case 2048:
			removeFlags(1);
			setMode(10517);
			// Flag 4, held while carrying a data[0] 4 or 5 object, swaps mode 256 for mode 1024,
			// so mask 8448 drops through the floor instead of entering state 8 or 16384.
			if (hasFlags(4)) {
				removeMode(256);
				addMode(1024);
			}
			this.player.velX = 0;
			this.player.setState(1, 0);
			return;
		case 4096:
			removeFlags(1);
			setMode(10517);
			if (hasFlags(4)) {
				removeMode(256);
				addMode(1024);
			}
			this.player.velX = 0;
			this.player.setState(3, 0);
			return;
		case 8192:
			removeFlags(1);
			setMode(9737);
			this.player.setState(5, 0);
			return;
		case 16384:
			removeFlags(1);
			setMode(0);
			this.player.velX = 0;
			this.player.setState(7, 0);
			return;
		case 32768:
			removeFlags(1);
			setMode(0);
			this.player.velX = 0;
			this.player.setState(9, 0);
			return;
		case 65536:
			removeFlags(1);
			setMode(8471);
			if (hasFlags(4)) {
				removeMode(256);
				addMode(1024);
			}
			this.player.setPose(11);
			return;
		case 131072:
			addFlags(1);
			setMode(8289);
			// Flag 2, set while carrying a data[0] 4 object, lowers the jump to -768.
			this.player.velY = hasFlags(2) ? -768 : -1024;
			this.player.setState(13, 0);
			return;
		case 262144:
			addFlags(1);
			setMode(8289);
			if (previous == 131072) {
				this.player.setState(15, 0);
				return;
			}
			if (previous == 8192) {
				if (hasFlags(16384)) {
					this.player.setState(19, 0);
					removeFlags(16384);
					return;
				}
				this.player.setState(19, 1);
				return;
			}
			if (hasFlags(16384)) {
				this.player.setState(17, 0);
				removeFlags(16384);
				return;
			}
			this.player.setState(17, 1);
			return;
		case 524288:
			removeFlags(25);
			setMode(277);
			if (hasFlags(4)) {
				removeMode(256);
				addMode(1024);
			}
			this.player.velX = 0;
			this.player.setState(21, 0);
			return;
		case 1048576:
			setMode(0);
			this.player.velX = 0;
			this.player.setState(23, 0);
			spawnEffect(this.player, -1);
			return;
		case 2097152:
			this.player.shorts[2] = 30;
			addFlags(1);
			setMode(0);
			this.player.velX = this.player.data[0] == 0 ? -256 : 256;
			this.player.velY = -768;
			this.player.setState(23, 0);
			return;
		case 4194304:
			addFlags(1);
			setMode(0);
			// releaseTarget reads ints[0], which already holds this state, so the load is let go
			// the way death does it.
			releaseTarget();
			this.player.velX = 0;
			this.player.velY = 0;
			// lives at 0 also freezes scrollCamera until the fly-in restores 3.
			lives = 0;
			this.player.pushable = false;
			this.player.collidable = false;
			this.player.setState(30, 0);
			return;
		case 8388608:
			removeFlags(1);
			setMode(8192);
			this.player.setState(24, 0);
			return;
		case 16777216:
			addFlags(1);
			setMode(8192);
			this.player.setState(24, 0);
			return;
		case 33554432:
			removeFlags(1);
			setMode(0);
			releaseTarget();
			this.player.velX = 0;
			this.player.setState(27, 0);
			return;
		case 67108864:
		case 134217728:
		case 268435456:
			removeFlags(1);
			break;
		case 536870912:
		case 1073741824:
			addFlags(1);
			break;
		default:
			return;
		}
		// The five throw states end here: no inputs are allowed, the load is released by that
		// state's rule, and phase 25 plays.
		setMode(0);
		releaseTarget();
		this.player.velX = 0;
		this.player.setState(25, 0);
	}

	/**
	 * The companion copies the player's position and facing each frame, and shows pose 0 only with
	 * flag 2 set and the player in a state of mask 460800.
	 */
	private final void updateCompanion() {
		this.companion.setPosition(this.player.fixedX, this.player.fixedY);
		if (this.player.facing != this.companion.facing) {
			this.companion.setAnim(2);
		}
		if (hasFlags(2) && hasAction(460800)) {
			this.companion.setPose(0);
			this.companion.visible = true;
			this.companion.step();
			return;
		}
		this.companion.visible = false;
	}

	// Returns the horizontal correction that keeps the sprite inside the view.
	private final int clampToView(Sprite sp) {
		// Works on the next frame's fixed-point position, fixedX + velX. With view.left 100, strip
		// offset -8, fixedX 107·64 and velX -128, the box would start at 97 pixels, so it returns
		// 192 and the sprite ends at x 108, its box on pixel 100.
		if (sp.fixedX + sp.velX + (sp.strip.getOffsetX(0) << 6) < this.view.left << 6) {
			return (this.view.left - sp.strip.getOffsetX(0) << 6) - (sp.fixedX + sp.velX);
		}
		if (sp.fixedX + sp.velX + (sp.strip.getOffsetX(0) + sp.strip.getWidth(0) << 6) > this.view.left + this.view.width << 6) {
			return (this.view.left + this.view.width - sp.strip.getOffsetX(0) - sp.strip.getWidth(0) << 6) - (sp.fixedX + sp.velX);
		}
		return 0;
	}

	/**
	 * The player counts as fallen once y is more than 16 pixels below the view's bottom, and is
	 * then moved back to 14 pixels below it.
	 */
	private final boolean isFallen() {
		if (this.player.y - 16 > this.view.top + this.view.height) {
			this.player.setPosition(this.player.fixedX, this.view.top + this.view.height + 14 << 6);
			return true;
		}
		return false;
	}

	/**
	 * Tries grab box 2, then box 3; the state is entered only if something was taken.
	 */
	private final void tryAction(int state) {
		if (tryGrab(2)) {
			setPlayerState(state);
			return;
		}
		if (tryGrab(3)) {
			setPlayerState(state);
			return;
		}
	}

	/**
	 * Takes the last overlapping list-1 object into list 4 with timer 8. Failing that, it turns a
	 * tile 3 or 4 at the box's point into a new template 2 or 3 object and clears the tile to -1.
	 */
	private final boolean tryGrab(int box) {
		Sprite[] items = this.stage.spriteLists[1];
		for (int i = items.length - 1; i >= 0; i--) {
			if (Stage.overlaps(this.player, box, items[i], 0, true)) {
				this.targetSprite = items[i];
				this.targetSprite.ints[0] = 1;
				// Flags 2 and 4 record what is carried: data[0] 1 and 2 clear both, 4 sets both,
				// and 5 sets only 4.
				switch (this.targetSprite.data[0]) {
				case 1:
				case 2:
					removeFlags(6);
					break;
				case 4:
					// A data[0] 4 item drags an effect keyed by its spawn row, and the effect
					// goes when the item is picked up.
					removeEffect(items[i].ints[1]);
					addFlags(6);
					this.targetSprite.setState(1, 1);
					break;
				case 5:
					addFlags(4);
					removeFlags(2);
					break;
				}
				items[i].timer = 8;
				this.stage.addSprite(4, items[i]);
				this.stage.removeSprite(1, i);
				return true;
			}
		}
		int gx = this.player.x + this.player.strip.getOffsetX(box);
		int gy = this.player.y + this.player.strip.getOffsetY(box);
		switch (tileAt(gx, gy)) {
		case 3:
			removeFlags(6);
			// gx and gy are pixels, so dividing by the tile size gives the tile indices.
			this.stage.setTile(-1, gx / this.stage.tileW, gy / this.stage.tileH);
			this.targetSprite = this.templates[2].spawnCopy();
			this.targetSprite.timer = 8;
			this.stage.addSprite(4, this.targetSprite);
			this.targetSprite.ints[0] = 1;
			return true;
		case 4:
			removeFlags(6);
			this.stage.setTile(-1, gx / this.stage.tileW, gy / this.stage.tileH);
			this.targetSprite = this.templates[3].spawnCopy();
			this.targetSprite.timer = 8;
			this.stage.addSprite(4, this.targetSprite);
			this.targetSprite.ints[0] = 1;
			return true;
		default:
			return false;
		}
	}

	/**
	 * Lets go of the carried object according to the player's new state. half centres the object
	 * on a 28-pixel span: height 12 gives 8.
	 */
	private final void releaseTarget() {
		removeFlags(6);
		if (this.targetSprite == null) {
			return;
		}
		Sprite target = this.targetSprite;
		target.visible = true;
		int half = 28 - target.strip.getHeight(0) >> 1;
		switch (this.player.ints[0]) {
		// Death and the 268435456 and 1073741824 throws pop the object straight up from above the
		// head.
		case 4194304:
		case 268435456:
		case 1073741824:
			target.setPosition(this.player.x + (this.player.facing == 0 ? -1 : 1) << 6,
					this.player.y + half - this.stage.tileH - 1 << 6);
			target.ints[0] = 2;
			switch (target.data[0]) {
			case 1:
			case 4:
			case 5:
				target.velX = 0;
				target.velY = -768;
				break;
			case 2:
				target.velX = 0;
				target.velY = -768;
				// A data[0] 2 block is first moved at that speed and pushed out of blocks, then
				// given the upward throw again.
				this.stage.moveSprite(target, 1, true);
				pushOutOfBlocks(target, true);
				target.velX = 0;
				target.velY = -768;
				break;
			}
			break;
		// In state 33554432, data[0] 1, 4 and 5 objects are flung (ints[0] 4) and a block is set
		// down in place.
		case 33554432:
			target.setPosition(this.player.x + (this.player.facing == 0 ? -1 : 1) << 6,
					this.player.y + half - this.stage.tileH - 1 << 6);
			switch (target.data[0]) {
			case 1:
			case 4:
			case 5:
				target.ints[0] = 4;
				target.velX = 0;
				target.velY = -768;
				break;
			case 2:
				target.ints[0] = 2;
				target.velX = 0;
				target.velY = 0;
				break;
			}
			break;
		case 67108864:
			target.ints[0] = 2;
			switch (target.data[0]) {
			case 1:
				// Facing 0 places the object just past the player's right side, moving right at 12
				// pixels per frame; facing 2 mirrors this.
				if (this.player.facing == 0) {
					target.setPosition(rightX(this.player) + 1 + target.strip.getOffsetX(0) + target.strip.getWidth(0) << 6,
							this.player.y + half << 6);
					target.velX = 768;
				} else {
					target.setPosition(leftX(this.player) - 1 + target.strip.getOffsetX(0) << 6,
							this.player.y + half << 6);
					target.velX = -768;
				}
				target.velY = 0;
				break;
			case 2:
				throwBlock(target, half);
				break;
			}
			break;
		case 134217728:
		case 536870912:
			target.ints[0] = 2;
			switch (target.data[0]) {
			case 1:
			case 4:
			case 5:
				if (this.player.facing == 0) {
					target.setPosition(rightX(this.player) + 1 + target.strip.getOffsetX(0) + target.strip.getWidth(0) << 6,
							this.player.y + half - this.stage.tileH - 1 << 6);
					target.velX = 768;
				} else {
					target.setPosition(leftX(this.player) - 1 + target.strip.getOffsetX(0) << 6,
							this.player.y + half - this.stage.tileH - 1 << 6);
					target.velX = -768;
				}
				target.velY = 0;
				break;
			case 2:
				throwBlock(target, half);
				break;
			}
			break;
		}
		// The player holds nothing after any release, even in states that have no placement rule.
		this.targetSprite = null;
	}

	// Slides a carried block out in front of the player, bouncing it back if it hits something.
	private final void throwBlock(Sprite target, int half) {
		// velX is set to the exact distance that puts the block flush with the player's front, so
		// one moveSprite step places it.
		target.setPosition(this.player.x + (this.player.facing == 0 ? -1 : 1) << 6,
				this.player.y + half - this.stage.tileH << 6);
		if (this.player.facing == 0) {
			target.velX = rightX(this.player) + 1 - leftX(target) << 6;
		} else {
			target.velX = leftX(this.player) - 1 - rightX(target) << 6;
		}
		target.velY = this.player.y + half - this.stage.tileH - target.y << 6;
		// Collision flag 1 is cleared for the placing move and set back to 2 afterwards.
		target.strip.collisionFlags[1] = 0;
		// Bits 0x8c of the result mean the block met something: it is pushed out and bounced back
		// toward the player.
		if ((this.stage.moveSprite(target, 1, true) & 0x8c) != 0) {
			pushOutOfBlocks(target, true);
			target.velX = this.player.facing == 0 ? -320 : 320;
			target.velY = -768;
		} else {
			target.velY = 0;
			target.velX = 0;
		}
		target.strip.collisionFlags[1] = 2;
	}

	/**
	 * Pins the carried object to the player for each carrying phase and tick. left and right are 6
	 * and 7 pixels to either side of the centre, and top centres the object 8 pixels below the
	 * player's y. Phases not listed leave the object where it was.
	 */
	private final void updateCarriedTarget() {
		if (this.targetSprite == null)
			return;
		int left = this.player.x - 6;
		int right = this.player.x + 7;
		int top = this.player.y + 8 - (this.targetSprite.strip.getHeight(0) >> 1);
		switch (this.player.phase) {
		default:
			break;
		case 1:
			// Idle bob: the object sits 2 pixels lower for the second 16 of every 32 ticks.
			if (this.player.frameTick % 32 < 16) {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
										right + 10) << 6, top << 6);
			} else {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
								: right + 10) << 6, top + 2 << 6);
			} break;
		case 3:
			if (this.player.frameTick % 2 == 0) {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
								right + 10) << 6, top << 6);
			} else {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
								: right + 10) << 6, top + 2 << 6);
			} break;
		case 5:
			this.targetSprite.setPosition(
					(this.player.facing == 0 ? right :
										left) << 6, top << 6);
			break;
		case 7:
			switch (this.player.frameTick) {
			case 0:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
							right + 10) << 6, top << 6);
				break;
			case 1:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 5:
							right + 5) << 6, top - 4 << 6);
				break;
			case 2:
				this.targetSprite.setPosition(this.player.x << 6, top - 12 << 6);
				break;
			} break;
		case 9:
			switch (this.player.frameTick) {
			case 0:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? right :
							left) << 6, top << 6);
				break;
			case 1:
				this.targetSprite.setPosition(this.player.x << 6, top - 12 << 6);
				break;
			case 2:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 5:
							right + 5) << 6, top - 4 << 6);
				break;
			} break;
		case 11:
			if (this.player.frameTick % 4 < 2) {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
							right + 10) << 6, top << 6);
			} else {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
								: right + 10) << 6, top + 2 << 6);
			}
			break;
		case 13:
			switch (this.player.frameTick) {
			case 0:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
							right + 10) << 6, top << 6);
				break;
			case 1:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
							: right + 10) << 6, top + 2 << 6);
				break;
			case 2:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
							: right + 10) << 6, top + 6 << 6);
				break;
			} break;
		case 15:
		case 17:
			if (this.player.frameTick % 2 == 0) {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
								: right + 10) << 6, top + 2 << 6);
			} else {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
					: right + 10) << 6, top - 2 << 6);
			} break;
		case 19:
			switch (this.player.frameTick) {
			case 0:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? right :
										left) << 6, top << 6);
				break;
			case 1:
				this.targetSprite.setPosition(this.player.x << 6, top - 12 << 6);
				break;
			case 2:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 5:
										right + 5) << 6, top - 4 << 6);
				break;
			case 3:
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10:
										right + 10) << 6, top - 2 << 6);
				break;
			} break;
		case 21:
			if (this.player.frameTick == 0) {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
										: right + 10) << 6, top << 6);
			} else {
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 10
								: right + 10) << 6, top + 2 << 6);
			} break;
		case 23:
			this.targetSprite.visible = true;
			this.targetSprite.setPosition(
					(this.player.facing == 0 ? left - 16:
											right + 16) << 6, top << 6);
			break;
		// Phase 24 is the grab: the object is hidden for two ticks, then swung from in front of
		// the player across to the usual carry spot behind.
		case 24:
			switch (this.player.frameTick) {
			case 0:
			case 1: this.targetSprite.visible = false; break;
			case 2:
				this.targetSprite.visible = true;
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? right + 10:
											left - 10) << 6, top << 6);
				break;
			case 3:
				this.targetSprite.visible = true;
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? right + 2:
											left - 2) << 6, top << 6);
				break;
			case 4:
				this.targetSprite.visible = true;
				this.targetSprite.setPosition(this.player.x << 6, top << 6);
				break;
			case 5:
				this.targetSprite.visible = true;
				this.targetSprite.setPosition(
						(this.player.facing == 0 ? left - 2:
											right + 2) << 6, top << 6);
				break;
			} break;
		}
		// The object always takes the player's facing.
		if (this.targetSprite.facing != this.player.facing) {
			this.targetSprite.setAnim(2);
		}
	}

	// Picks up coin, health and extra-life tiles touched by the player.
	private final void collectItems() {
		// Samples six points: both sides at the top, middle and bottom. Tiles 6 to 10 are pickups
		// and are cleared to -1 on touch, so a tile seen by two points is collected once.
		int[][] points = {
				{leftX(this.player), topY(this.player)}, {leftX(this.player), this.player.y}, {leftX(this.player), bottomY(this.player)},
				{rightX(this.player), topY(this.player)}, {rightX(this.player), this.player.y}, {rightX(this.player), bottomY(this.player)}
		};
		for (int i = 0; i < points.length; i++) {
			int col = points[i][0] / this.stage.tileW;
			int row = points[i][1] / this.stage.tileH;
			int tile = tileAt(points[i][0], points[i][1]);
			if (tile >= 6 && tile <= 10) {
				this.stage.setTile(-1, col, row);
				switch (tile) {
				case 6:
					// Each 50 coins release a bonus and keep the remainder: 45 plus a 10-coin tile
					// makes 55, which spawns a bonus and leaves 5.
					coins++;
					if (coins / 50 != 0) {
						spawnDrop();
						coins %= 50;
					}
					break;
				case 7:
					coins += 10;
					if (coins / 50 != 0) {
						spawnDrop();
						coins %= 50;
					}
					break;
				case 8:
					// lives are capped at 3; tile 9 fills them to 3.
					lives++;
					if (lives > 3) {
						lives = 3;
					}
					break;
				case 9:
					lives = 3;
					break;
				case 10:
					// extras stops at 9, the single digit drawn on the HUD. Past that, the pickup
					// refills lives instead.
					if (extras < 9) {
						extras++;
					} else {
						lives = 3;
					}
					// A copy of template 5 flies off up and to the right from the tile as a
					// visual.
					Sprite drop = this.templates[5].spawnCopy();
					drop.setPosition(col * this.stage.tileW + (this.stage.tileW >> 1) << 6,
							(row + 1) * this.stage.tileH - drop.offsetY - drop.height() << 6);
					drop.ints[0] = 4;
					drop.velX = 768;
					drop.velY = -768;
					this.stage.addSprite(4, drop);
					break;
				}
			}
		}
	}

	/**
	 * Walks list 1 backwards, so removals do not disturb the entries still to visit.
	 */
	private final void updateItems() {
		Sprite[] items = this.stage.spriteLists[1];
		for (int i = items.length - 1; i >= 0; i--) {
			// List-1 items with data[0] 4 or 5 fall under gravity and drag their effect
			// along.
			if (items[i].data[0] == 4 || items[i].data[0] == 5) {
				items[i].velY += 128;
				this.stage.moveSprite(items[i], 1, true);
				followEffect(items[i], items[i].ints[1]);
			}
			// While the boss keeps flag 65536 set, every item moves to list 5 in state 1, where
			// updateHazards runs it.
			if (hasFlags(65536)) {
				items[i].ints[0] = 1;
				this.stage.addSprite(5, items[i]);
				this.stage.removeSprite(1, i);
			}
			if (isOffscreen(items[i], true)) {
				this.stage.removeSprite(1, i);
			}
		}
	}

	/**
	 * Runs list 4 by ints[0]: 2 thrown, 4 flung away, 6 the bonus. State 1, the carried object, is
	 * neither moved nor culled here.
	 */
	private final void updateProjectiles() {
		Sprite[] shots = this.stage.spriteLists[4];
		for (int i = shots.length - 1; i >= 0; i--) {
			switch (shots[i].ints[0]) {
			case 2:
				// data[0] 1 slides straight. data[0] 2 falls at 3 pixels per frame per frame and,
				// on landing, returns to list 1 as an item with timer 4. data[0] 4 and 5 fly
				// straight.
				switch (shots[i].data[0]) {
				case 1:
					shots[i].move();
					checkItemHit(shots[i]);
					break;
				case 2:
					shots[i].velY += 192;
					if ((this.stage.moveSprite(shots[i], 1, true) & 2) != 0) {
						shots[i].ints[0] = 3;
						shots[i].timer = 4;
						this.stage.addSprite(1, shots[i]);
						this.stage.removeSprite(4, i);
					}
					checkItemHit(shots[i]);
					break;
				case 4:
				case 5:
					shots[i].move();
					break;
				}
				checkProjectileHits(shots[i]);
				break;
			case 4:
				shots[i].move();
				break;
			case 6:
				// velY is the difference of two consecutive sine samples times 12, so the bonus's
				// height follows a sine wave; on scrolling frames it also rises with the camera.
				shots[i].velY = (FixedMath.sin(this.frame * 1280) - FixedMath.sin((this.frame - 1) * 1280)) * 12
						+ (this.cameraMoved ? -scrollStep << 6 : 0);
				shots[i].move();
				if (Stage.overlaps(this.player, 0, shots[i], 0, false)) {
					// Catching the bonus grants an extra, or full lives when extras are at 9, and
					// flings the bonus away.
					if (extras < 9) {
						extras++;
					} else {
						lives = 3;
					}
					shots[i].ints[0] = 4;
					shots[i].velX = 768;
					shots[i].velY = -768;
				}
				break;
			}
			if (shots[i].ints[0] != 1 && isOffscreen(shots[i], true)) {
				this.stage.removeSprite(4, i);
			}
		}
	}

	/**
	 * A thrown object turns a data[0] 4 item in list 1 back into a dying enemy, then damages the
	 * list-2 enemies whose data[4] is 0 by its own data[1].
	 */
	private final void checkProjectileHits(Sprite shot) {
		Sprite[] items = this.stage.spriteLists[1];
		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i].data[0] == 4 && Stage.overlaps(shot, 0, items[i], 0, true)) {
				items[i].ints[0] = 6;
				removeEffect(items[i].ints[1]);
				this.stage.addSprite(2, items[i]);
				this.stage.removeSprite(1, i);
			}
		}
		Sprite[] enemies = this.stage.spriteLists[2];
		for (int i = enemies.length - 1; i >= 0; i--) {
			if (enemies[i].data[4] == 0 && Stage.overlaps(shot, 0, enemies[i], 0, true)) {
				boolean damaged = true;
				switch (shot.data[0]) {
				case 0:
					enemies[i].data[5] -= shot.data[1];
					break;
				case 1:
				case 5:
					// Shield rule 72 blocks shots that arrive above the enemy's y. Only a shot
					// facing against the enemy is bounced back, and the enemy plays its block
					// reaction in state 5.
					if (enemies[i].shorts[5] == 72 && shot.y < enemies[i].y && enemies[i].ints[0] != 6) {
						damaged = false;
						if (shot.facing != enemies[i].facing) {
							shot.velX = -shot.velX;
							shot.setAnim(2);
							enemies[i].ints[0] = 5;
							enemies[i].setState(2, 0);
						}
						break;
					}
					// Shield rule 71 blocks a level shot from the front while health is above 1.
					if (enemies[i].shorts[5] == 71 && enemies[i].facing != shot.facing && shot.velY == 0 && enemies[i].data[5] > 1) {
						damaged = false;
						enemies[i].ints[0] = 5;
						enemies[i].setState(2, 0);
					} else {
						enemies[i].data[5] -= shot.data[1];
					}
					// A data[0] 1 or 5 shot is knocked away after any hit.
					shot.ints[0] = 4;
					shot.velX = shot.facing == 0 ? -768 : 768;
					shot.velY = -768;
					break;
				case 2:
				case 4:
					enemies[i].data[5] -= shot.data[1];
					break;
				}
				if (enemies[i].data[5] <= 0) {
					enemies[i].ints[0] = 6;
					// A dead enemy switches to state 6 and is flung in the shot's direction:
					// facing 0 sets data[7] to 1, which behaviour 100 turns into velX 768.
					enemies[i].data[7] = shot.facing == 0 ? (byte) 1 : (byte) 0;
				} else if (damaged) {
					enemies[i].flashTicks = 8;
					// With data[6] 1, an enemy at 1 health becomes a carriable list-1 item again,
					// with its effect spawned anew.
					if (enemies[i].data[5] == 1 && enemies[i].data[6] == 1) {
						enemies[i].velX = 0;
						enemies[i].velY = 0;
						enemies[i].ints[0] = 0;
						enemies[i].setState(1, 0);
						spawnEffect(enemies[i], enemies[i].ints[1]);
						enemies[i].timer = 4;
						this.stage.addSprite(1, enemies[i]);
						this.stage.removeSprite(2, i);
					}
				}
			}
		}
	}

	/**
	 * Runs before updatePlayer. It resets platform and the push flags (1632 = 32|64|512|1024)
	 * and rebuilds them from list 0.
	 */
	private final void checkTriggers() {
		this.platform = null;
		removeFlags(1632);
		Sprite[] hazards = this.stage.spriteLists[0];
		for (int i = hazards.length - 1; i >= 0; i--) {
			// The loop runs from the end, so the lowest-index match among types 21, 22, 23, 24, 28
			// and 30 under foot box 4 becomes the platform.
			if ((hazards[i].type == 21 || hazards[i].type == 22 || hazards[i].type == 23 || hazards[i].type == 24
					|| hazards[i].type == 28 || hazards[i].type == 30) && Stage.overlaps(this.player, 4, hazards[i], 1, false)) {
				this.platform = hazards[i];
			}
			if (hazards[i].type == 26) {
				// Type 26 shows pose 1 while the player is on it and not rising.
				if (this.player.velY >= 0 && Stage.overlaps(this.player, 4, hazards[i], 1, false)) {
					hazards[i].setPose(1);
				} else {
					hazards[i].setPose(0);
				}
			}
			// Entering a type 27 object needs the player grounded and not already inside (mask
			// 131073 = 131072|1). It hides the player and the load, and sets flag 131072.
			if (hazards[i].type == 27 && !hasFlags(131073) && Stage.overlaps(this.player, 4, hazards[i], 1, false)) {
				hazards[i].setState(1, 0);
				this.player.visible = false;
				this.player.collidable = false;
				addFlags(131072);
				if (this.targetSprite != null) {
					this.targetSprite.visible = false;
				}
			}
			if (hazards[i].type == 24 || hazards[i].type == 28) {
				// ints[9] keeps the y from before this frame's update, for the landing check in
				// updatePlayerAnim.
				hazards[i].ints[9] = hazards[i].y;
			}
			byte result = updateBehavior(hazards[i]);
			// A solid overlap moves the player with the object's horizontal speed and no vertical
			// speed; the player's own velocities are restored afterwards.
			if (Stage.overlaps(this.player, 0, hazards[i], 0, true)) {
				int savedVelX = this.player.velX;
				int savedVelY = this.player.velY;
				if (hazards[i].velX != 0) {
					this.player.velX = hazards[i].velX;
				}
				this.player.velY = 0;
				this.stage.moveSprite(this.player, 1, false);
				this.player.velX = savedVelX;
				this.player.velY = savedVelY;
			}
			if (this.floorRider != null && hazards[i].type == 28 && Stage.overlaps(this.floorRider, 0, hazards[i], 1, false)) {
				this.floorRider.setPosition(this.floorRider.fixedX, hazards[i].y + hazards[i].strip.getOffsetY(0)
						- this.floorRider.strip.getOffsetY(0) - this.floorRider.strip.getHeight(0) << 6);
			}
			if (this.platform == hazards[i]) {
				switch (this.platform.type) {
				case 21:
				case 22:
				case 23:
					if (hazards[i].facing == 0) {
						addFlags(1024);
						break;
					}
					addFlags(512);
					break;
				case 24:
				case 28:
				case 30:
					// Riding types 24, 28 and 30 keeps the player's feet on the object's top.
					this.player.setPosition(this.player.fixedX, this.platform.y + this.platform.strip.getOffsetY(0)
							- this.player.strip.getOffsetY(0) - this.player.strip.getHeight(0) << 6);
					break;
				}
			}
			// A type 34 object in view and beyond the player in its facing direction sets push
			// flag 32 or 64.
			if (!isOutOfView(hazards[i]) && hazards[i].type == 34) {
				if (hazards[i].facing == 0 && rightX(hazards[i]) < rightX(this.player)) {
					addFlags(32);
				} else if (hazards[i].facing == 2 && leftX(hazards[i]) > leftX(this.player)) {
					addFlags(64);
				}
			}
			// A behaviour result of 1, or leaving the view by 48 pixels, removes the object.
			if (isOffscreen(hazards[i], true) || result == 1) {
				this.stage.removeSprite(0, i);
			}
		}
	}

	/**
	 * Runs list 2, and handles each enemy that asks for removal or goes 48 pixels off view
	 * according to its placement rule data[8].
	 */
	private final void updateNpc() {
		Sprite[] enemies = this.stage.spriteLists[2];
		for (int i = enemies.length - 1; i >= 0; i--) {
			Sprite enemy = enemies[i];
			byte result = updateBehavior(enemy);
			if (enemy.ints[0] != 6) {
				checkPlayerContact(enemy, true);
			}
			if (result == 1 || isOffscreen(enemy, true)) {
				short[] spawn = this.spawnTable[enemy.ints[1]];
				// A rule 1 enemy comes back above the top-right corner while the view's right edge
				// has not passed the limit in ints[5]. The wait in ints[4] is 30 frames after a
				// death and 20 otherwise, counted down by behaviours 6 and 7.
				if (enemy.data[8] == 1 && this.view.left + this.view.width - enemy.offsetX - enemy.width() <= enemy.ints[5]) {
					if (enemy.ints[0] == 6) {
						enemy.ints[4] = 30;
					} else {
						enemy.ints[4] = 20;
					}
					enemy.ints[0] = 0;
					enemy.velX = 0;
					enemy.velY = 0;
					enemy.setState(0, 0);
					enemy.setPosition(this.view.left + this.view.width - enemy.offsetX - enemy.width() << 6,
							this.view.top - enemy.offsetY - enemy.height() << 6);
				} else if (enemy.data[8] == 5) {
					// A dead boss ends the level only once the player is grounded: world 0 goes to
					// the victory pose, world 1 to dialog 9. The mode checks stop this from
					// repeating.
					if (enemy.ints[0] == 6) {
						if (!hasFlags(1)) {
							if (worldIndex == 0) {
								if (mode != 2) {
									mode = 2;
									this.player.setState(31, 0);
									this.player.visible = true;
									this.player.collidable = false;
								}
							} else if (worldIndex == 1 && mode != 1) {
								loadText(9);
								initDialog();
								mode = 1;
								this.player.setState(0, 0);
								this.player.visible = true;
								this.player.collidable = false;
							}
						}
					} else {
						switch (enemy.type) {
						case 17:
							enemy.setState(0, 0);
							// Boss 17, when off view, cycles ints[5] through 0, 1 and 2, for
							// heights 55 above, 20 below and 100 above the view's middle. After
							// turning it re-enters from the left when it faces 0, otherwise from
							// the right, and its swing angle and radius are recomputed.
							enemy.ints[5]++;
							enemy.ints[5] = enemy.ints[5] % 3;
							int posY = 0;
							switch (enemy.ints[5]) {
							case 0:
								posY = this.view.top + (this.view.height >> 1) - 55 << 6;
								break;
							case 1:
								posY = this.view.top + (this.view.height >> 1) + 20 << 6;
								break;
							case 2:
								posY = this.view.top + (this.view.height >> 1) - 100 << 6;
								break;
							}
							enemy.setAnim(2);
							if (enemy.facing == 0) {
								enemy.setPosition(this.view.left - enemy.offsetX - enemy.width() << 6, posY);
							} else {
								enemy.setPosition(this.view.left + this.view.width - enemy.offsetX << 6, posY);
							}
							int dx = enemy.x - this.view.left - (this.view.width >> 1);
							int dy = enemy.y - this.view.top + 80;
							enemy.ints[2] = FixedMath.atan2(dy, dx);
							enemy.ints[4] = FixedMath.sqrt(dx * dx + dy * dy << 6);
							break;
						}
					}
				} else if (enemy.data[8] != 7 || spawn[2] + this.stage.tileW < this.view.left - 48
						&& spawn[3] - enemy.strip.getOffsetY(0) - enemy.strip.getHeight(0) > this.view.top + this.view.height + 48) {
					// Rule 7 enemies are kept until their spawn point is more than 48 pixels left
					// of and below the view. A rule 4 enemy whose spawn point is still near is
					// reset there, idle and non-collidable. Any other enemy is removed.
					if (enemy.data[8] == 4
							&& (spawn[2] + this.stage.tileW >= this.view.left - 48 || spawn[3] <= this.view.top + this.view.height + 48)) {
						enemy.velX = 0;
						enemy.velY = 0;
						enemy.collidable = false;
						if (spawn[1] == 1 && enemy.facing == 2 || spawn[1] == 3 && enemy.facing == 0) {
							enemy.setAnim(2);
						}
						enemy.setState(0, 0);
						enemy.setPosition(spawn[2] + this.stage.tileW << 6, spawn[3] << 6);
					} else {
						this.stage.removeSprite(2, i);
					}
				}
			}
		}
	}

	/**
	 * In state 8192 or 16384 (mask 24576), touching an enemy kills it unless its data[4] is 2,
	 * flings it the way the load faces, and puts the player in state 33554432. Otherwise the
	 * knockback side comes from the positions, or from the player's facing when byPosition is
	 * false.
	 */
	private final void checkPlayerContact(Sprite enemy, boolean byPosition) {
		if (Stage.overlaps(this.player, 0, enemy, 0, false)) {
			if (hasAction(24576) && enemy.data[4] != 2) {
				enemy.data[5] = 0;
				enemy.ints[0] = 6;
				enemy.data[7] = this.targetSprite.facing == 0 ? (byte) 1 : (byte) 0;
				setPlayerState(33554432);
				return;
			}
			if (byPosition) {
				this.player.data[0] = this.player.x < enemy.x ? (byte) 0 : (byte) 1;
			} else {
				this.player.data[0] = this.player.facing == 0 ? (byte) 0 : (byte) 1;
			}
			hurtPlayer();
		}
	}

	/**
	 * Ignored while invulnerable or in states 512, 1024, 1048576, 2097152 or 4194304 (mask
	 * 7341568). Otherwise one life goes and the player is knocked back, or dies when lives reach
	 * 0.
	 */
	private final void hurtPlayer() {
		if (this.player.shorts[2] == 0 && !hasAction(7341568)) {
			lives--;
			if (lives > 0) {
				setPlayerState(this.targetSprite == null ? 1024 : 2097152);
			} else {
				setPlayerState(4194304);
			}
		}
	}

	// Runs one frame of a sprite's behaviour; returns 1 to remove it, 2 when it has landed.
	private final byte updateBehavior(Sprite sprite) {
		// Wakes an idle object (ints[0] 0) that is in view once the player is within ints[6]
		// pixels across and ints[7] or ints[8] pixels vertically (ints[7] when the object is
		// lower). Then it runs the behaviour code shorts[ints[0]]. Cases that break move by their
		// velocity at the end; cases that return do not.
		int result = 0;
		if (sprite.ints[0] == 0 && !isOutOfView(sprite) && Math.abs(this.player.x - sprite.x) <= sprite.ints[6]) {
			int range = sprite.y > this.player.y ? sprite.ints[7] : sprite.ints[8];
			if (Math.abs(sprite.y - this.player.y) <= range) {
				activateSprite(sprite);
				sprite.ints[0] = 1;
			}
		}
		switch (sprite.shorts[sprite.ints[0]]) {
		case 0:
			sprite.step();
			facePlayer(sprite);
			return (byte) result;
		case 1:
			sprite.step();
			return (byte) result;
		case 2:
			// Hopper. Phase 0 waits facing the player, then hops if ints[5] is 0, or goes to phase
			// 2, which fires a template 13 shot 20 pixels ahead into list 5. Phase 3 falls and
			// sets ints[5] to 1 on landing in view, so hops and shots take turns.
			if (sprite.phase == 0) {
				facePlayer(sprite);
				if (sprite.isAnimDone()) {
					if (sprite.ints[5] == 0) {
						sprite.velY = -sprite.ints[3];
						sprite.setState(3, 0);
						return (byte) result;
					}
					sprite.setState(2, 0);
				}
				return (byte) result;
			}
			if (sprite.phase == 2) {
				if (sprite.isAnimDone()) {
					Sprite shot = this.templates[13].spawnCopy();
					if (shot.facing != sprite.facing) {
						shot.setAnim(2);
					}
					if (shot.facing == 0) {
						shot.setPosition(sprite.x + 20 << 6, sprite.y + 8 << 6);
					} else {
						shot.setPosition(sprite.x - 20 << 6, sprite.y + 8 << 6);
					}
					this.stage.addSprite(5, shot);
					sprite.ints[5] = 0;
					sprite.setState(0, 0);
				}
				return (byte) result;
			}
			if (sprite.phase == 3) {
				sprite.velY += 128;
				if ((this.stage.moveSprite(sprite, 1, false) & 2) != 0) {
					sprite.setState(0, 0);
					if (!isOutOfView(sprite)) {
						sprite.ints[5] = 1;
					}
					return (byte) result;
				}
				if (sprite.frameTick == 0 && sprite.velY > 0) {
					sprite.setState(3, 1);
					return (byte) result;
				}
			}
			return (byte) result;
		case 3:
			sprite.step();
			sprite.velX = sprite.facing == 0 ? sprite.ints[2] : -sprite.ints[2];
			walkSprite(sprite);
			return (byte) result;
		case 4:
			sprite.step();
			sprite.velX = sprite.facing == 0 ? sprite.ints[2] : -sprite.ints[2];
			walkSprite(sprite);
			// ints[5] counts the fixed-point distance walked, and at ints[4] pixels the walker
			// turns. Speed 192 over 3 tiles of 16 pixels takes 16 frames.
			sprite.ints[5] += sprite.ints[2];
			if (sprite.ints[5] >= sprite.ints[4] << 6) {
				sprite.ints[5] = 0;
				sprite.setAnim(2);
			}
			return (byte) result;
		case 5:
			sprite.step();
			sprite.velX = sprite.facing == 0 ? sprite.ints[2] : -sprite.ints[2];
			sprite.velY = 0;
			break;
		case 6:
			// ints[4] is a hide delay. The object waits, invisible, above the top-right corner,
			// then descends at ints[3].
			if (sprite.ints[4] > 0) {
				sprite.ints[4]--;
				sprite.setPosition(this.view.left + this.view.width - sprite.offsetX - sprite.width() << 6,
						this.view.top - sprite.offsetY - sprite.height() << 6);
				sprite.visible = false;
				sprite.collidable = false;
			} else {
				sprite.visible = true;
				sprite.collidable = true;
				sprite.step();
				sprite.velX = 0;
				sprite.velY = sprite.ints[3];
				sprite.move();
			}
			facePlayer(sprite);
			return (byte) result;
		case 7:
			if (sprite.ints[4] > 0) {
				sprite.ints[4]--;
				sprite.setPosition(this.view.left + this.view.width - sprite.offsetX - sprite.width() << 6,
						this.view.top - sprite.offsetY - sprite.height() << 6);
				sprite.visible = false;
				sprite.collidable = false;
				return (byte) result;
			}
			sprite.visible = true;
			sprite.collidable = true;
			if (!isInsideView(sprite)) {
				sprite.velX = 0;
				sprite.velY = sprite.ints[3];
				sprite.move();
			}
			// Once its animation ends, the object moves to state 2 and behaviour shorts[2].
			if (sprite.isAnimDone()) {
				sprite.ints[0] = 2;
				sprite.setState(1, 0);
			}
			return (byte) result;
		case 8:
			sprite.step();
			// Bounces: each landing relaunches it upward at ints[3].
			if ((this.stage.moveSprite(sprite, 1, false) & 2) != 0) {
				sprite.velY = -sprite.ints[3];
				sprite.setState(1, 0);
			}
			sprite.velY += 128;
			return (byte) result;
		case 13:
			if (sprite.type == 22) {
				// Animation follows the frame counter: type 22 cycles through 4 ticks, all other
				// types through 2.
				sprite.setState(0, this.frame % 4);
				return (byte) result;
			}
			sprite.setState(0, this.frame % 2);
			return (byte) result;
		case 14:
			sprite.ints[5]++;
			// Releases a type 24 platform every ints[4] frames: rising from the view's bottom when
			// the spawn kind is 2, otherwise falling from above the top.
			if (sprite.ints[5] >= sprite.ints[4]) {
				sprite.ints[5] = 0;
				Sprite drop = this.templates[24].spawnCopy();
				if (this.spawnTable[sprite.ints[1]][1] == 2) {
					drop.setPosition(sprite.fixedX, this.view.top + this.view.height - drop.offsetY << 6);
					drop.velX = 0;
					drop.velY = -sprite.ints[3];
				} else {
					drop.setPosition(sprite.fixedX, this.view.top - drop.offsetY - drop.height() << 6);
					drop.velX = 0;
					drop.velY = sprite.ints[3];
				}
				this.stage.addSprite(0, drop);
			}
			return (byte) result;
		case 15:
			sprite.step();
			break;
		case 16:
			switch (sprite.phase) {
			case 0:
				if (sprite.isAnimDone()) {
					sprite.setState(1, 0);
					sprite.collidable = true;
				}
				return (byte) result;
			case 1:
				sprite.velY += 128;
				if ((this.stage.moveSprite(sprite, 1, true) & 2) != 0) {
					sprite.setState(2, 0);
				}
				return (byte) result;
			case 2:
				sprite.step();
				sprite.velX = sprite.facing == 0 ? sprite.ints[2] : -sprite.ints[2];
				walkSprite(sprite);
				return (byte) result;
			default:
				return (byte) result;
			}
		case 17:
			switch (sprite.phase) {
			case 0:
				sprite.step();
				return (byte) result;
			case 1:
				if (sprite.isAnimDone()) {
					advanceLevel();
				}
				return (byte) result;
			default:
				return (byte) result;
			}
		case 18:
			sprite.step();
			sprite.setPosition(sprite.fixedX, this.view.top + this.view.height - sprite.offsetY - sprite.height()
					- (this.cameraMoved ? scrollStep : 0) << 6);
			return (byte) result;
		case 19:
			sprite.ints[5] += sprite.ints[2];
			if (sprite.ints[5] >= sprite.ints[4] << 6) {
				sprite.ints[5] = 0;
				// Every ints[4] pixels the direction reverses, 0 with 2 and 1 with 3. Direction 0
				// moves down, 1 right, 2 up and 3 left.
				switch (sprite.dir) {
				case 0:
					sprite.dir = 2;
					break;
				case 1:
					sprite.dir = 3;
					break;
				case 2:
					sprite.dir = 0;
					break;
				case 3:
					sprite.dir = 1;
					break;
				}
			}
			switch (sprite.dir) {
			case 0:
				sprite.velX = 0;
				sprite.velY = sprite.ints[2];
				break;
			case 1:
				sprite.velX = sprite.ints[2];
				sprite.velY = 0;
				break;
			case 2:
				sprite.velX = 0;
				sprite.velY = -sprite.ints[2];
				break;
			case 3:
				sprite.velX = -sprite.ints[2];
				sprite.velY = 0;
				break;
			}
			break;
		case 20:
			// Sinks at ints[3] while the player stands on it, and otherwise rises at the same
			// speed until it is back near its spawn row.
			if (this.platform == sprite) {
				sprite.setPose(1);
				sprite.step();
				sprite.velY = sprite.ints[3];
				break;
			}
			sprite.setPose(0);
			if (sprite.y > this.spawnTable[sprite.ints[1]][3] + this.stage.tileH + sprite.strip.getOffsetY(0)) {
				sprite.step();
				sprite.velY = -sprite.ints[3];
				break;
			}
			return (byte) result;
		case 21:
			sprite.step();
			// Circles the lower-right corner of its spawn tile: ints[2] is the angle, ints[3] the
			// step per frame, and ints[4] the radius with six fraction bits.
			if (sprite.facing == 0) {
				sprite.ints[2] = sprite.ints[2] + sprite.ints[3];
			} else {
				sprite.ints[2] = sprite.ints[2] - sprite.ints[3];
			}
			sprite.setPosition((this.spawnTable[sprite.ints[1]][2] + this.stage.tileW << 6) + (FixedMath.cos(sprite.ints[2]) * sprite.ints[4] >> 6),
					(this.spawnTable[sprite.ints[1]][3] + this.stage.tileH << 6) + (FixedMath.sin(sprite.ints[2]) * sprite.ints[4] >> 6));
			return (byte) result;
		case 22:
			switch (sprite.phase) {
			case 0:
				// While list 2 has fewer than 5 entries, spawns a one-hit template 9 walker moving
				// toward the player at 5 pixels per frame, then rests 61 frames.
				if (this.stage.spriteLists[2].length >= 5 || !sprite.isAnimDone()) {
					return (byte) result;
				}
				Sprite minion = this.templates[9].spawnCopy();
				minion.setPosition(sprite.x << 6, sprite.y << 6);
				if (this.player.x < sprite.x) {
					minion.setAnim(2);
					minion.velX = -minion.ints[2];
				} else {
					minion.velX = minion.ints[2];
				}
				minion.data[5] = 1;
				minion.data[6] = 0;
				minion.ints[0] = 1;
				minion.ints[1] = sprite.ints[1];
				minion.ints[2] = 320;
				minion.setState(3, 0);
				this.stage.addSprite(2, minion);
				sprite.setState(1, 0);
				return (byte) result;
			case 1:
				sprite.ints[5]++;
				if (sprite.ints[5] > 60) {
					sprite.setState(0, 0);
					sprite.ints[5] = 0;
				}
				return (byte) result;
			default:
				return (byte) result;
			}
		case 23:
			sprite.step();
			sprite.ints[5]++;
			// Fires a template 36 bullet in its dir every param + 1 frames.
			if (sprite.ints[5] > sprite.param) {
				sprite.ints[5] = 0;
				Sprite bullet = this.templates[36].spawnCopy();
				bullet.setPosition(sprite.x << 6, sprite.y << 6);
				switch (sprite.dir) {
				case 0:
					bullet.setAnim(1);
					bullet.velX = 0;
					bullet.velY = bullet.ints[2];
					break;
				case 1:
					bullet.setAnim(5);
					bullet.velX = bullet.ints[2];
					bullet.velY = 0;
					break;
				case 2:
					bullet.velX = 0;
					bullet.velY = -bullet.ints[2];
					break;
				case 3:
					bullet.setAnim(6);
					bullet.velX = -bullet.ints[2];
					bullet.velY = 0;
					break;
				}
				this.stage.addSprite(2, bullet);
			}
			return (byte) result;
		case 24:
			sprite.move();
			// Result 1 removes it when it touches any list-1 object.
			if (this.stage.collidesWith(sprite, 0, this.stage.spriteLists[1], 0, false)) {
				result = 1;
			}
			return (byte) result;
		case 41:
			// Boss swing: the angle steps by ints[3] around the pivot above the view. Past three
			// quarters of the way across, or before one quarter going the other way, it winds up,
			// then attacks when the wind-up ends.
			if (sprite.facing == 0) {
				sprite.ints[2] = sprite.ints[2] - sprite.ints[3];
			} else {
				sprite.ints[2] = sprite.ints[2] + sprite.ints[3];
			}
			sprite.setPosition((this.view.left + (this.view.width >> 1) << 6) + (FixedMath.cos(sprite.ints[2]) * sprite.ints[4] >> 6),
					(this.view.top - 80 << 6) + (FixedMath.sin(sprite.ints[2]) * sprite.ints[4] >> 6));
			switch (sprite.phase) {
			case 0:
				if (sprite.facing == 0 && sprite.x > this.view.left + (this.view.width >> 1) + (this.view.width >> 2)
						|| sprite.facing != 0 && sprite.x < this.view.left + (this.view.width >> 2)) {
					sprite.setState(1, 0);
				}
				return (byte) result;
			case 1:
				if (sprite.isAnimDone()) {
					bossAttack(sprite);
					sprite.setState(2, 0);
				}
				return (byte) result;
			case 2:
				sprite.isAnimDone();
				return (byte) result;
			default:
				return (byte) result;
			}
		case 44:
			switch (sprite.phase) {
			case 0:
				if (sprite.isAnimDone()) {
					sprite.setState(1, 0);
					sprite.velY = -sprite.ints[3];
					// Jumps at ints[3] and aims sideways so that the ints[3]/128 frames of the
					// rise cover the gap to the player: ints[3] 1536 and a 96-pixel gap give velX
					// 512.
					sprite.velX = (this.player.fixedX - sprite.fixedX) / (sprite.ints[3] / 128);
				}
				return (byte) result;
			case 1:
				sprite.velY += 128;
				sprite.move();
				if (sprite.velY >= 0) {
					sprite.setState(2, 0);
					sprite.velX = 0;
				}
				return (byte) result;
			case 2:
				sprite.isAnimDone();
				sprite.velY += 512;
				// Slams down, gaining 8 pixels per frame each frame. Landing shakes the view and
				// spawns the attack.
				if ((this.stage.moveSprite(sprite, -1, true) & 2) != 0) {
					sprite.setState(3, 0);
					sprite.velY = -640;
					sprite.ints[9] = 0;
					this.scrollY = this.stage.height - this.view.height - 5;
					this.stage.views[0].setPosition(this.view.left, this.scrollY);
					bossAttack(sprite);
				}
				return (byte) result;
			case 3:
				sprite.isAnimDone();
				sprite.velY += 128;
				sprite.ints[9]++;
				// The view sits 5 pixels up on most frames and 2 pixels down on frames 2 and 4,
				// and a grounded, vulnerable player is stunned each frame until the boss lands.
				if (sprite.ints[9] != 2 && sprite.ints[9] != 4) {
					this.scrollY = this.stage.height - this.view.height - 5;
				} else {
					this.scrollY = this.stage.height - this.view.height + 2;
				}
				if ((this.stage.moveSprite(sprite, -1, true) & 2) != 0) {
					sprite.setState(4, 0);
					this.scrollY = this.stage.height - this.view.height;
				}
				this.stage.views[0].setPosition(this.view.left, this.scrollY);
				if (this.player.shorts[2] == 0 && !hasAction(7341568) && !hasFlags(1)) {
					if (this.targetSprite == null) {
						setPlayerState(512);
						return (byte) result;
					}
					setPlayerState(1048576);
				}
				return (byte) result;
			case 4:
				facePlayer(sprite);
				if (sprite.isAnimDone()) {
					// After landing, the boss sets flag 65536, which sweeps the list-1 items into
					// list 5, and waits until lists 1 and 5 are empty.
					sprite.setState(5, 0);
					addFlags(65536);
				}
				return (byte) result;
			case 5:
				facePlayer(sprite);
				sprite.step();
				if (this.stage.spriteLists[1].length == 0 && this.stage.spriteLists[5].length == 0) {
					removeFlags(65536);
					sprite.setState(6, 0);
				}
				return (byte) result;
			case 6:
				facePlayer(sprite);
				if (sprite.isAnimDone()) {
					sprite.setState(0, 0);
				}
				return (byte) result;
			default:
				return (byte) result;
			}
		case 45:
			sprite.velY += 128;
			// Falls and reports 2 on landing, so updateHazards turns it into a list-1 item.
			if ((this.stage.moveSprite(sprite, -1, true) & 2) != 0) {
				result = 2;
			}
			return (byte) result;
		case 46:
			if (this.boss.facing == 0) {
				// Gains 1 pixel per frame of sideways speed each frame, toward the side the boss
				// faces.
				sprite.velX = sprite.velX + 64;
			} else {
				sprite.velX = sprite.velX - 64;
			}
			break;
		case 51:
			sprite.step();
			sprite.velY += 128;
			int wall = clampToView(sprite);
			// Bounces off the view's sides, adding 2 to ints[5] per bounce. Starting at 0, it
			// stops and reports 2 after the first wall; starting at 1, when items or thrown
			// objects exist, it bounces once and keeps going.
			if (sprite.ints[5] <= 1 && wall != 0) {
				if (wall * sprite.velX < 0) {
					sprite.setAnim(2);
					sprite.velX = -sprite.velX;
				}
				sprite.ints[5] += 2;
			} else if (sprite.ints[5] == 2 && sprite.frameTick == 0) {
				sprite.velX = 0;
				result = 2;
			}
			int previousVelX = sprite.velX;
			if ((this.stage.moveSprite(sprite, 1, false) & 0x100) != 0 && sprite.ints[5] != 4) {
				sprite.setAnim(2);
				sprite.velX = -previousVelX;
				sprite.ints[5] = 4;
			}
			return (byte) result;
		case 71:
		case 72:
			// Shield reaction: once it ends, the enemy returns to idle state 0.
			if (sprite.isAnimDone()) {
				sprite.setState(0, 0);
				sprite.ints[0] = 0;
			}
			return (byte) result;
		case 100:
			// Death fling, up and to the side chosen by data[7]; isOffscreen later removes the
			// enemy.
			sprite.velX = sprite.data[7] == 1 ? 768 : -768;
			sprite.velY = -768;
			break;
		default:
			return (byte) result;
		}
		sprite.move();
		return (byte) result;
	}

	/**
	 * Boss 17 drops a template 18 attack 44 pixels to one side and moves it once at its speed.
	 * Boss 19 drops a template 20 attack from above the view, on the player's side and flush with
	 * its own box.
	 */
	private final void bossAttack(Sprite sprite) {
		Sprite attack;
		switch (sprite.type) {
		case 17:
			attack = this.templates[18].spawnCopy();
			if (sprite.facing == 0) {
				attack.setPosition(sprite.x - 44 << 6, sprite.y + 15 << 6);
				attack.velX = attack.ints[2];
			} else {
				attack.setPosition(sprite.x + 44 << 6, sprite.y + 15 << 6);
				attack.setAnim(2);
				attack.velX = -attack.ints[2];
			}
			attack.velY = attack.ints[3];
			attack.move();
			if (this.stage.spriteLists[1].length == 0 && this.stage.spriteLists[4].length == 0) {
				attack.ints[5] = 0;
			} else {
				attack.ints[5] = 1;
			}
			break;
		case 19:
			attack = this.templates[20].spawnCopy();
			int ax;
			if (sprite.fixedX < this.player.fixedX) {
				ax = sprite.x + sprite.strip.getOffsetX(0) + sprite.strip.getWidth(0) - attack.strip.getOffsetX(0);
			} else {
				ax = sprite.x + sprite.strip.getOffsetX(0) - attack.strip.getOffsetX(0) - attack.strip.getWidth(0);
			}
			attack.setPosition(ax << 6, this.view.top - attack.offsetY - attack.height() << 6);
			break;
		default:
			return;
		}
		this.stage.addSprite(5, attack);
	}

	// Moves a walking sprite; type 81 walkers also break blocks in their path.
	private final int walkSprite(Sprite sprite) {
		// Checks the tile just ahead, half a tile above and below the centre; tile 3 is broken
		// into flying debris.
		if (sprite.shorts[3] == 81) {
			int[] rows = {
					sprite.y + (this.stage.tileH >> 1), sprite.y - (this.stage.tileH >> 1)
			};
			int frontX = (sprite.facing == 0 ? rightX(sprite) : leftX(sprite)) + (sprite.velX >> 6);
			for (int i = 0; i < rows.length; i++) {
				int col = frontX / this.stage.tileW;
				int row = rows[i] / this.stage.tileH;
				if (tileAt(frontX, rows[i]) == 3) {
					this.stage.setTile(-1, col, row);
					Sprite debris = this.templates[2].spawnCopy();
					debris.ints[0] = 4;
					debris.setPosition(col * this.stage.tileW - debris.offsetX << 6, row * this.stage.tileH - debris.offsetY << 6);
					debris.velX = sprite.facing == 0 ? 768 : -768;
					debris.velY = -768;
					debris.timer = 8;
					this.stage.addSprite(4, debris);
				}
			}
			// The walker is moved ahead by velX only to test for list-1 overlaps, knocking type 2
			// items away, and is then moved back.
			sprite.translate(sprite.velX, 0);
			Sprite[] items = this.stage.spriteLists[1];
			for (int i = items.length - 1; i >= 0; i--) {
				if (items[i].type == 2 && Stage.overlaps(sprite, 0, items[i], 0, false)) {
					items[i].ints[0] = 4;
					items[i].velX = sprite.facing == 0 ? 768 : -768;
					items[i].velY = -768;
					items[i].timer = 8;
					this.stage.addSprite(4, items[i]);
					this.stage.removeSprite(1, i);
				}
			}
			sprite.translate(-sprite.velX, 0);
		}
		sprite.velY += 128;
		int hit = this.stage.moveSprite(sprite, 1, false);
		// On a wall hit (bits 0xc), rules 80 and 81 turn. Rule 82 turns only when it is falling at
		// the x it last jumped from, and jumps again when bit 2 also reports ground.
		if ((hit & 0xc) != 0) {
			switch (sprite.shorts[3]) {
			case 80:
			case 81:
				sprite.ints[5] = 0;
				sprite.setAnim(2);
				break;
			case 82:
				if (sprite.velY > 0 && sprite.x == sprite.ints[9]) {
					sprite.ints[5] = 0;
					sprite.setAnim(2);
				}
				if ((hit & 2) != 0) {
					sprite.velY = -sprite.ints[3];
					sprite.ints[9] = sprite.x;
				}
				break;
			}
		}
		int below;
		// Ledge rules: when grounded with box 2's point over no solid tile and no list-1 or list-0
		// object, 91 turns and 92 jumps; 90 ignores ledges. Tiles of 0 or less and pickups 6 to 10
		// count as empty.
		if ((hit & 2) != 0 && sprite.shorts[4] != 90
				&& ((below = tileAt(sprite.x + sprite.strip.getOffsetX(2), sprite.y + sprite.strip.getOffsetY(2))) <= 0 || below >= 6 && below <= 10)
				&& !this.stage.collidesWith(sprite, 2, this.stage.spriteLists[1], 0, false)
				&& !this.stage.collidesWith(sprite, 2, this.stage.spriteLists[0], 0, false)) {
			switch (sprite.shorts[4]) {
			case 91:
				sprite.ints[5] = 0;
				sprite.setAnim(2);
				break;
			case 92:
				sprite.velY = -sprite.ints[3];
				break;
			}
		}
		return hit;
	}

	/**
	 * Turns the sprite only when it faces away from the player; an equal x leaves it as it is.
	 */
	private final void facePlayer(Sprite sprite) {
		if (sprite.x < this.player.x && sprite.facing == 2 || sprite.x > this.player.x && sprite.facing == 0) {
			sprite.setAnim(2);
		}
	}

	/**
	 * Types 8 and 15 start phase 1 or 2. Type 9 also turns to the player and walks at 5 pixels per
	 * frame.
	 */
	private final void activateSprite(Sprite sprite) {
		switch (sprite.type) {
		case 8:
			sprite.setState(1, 0);
			return;
		case 9:
			sprite.setState(2, 0);
			facePlayer(sprite);
			sprite.ints[2] = 320;
			return;
		case 15:
			sprite.setState(2, 0);
			return;
		default:
			return;
		}
	}

	/**
	 * List-5 attacks hurt the player on contact. A result of 2 turns one into a list-1 item with
	 * timer 4; a result of 1, or leaving the view, removes it.
	 */
	private final void updateHazards() {
		Sprite[] shots = this.stage.spriteLists[5];
		for (int i = shots.length - 1; i >= 0; i--) {
			byte result = updateBehavior(shots[i]);
			checkPlayerContact(shots[i], true);
			if (result != 1 && !isOffscreen(shots[i], true)) {
				if (result != 2) {
					continue;
				}
				shots[i].timer = 4;
				this.stage.addSprite(1, shots[i]);
			}
			this.stage.removeSprite(5, i);
		}
	}

	// Pushes the sprite out of blocks and walls it overlaps.
	private final void pushOutOfBlocks(Sprite sp, boolean up) {
		// Repeats one-pixel steps until nothing overlaps: up once for each list-1 overlap, and up
		// or down by dir while hitsWall reports a hit.
		int dir = up ? -1 : 1;
		Sprite[] items = this.stage.spriteLists[1];
		boolean moved;
		do {
			moved = false;
			for (int i = items.length - 1; i >= 0; i--) {
				if (Stage.overlaps(sp, 0, items[i], 0, true)) {
					sp.translate(0, -64);
					moved = true;
				}
			}
			if (this.stage.hitsWall(sp, 0, 3, true)) {
				sp.translate(0, dir << 6);
				moved = true;
			}
		} while (moved);
	}

	// Checks whether the player stands on a ledge; may turn the player around.
	private final boolean isOnEdge() {
		// A tile is solid when it is neither 0 nor a pickup 6 to 10, so -1 beyond the map counts
		// as solid. Solid ground under the centre, or under both foot corners, is not an edge.
		// List-1 and list-0 objects under boxes 5 and 6 also count as ground.
		int centerX = this.player.x;
		int footY = bottomY(this.player) + 1;
		int below = tileAt(centerX, footY);
		if (below != 0 && (below < 6 || below > 10)) {
			return false;
		}
		boolean turn = false;
		boolean backSolid = false;
		int back = tileAt(this.player.facing == 0 ? leftX(this.player) : rightX(this.player), footY);
		if (back != 0 && (back < 6 || back > 10)) {
			backSolid = true;
		} else {
			turn = true;
		}
		boolean frontSolid = false;
		int front = tileAt(this.player.facing == 0 ? rightX(this.player) : leftX(this.player), footY);
		if (front != 0 && (front < 6 || front > 10)) {
			frontSolid = true;
		}
		if (backSolid && frontSolid) {
			return false;
		}
		Sprite[] items = this.stage.spriteLists[1];
		Sprite[] platforms = this.stage.spriteLists[0];
		Sprite[] all = new Sprite[items.length + platforms.length];
		System.arraycopy(items, 0, all, 0, items.length);
		System.arraycopy(platforms, 0, all, items.length, platforms.length);
		for (int i = all.length - 1; i >= 0; i--) {
			if (Stage.overlaps(this.player, 5, all[i], 0, false)) {
				if (backSolid) {
					return false;
				}
				for (int j = all.length - 1; j >= 0; j--) {
					if (Stage.overlaps(this.player, 6, all[j], 0, false)) {
						return false;
					}
					turn = true;
				}
				break;
			}
			turn = false;
		}
		if (frontSolid) {
			for (int i = all.length - 1; i >= 0; i--) {
				if (Stage.overlaps(this.player, 6, all[i], 0, false)) {
					return false;
				}
				turn = true;
			}
		}
		if (turn) {
			this.player.setAnim(2);
		}
		return true;
	}

	private final void checkItemHit(Sprite item) {
		// A level or falling object touching a vulnerable player (not invulnerable, not in the
		// states of mask 40896000): data[0] 1 is caught when mask 262176 is held empty-handed, and
		// otherwise is knocked away while the player is stunned. data[0] 2 stuns. Other objects do
		// nothing.
		if (this.player.shorts[2] == 0 && !hasAction(40896000)) {
			if (item.velY >= 0 && Stage.overlaps(this.player, 0, item, 0, false)) {
				int next;
				if (item.data[0] == 1) {
					if (Input.isHeldKey(262176) && this.targetSprite == null) {
						this.targetSprite = item;
						this.targetSprite.ints[0] = 1;
						removeFlags(6);
						next = hasFlags(1) ? 16777216 : 8388608;
					} else {
						item.ints[0] = 4;
						item.velX = item.facing == 0 ? -768 : 768;
						item.velY = -768;
						next = this.targetSprite == null ? 512 : 1048576;
					}
				} else {
					if (item.data[0] != 2) {
						return;
					}
					next = this.targetSprite == null ? 512 : 1048576;
				}
				setPlayerState(next);
			}
		}
	}

	/**
	 * Adds a type 16 effect to list 6, tagged with key and offset by data[2] and data[3]. For
	 * facing 2 the offset is mirrored, one pixel further left.
	 */
	private final void spawnEffect(Sprite sp, int key) {
		Sprite effect = this.templates[16].spawnCopy();
		effect.ints[0] = key;
		int sx;
		if (sp.facing == 0) {
			sx = sp.x + sp.data[2];
		} else {
			effect.setAnim(2);
			sx = sp.x - sp.data[2] - 1;
		}
		effect.setPosition(sx << 6, sp.y + sp.data[3] << 6);
		this.stage.addSprite(6, effect);
	}

	/**
	 * Steps and re-places the effects with this key. On the way it also removes any list-6 sprite
	 * that is 48 pixels beside or below the view.
	 */
	private final void followEffect(Sprite sp, int key) {
		Sprite[] effects = this.stage.spriteLists[6];
		for (int i = effects.length - 1; i >= 0; i--) {
			if (effects[i].type == 16 && effects[i].ints[0] == key) {
				effects[i].step();
				int sx;
				if (sp.facing == 0) {
					sx = sp.x + sp.data[2];
				} else {
					sx = sp.x - sp.data[2] - 1;
				}
				effects[i].setPosition(sx << 6, sp.y + sp.data[3] << 6);
			}
			if (isOffscreen(effects[i], false)) {
				this.stage.removeSprite(6, i);
			}
		}
	}

	/**
	 * Removes only the first match found from the end.
	 */
	private final void removeEffect(int key) {
		Sprite[] effects = this.stage.spriteLists[6];
		for (int i = effects.length - 1; i >= 0; i--) {
			if (effects[i].type == 16 && effects[i].ints[0] == key) {
				this.stage.removeSprite(6, i);
				return;
			}
		}
	}

	/**
	 * True only when neither foot corner is over tile 1, 3 or 4 and no list-1 or list-0 object
	 * lies under box 4.
	 */
	private final boolean canDropThrough() {
		int right = rightX(this.player);
		int footY = bottomY(this.player) + 1;
		int first = tileAt(right, footY);
		if (first != 1 && first != 3 && first != 4) {
			int second = tileAt(leftX(this.player), footY);
			if (second != 1 && second != 3 && second != 4) {
				Sprite[] items = this.stage.spriteLists[1];
				Sprite[] platforms = this.stage.spriteLists[0];
				Sprite[] all = new Sprite[items.length + platforms.length];
				System.arraycopy(items, 0, all, 0, items.length);
				System.arraycopy(platforms, 0, all, items.length, platforms.length);
				for (int i = all.length - 1; i >= 0; i--) {
					if (Stage.overlaps(this.player, 4, all[i], 0, true)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Uses a 48-pixel margin. With checkTop false, an object above the view never counts as
	 * offscreen.
	 */
	private final boolean isOffscreen(Sprite sp, boolean checkTop) {
		if (checkTop) {
			if (sp.x + sp.offsetX + sp.width() < this.view.left - 48 || sp.x + sp.offsetX > this.view.left + this.view.width + 48
					|| sp.y + sp.offsetY + sp.height() < this.view.top - 48
					|| sp.y + sp.offsetY > this.view.top + this.view.height + 48) {
				return true;
			}
		} else if (sp.x + sp.offsetX + sp.width() < this.view.left - 48 || sp.x + sp.offsetX > this.view.left + this.view.width + 48
				|| sp.y + sp.offsetY > this.view.top + this.view.height + 48) {
			return true;
		}
		return false;
	}

	/**
	 * True when no part of the box touches the view; isInsideView needs the whole box inside.
	 */
	private final boolean isOutOfView(Sprite sp) {
		if (sp.x + sp.offsetX + sp.width() >= this.view.left && sp.x + sp.offsetX <= this.view.left + this.view.width
				&& sp.y + sp.offsetY + sp.height() >= this.view.top && sp.y + sp.offsetY <= this.view.top + this.view.height) {
			return false;
		}
		return true;
	}

	private final boolean isInsideView(Sprite sp) {
		if (sp.x + sp.offsetX >= this.view.left && sp.x + sp.offsetX + sp.width() <= this.view.left + this.view.width
				&& sp.y + sp.offsetY >= this.view.top && sp.y + sp.offsetY + sp.height() <= this.view.top + this.view.height) {
			return true;
		}
		return false;
	}

	/**
	 * ints[0] holds one state bit, so a mask of several states tests whether the player is in any
	 * of them.
	 */
	private final boolean hasAction(int action) {
		if ((this.player.ints[0] & action) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * ints[1] is the allowed-input mask that hasMode reads.
	 */
	private final void setMode(int mode) {
		this.player.ints[1] = mode;
	}

	private final void addMode(int mask) {
		this.player.ints[1] |= mask;
	}

	private final void removeMode(int mask) {
		this.player.ints[1] &= ~mask;
	}

	private final boolean hasMode(int mask) {
		if ((this.player.ints[1] & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * ints[2] flags: 1 airborne, 2 and 4 the kind of load; the others are set by objects, by death
	 * and by the fly-in.
	 */
	private final void addFlags(int mask) {
		this.player.ints[2] |= mask;
	}

	private final void removeFlags(int mask) {
		this.player.ints[2] &= ~mask;
	}

	private final boolean hasFlags(int mask) {
		if ((this.player.ints[2] & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Converts pixels to a tile, returning -1 outside the map. px and py are checked for being
	 * non-negative first, because integer division would map -5 to tile 0.
	 */
	private final int tileAt(int px, int py) {
		if (px >= 0 && px / this.stage.tileW < this.stage.cols && py >= 0 && py / this.stage.tileH < this.stage.rows) {
			return this.stage.getTile(px / this.stage.tileW, py / this.stage.tileH);
		}
		return -1;
	}

	private static int leftX(Sprite sp) {
		return sp.x + sp.strip.getOffsetX(0);
	}

	/**
	 * The right and bottom edges are inclusive, hence the -1.
	 */
	private static int rightX(Sprite sp) {
		return sp.x + sp.strip.getOffsetX(0) + sp.strip.getWidth(0) - 1;
	}

	private static int topY(Sprite sp) {
		return sp.y + sp.strip.getOffsetY(0);
	}

	private static int bottomY(Sprite sp) {
		return sp.y + sp.strip.getOffsetY(0) + sp.strip.getHeight(0) - 1;
	}

	/**
	 * Draws the stage, the boss 17 tether from its pivot 80 pixels above the view, and the dialog,
	 * then the HUD and any overlay on top of it all.
	 */
	public final void paint(Graphics graphics) {
		this.stage.paint(graphics);
		if (this.boss != null && this.boss.type == 17) {
			graphics.setColor(-4729);
			graphics.drawLine(this.view.screenX + (this.view.width >> 1), this.view.screenY - 80,
					this.view.screenX - this.view.left + this.boss.x, this.view.screenY + this.boss.y - this.view.top);
		}
		if (mode == 1 || mode == 3) {
			paintDialog(graphics);
		}
		lifeIcons.draw(graphics, 0, Resources.originX, Resources.originY);
		// Life icons step 27 pixels: with 3 lives they sit at originX + 8, 35 and 62.
		for (int i = 1; i <= lives; i++) {
			lifeIcons.draw(graphics, 1, Resources.originX - 19 + 27 * i, Resources.originY + 10);
		}
		// Coins are drawn as two digits: 37 draws frames 3 and 7.
		digitFont.draw(graphics, coins / 10, Resources.originX + 129, Resources.originY, digitFont.getWidth(0), lifeIcons.getHeight(0), 0, 3);
		digitFont.draw(graphics, coins % 10, Resources.originX + 139, Resources.originY, digitFont.getWidth(0), lifeIcons.getHeight(0), 0, 3);
		// extras reaches -1 at game over, so it is clamped for display.
		digitFont.draw(graphics, Math.max(extras, 0), Resources.originX + 189, Resources.originY, digitFont.getWidth(0), lifeIcons.getHeight(0), 0, 3);
		if (worldIndex >= 0) {
			digitFont.draw(graphics, worldIndex + 10, Resources.originX + 202, Resources.originY, digitFont.getWidth(0), lifeIcons.getHeight(0), 0, 3);
			digitFont.draw(graphics, stageIndex + 1, Resources.originX + 223, Resources.originY, digitFont.getWidth(0), lifeIcons.getHeight(0), 0, 3);
		}
		if (this.state == 1) {
			Resources.drawImage(graphics, pausedImage, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 40);
		} else if (this.state == 2) {
			Resources.drawImage(graphics, quitImage, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 3);
			Resources.drawImage(graphics, quitYesImage, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 36);
			Resources.drawImage(graphics, quitNoImage, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 40);
		} else if (this.state == 3) {
			Resources.drawImage(graphics, gameOverImage, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 3);
		}
	}

	/**
	 * base is the top of the dialog frame at the bottom of the screen. The speaker's portrait
	 * stands on it, on the left for speaker 0 and on the right for speakers 1 to 3.
	 */
	private final void paintDialog(Graphics graphics) {
		int base = Resources.originY + Resources.height - dialogFrame.getHeight(0);
		switch (this.speaker) {
		case 0:
			portraits.draw(graphics, 0, Resources.originX + 5, base - portraits.getHeight(0));
			break;
		case 1:
			portraits.draw(graphics, 2, Resources.originX + Resources.width - portraits.getWidth(2) - 5, base - portraits.getHeight(2));
			break;
		case 2:
			portraits.draw(graphics, 4, Resources.originX + Resources.width - portraits.getWidth(4) - 5, base - portraits.getHeight(4));
			break;
		case 3:
			portraits.draw(graphics, 6, Resources.originX + Resources.width - portraits.getWidth(6) - 5, base - portraits.getHeight(6));
			break;
		}
		// The second frame is drawn on 2 of every 4 ticks while idleTicks is below 49. idleTicks
		// counts frames while the game is not hidden and resets on a press.
		if (this.state == 0 && this.idleTicks < 49 && Input.getTick() % 4 > 1) {
			switch (this.speaker) {
			case 0:
				portraits.draw(graphics, 1, Resources.originX + 5 + 14, base - portraits.getHeight(0) + 26);
				break;
			case 1:
				portraits.draw(graphics, 3, Resources.originX + Resources.width - portraits.getWidth(2) - 5 + 20, base - portraits.getHeight(2) + 29);
				break;
			case 2:
				portraits.draw(graphics, 5, Resources.originX + Resources.width - portraits.getWidth(4) - 5 + 7, base - portraits.getHeight(4) + 27);
				break;
			case 3:
				portraits.draw(graphics, 7, Resources.originX + Resources.width - portraits.getWidth(6) - 5, base - portraits.getHeight(6));
				break;
			}
		}
		// The frame is built from piece 0 at the right, piece 1 along the top and bottom, and
		// piece 0 drawn with transform 2 at the left. The pointer uses transform 0 for speaker 0
		// and transform 2 for speakers 1 to 3.
		dialogFrame.draw(graphics, 0, Resources.originX + Resources.width - dialogFrame.getWidth(0), base);
		dialogFrame.draw(graphics, 1, Resources.originX + dialogFrame.getWidth(0), base);
		dialogFrame.draw(graphics, 1, Resources.originX + dialogFrame.getWidth(0), Resources.originY + Resources.height - dialogFrame.getHeight(1));
		dialogFrame.drawTransformed(graphics, 0, Resources.originX, base, 2);
		if (this.speaker == 0) {
			dialogPointer.drawTransformed(graphics, 0, Resources.originX + (Resources.width - dialogPointer.getWidth(0) >> 1),
					base - dialogPointer.getHeight(0) + 5, 0);
		} else if (this.speaker != 4) {
			dialogPointer.drawTransformed(graphics, 0, Resources.originX + (Resources.width - dialogPointer.getWidth(0) >> 1),
					base - dialogPointer.getHeight(0) + 5, 2);
		}
		// The inner area is filled before the popup draws its text at textOffset.
		Resources.fillRect(graphics, Resources.originX + dialogFrame.getWidth(0), base + dialogFrame.getHeight(1), dialogFrame.getWidth(1),
				dialogFrame.getHeight(0) - (dialogFrame.getHeight(1) << 1), -13098478);
		this.dialog.paint(graphics, Resources.originX + dialogFrame.getWidth(0), base + dialogFrame.getHeight(1) + this.textOffset);
	}

	/**
	 * Passing stage 9 starts the next world with 3 lives and at least 4 extras, and raises record 2.
	 * After world 1 the resume records are cleared and screen 2 is shown.
	 */
	private static void advanceLevel() {
		stageIndex++;
		if (stageIndex > 9) {
			stageIndex = 0;
			lives = 3;
			if (extras < 4) {
				extras = 4;
			}
			worldIndex++;
			if (worldIndex > Input.getRecord(2)) {
				Input.setRecord(2, worldIndex);
			}
		}
		if (worldIndex > 1) {
			worldIndex = 0;
			Input.setRecord(3, 0);
			Input.setRecord(4, 0);
			Input.save();
			Input.setScreen(2);
			return;
		}
		// Records 3 and 4 hold the stage to resume from. lives, extras and coins go into the stats
		// before saving and restarting.
		Input.setRecord(3, worldIndex);
		Input.setRecord(4, stageIndex);
		Input.setStat(0, lives);
		Input.setStat(1, extras);
		Input.setStat(2, coins);
		Input.save();
		Input.restart(0);
	}

	/**
	 * Reads entry n of talk.pak, decodes it as UTF-8 and splits it on backquotes. On a decoding
	 * error, messages keeps its old value.
	 */
	private final void loadText(int n) {
		try {
			this.messages = Resources.split(new String(Resources.readEntry("/talk.pak", n), "UTF-8"), '`');
			return;
		} catch (UnsupportedEncodingException e) {
			return;
		}
	}

	/**
	 * Returns null past the end, which nextMessage reads as the end of the text.
	 */
	private final String getMessage(int index) {
		if (index < this.messages.length) {
			return this.messages[index];
		}
		return null;
	}

	// Shows the next dialog line; lines "0" to "4" select the speaker.
	private boolean nextMessage() {
		// Speaker lines are used up without being shown. Lines "1", "Hi", "0", "Yo" show Hi with
		// speaker 1, then Yo with speaker 0, then return false.
		String s;
		while (true) {
			s = getMessage(this.messageIndex);
			this.messageIndex++;
			if (s == null) {
				return false;
			}
			if (s.equals("0")) {
				this.speaker = 0;
				continue;
			}
			if (s.equals("1")) {
				this.speaker = 1;
				continue;
			}
			if (s.equals("2")) {
				this.speaker = 2;
				continue;
			}
			if (s.equals("3")) {
				this.speaker = 3;
				continue;
			}
			if (!s.equals("4")) {
				break;
			}
			this.speaker = 4;
		}
		this.dialog.setText(s);
		return true;
	}

	/**
	 * Losing the screen pauses play; the other states stay as they are.
	 */
	public final void hideNotify() {
		if (this.state == 0) {
			this.state = 1;
		}
	}

	/**
	 * Nothing resumes here; the player leaves pause with key mask 131072.
	 */
	public final void showNotify() {
	}

	/**
	 * Bubble sort in place by column col, ascending when forward and descending otherwise.
	 * Swapping only on strict order keeps equal rows in file order. Returns the same array.
	 */
	private static short[][] sortRows(short[][] a, int col, boolean forward) {
		if (forward) {
			for (int i = 0; i < a.length - 1; i++) {
				for (int j = 0; j < a.length - i - 1; j++) {
					if (a[j][col] > a[j + 1][col]) {
						short[] temp = a[j];
						a[j] = a[j + 1];
						a[j + 1] = temp;
					}
				}
			}
		} else {
			for (int i = 0; i < a.length - 1; i++) {
				for (int j = 0; j < a.length - i - 1; j++) {
					if (a[j][col] < a[j + 1][col]) {
						short[] temp = a[j];
						a[j] = a[j + 1];
						a[j + 1] = temp;
					}
				}
			}
		}
		return a;
	}
}
