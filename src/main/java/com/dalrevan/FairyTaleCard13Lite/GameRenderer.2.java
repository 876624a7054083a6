package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import app.util.FrameCounter;
import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import util.BitmapCache;

import java.lang.reflect.Array;

// Renderer that also holds the game's state, its resources and its screen layouts.
public class GameRenderer implements GLSurfaceView.Renderer {

	static ActData actData;
	static int screenWidth;
	static int screenHeight;

	/** Sprites cards image */
	static int[] cardFaces;
	static int[] cardIds;
	static int bonusLevel;

	public static Context appContext;
	static ResourceLoader loader2;
	static BitmapCache textureBank;
	static SpriteAnimator audio;
	static GameResources gameState;
	public static boolean paused;
	public static boolean gameLoaded;
	public static boolean running;
	public static boolean configLoaded;
	static SoundPlayer soundBank;
	static GameEngine inputState;
	static GlCanvas canvas;
	static FrameCounter frameClock;
	static SpriteCache imageBank;
	static ScriptDecoder actDataHolder;

	/** Sprites objects */
	static ScriptState[] cardSprites;
	static GameResources dataStore;
	static CardSprite[] buttons;
	static CardSprite[] cards;
	static SpriteItem[] actors;
	static Counter[] buttonArray;
	static BoardState[] effects;

	/** index of cards data */
	static ShuffledRange[][] cardDataGrid;
	static int[] slotOrder;

	/** index of cards list */
	static int[][] boardCells;

	static int stage;
	static int phase;
	static int subPhase;
	static int menuState;
	static byte[] animCodes;
	static int blinkCounter;

	public static long lastNetworkCheck = 0;

	int chainIndex;
	int[] slotValues;
	boolean dirty2;
	private TextView statusText;
	private AdManager loader;
	private Paint paint;
	public ProgressDialog progressDialog = null;
	public int mode;
	public boolean paused2 = false;

	/** Handler and Threads */
	public Handler handler;

	int frameCount;
	private long startTime;
	long elapsed;
	byte mode2;
	int timer;
	boolean flash;
	int cardOffset;
	int spriteCount;
	int volume;
	int anchorX;
	int baseY;
	float[] vertices;
	int offsetX;
	int offsetY;
	int width;
	int posX;
	int posY;

	/** Board game and user interface elements */
	float scale;

	int frameIndex;
	int frameTotal;
	boolean dirty;
	int dragStartX;
	int[] cardState;
	boolean firstFrame;
	boolean[] buttonPressed;

	/** Counters and timers */
	int[] buttonTimers;
	int[] animOffsets;

	/** Resource table */
	GameTables musicController;

	boolean active;
	boolean soundOn;
	TextPanel bgLayer;
	TextPanel bottomMenu;
	int cardSelect;
	final int[] dirX;
	int clearedCount;
	EffectPlayer effectPlayer;
	boolean clearedBg;
	int cursorFrame;
	byte direction;
	boolean allowAdvance;
	int totalCount;
	int[] cardY;
	int bgOffset;
	int extraSlot;
	int centerX;
	int centerY;
	FairyTaleCard13Lite activity;

	class AnimationData {
		int groupCount;
		int count;
		int[] bets = new int[3];
		int[] rotations = new int[3];
		int[][] grid = new int[3][5];
		int[] delays = new int[3];
		int[] tiles = new int[13];
	}

