package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import app.util.SpriteImage;
import util.BitmapCache;

/**
 * GL surface renderer that also holds the game's state, menus and save data.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	public static boolean extraSlots;
	public static boolean freshStart;
	public static int finalStage;
	static int screenHeight;
	static boolean bonusLocked;
	static int bonusLevel;
	static int bonusStep;
	static SoundPlayer soundBank;
	static GameEngine inputState;
	static GlCanvas canvas;
	static ImageBank imageBank;
	static ScriptDecoder scriptDecoder;
	static SpriteItem[] actors;
	static int[] valueTable;
	static int[] cardIndexes;
	static int[] bonusPoints;
	static int counter;
	static int[] cardTimers;
	static int[][] boardCells;
	static int stage;
	static int mainPhase;
	static int subPhase;
	static int phase;
	static byte[] saveBuffer;
	static int comboCount;
	static int currentCard;
	static int blinkCounter;
	static int maxLevel;
	static int selectedIndex;
	static int bonusCount;
	static int bonusLimit;
	int timer;
	int gameState;
	int[][] cardGrid;
	int[] boardRow;
	boolean autoPlay;
	private TextView statusText;
	private AdManager loader;
	private Paint paint;
	public ProgressDialog progressDialog;
	public int mode;
	public boolean loaded;
	int choice;
	int volumeFocus;
	boolean dragging;
	int cardOffset;
	int currentVolume;
	int volumeStep;
	int volumeGap;
	int maxVolume;
	float[] scales;
	int anchorX;
	int anchorY;
	float scale;
	int animStep;
	boolean regionsReady;
	int frameCount;
	FrameData[] sprites;
	int[][] slotGrid;
	int[] cardState;
	/** Phase values stored before this menu replaced them. */
	int[] savedState;
	boolean soundOn;
	boolean alive;
	Deck cardDeck;
	int[] bounce;
	int cardSelect;
	int playState;
	boolean resumed;
	int stageStep;
	int fadeStart;
	int fadeDuration;
	int[] comboTimes;
	boolean paused;
	int delay;
	boolean gameRunning;
	int pickedIndex;
	final int[] animOffsets;
	final int[] laneY;
	byte emptyCount;
	boolean fading;
	float fadeAlpha;
	int resultPhase;
	FairyTaleCard13Lite activity;

	/** Builds a frame whose origin code depends on the low four bits of type, then queues it. */
	void queueCard(int x, int y, int type, int w, int h, byte flags) {
		final FrameData data = new FrameData();
		final ScriptState state = new ScriptState();
		data.buffer = state;
		// Only the low four bits choose the case; values 0, 13, 14 and 15 fall through the switch,
		// so nothing is queued. Every case differs only in originX, e.g. type 0x21 gives originX
		// 65 and type 4 gives 2.
		switch (type & 0xF) {
			case 1: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 65;
				addMenuItem(data);
			}
				break;
			case 2: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 17;
				addMenuItem(data);
			}
				break;
			case 3: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 33;
				addMenuItem(data);
			}
				break;
			case 4: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 2;
				addMenuItem(data);
			}
				break;
			case 5: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 3;
				addMenuItem(data);
			}
				break;
			case 6: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 4;
				addMenuItem(data);
			}
				break;
			case 7: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 5;
				addMenuItem(data);
			}
				break;
			case 8: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 6;
				addMenuItem(data);
			}
				break;
			case 9: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 7;
				addMenuItem(data);
			}
				break;
			case 10: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 8;
				addMenuItem(data);
			}
				break;
			case 11: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 9;
				addMenuItem(data);
			}
				break;
			case 12: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.offsetBytes = w;
				data.lengthBytes = h;
				data.format = flags;
				data.bitmapId = 0;
				data.pixelCount = 0;
				data.cropX = 0;
				data.cropY = 0;
				data.flags = 0x63;
				data.originX = 10;
				addMenuItem(data);
			}
				break;
		}
	}

	/** Sets up a single touch region centred on the logical screen. */
	void updateCursorFrame() {
		regionsReady = false;
		inputState.setSpriteIds(new int[] {
			10, 8, 0, 0, 0, 0, 0, 0, 0
		});
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		regionsReady = false;
		// Slot 0 is a zero-size region placed off the left edge, so it can never be hit; real
		// regions start at index 1.
		lefts[0] = -GlCanvas.surfaceWidth;
		tops[0] = GlCanvas.surfaceHeight;
		heights[0] = 0;
		widths[0] = 0;
		// The region starts at the logical centre and is half the logical size, e.g. a 480x320
		// logical screen gives a 240x160 region at (240, 160) plus the offsets.
		lefts[1] = GlCanvas.offsetX + (GlCanvas.logicalWidth >> 1);
		tops[1] = GlCanvas.offsetY + (GlCanvas.logicalHeight >> 1);
		widths[1] = GlCanvas.logicalWidth >> 1;
		heights[1] = GlCanvas.logicalHeight >> 1;
		canvas.setRegionTable(lefts, tops, widths, heights, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights,
				GlCanvas.regionBottoms);
	}

	void startStage(int stageNo, boolean isResume) {
		playState = 2;
		gameRunning = true;
		resumed = isResume;
		selectedIndex = 0;
		bonusLimit = 10;
		bonusCount = 10;
		soundBank.playSound(9, true, false);
		paused = false;

		for (int i = 0; i < 5; i++) {
			bounce[i] = 0;
		}

		cardSelect = 0;
		// The final stage skips all menu setup and marks its result with stageStep 9999; other
		// stages use 0 for resume or 20 for a fresh start.
		if (stageNo == finalStage) {
			stageStep = 9999;
			resultPhase = 0;
		} else {
			alive = true;
			if (resumed) {
				switchScreen(0);
				fadeDuration = 0;
				regionsReady = false;
				showMainMenu();
				stageStep = 0;
				selectedIndex = 0;
				maxLevel = 7;
			} else {
				freshStart = true;
				gameRunning = false;
				stageStep = 20;
			}
		}
	}

	/** Sets up the touch regions of the vertical menu buttons (one more when extra slots are on). */
	void showMainMenu() {
		inputState.setSpriteIds(new int[] {
			12, 10, 7, 17, 14, 8, 16, 9, 0, 0
		});
		int[] lefts = new int[10];
		int[] tops = new int[10];
		int[] widths = new int[10];
		int[] heights = new int[10];
		this.regionsReady = false;
		lefts[0] = -GlCanvas.surfaceWidth;
		tops[0] = GlCanvas.surfaceHeight;
		heights[0] = 0;
		widths[0] = 0;
		byte buttonEnd = 5;
		if (extraSlots) {
			buttonEnd = 6;
		}

		// Buttons occupy indexes 1 to 4, or 1 to 5 with extra slots, spaced 60 pixels apart from y
		// 40: 40, 100, 160, 220 and 280.
		for (int i = 1; i < buttonEnd; ++i) {
			lefts[i] = GlCanvas.offsetX + 10 + 45;
			tops[i] = GlCanvas.offsetY + 40 + (i - 1) * 60;
			widths[i] = 90;
			heights[i] = 25;
		}

		canvas.setRegionTable(lefts, tops, widths, heights, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights,
				GlCanvas.regionBottoms);
	}

	void resetStageState() {
		// The phases and CardHelper.flags are kept in savedState before mainPhase is switched to
		// 8, so they can be put back when this menu closes.
		savedState[0] = mainPhase;
		savedState[1] = subPhase;
		savedState[2] = phase;
		savedState[3] = CardHelper.flags;
		delay = 0;
		mainPhase = 8;
		resumed = false;
		selectedIndex = 0;
		regionsReady = false;
		inputState.setSpriteIds(new int[] { 8, 10, 11, 12, 0, 0, 0, 0, 0 });
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		regionsReady = false;
		lefts[0] = -GlCanvas.surfaceWidth;
		tops[0] = GlCanvas.surfaceHeight;
		heights[0] = 0;
		widths[0] = 0;
		// The shift binds after the subtraction, so this is (screenHeight - 288) / 2, the margin
		// that centres a 288-pixel-tall panel; a screen shorter than 288 gives a negative margin.
		int marginY = screenHeight - 288 >> 1;
		int left = GlCanvas.offsetX + 20 + 70;
		int top = GlCanvas.offsetY + marginY + 64;
		lefts[1] = left;
		// Four 70x25 buttons share one left edge and sit 60 pixels apart, starting 2 pixels below
		// the panel top plus 64.
		tops[1] = top + 2 + 0*60;
		widths[1] = 70;
		heights[1] = 25;
		lefts[2] = left;
		tops[2] = top + 2 + 1*60;
		widths[2] = 70;
		heights[2] = 25;
		lefts[3] = left;
		tops[3] = top + 2 + 2*60;
		widths[3] = 70;
		heights[3] = 25;
		lefts[4] = left;
		tops[4] = top + 2 + 3*60;
		widths[4] = 70;
		heights[4] = 25;
		canvas.setRegionTable(lefts, tops, widths, heights, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights,
				GlCanvas.regionBottoms);
		pickedIndex = -1;
		fading = false;
		fadeAlpha = 0.7F;
		blinkCounter = 0;
		blinkCounter = 0;
		cardSelect = 0;
		AdManager ads = loader;
		// The banner thread is started only once the ad loader reports it has been initialized.
		if(ads.initialized){
			new BannerRevealThread(ads).start();
		}
	}

	/** Sets up a single touch region with the given bounds. */
	void drawPanel(int cx, int cy, int w, int h) {
		inputState.setSpriteIds(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		regionsReady = false;
		// Slot 0 is left as zeros here rather than moved off screen as the other setups do.
		lefts[1] = cx;
		tops[1] = cy;
		widths[1] = w;
		heights[1] = h;
		canvas.setRegionTable(lefts, tops, widths, heights, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights,
				GlCanvas.regionBottoms);
	}

	/** Maps the music stream volume onto a 375-pixel slider. */
	void initVolume() {
		scales[1] = 1.0F;
		scales[0] = 1.0F;
		volumeFocus = 0;
		dragging = soundOn;
		cardOffset = BitmapCache.setting;
		// Stream 3 is the music stream in Android's AudioManager.
		currentVolume = FairyTaleCard13Lite.audioManager.getStreamVolume(3);
		maxVolume = FairyTaleCard13Lite.audioManager.getStreamMaxVolume(3);
		// Integer division: with a maximum of 15 the gap is 25 pixels per step; a maximum of 0
		// would throw.
		volumeGap = 375/maxVolume;
		System.out.println(androidx.appcompat.app.j_2.a("opVolumeGap:").append(volumeGap).toString());
		// At full volume the slider is pinned to 375, since currentVolume * volumeGap can fall
		// short, e.g. 15 * 25 = 375 but 16 * 23 = 368.
		if (this.currentVolume >= maxVolume) {
			volumeStep = 375;
		} else {
			volumeStep = currentVolume*volumeGap;
		}

	}

	void loadSaveData() {
		for (int i = 0; i < 5; i++) {
			bounce[i] = 0;
		}

		cardSelect = 0;
		drawPanel(240, 265, 230, 40);
		selectedIndex = 0;
		stage = 11;
		mainPhase = 10;
		subPhase = 0;
		phase = 0;
		bonusLevel = 0;
		bonusStep = 0;
		cardGrid = new int[3][2];
		boardRow = new int[1];
		if (autoPlay) {
			final Deck deck = cardDeck;
			GameEngine.initFile("FTCS13");
			// The record is read as a fixed 223 bytes from the file named "FTCS13"; the fields
			// below use 1 + 3*4 + 4*4 + 15*4 + 15*4 + 4*4 + 2 + 14*4 = 223 bytes, so adding a
			// field means growing this length too.
			GameEngine.readFile(saveBuffer, 223);
			boolean valid;
			// A valid record starts with the byte 40 followed by little blocks of 4-byte ints.
			if (this.saveBuffer[0] != '(') {
				valid = false;
			} else {
				int offset = 1;

				for (int i = 0; i < 3; ++i) {
					cardIndexes[i] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 4; ++i) {
					cardTimers[i] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 15; ++i) {
					boardCells[i][0] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 15; ++i) {
					boardCells[i][1] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				deck.drawIndex = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				deck.discardIndex = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				currentCard = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				comboCount = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				// These two fields are single bytes, not 4-byte ints, so the offset advances by 1
				// for each.
				bonusLocked = this.saveBuffer[offset] != 0;
				offset += 1;
				// The byte is signed, so a stored value above 127 reads back as a negative
				// counter.
				counter = this.saveBuffer[offset];
				offset += 1;

				for (int i = 0; i < 14; ++i) {
					bonusPoints[i] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				valid = true;
			}

			if (!valid) {
				subPhase = 0;
				phase = 4;
				return;
			}
		}

		emptyCount = 0;
		// Actor 3 takes its count from cardTimers[0]; actors 0 to 2 use cardTimers[1] to
		// cardTimers[3], which is why their index is shifted by one below.
		actors[3].x = animOffsets[3];
		actors[3].y = laneY[3];
		actors[3].setAnimation(0, -1);
		actors[3].flags = 46;
		actors[3].count = cardTimers[0];
		boolean hasEmpty = false;

		for (int i = 0; i < 3; ++i) {
			actors[i].kind = cardIndexes[i] + 1;
			actors[i].x = animOffsets[i];
			actors[i].y = laneY[i];
			actors[i].setAnimation(0, -1);
			actors[i].flags = 38;
			actors[i].count = cardTimers[i + 1];
			// A zero or negative timer is clamped to 0, flag bit 16 is set on the actor, and
			// emptyCount is bumped, so emptyCount ends between 0 and 3.
			if (cardTimers[i + 1] <= 0) {
				actors[i].count = 0;
				actors[i].flags |= 16;
				++emptyCount;
				hasEmpty = true;
			}
		}

		// Auto play always goes to subPhase 10, even when some actors are empty.
		if (autoPlay) {
			subPhase = 10;
		} else if (hasEmpty) {
			subPhase = 1;
		} else {
			// Only the second assignment survives; CardHelper.flags ends at 91.
			CardHelper.flags = 89;
			CardHelper.flags = 91;
			subPhase = 5;
			selectedIndex = 1;
			timer = 10;
		}
	}

	/** Draws a frame of 24-pixel tiles: corners, then edges, then the interior. */
	void drawNinePatch(int cx, int cy, int w, int h, int style) {
		SpriteImage blockSheet;
		if (style == 0) {
			blockSheet = imageBank.loadImage(18);
		} else {
			blockSheet = imageBank.loadImage(41);
		}

		// w and h count tiles, not pixels: w = 5 puts the right column at cx + 96. Sizes below 2
		// draw the corners over each other and skip the edges and interior.
		int right = cx + (w - 1) * 24;
		int bottom = cy + (h - 1) * 24;
		// Tiles 0 to 8 of the sheet form a 3x3 grid: 0, 2, 6 and 8 are corners, 1 and 7 the top
		// and bottom edges, 3 and 5 the sides, and 4 the fill.
		canvas.drawImageClipped(blockSheet, 0, 24, 24, cx, cy);
		canvas.drawImageClipped(blockSheet, 2, 24, 24, right, cy);
		canvas.drawImageClipped(blockSheet, 6, 24, 24, cx, bottom);
		canvas.drawImageClipped(blockSheet, 8, 24, 24, right, bottom);
		int tileX = cx + 24;

		for (int col = 1; col < w - 1; ++col) {
			canvas.drawImageClipped(blockSheet, 1, 24, 24, tileX, cy);
			canvas.drawImageClipped(blockSheet, 7, 24, 24, tileX, bottom);
			tileX += 24;
		}

		int tileY = cy + 24;

		for (int row = 1; row < h - 1; ++row) {
			canvas.drawImageClipped(blockSheet, 3, 24, 24, cx, tileY);
			canvas.drawImageClipped(blockSheet, 5, 24, 24, right, tileY);
			tileY += 24;
		}

		int innerY = cy + 24;

		for (int row = 1; row < h - 1; ++row) {
			tileX = cx + 24;

			for (int col = 1; col < w - 1; ++col) {
				canvas.drawImageClipped(blockSheet, 4, 24, 24, tileX, innerY);
				tileX += 24;
			}

			innerY += 24;
		}

	}
}