	/* Start Game */
	private void startGame() {
		System.out.println("start app:");
		running = false;
		gameLoaded = false;
		inputState.clearAll();
		if (!paused) {
			paused = true;
		}
		activity = FairyTaleCard13Lite.instance;

		try {
			paused2 = true;
			loader2.ready = false;
			clearedCount = 0;
			active = false;

			// Region tables are built for the title layout before the input zones are copied from
			// GlCanvas, which holds the table just set.
			setPauseState(1);
			int[] regionLefts = new int[10];
			int[] regionTops = new int[10];
			int[] regionRights = new int[10];
			int[] regionBottoms = new int[10];
			setupTitleLayout(regionLefts, regionTops, regionRights, regionBottoms);
			canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
			inputState.init(appContext);
			inputState.setup(0, GlCanvas.offsetX, GlCanvas.offsetY, GlCanvas.surfaceWidth, GlCanvas.surfaceHeight);
			inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
			inputState.setSpriteIds(new int[]{12, 14, 7, 17, 10, 8, 16, 10});

			screenWidth = GlCanvas.logicalWidth;
			screenHeight = GlCanvas.logicalHeight;
			actData = new ActData();

			clearSprites();

			soundBank.init(appContext, R.raw.m00);

		} catch (Exception e) {
			e.printStackTrace();
		}

		int len = animCodes.length;
		// When the "cfg" file cannot be opened, animCodes keeps its current contents and the flags
		// below are read from them.
		boolean success = GameEngine.initFile("cfg");
		if (success) {
			GameEngine.readFile(animCodes, animCodes.length);
		}

		//volume
		if (animCodes[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		BitmapCache.region = animCodes[1];
		// The stored region is overwritten with 1 right away, so the SIM-country lookup below
		// never runs while this line stays.
		BitmapCache.region = 1;

		mode2 = animCodes[2];
		//Click fast mode
		if (animCodes[3] == 1) {
			configLoaded = true;
		} else {
			configLoaded = false;
		}
		soundBank.stopPlayback();
		soundBank.setEnabled(soundOn);

		frameClock.reset();
		frameClock.setInterval(30L);

		//Get language configuration value from the SIM country when no region is set
		BitmapCache textureBank2 = textureBank;
		Context ctx = appContext;

		// A negative region means none was chosen, and only then is the SIM country consulted.
		if (BitmapCache.region < 0) {
			TelephonyManager telephonyManager =
					(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// The country code is read only when the SIM is ready, because it may be empty
			// otherwise.
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String key = telephonyManager.getSimCountryIso();
				System.out.println("Locale code:" + key);
				if (key.equals("tw")) {
					BitmapCache.region = 1;
				}
			}
		}

		//Load sprites
		SpriteCache.loader = inputState;
		SpriteCache.canvas = canvas;
		SpriteCache.context = textureBank2;

		int k;
		// Cached images are dropped before the loads that follow, so stale bitmaps from an earlier
		// run are not reused.
		for (k = 0; k < SpriteCache.imageCache.length; k++) {
			SpriteCache.imageCache[k] = null;
			SpriteCache.imageSlots[k] = null;
		}
		imageBank.clearSpriteSlots();
		for (k = 0; k < 6; k++) {
			SpriteCache.imageSheets[k] = null;
		}
		for (k = 0; k < SpriteCache.packSheets.length; k++) {
			SpriteCache.packSheets[k] = null;
		}

		SpriteCache.colorTable = null;
		SpriteCache.colorTable = new int[3][0x100];
		// These lookup tables hold k times 11, 59 and 30 percent, rounded down, e.g. k = 200 gives
		// 22, 118 and 60. The weights add up to 100, so the three entries for one value sum to
		// about that value.
		for (k = 0; k < 0x100; k++) {
			SpriteCache.colorTable[0][k] = k * 11 / 100;
			SpriteCache.colorTable[1][k] = k * 59 / 100;
			SpriteCache.colorTable[2][k] = k * 30 / 100;
		}

		try {
			// This gives the collector a chance to free the dropped bitmaps before new sprites are
			// loaded.
			System.gc();
			Thread.sleep(50);
		} catch (Exception e8) {}

		SpriteAnimator anim = audio;
		SpriteAnimator.renderer = canvas;
		SpriteAnimator.assets = imageBank;
		anim.mode = 11;
		anim.mode = 10;

		// load act data too
		ScriptDecoder.data = null;
		ScriptDecoder.data = inputState.loadAsset("ACT.bin");

		// set up game resource stuffs ....
		GameResources g = gameState;
		GameResources.canvas = canvas;
		GameResources.spriteCache = imageBank;
		GameResources.frameClock = frameClock;
		GameResources.inputState = inputState;
		g.level = 3;
		g.stageCount = 3;
		g.flags = 0x01000000;
		g.saveData = null;
		g.actTable = null;

		GameTables res2 = musicController;
		res2.resources = gameState;
		byte[] stream = inputState.loadAsset("/misc.dat");

		int i;
		int j;
		// Each table offset is read from the header of misc.dat, with one short per table. The
		// data then starts 2 bytes past that offset.
		short ofs1 = GameEngine.readShort(stream, 0);
		GameTables.intTableJ = new int[3];
		j = 2;
		for (i = 0; i < 3; i++) {
			GameTables.intTableJ[i] = GameEngine.readShort(stream, ofs1 + j);
			j += 2;
		}
		// count is the first of the three values just read.
		GameTables.count = GameTables.intTableJ[0];

		ofs1 = GameEngine.readShort(stream, 2);
		GameTables.intTableB = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			GameTables.intTableB[i] = GameEngine.readShort(stream, ofs1 + j);
			j += 2;
		}

		ofs1 = GameEngine.readShort(stream, 4);
		GameTables.intTableC = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			GameTables.intTableC[i] = GameEngine.readShort(stream, ofs1 + j);
			j += 2;
		}

		ofs1 = GameEngine.readShort(stream, 6);
		GameTables.intTableD = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			GameTables.intTableD[i] = GameEngine.readShort(stream, ofs1 + j);
			j += 2;
		}

		// rows of three shorts, each row tagged with 20
		ofs1 = GameEngine.readShort(stream, 18);
		// Adding 256 and masking with 0xff turns the signed count byte into 0..255, e.g. a stored
		// byte of -3 gives 253 rows.
		int len2 = stream[ofs1 + 2] + 256 & 0xff;
		GameTables.intGridH = (int[][]) Array.newInstance(int.class, len2, 3);
		j = 3;
		for (i = 0; i < len2; i++) {
			short tag = GameEngine.readShort(stream, ofs1 + j);
			int rowStart = j + 2;
			// A row whose tag is not 20 ends the table early, and the rows not yet filled stay all
			// zero.
			if (tag != 20) {
				break;
			}
			int a9 = ofs1 + rowStart;
			GameTables.intGridH[i][0] = GameEngine.readShort(stream, a9 + 0);
			GameTables.intGridH[i][1] = GameEngine.readShort(stream, a9 + 2);
			GameTables.intGridH[i][2] = GameEngine.readShort(stream, a9 + 4);
			j = rowStart + 6;
		}

		ofs1 = GameEngine.readShort(stream, 10);
		len2 = stream[ofs1 + 2] + 256 & 0xff;
		GameTables.intGridI = (int[][]) Array.newInstance(int.class, len2, 12);
		j = 3;
		for (i = 0; i < len2; i++) {
			// Each row starts with a two-byte field that is skipped unread before its twelve
			// shorts, so one row takes 26 bytes.
			j += 2;
			for (int f2 = 0; f2 < 12; f2++) {
				GameTables.intGridI[i][f2] = GameEngine.readShort(stream, ofs1 + j);
				j += 2;
			}
		}

		// rows of three byte pairs, each row tagged with 30
		ofs1 = GameEngine.readShort(stream, 12);
		len2 = stream[ofs1 + 2] + 256 & 0xff;
		GameTables.byteTableF = (byte[][]) Array.newInstance(byte.class, len2, 3);
		GameTables.byteTableG = (byte[][]) Array.newInstance(byte.class, len2, 3);
		j = 3;
		for (i = 0; i < len2; i++) {
			short tag = GameEngine.readShort(stream, ofs1 + j);
			j += 2;
			// The tag is consumed before it is checked, so a stop leaves j past the tag; rows from
			// the stopping one onward stay zero in both tables.
			if (tag != 30) {
				break;
			}
			for (int f = 0; f < 3; f++) {
				int a6 = ofs1 + j;
				GameTables.byteTableF[i][f] = stream[a6];
				GameTables.byteTableG[i][f] = stream[a6 + 1];
				j += 2;
			}
		}

		ofs1 = GameEngine.readShort(stream, 14);
		GameTables.intTableN = new int[15];
		j = 2;
		for (i = 0; i < 15; i++) {
			GameTables.intTableN[i] = stream[ofs1 + j];
			j++;
		}

		ofs1 = GameEngine.readShort(stream, 16);
		j = 2;
		for (i = 0; i < 14; i++) {
			int off1 = ofs1 + j;
			GameTables.scores[i] = stream[off1];
			// Scores, counts and timers are read as three parallel 16-byte columns of one block,
			// and each is a signed byte from -128 to 127.
			GameTables.counts[i] = stream[off1 + 16];
			GameTables.timers[i] = stream[off1 + 32];
			j++;
		}

		GameTables.stringK = res2.resources.loadString(1);
		GameTables.stringL = res2.resources.loadString(2);
		res2.resources.loadString(3);
		GameTables.stringM = res2.resources.loadString(5);

		// per language: 14 entries split by "%Q", each entry split into lines by "%N"
		GameTables.stringGrid = (String[][][]) Array.newInstance(String[].class, 3, 15);
		new String();
		new String();
		String[] a9 = new String[20];
		for (j = 0; j < 3; j++) {
			String s1 = res2.resources.loadString(j + 10);
			int a6 = 0;
			for (i = 0; i < 14; i++) {
				// Every language string must hold at least 14 "%Q" markers, or indexOf returns -1
				// and substring throws.
				int a7 = s1.indexOf("%Q", a6);
				String s2 = s1.substring(a6, a7);
				a6 = a7 + 2;
				int off = 0;
				int searchFrom = 0;
				int x = 1;
				while (true) {
					int a14 = s2.indexOf("%N", searchFrom);
					// A "%N" at index 0 is not treated as a split, so an entry that starts with
					// "%N" keeps it as text. The 20-slot line buffer limits an entry to 20 lines.
					if (a14 <= 0) {
						break;
					}
					a9[x - 1] = s2.substring(off, a14);
					x++;
					off = a14 + 2;
					searchFrom = off;
				}
				a9[x - 1] = s2.substring(off, s2.length());
				// Only the first x buffer slots are copied, so leftover lines from a longer
				// earlier entry are never carried over.
				GameTables.stringGrid[j][i] = new String[x];
				for (int y = 0; y < x; y++) {
					GameTables.stringGrid[j][i][y] = a9[y];
				}
			}
		}

		for (i = 0; i < 20; i++) {
			cardSprites[i] = new ScriptState();
		}
		for (i = 0; i < 4; i++) {
			actors[i] = new SpriteItem();
			actors[i].state = new ScriptState();
		}

		SpriteItem.graphics = canvas;
		SpriteItem.resources = imageBank;
		for (i = 0; i < 104; i++) {
			buttons[i] = new CardSprite();
		}
		bgLayer.graphics = canvas;
		bgLayer.resources = imageBank;
		bottomMenu.graphics = canvas;
		bottomMenu.resources = imageBank;

		for (i = 0; i < 13; i++) {
			cards[i] = new CardSprite();
			cards[i].stateFlags = 8;
		}

		for (i = 0; i < 5; i++) {
			buttonArray[i] = new Counter();
		}
		for (i = 0; i < 3; i++) {
			effects[i] = new BoardState();
		}

		for (j = 0; j < cardDataGrid.length; j++) {
			for (i = 0; i < cardDataGrid[j].length; i++) {
				cardDataGrid[j][i] = new ShuffledRange();
			}
		}

		// The face and id tables are built only once and survive restarts. Face is i / 13 and id
		// is i % 13, so card 27 has face 2 and id 1.
		if (cardFaces == null) {
			cardFaces = new int[100];
			cardIds = new int[100];
			for (i = 0; i < 100; i++) {
				cardFaces[i] = i / 13;
				cardIds[i] = i % 13;
			}
		}

		stage = 0;

		System.out.println("from start!");
		this.loader = FairyTaleCard13Lite.instance.adManager;

		this.statusText = new TextView(appContext);
		this.statusText.setTextColor(-7829249);
		this.statusText.setTextSize(24.0f);
		this.statusText.setVisibility(4);

		this.paint = new Paint();
		this.paint.setTextSize(14.0f);
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
	}

	/**
	 * Returns true only on the frame in which input 12 was first pressed.
	 */
	static boolean isFlagSet() {
		if (inputState.isJustPressed(12)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the four config bytes in the same order startGame reads them: sound, region, mode2,
	 * and click-fast mode.
	 */
	private void saveConfig() {
		int len = animCodes.length;
		GameEngine.initFile("cfg");
		if (soundOn) {
			animCodes[0] = 1;
		} else {
			animCodes[0] = 0;
		}

		// The region is narrowed to a byte, so it round-trips only when its value lies from -128
		// to 127.
		animCodes[1] = (byte) BitmapCache.region;

		animCodes[2] = mode2;

		//Click fast mode
		if (configLoaded) {
			animCodes[3] = 1;
		} else {
			animCodes[3] = 0;
		}

		GameEngine.writeFile(animCodes, animCodes.length);
	}

	/**
	 * A nonzero flag asks for the top banner. It is shown only with a connected, available
	 * network, and the canvas is then zoomed by the banner height. Any other case removes both the
	 * zoom and the banner.
	 */
	void checkNetwork(int flag) {
		AdManager adManager = this.loader;
		this.centerX = adManager.topBannerHeight;
		if (flag != 0) {
			ConnectivityManager connectivityManager = (ConnectivityManager)
					adManager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
				this.centerY = 0;
				this.extraSlot = 1;
				lastNetworkCheck = System.currentTimeMillis();
				canvas.setZoom(this.centerX);
				this.loader.showTopBannerAsync();
				return;
			}
		}
		canvas.setZoom(0);
		this.loader.hideTopBannerAsync();
		this.extraSlot = 0;
	}

	void setupSpriteLayout() {
		dirty = false;
		int[] spriteIds = new int[9];
		spriteIds[0] = 10;
		spriteIds[1] = 8;
		spriteIds[2] = 9;
		spriteIds[3] = 11;
		spriteIds[4] = 12;
		inputState.setSpriteIds(spriteIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		dirty = false;
		// Zone 0 gets a negative left edge and zero size, so it lies off-screen and cannot be hit.
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		int offX = GlCanvas.offsetX;
		// The width of this zone grows with cardState[0]: for a value of 2 the right value is (66
		// + 34) / 2 = 50.
		regionLefts[1] = (cardState[0] * 33 + 34) / 2 + offX;
		int offY = GlCanvas.offsetY;
		regionTops[1] = GlCanvas.logicalHeight + offY - 35;
		regionRights[1] = (cardState[0] * 33 + 34) / 2;
		regionBottoms[1] = 40;
		regionLefts[2] = offX + 5 + 54;
		regionTops[2] = offY + 150 + 49;
		regionRights[2] = 54;
		regionBottoms[2] = 39;
		regionLefts[3] = offX + 100 + 108;
		regionTops[3] = offY + 145 + 39;
		regionRights[3] = 81;
		regionBottoms[3] = 39;
		regionLefts[4] = offX + 280 + 108;
		regionTops[4] = offY + 150 + 49;
		regionRights[4] = 81;
		regionBottoms[4] = 39;
		regionLefts[5] = offX + screenWidth - 37;
		regionTops[5] = offY + 25;
		regionRights[5] = 37;
		regionBottoms[5] = 25;
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setupMenuScreen() {
		stage = 11;
		phase = 11;
		subPhase = 0;
		menuState = 10;
		bonusLevel = 0;

		soundBank.playSound(9, true, false);
		this.bgLayer.flags = 128;
		this.bgLayer.mode = 41;
		this.bgLayer.fillColor = GlCanvas.packColor(255, 219, 226);
		blinkCounter = 0;
		cardSelect = 0;
		allowAdvance = false;
		dirty = false;

		int[] spriteIds = new int[9];
		spriteIds[0] = 12;
		spriteIds[1] = 10;
		inputState.setSpriteIds(spriteIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		dirty = false;
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		int offX = GlCanvas.offsetX;
		regionLefts[1] = androidx.appcompat.widget.c_2.a(screenWidth, offX, -107, 60);
		int rowTop = regionTops[1] = androidx.appcompat.widget.c_2.a(GlCanvas.offsetY, screenHeight, -58, 30);
		regionRights[1] = 80;
		regionBottoms[1] = 30;
		regionLefts[2] = offX + 10 + 40;
		regionTops[2] = rowTop;
		regionRights[2] = 80;
		regionBottoms[2] = 30;
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setupTitleLayout(int[] regionLefts, int[] regionTops, int[] regionRights, int[] regionBottoms) {
		inputState.setSpriteIds(new int[]{12, 14, 7, 17, 10, 8, 16, 10});

		regionLefts[0] = 67;
		int h = GlCanvas.surfaceHeight;
		regionTops[0] = h - 100 + 15 + 18;
		regionBottoms[0] = 130;
		regionRights[0] = 130;

		int w = GlCanvas.surfaceWidth;
		regionLefts[1] = w - 51 + 9;
		regionTops[1] = h - 143 + 15 + 28;
		regionRights[1] = 37;
		regionBottoms[1] = 47;

		regionLefts[2] = w - 146 + 31;
		int rowTop = regionTops[2] = h - 68 + 15 + 16;
		regionRights[2] = 37;
		regionBottoms[2] = 43;

		regionLefts[3] = w - 260 + 65;
		regionTops[3] = rowTop;
		regionRights[3] = 37;
		regionBottoms[3] = 43;

		// Zones 6 and 8 reuse zone 3's rectangle, so these three buttons all answer to the same
		// touch area.
		regionLefts[8] = regionLefts[6] = regionLefts[3];
		regionTops[8] = regionTops[6] = regionTops[3];
		regionRights[8] = regionRights[6] = regionRights[3];
		regionBottoms[8] = regionBottoms[6] = regionBottoms[3];

		regionLefts[4] = w - 39;
		regionTops[4] = 25;
		regionBottoms[4] = 60;
		regionRights[4] = 60;

		// Zone 5 shares its rectangle with zone 4.
		regionLefts[5] = regionLefts[4];
		regionTops[5] = regionTops[4];
		regionRights[5] = regionRights[4];
		regionBottoms[5] = regionBottoms[4];

		// Zone 7 sits at the surface centre, with w as both its right and bottom values, so it
		// spans the whole surface.
		regionLefts[7] = w / 2;
		regionTops[7] = h / 2;
		regionBottoms[7] = w;
		regionRights[7] = w;
	}

	void playEntranceScreen() {
		stage = 13;
		menuState = 0;
		subPhase = 0;
		phase = 0;
		for (int i = 0; i < buttonTimers.length; i++) {
			buttonTimers[i] = 0;
		}
		GameTables.stringL = dataStore.loadString(2);
		soundBank.playSound(10, true, false);
		updateCursorFrame();
	}

	void setupSlotLayout() {
		dirty = false;
		int[] spriteIds = new int[9];
		spriteIds[0] = 10;
		spriteIds[1] = 8;
		inputState.setSpriteIds(spriteIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		dirty = false;
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		int offX = GlCanvas.offsetX;
		int logicalWidth = GlCanvas.logicalWidth;
		regionLefts[1] = offX + logicalWidth - 56 - 18;
		int offY = GlCanvas.offsetY;
		// The vertical position is taken from logicalWidth, not logicalHeight.
		regionTops[1] = (logicalWidth >> 1) + offY - 60 + 20;
		regionRights[1] = 56;
		regionBottoms[1] = 20;
		// Zone 2 is set only in menu states 15 and 16. In any other state it stays all zero.
		int state = menuState;
		if (state == 16) {
			regionLefts[2] = offX + 229;
			regionTops[2] = offY + GlCanvas.logicalHeight - 40;
			regionRights[2] = 229;
			regionBottoms[2] = 40;
		} else if (state == 15) {
			regionLefts[2] = offX + logicalWidth - 56 - 18;
			regionTops[2] = offY + (logicalWidth >> 1) - 80 - 60 + 20;
			regionRights[2] = 56;
			regionBottoms[2] = 20;
		}
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

}
