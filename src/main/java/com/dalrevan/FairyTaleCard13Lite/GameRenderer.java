package com.dalrevan.FairyTaleCard13Lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.Animator;
import app.util.FrameCounter;
import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import app.util.SpriteImage;
import layout.Layout;
import util.BitmapCache;

/**
 * Renderer for the GL surface; most game state is static, so every instance shares one board, card
 * pool and sprite cache.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

    static Entry entry;
    static int logicalScreenWidth;
    static int logicalScreenHeight;
    static int[] cardSuits;
    static int[] cardRanks;
    static boolean freeMode;
    static int creditsScrollY;
    static int lobbyButton;
    public static Context appContext;
    static ResourceLoader linkOpener = new ResourceLoader();
    static BitmapCache bitmapCache = new BitmapCache(1);
    static MenuScreen screenTransition = new MenuScreen();
    static GameState gameState = new GameState();
    public static boolean extraSlots = true;
    public static boolean isPaused = false;
    public static boolean paused = false;
    public static boolean gameRunning = false;
    public static boolean storyCleared = false;
    static int animDelay = 20;
    static SoundPlayer soundBank = new SoundPlayer();
    static GameEngine inputState = new GameEngine();
    static GlCanvas canvas = new GlCanvas();
    static FrameCounter frameClock = new FrameCounter();
    static ResourceLoader imageBank = new ResourceLoader();
    static ScriptDecoder scriptDecoder = new ScriptDecoder();
    static Animator textRenderer = new Animator(canvas, 20.0f);
    static ScriptState[] scriptStates = new ScriptState[20];
    static CardSprite[] tableCards = new CardSprite[104];
    static CardSprite[] cards = new CardSprite[13];
    static SpriteItem[] actors = new SpriteItem[4];
    static Counter dialogChoice = new Counter();
    static Counter[] buttonArray = new Counter[5];
    static HandEvaluator solver = new HandEvaluator();
    static Config[] effects = new Config[3];
    static TypewriterText hud = new TypewriterText();
    static ShuffledRange[][] balloonLineRanges = new ShuffledRange[3][3];
    static ShuffledRange idleSeatRange = new ShuffledRange();
    static ShuffledRange dealer = new ShuffledRange();
    static boolean[] cardHidden = new boolean[4];
    static int[] bonusPoints = new int[12];
    static int[] selectionState = {12, 0, 0, 0};
    static int[][] rankedScores = new int[4][3];
    static int[] opponentIds = new int[3];
    static int[] opponentOrder = new int[14];
    static int opponentCursor = 0;
    static int[] seatChips = new int[4];
    static int[][] offsets = new int[4][3];
    static int[][] characterRecords = new int[15][2];
    static final int[] cardCounts = {3, 5, 5};
    static final int[] comboRowByRank = {0, 5, 1, 4, 3, 6, 2, 7, 8};
    static final int[] colStride = {2, 4, 3, 5, 5, 5, 5, 5, 1};
    static final int[] rowOffsetTable = {3, 8, 13};
    static int stage = 0;
    static int subScreen = 0;
    static int subPhase = 0;
    static int phase = 0;
    static int[] scratchInts = new int[10];
    static byte[] configBytes = {1, -1, 3, 0};
    static byte[] saveBuffer = new byte[384];
    public static int menuBackId = 1;
    public static int menuCloseId = 8;
    static int roundIndex = 0;
    static int storyStage = 0;
    static boolean handConfirmed = false;
    static int blinkCounter = 0;
    static int dirtyFlags = 0;
    static int menuItemCount = 5;
    static int selectedIndex = 0;
    static int panelCols = 9;
    static int bonusLevel = 9;
    static String connectTarget = "http://android.publisher.example";
    static final int[][] shiftTable = {new int[]{0, 0, 0}, new int[]{-80, -80, -80}, new int[]{200, -100, -100}};
    public static long lastNetworkCheck = 0;
    int timer;
    private TextView statusText;
    private Paint paint;
    int comboCount;
    int[][] comboSets;
    int[] comboCounts;
    int[][] altStateTable;
    int[] altCountTable;
    int[] rankCounts;
    private AdManager adManager;
    boolean loadFromSave;
    boolean carouselSliding;
    boolean slideLeft;
    boolean slideRight;
    int candidateCount;
    int specialHandBits;
    public ProgressDialog progressDialog;
    int selectedCardCount;
    public int mode = 1;
    public boolean gameStarted = false;
    int exitStep;
    private long frameBudgetNanos = 33333333L;
    long lastFrameEnd;
    boolean renderTimerStarted;
    byte musicVolume = 3;
    int settingsStep;
    boolean savedSoundOn;
    int savedRegion;
    int savedVolume;
    int volumeSliderPos;
    int volumeGap;
    int maxVolume;
    float[] scales = {1.0f, 1.0f};
    int messageStep;
    int lastTouchX;
    int dragDeltaX;
    int dragX;
    int touchReleased;
    float scale = 1.0f;
    int helpLineCount;
    int helpScrollLine;
    boolean hudActive;
    int spriteCount;
    Sprite2[] sprites = new Sprite2[64];
    int[][] handCards = new int[4][13];
    int[] handCounts = new int[4];
    boolean altBackground;
    boolean[] buttonPressed = new boolean[4];
    int[] buttonTimers = new int[5];
    int[] scoreTableLayout = new int[5];
    int[][] sweepPairs = new int[20][2];
    int sweepCount;
    int[] savedPhases = new int[10];
    int[][] baseValues = new int[4][3];
    int[] roundPoints = new int[4];
    int[] dealStep = new int[2];
    Random random = new Random();
    StringBuffer buffer = new StringBuffer(32);
    CardTables cardTables = new CardTables();
    boolean logoDone;
    boolean soundOn = true;
    boolean titleOverlayOpen;
    Scores stakeSettings = new Scores();
    TextPanel messagePanel = new TextPanel();
    TextPanel bottomMenu = new TextPanel();
    boolean rowFlashVisible;
    int rowFlashRow;
    int rowFlashTimer;
    ScriptState[] rowFlashSprites = new ScriptState[5];
    int[] bounce = new int[5];
    int confirmPending;
    int[] buttonLeft = new int[20];
    int[] buttonTop = new int[20];
    int[] buttonRight = new int[20];
    int[] buttonBottom = new int[20];
    final int[] padDirMasks = {5, 9, 10, 6, 1, 2, 4, 8};
    final int[] padArrowRotations = {0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
    final int[] padDirImages = {53, 53, 53, 53, 52, 52, 52, 52};
    final int[] dirX = {-1, 1, 1, -1, 0, 0, -1, 1};
    final int[] dirY = {-1, -1, 1, 1, -1, 1, 0, 0};
    int padStyle = 0;
    int logoStep = 0;
    EffectPlayer effectPlayer = null;
    boolean atTitle = true;
    int titleState = 0;
    int yesNoChoice = 0;
    int choiceIndex = -1;
    int[] resultBuffer = new int[4];
    boolean confirmPressed = false;
    int linkChoice = 0;
    int pauseMenuStep = 0;
    boolean panelOpen = false;
    int panelSize = 0;
    int pauseMenuChoice = 0;
    int introStep = 0;
    int introPressed = 0;
    int pulse = 0;
    int selectStep = 0;
    int selectedId = 1;
    int colCursor = 0;
    int confirmButton = 0;
    int cursorBlink = -1;
    int[] pickedCharacters = new int[15];
    int actionCount = 0;
    final int[] seatX = {77, 237, 392, 237};
    final int[] seatY = {160, 110, 160, 270};
    byte direction = 0;
    boolean allowAdvance = false;
    int skipPressed = 0;
    int chainIndex = 0;
    boolean pausePressed = false;
    float pauseButtonScale = 0.7f;
    int bossHealth = 0;
    int targetRow = -1;
    boolean lowerButtonPressed = false;
    boolean upperButtonPressed = false;
    int[] animOffsets2 = new int[13];
    byte animTick = 0;
    int panelSlideX = 0;
    int panelSlideY = 0;
    int gameMode = 0;
    int topBannerOn = 0;
    int bannerHeight = 50;
    int centerY = 0;
    FairyTaleCard13Lite activity;
    // Frames each score-screen table waits before it goes on by itself.
    static final int SCORE_WAIT = 150;
    int[] scoreWaits = new int[2];

    // Draws the sprite at (x, y) plus its own offset; tintRow > 0 takes the tinted frame path.
    static void drawSprite(ScriptState action, int x, int y, int tintRow) {
        if (action == null) {
            return;
        }
        if (tintRow > 0) {
            // tintRow is 1-based, so tintRow = 1 selects row 0 of shiftTable; values above 3 would
            // run past its three rows.
            int row = tintRow - 1;
            int red = shiftTable[row][0];
            int green = shiftTable[row][1];
            int blue = shiftTable[row][2];
            // The tint is set before the draw so this frame picks it up; it stays on imageBank for
            // later draws unless reset.
            imageBank.setTint(red, green, blue);
            // Sprites with flag values above 1000 index a sprite sheet at imageId - 1000; this
            // path always uses that sheet form and draws with the row's tint set just before.
            imageBank.drawSpriteFrame(action.imageId - 1000, action.frame, x + action.offsetX, y + action.offsetY, action.effect, 1, 0);
            return;
        }
        // Values above 1000 mark sprite-sheet frames; e.g. imageId 1005 draws frame set 5.
        if (action.imageId > 1000) {
            imageBank.drawSprite(action.imageId - 1000, action.frame, x + action.offsetX, y + action.offsetY, action.effect);
        } else if ((action.flags & 8) != 0) {
            imageBank.drawImage(action.imageId, action.srcX, action.srcY, action.width, action.height, x + action.offsetX, y + action.offsetY, 0, action.effect);
        } else if ((action.flags & 2) == 0) {
            SpriteImage image = imageBank.loadTintedImage(action.imageId, action.effect);
            ResourceLoader.canvas.drawImageClipped(image, action.frame, action.width, action.height, x + action.offsetX, y + action.offsetY);
        } else {
            // With flag bit 2 the source x is frame * height, so frame acts as a cell index in a
            // strip of height-wide cells; e.g. frame 3, height 40 starts at x = 120.
            imageBank.drawImage(action.imageId, 0, action.frame * action.height, action.width, action.height, x + action.offsetX, y + action.offsetY, 0, action.effect);
        }
    }

    /**
     * Stores the activity as the shared static context, so a later renderer replaces it for all
     * users of appContext.
     */
    public GameRenderer(FairyTaleCard13Lite gameActivity) {
        activity = gameActivity;
        appContext = activity;
        // Runs after appContext is set, so first-run setup can reach the context.
        startGame();
    }

    /**
     * Runs on the thread that built the renderer, so the dialog and ad calls below are posted here
     * from the GL thread rather than run there directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Codes 10 and 99 both load an interstitial.
                case 10:
                    GameRenderer.this.adManager.loadInterstitial();
                    break;
                case 11:
                    // Assumes progressDialog was created earlier, as by code 8; with no dialog
                    // shown yet this call fails on null.
                    GameRenderer.this.progressDialog.dismiss();
                    break;
                case 1: {
                    GameRenderer renderer = GameRenderer.this;
                    // Exit confirmation; each of the three listeners gets this renderer so the
                    // answer can act on it.
                    new AlertDialog.Builder(GameRenderer.appContext).setTitle("\u96e2\u958b\u904a\u6232")
                            .setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
                            .setPositiveButton("\u662f", new ExitDialogListener(renderer)).setNegativeButton("\u5426", new ClickDismissListener(renderer))
                            .setOnCancelListener(new CancelDialogListener(renderer)).show();
                    // The code is rewritten to 10 after the dialog is shown; the switch has
                    // already been chosen, so only code reading the message afterwards sees 10.
                    message.what = 10;
                    break;
                }
                case 6:
                    GameRenderer.this.adManager.showTopBannerAsync();
                    break;
                case 7:
                    GameRenderer.this.adManager.hideTopBannerAsync();
                    break;
                case 8:
                    // Code 8 creates the loading dialog that code 11 later dismisses.
                    GameRenderer.this.showLoadingDialog();
                    break;
                case 99:
                    GameRenderer.this.adManager.loadInterstitial();
                    break;
            }
            super.handleMessage(message);
        }
    };

	/* Start Game */
	private void startGame() {
		System.out.println("start app:");
		gameRunning = false;
		paused = false;
		inputState.clearAll();
		if (!isPaused) {
			isPaused = true;
		}
		activity = FairyTaleCard13Lite.instance;

		try {
			gameStarted = true;
			linkOpener.ready = false;
			logoStep = 0;
			logoDone = false;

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
			inputState.setSlotIds(new int[]{12, 14, 7, 17, 10, 8, 16, 10});

			logicalScreenWidth = GlCanvas.logicalWidth;
			logicalScreenHeight = GlCanvas.logicalHeight;
			entry = new Entry();

			clearSprites();

			soundBank.init(appContext, R.raw.m00);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the "cfg" file cannot be opened, configBytes keeps its current contents and the flags
		// below are read from them; they are written into the new file, which initFile fills with
		// zeros, so the next start does not read zeros as the settings.
		boolean success = GameEngine.initFile("cfg");
		if (success) {
			GameEngine.readFile(configBytes, configBytes.length);
		} else {
			GameEngine.writeFile(configBytes, configBytes.length);
		}

		//volume
		if (configBytes[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		BitmapCache.region = configBytes[1];
		// The stored region is overwritten with 1 right away, so the SIM-country lookup below
		// never runs while this line stays.
		BitmapCache.region = 1;

		musicVolume = configBytes[2];
		//Click fast mode
		if (configBytes[3] == 1) {
			storyCleared = true;
		} else {
			storyCleared = false;
		}
		soundBank.stopPlayback();
		soundBank.setEnabled(soundOn);

		frameClock.reset();
		frameClock.setInterval(30L);

		//Get language configuration value from the SIM country when no region is set
		// A negative region means none was chosen, and only then is the SIM country consulted.
		if (BitmapCache.region < 0) {
			TelephonyManager telephonyManager =
					(TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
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
		ResourceLoader.assetSource = inputState;
		ResourceLoader.canvas = canvas;
		ResourceLoader.pakConfig = bitmapCache;

		int k;
		// Cached images are dropped before the loads that follow, so stale bitmaps from an earlier
		// run are not reused.
		for (k = 0; k < ResourceLoader.imageCache.length; k++) {
			ResourceLoader.imageCache[k] = null;
			ResourceLoader.imageSlots[k] = null;
		}
		imageBank.clearSpriteSlots();
		for (k = 0; k < 6; k++) {
			ResourceLoader.imageSheets[k] = null;
		}
		for (k = 0; k < ResourceLoader.packSheets.length; k++) {
			ResourceLoader.packSheets[k] = null;
		}

		ResourceLoader.grayWeights = null;
		ResourceLoader.grayWeights = new int[3][0x100];
		// These lookup tables hold k times 11, 59 and 30 percent, rounded down, e.g. k = 200 gives
		// 22, 118 and 60. The weights add up to 100, so the three entries for one value sum to
		// about that value.
		for (k = 0; k < 0x100; k++) {
			ResourceLoader.grayWeights[0][k] = k * 11 / 100;
			ResourceLoader.grayWeights[1][k] = k * 59 / 100;
			ResourceLoader.grayWeights[2][k] = k * 30 / 100;
		}

		try {
			// This gives the collector a chance to free the dropped bitmaps before new sprites are
			// loaded.
			System.gc();
			Thread.sleep(50);
		} catch (Exception e8) {}

		MenuScreen.renderer = canvas;
		MenuScreen.assets = imageBank;
		screenTransition.mode = 11;
		screenTransition.mode = 10;

		// load act data too
		ScriptDecoder.data = null;
		ScriptDecoder.data = inputState.loadAsset("ACT.bin");

		// set up game resource stuffs ....
		GameState.canvas = canvas;
		GameState.imageLoader = imageBank;
		GameState.frameClock = frameClock;
		GameState.inputEngine = inputState;
		gameState.level = 3;
		gameState.stageCount = 3;
		gameState.flags = 0x01000000;
		gameState.saveData = null;
		gameState.actTable = null;

		cardTables.resources = gameState;
		byte[] stream = inputState.loadAsset("/misc.dat");

		int i;
		int j;
		// Each table offset is read from the header of misc.dat, with one short per table. The
		// data then starts 2 bytes past that offset.
		short tableOffset = GameEngine.readShort(stream, 0);
		CardTables.bonusChances = new int[3];
		j = 2;
		for (i = 0; i < 3; i++) {
			CardTables.bonusChances[i] = GameEngine.readShort(stream, tableOffset + j);
			j += 2;
		}
		// bonusChance is the first of the three values just read.
		CardTables.bonusChance = CardTables.bonusChances[0];

		tableOffset = GameEngine.readShort(stream, 2);
		CardTables.startScores = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			CardTables.startScores[i] = GameEngine.readShort(stream, tableOffset + j);
			j += 2;
		}

		tableOffset = GameEngine.readShort(stream, 4);
		CardTables.scoreRates = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			CardTables.scoreRates[i] = GameEngine.readShort(stream, tableOffset + j);
			j += 2;
		}

		tableOffset = GameEngine.readShort(stream, 6);
		CardTables.bonusIntervals = new int[12];
		j = 2;
		for (i = 0; i < 12; i++) {
			CardTables.bonusIntervals[i] = GameEngine.readShort(stream, tableOffset + j);
			j += 2;
		}

		// rows of three shorts, each row tagged with 20
		tableOffset = GameEngine.readShort(stream, 18);
		// Adding 256 and masking with 0xff turns the signed count byte into 0..255, e.g. a stored
		// byte of -3 gives 253 rows.
		int rowCount = stream[tableOffset + 2] + 256 & 0xff;
		CardTables.strategyChances = new int[rowCount][3];
		j = 3;
		for (i = 0; i < rowCount; i++) {
			short tag = GameEngine.readShort(stream, tableOffset + j);
			int rowStart = j + 2;
			// A row whose tag is not 20 ends the table early, and the rows not yet filled stay all
			// zero.
			if (tag != 20) {
				break;
			}
			int rowPos = tableOffset + rowStart;
			CardTables.strategyChances[i][0] = GameEngine.readShort(stream, rowPos + 0);
			CardTables.strategyChances[i][1] = GameEngine.readShort(stream, rowPos + 2);
			CardTables.strategyChances[i][2] = GameEngine.readShort(stream, rowPos + 4);
			j = rowStart + 6;
		}

		tableOffset = GameEngine.readShort(stream, 10);
		rowCount = stream[tableOffset + 2] + 256 & 0xff;
		CardTables.intGridI = new int[rowCount][12];
		j = 3;
		for (i = 0; i < rowCount; i++) {
			// Each row starts with a two-byte field that is skipped unread before its twelve
			// shorts, so one row takes 26 bytes.
			j += 2;
			for (int col = 0; col < 12; col++) {
				CardTables.intGridI[i][col] = GameEngine.readShort(stream, tableOffset + j);
				j += 2;
			}
		}

		// rows of three byte pairs, each row tagged with 30
		tableOffset = GameEngine.readShort(stream, 12);
		rowCount = stream[tableOffset + 2] + 256 & 0xff;
		CardTables.actorOffsetX = new byte[rowCount][3];
		CardTables.actorOffsetY = new byte[rowCount][3];
		j = 3;
		for (i = 0; i < rowCount; i++) {
			short tag = GameEngine.readShort(stream, tableOffset + j);
			j += 2;
			// The tag is consumed before it is checked, so a stop leaves j past the tag; rows from
			// the stopping one onward stay zero in both tables.
			if (tag != 30) {
				break;
			}
			for (int col = 0; col < 3; col++) {
				int pairPos = tableOffset + j;
				CardTables.actorOffsetX[i][col] = stream[pairPos];
				CardTables.actorOffsetY[i][col] = stream[pairPos + 1];
				j += 2;
			}
		}

		tableOffset = GameEngine.readShort(stream, 14);
		CardTables.balloonGroups = new int[15];
		j = 2;
		for (i = 0; i < 15; i++) {
			CardTables.balloonGroups[i] = stream[tableOffset + j];
			j++;
		}

		tableOffset = GameEngine.readShort(stream, 16);
		j = 2;
		for (i = 0; i < 14; i++) {
			int entryPos = tableOffset + j;
			CardTables.scores[i] = stream[entryPos];
			// Scores, counts and timers are read as three parallel 16-byte columns of one block,
			// and each is a signed byte from -128 to 127.
			CardTables.counts[i] = stream[entryPos + 16];
			CardTables.timers[i] = stream[entryPos + 32];
			j++;
		}

		CardTables.introText = cardTables.resources.loadString(1);
		CardTables.creditsText = cardTables.resources.loadString(2);
		cardTables.resources.loadString(3);
		CardTables.helpText = cardTables.resources.loadString(5);

		// per language: 14 entries split by "%Q", each entry split into lines by "%N"
		CardTables.balloonTexts = new String[3][15][];
		new String();
		new String();
		String[] lines = new String[20];
		for (j = 0; j < 3; j++) {
			String langText = cardTables.resources.loadString(j + 10);
			int entryStart = 0;
			for (i = 0; i < 14; i++) {
				// Every language string must hold at least 14 "%Q" markers, or indexOf returns -1
				// and substring throws.
				int entryEnd = langText.indexOf("%Q", entryStart);
				String entryText = langText.substring(entryStart, entryEnd);
				entryStart = entryEnd + 2;
				int off = 0;
				int searchFrom = 0;
				int lineCount = 1;
				while (true) {
					int lineEnd = entryText.indexOf("%N", searchFrom);
					// A "%N" at index 0 is not treated as a split, so an entry that starts with
					// "%N" keeps it as text. The 20-slot line buffer limits an entry to 20 lines.
					if (lineEnd <= 0) {
						break;
					}
					lines[lineCount - 1] = entryText.substring(off, lineEnd);
					lineCount++;
					off = lineEnd + 2;
					searchFrom = off;
				}
				lines[lineCount - 1] = entryText.substring(off, entryText.length());
				// Only the first lineCount buffer slots are copied, so leftover lines from a longer
				// earlier entry are never carried over.
				CardTables.balloonTexts[j][i] = new String[lineCount];
				for (int y = 0; y < lineCount; y++) {
					CardTables.balloonTexts[j][i][y] = lines[y];
				}
			}
		}

		for (i = 0; i < 20; i++) {
			scriptStates[i] = new ScriptState();
		}
		for (i = 0; i < 4; i++) {
			actors[i] = new SpriteItem();
			actors[i].state = new ScriptState();
		}

		SpriteItem.graphics = canvas;
		SpriteItem.resources = imageBank;
		for (i = 0; i < 104; i++) {
			tableCards[i] = new CardSprite();
		}
		messagePanel.graphics = canvas;
		messagePanel.resources = imageBank;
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
			effects[i] = new Config();
		}

		for (j = 0; j < balloonLineRanges.length; j++) {
			for (i = 0; i < balloonLineRanges[j].length; i++) {
				balloonLineRanges[j][i] = new ShuffledRange();
			}
		}

		// The face and id tables are built only once and survive restarts. Face is i / 13 and id
		// is i % 13, so card 27 has face 2 and id 1.
		if (cardSuits == null) {
			cardSuits = new int[100];
			cardRanks = new int[100];
			for (i = 0; i < 100; i++) {
				cardSuits[i] = i / 13;
				cardRanks[i] = i % 13;
			}
		}

		stage = 0;

		System.out.println("from start!");
		this.adManager = FairyTaleCard13Lite.instance.adManager;

		this.statusText = new TextView(appContext);
		this.statusText.setTextColor(-7829249);
		this.statusText.setTextSize(24.0f);
		this.statusText.setVisibility(View.INVISIBLE);

		this.paint = new Paint();
		this.paint.setTextSize(14.0f);
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
	}

	/**
	 * Returns true only on the frame in which input 12 was first pressed.
	 */
	static boolean isKey12Pressed() {
		if (inputState.isJustPressed(12)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the four config bytes in the same order startGame reads them: sound, region, musicVolume,
	 * and click-fast mode.
	 */
	private void saveConfig() {
		GameEngine.initFile("cfg");
		if (soundOn) {
			configBytes[0] = 1;
		} else {
			configBytes[0] = 0;
		}

		// The region is narrowed to a byte, so it round-trips only when its value lies from -128
		// to 127.
		configBytes[1] = (byte) BitmapCache.region;

		configBytes[2] = musicVolume;

		//Click fast mode
		if (storyCleared) {
			configBytes[3] = 1;
		} else {
			configBytes[3] = 0;
		}

		GameEngine.writeFile(configBytes, configBytes.length);
	}

	/**
	 * A nonzero flag asks for the top banner. It is shown only with a connected, available
	 * network, and the canvas is then zoomed by the banner height. Any other case removes both the
	 * zoom and the banner.
	 */
	void checkNetwork(int flag) {
		this.bannerHeight = this.adManager.topBannerHeight;
		if (flag != 0) {
			ConnectivityManager connectivityManager = (ConnectivityManager)
					this.adManager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
				this.centerY = 0;
				this.topBannerOn = 1;
				lastNetworkCheck = System.currentTimeMillis();
				canvas.setZoom(this.bannerHeight);
				this.adManager.showTopBannerAsync();
				return;
			}
		}
		canvas.setZoom(0);
		this.adManager.hideTopBannerAsync();
		this.topBannerOn = 0;
	}

	void setupBoardLayout() {
		hudActive = false;
		int[] slotIds = new int[9];
		slotIds[0] = 10;
		slotIds[1] = 8;
		slotIds[2] = 9;
		slotIds[3] = 11;
		slotIds[4] = 12;
		inputState.setSlotIds(slotIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		hudActive = false;
		// Zone 0 gets a negative left edge and zero size, so it lies off-screen and cannot be hit.
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		// The width of this zone grows with handCounts[0]: for a value of 2 the right value is (66
		// + 34) / 2 = 50.
		regionLefts[1] = (handCounts[0] * 33 + 34) / 2 + GlCanvas.offsetX;
		regionTops[1] = GlCanvas.logicalHeight + GlCanvas.offsetY - 35;
		regionRights[1] = (handCounts[0] * 33 + 34) / 2;
		regionBottoms[1] = 40;
		regionLefts[2] = GlCanvas.offsetX + 5 + 54;
		regionTops[2] = GlCanvas.offsetY + 150 + 49;
		regionRights[2] = 54;
		regionBottoms[2] = 39;
		regionLefts[3] = GlCanvas.offsetX + 100 + 108;
		regionTops[3] = GlCanvas.offsetY + 145 + 39;
		regionRights[3] = 81;
		regionBottoms[3] = 39;
		regionLefts[4] = GlCanvas.offsetX + 280 + 108;
		regionTops[4] = GlCanvas.offsetY + 150 + 49;
		regionRights[4] = 81;
		regionBottoms[4] = 39;
		regionLefts[5] = GlCanvas.offsetX + logicalScreenWidth - 37;
		regionTops[5] = GlCanvas.offsetY + 25;
		regionRights[5] = 37;
		regionBottoms[5] = 25;
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setupScoreScreen() {
		stage = 11;
		subScreen = 11;
		subPhase = 0;
		phase = 10;
		creditsScrollY = 0;

		soundBank.playSound(9, true, false);
		this.messagePanel.flags = 128;
		this.messagePanel.fillImageId = 41;
		this.messagePanel.fillColor = GlCanvas.packColor(255, 219, 226);
		blinkCounter = 0;
		confirmPending = 0;
		allowAdvance = false;
		hudActive = false;

		int[] slotIds = new int[9];
		slotIds[0] = 12;
		slotIds[1] = 10;
		inputState.setSlotIds(slotIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		hudActive = false;
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		regionLefts[1] = logicalScreenWidth + GlCanvas.offsetX + -107 + 60;
		int rowTop = regionTops[1] = GlCanvas.offsetY + logicalScreenHeight + -58 + 30;
		regionRights[1] = 80;
		regionBottoms[1] = 30;
		regionLefts[2] = GlCanvas.offsetX + 10 + 40;
		regionTops[2] = rowTop;
		regionRights[2] = 80;
		regionBottoms[2] = 30;
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setupTitleLayout(int[] regionLefts, int[] regionTops, int[] regionRights, int[] regionBottoms) {
		inputState.setSlotIds(new int[]{12, 14, 7, 17, 10, 8, 16, 10});

		regionLefts[0] = 67;
		regionTops[0] = GlCanvas.surfaceHeight - 100 + 15 + 18;
		regionBottoms[0] = 130;
		regionRights[0] = 130;

		regionLefts[1] = GlCanvas.surfaceWidth - 51 + 9;
		regionTops[1] = GlCanvas.surfaceHeight - 143 + 15 + 28;
		regionRights[1] = 37;
		regionBottoms[1] = 47;

		regionLefts[2] = GlCanvas.surfaceWidth - 146 + 31;
		int rowTop = regionTops[2] = GlCanvas.surfaceHeight - 68 + 15 + 16;
		regionRights[2] = 37;
		regionBottoms[2] = 43;

		regionLefts[3] = GlCanvas.surfaceWidth - 260 + 65;
		regionTops[3] = rowTop;
		regionRights[3] = 37;
		regionBottoms[3] = 43;

		// Zones 6 and 8 reuse zone 3's rectangle, so these three buttons all answer to the same
		// touch area.
		regionLefts[8] = regionLefts[6] = regionLefts[3];
		regionTops[8] = regionTops[6] = regionTops[3];
		regionRights[8] = regionRights[6] = regionRights[3];
		regionBottoms[8] = regionBottoms[6] = regionBottoms[3];

		regionLefts[4] = GlCanvas.surfaceWidth - 39;
		regionTops[4] = 25;
		regionBottoms[4] = 60;
		regionRights[4] = 60;

		// Zone 5 shares its rectangle with zone 4.
		regionLefts[5] = regionLefts[4];
		regionTops[5] = regionTops[4];
		regionRights[5] = regionRights[4];
		regionBottoms[5] = regionBottoms[4];

		// Zone 7 sits at the surface centre, with surfaceWidth as both its right and bottom values,
		// so it spans the whole surface.
		regionLefts[7] = GlCanvas.surfaceWidth / 2;
		regionTops[7] = GlCanvas.surfaceHeight / 2;
		regionBottoms[7] = GlCanvas.surfaceWidth;
		regionRights[7] = GlCanvas.surfaceWidth;
	}

	void startEnding() {
		stage = 13;
		phase = 0;
		subPhase = 0;
		subScreen = 0;
		for (int i = 0; i < buttonTimers.length; i++) {
			buttonTimers[i] = 0;
		}
		CardTables.creditsText = gameState.loadString(2);
		soundBank.playSound(10, true, false);
		setupFullScreenTap();
	}

	void setupConfirmLayout() {
		hudActive = false;
		int[] slotIds = new int[9];
		slotIds[0] = 10;
		slotIds[1] = 8;
		inputState.setSlotIds(slotIds);
		int[] regionLefts = new int[10];
		int[] regionTops = new int[10];
		int[] regionRights = new int[10];
		int[] regionBottoms = new int[10];
		hudActive = false;
		regionLefts[0] = -GlCanvas.surfaceWidth;
		regionTops[0] = GlCanvas.surfaceHeight;
		regionBottoms[0] = 0;
		regionRights[0] = 0;
		regionLefts[1] = GlCanvas.offsetX + GlCanvas.logicalWidth - 56 - 18;
		// The vertical position is taken from logicalWidth, not logicalHeight.
		regionTops[1] = (GlCanvas.logicalWidth >> 1) + GlCanvas.offsetY - 60 + 20;
		regionRights[1] = 56;
		regionBottoms[1] = 20;
		// Zone 2 is set only in menu states 15 and 16. In any other state it stays all zero.
		if (phase == 16) {
			regionLefts[2] = GlCanvas.offsetX + 229;
			regionTops[2] = GlCanvas.offsetY + GlCanvas.logicalHeight - 40;
			regionRights[2] = 229;
			regionBottoms[2] = 40;
		} else if (phase == 15) {
			regionLefts[2] = GlCanvas.offsetX + GlCanvas.logicalWidth - 56 - 18;
			regionTops[2] = GlCanvas.offsetY + (GlCanvas.logicalWidth >> 1) - 80 - 60 + 20;
			regionRights[2] = 56;
			regionBottoms[2] = 20;
		}
		canvas.setRegionTable(regionLefts, regionTops, regionRights, regionBottoms, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}


	/** Builds a frame whose origin code depends on the low four bits of type, then queues it. */
	void queueSprite(int x, int y, int type, int w, int h, byte flags) {
		final Sprite2 data = new Sprite2();
		final ScriptState state = new ScriptState();
		data.scriptState = state;
		// Only the low four bits choose the case; values 0, 13, 14 and 15 fall through the switch,
		// so nothing is queued. Every case differs only in behaviorFlags, e.g. type 0x21 gives behaviorFlags
		// 65 and type 4 gives 2.
		switch (type & 0xF) {
			case 1: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 65;
				addSprite(data);
			}
				break;
			case 2: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 17;
				addSprite(data);
			}
				break;
			case 3: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 33;
				addSprite(data);
			}
				break;
			case 4: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 2;
				addSprite(data);
			}
				break;
			case 5: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 3;
				addSprite(data);
			}
				break;
			case 6: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 4;
				addSprite(data);
			}
				break;
			case 7: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 5;
				addSprite(data);
			}
				break;
			case 8: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 6;
				addSprite(data);
			}
				break;
			case 9: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 7;
				addSprite(data);
			}
				break;
			case 10: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 8;
				addSprite(data);
			}
				break;
			case 11: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 9;
				addSprite(data);
			}
				break;
			case 12: {
				state.pos = x;
				state.base = y;
				scriptDecoder.step(state);
				data.screenX = w;
				data.screenY = h;
				data.drawOrder = flags;
				data.bitmapId = 0;
				data.velocityY = 0;
				data.cropX = 0;
				data.landingY = 0;
				data.lifeTicks = 0x63;
				data.behaviorFlags = 10;
				addSprite(data);
			}
				break;
		}
	}

	/** Sets up a single touch region centred on the logical screen. */
	void setupFullScreenTap() {
		hudActive = false;
		inputState.setSlotIds(new int[] {
			10, 8, 0, 0, 0, 0, 0, 0, 0
		});
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		hudActive = false;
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

	void switchTitleOverlay(int stageNo, boolean isResume) {
		padStyle = 2;
		panelOpen = true;
		atTitle = isResume;
		selectedIndex = 0;
		bonusLevel = 10;
		panelCols = 10;
		soundBank.playSound(9, true, false);
		confirmPressed = false;

		for (int i = 0; i < 5; i++) {
			bounce[i] = 0;
		}

		confirmPending = 0;
		// The final stage skips all menu setup and marks its result with titleState 9999; other
		// stages use 0 for resume or 20 for a fresh start.
		if (stageNo == menuCloseId) {
			titleState = 9999;
			gameMode = 0;
		} else {
			titleOverlayOpen = true;
			if (atTitle) {
				checkNetwork(0);
				choiceIndex = 0;
				hudActive = false;
				showMainMenu();
				titleState = 0;
				selectedIndex = 0;
				menuItemCount = 7;
			} else {
				gameRunning = true;
				panelOpen = false;
				titleState = 20;
			}
		}
	}

	/** Sets up the touch regions of the vertical menu buttons (one more when extra slots are on). */
	void showMainMenu() {
		inputState.setSlotIds(new int[] {
			12, 10, 7, 17, 14, 8, 16, 9, 0, 0
		});
		int[] lefts = new int[10];
		int[] tops = new int[10];
		int[] widths = new int[10];
		int[] heights = new int[10];
		this.hudActive = false;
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

	void openPauseMenu() {
		// The phases and CardHelper.frameTicks are kept in savedPhases before subScreen is switched to
		// 8, so they can be put back when this menu closes.
		savedPhases[0] = subScreen;
		savedPhases[1] = subPhase;
		savedPhases[2] = phase;
		savedPhases[3] = CardHelper.frameTicks;
		pauseMenuStep = 0;
		subScreen = 8;
		atTitle = false;
		selectedIndex = 0;
		hudActive = false;
		inputState.setSlotIds(new int[] { 8, 10, 11, 12, 0, 0, 0, 0, 0 });
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		hudActive = false;
		lefts[0] = -GlCanvas.surfaceWidth;
		tops[0] = GlCanvas.surfaceHeight;
		heights[0] = 0;
		widths[0] = 0;
		// The shift binds after the subtraction, so this is (logicalScreenHeight - 288) / 2, the margin
		// that centres a 288-pixel-tall panel; a screen shorter than 288 gives a negative margin.
		int marginY = logicalScreenHeight - 288 >> 1;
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
		panelSize = -1;
		pausePressed = false;
		pauseButtonScale = 0.7F;
		blinkCounter = 0;
		blinkCounter = 0;
		confirmPending = 0;
		// The banner thread is started only once the ad loader reports it has been initialized.
		if(adManager.initialized){
			new BannerRevealThread(adManager).start();
		}
	}

	/** Sets up a single touch region with the given bounds. */
	void setupTouchZone(int cx, int cy, int w, int h) {
		inputState.setSlotIds(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });
		final int[] lefts = new int[10];
		final int[] tops = new int[10];
		final int[] widths = new int[10];
		final int[] heights = new int[10];
		hudActive = false;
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
		settingsStep = 0;
		savedSoundOn = soundOn;
		savedRegion = BitmapCache.region;
		savedVolume = FairyTaleCard13Lite.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = FairyTaleCard13Lite.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division: with a maximum of 15 the gap is 25 pixels per step; a maximum of 0
		// would throw.
		volumeGap = 375/maxVolume;
		System.out.println(new StringBuilder("opVolumeGap:").append(volumeGap).toString());
		// At full volume the slider is pinned to 375, since savedVolume * volumeGap can fall
		// short, e.g. 15 * 25 = 375 but 16 * 23 = 368.
		if (this.savedVolume >= maxVolume) {
			volumeSliderPos = 375;
		} else {
			volumeSliderPos = savedVolume*volumeGap;
		}

	}

	void enterIntermission() {
		for (int i = 0; i < 5; i++) {
			bounce[i] = 0;
		}

		confirmPending = 0;
		setupTouchZone(240, 265, 230, 40);
		selectedIndex = 0;
		stage = 11;
		subScreen = 10;
		subPhase = 0;
		phase = 0;
		creditsScrollY = 0;
		lobbyButton = 0;
		comboSets = new int[3][2];
		comboCounts = new int[1];
		if (loadFromSave) {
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
					opponentIds[i] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 4; ++i) {
					seatChips[i] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 15; ++i) {
					characterRecords[i][0] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				for (int i = 0; i < 15; ++i) {
					characterRecords[i][1] = GameEngine.readInt32(saveBuffer, offset);
					offset += 4;
				}

				stakeSettings.startScore = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				stakeSettings.rate = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				storyStage = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				roundIndex = GameEngine.readInt32(this.saveBuffer, offset);
				offset += 4;
				// These two fields are single bytes, not 4-byte ints, so the offset advances by 1
				// for each.
				freeMode = this.saveBuffer[offset] != 0;
				offset += 1;
				// The byte is signed, so a stored value above 127 reads back as a negative
				// counter.
				opponentCursor = this.saveBuffer[offset];
				offset += 1;

				for (int i = 0; i < 14; ++i) {
					opponentOrder[i] = GameEngine.readInt32(saveBuffer, offset);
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

		direction = 0;
		// Actor 3 takes its count from seatChips[0]; actors 0 to 2 use seatChips[1] to
		// seatChips[3], which is why their index is shifted by one below.
		actors[3].posX = seatX[3];
		actors[3].posY = seatY[3];
		actors[3].setPose(0, -1);
		actors[3].flags = 46;
		actors[3].chipCount = seatChips[0];
		boolean hasEmpty = false;

		for (int i = 0; i < 3; ++i) {
			actors[i].characterNum = opponentIds[i] + 1;
			actors[i].posX = seatX[i];
			actors[i].posY = seatY[i];
			actors[i].setPose(0, -1);
			actors[i].flags = 38;
			actors[i].chipCount = seatChips[i + 1];
			// A zero or negative timer is clamped to 0, flag bit 16 is set on the actor, and
			// direction is bumped, so direction ends between 0 and 3.
			if (seatChips[i + 1] <= 0) {
				actors[i].chipCount = 0;
				actors[i].flags |= 16;
				++direction;
				hasEmpty = true;
			}
		}

		// Auto play always goes to subPhase 10, even when some actors are empty.
		if (loadFromSave) {
			subPhase = 10;
		} else if (hasEmpty) {
			subPhase = 1;
		} else {
			// Only the second assignment survives; CardHelper.frameTicks ends at 91.
			CardHelper.frameTicks = 89;
			CardHelper.frameTicks = 91;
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

    // Advances the score screen shown between rounds.
    void updateScoreScreen() {
        update: {
            if (phase != 0) {
                if (phase != 1) {
                    if (phase == 2) {
                        if (subPhase != 0) {
                            if (subPhase != 1) {
                                break update;
                            }
                            if (inputState.isJustPressed(10)) {
                                soundBank.playOnce(16);
                                confirmPending = 1;
                            }
                            // The press must be held for more than three frames of the timer
                            // before it counts, so the press effect gets time to play.
                            if (confirmPending > 0 && ++blinkCounter > 3) {
                                confirmPending = 0;
                                blinkCounter = 0;
                                clearInput();
                                subPhase = 3;
                                phase = 3;
                            }
                            break update;
                        }
                        // Step 0 waits until either timer 0 reports 1 or button 10 is pressed;
                        // clearing input afterwards keeps the same press from also driving step 1.
                        if (checkTimer(0) != 1 && !inputState.isJustPressed(10)) {
                            break update;
                        }
                        clearInput();
                        subPhase++;
                        break update;
                    }
                    if (phase != 3) {
                        if (phase != 4) {
                            if (phase != 8) {
                                if (phase != 10) {
                                    if (phase != 11 || !screenTransition.update()) {
                                        break update;
                                    }
                                    phase = 8;
                                    break update;
                                }
                                // Phase 10 runs once: it starts the fade and settles the round,
                                // then hands over to phase 11, which waits for the fade.
                                screenTransition.initMode(5);
                                adManager.showInterstitial();
                                allowAdvance = false;
                                comboSets = new int[4][3];
                                // A non-negative seat in the first result row earns that seat 18
                                // in column 1 and costs every other seat 6.
                                if (sweepPairs[sweepCount][0] >= 0) {
                                    for (int seat = 0; seat < 4; seat++) {
                                        if (sweepPairs[sweepCount][0] == seat) {
                                            comboSets[seat][1] = 18;
                                        } else if (sweepPairs[sweepCount][0] != seat) {
                                            comboSets[seat][1] = -6;
                                        }
                                    }
                                }
                                // In the next result row, the seat in column 0 gains three times
                                // the column-1 value; other seats lose that value, unless the seat
                                // equals column 1.
                                if (sweepPairs[sweepCount + 1][0] >= 0) {
                                    for (int seat = 0; seat < 4; seat++) {
                                        int index = sweepCount;
                                        if (sweepPairs[index + 1][0] == seat) {
                                            int[] row = comboSets[seat];
                                            index++;
                                            row[2] = sweepPairs[index][1] * 3;
                                        } else if (sweepPairs[index + 1][1] != seat) {
                                            int[] row = comboSets[seat];
                                            index++;
                                            row[2] = -sweepPairs[index][1];
                                        }
                                    }
                                }
                                // A negative seat in the next row marks the end of the list: each
                                // earlier row moves 6 points from the seat in column 1 to the seat
                                // in column 0 in bonus column 0.
                                if (sweepPairs[sweepCount + 1][0] < 0) {
                                    for (int i = 0; i < sweepCount; i++) {
                                        comboSets[sweepPairs[i][0]][0] += 6;
                                        comboSets[sweepPairs[i][1]][0] -= 6;
                                    }
                                }
                                // Totals column 0 holds the round sum over base plus bonus; column
                                // 1 holds the running score. For example, a sum of 5 at rate
                                // 100 adds 500 to seatChips.
                                altStateTable = new int[4][3];
                                for (int seat = 0; seat < 4; seat++) {
                                    int sum = 0;
                                    for (int col = 0; col < 3; col++) {
                                        sum += baseValues[seat][col] + comboSets[seat][col];
                                    }
                                    altStateTable[seat][0] = sum;
                                    int previous = seatChips[seat];
                                    seatChips[seat] = sum * stakeSettings.rate + previous;
                                    altStateTable[seat][1] = seatChips[seat];
                                }
                                // The player still has points and at least one opponent is out: book the results.
                                if (seatChips[0] > 0) {
                                    int losers = 0;
                                    for (int seat = 0; seat < 4; seat++) {
                                        if (seatChips[seat] <= 0 && seat > 0) {
                                            losers++;
                                        }
                                    }
                                    // Records are booked only outside free mode. Slot 14 is the
                                    // player's record, and opponents i take their scores from seat
                                    // i+1.
                                    if (losers > 0 && !freeMode) {
                                        characterRecords[14][0] += seatChips[0];
                                        characterRecords[14][1] = 1;
                                        int next;
                                        for (int i = 0; i < 3; i = next) {
                                            int[] record = characterRecords[opponentIds[i]];
                                            int value = record[0];
                                            next = i + 1;
                                            record[0] = value + seatChips[next];
                                            characterRecords[opponentIds[i]][1] = 1;
                                        }
                                    }
                                }
                                skipPressed = 0;
                                phase = 11;
                                break update;
                            }
                            // Phase 4 falls through to here from phase 3: reset timer 1, restart
                            // at phase 0, and show the base scores.
                            resetTimer(1);
                            phase = 0;
                            subPhase = 0;
                            CardHelper.sortRowsBySum(baseValues);
                            break update;
                        }
                        if (subPhase != 0) {
                            if (subPhase != 1) {
                                if (subPhase != 2) {
                                    if (subPhase != 3) {
                                        if (subPhase != 99) {
                                            break update;
                                        }
                                        // Step 99 leaves immediately; step 3 leaves once
                                        // consumeDelay reports the wait is over.
                                        switchTitleOverlay(menuBackId, true);
                                        stage = 5;
                                        break update;
                                    }
                                    if (!consumeDelay()) {
                                        switchTitleOverlay(menuBackId, true);
                                        stage = 5;
                                    }
                                    break update;
                                }
                                // Grow the banner by 2 units a frame until it fills the screen
                                // less 168 pixels, in 24-pixel units; then wait 60 frames.
                                int width = panelSize += 2;
                                int screenWidth = GlCanvas.logicalWidth;
                                if (width >= (screenWidth - 168) / 24) {
                                    screenWidth -= 168;
                                    panelSize = screenWidth / 24;
                                    subPhase = 3;
                                    timer = 60;
                                }
                                break update;
                            }
                            if (inputState.isJustPressed(10)) {
                                soundBank.playOnce(16);
                                confirmPending = 1;
                            }
                            // Proceed only after a held press or a skip request; a skip request
                            // goes straight through without a press.
                            if (confirmPending <= 0 && !allowAdvance || ++blinkCounter <= 3 && !allowAdvance) {
                                break update;
                            }
                            confirmPending = 0;
                            blinkCounter = 0;
                            clearInput();
                            // The scene is about to change, so this is a quiet moment to ask for
                            // garbage collection.
                            System.gc();
                            // The player is out of points: switch to scene 11, mode 12, and store
                            // this round's score.
                            if (seatChips[0] <= 0) {
                                stage = 11;
                                subScreen = 12;
                                bonusPoints[storyStage] = seatChips[0];
                                subPhase = 0;
                                panelSize = 1;
                                messagePanel.flags = 0;
                                setupFullScreenTap();
                                messagePanel.flags = 128;
                                messagePanel.fillImageId = 41;
                                messagePanel.fillColor = GlCanvas.packColor(255, 219, 226);
                                timer = 30;
                                screenTransition.speed = 10;
                                CardHelper.frameTicks = 0;
                                break update;
                            }
                            int losers = 0;
                            for (int seat = 0; seat < 4; seat++) {
                                if (seatChips[seat] <= 0 && seat > 0) {
                                    losers++;
                                }
                            }
                            if (losers > 0) {
                                if (freeMode) {
                                    subPhase = 2;
                                    panelSize = 0;
                                    break update;
                                }
                                // Outside free mode, more than 14 defeated opponents in total ends
                                // the run through scene 11, mode 14.
                                if (opponentCursor + losers > 14) {
                                    setupFullScreenTap();
                                    stage = 11;
                                    subScreen = 14;
                                    subPhase = 0;
                                    CardHelper.frameTicks = 0;
                                    break update;
                                }
                            }
                            stage = 11;
                            dirtyFlags = 1;
                            // When all three opponents still have points, the match finishes
                            // instead of starting another round.
                            if (seatChips[1] > 0 && seatChips[2] > 0 && seatChips[3] > 0) {
                                loadFromSave = false;
                                enterIntermission();
                                break update;
                            }
                            setupTouchZone(240, 160, 220, 140);
                            subScreen = 1;
                            subPhase = 0;
                            phase = 2;
                            storyStage++;
                            roundIndex = 0;
                            blinkCounter = 0;
                            confirmPending = 0;
                            // Flip which side starts or is favoured in the next round.
                            if (altBackground) {
                                altBackground = false;
                            } else {
                                altBackground = true;
                            }
                            CardHelper.loadStakeDefaults(imageBank, stakeSettings);
                            break update;
                        }
                        if (checkTimer(0) != 1 && !inputState.isJustPressed(10)) {
                            break update;
                        }
                        clearInput();
                        subPhase++;
                        break update;
                    }
                }
                // Phases 1 and 3 share this stepping. Step 2 shows bonuses, step 5 shows totals,
                // and steps 0 and 3 slide the panel out.
                if (subPhase != 0) {
                    if (subPhase == 1) {
                        subPhase++;
                        break update;
                    }
                    if (subPhase == 2) {
                        CardHelper.sortRowsBySum(comboSets);
                        subPhase = 0;
                        phase = 2;
                        resetTimer(0);
                        break update;
                    }
                    if (subPhase != 3) {
                        if (subPhase != 4) {
                            if (subPhase != 5) {
                                break update;
                            }
                            CardHelper.sortRowsBySum(altStateTable);
                            comboSets = null;
                            altStateTable = null;
                            subPhase = 0;
                            phase = 4;
                            resetTimer(0);
                            break update;
                        }
                        subPhase++;
                        break update;
                    }
                }
                // Slide the rows out to the left one after another, then move the header up.
                int row = 0;
                int[] state;
                while (true) {
                    state = scoreTableLayout;
                    if (row >= state[2]) {
                        break;
                    }
                    int x = buttonTimers[row];
                    if (x > -GlCanvas.logicalWidth) {
                        buttonTimers[row] -= 30;
                        // The next row starts moving only once this one has passed half the screen
                        // to the left, up to four rows.
                        if (buttonTimers[row] + 30 < -GlCanvas.logicalWidth >> 1 && state[2] == row + 1 && state[2] < 4) {
                            state[2]++;
                        }
                    } else {
                        buttonTimers[row] = -GlCanvas.logicalWidth;
                    }
                    row++;
                }
                // Move the header up 10 a frame and clamp it at -106.
                if (state[1] - 10 > -96) {
                    state[1] -= 10;
                } else {
                    state[1] = -106;
                }
                // Advance once the last row is fully off screen and the header has reached its end
                // position.
                if (buttonTimers[3] == -GlCanvas.logicalWidth && state[1] == -106) {
                    subPhase++;
                }
            } else {
                if (subPhase != 0) {
                    if (subPhase == 1) {
                        if (inputState.isJustPressed(10)) {
                            soundBank.playOnce(16);
                            confirmPending = 1;
                        }
                        if (confirmPending > 0 && ++blinkCounter > 3) {
                            confirmPending = 0;
                            blinkCounter = 0;
                            subPhase = 0;
                            phase = 1;
                        }
                    }
                } else if (checkTimer(1) == 1 || inputState.isJustPressed(10)) {
                    clearInput();
                    subPhase++;
                }
            }
        }
        // Button 12 asks to skip; after more than three frames it jumps to phase 4, step 1,
        // whatever the phase.
        if (inputState.isJustPressed(12)) {
            skipPressed = 1;
            blinkCounter = 1;
            allowAdvance = true;
        }
        if (blinkCounter > 0 && allowAdvance && ++blinkCounter > 3) {
            blinkCounter = 0;
            phase = 4;
            subPhase = 1;
        }
    }

    void drawSprites(int dx, int dy) {
        for (int i = spriteCount - 1; i >= 0; i--) {
            Sprite2 item = sprites[i];
            // Flag 0x100 hides a sprite and flag 0x800 selects draw mode 2. Drawing goes from the
            // last sprite to the first.
            if (item != null && (item.behaviorFlags & 0x100) == 0) {
                int x = item.screenX + dx;
                int y = item.screenY + dy;
                scriptDecoder.step(item.scriptState);
                if ((item.behaviorFlags & 0x800) != 0) {
                    drawSprite(item.scriptState, x, y, 2);
                } else {
                    drawSprite(item.scriptState, x, y, 0);
                }
            }
        }
    }

    void drawScoreScreen() {
        // Every name is given a width of 72, which centres it within a 114-pixel cell.
        byte[] nameWidths = {72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72};
        // From phase 4, step 2 on, only the free-mode end banner is drawn, and its text shows once
        // the banner is wider than 6 units.
        if (phase == 4 && subPhase >= 2) {
            drawNinePatch((GlCanvas.logicalWidth - panelSize * 24) / 2, (GlCanvas.logicalHeight - 120) / 2, panelSize, 5, 0);
            if (panelSize > 6) {
                canvas.drawTextStroked("\u81ea\u7531\u6a21\u5f0f\u7d50\u675f",
                        (GlCanvas.logicalWidth - canvas.measureText("\u81ea\u7531\u6a21\u5f0f\u7d50\u675f")) / 2, (GlCanvas.logicalHeight - GlCanvas.fontSize) / 2,
                        GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(0, 0, 255));
            }
            return;
        }
        if (phase != 8 && phase != 10 && phase != 11) {
            int[][] columnShifts = {{44, 72, 82}, {28, 53, 90}, {115, 119}};
            int left = GlCanvas.logicalWidth - 432 >> 1;
            int top = scoreTableLayout[0];
            messagePanel.drawFrame(left, top, 18, 11);
            int headerX = left + 14;
            int headerY = top + 36;
            canvas.fillRectClipped(headerX, headerY, headerX + 310 + 75 + 20, headerY + 24, GlCanvas.packColor(108, 200, 238));
            for (int row = 0; row < 4; row++) {
                int rowY = row * 40 + 66 + top;
                int nameColor = GlCanvas.packColor(115, 236, 91);
                int bottom = rowY + 24;
                canvas.fillRectClipped(38, rowY, 134, bottom, nameColor);
                canvas.fillRectClipped(134, rowY, 442, bottom, GlCanvas.packColor(250, 250, 250));
            }
            SpriteImage labels = imageBank.loadImage(14);
            canvas.drawImageAt(labels, 0, 24, 48, 24, 52, 39 + scoreTableLayout[1]);
            if (phase != 0 && phase != 1) {
                if (phase != 2 && phase != 3) {
                    if (phase == 4) {
                        canvas.drawImageAt(labels, 288, 0, 72, 24, 214, scoreTableLayout[1] + 39);
                        canvas.drawImageAt(labels, 360, 0, 72, 24, 342, scoreTableLayout[1] + 39);
                    }
                } else {
                    canvas.drawImageAt(labels, 168, 0, 48, 24, 160, scoreTableLayout[1] + 39);
                    canvas.drawImageAt(labels, 0, 0, 72, 24, 246, scoreTableLayout[1] + 39);
                    canvas.drawImageAt(labels, 216, 0, 72, 24, 368, scoreTableLayout[1] + 39);
                }
            } else {
                SpriteImage marks = imageBank.loadImage(48);
                for (int col = 2; col >= 0; col--) {
                    int x = col * 100 + 158;
                    canvas.drawImageAt(labels, 72, 0, 24, 24, x - 8, 39 + scoreTableLayout[1]);
                    canvas.drawImageClipped(marks, col, 30, 30, x + 16, 39 + scoreTableLayout[1]);
                    canvas.drawImageAt(labels, 96, 0, 24, 24, x + 44, 39 + scoreTableLayout[1]);
                }
            }
            // The pressed button pulses: it grows and fades with the press timer.
            if (phase == 4) {
                SpriteImage button = imageBank.loadImage(132);
                int buttonX = GlCanvas.logicalWidth - 120;
                // With the press timer at 0 to 3, alpha drops 255, 175, 95, 15 and scale grows 1.0
                // to 1.6.
                canvas.setAlpha(255 - blinkCounter * 80);
                canvas.drawImageScaled(button, buttonX, 281, blinkCounter * 0.2F + 1.0F, blinkCounter * 0.2F + 1.0F);
                canvas.setAlpha(255);
            } else if (skipPressed == 0) {
                SpriteImage leftButton = imageBank.loadImage(131);
                canvas.setAlpha(255 - blinkCounter * 80);
                canvas.drawImageScaled(leftButton, 10, 281, blinkCounter * 0.2F + 1.0F, blinkCounter * 0.2F + 1.0F);
                canvas.setAlpha(255);
                int buttonX = GlCanvas.logicalWidth - 120;
                SpriteImage rightButton = imageBank.loadImage(132);
                canvas.drawImage(rightButton, buttonX, 281);
            } else {
                SpriteImage leftButton = imageBank.loadImage(131);
                canvas.drawImage(leftButton, 10, 281);
                int buttonX = GlCanvas.logicalWidth - 120;
                SpriteImage rightButton = imageBank.loadImage(132);
                canvas.setAlpha(255 - blinkCounter * 80);
                canvas.drawImageScaled(rightButton, buttonX, 281, blinkCounter * 0.2F + 1.0F, blinkCounter * 0.2F + 1.0F);
                canvas.setAlpha(255);
            }
            for (int row = 0; row < 4; row++) {
                if (selectionState[row] == 15) {
                    int x = buttonTimers[row] + 7 + 8;
                    imageBank.drawSprite(16, 18, (114 - nameWidths[4]) / 2 + x, row * 40 + 69, 0);
                } else {
                    int character = selectionState[row];
                    int x = buttonTimers[row] + 7 + 8;
                    imageBank.drawSpriteFrame(character, 15, (114 - nameWidths[selectionState[row] - 1]) / 2 + x, row * 40 + 69, 0, 0, 0);
                }
                // Phase 4 shows two columns (total and running score); the earlier phases show
                // three.
                int columns = phase == 4 ? 2 : 3;
                for (int col = 0; col < columns; col++) {
                    int spacing;
                    int colorIndex;
                    if (phase == 4) {
                        if (col == 1 && rankedScores[row][col] >= 0) {
                            spacing = 20;
                            colorIndex = 0;
                        } else {
                            spacing = 20;
                            colorIndex = 1;
                        }
                    } else {
                        spacing = 0;
                        colorIndex = 1;
                    }
                    // Values are clamped to ±99999 in rankedScores itself before they are drawn;
                    // negative values use a different number style and colour, shifted by 2.
                    if (rankedScores[row][col] >= 0) {
                        if (rankedScores[row][col] > 99999) {
                            rankedScores[row][col] = 99999;
                        }
                        spacing += 84;
                        // Numbers are right-aligned with 8 pixels per digit, and columnShifts is
                        // indexed by phase/2 (0 to 2).
                        CardHelper.drawNumber(spacing * col + 96 + (8 - CardHelper.countDigits(rankedScores[row][col]) << 3) + columnShifts[phase >> 1][col] + buttonTimers[row], row * 40 + 72,
                                Math.abs(rankedScores[row][col]), 3, colorIndex, canvas, imageBank);
                    } else {
                        if (rankedScores[row][col] < -99999) {
                            rankedScores[row][col] = -99999;
                        }
                        spacing += 84;
                        CardHelper.drawNumber(spacing * col + 96 + (8 - CardHelper.countDigits(rankedScores[row][col]) << 3) + columnShifts[phase >> 1][col] + buttonTimers[row], row * 40 + 72,
                                Math.abs(rankedScores[row][col]), 0, colorIndex + 2, canvas, imageBank);
                    }
                }
            }
            return;
        }
        if (phase == 10) {
            canvas.fillRectClipped(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 0);
        }
    }

    void runLogo() {
        if (this.logoStep != 0) {
            if (this.logoStep != 1) {
                // The logo ends only after the fade cycle has set flag bit 1.
                if (this.logoStep == 2 && (EffectPlayer.flags & 1) != 0) {
                    adManager.startBannerLoad();
                    adManager.loadInterstitial();
                    this.logoStep++;
                }
            } else {
                soundBank.playSound(0, false, false);
                // The background task starts at most once per process, because the static
                // bannerLoading flag guards it.
                if (adManager.initialized && adManager.adsEnabled && !AdManager.bannerLoading) {
                    AdManager.bannerLoading = true;
                    new BannerLoadThread(adManager).start();
                }
                this.logoStep = 2;
            }
        } else {
            Log.d("ExampleSoftLogo", "from examplesoft logo:");
            effectPlayer = new EffectPlayer();
            EffectPlayer.timer = 0;
            EffectPlayer.state = 0;
            EffectPlayer.flags = 0;
            EffectPlayer.alpha = 255;
            // Loading starts only once, even if the logo restarts.
            if (!adManager.initStarted) {
                adManager.initStarted = true;
                adManager.sdkInitState = 1;
                new MobileAdsInitThread(adManager).start();
            }
            this.logoStep = 1;
        }
        if (effectPlayer != null) {
            canvas.fillRectClipped(0, 0, GlCanvas.surfaceWidth, GlCanvas.surfaceHeight, 0);
            canvas.drawImage(imageBank.loadImage(6), 0, 0);
            // Fade out, hold, fade back in, hold, then finish.
            if (EffectPlayer.state != 0) {
                if (EffectPlayer.state != 10) {
                    if (EffectPlayer.state != 20) {
                        if (EffectPlayer.state != 30) {
                            if (EffectPlayer.state == 35 && --EffectPlayer.timer <= 0) {
                                EffectPlayer.state = 100;
                            }
                        } else if ((EffectPlayer.alpha += 30) >= 255) {
                            EffectPlayer.alpha = 255;
                            EffectPlayer.state = 35;
                            EffectPlayer.timer = 30;
                            EffectPlayer.flags |= 1;
                        }
                    } else if (--EffectPlayer.timer <= 0) {
                        EffectPlayer.state = 30;
                    }
                } else if ((EffectPlayer.alpha -= 30) <= 0) {
                    EffectPlayer.alpha = 0;
                    EffectPlayer.state = 20;
                    EffectPlayer.timer = 30;
                }
            } else {
                EffectPlayer.state = 10;
                EffectPlayer.alpha = 255;
            }
            SpriteImage logoImage = imageBank.loadImage(1);
            canvas.drawImage(logoImage, (GlCanvas.surfaceWidth - logoImage.getWidth()) / 2, (GlCanvas.surfaceHeight - logoImage.getHeight()) / 2);
            canvas.setAlpha(EffectPlayer.alpha);
            canvas.drawImage(imageBank.loadImage(2), 0, 0);
            canvas.setAlpha(255);
            // Flag bit 2 is set once the sequence has run to its end. A non-zero entry holds the
            // index until its delay runs out, and then restarts at 0.
            if ((EffectPlayer.flags & 2) == 0) {
                if (EffectPlayer.sequence[EffectPlayer.index] == 0) {
                    int nextIndex = ++EffectPlayer.index;
                    EffectPlayer.delay = 30;
                    if (nextIndex == EffectPlayer.sequence.length) {
                        EffectPlayer.flags |= 2;
                        EffectPlayer.index = 0;
                    }
                } else {
                    if (EffectPlayer.delay > 0) {
                        EffectPlayer.delay--;
                    }
                    if (EffectPlayer.delay == 0) {
                        EffectPlayer.index = 0;
                    }
                }
            }
        }
    }

    public void stopGame() {
        stage = 0;
        setPauseState(3);
        paused = true;
        // Resources are released before audio is stopped and the game flags are cleared.
        releaseImages();
        soundBank.stopPlayback();
        isPaused = false;
        gameRunning = false;
    }

	void playIntro() {
		final int ETA[] = { 8, 16, 20, 28, 32, 36, 42, 52, 64, 84, 88, 90,
				96, 100, 108, 110, 118, 126 };
		final int ETB[] = { 164, 0, 212, 226, 0, 248, 14, 0, 58, 0, 184, 254,
				64, 160, 0, 240, 60, 0 };
		final int WHIDTHS[] = { 100, 60, 100, 100, 40, 100, 160, 100, 160, 80,
				40, 100, 60, 100, 40, 100, 120, 160 };

		final int lineOffsets[] = { 0, -100, 100 };

		SpriteImage leaveSprite;
		int by, dy, barHeight, barHeight2;
		int barOffset;

		if (animTick == 1) {
			imageBank.clearImage(4);
			imageBank.clearImage(7);
			imageBank.clearImage(11);
			imageBank.clearImage(13);
		}

		leaveSprite = imageBank.loadImage(72);

		barHeight = 72;
		barHeight2 = 88;
		barOffset = 142;

		// Before tick 4 the bar is only 6 pixels tall from the top of the sprite; ticks 4 to 7
		// draw 72 pixels from row 16; from tick 8 the bar is 142 pixels tall from row 88.
		if (animTick < 4) {
			barOffset = 6;
			barHeight2 = 0;
		}
		if (animTick >= 4 && animTick < 8) {
			barHeight2 = 16;
		} else {
			barHeight = barOffset;
		}

		if (animTick >= 2) {

			by = (GlCanvas.logicalHeight - barHeight) >> 1;
			// One extra tile covers the remainder when the width is not a multiple of the sprite
			// width.
			dy = (GlCanvas.logicalWidth / leaveSprite.getWidth()) + 1;
			barOffset = 0;

			for (int i = 0; i < dy; i++) {
				canvas.drawImageAt(leaveSprite, 0, barHeight2, leaveSprite.getWidth(),
						barHeight, barOffset, by);
				barOffset += leaveSprite.getWidth();
			}
		}

		if (animTick >= 12) {
			by = (GlCanvas.logicalHeight - barHeight) >> 1;
			// From tick 12 the line pattern shifts between offsets 0, -100 and 100 every frame,
			// cycling with animTick % 3.
			dy = animTick % 3;

			for (int i = ETA.length - 1; i >= 0; i--) {
				canvas.drawRect((ETB[i] + lineOffsets[dy]),
						(ETA[i] + by), (ETB[i]
								+ lineOffsets[dy] + (WHIDTHS[i] << 1)),
						(ETA[i] + by), (GlCanvas.packColor(255, 255, 255)));
			}
		}

		imageBank.loadImage(46);
		imageBank.loadImage(46);
		imageBank.loadImage(46);

		animTick++;
		// After 60 frames the intro images are released and subPhase advances, so the intro runs
		// once per entry.
		if (animTick >= 60) {
			animTick = 0;
			for (int i = 0; i < 4; i++) {
				imageBank.clearImage(i + 69);
			}

			for (int j = 0; j < 3; j++) {
				imageBank.clearImage(j + 31);
			}
			for (int j = 0; j < 8; j++) {
				imageBank.clearImage(j + 86);
			}

			for (int j = 0; j < 9; j++) {
				imageBank.clearImage(j + 96);
			}
			subPhase = 1;
		}
	}

	void drawOnScreenPad() {

		SpriteImage iSprite;
		int tempX, tempY, tempX2, tempY2, elemX3, elemY3, elemX4;
		int tempWidth, tempSpace;

		int x = 0, y = 0;

		if (gameMode == 1) {
			gameMode = 2;
		}

		// The on-screen pad is drawn in full base width with no offset; both values are saved and
		// restored after drawing so the game area layout is unchanged.
		if (hudActive && screenTransition.mode == 10) {
			tempX = GlCanvas.regionLefts[0];
			tempY = GlCanvas.regionTops[0];

			tempSpace = GlCanvas.offsetX;
			tempWidth = GlCanvas.logicalWidth;

			GlCanvas.offsetX = 0;
			GlCanvas.logicalWidth = GlCanvas.surfaceWidth;

			iSprite = imageBank.loadImage(50);
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, tempX),
					tempY - iSprite.getHeight() / 2);

			if ((GameEngine.dirFlags & 0xf) != 0) {
				for (int j = 0; j < padDirMasks.length; j++) {
					if ((GameEngine.dirFlags & 0xf) == padDirMasks[j]) {
						iSprite = imageBank.loadImage(padDirImages[j]);
						canvas.drawRegion(iSprite, 0,
								iSprite.getWidth(),
								iSprite.getHeight(),
								Layout.alignX(iSprite, 2, tempX),
								tempY - iSprite.getHeight() / 2,
								padArrowRotations[j]);

						// The knob sprite is pushed twice the direction offset of the pressed key.
						x = dirX[j] * 2;
						y = dirY[j] * 2;
						break;
					}
				}
			}

			iSprite = imageBank.loadImage(51);
			canvas.drawImage(
					iSprite,
					Layout.alignX(iSprite, 2, tempX + x),
					tempY + y - iSprite.getHeight() / 2);

			// DRAW BUTTONS -------------------------------------------------
			tempX = GlCanvas.regionLefts[1];
			tempY = GlCanvas.regionTops[1];

			tempX2 = GlCanvas.regionLefts[2];
			tempY2 = GlCanvas.regionTops[2];

			elemX3 = GlCanvas.regionLefts[3];
			elemY3 = GlCanvas.regionTops[3];

			elemX4 = GlCanvas.regionLefts[4];
			y = GlCanvas.regionTops[4];

			if (padStyle == 2) {
				iSprite = imageBank.loadImage(55);
			} else {
				iSprite = imageBank.loadImage(56);
			}
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, tempX),
					tempY - iSprite.getHeight() / 2);

			if ((GameEngine.dirFlags & 0x10) != 0) {

				iSprite = imageBank.loadImage(54);
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, tempX),
						tempY - iSprite.getHeight() / 2);
			}

			if (padStyle != 2) {
				iSprite = imageBank.loadImage(57);
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, tempX2),
						tempY2 - iSprite.getHeight() / 2);

				if ((GameEngine.dirFlags & 0x20) != 0) {
					iSprite = imageBank.loadImage(54);
					canvas.drawImage(
							iSprite,
							Layout.alignX(iSprite, 2, tempX2),
							tempY2 - iSprite.getHeight() / 2);
				}
			}

			if (padStyle != 2) {
				if (padStyle == 0) {
					iSprite = imageBank.loadImage(59);
				} else {
					iSprite = imageBank.loadImage(58);
				}
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, elemX3),
						elemY3 - iSprite.getHeight() / 2);

				if ((GameEngine.dirFlags & 0x40) != 0) {
					iSprite = imageBank.loadImage(54);
					canvas.drawImage(iSprite, Layout
							.alignX(iSprite, 2, elemX3), elemY3
							- iSprite.getHeight() / 2);
				}
			}

			if (padStyle == 2) {
				iSprite = imageBank.loadImage(61);
			} else {
				iSprite = imageBank.loadImage(60);
			}
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, elemX4),
					y - iSprite.getHeight() / 2);

			// END DRAW -----------------------------------
			GlCanvas.offsetX = tempSpace;
			GlCanvas.logicalWidth = tempWidth;
		}
		// Batch drawing state is ended here so later non-batched drawing starts from cleared
		// client arrays and blending.
		if (canvas.gl != null) {
			canvas.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			canvas.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			canvas.gl.glDisable(GL10.GL_BLEND);
			GlCanvas.dirty = false;
		}

	}

	void updateIntroDialog() {

		int actorX, j;

		// introStep drives the intro dialog: 0 sets up, 5 slides the actor in, 6 waits for the press
		// and its pulse, 21 waits for audio, 30 starts the card stage.
		switch (introStep) {
		case 0:
			introStep = 5;

			actors[0].flags = 0;
			// The actor starts 50 pixels beyond the right edge and case 5 moves it left 6 pixels
			// per frame until it sits 80 pixels from the edge.
			actors[0].posX = GlCanvas.logicalWidth + 50;
			actors[0].posY = GlCanvas.logicalHeight;
			actors[0].characterNum = nextRandom(13) + 1;
			actors[0].setPose(0, -1);

			String hTemp = gameState.loadString(1);

			int x, y;

			// The 480-pixel text area equals 40 columns of 12 pixels, centred horizontally.
			x = (GlCanvas.logicalWidth - 480) >> 1;
			y = 5;
			int iScrLineChar = 40;
			int iScrLineNum = 30;

			// クリア
			gameState.label = null;
			gameState.text = null;

			// タイトル
			gameState.text = hTemp;

			// 基本設定
			// x is centred already, so the centring bit 2 is left out.
			gameState.flags = 2049;
			gameState.fontStyle = 1;
			gameState.lineHeight = GlCanvas.fontSize + 1;
			gameState.boxCols = iScrLineChar;
			gameState.boxRows = iScrLineNum;

			gameState.boxWidth = (short) (iScrLineChar * 12);
			gameState.boxHeight = (short) (iScrLineNum * 12);
			gameState.targetCols = iScrLineChar;

			gameState.startTime = 0L;
			gameState.lastTime = 0L;

			gameState.posX = x;
			gameState.posY = y;

			// Colours and margins fall back to defaults only when both values are zero, so a
			// previously set pair is kept.
			if ((gameState.textColor == 0) && (gameState.shadowColor == 0)) {
				gameState.textColor = GameState.colorTable[0];
				gameState.shadowColor = GameState.shadowTable[0];
			}

			if ((gameState.marginX == 0) && (gameState.marginY == 0)) {
				gameState.marginX = 10;
				gameState.marginY = 10;
			}

			gameState.startIndex = 0;
			gameState.readIndex = 0;
			gameState.labelColor = gameState.textColor;
			gameState.labelShadow = gameState.shadowColor;

			gameState.fontStyle = 6;
			if (GameState.colorTable.length >= 0) {
				gameState.textColor = GameState.colorTable[0];
				gameState.shadowColor = GameState.shadowTable[0];
			}

			introPressed = 0;
			pulse = 0;

			actors[0].state.effect = 0;

			break;
		case 5:
			actorX = actors[0].posX - 6;
			if (actorX <= GlCanvas.logicalWidth - 80) {
				actorX = GlCanvas.logicalWidth - 80;
				introStep = 6;
			}
			actors[0].posX = actorX;
			break;
		case 6:
			if ((gameState.flags & 0x14000000) == 0) {
				actors[0].setPose(5, -1);
			} else {
				actors[0].setPose(0, -1);
			}

			if (inputState.isJustPressed(10)) {
				soundBank.playOnce(16);
				introPressed = 1;
			}

			if (introPressed > 0) {
				pulse++;
				if (pulse > 3) {
					introPressed = 0;
					pulse = 0;
					introStep = 21;
					screenTransition.initMode(4);
					phase++;
				}
			}
			break;
		case 20:
			if (isKey12Pressed()) {
				introStep = 21;
				screenTransition.initMode(4);
				phase++;
			}
			break;
		case 21:
			if (screenTransition.update()) {
				introStep = 30;
			}
			break;
		case 30:
			setupTouchZone(240, 160, 220, 140);
			subScreen = 1;
			subPhase = 2;
			phase = 2;

			selectedIndex = 0;

			CardHelper.loadStakeDefaults(imageBank, stakeSettings);

			freeMode = false;

			blinkCounter = 0;
			confirmPending = 0;

			// After dealing, the first three cards move into opponentIds and their opponentOrder slots
			// are marked 99 so they are not dealt again; opponentCursor is advanced by the same three.
			CardHelper.shuffleIndices(opponentOrder, 14);

			for (j = 0; j < 3; j++) {
				opponentIds[j] = opponentOrder[j];
				opponentOrder[j] = 99;
			}

			opponentCursor += 3;

			break;

		}

	}

	void updateEnding() {

		switch (subScreen) {
		case 0:
			// The title scrolls up 3 pixels per frame until creditsScrollY passes minus five screen
			// heights, then waits for input.
			if (creditsScrollY < 0 - (logicalScreenHeight * 5)) {
				subScreen = 1;
				timer = 5;

			} else {
				creditsScrollY -= 3;
			}
			break;
		case 1:
			if (inputState.isJustPressed(10)) {
				subScreen = 2;
			}
			break;
		case 2:
			// The config record is written only on the first pass; storyCleared is set before the
			// check, so configBytes[3] always becomes 1 here.
			if (!storyCleared) {
				storyCleared = true;

				GameEngine.initFile("cfg");

				if (storyCleared) {
					configBytes[3] = 1;
				} else {
					configBytes[3] = 0;
				}

				// Save configuration
				saveConfig();

				GameEngine.writeFile(configBytes, configBytes.length);
			}

			switchTitleOverlay(menuBackId, true);
			stage = 5;

			break;

		}

	}

	void drawDialog() {
		SpriteImage image;


		// Draw background
		image = imageBank.loadImage(138);
		int bgY = (GlCanvas.logicalHeight - image.getHeight()) >> 1;
		canvas.drawImage(image, 0, bgY);

		// Draw character (face)
		if (actors[0].draw()) {
			scriptDecoder.step(actors[0].state);
			drawSprite(actors[0].state, actors[0].posX, actors[0].posY, 0);
		}

		// The message window appears once the character has arrived
		if (introStep < 6) {
			return;
		}

		if ((gameState.flags & 0x1000000) == 0) {

			int code;
			int textIndent, wrapEdge, cursorX, cursorY, textRight, textBottom, boxStyle, markX, charW;
			char ch;

			int textColor = gameState.textColor,
				shadowColor = gameState.shadowColor,
				charIndex = gameState.startIndex,
				x = gameState.posX,
				y = gameState.posY;

			if ((gameState.flags & 2) != 0)
				x = (GlCanvas.logicalWidth - (x + gameState.boxWidth)) >> 1;

			if ((gameState.flags & 4) != 0)
				y = (GlCanvas.logicalHeight - (y + gameState.boxHeight)) >> 1;

			SpriteImage icon;
			if ((gameState.flags & 8) != 0) {
				icon = GameState.imageLoader.loadImage(0);
				textIndent = icon.getWidth() + 8;
			} else {
				icon = null;
				textIndent = 2;
			}

			if ((gameState.flags & 0x100) != 0) {
				icon = GameState.imageLoader.loadImage(0);
			}

			cursorX = x + gameState.marginX + textIndent;
			cursorY = y + gameState.marginY;
			textRight = gameState.boxWidth + x - (gameState.marginX << 1);
			textBottom = gameState.boxHeight + y - gameState.marginY;

			gameState.currentTime = FrameCounter.lastTime;

			if ((gameState.flags & 0x20000) != 0) {
				gameState.boxCols = gameState.targetCols;
			}

			if ((gameState.flags & 0x20) != 0) {

				gameState.boxCols += 2;
				if (gameState.boxCols >= gameState.targetCols) {
					gameState.boxCols = gameState.targetCols;
					code = 1;
				} else {
					code = 0;
				}
				// With flag 0x20 the box grows 2 columns per frame and stays centred; text starts
				// only after boxCols reaches targetCols.
				x = (GlCanvas.logicalWidth - gameState.boxCols * 12) >> 1;
			} else if ((gameState.flags & 0x50) != 0) {

				gameState.boxCols += 2;
				if (gameState.boxCols >= gameState.targetCols) {
					gameState.boxCols = gameState.targetCols;
					code = 1;
				} else {
					code = 0;
				}
			} else {
				code = 0;
			}

			if ((gameState.flags & 0x800) != 0) {
				boxStyle = 8;
			} else {
				boxStyle = 0;
			}

			if ((gameState.flags & 0x8000000) == 0 && (gameState.flags & 0x80) == 0) {
				if ((gameState.flags & 0x40) == 0) {
					GameState.drawBox(x, y, gameState.boxCols, gameState.boxRows, boxStyle | code);
				} else {

					int left = GlCanvas.logicalWidth - gameState.boxCols * 12;
					// The box is placed from the right edge; left exceeds GlCanvas.logicalWidth only if
					// boxCols is negative, and is capped.
					if (left > GlCanvas.logicalWidth) {
						left = GlCanvas.logicalWidth;
					}

					if ((gameState.flags & 0x100) != 0) {
						GameState.drawBox(left - x, y, gameState.boxCols, gameState.boxRows, boxStyle);
					} else {
						GameState.drawBox(left - x, y, gameState.boxCols, gameState.boxRows, boxStyle | code);
					}
				}
			} else {
				GameState.drawBox(x, y, gameState.boxCols, gameState.boxRows, boxStyle);
			}

			if (gameState.boxCols >= gameState.targetCols) {
				if ((gameState.flags & 8) != 0) {
					markX = x + 12;
					GameState.canvas.drawImage(icon, markX,
							(gameState.boxRows * 12 - icon.getHeight() >> 1) + y);
				} else {
					markX = 0;
				}

				if ((gameState.flags & 0x100) != 0) {
					markX = gameState.boxCols * 12 + x - icon.getWidth() - 12;
					GameState.canvas.drawImage(icon, markX,
							(gameState.boxRows * 12 - icon.getHeight() >> 1) + y);

					if ((gameState.flags & 0x8000080) == 0) {
						SpriteImage mark = GameState.imageLoader.loadImage(46);
						GameState.canvas.drawImage(mark, markX - 20,
								gameState.boxRows * 12 + y - 12 + ((FrameCounter.count & 3) >> 1));
					}
				}

				char[] chs = gameState.text.toCharArray();
				int len = gameState.text.length();

				// Type out the text; '%' starts a control sequence
				Loop:
				while (true) {

					// The delay counter only runs down once charIndex has passed readIndex, so text
					// already shown is redrawn in full each frame and only new characters are held
					// back by charDelay frames.
					if (charIndex > gameState.readIndex) {
						if ((gameState.flags & 0x20000) != 0) {
							gameState.delayCounter = 0;
						}

						gameState.delayCounter--;
						if (gameState.delayCounter > 0)
							break;
						gameState.delayCounter = gameState.charDelay;
						gameState.readIndex = charIndex;
					}

					// Flag 0x4000000 marks a full or paused page; once 0x8000000 is also set the
					// window restarts from readIndex as a fresh page and both bits are cleared.
					if ((gameState.flags & 0x4000000) != 0) {
						gameState.flags &= ~0x20000;
						if ((gameState.flags & 0x8000000) != 0) {
							charIndex = gameState.readIndex;
							gameState.startIndex = charIndex;

							cursorX = gameState.marginX + x + textIndent;
							cursorY = gameState.marginY + y;

							gameState.lastTime = gameState.currentTime;
							gameState.flags &= 0xf3ffffff;
						}
					}

					// Flag 0x2000000 means the end of the text was reached; the else branch then
					// sets 0x10000000 and 0x20000 so later frames show the whole text at once.
					if ((gameState.flags & 0x2000000) == 0) {
						if ((gameState.flags & 0x10000000) != 0) {
							gameState.flags |= 0x20000;
							// Text is closed only when the end was reached and 0x8000000 is set
							// without 0x200: flag 0x1000000 then hides the window for all later
							// frames, because drawDialog skips text drawing while that bit is set.
							if ((gameState.flags & 0x8000000) != 0
									&& (gameState.flags & 0x200) == 0) {
								gameState.flags |= 0x1000000;
								gameState.text = null;
								gameState.label = null;
								gameState.lastTime = gameState.currentTime;
								gameState.flags &= 0xe5fdffff;
								System.gc();
								break Loop;
							}
						}

						if (charIndex < len) {
							ch = chs[charIndex];
						} else {
							ch = '\0';
						}

						switch (ch) {
						case '\0':
							gameState.flags |= 0x2000000;
							break;
						case '\b':
						case '\t':
						case '\ufeff':
							charIndex += 1;
							break;
						case '%':
							gameState.delayCounter = 0;
							if (charIndex + 1 >= len)
								break Loop;

							// A '%' must have a following code character; a lone '%' at the end
							// stops the loop for this frame without moving charIndex.
							switch (chs[charIndex + 1]) {
							case 'S':
								charIndex += 2;
								break;
							case 'N':
							case 'Q':
								cursorX = gameState.marginX + x + textIndent;
								cursorY += gameState.lineHeight;
								charIndex += 2;
								// A line break that would reach the last line of the box ends the
								// page: readIndex keeps the resume point and 0x4000000 waits for
								// the next page.
								if (cursorY >= textBottom - gameState.lineHeight) {
									gameState.readIndex = charIndex;
									gameState.flags |= 0x4000000;
									break Loop;
								}
								break;
							case 't':
								// This scan, like the one for '%T', assumes a '.' follows; without
								// one, chs[charIndex] runs past the array.
								while (chs[charIndex] != '.') {
									charIndex += 1;
								}
								charIndex += 1;
								break;
							case 'C':
								if (charIndex + 2 >= len)
									break Loop;
								// The digit after '%C' picks a colour table entry, so '%C3' uses
								// colorTable[3] and shadowTable[3].
								int colorIndex = chs[charIndex + 2] - 48;
								textColor = GameState.colorTable[colorIndex];
								shadowColor = GameState.shadowTable[colorIndex];
								gameState.textColor = textColor;
								gameState.shadowColor = shadowColor;
								charIndex += 3;
								break;
							case 'T':
								// The '%T' code is rewritten to '%t' in the local array, so a
								// later pass over the same chars within this frame skips the label
								// as a '%t' sequence.
								chs[charIndex + 1] = 't';
								charIndex += 2;

								if (chs[charIndex] == '\ufeff') {
									charIndex += 1;
								}
								int labelColorIndex = chs[charIndex] - 48;
								gameState.labelColor = GameState.colorTable[labelColorIndex];
								gameState.labelShadow = GameState.shadowTable[labelColorIndex];
								charIndex += 1;

								GameState.labelBuffer.delete(0, 32);
								while (chs[charIndex] != '.') {
									GameState.labelBuffer.append(chs[charIndex]);
									charIndex += 1;
								}
								gameState.label = GameState.labelBuffer.toString();
								// Label width in 12-pixel cells rounds up, e.g. a 100-pixel string
								// plus 24 padding is 124, giving 10 cells plus 1 for the
								// remainder, so 11.
								int labelWidth = GameState.canvas.measureText(gameState.label) + 24;
								gameState.labelCols = labelWidth / 12;
								if ((labelWidth % 12) != 0) {
									gameState.labelCols++;
								}
								charIndex += 1;
								break;
							case 'P':
								// '%P' pauses and resumes after the two code characters; readIndex
								// is set only once so a later frame does not move it.
								if ((gameState.flags & 0x4000000) == 0) {
									gameState.readIndex = charIndex + 2;
									gameState.flags |= 0x4000000;
								}
								break Loop;
							default:
								// An unknown code is passed over, so the scan moves on.
								charIndex += 2;
								break;
							}
							break;
						default:
							GameState.canvas.drawChar(ch, cursorX, cursorY, textColor, shadowColor, gameState.fontStyle);
							charIndex += 1;
							charW = GameState.canvas.measureChar(ch);
							if ((gameState.flags & 0x100) != 0) {
								wrapEdge = markX - 20;
							} else {
								wrapEdge = textRight - charW;
							}

							// With flag 0x100 the wrap edge is 20 pixels left of the right-hand
							// mark instead of the box edge.
							if (cursorX >= wrapEdge) {
								cursorX = gameState.marginX + x + textIndent;
								cursorY += gameState.lineHeight;
								if (cursorY >= textBottom - gameState.lineHeight) {
									gameState.readIndex = charIndex;
									gameState.flags |= 0x4000000;
									break Loop;
								}
							} else {
								cursorX += charW;
							}
						}
					} else {
						if ((gameState.flags & 0x200) == 0) {
							gameState.readIndex = gameState.startIndex;
						}

						gameState.flags &= ~0x2000000;
						gameState.flags |= 0x10020000;
						break Loop;
					}
				}

				if (gameState.label != null) {
					if ((gameState.flags & 0x108) == 0) {
						y -= 21;
					} else {
						x = markX + (icon.getWidth() - gameState.labelCols * 12 >> 1);
						y = gameState.boxRows * 12 + y - 24;
					}

					GameState.drawBox(x, y, gameState.labelCols, 2, boxStyle);

					GameState.canvas.drawTextOutlined(gameState.label, x + 10, y + 4,
							gameState.labelColor, gameState.labelShadow);
				}

			}
		}

		// pulse runs 0 to 3 after a press; e.g. at 3 the icon is drawn at 1.6 scale and alpha 255
		// - 240 = 15, fading it out.
		float scale = 1.0f + pulse * 0.2f;
		canvas.setAlpha(255 - (pulse * 80));
		image = imageBank.loadImage(137);
		canvas.drawImageScaled(image, 20, 275, scale, scale);
		canvas.setAlpha(255);

	}


	void drawEnding()
	{
		canvas.fillRectClipped(0, 0, canvas.logicalWidth, canvas.logicalHeight, 0);
		SpriteImage background = imageBank.loadImage(56);
		// Centred vertically. Subtraction binds tighter than >>, so this is (screen height - image
		// height) / 2.
		canvas.drawImage(background, 0, canvas.logicalHeight - background.getHeight() >> 1);
		switch (subScreen)
		{
		case 0:
			{
				// The text box is 20 narrower than the screen and centred with a 10-pixel margin.
				// The scroll offset creditsScrollY is added to the screen height, so the text starts
				// below the screen. The return value is stored in buttonTimers[0].
				buttonTimers[0] = canvas.drawText(CardTables.creditsText, canvas.fontSize, 0, canvas.logicalWidth - 20,
						0, canvas.countLines(CardTables.creditsText, canvas.logicalWidth - 20), (canvas.logicalWidth - (canvas.logicalWidth - 20)) / 2,
						creditsScrollY + canvas.logicalHeight, 0xf0f0f0, 1);
				break;
			}
		case 1:
			{
				canvas.drawTextStroked("THE END", canvas.logicalWidth - canvas.measureText("THE END") >> 1, canvas.logicalHeight
						- canvas.fontSize >> 1, 0xf0f0f0, 0x1400c8);
				if (!storyCleared)
				{
					int[] colors = { 0xfac8fd, 16777215, 9960094, 13553654, 8355711, 8388479 };

					// The colour table index is CardHelper.frameTicks & 3, so only the first four
					// entries are used.
					canvas.drawTextStroked("新增愛麗絲與紳士兔", canvas.logicalWidth - canvas.measureText("新增愛麗絲與紳士兔") >> 1, canvas.fontSize,
							colors[(CardHelper.frameTicks & 3)], 0);
				}
				// Resets the script state to position 1 and base 0 before every step, so the same
				// frame is replayed each draw.
				scriptStates[0].pos = 1;
				scriptStates[0].base = 0;
				scriptDecoder.step(scriptStates[0]);
				drawSprite(scriptStates[0], canvas.logicalWidth - 55, canvas.logicalHeight - 50, 0);
				break;
			}
		}
	}

	boolean consumeDelay()
	{
		// Counts timer down once per call; returns true while a delay is still running.
		if (timer > 0)
		{
			timer -= 1;
			return true;
		}
		return false;
	}

	void copySprite(Sprite2 dest, Sprite2 src)
	{
		dest.screenX = src.screenX;
		dest.screenY = src.screenY;
		dest.drawOrder = src.drawOrder;
		dest.bitmapId = src.bitmapId;
		dest.velocityY = src.velocityY;
		dest.cropX = src.cropX;
		dest.landingY = src.landingY;
		dest.delayTicks = src.delayTicks;
		dest.lifeTicks = src.lifeTicks;
		dest.behaviorFlags = src.behaviorFlags;
		dest.scriptState.pos = src.scriptState.pos;
		dest.scriptState.base = src.scriptState.base;
		dest.scriptState.posX = src.scriptState.posX;
		dest.scriptState.posY = src.scriptState.posY;
		dest.scriptState.prevPos = src.scriptState.prevPos;
		dest.scriptState.prevBase = src.scriptState.prevBase;
		dest.scriptState.stepLength = src.scriptState.stepLength;
		dest.scriptState.nextPos = src.scriptState.nextPos;
		dest.scriptState.effect = src.scriptState.effect;
		dest.scriptState.flags = src.scriptState.flags;
		dest.scriptState.srcX = src.scriptState.srcX;
		dest.scriptState.srcY = src.scriptState.srcY;
		dest.scriptState.offsetX = src.scriptState.offsetX;
		dest.scriptState.offsetY = src.scriptState.offsetY;
		dest.scriptState.width = src.scriptState.width;
		dest.scriptState.height = src.scriptState.height;
		dest.scriptState.loopCount = src.scriptState.loopCount;
		dest.scriptState.repeatCount = src.scriptState.repeatCount;
		dest.scriptState.imageId = src.scriptState.imageId;
		dest.scriptState.frame = src.scriptState.frame;
	}

	void showLoadingDialog()
	{
		progressDialog = new ProgressDialog(activity);
		// The first ProgressDialog object is replaced at once by the one show returns.
		progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
		Thread loadingThread = new Thread()
		{
			@Override
			public void run()
			{
			}
		};
		loadingThread.start();
	}

	int updateExitPrompt()
	{
		// Runs as a small state machine: frame 10 shows the interstitial and moves to 20; at 20
		// the game is unpaused and the handler gets message 1. It returns 1 only at 0 and 20.
		switch (exitStep)
		{
		case 0:
			return 1;
		case 10:
			adManager.showInterstitial();
			exitStep = 20;
			return 0;
		case 20:
			setPauseState(0);
			handler.sendEmptyMessage(1);
			exitStep = 0;
			return 1;
		}
		return 0;
	}

	void clearSprites()
	{
		// Assumes the sprites array holds at least 64 entries. Each buffer is detached before its
		// slot is cleared.
		for (int i = 63; i >= 0; i -= 1)
		{
			if (sprites[i] != null)
				sprites[i].scriptState = null;
			sprites[i] = null;
		}
		spriteCount = 0;
	}

	void updateSprites()
	{
		if (spriteCount <= 0)
			return;
		int i = spriteCount - 1;
		while (i >= 0)
		{
			Sprite2 sprite;
			// Each sprite's flags works as a lifetime counter: it drops by one every tick, and
			// most behaviours add it back, so only sprites whose case does not re-increment it (or
			// that set it to -1) expire.
			int j = (sprite = sprites[i]).lifeTicks - 1;
			sprite.lifeTicks = j;
			// The low four bits of behaviorFlags select the per-tick behaviour below; the higher bits
			// hold state flags that the cases set and clear.
			int behavior = sprites[i].behaviorFlags & 0xF;
			if (j <= 0)
			{
				--i;
			}
			else
			{
				switch (behavior)
				{
				case 1:
					j = sprite.lifeTicks + 1;
					sprite.lifeTicks = j;
					// Case 1 moves screenX by bitmapId as a velocity. A stopped sprite
					// (velocity 0) is given -48 or 48 from slideLeft or slideRight; if both are
					// set, slideRight wins because it is checked second.
					j = sprite.screenX + sprite.bitmapId;
					sprite.screenX = j;
					if (sprite.bitmapId == 0)
					{
						if (slideLeft)
						{
							sprite.bitmapId = -48;
							if ((sprite.behaviorFlags & 0x20) != 0)
								sprite.scriptState.base = 16;
							else if ((sprite.behaviorFlags & 0x30) == 0)
								sprite.scriptState.base = 17;
						}
						if (slideRight)
						{
							sprite.bitmapId = 48;
							if ((sprite.behaviorFlags & 0x10) != 0)
								sprite.scriptState.base = 11;
							else if ((sprite.behaviorFlags & 0x30) == 0)
								sprite.scriptState.base = 12;
						}
					}
					if (sprite.bitmapId >= 0)
					{
						if (sprite.bitmapId <= 0)
							break;
						if ((sprite.behaviorFlags & 0x20) != 0)
						{
							// Going right with bit 0x20: past 538 it wraps to -58. Landing in
							// 0..47 snaps it to -20, moves it to the 0x10 state and stops it.
							if (j > 538)
							{
								sprite.screenX = -58;
							}
							else if ((j >= 0) && (j < 48))
							{
								sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFDF);
								sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x10);
								sprite.screenX = -20;
								sprite.bitmapId = 0;
								carouselSliding = false;
							}
						}
						else if ((sprite.behaviorFlags & 0x10) != 0)
						{
							if (j >= 210)
							{
								sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFCF);
								sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x40);
								sprite.screenX = 210;
								sprite.bitmapId = 0;
								carouselSliding = false;
							}
						}
						else if (j >= 455)
						{
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFEF);
							sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x20);
							sprite.screenX = 455;
							sprite.bitmapId = 0;
							carouselSliding = false;
						}
					}
					else if ((sprite.behaviorFlags & 0x10) != 0)
					{
						// Going left with bit 0x10: below -58 it wraps to 538, the mirror of the
						// rightward wrap. Stopping at 455 puts it in the 0x20 state.
						if (j < -58)
						{
							sprite.screenX = 538;
						}
						else if (j <= 480)
						{
							if (j > 432)
							{
								sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFEF);
								sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x20);
								sprite.screenX = 455;
								sprite.bitmapId = 0;
								carouselSliding = false;
							}
						}
					}
					else if ((sprite.behaviorFlags & 0x20) != 0)
					{
						if (j <= 210)
						{
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFCF);
							sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x40);
							sprite.screenX = 210;
							sprite.bitmapId = 0;
							carouselSliding = false;
						}
					}
					else if (j <= 0)
					{
						sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFFDF);
						sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x10);
						sprite.screenX = -20;
						sprite.bitmapId = 0;
						carouselSliding = false;
					}
					break;
				case 2:
					sprite.lifeTicks += 1;
					sprite.screenX += sprite.bitmapId;
					sprite.screenY += sprite.velocityY;
					if (sprite.delayTicks > 0)
					{
						j = sprite.delayTicks - 1;
						sprite.delayTicks = (byte) j;
						if (j == 0)
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFEFF);
					}
					else if ((sprite.landingY > 0) && (sprite.screenY > sprite.landingY))
					{
						sprite.velocityY = 0;
						sprite.screenY = sprite.landingY;
					}
					break;
				case 3:
					sprite.lifeTicks += 1;
					byte[] frames = { 9, 15, 10, 1, 2, 11 };
					// The image id is 1000 plus a table entry indexed by selectedIndex, so
					// selectedIndex must stay within 0..5.
					sprite.scriptState.imageId = (short) ((new byte[] { 15, 15, 15, 18, 18, 15 })[selectedIndex] + 1000);
					if (selectedIndex == 4)
						if (soundOn)
							sprite.scriptState.frame = 2;
						else
							sprite.scriptState.frame = 3;
					else
						sprite.scriptState.frame = frames[selectedIndex];
					break;
				case 4:
					sprite.lifeTicks += 1;
					if (sprite.cropX >= 0)
					{
						// A non-negative cropX indexes opponentIds. A negative slot value sets
						// bit 0x100; otherwise the bit is cleared and the slot value picks the
						// image id.
						if (opponentIds[sprite.cropX] < 0)
						{
							sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x100);
						}
						else
						{
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFEFF);
							sprite.scriptState.imageId = (short) (opponentIds[sprite.cropX] + 1 + 1000);
						}
						break;
					}
					// With no slot index, the sprite is shown only while some sprite has base 13
					// and velocity 0. Each non-matching sprite sets 0x100 again, and a match
					// clears it.
					for (j = 0; j < spriteCount; j += 1)
					{
						if ((sprites[j].scriptState.base == 13) && (sprites[j].bitmapId == 0))
						{
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFEFF);
							sprite.scriptState.imageId = (short) (selectedId + 1 + 1000);
							sprite.scriptState.frame = 7;
							if (!storyCleared)
							{
								if ((selectedId == 12) || (selectedId == 13))
									sprite.behaviorFlags = (short) (sprite.behaviorFlags | 2048);
								else
									sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xF7FF);
							}
							else
								sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xF7FF);

							// The loop variable j is reused here. The break after this loop leaves
							// the outer search as well.
							for (j = 0; j < 3; j += 1)
								if ((opponentIds[j] >= 0) && (selectedId == opponentIds[j]))
								{
									sprite.scriptState.frame = 2;
									break;
								}
							break;
						}
						sprite.behaviorFlags = (short) (sprite.behaviorFlags | 0x100);
					}

					break;
				case 5:
					sprite.lifeTicks += 1;
					// bitmapId is taken as a 1-based index into actors; the sprite ends once that
					// actor's value reaches 9.
					if (actors[(sprite.bitmapId - 1)].characterNum == 9)
						sprite.lifeTicks = -1;
					break;
				case 6:
					// During phase 8 or 9, or subPhase 12, the sprite is ended and its card's
					// stateFlags is set to 8.
					if ((phase != 8) && (phase != 9) && (subPhase != 12))
					{
						sprite.lifeTicks += 1;
						if (sprite.delayTicks > 0)
							sprite.delayTicks -= 1;
						else
							sprite.screenY += sprite.velocityY;
						if ((sprite.landingY > 0) && (sprite.bitmapId < 5) && (sprite.delayTicks == 0)
								&& (sprite.screenY > sprite.landingY))
						{

							sprite.velocityY = 0;
							sprite.screenY = sprite.landingY;
							if (sprite.bitmapId == 0)
								sprite.scriptState.base = 29;
							else if (sprite.bitmapId == 1)
								sprite.scriptState.base = 33;
							else
								sprite.scriptState.base = 33;
							sprite.bitmapId = 5;
							// Only the sprite for card 0 starts the 30-tick delay and moves
							// subPhase on.
							if (sprite.cropX == 0)
							{
								timer = 30;
								if (CardSprite.bonusType == 4)
									subPhase = 11;
								else
									subPhase = 1;
							}

						}

						// The card's posY follows the sprite's screenY shifted by -54, for
						// example screenY 150 gives posY 96.
						cards[sprite.cropX].posY = sprite.screenY - 90 + 32 + 4;
						break;
					}

					sprite.lifeTicks = -1;
					cards[sprite.cropX].stateFlags = 8;

					break;
				case 8:
					sprite.lifeTicks += 1;
					if (sprite.delayTicks > 0)
					{
						sprite.delayTicks -= 1;
					}
					else
					{
						j = sprite.screenY + sprite.velocityY;
						sprite.screenY = j;
						// In case 8, cropX works as a turning bound that bounces screenY by
						// one step at a time. Each reversal sets the next bound 3 past landingY the
						// other way, giving an oscillation about landingY.
						if (sprite.bitmapId == -1)
						{
							if (j > sprite.cropX)
							{
								sprite.screenY = sprite.cropX;
								sprite.bitmapId = -2;
								sprite.velocityY = -1;
								sprite.cropX = (short) (sprite.landingY - 3);
							}
						}
						else if (sprite.bitmapId == -2)
							if (j < sprite.cropX)
							{
								sprite.screenY = sprite.cropX;
								sprite.bitmapId = -1;
								sprite.velocityY = 1;
								sprite.cropX = (short) (sprite.landingY + 3);
							}
						if ((sprite.landingY > 0) && (sprite.bitmapId == 0) && (sprite.screenY > sprite.landingY))
						{
							sprite.bitmapId = -2;
							sprite.velocityY = -1;
							sprite.screenY = sprite.landingY;
							sprite.cropX = (short) (sprite.landingY - 3);
						}
					}
					break;
				case 9:
					sprite.lifeTicks += 1;
					break;
				case 10:
					// Case 10 does not re-add to flags, so the sprite lasts only as long as its
					// initial flags count allows, unless it is ended early.
					if (sprite.delayTicks > 0)
					{
						j = sprite.delayTicks - 1;
						sprite.delayTicks = (byte) j;
						if (j == 0)
							sprite.behaviorFlags = (short) (sprite.behaviorFlags & 0xFEFF);
					}
					else if (((sprite.behaviorFlags & 0x400) != 0) && (timer < 24))
					{
						sprite.lifeTicks = -1;
					}
				}
				--i;
			}
		}
		i = 0;
		while (i < spriteCount)
		{
			// Expired sprites (flags <= 0) are removed by moving the last live entry into the
			// freed slot, so order is not preserved here; the sort below restores it. The index is
			// stepped back so the moved entry is checked too.
			if (sprites[i].lifeTicks <= 0)
			{
				sprites[i].scriptState = null;
				sprites[i] = null;
				--spriteCount;
				sprites[i] = sprites[spriteCount];
				i -= 1;
			}
			++i;
		}

		// Shell sort of the sprites by draw order
		Sprite2 scratch = new Sprite2();
		scratch.scriptState = new ScriptState();

		// Shell sort by ascending format, halving the gap each pass (e.g. 10 sprites: gaps 5, 2,
		// 1). Entries are swapped by copying every field through the scratch sprite, so each array
		// slot keeps its own Sprite2 object and buffer.
		for (int gap = spriteCount / 2; gap > 0; gap = gap >> 1)
		{
			for (i = 0; i < gap; i += 1)
			{
				int j = i + gap;
				while (j < spriteCount)
				{
					int k = j - gap;
					while (k >= i)
					{
						if (sprites[k].drawOrder <= sprites[(k + gap)].drawOrder)
							break;
						copySprite(scratch, sprites[k]);
						copySprite(sprites[k], sprites[(k + gap)]);
						copySprite(sprites[(k + gap)], scratch);
						k -= gap;
					}

					j += gap;
				}

			}
		}

		scratch.scriptState = null;
	}

	void releaseImages()
	{
		GameRenderer.imageBank.clearSpriteSlots();
		GameRenderer.imageBank.clearImages();
		textRenderer.reset();
	}

	void releaseMemory()
	{
		GameRenderer.imageBank.clearSpriteSlots();
		GameRenderer.imageBank.clearImages();
		System.gc();
	}

	/**
	 * 更新角色選擇畫面
	 */
	void updateCharacterSelect() {
		// Phase 99 shows the locked-character notice until the timer ends, then returns to
		// browsing (phase 2). Phases: 0 setup, 1 wait for transition, 2 browse and pick, 3 wait
		// for slide, 4 confirm or redo, 6 start game, 7 "already chosen" notice.
		if (selectStep != 99) {
			switch (selectStep) {
			case 0:
				clearSprites();
				queueSprite(1, 13, 1, 210, 210, (byte) 20);
				queueSprite(1, 14, 2, -20, 210, (byte) 20);
				queueSprite(1, 14, 3, 455, 210, (byte) 20);
				queueSprite(1, 19, 6, 231, 261, (byte) 10);
				// Tags -1 to 2 tell the preview sprite and the three slot sprites apart.
				sprites[spriteCount - 1].cropX = -1;
				queueSprite(1, 19, 6, 83, 130, (byte) 10);
				sprites[spriteCount - 1].cropX = 0;
				queueSprite(1, 19, 6, 232, 130, (byte) 10);
				sprites[spriteCount - 1].cropX = 1;
				queueSprite(1, 19, 6, 383, 130, (byte) 10);
				sprites[spriteCount - 1].cropX = 2;
				selectStep = 1;
				screenTransition.initMode(3);
				selectedId = 0;
				this.dragDeltaX = 0;
				touchReleased = 0;
				dragX = 0;
				lastTouchX = 0;
				selectStep = 1;
				updateSprites();
				break;
			case 1:
			case 5:
				if (screenTransition.update()) {
					selectStep++;
				}
				break;
			case 2:
				slideLeft = false;
				slideRight = false;
				if (!carouselSliding) {
					buttonLeft[0] = 0;
					buttonTop[0] = 140;
					buttonRight[0] = 480;
					buttonBottom[0] = 320;
					if (inputState.inRect(buttonLeft[0], buttonTop[0], buttonRight[0], buttonBottom[0])) {
						int currentX = dragX;
						// On the first touch frame, remember the start x and the distance moved
						// since the last start.
						if (currentX > 0 && touchReleased == 0) {
							actionCount = lastTouchX - currentX;
							lastTouchX = currentX;
						}
						if (lastTouchX > 0 && touchReleased > 0) {
							int wrapped = actionCount % GlCanvas.logicalWidth;
							int delta = this.dragDeltaX;
							int direction;
							// The sign of dragDeltaX picks the direction. Positive moves forward
							// and negative moves back, and the character index wraps within 0..13.
							if (delta != 0) {
								if (delta > 0) {
									if (Math.abs(delta) >= 1 && this.dragDeltaX != dragX) {
										direction = -1;
									} else {
										direction = 0;
									}
								} else if (Math.abs(delta) >= 1 && this.dragDeltaX != dragX) {
									direction = 1;
								} else {
									direction = 0;
								}
							} else {
								direction = 0;
							}
							if (direction == 1) {
								slideLeft = true;
								if (selectedId > 0) {
									selectedId--;
								} else {
									selectedId = 13;
								}
								carouselSliding = true;
								selectStep = 3;
							} else if (direction == -1) {
								slideRight = true;
								if (++selectedId > 13) {
									selectedId = 0;
								}
								carouselSliding = true;
								selectStep = 3;
							}
						}
					}
				}
				if (inputState.isJustPressed(12)) {
					soundBank.playOnce(16);
					buttonLeft[1] = 35;
					buttonTop[1] = 40;
					buttonRight[1] = 137;
					buttonBottom[1] = 142;
					// Each slot only accepts a tap while colCursor equals its index, so slots
					// fill strictly left to right.
					if (colCursor == 0 && inputState.inRect(buttonLeft[1], buttonTop[1], buttonRight[1], buttonBottom[1])) {
						System.out.println("OK");
						// pickedCharacters is -1 for a free character. Picking an already used one
						// shows the notice for 1000 ms instead.
						if (pickedCharacters[selectedId] < 0) {
							// 未破關時第 13、14 位角色不可選
							if (!storyCleared && (selectedId == 12 || selectedId == 13)) {
								frameClock.setHold(2000);
								selectStep = 99;
								break;
							}
							pickedCharacters[selectedId] = selectedId;
							opponentIds[colCursor] = selectedId;
							colCursor = 1;
						} else {
							opponentIds[colCursor] = -1;
							frameClock.setHold(1000);
							selectStep = 7;
						}
					}
					buttonLeft[2] = 185;
					buttonTop[2] = 40;
					buttonRight[2] = 287;
					buttonBottom[2] = 142;
					if (colCursor == 1 && inputState.inRect(buttonLeft[2], buttonTop[2], buttonRight[2], buttonBottom[2])) {
						if (pickedCharacters[selectedId] < 0) {
							if (!storyCleared && (selectedId == 12 || selectedId == 13)) {
								frameClock.setHold(2000);
								selectStep = 99;
								break;
							}
							pickedCharacters[selectedId] = selectedId;
							opponentIds[colCursor] = selectedId;
							colCursor = 2;
						} else {
							opponentIds[colCursor] = -1;
							frameClock.setHold(1000);
							selectStep = 7;
						}
					}
					buttonLeft[3] = 335;
					buttonTop[3] = 40;
					buttonRight[3] = 437;
					buttonBottom[3] = 142;
					if (colCursor == 2 && inputState.inRect(buttonLeft[3], buttonTop[3], buttonRight[3], buttonBottom[3])) {
						if (pickedCharacters[selectedId] < 0) {
							if (!storyCleared && (selectedId == 12 || selectedId == 13)) {
								frameClock.setHold(2000);
								selectStep = 99;
								break;
							}
							pickedCharacters[selectedId] = selectedId;
							opponentIds[colCursor] = selectedId;
							colCursor = 3;
						} else {
							opponentIds[colCursor] = -1;
							frameClock.setHold(1000);
							selectStep = 7;
						}
					}
				}
				if (colCursor == 3) {
					setupTouchZone(240, 265, 230, 40);
					confirmPending = 0;
					for (int i = 0; i < 5; i++) {
						this.bounce[i] = 0;
					}
					selectStep = 4;
				}
				updateSprites();
				break;
			case 3: {
				slideLeft = false;
				slideRight = false;
				// 等待三張角色卡滑動結束
				int settled = 0;
				for (int i = 0; i < spriteCount; i++) {
					// A sprite counts as settled once it has one of the bits in 0x70 and state 0.
					// The phase ends only when exactly three have settled.
					if ((sprites[i].behaviorFlags & 0x70) != 0 && sprites[i].bitmapId == 0) {
						settled++;
					}
				}
				if (settled == 3) {
					this.dragDeltaX = 0;
					touchReleased = 0;
					dragX = 0;
					lastTouchX = 0;
					selectStep = 2;
				}
				updateSprites();
				break;
			}
			case 4: {
				buttonLeft[0] = 10;
				buttonTop[0] = 220;
				buttonRight[0] = 150;
				buttonBottom[0] = 310;
				buttonLeft[1] = 330;
				buttonTop[1] = 220;
				buttonRight[1] = 470;
				buttonBottom[1] = 310;
				if (inputState.isJustPressed(12)) {
					soundBank.playOnce(16);
					if (inputState.inRect(this.buttonLeft[0], this.buttonTop[0], this.buttonRight[0], this.buttonBottom[0])) {
						confirmButton = 0;
						confirmPending = 1;
					}
					if (inputState.inRect(this.buttonLeft[1], this.buttonTop[1], this.buttonRight[1], this.buttonBottom[1])) {
						confirmButton = 1;
						confirmPending = 1;
					}
				}
				if (confirmPending > 0) {
					bounce[confirmButton]++;
					// The button grows for four frames (scale 1.0 to 1.6) before its action runs.
					if (bounce[confirmButton] > 3) {
						confirmPending = 0;
						bounce[confirmButton] = 0;
						if (confirmButton == 0) {
							selectStep = 6;
							break;
						}
						// 重新選擇角色
						setupTouchZone(0, 0, 480, 130);
						this.dragDeltaX = 0;
						touchReleased = 0;
						dragX = 0;
						lastTouchX = 0;
						for (int i = 0; i < 3; i++) {
							opponentIds[i] = -1;
						}
						// Resets all 15 entries, although only indices 0..13 can be browsed.
						for (int i = 0; i < 15; i++) {
							pickedCharacters[i] = -1;
						}
						colCursor = 0;
						selectStep = 2;
					}
				}
				break;
			}
			case 6:
				GameRenderer.phase = 2;
				setupFullScreenTap();
				break;
			case 7:
				if (!frameClock.checkHold()) {
					selectStep = 2;
				}
				break;
			default:
				break;
			}
		} else if (!frameClock.checkHold()) {
			selectStep = 2;
		}
	}

	/**
	 * 繪製角色選擇畫面
	 */
	void drawCharacterSelect() {
		// Every offset is zero, so the number is always drawn at x 200.
		int[] offsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		SpriteImage slotFrame = imageBank.loadImage(12);
		for (int i = 0; i < 3; i++) {
			canvas.drawImage(slotFrame, i * 150 + 35, 38);
		}
		drawSprites(0, 0);
		SpriteImage title = imageBank.loadImage(17);
		canvas.drawImage(title, GlCanvas.logicalWidth - 174 >> 1, 0);
		SpriteImage arrows = imageBank.loadImage(10);
		canvas.drawImageClipped(arrows, 0, 14, 24, 170, 280);
		canvas.drawImageClipped(arrows, 1, 14, 24, 290, 280);
		imageBank.drawSprite(selectedId + 1, 15, offsets[selectedId] + 200, 280, 0);
		if (++cursorBlink > 1) {
			cursorBlink = 0;
		}
		int[] slotX = { 70, 220, 370 };
		if (colCursor < 3) {
			SpriteImage cursor = imageBank.loadImage(210);
			canvas.drawImageClipped(cursor, cursorBlink, 30, 38, slotX[colCursor], 75);
		}
		if (selectStep == 7) {
			// The panel width in 24-pixel tiles is the text width plus two tiles of margin.
			int columns = canvas.measureText("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!") / 24 + 2;
			drawNinePatch(480 - columns * 24 >> 1, 112, columns, 4, 0);
			canvas.drawTextStroked("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!",
					480 - canvas.measureText("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!") >> 1,
					320 - GlCanvas.fontSize >> 1, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(250, 0, 0));
		}
		if (selectStep == 4) {
			SpriteImage leftButton = imageBank.loadImage(145);
			float leftScale = bounce[0] * 0.2F + 1.0F;
			canvas.drawImageScaled(leftButton, 10, 275, leftScale, leftScale);
			SpriteImage rightButton = imageBank.loadImage(143);
			float rightScale = bounce[1] * 0.2F + 1.0F;
			canvas.drawImageScaled(rightButton, 360, 275, rightScale, rightScale);
		}
		if (selectStep == 99) {
			int columns = canvas.measureText("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!")
					/ 24 + 2;
			drawNinePatch(480 - columns * 24 >> 1, 112, columns, 4, 0);
			canvas.drawTextStroked("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!",
					480
					- canvas.measureText("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!")
					>> 1, 320 - GlCanvas.fontSize >> 1, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(250, 0, 0));
		}
	}

	/**
	 * 更新遊戲結束畫面
	 */
	void updateGameOver() {
		if (GameRenderer.subPhase != 0) {
			if (GameRenderer.subPhase != 1) {
				// Input is only accepted in phase 2, after the box has finished growing and
				// consumeDelay() is false.
				if (GameRenderer.subPhase == 2 && !consumeDelay() && inputState.isJustPressed(10)) {
					switchTitleOverlay(menuBackId, true);
					stage = 5;
				}
			} else if ((panelSize += 2) >= 10) {
				panelSize = 10;
				GameRenderer.subPhase = 2;
				timer = 30;
			}
		} else {
			GameRenderer.subPhase = 1;
		}
	}

	/**
	 * 繪製遊戲結束畫面
	 */
	void drawGameOver() {
		messagePanel.drawFrame((GlCanvas.logicalWidth - panelSize * 24) / 2, (GlCanvas.logicalHeight - 120) / 2, panelSize, 5);
		if (panelSize > 6) {
			buffer.delete(0, buffer.length());
			buffer.append("\u73a9\u5bb6\u6158\u6557");
			canvas.drawTextStroked(buffer.toString(),
					GlCanvas.logicalWidth + 4 - canvas.measureText(buffer.toString()) >> 1,
					GlCanvas.logicalHeight - GlCanvas.fontSize * 2 >> 1, GlCanvas.packColor(250, 250, 250),
					GlCanvas.packColor(20, 0, 200));
			buffer.delete(0, buffer.length());
			buffer.append("\u9ede\u64ca\u756b\u9762\u5f8c\u56de\u6a19\u984c");
			String hint = buffer.toString();
			int hintX = GlCanvas.logicalWidth + 4 - canvas.measureText(buffer.toString()) >> 1;
			canvas.drawTextStroked(hint, hintX, (GlCanvas.logicalHeight - GlCanvas.fontSize * 2 >> 1) + GlCanvas.fontSize,
					GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(20, 0, 200));
		}
	}

	/**
	 * 從牌組取出符合點數/花色的牌，取出的位置標記為 99；找不到時回傳 -1
	 */
	int takeCard(int[] cards, int rank, int suit) {
		int index = 0;
		if (suit < 0 && rank < 0) {
			for (; index < CardSprite.deckSize && cards[index] == 99; index++) {}
		} else {
			int divisor = 13;
			if (suit < 0) {
				suit = rank;
			} else if (rank >= 0) {
				suit = suit * 13 + rank;
				divisor = 52;
			}
			// The rank test uses %, the suit test uses /, so cards are encoded as suit * 13 +
			// rank.
			for (; index < CardSprite.deckSize && (rank >= 0 ? cards[index] == 99 || cards[index] % divisor != suit
					: cards[index] == 99 || cards[index] / divisor != suit); index++) {}
		}
		int card;
		// Not-found is detected by index reaching 52, so this relies on CardSprite.deckSize being
		// 52; with another count a miss would read past the taken cards instead of returning -1.
		if (index == 52) {
			card = -1;
		} else {
			card = cards[index];
			// 99 marks a used slot, so the same card is never handed out twice.
			cards[index] = 99;
		}
		return card;
	}

	/**
	 * 建立回合結果的橫幅精靈
	 */
	void setupRoundBanner() {
		// Tiles 16-pixel strips across the full screen width. The loop leaves "width" set to the
		// screen width for the next placement.
		int x = 0;
		int width;
		while (true) {
			width = GlCanvas.logicalWidth;
			if (x >= width) {
				break;
			}
			queueSprite(1, 55, 12, x, (GlCanvas.logicalHeight - 174) / 2, (byte) 10);
			sprites[spriteCount - 1].drawOrder = 30;
			x += 16;
		}
		int bannerY = (GlCanvas.logicalHeight - 174) / 2 + 60 + 72;
		queueSprite(1, 57, 12, width - 152, bannerY, (byte) 9);
		sprites[spriteCount - 1].drawOrder = 26;
		queueSprite(1, 58, 12, 108, bannerY, (byte) 9);
		sprites[spriteCount - 1].drawOrder = 26;
		queueSprite(1, 61, 12, (GlCanvas.logicalWidth - 124) / 2, (GlCanvas.logicalHeight - 64) / 2, (byte) 5);
		sprites[spriteCount - 1].drawOrder = 32;
		// Bit 0x100 and frame 6 set the centre sprite's starting look. timer holds the banner
		// for 48 frames.
		sprites[spriteCount - 1].delayTicks = 6;
		sprites[spriteCount - 1].behaviorFlags |= 0x100;
		timer = 48;
		soundBank.playOnce(7);
	}

	/**
	 * 比較指定列的牌型，勝方得分、敗方扣分
	 */
	int compareHands(int first, int from, int to, int row, int[] scores, int[] pair, int[] gain) {
		int[][] combos = new int[9][20];
		int[] comboFound = new int[9];
		int[] ranks = new int[13];
		int result = 0;
		gain[0] = 0;
		for (; from < to; from++) {
			int[] firstRow = CardSprite.layouts[first][row];
			int[] otherRow = CardSprite.layouts[from][row];
			result = compareCardSets(firstRow, otherRow, GameRenderer.cardCounts[row]);
			if (result > 0) {
				int loser;
				int winner;
				if (result == 2) {
					loser = first;
					winner = from;
				} else {
					winner = first;
					loser = from;
				}
				// Only the winner's row is evaluated, and its combos decide the bonus that both
				// sides move by.
				solver.evaluateHand(CardSprite.layouts[winner][row], GameRenderer.cardCounts[row], GameRenderer.cardCounts[row], combos, comboFound,
						combos[0].length, ranks, 0);
				pair[0] = scores[winner];
				pair[1] = scores[loser];
				int points = 0;
				// Side 0 is the winner and side 1 the loser, so the winner gains and the loser
				// loses the same amount. For example, with combo index 6 found the bonus is 4, so
				// the winner gets +5 and the loser -5.
				for (int side = 0; side < 2; side++) {
					int bonus;
					// The +3 and +1 bonuses each apply under only one Config.currentRow. The
					// bonuses for combo indexes 6 and 7 apply in every mode.
					if (Config.currentRow == 0 && comboFound[GameRenderer.comboRowByRank[2]] > 0) {
						bonus = 3;
					} else {
						bonus = 0;
					}
					if (Config.currentRow == 1 && comboFound[GameRenderer.comboRowByRank[5]] > 0) {
						bonus++;
					}
					if (comboFound[GameRenderer.comboRowByRank[6]] > 0) {
						bonus += 4;
					}
					if (comboFound[GameRenderer.comboRowByRank[7]] > 0) {
						bonus += 5;
					}
					points = bonus + 1;
					if (side != 0) {
						points = -points;
					}
					pair[side] += points;
				}
				// After the loop "points" holds the loser's negative value, so gain[0] ends up as
				// the negative amount.
				gain[0] = points;
				scores[winner] = pair[0];
				scores[loser] = pair[1];
			}
		}
		return result;
	}

	/**
	 * 更新訊息視窗，關閉後回傳 true
	 */
	boolean updateMessage() {
		// Phase flow: 0 initialises to 10 (scroll), 10 closes straight to 80, 40 closes to 45,
		// 45/80 scale up to 1.5 and then 100. Only phase 100 returns true.
		if (messageStep != 0) {
			if (messageStep != 10) {
				if (messageStep != 40) {
					if (messageStep != 45 && messageStep != 80) {
						if (messageStep == 100) {
							return true;
						}
					} else if ((scale += 0.3F) >= 1.5F) {
						messageStep = 100;
					}
				} else if (inputState.isJustPressed(10)) {
					messageStep = 45;
					scale = 1.2F;
					soundBank.playOnce(16);
				}
			} else if (inputState.isJustPressed(10)) {
				soundBank.playOnce(15);
				messageStep = 80;
				scale = 1.2F;
			} else {
				// Holding a key repeats the scroll, clamped to 0..helpLineCount.
				if (inputState.isRepeat(8, 3)) {
					if (helpScrollLine > 0) {
						helpScrollLine--;
					}
				}
				if (inputState.isRepeat(9, 3)) {
					if (helpScrollLine < helpLineCount) {
						helpScrollLine++;
					}
				}
			}
		} else {
			messageStep = 10;
			touchReleased = 0;
			dragX = 0;
			lastTouchX = 0;
			helpScrollLine = 0;
		}
		return false;
	}

	/**
	 * 計算手牌的牌型資訊
	 */
	void evaluateHand(int options) {
		int[] emptyCounts = new int[3];
		for (int row = 0; row < 3; row++) {
			int empty = 0;
			for (int i = 0; i < cardCounts[row]; i++) {
				if (CardSprite.layouts[0][row][i] == 99) {
					empty++;
				}
			}
			emptyCounts[row] = empty;
		}
		// After the ascending sort, emptyCounts[2] is the largest count of empty (99) slots in any
		// row. That count is passed as the evaluation size limit.
		CardHelper.quickSortPaired(emptyCounts, new int[3], 0, 2);
		solver.handBits = solver.evaluateHand(handCards[0], emptyCounts[2], handCounts[0], comboSets, comboCounts, comboSets[0].length, rankCounts, 0);
		// Option bit 1 clears flag 0x800, but the hint setting below overrides it either way.
		if ((options & 1) != 0) {
			solver.handBits &= ~0x800;
		}
		solver.iconX = GlCanvas.logicalWidth + 20;
		solver.iconY = GlCanvas.logicalHeight - 20;
		dialogChoice.limit = 0;
		phase = 1;
		if (Config.hoverIndex == 0) {
			solver.handBits |= 0x800;
		} else {
			solver.handBits &= ~0x800;
		}
		solver.computeRank();
	}

	/**
	 * 繪製訊息視窗
	 */
	void drawMessage() {
		// Once the window is closed (phase 100), nothing is drawn.
		if (messageStep == 100) {
			return;
		}
		SpriteImage body = imageBank.loadImage(141);
		SpriteImage header = imageBank.loadImage(142);
		int headerX = GlCanvas.logicalWidth - 100;
		int headerY = GlCanvas.logicalHeight - 50 - 25;
		canvas.drawImageScaled(header, headerX, headerY, scale, scale);
		int bodyX = GlCanvas.logicalWidth - 100;
		int bodyY = GlCanvas.logicalHeight - 50;
		canvas.drawImageScaled(body, bodyX, bodyY, scale, scale);
		int margin = (GlCanvas.logicalWidth - (GlCanvas.logicalWidth - 100)) / 2;
		SpriteImage arrows = imageBank.loadImage(53);
		canvas.drawImageClipped(arrows, 0, 30, 32, 10, 40);
		canvas.drawImageClipped(arrows, 1, 30, 30, 10, logicalScreenHeight - 32 - 11);
		canvas.drawTextLine(CardTables.helpText, GlCanvas.fontSize + 10, 300, helpScrollLine, 20, margin + 20, 50,
				GlCanvas.packColor(255, 255, 255));
	}

	/**
	 * 重設分數
	 */
	void resetScorePanel() {
		// Sets scoreTableLayout to 3, 0, 1 and clears the four score rows' offsets in buttonTimers.
		scoreTableLayout[0] = 3;
		scoreTableLayout[1] = 0;
		for (int i = 0; i < 4; i++) {
			buttonTimers[i] = 0;
		}
		scoreTableLayout[2] = 1;
	}

	/**
	 * 建立結束時的橫幅精靈
	 */
	void setupEndBanner() {
		soundBank.playOnce(23);
		for (int x = 0; x < GlCanvas.logicalWidth; x += 16) {
			queueSprite(1, 55, 12, x, (GlCanvas.logicalHeight - 174) / 2, (byte) 10);
			sprites[spriteCount - 1].drawOrder = 30;
		}
		int bannerY = (GlCanvas.logicalHeight - 174) / 2 + 60 + 76;
		queueSprite(1, 59, 12, 110, bannerY, (byte) 9);
		sprites[spriteCount - 1].drawOrder = 26;
		queueSprite(1, 60, 12, 266, bannerY, (byte) 9);
		sprites[spriteCount - 1].drawOrder = 26;
		timer = 48;
	}

    // 손패를 나누는 배치 후보 하나
    class AnimationData {
        int count; // 조합에 쓰이지 않고 남은 카드 수
        int[] tiles = new int[13]; // 남은 카드
        int groupCount; // 조합 개수
        int[] bets = new int[3];
        int[] rotations = new int[3];
        int[][] grid = new int[3][5]; // 조합별 카드
        int[] delays = new int[3]; // 조합별 카드 수
    }

    void initFirstRun() {
        if (logoStep == 3) {
            System.out.println("first init");
            releaseImages();
            stakeSettings = new Scores();
            effectPlayer = null;
            logoDone = true;
        }
    }

    public boolean isLoaded() {
        return logoDone;
    }

    void resetCardSprites() {
        // Resets the 13 sprites at indexes 64 down to 52.
        for (int i = 64; i >= 52; ) {
            tableCards[i--].stateFlags = 8;
        }
        Config.placedCount = 0;
    }

    // 손패를 세 줄로 나누어 배치한다
    void arrangeCpuHand(int player) {
        if (buttonTimers[1] > 0) {
            return;
        }
        int strategy;
        // The chance of strategy 1 is the table value for this player, as a percentage from 0 to
        // 99.
        if (CardTables.strategyChances[opponentIds[player - 1]][1] > nextRandom(1000) % 100) {
            strategy = 1;
        } else {
            strategy = 0;
        }
        int[] depth = new int[1];
        int[] comboTypes = new int[3];
        int[] comboIndexes = new int[3];
        int[][] comboCards = new int[3][5];
        int[] comboSizes = new int[3];
        int[] sortKeys = new int[60];
        int[] sortOrder = new int[60];
        int[] pickBuffer = new int[60];
        int[][] upperCombos = new int[9][40];
        int[] upperCounts = new int[9];
        int[][] lowerCombos = new int[9][40];
        int[] lowerCounts = new int[9];
        int[] handBuffer = new int[13];
        AnimationData[] candidates = new AnimationData[20];
        for (int i = 19; i >= 0; i--) {
            candidates[i] = new AnimationData();
        }
        for (int row = 2; row >= 0; row--) {
            for (int col = cardCounts[row] - 1; col >= 0; col--) {
                CardSprite.layouts[player][row][col] = col + 90;
            }
        }
        CardHelper.sortRange(handCards[player], 0, handCounts[player] - 1);
        int[][] combos = new int[9][200];
        comboSets = combos;
        int result = solver.evaluateHand(handCards[player], 5, handCounts[player], combos, comboCounts, combos[0].length, handBuffer, strategy);
        // The candidate search runs only when neither 0x200 nor 0x400 is set in the evaluator
        // result. Otherwise result stays as returned and is published below.
        if ((result & 0x600) == 0) {
            candidateCount = 0;
            depth[0] = 0;
            int allowSplit = 0;
            for (int type = 7; type >= 0; type--) {
                if (comboCounts[comboRowByRank[type]] > 0) {
                    int match = findBestSet(handCards[player], comboSets, comboCounts[comboRowByRank[type]], type, sortKeys, sortOrder, pickBuffer);
                    depth[0] = 1;
                    searchCombos(handCards[player], type, depth, handCounts[player], comboSets, match, candidates, comboTypes, comboIndexes, comboCards, comboSizes, strategy, allowSplit);
                    if (type == 0 && candidateCount == 0) {
                        // 후보가 없으면 나누기를 허용하고 다시 찾는다
                        allowSplit = 1;
                        // Turns splitting on and restarts the type scan. The loop's decrement runs
                        // before the next test, so the next type checked is 6.
                        type = 7;
                    }
                    // When the low strategy bit is clear, the search ends at the first type that
                    // yields a candidate with more than one combo.
                    if ((strategy & 1) == 0 && depth[0] > 1) {
                        break;
                    }
                }
            }
            // Bit 0 of the strategy picks which end of the sorted candidates is used. The order is
            // ascending by combo count, so a clear bit takes the lowest group count and a set bit
            // takes the highest.
            int pickHighest = strategy & 1;
            int best;
            if (pickHighest == 0) {
                for (int k = candidateCount - 1; k >= 0; k--) {
                    sortKeys[k] = candidates[k].groupCount;
                    sortOrder[k] = k;
                }
                CardHelper.quickSortPaired(sortKeys, sortOrder, 0, candidateCount - 1);
                best = sortOrder[0];
                int tieEnd = 0;
                while (true) {
                    int ties;
                    if (tieEnd < candidateCount) {
                        if (sortKeys[tieEnd] == sortKeys[best]) {
                            tieEnd++;
                            continue;
                        }
                        ties = 1;
                    } else {
                        tieEnd = -1;
                        ties = 0;
                    }
                    if (ties > 1) {
                        for (int k = 0; k < tieEnd; k++) {
                            sortKeys[k] = candidates[sortOrder[k]].delays[0];
                        }
                        int last = tieEnd - 1;
                        CardHelper.quickSortPaired(sortKeys, sortOrder, 0, last);
                        best = sortOrder[last];
                    }
                    break;
                }
            } else {
                for (int k = candidateCount - 1; k >= 0; k--) {
                    sortKeys[k] = candidates[k].groupCount;
                    sortOrder[k] = k;
                }
                CardHelper.quickSortPaired(sortKeys, sortOrder, 0, candidateCount - 1);
                int top = sortOrder[candidateCount - 1];
                int first = 0;
                int ties;
                while (true) {
                    if (first >= candidateCount) {
                        first = -1;
                        ties = 0;
                        break;
                    }
                    if (sortKeys[first] == sortKeys[top]) {
                        ties = 1;
                        break;
                    }
                    first++;
                }
                if (ties > 1) {
                    int k = first;
                    int end;
                    while (true) {
                        end = candidateCount;
                        if (k >= end) {
                            break;
                        }
                        sortKeys[k] = candidates[sortOrder[k]].delays[0];
                        k++;
                    }
                    CardHelper.quickSortPaired(sortKeys, sortOrder, first, end - 1);
                }
                best = sortOrder[first];
            }
            // With the high strategy, a pick with fewer than three groups gets an extra 2-card
            // group. The two cards are taken from a 4- or 5-card group, so each row ends up with a
            // combo.
            if (pickHighest != 0 && candidates[best].groupCount < 3) {
                // 4장, 5장 조합에서 2장을 떼어 빈 줄을 채운다
                for (int group = 2; group > 0; group--) {
                    if (candidates[best].groupCount == group) {
                        int prev = group - 1;
                        // From a 4-card group the first two cards move out and the remaining two
                        // are shifted to the front. From a 5-card group the last two cards move
                        // out.
                        if (candidates[best].delays[prev] == 4 || candidates[best].delays[prev] == 5) {
                            if (candidates[best].delays[prev] == 4) {
                                candidates[best].grid[group][0] = candidates[best].grid[prev][0];
                                candidates[best].grid[group][1] = candidates[best].grid[prev][1];
                                CardHelper.swapRange(candidates[best].grid[prev], candidates[best].grid[prev], 0, 2, 2);
                            }
                            if (candidates[best].delays[prev] == 5) {
                                candidates[best].grid[group][0] = candidates[best].grid[prev][3];
                                candidates[best].grid[group][1] = candidates[best].grid[prev][4];
                            }
                            candidates[best].delays[prev] -= 2;
                            candidates[best].delays[group] = 2;
                            candidates[best].groupCount++;
                            break;
                        }
                        if (candidates[best].delays[prev] <= 3 && (candidates[best].delays[0] == 4 || candidates[best].delays[0] == 5)) {
                            if (candidates[best].delays[0] == 4) {
                                candidates[best].grid[2][0] = candidates[best].grid[0][0];
                                candidates[best].grid[2][1] = candidates[best].grid[0][1];
                                CardHelper.swapRange(candidates[best].grid[0], candidates[best].grid[0], 0, 2, 2);
                            }
                            if (candidates[best].delays[0] == 5) {
                                candidates[best].grid[2][0] = candidates[best].grid[0][3];
                                candidates[best].grid[2][1] = candidates[best].grid[0][4];
                            }
                            candidates[best].delays[0] -= 2;
                            candidates[best].delays[2] = 2;
                            candidates[best].groupCount++;
                            break;
                        }
                    }
                }
            }
            for (int group = candidates[best].groupCount - 1; group >= 0; group--) {
                for (int k = candidates[best].delays[group] - 1; k >= 0; k--) {
                    // Group g fills row 2-g, so the first combo found goes to the bottom row.
                    CardSprite.layouts[player][2 - group][k] = candidates[best].grid[group][k];
                }
            }
            for (int k = candidates[best].count - 1; k >= 0; k--) {
                // A card id of 0 is sorted with key 14, after all ids 1 through 13.
                if (cardRanks[candidates[best].tiles[k]] == 0) {
                    sortKeys[k] = 14;
                } else {
                    sortKeys[k] = cardRanks[candidates[best].tiles[k]];
                }
            }
            CardHelper.quickSortPaired(sortKeys, candidates[best].tiles, 0, candidates[best].count - 1);
            int emptyGroup = 0;
            while (true) {
                if (emptyGroup >= 3) {
                    emptyGroup = 0;
                    break;
                }
                if (candidates[best].delays[emptyGroup] == 0) {
                    break;
                }
                emptyGroup++;
            }
            // 남은 카드로 각 줄의 빈자리를 채운다
            int next = candidates[best].count - 1;
            // Filling starts at the first group with no cards, or at group 0 if none is empty. It
            // then wraps through all three with k % 3.
            for (int k = emptyGroup; k < emptyGroup + 3; k++) {
                int group = k % 3;
                int row = 2 - group;
                for (int col = candidates[best].delays[group]; col < cardCounts[row]; col++) {
                    // Leftover cards are handed out from the end of the sorted list, highest key
                    // first. Each used slot is set to -1.
                    CardSprite.layouts[player][row][col] = candidates[best].tiles[next];
                    candidates[best].tiles[next] = -1;
                    next--;
                }
            }
            // 아래 줄이 위 줄보다 강하면 두 줄을 맞바꾼다
            for (int upper = 0; upper < 3; upper++) {
                for (int lower = upper + 1; lower < 3; lower++) {
                    solver.evaluateHand(CardSprite.layouts[player][upper], cardCounts[upper], cardCounts[upper], upperCombos, upperCounts, 40, rankCounts, 0);
                    solver.evaluateHand(CardSprite.layouts[player][lower], cardCounts[lower], cardCounts[lower], lowerCombos, lowerCounts, 40, rankCounts, 0);
                    // A result of 1 is taken to mean the lower-index row beat the other one. The
                    // swap is then applied, and later pairs are compared with the already-swapped
                    // rows.
                    if (compareHands(upperCombos, lowerCombos, upperCounts, lowerCounts, CardSprite.layouts[player][upper], CardSprite.layouts[player][lower], cardCounts[upper], cardCounts[lower]) == 1) {
                        int[] upperRow = CardSprite.layouts[player][upper];
                        int[] lowerRow = CardSprite.layouts[player][lower];
                        // Only the first cardCounts[upper] slots are exchanged, so both rows
                        // are treated as having the upper row's length.
                        int length = cardCounts[upper];
                        for (int k = 0; k < length; k++) {
                            // Swaps the two rows in place by addition and subtraction. Java int
                            // arithmetic wraps on overflow, so the swap stays exact for any card
                            // values.
                            upperRow[k] += lowerRow[k];
                            lowerRow[k] = upperRow[k] - lowerRow[k];
                            upperRow[k] -= lowerRow[k];
                        }
                    }
                }
            }
            result = 0;
        }
        // Both timers are cleared on every call. They become set again only when the evaluator
        // result stayed positive, which is what blocks later calls at the top of this method.
        buttonTimers[0] = 0;
        buttonTimers[1] = 0;
        if (result > 0) {
            sweepCount = 0;
            // -1 at the first pair slot marks the pair list as empty until findWinner fills it.
            sweepPairs[0][0] = -1;
            specialHandBits = result;
            buttonTimers[0] = player;
            buttonTimers[1] = 1;
        }
    }

    // 남은 패로 가능한 조합을 재귀로 찾아 후보에 담는다
    void searchCombos(int[] hand, int type, int[] depth, int handSize, int[][] combos, int match, AnimationData[] candidates,
            int[] comboTypes, int[] comboIndexes, int[][] comboCards, int[] comboSizes, int strategy, int allowSplit) {
        int[][] nextCombos = new int[9][120];
        int[] nextCounts = new int[9];
        int[] rest = new int[13];
        int[] restBuffer = new int[13];
        for (int k = 0; k < 13; k++) {
            rest[k] = hand[k];
        }
        comboTypes[depth[0] - 1] = type;
        comboIndexes[depth[0] - 1] = match;
        int size = colStride[type];
        comboSizes[depth[0] - 1] = size;
        int offset = size * match;
        int pairIndex = comboRowByRank[type];
        for (int k = 0; k < size; k++) {
            int card = combos[pairIndex][offset + k];
            comboCards[depth[0] - 1][k] = rest[card];
            // A used card is replaced by 99 so the sort below pushes it past every real card. The
            // first restSize slots then hold only unused cards.
            rest[card] = 99;
        }
        int restSize = handSize - size;
        // The throwaway index array lets the paired sort reorder rest by value alone.
        CardHelper.quickSortPaired(rest, new int[13], 0, 12);
        // The first combo looked for needs at least 5 cards. Deeper levels accept combos of 3 or
        // more.
        int minSize = depth[0] <= 1 ? 5 : 3;
        int result = solver.evaluateHand(rest, minSize, restSize, nextCombos, nextCounts, 60, restBuffer, strategy);
        if (result == 1) {
            // The cap of 20 matches the size of the candidates array. Further results are dropped
            // rather than overflowing it.
            if (candidateCount < 20) {
                for (int k = 0; k < restSize; k++) {
                    candidates[candidateCount].tiles[k] = rest[k];
                }
                candidates[candidateCount].count = restSize;
                System.arraycopy(comboTypes, 0, candidates[candidateCount].bets, 0, depth[0]);
                System.arraycopy(comboIndexes, 0, candidates[candidateCount].rotations, 0, depth[0]);
                System.arraycopy(comboSizes, 0, candidates[candidateCount].delays, 0, depth[0]);
                for (int k = 0; k < depth[0]; k++) {
                    System.arraycopy(comboCards[k], 0, candidates[candidateCount].grid[k], 0, candidates[candidateCount].delays[k]);
                }
                candidates[candidateCount].groupCount = depth[0];
                candidateCount++;
            }
            return;
        }
        // At the third level a result above 1 means the leftover cards did not resolve. Such a
        // split is kept only once the caller has turned on allowSplit.
        if (result > 1 && depth[0] == 3) {
            if (allowSplit == 1 && candidateCount < 20) {
                for (int k = 0; k < restSize; k++) {
                    candidates[candidateCount].tiles[k] = rest[k];
                }
                candidates[candidateCount].count = restSize;
                System.arraycopy(comboTypes, 0, candidates[candidateCount].bets, 0, depth[0]);
                System.arraycopy(comboIndexes, 0, candidates[candidateCount].rotations, 0, depth[0]);
                System.arraycopy(comboSizes, 0, candidates[candidateCount].delays, 0, depth[0]);
                for (int k = 0; k < depth[0]; k++) {
                    System.arraycopy(comboCards[k], 0, candidates[candidateCount].grid[k], 0, candidates[candidateCount].delays[k]);
                }
                candidates[candidateCount].groupCount = depth[0];
                candidateCount++;
            }
            return;
        }
        // Skips downward past types that have no combos among the remaining cards, stopping at
        // type 0.
        for (; type > 0 && nextCounts[comboRowByRank[type]] <= 0; type--) {}
        int[] sortKeys = new int[60];
        int[] sortOrder = new int[60];
        int[] pickBuffer = new int[60];
        for (; type >= 0; type--) {
            if (nextCounts[comboRowByRank[type]] > 0) {
                int nextMatch = findBestSet(hand, nextCombos, nextCounts[comboRowByRank[type]], type, sortKeys, sortOrder, pickBuffer);
                // Recursion stops at three combos, one per row. depth is restored after each call
                // so sibling branches see the same level.
                if (depth[0] < 3) {
                    depth[0]++;
                    searchCombos(rest, type, depth, restSize, nextCombos, nextMatch, candidates, comboTypes, comboIndexes, comboCards, comboSizes, strategy, allowSplit);
                    depth[0]--;
                }
            }
        }
    }

    void selectRow(int level) {
        int[] depthTable = {3, 5, 5};
        int[] offsetTable = {21, 156, 336};
        this.targetRow = level;
        // depthTable gives 3 entries for level 0 and 5 for levels 1 and 2. The level must be 0 to
        // 2.
        for (int index = 0; index < depthTable[level]; index++) {
            rowFlashSprites[index] = new ScriptState();
            rowFlashSprites[index].pos = 1;
            rowFlashSprites[index].base = 63;
            // Each entry sits 16 apart from a level-specific base. For example, level 1, index 2
            // gives 156 + 32 = 188.
            rowFlashSprites[index].posX = index * 16 + offsetTable[level];
            if (level == 1) {
                rowFlashSprites[index].posY = 163;
            } else {
                rowFlashSprites[index].posY = 173;
            }
            rowFlashRow = level;
            rowFlashTimer = 10;
            rowFlashVisible = true;
        }
        if (selectedCardCount == 0) {
            if (Config.countCards(level) > 0) {
                subPhase = 0;
                phase = 16;
                solver.setCounts[0] = 1;
                solver.handBits = 1;
                dialogChoice.answerIndex = 1;
                dialogChoice.index = 1;
                solver.iconX = GlCanvas.logicalWidth;
            }
        } else if (selectedCardCount >= 1 && depthTable[level] - Config.countCards(level) >= selectedCardCount) {
            subPhase = 0;
            phase = 14;
        }
    }

    // 세 줄 모두 이긴 쌍을 모으고, 세 번 이상 이긴 플레이어를 돌려준다
    int findWinner() {
        int[] wins = new int[4];
        // Clears every pair row, including the slot that will hold the winner sentinel.
        for (int k = 0; k < sweepPairs.length; k++) {
            sweepPairs[k][0] = 0;
            sweepPairs[k][1] = 0;
        }
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 4; second++) {
                int firstScore = 0;
                int secondScore = 0;
                for (int row = 0; row < 3; row++) {
                    // Players 0 to 3 are compared row by row. A result of 1 is a win for first, 2
                    // is a win for second, and anything else is a tie.
                    int cmp = compareCardSets(CardSprite.layouts[first][row], CardSprite.layouts[second][row], cardCounts[row]);
                    if (cmp == 1) {
                        firstScore++;
                        secondScore--;
                    } else if (cmp == 2) {
                        firstScore--;
                        secondScore++;
                    }
                }
                // The two scores always mirror each other, so an absolute value of 3 means one
                // player won all three rows against the other.
                if (Math.abs(firstScore) == 3 || Math.abs(secondScore) == 3) {
                    if (firstScore > secondScore) {
                        // sweepCount is not reset here. Entries add to whatever count the caller
                        // left, so the caller must zero it first.
                        sweepPairs[sweepCount][0] = first;
                        sweepPairs[sweepCount][1] = second;
                    } else {
                        sweepPairs[sweepCount][0] = second;
                        sweepPairs[sweepCount][1] = first;
                    }
                    sweepCount++;
                }
            }
        }
        for (int k = 0; k < sweepCount; k++) {
            wins[sweepPairs[k][0]]++;
        }
        int winner = -1;
        for (int p = 0; p < 4; p++) {
            // Three sweeps means beating each of the other three players, so at most one player
            // can qualify.
            if (wins[p] >= 3) {
                winner = p;
            }
        }
        // The winner, or -1, is stored in the slot after the last pair. sweepPairs needs at least
        // sweepCount + 1 rows; with 6 possible pairs that is 7.
        sweepPairs[sweepCount][0] = winner;
        return winner;
    }

    void updateTitleOverlay() {
        switch (titleState) {
            case 0:
                resetState();
                idleSeatRange.initRange(0, 2);
                dealer.initRange(0, 3);
                for (int k = 0; k < 13; k++) {
                    characterRecords[k][0] = 0;
                    characterRecords[k][1] = 0;
                }
                for (int k = 0; k < 4; k++) {
                    buttonTimers[k] = 0;
                    scoreTableLayout[k] = 0;
                }
                buttonTimers[2] = 24;
                selectedIndex = 0;
                menuItemCount = 9;
                subPhase = 1;
                opponentCursor = 0;
                // The first button starts 140 units beyond the right edge of the logical screen.
                buttonTimers[0] = GlCanvas.logicalWidth + 140;
                scoreTableLayout[0] = GlCanvas.logicalHeight - 86 - 20;
                scoreTableLayout[1] = -98;
                resultBuffer[0] = 8;
                resultBuffer[1] = 0;
                resultBuffer[2] = 1;
                creditsScrollY = 0;
                lobbyButton = 0;
                roundIndex = 0;
                storyStage = 0;
                messagePanel.clear();
                bottomMenu.clear();
                // Runs a collection before the board is built, after the layers have been reset.
                System.gc();
                initBoard();
                // State 0 is a one-shot setup that always moves on to state 20.
                titleState = 20;
                break;
            case 85:
                if (logoDone) {
                    switchTitleOverlay(menuCloseId, false);
                }
                break;
            case 99:
                switchTitleOverlay(menuBackId, true);
                stage = 5;
                break;
            case 50:
                if (!consumeDelay()) {
                    titleState = 51;
                }
                break;
            case 51:
                if (inputState.isJustPressed(10)) {
                    gameMode = 1;
                    switchTitleOverlay(menuBackId, true);
                    stage = 5;
                }
                break;
            case 60:
                if (inputState.isJustPressed(8) || inputState.isJustPressed(10)) {
                    soundBank.playOnce(16);
                    linkChoice = 1;
                    if (inputState.isJustPressed(10)) {
                        linkChoice = 0;
                    }
                    titleState = 61;
                }
                break;
            case 61:
                // Acts only on every fourth frame, after blinkCounter passes 3.
                if (++blinkCounter > 3) {
                    blinkCounter = 0;
                    if (linkChoice == 0) {
                        // linkChoice 0 opens the link, releases audio, and returns to waiting in
                        // state 60 with linkChoice set to -1. Any other value leaves for the game
                        // scene.
                        linkOpener.open(connectTarget);
                        releaseImages();
                        titleState = 60;
                        linkChoice = -1;
                    } else {
                        switchTitleOverlay(menuBackId, true);
                        stage = 5;
                    }
                }
                break;
            case 95:
                if (!consumeDelay()) {
                    initVolume();
                    titleState = 96;
                }
                break;
            case 96:
                // Once loading finishes, a resumable game goes straight to the game scene.
                // Otherwise the board is reset in state 20. gameMode is cleared either way.
                if (updateSettings()) {
                    if (atTitle) {
                        switchTitleOverlay(menuBackId, true);
                        stage = 5;
                    } else {
                        titleState = 20;
                        setupHud();
                        hudActive = true;
                    }
                    gameMode = 0;
                }
                break;
            case 9999:
                // Shutdown takes two frames. 9999 only advances to 10000, which then clears both
                // running flags.
                titleState = 10000;
                break;
            case 10000:
                gameRunning = false;
                titleOverlayOpen = false;
                break;
            case 80:
                // States 80 and 81 each wait one frame before 82 switches to the title scene.
                titleState = 81;
                break;
            case 81:
                titleState = 82;
                break;
            case 82:
                switchTitleOverlay(menuCloseId, false);
                selectedIndex = 0;
                stage = 11;
                subScreen = 0;
                subPhase = 0;
                creditsScrollY = 0;
                introStep = 0;
                canvas.countLines(CardTables.introText, GlCanvas.logicalWidth - 20);
                actors[0].flags = 64;
                applyTitleLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Compares two evaluated hands. handA/handB give the card slots of each combo, countsA/countsB
     * give how many of each combo a hand holds, and suitsA/suitsB are the raw cards. Returns 1 if
     * A wins, 2 if B wins, and 0 for a draw.
     */
    int compareHands(int[][] handA, int[][] handB, int[] countsA, int[] countsB,
                             int[] suitsA, int[] suitsB, int curA, int curB) {

        int[] highCombos = new int[2];

        // flag five-card hands that hold any of the combos listed in comboRowByRank[3..7]
        for (int rank = 3; rank < 8; rank++) {
            int ci = comboRowByRank[rank];
            if (curA == 5 && countsA[ci] > 0) highCombos[0] = 1;
            if (curB == 5 && countsB[ci] > 0) highCombos[1] = 1;
        }

        // start index for pair-by-pair comparison
        int start = 0;

        if (curA == 3 && curB == 3) {
            for (int l = 2; l >= 0; l--) {
                int ci = comboRowByRank[l];
                int sA = countsA[ci], sB = countsB[ci];
                if (sA + sB > 0) {
                    if (sA > sB) return 1;
                    if (sA < sB) return 2;
                    break;
                }
            }
            // Three-card hands skip the high combos, so the later loop only looks at
            // comboRowByRank[2..0].
            start = 2;
        } else if ((curA == 3 || curA == 2) && (curB == 5 || curB == 4 || curB == 2)) {
            // A five-, four- or two-card hand B holding any high combo beats a two- or three-card
            // hand A outright.
            if (highCombos[1] > 0) return 2;
            if (highCombos[1] == 0) {
                for (int l = 2; l >= 0; l--) {
                    int ci = comboRowByRank[l];
                    int sA = countsA[ci], sB = countsB[ci];
                    if (sA + sB > 0) {
                        if (sA > sB) return 1;
                        if (sA < sB) return 2;
                        break;
                    }
                }
            }
            start = 2;
        } else if (curA == 5 && curB <= 5) {
            // Only one side holding a high combo decides the result; if both hold one, the
            // pair-by-pair loop decides.
            if (highCombos[0] + highCombos[1] > 0) {
                if (highCombos[0] > highCombos[1]) return 1;
                if (highCombos[0] < highCombos[1]) return 2;
            } else if (highCombos[0] + highCombos[1] == 0) {
                // compare highest-to-lowest
                for (int l = 2; l >= 0; l--) {
                    int ci = comboRowByRank[l];
                    int sA = countsA[ci], sB = countsB[ci];
                    if (sA + sB > 0) {
                        if (sA > sB) return 1;
                        if (sA < sB) return 2;
                    }
                }
            }
            // Five-card hands compare every combo from comboRowByRank[7] down when the high-combo
            // check does not decide.
            start = 7;
        }

        // pair-by-pair comparison from index start down to 0
        int result = 0;
        for (int l = start; l >= 0; l--) {
            int ci = comboRowByRank[l];
            int sA = countsA[ci], sB = countsB[ci];
            if (sA + sB > 0) {
                // Inside this loop -1 means B wins and -2 means A wins; the mapping at the end
                // turns these into 2 and 1.
                if (sA < sB) { result = -1; break; }
                if (sA > sB) { result = -2; break; }
                // equal counts: the combo's cards decide, -3 when they do not
                result = -3;
                switch (l) {
                    case 0: case 2: case 5: case 6: {
                        int rankA = cardRanks[suitsA[handA[ci][0]]];
                        int rankB = cardRanks[suitsB[handB[ci][0]]];
                        // A zero card value ranks above every positive value, so it is tested
                        // before the numeric comparison.
                        if (rankB > 0 && rankA == 0) { result = -2; break; }
                        if (rankB == 0 && rankA > 0 || rankB > rankA) { result = -1; break; }
                        if (rankB < rankA) { result = -2; break; }
                        break;
                    }
                    case 1: {
                        // a zero value ranks as the high card of the two, else the larger one does
                        int lowB = cardRanks[suitsB[handB[ci][1]]];
                        int highB = cardRanks[suitsB[handB[ci][3]]];
                        // B's first card is a zero value: the two swap, so the zero ends up in
                        // highB, mirroring hand A below.
                        if (lowB == 0) {
                            int swap = highB;
                            highB = lowB;
                            lowB = swap;
                        } else if (highB != 0) {
                            if (lowB > 0 && highB > 0) {
                                int larger = Math.max(lowB, highB);
                                lowB = Math.min(lowB, highB);
                                highB = larger;
                            } else {
                                lowB = 0;
                                highB = 0;
                            }
                        }

                        int firstA = cardRanks[suitsA[handA[ci][1]]];
                        int highA = cardRanks[suitsA[handA[ci][3]]];
                        int lowA;
                        if (firstA == 0) {
                            // Hand A's combo card is a zero value: the zero value moves to the
                            // high slot and the second card becomes the low one.
                            lowA = highA;
                            highA = firstA;
                        } else if (highA == 0) {
                            lowA = firstA;
                        } else if (firstA > 0 && highA > 0) {
                            int larger = Math.max(firstA, highA);
                            lowA = Math.min(firstA, highA);
                            highA = larger;
                        } else {
                            highA = 0;
                            lowA = 0;
                        }

                        if (highB == highA && lowB == lowA) break;
                        // A zero high card beats any positive one, so the zero check comes before
                        // the plain size comparison.
                        if (highB == 0 && highA > 0) { result = -1; break; }
                        if (highB > 0 && highA == 0) { result = -2; break; }
                        if (highB > highA) { result = -1; break; }
                        if (highB < highA) { result = -2; break; }
                        if (lowB > lowA) { result = -1; break; }
                        if (lowB < lowA) { result = -2; break; }
                        break;
                    }
                    case 3: case 7: {
                        int rankA = cardRanks[suitsA[handA[ci][0]]];
                        int rankB = cardRanks[suitsB[handB[ci][0]]];
                        if (rankA < rankB) { result = -1; break; }
                        if (rankA > rankB) { result = -2; break; }
                        break;
                    }
                    case 4: {
                        int lastZeroB = -1;
                        // Records the position of the last zero-valued card in each hand, or -1
                        // when a hand has none.
                        for (int pos = 0; pos < curB; pos++) if (cardRanks[suitsB[pos]] == 0) lastZeroB = pos;
                        int lastZeroA = -1;
                        for (int pos = 0; pos < curA; pos++) if (cardRanks[suitsA[pos]] == 0) lastZeroA = pos;
                        // The sum is -2 only when neither hand holds a zero value, and then the
                        // positions are not compared.
                        if (lastZeroA + lastZeroB > -2) {
                            // The hand whose last zero card sits later loses, so a later position
                            // in B gives B the win (-1).
                            if (lastZeroB > lastZeroA) { result = -1; break; }
                            if (lastZeroB < lastZeroA) { result = -2; break; }
                        }
                        // B wins unless a card from the end decides otherwise, so a full tie in
                        // this loop still gives B the win.
                        result = -1;
                        int posA = curA - 1, posB = curB - 1;
                        // The loop stops at the first card of the shorter hand.
                        while (posA >= 0 && posB >= 0) {
                            int rankA = cardRanks[suitsA[posA]];
                            int rankB = cardRanks[suitsB[posB]];
                            if (rankB > rankA) break;
                            if (rankB < rankA) { result = -2; break; }
                            posA--; posB--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Only the highest combo that either hand holds is compared; lower combos are
                // never looked at.
                break;
            }
        }

        // fallback: compare the position of the last zero card, then the cards from the end
        if (result == 0) {
            int lastZeroB = -1;
            // Fallback when no combo is present in either hand: a later last zero card loses, then
            // the cards are compared from the end.
            for (int pos = 0; pos < curB; pos++) if (cardRanks[suitsB[pos]] == 0) lastZeroB = pos;
            int lastZeroA = -1;
            for (int pos = 0; pos < curA; pos++) if (cardRanks[suitsA[pos]] == 0) lastZeroA = pos;
            if (lastZeroA + lastZeroB > -2) {
                if (lastZeroA < lastZeroB) result = -1;
                else if (lastZeroA > lastZeroB) result = -2;
            }
            if (result == 0) {
                int posB = curB - 1, posA = curA - 1;
                while (posA >= 0 && posB >= 0) {
                    if (cardRanks[suitsB[posB]] > cardRanks[suitsA[posA]]) { result = -1; break; }
                    if (cardRanks[suitsB[posB]] < cardRanks[suitsA[posA]]) { result = -2; break; }
                    posA--; posB--;
                }
            }
        }

        // return: 1 = hand A wins, 2 = hand B wins, 0 = draw
        if (result == -1) return 2;
        if (result == -2) return 1;
        if (result == -3 || result == 0) return 0;
        return 0;
    }

    /**
     * Evaluates both card sets with the same player count. suitsTmp is shared by the two calls and
     * is overwritten by the second one.
     */
    int compareCardSets(int[] a, int[] b, int cardsPerPlayer) {
        // Each hand gets 9 combo slots of up to 30 entries; the evaluator fills these.
        int[][] combosA = new int[9][30];
        int[] comboSizesA = new int[9];

        int[][] combosB = new int[9][30];
        int[] comboSizesB = new int[9];
        int[] suitsTmp = new int[13];

        solver.evaluateHand(a, cardsPerPlayer, cardsPerPlayer, combosA, comboSizesA, 20, suitsTmp, 0);
        solver.evaluateHand(b, cardsPerPlayer, cardsPerPlayer, combosB, comboSizesB, 20, suitsTmp, 0);

        return compareHands(combosA, combosB, comboSizesA, comboSizesB, a, b, cardsPerPlayer, cardsPerPlayer);
    }

    void drawMenu() {
        canvas.setAlpha(200);
        canvas.fillRectColor(0, 0, GlCanvas.surfaceWidth, GlCanvas.surfaceHeight, 0xC8000000);
        canvas.setAlpha(255);

        // The panel only grows while pauseMenuStep is 10 or 20. It grows by 2 rows per frame up to 12,
        // e.g. 0, 2, ... 10, 12, and the icons show once it reaches 12.
        if (pauseMenuStep == 10 || pauseMenuStep == 20) {
            int[] slots = {0, 2, 1, 4};
            if (panelSize + 2 >= 12) {
                panelSize = 12;
                panelOpen = true;
            }
            else if (panelSize + 2 < 12) {
                panelSize += 2;
            }
            int panelGridW = GlCanvas.logicalWidth / 24 + 4;
            // Centres a panel of panelSize rows that are 24 units tall, then lifts it 16 units.
            // The shift binds more loosely than the minus sign, so the whole difference is halved.
            int panelY = (GlCanvas.logicalHeight - panelSize * 24 >> 1) - 16;

            int yBase = panelY + 50;
            drawNinePatch(-24, panelY + 10, panelGridW, panelSize, 0);
            if (panelOpen) {
                for (int index = 0; index < menuItemCount; ++index) {
                    int iconId = index + 168;
                    SpriteImage normalIcon = imageBank.loadImage(iconId);
                    int selectedIconId = index + 178;
                    SpriteImage selectedIcon = imageBank.loadImage(selectedIconId);
                    int slot = slots[index];
                    if (pauseMenuChoice == index) {
                        // The selected icon fades by 80 alpha and grows by 0.2 scale per blink
                        // step. blinkCounter stays within 0..3 while pauseMenuStep is 20, so alpha stays
                        // at or above 15.
                        canvas.setAlpha(255 - blinkCounter * 80);
                        canvas.drawImageScaled(selectedIcon, 20, index * 2 + yBase + 2, 1.2f + blinkCounter * 0.2f, 1.2f + blinkCounter * 0.2f);
                        canvas.setAlpha(255);
                    } else {
                        canvas.drawImage(normalIcon, 20, index * 2 + yBase + 2);
                    }
                    yBase += 60;
                }
            }
        }
    }

    void updatePauseMenu() {
        // pauseMenuStep runs 0 (reset), then 10 (choosing), then 20 (confirm blink).
        if (pauseMenuStep == 0) {
            selectedIndex = 0;
            menuItemCount = 4;
            pauseMenuStep = 10;
            panelSize = 0;
            panelOpen = false;
            pauseMenuChoice = 0;
            blinkCounter = 0;
            this.pauseButtonScale = 0.7f;
            confirmPending = 0;
            blinkCounter = 0;
        } else if (pauseMenuStep == 10) {
            int option = 0;
            int[] buttonGroup = {8, 10, 11, 12};
            // option counts the buttons already checked, so it equals the index of the pressed
            // button in buttonGroup.
            for (int i = 0; i < 4; ++i) {
                int buttonId = buttonGroup[i];
                if (inputState.isJustPressed(buttonId)) {
                    soundBank.playOnce(16);
                    // A second press on the option already highlighted confirms it; the first
                    // press only moves the highlight.
                    if (pauseMenuChoice == option) {
                        pauseMenuStep = 20;
                        return;
                    }
                    pauseMenuChoice = option;
                    return;
                } else {
                    ++option;
                }
            }
        } else if (pauseMenuStep == 20 && ++blinkCounter > 3) {
            blinkCounter = 0;
            switch (pauseMenuChoice) {
                case 0:
                    adManager.checkRectBannerTimeout();
                    selectedIndex = -1;
                    // Restores the phase values saved in savedPhases before the menu opened.
                    subScreen = this.savedPhases[0];
                    subPhase = this.savedPhases[1];
                    phase = this.savedPhases[2];
                    CardHelper.frameTicks = this.savedPhases[3];
                    setupBoardLayout();
                    checkNetwork(1);
                    timer = 3;
                    break;
                case 1:
                    adManager.checkRectBannerTimeout();
                    checkNetwork(1);
                    initVolume();
                    subScreen = 18;
                    timer = 3;
                    break;
                case 2:
                    adManager.checkRectBannerTimeout();
                    checkNetwork(1);
                    hudActive = false;
                    int[] slotIds = new int[9];
                    slotIds[0] = 10;
                    slotIds[1] = 8;
                    slotIds[2] = 9;
                    inputState.setSlotIds(slotIds);
                    int[] buttonLeft = new int[10];
                    int[] buttonTop = new int[10];
                    int[] buttonRight = new int[10];
                    int[] buttonBottom = new int[10];
                    hudActive = false;
                    // Zone 0 is placed off-screen with zero size, so it cannot be hit.
                    buttonLeft[0] = -GlCanvas.surfaceWidth;
                    buttonTop[0] = GlCanvas.surfaceHeight;
                    buttonBottom[0] = 0;
                    buttonRight[0] = 0;
                    buttonLeft[1] = (GlCanvas.offsetX + GlCanvas.logicalWidth) - 50;
                    buttonTop[1] = (GlCanvas.offsetY + GlCanvas.logicalHeight) - 70;
                    buttonRight[1] = 50;
                    buttonBottom[1] = 70;
                    buttonLeft[2] = GlCanvas.offsetX + 25;
                    buttonTop[2] = GlCanvas.offsetY + 60;
                    buttonRight[2] = 30;
                    buttonBottom[2] = 60;
                    buttonLeft[3] = GlCanvas.offsetX + 25;
                    buttonTop[3] = (GlCanvas.offsetY + GlCanvas.logicalHeight) - 60;
                    buttonRight[3] = 30;
                    buttonBottom[3] = 60;
                    canvas.setRegionTable(buttonLeft, buttonTop, buttonRight, buttonBottom, false);
                    // setRegionTable fills GlCanvas.region* from the arrays above, so it must run
                    // before the zones are handed to input.
                    inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
                    this.messageStep = 0;
                    this.scale = 1.0f;
                    this.touchReleased = 0;
                    this.dragX = 0;
                    this.lastTouchX = 0;
                    this.helpLineCount = canvas.countLines(CardTables.helpText, GlCanvas.logicalWidth - 20);
                    this.helpScrollLine = 0;
                    atTitle = false;
                    stage = 11;
                    subScreen = 15;
                    timer = 3;
                    break;
                case 3:
                    adManager.checkRectBannerTimeout();
                    switchTitleOverlay(menuBackId, true);
                    stage = 5;
                    timer = 3;
                    break;
                default:
                    timer = 3;
                    break;
            }
        }
    }

    void drawTitleOverlay() {
        if (this.titleState == 9999) {
            if (atTitle) {
                return;
            }
        } else if (this.titleState == 96) {
            drawSettings();
            return;
        } else if (this.titleState == 90) {
            int x = (GlCanvas.logicalWidth - 144) / 2;
            int y = (GlCanvas.logicalHeight - 108) / 2;
            GameState.drawFrame(x, y, 8, 6, 0, 16);
            var menuBackgroundImage = imageBank.loadImage(153);
            canvas.drawImage(menuBackgroundImage, x + 20, y + 11);
            x += 19;
            y += 20;
            if (this.yesNoChoice == 0) {
                imageBank.drawSprite(2, 23, x + 18, y + 43, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 23, x + 18, y + 43, 0, 4, 0);
            }

            if (this.yesNoChoice == 1) {
                imageBank.drawSprite(2, 24, x + 64, y + 43, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 24, x + 64, y + 43, 0, 4, 0);
            }
            return;
        } else if (this.titleState == 65) {
            int w = (GlCanvas.logicalWidth - 1) / 18;
            int x = (GlCanvas.logicalWidth - w * 18) / 2;
            int h = 6;
            int y = (GlCanvas.logicalHeight - 108) / 2;
            GameState.drawFrame(x, y, w, h, 0, 16);
            String word = null;
            canvas.drawTextOutlined(word, (GlCanvas.logicalWidth - canvas.measureText(word)) / 2, y + 12, 16777215, 0);
            x = (GlCanvas.logicalWidth - 104) / 2;
            y += 65;
            if (this.yesNoChoice == 0) {
                imageBank.drawSprite(2, 23, x, y, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 23, x, y, 0, 4, 0);
            }

            if (this.yesNoChoice == 1) {
                imageBank.drawSprite(2, 24, x + 74, y, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 24, x + 74, y, 0, 4, 0);
            }
        } else if (this.titleState == 50 || this.titleState == 51) {
            // The frame shrinks by 2 per frame down to 0, and the text is drawn only once both
            // dimensions reach 0.
            this.panelCols -= 2;
            if (this.panelCols <= 0) {
                this.panelCols = 0;
            }

            this.bonusLevel -= 2;
            if (this.bonusLevel <= 0) {
                this.bonusLevel = 0;
            }

            // Centres a 456x312 area; this is the same size as the 19x13 frame of 24-unit cells
            // drawn below.
            int left = GlCanvas.logicalWidth - 456 >> 1;
            int top = GlCanvas.logicalHeight - 312 >> 1;
            char[] chars = new char[]{'A', '\u6e2c'};
            int x = left + 8;
            int y = top + 8;
            canvas.drawChar(chars[0], x, y, 0, 0, 0);
            canvas.drawChar(chars[1], x, y, 0, 0, 0);
            GameState.drawFrame(left, top, 19, 13, 0, 18);
            x = left + 24;
            y = top + 24;
            if (this.panelCols == 0 && this.bonusLevel == 0) {
                canvas.drawTextLine(null, GlCanvas.fontSize + 1, 336, this.comboCount, 0, x, y, GlCanvas.packColor(248, 174, 0));
            }
        } else if (this.titleState >= 60 && this.titleState < 70) {
            SpriteImage background = imageBank.loadImage(227);
            canvas.drawImage(background, 0, 0);
            if (this.linkChoice == 1) {
                SpriteImage button = imageBank.loadImage(230);
                canvas.setAlpha(255 - blinkCounter * 80);
                int buttonY = logicalScreenHeight - button.getHeight() - 10;
                canvas.drawImageScaled(button, 355, buttonY, blinkCounter * 0.2F + 1.0F, blinkCounter * 0.2F + 1.0F);
                canvas.setAlpha(255);
            } else {
                SpriteImage button = imageBank.loadImage(230);
                canvas.drawImage(button, 355, logicalScreenHeight - button.getHeight() - 10);
            }
            if (this.linkChoice == 0 && this.titleState == 61) {
                int rows = (GlCanvas.fontSize * 2 + 96) / 24;
                int top = (GlCanvas.logicalHeight - rows * 24) / 2;
                drawNinePatch((GlCanvas.logicalWidth - 288) / 2, top, 12, rows, 0);
                int textX = (GlCanvas.logicalWidth - canvas.measureText("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                int textY = top + 24;
                canvas.drawTextStroked("\u6b63\u5728\u9023\u7dda\u81f3", textX, textY, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(0, 0, 0));
                canvas.drawTextStroked(connectTarget, (GlCanvas.logicalWidth - canvas.measureText(connectTarget)) / 2, textY + GlCanvas.fontSize, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(0, 0, 0));
            }
            return;
        } else if (this.titleState != 70 && (this.titleState < 80 || this.titleState >= 90)
                && this.titleState >= 0 && this.titleState <= 20) {
            if (atTitle) {
                int[] rowOrder = new int[]{0, 1, 4, 3, 2};
                canvas.fillRectClipped(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 0);
                var menuBackgroundImage = imageBank.loadImage(52);
                canvas.drawImage(menuBackgroundImage, 0, 0);
                canvas.fillRectClipped(0, 0, GlCanvas.logicalWidth, GlCanvas.logicalHeight, 0);
                var menuBackgroundImage2 = imageBank.loadImage(52);
                canvas.drawImage(menuBackgroundImage2, 0, 0);

                for (int item = 0; item < 5; ++item) {
                    int itemY = item * 60 + 20;
                    if (this.selectedIndex == item) {
                        var selectedImage = imageBank.loadImage(148);
                        // The selected row is drawn only on even bounce values, which makes it
                        // flicker.
                        if (this.bounce[this.selectedIndex] % 2 == 0) {
                            canvas.drawImageScaled(selectedImage, 0, rowOrder[item] * 33, 130, 33, 10, itemY, 1.2f, 1.2f);
                        }
                    } else {
                        var itemImage = imageBank.loadImage(147);
                        canvas.drawImageAt(itemImage, 0, rowOrder[item] * 33, 130, 33, 10, itemY);
                    }
                }
            } else {
                // The frame grows by 2 per frame up to 13 columns and 12 rows of 18 units.
                // panelOpen is set once both reach their limit.
                if (this.panelCols + 2 >= 13) {
                    this.panelCols = 13;
                } else if (this.panelCols + 2 < 13) {
                    this.panelCols += 2;
                }

                if (this.bonusLevel + 2 >= 12) {
                    this.bonusLevel = 12;
                } else if (this.bonusLevel + 2 < 12) {
                    this.bonusLevel += 2;
                }

                if (this.panelCols >= 13 && this.bonusLevel >= 12) {
                    panelOpen = true;
                }

                var cellSize = 18;
                GameState.drawFrame(GlCanvas.logicalWidth - this.panelCols * cellSize >> 1, GlCanvas.logicalHeight - this.bonusLevel * cellSize >> 1, this.panelCols, this.bonusLevel, 0, 15);
                if (panelOpen && menuItemCount > 0) {
                    throw null;
                }
            }
        }
        // panelOpen is cleared on every path that reaches this point, so it only stays true
        // across frames in the branches that return early.
        panelOpen = false;
    }

    void initCards() {
        int[] xStart = {27, 135, 275};
        int k = 0;

        // Only layer 0 is laid out. k runs across all rows, so buttons must hold at least the sum
        // of cardCounts[0..2] entries.
        for (int layer = 0; layer < 1; ++layer) {
            for (int rowIdx = 0; rowIdx < 3; ++rowIdx) {
                for (int colIdx = 0; colIdx < cardCounts[rowIdx]; ++colIdx) {
                    tableCards[k].stateFlags = 1;
                    tableCards[k].faceIndex = cardRanks[CardSprite.layouts[layer][rowIdx][colIdx]];
                    tableCards[k].suitIndex = cardSuits[CardSprite.layouts[layer][rowIdx][colIdx]];
                    // Each row reserves 5 sort slots, e.g. row 2, column 1 gives key 11.
                    tableCards[k].sortKey = rowIdx * 5 + colIdx;
                    // Cards in a row overlap at a 16-unit step from that row's starting x.
                    tableCards[k].posX = colIdx * 16 + xStart[rowIdx];
                    ++k;
                }
            }
        }
    }

  // 每帧推进游戏状态机
  void updatePlay()
  {
    if (inputState.isJustPressed(12))
    {
      soundBank.playOnce(19);
      pausePressed = true;
    }
    if (pausePressed)
    {
      // The float equality is exact: pauseButtonScale starts from whatever value it holds and grows by
      // 0.1 each frame. The reset fires only if accumulated rounding lands exactly on 1.2F.
      // Otherwise pauseButtonScale keeps rising and the method keeps returning early.
      if ((this.pauseButtonScale += 0.1F) == 1.2F) {
        openPauseMenu();
      }
      return;
    }
    int altColumn = 2;
    int lastGroup = -1;
    int index = 0;
    // The nested if chain handles phases 0, 1, 20 and 21 before the switch. Every other phase goes
    // through the switch below.
    if (phase != 0)
    {
      if (phase != 1)
      {
        if (phase != 20)
        {
          if (phase != 21)
          {
            // rankIndex is scanned downward from 7 in phase 8 to find the highest populated hand
            // category for the label shown by the actor.
            int rankIndex = 7;
            switch (phase)
            {
            case 5: // 玩家抽卡
            {
              // Entered after arranging. With all 13 cards dealt and hoverIndex at 0, the flow
              // moves to the confirm dialog of phase 15. Otherwise it returns to free selection in
              // phase 1.
              if (Config.placedCount == 13 && Config.hoverIndex == 0)
              {
                phase = 15;
                subPhase = 0;
                solver.setCounts[0] = 1;
                solver.handBits = 1;
                solver.computeRank();
                dialogChoice.answerIndex = 1;
                dialogChoice.index = 1;
                // The dialog's horizontal position starts at the full logical width. Phase 15
                // sub-step 0 then moves it to width minus 62.
                solver.iconX = GlCanvas.logicalWidth;
                break;
              }
              selectedCardCount = 0;
              this.targetRow = -1;
              phase = 1;
              subPhase = 0;
              break;
            }
            case 6:
              // Waits until the CardHelper animation has run out. It then redeals 13 cards, sorts
              // the hand and restarts the evaluation in phase 0.
              if (CardHelper.remaining == 0)
              {
                fillHand();
                resetCardSprites();
                handCounts[0] = 13;
                sortGroup(handCards, 0);
                Config.currentRow = 0;
                phase = 0;
                imageBank.clearImages();
              }
              break;
            case 7: // 玩家手中确定打哪几张牌
            {
              // Sub-step 0 slides the helper graphic left by 26 px per frame until it reaches the
              // horizontal centre for a 124 px wide image. Sub-step 1 slides it off the left edge
              // once CardHelper.frameTicks reaches 3. Sub-step 2 sets up the comparison.
              updateSprites();
              if (subPhase != 0)
              {
                if (subPhase != 1)
                {
                  if (subPhase != 2) {
                    break;
                  }
                  arrangeCpuHand(3);
                  resetCardSprites();
                  phase = 8;
                  subPhase = 0;
                  Config.hiddenFlags = 1;
                  initCards();
                  Config.hoverIndex = 1;
                  Config.currentRow = 0;
                  // Clears the per-player hit counters for indices 0 to 3 before the row-by-row
                  // comparison starts.
                  for (int id = 3; id >= 0; id--) {
                    roundPoints[id] = 0;
                  }
                  System.gc();
                  break;
                }
                if (CardHelper.frameTicks == 1) {
                  arrangeCpuHand(2);
                }
                if (CardHelper.frameTicks >= 3)
                {
                  // posX - 26 + 124 > 0 keeps moving the image while any part of its 124 px width
                  // would still be on screen after the step.
                  if (CardHelper.posX - 26 + 124 > 0)
                  {
                    CardHelper.posX -= 26;
                    break;
                  }
                  CardHelper.state = 1;
                  subPhase++;
                }
                break;
              }
              // Centre position for a 124 px image. For example, with a logical width of 480 the
              // image stops at x = 178.
              int center = GlCanvas.logicalWidth - 124 >> 1;
              if (CardHelper.posX - 26 > center)
              {
                CardHelper.posX -= 26;
                break;
              }
              CardHelper.posX = center;
              subPhase++;
              CardHelper.frameTicks = 0;
              break;
            }
            case 8:
            {
              // When buttonTimers[1] is 1, the normal comparison is skipped and the flow jumps to phase
              // 11 with an entry for buttonTimers[0].
              if (buttonTimers[1] == 1)
              {
                phase = 11;
                subPhase = 11;
                Config.hiddenFlags = 1;
                // Records the value in sweepPairs at sweepCount + 1, so sweepPairs needs at least sweepCount + 2
                // rows.
                sweepPairs[sweepCount + 1][0] = buttonTimers[0];
                dealCards(buttonTimers[0]);
                Config.hiddenFlags = 1;
                break;
              }
              comboSets = null;
              comboCounts = null;
              altStateTable = null;
              altCountTable = null;
              rankCounts = null;
              // The work buffers are reallocated every time this phase runs. Their sizes fit at
              // most 9 hand categories with 20 combinations each, and 13 cards in the scratch
              // buffer.
              comboSets = new int[9][20];
              comboCounts = new int[9];
              altStateTable = new int[9][20];
              altCountTable = new int[9];
              rankCounts = new int[13];
              int[] resultPair = new int[2];
              int[] scoreDelta = new int[1];
              // Screen anchors for the three opponents' cards, indexed by hoverIndex - 1. The
              // outer two share a y of height - 160, and the middle one sits 10 px higher at
              // height - 170.
              int[] rowX = { 65, 190, 312 };
              int[] rowY = new int[3];
              int outerY = rowY[0] = GlCanvas.logicalHeight - 160;
              rowY[1] = GlCanvas.logicalHeight - 170;
              rowY[2] = outerY;
              if (subPhase != 0)
              {
                if (subPhase != 1) {
                  break;
                }
                soundBank.playOnce(18);
                updateSprites();
                // Rows after the first are shifted 7 px left so that the wider 5-card rows stay
                // centred around the same anchor.
                int shift = Config.currentRow > 0 ? 7 : 0;
                CardHelper.rankHand(CardSprite.layouts[Config.hoverIndex], Config.currentRow, 0);
                int[] spacing = { 3, 5, 9 };
                int gap = Config.hoverIndex > 0 ? spacing[Config.currentRow] : 0;
                // Sprite slots for player p run from p*13 to p*13+12. rowOffsetTable trims the end
                // of the range to the current row, so only that row's cards get the gap.
                for (int n = Config.hoverIndex * 13; n < (Config.hoverIndex + 1) * 13 - rowOffsetTable[Config.currentRow]; n++) {
                  tableCards[n].posX += gap;
                }
                // 把电脑的牌摆到各自的位置
                int n = 0;
                int row;
                while (true)
                {
                  row = Config.currentRow;
                  if (n >= cardCounts[row]) {
                    break;
                  }
                  // Maps card n of the current row to its sprite slot inside the opponent's
                  // 13-slot block. rowOffsetTable supplies the row's offset from the end of that
                  // block.
                  int slot = (Config.hoverIndex + 1) * 13 + n - rowOffsetTable[row];
                  // Clears bit 2 and sets bit 0x40 on the opponent's card, then copies its id and
                  // face from the layout.
                  tableCards[slot].stateFlags &= ~2;
                  tableCards[slot].stateFlags |= 0x40;
                  tableCards[slot].faceIndex = cardRanks[CardSprite.layouts[Config.hoverIndex][Config.currentRow][n]];
                  tableCards[slot].suitIndex = cardSuits[CardSprite.layouts[Config.hoverIndex][Config.currentRow][n]];
                  int opponent = Config.hoverIndex - 1;
                  tableCards[slot].posX = n * 16 + rowX[opponent] - shift;
                  tableCards[slot].posY = rowY[opponent] - 10;
                  tableCards[slot].sortKey = (Config.hoverIndex + 1) * 13 + n;
                  n++;
                }
                // A return value of 2 from compareHands means player 0 wins this row. The points in
                // scoreDelta[0] move between the two players, so the total across players stays
                // the same.
                if (compareHands(0, Config.hoverIndex, Config.hoverIndex + 1, row, roundPoints, resultPair, scoreDelta) == 2)
                {
                  baseValues[0][Config.currentRow] += scoreDelta[0];
                  baseValues[Config.hoverIndex][Config.currentRow] -= scoreDelta[0];
                }
                else
                {
                  baseValues[0][Config.currentRow] -= scoreDelta[0];
                  baseValues[Config.hoverIndex][Config.currentRow] += scoreDelta[0];
                }
                // 最后一家出完后，电脑之间互相比牌
                if (Config.hoverIndex == 3)
                {
                  int next;
                  for (int first = 1; first < 3; first = next)
                  {
                    int second;
                    next = second = first + 1;
                    int after;
                    for (; second < 4; second = after)
                    {
                      after = second + 1;
                      if (compareHands(first, second, after, Config.currentRow, roundPoints, resultPair, scoreDelta) == 2)
                      {
                        baseValues[first][Config.currentRow] += scoreDelta[0];
                        baseValues[second][Config.currentRow] -= scoreDelta[0];
                      }
                      else
                      {
                        baseValues[first][Config.currentRow] -= scoreDelta[0];
                        baseValues[second][Config.currentRow] += scoreDelta[0];
                      }
                    }
                  }
                }
                int[] cards = CardSprite.layouts[Config.hoverIndex][Config.currentRow];
                // Evaluates the current opponent's row so that the highest matching category can
                // pick the comment line that actor says.
                solver.evaluateHand(cards, cardCounts[Config.currentRow], cardCounts[Config.currentRow], comboSets, comboCounts, 20, rankCounts, 0);
                int found;
                while (true)
                {
                  // found < 0 means no category from index 7 down to 0 has a combination, and the
                  // label uses rank 0. Otherwise rank is the matched index plus 1.
                  if (rankIndex < 0)
                  {
                    found = -1;
                    break;
                  }
                  if (comboCounts[comboRowByRank[rankIndex]] > 0)
                  {
                    found = 0;
                    break;
                  }
                  rankIndex--;
                }
                if (found < 0) {
                  rankIndex = 0;
                } else {
                  rankIndex++;
                }
                CardHelper.frameTicks = 0;
                phase++;
                int actor;
                // The choice between label style 6 and 5 depends on showRowBonus for this opponent.
                // Both calls pick a random line from that rank's string list.
                if (entry.showRowBonus(Config.hoverIndex) > 0)
                {
                  actor = Config.hoverIndex - 1;
                  actors[actor].drawLabel(actor, rankIndex, 6, messagePanel, opponentIds[actor], nextRandom(CardTables.balloonTexts[CardTables.balloonGroups[opponentIds[actor]]][rankIndex].length), animDelay);
                }
                else
                {
                  actor = Config.hoverIndex - 1;
                  actors[actor].drawLabel(actor, rankIndex, 5, messagePanel, opponentIds[actor], nextRandom(CardTables.balloonTexts[CardTables.balloonGroups[opponentIds[actor]]][rankIndex].length), animDelay);
                }
                solver.handBits = 1;
                // On the last row (index 2) the actor is given pose 9.
                if (Config.currentRow == 2)
                {
                  actors[actor].pose = 9;
                  updateSprites();
                }
                break;
              }
              int[] cards = CardSprite.layouts[0][Config.currentRow];
              solver.evaluateHand(cards, cardCounts[Config.currentRow], cardCounts[Config.currentRow], comboSets, comboCounts, 20, rankCounts, 0);
              CardHelper.frameTicks = 0;
              subPhase = 1;
              // Row start offsets in the player's 13 slots: 0, 3 and 8, which matches row sizes 3,
              // 5 and 5.
              int start = (new int[] { 0, 3, 8 })[Config.currentRow];
              for (int n = 0; n < cardCounts[Config.currentRow]; n++)
              {
                int slot = start + n;
                tableCards[slot].stateFlags |= 1;
                tableCards[slot].sortKey = slot + 70;
                // Raises the player's row cards 10 px to show which row is being compared. Phase 9
                // lowers them again once all opponents have been handled.
                tableCards[slot].posY -= 10;
              }
              soundBank.playOnce(18);
              // solver.handBits becomes 0 or 1 here, depending on whether showRowBonus(0) succeeds.
              // Phase 11 sub-step 1 reads it to decide whether the player's row is shown again or
              // the flow moves to phase 9.
              if (entry.showRowBonus(0) > 0)
              {
                solver.handBits = 0;
                break;
              }
              solver.handBits = 1;
              break;
            }
            case 9:
            {
              if (subPhase != 0)
              {
                // Waits until CardHelper.frameTicks reaches animDelay before moving on to the next
                // opponent.
                if (subPhase != 1 || CardHelper.frameTicks < animDelay) {
                  break;
                }
                // After opponent 3, every opponent's cards for this row are moved off screen to
                // the right at y 49. Control then goes to the next row, or to the scoring phase 12
                // if this was row 2.
                if (Config.hoverIndex == 3)
                {
                  Config.hoverIndex = 1;
                  for (int player = 1; player < 4; player++)
                  {
                    int n = 0;
                    while (true)
                    {
                      if (n >= cardCounts[Config.currentRow]) {
                        break;
                      }
                      int slot = (player + 1) * 13 + n - rowOffsetTable[Config.currentRow];
                      tableCards[slot].posX = GlCanvas.logicalWidth;
                      tableCards[slot].posY = 49;
                      tableCards[slot].sortKey = slot;
                      n++;
                    }
                  }
                  int start = (new int[] { 0, 3, 8 })[Config.currentRow];
                  int n = 0;
                  int selected;
                  while (true)
                  {
                    selected = Config.currentRow;
                    if (n >= cardCounts[selected]) {
                      break;
                    }
                    int slot = start + n;
                    tableCards[slot].stateFlags |= 1;
                    tableCards[slot].sortKey = slot + 70;
                    tableCards[slot].posY += 10;
                    n++;
                  }
                  if (selected == 2)
                  {
                    sweepCount = 0;
                    findWinner();
                    specialHandBits = 0;
                    phase = 12;
                    subPhase = 0;
                    break;
                  }
                  CardHelper.frameTicks = 25;
                  phase = 10;
                  break;
                }
                // Moves on to the next opponent, re-entering phase 8 at sub-step 1.
                Config.hoverIndex++;
                phase = 8;
                subPhase = 1;
                break;
              }
              // Waits for the current opponent's label animation to finish before the delay
              // counter starts.
              if (actors[Config.hoverIndex - 1].delay == 0)
              {
                subPhase = 1;
                CardHelper.frameTicks = 0;
              }
              break;
            }
            case 10:
              // Goes on to the next row only when CardHelper.frameTicks reaches exactly 30. Phase 9
              // sets it to 25, so this relies on it being counted up elsewhere.
              if (CardHelper.frameTicks == 30)
              {
                phase = 8;
                subPhase = 0;
                Config.currentRow++;
              }
              break;
            case 11: // 显示结果
              switch (subPhase)
              {
              case 1:
              {
                int[] rowStarts = { 0, 3, 8 };
                // consumeDelay returning false means the timer has run out, and only then does
                // this sub-step act.
                if (!consumeDelay())
                {
                  int start = rowStarts[Config.currentRow];
                  if (solver.handBits == 0)
                  {
                    subPhase = 1;
                    phase = 8;
                    for (; index < cardCounts[Config.currentRow]; index++)
                    {
                      int slot = start + index;
                      tableCards[slot].stateFlags |= 1;
                      tableCards[slot].sortKey = slot + 70;
                    }
                    break;
                  }
                  CardHelper.frameTicks = 26;
                  phase = 9;
                  while (true)
                  {
                    if (index >= cardCounts[Config.currentRow]) {
                      break;
                    }
                    int slot = (Config.hoverIndex + 1) * 13 + index - rowOffsetTable[Config.currentRow];
                    tableCards[slot].stateFlags |= 1;
                    tableCards[slot].stateFlags &= ~8;
                    index++;
                  }
                }
                break;
              }
              case 2:
              {
                comboSets = null;
                comboCounts = null;
                altCountTable = null;
                // Builds up to 20 (value, kind) entries from sweepCount sweepPairs rows, with at most one
                // group header per distinct group plus one entry per row. This needs sweepCount plus
                // the number of distinct groups to be at most 20.
                comboSets = new int[20][2];
                comboCounts = new int[sweepCount];
                altCountTable = new int[sweepCount];
                int n = 0;
                int total;
                while (true)
                {
                  total = sweepCount;
                  if (n >= total) {
                    break;
                  }
                  comboCounts[n] = sweepPairs[n][0];
                  altCountTable[n] = n;
                  n++;
                }
                // Sorts the row indices by their group value, so that rows in the same group are
                // next to each other.
                CardHelper.quickSortPaired(comboCounts, altCountTable, 0, total - 1);
                // 按组整理成 (组号, 0) 与 (值, 1) 的序列
                int entries = 0;
                for (int k = 0; k < sweepCount; k++)
                {
                  if (sweepPairs[altCountTable[k]][0] != lastGroup)
                  {
                    lastGroup = sweepPairs[altCountTable[k]][0];
                    comboSets[entries][0] = sweepPairs[altCountTable[k]][0];
                    comboSets[entries][1] = 0;
                    entries++;
                  }
                  comboSets[entries][0] = sweepPairs[altCountTable[k]][1];
                  comboSets[entries][1] = 1;
                  entries++;
                }
                selectionState[0] = 0;
                selectionState[1] = 0;
                selectionState[2] = entries;
                subPhase = 4;
                break;
              }
              case 3:
                setupEndBanner();
                // A non-negative group in sweepPairs[sweepCount] means another scored item is waiting, and
                // sub-step 5 plays it. Otherwise the flow goes back to sub-step 4.
                if (sweepPairs[sweepCount][0] >= 0)
                {
                  subPhase = 5;
                  soundBank.playOnce(2);
                  break;
                }
                subPhase = 4;
                break;
              case 6:
              {
                selectionState[1] = comboSets[selectionState[0]][1];
                // Kind 1 entries award a bonus directly. Kind 0 headers go on to sub-step 7 to
                // show an announcement.
                if (selectionState[1] == 1)
                {
                  setupRoundBanner();
                  subPhase = 4;
                  break;
                }
                subPhase = 7;
                break;
              }
              case 7:
              {
                selectionState[1] = comboSets[selectionState[0]][1];
                if (comboSets[selectionState[0]][0] > 0)
                {
                  // Group values above 0 stand for opponents 1 and up, so the actor index is the
                  // group minus 1. Group 0 or below is the player, whose text is built into the
                  // HUD.
                  int player = comboSets[selectionState[0]][0] - 1;
                  // Picks the next line from the shuffled range for this opponent's slot. Column 1
                  // is used for headers and column altColumn (2) for value entries.
                  int value = balloonLineRanges[CardTables.balloonGroups[opponentIds[player]]][selectionState[1] == 0 ? 1 : altColumn].nextValue();
                  if (selectionState[1] == 0) {
                    actors[player].drawLabel(player, 11, 9, messagePanel, opponentIds[player], value, animDelay);
                  } else {
                    actors[player].drawLabel(player, 12, 8, messagePanel, opponentIds[player], value, animDelay);
                  }
                }
                else
                {
                  hud.text.delete(0, hud.text.length());
                  hud.text.append("\u73a9\u5bb6 ");
                  if (selectionState[1] == 0)
                  {
                    // For a header, the player gains 6 for each sweepPairs row in group 0. For an
                    // entry, the player loses 6.
                    for (int k = 0; k < sweepCount; k++)
                    {
                      if (sweepPairs[k][0] == 0) {
                        roundPoints[0] += 6;
                      }
                    }
                  }
                  else
                  {
                    roundPoints[0] -= 6;
                    hud.text.append("\u88ab");
                  }
                  hud.text.append("\u6253\u69cd ");
                  messagePanel.labels[1] = new String(hud.text.toString());
                  panelSize = 1;
                }
                subPhase = 8;
                CardHelper.frameTicks = 0;
                setTimer(60);
                break;
              }
              case 8:
              {
                int count = panelSize += 3;
                // The HUD banner grows 3 units per frame up to a limit based on the width. For
                // example, a width of 480 gives (480-192)/24 = 12.
                int limit = (GlCanvas.logicalWidth - 192) / 24;
                if (count >= limit)
                {
                  panelSize = limit;
                  if (!consumeDelay())
                  {
                    messagePanel.labels[1] = null;
                    subPhase = 6;
                    selectionState[0]++;
                    // When every entry has been shown, the flow goes back to sub-step 3 if more
                    // sweepPairs items are pending, or ends the round in phase 20.
                    if (selectionState[0] >= selectionState[2])
                    {
                      if (sweepPairs[sweepCount][0] >= 0)
                      {
                        subPhase = 3;
                        break;
                      }
                      phase = 20;
                    }
                  }
                }
                break;
              }
              case 9:
              {
                int count = panelSize += 3;
                int limit = (GlCanvas.logicalWidth - 192) / 24;
                if (count >= limit)
                {
                  panelSize = limit;
                  if (!consumeDelay()) {
                    phase = 20;
                  }
                }
                break;
              }
              default:
                break;
              }
              updateSprites();
              break;
            case 12:
            {
              if (subPhase != 0)
              {
                if (subPhase != 1)
                {
                  if (subPhase != 5) {
                    break;
                  }
                  int next = sweepCount + 1;
                  // Marks the slot after sweepCount as empty (-1) unless the saved hand bits carry
                  // 0x200 or 0x400. In that case the slot takes a score of 36 or 108, and 0x400
                  // wins if both are set.
                  sweepPairs[next][0] = -1;
                  if ((specialHandBits & 0x600) != 0)
                  {
                    if ((specialHandBits & 0x200) != 0) {
                      sweepPairs[next][1] = 36;
                    }
                    if ((specialHandBits & 0x400) != 0) {
                      sweepPairs[next][1] = 108;
                    }
                    sweepPairs[next][0] = subPhase;
                  }
                  // With no special entry, the flow goes to the reveal in phase 11 sub-step 2 if
                  // earlier items exist, or straight to the end in phase 20.
                  if (sweepPairs[next][0] < 0)
                  {
                    if (sweepCount > 0)
                    {
                      subPhase = 2;
                      phase = 11;
                      break;
                    }
                    phase = 20;
                    break;
                  }
                  subPhase = 10;
                  phase = 11;
                  rankedScores[0][0] = GlCanvas.logicalWidth;
                  rankedScores[0][1] = 2;
                  break;
                }
                if (!consumeDelay()) {
                  subPhase = 5;
                }
                break;
              }
              setTimer(5);
              subPhase = 1;
              break;
            }
            default:
              switch (phase)
              {
              case 14: // 选择要丢掉的牌
              {
                int[] rowStarts = { 0, 3, 8 };
                // targetRow -1 means no row was picked by touch. Otherwise that row becomes
                // current, and chooseSlot is called on it with value 99.
                if (this.targetRow != -1)
                {
                  Config.currentRow = this.targetRow;
                  Config.chooseSlot(99, this.targetRow);
                }
                dialogChoice.limit = 1;
                Config.hoverIndex = 0;
                int rowCount = cardCounts[Config.currentRow];
                for (int n = 0; n < rowCount; n++)
                {
                  // The value 99 marks an empty card position. hoverIndex is reused here to count
                  // the empty positions in the current row.
                  if (CardSprite.layouts[0][Config.currentRow][n] == 99) {
                    Config.hoverIndex++;
                  }
                }
                // Sub-step 1 sends the row's cards back to the hand. It does nothing when the row
                // is already empty.
                if (subPhase == 1)
                {
                  if (Config.hoverIndex >= cardCounts[Config.currentRow]) {
                    break;
                  }
                  int n;
                  for (n = 0; n < cardCounts[Config.currentRow]; n++)
                  {
                    if (CardSprite.layouts[0][Config.currentRow][n] == 99) {
                      break;
                    }
                    // Appends each card to the end of the hand and clears its row slot, stopping
                    // at the first empty position so that only a filled prefix moves.
                    handCards[0][handCounts[0] + n] = CardSprite.layouts[0][Config.currentRow][n];
                    CardSprite.layouts[0][Config.currentRow][n] = 99;
                    animOffsets2[n] = 0;
                  }
                  handCounts[0] += n;
                  sortGroup(handCards, 0);
                  int k = 0;
                  while (true)
                  {
                    if (k >= cardCounts[Config.currentRow]) {
                      break;
                    }
                    // Sprite slots 52 and up hold the row cards. Their flags are set to 8 when the
                    // row is emptied.
                    tableCards[rowStarts[Config.currentRow] + k + 52].stateFlags = 8;
                    k++;
                  }
                  for (int i = handCounts[0] - 1; i >= 0; i--) {
                    tableCards[i].stateFlags &= ~4;
                  }
                  buildSpriteList(0);
                  phase = 1;
                  subPhase = 0;
                  selectedCardCount = 0;
                  setupBoardLayout();
                  break;
                }
                // With fewer than stageSizes[1] empty positions, the selected hand cards cannot be
                // placed, so the step ends without moving any.
                if (CardTables.stageSizes[1] > Config.hoverIndex) {
                  break;
                }
                phase = 5;
                for (int n = 0; n < 5; n++) {
                  buttonArray[n].limit = 1;
                }
                int target;
                // Selected cards fill the row from its first empty position. This assumes that the
                // filled cards form a prefix of the row.
                if (Config.hoverIndex == 0) {
                  target = 0;
                } else {
                  target = cardCounts[Config.currentRow] - Config.hoverIndex;
                }
                // 把选中的手牌移到这一道
                int moved = 0;
                for (int n = 0; n < handCounts[0]; n++)
                {
                  if ((tableCards[n].stateFlags & 4) != 0)
                  {
                    tableCards[n].stateFlags &= ~4;
                    // Moves each selected hand card (flag bit 4) into the row and marks its hand
                    // slot 99. sortGroup then pushes those 99s to the end before handCounts[0]
                    // shrinks by moved.
                    CardSprite.layouts[0][Config.currentRow][target] = handCards[0][n];
                    handCards[0][n] = 99;
                    target++;
                    moved++;
                  }
                }
                int n = target;
                int[] counts;
                int selected;
                while (true)
                {
                  counts = cardCounts;
                  selected = Config.currentRow;
                  if (n >= counts[selected]) {
                    break;
                  }
                  // Marks the remaining row positions as empty.
                  CardSprite.layouts[0][Config.currentRow][n] = 99;
                  n++;
                }
                Config.hoverIndex = counts[selected] - target;
                sortGroup(handCards, 0);
                CardHelper.rankHand(CardSprite.layouts[0], Config.currentRow, target);
                buildSpriteList(0);
                handCounts[0] -= moved;
                setupBoardLayout();
                break;
              }
              case 15:
              {
                if (subPhase != 0)
                {
                  if (subPhase != 1)
                  {
                    if (subPhase != 2)
                    {
                      if (subPhase == 3)
                      {
                        pulse = 0;
                        // Answer 1 from the confirm dialog redeals a new 13-card hand. Answer 0
                        // checks the arrangement.
                        if (dialogChoice.answerIndex == 1)
                        {
                          fillHand();
                          resetCardSprites();
                          handCounts[0] = 13;
                          sortGroup(handCards, 0);
                          evaluateHand(1);
                          setupBoardLayout();
                          selectedCardCount = 0;
                        }
                        else if (dialogChoice.answerIndex == 0)
                        {
                          comboSets = new int[9][20];
                          comboCounts = new int[9];
                          altStateTable = new int[9][20];
                          altCountTable = new int[9];
                          rankCounts = new int[13];
                          solver.evaluateHand(CardSprite.layouts[0][0], cardCounts[0], cardCounts[0], comboSets, comboCounts, comboSets[0].length, rankCounts, 0);
                          solver.evaluateHand(CardSprite.layouts[0][1], cardCounts[1], cardCounts[1], altStateTable, altCountTable, altStateTable[0].length, rankCounts, 0);
                          // A result of 1 means row 0 beats row 1. Otherwise row 1 is compared
                          // with row 2. In either case, a final result of 1 means the rows are out
                          // of order and the arrangement is rejected in phase 6.
                          int result = compareHands(comboSets, altStateTable, comboCounts, altCountTable, CardSprite.layouts[0][0], CardSprite.layouts[0][1], 3, 5);
                          if (result != 1)
                          {
                            // The third row is evaluated with a fixed count of 5.
                            solver.evaluateHand(CardSprite.layouts[0][2], 5, cardCounts[2], comboSets, comboCounts, comboSets[0].length, rankCounts, 0);
                            result = compareHands(altStateTable, comboSets, altCountTable, comboCounts, CardSprite.layouts[0][1], CardSprite.layouts[0][2], 5, 5);
                          }
                          if (result == 1)
                          {
                            soundBank.playOnce(20);
                            phase = 6;
                            CardHelper.setAnimation(50, GlCanvas.logicalWidth - 74 >> 1, (GlCanvas.logicalHeight - 56 >> 1) + 10, 20);
                          }
                          else
                          {
                            // A valid arrangement starts the comparison intro in phase 7, after
                            // the bonus timers are cleared.
                            subPhase = 0;
                            phase = 7;
                            handConfirmed = true;
                            buttonTimers[0] = 0;
                            buttonTimers[1] = 0;
                            arrangeCpuHand(1);
                            CardHelper.setAnimation(83, GlCanvas.logicalWidth - 95 >> 1, (GlCanvas.logicalHeight >> 1) - 21, 120);
                          }
                        }
                      }
                    }
                    else if (++pulse > 5)
                    {
                      pulse = 5;
                      dialogChoice.limit = 1;
                      subPhase = 3;
                    }
                  }
                  else
                  {
                    if (inputState.isJustPressed(8))
                    {
                      soundBank.playOnce(16);
                      upperButtonPressed = true;
                      dialogChoice.answerIndex = 0;
                      subPhase = 2;
                    }
                    if (inputState.isJustPressed(10))
                    {
                      soundBank.playOnce(16);
                      lowerButtonPressed = true;
                      dialogChoice.answerIndex = 1;
                      subPhase = 2;
                    }
                  }
                }
                else
                {
                  dialogChoice.limit = 0;
                  solver.iconX = GlCanvas.logicalWidth - 62;
                  subPhase++;
                  pulse = 0;
                  setupConfirmLayout();
                }
                break;
              }
              case 16:
              {
                if (subPhase != 0)
                {
                  if (subPhase != 1)
                  {
                    if (subPhase != 2)
                    {
                      if (subPhase != 3) {
                        break;
                      }
                      // Answer 0 returns the row's cards to the hand in phase 14 sub-step 1.
                      // Answer 1 goes back to free selection.
                      if (dialogChoice.answerIndex == 0)
                      {
                        phase = 14;
                        subPhase = 1;
                        setupBoardLayout();
                        setTimer(5);
                        break;
                      }
                      if (dialogChoice.answerIndex == 1)
                      {
                        setupBoardLayout();
                        selectedCardCount = 0;
                        this.targetRow = -1;
                        phase = 1;
                        subPhase = 0;
                        lowerButtonPressed = true;
                      }
                      break;
                    }
                    if (dialogChoice.answerIndex == 0)
                    {
                      if (++pulse > 5)
                      {
                        pulse = 5;
                        subPhase++;
                      }
                      break;
                    }
                    subPhase++;
                    break;
                  }
                  if (inputState.isJustPressed(8))
                  {
                    soundBank.playOnce(16);
                    dialogChoice.answerIndex = 1;
                    subPhase = 2;
                  }
                  if (inputState.isJustPressed(10))
                  {
                    soundBank.playOnce(16);
                    lowerButtonPressed = true;
                    dialogChoice.answerIndex = 0;
                    subPhase = 2;
                  }
                  break;
                }
                dialogChoice.limit = 0;
                subPhase++;
                pulse = 0;
                solver.iconX = GlCanvas.logicalWidth - 62;
                setupConfirmLayout();
                break;
              }
              default:
                break;
              }
              break;
            }
          }
          else if (screenTransition.update())
          {
            // Message 99 is sent once the stage animation completes. All 52 sprite slots are
            // hidden and roundIndex is capped at 98.
            handler.sendEmptyMessage(99);
            for (int i = 51; i >= 0; i--) {
              tableCards[i].stateFlags = 8;
            }
            if (++roundIndex > 98) {
              roundIndex = 98;
            }
            setupScoreScreen();
            releaseMemory();
          }
        }
        else
        {
          screenTransition.initMode(6);
          phase = 21;
        }
      }
      else
      {
        lowerButtonPressed = false;
        upperButtonPressed = false;
        // Bits 0x600 in the evaluated hand mean a special hand. This skips manual arranging and
        // goes straight to scoring with a single entry in group 0.
        if ((solver.handBits & 0x600) != 0)
        {
          sweepCount = 0;
          sweepPairs[0][0] = -1;
          sweepPairs[1][0] = 0;
          specialHandBits = solver.handBits;
          phase = 11;
          subPhase = 11;
          Config.hiddenFlags = 1;
          dealCards(0);
        }
        else
        {
          // 点选或取消手牌，最多选 5 张
          if (inputState.isRepeat(10, 2))
          {
            // Hit testing starts from the top-most card, since later sprites are drawn over
            // earlier ones. Each card is 66 by 92. Only the first card hit toggles.
            for (int i = handCounts[0] - 1; i >= 0; i--)
            {
              if (inputState.inRect(tableCards[i].posX, tableCards[i].posY, tableCards[i].posX + 66, tableCards[i].posY + 92))
              {
                if ((tableCards[i].stateFlags & 4) == 0)
                {
                  // No more than 5 cards can be selected, which is the size of the largest row.
                  if (selectedCardCount >= 5) {
                    break;
                  }
                  soundBank.playOnce(17);
                  tableCards[i].stateFlags |= 4;
                  selectedCardCount++;
                  break;
                }
                soundBank.playOnce(11);
                tableCards[i].stateFlags &= ~4;
                selectedCardCount--;
                break;
              }
            }
          }
          if (inputState.isRepeat(8, 2))
          {
            soundBank.playOnce(18);
            // Keys 8, 9 and 11 place the selected cards into row 0, 1 or 2.
            selectRow(0);
          }
          if (inputState.isRepeat(9, 2))
          {
            soundBank.playOnce(18);
            selectRow(1);
          }
          if (inputState.isRepeat(11, 2))
          {
            soundBank.playOnce(18);
            selectRow(2);
          }
        }
      }
    }
    else
    {
      Config.hoverIndex = 0;
      comboSets = null;
      comboCounts = null;
      altCountTable = null;
      rankCounts = null;
      // Phase 0 evaluates the whole hand for up to 9 categories with 200 combinations each. The
      // resulting category counts become solver.setCounts, which phase 1 reads.
      comboSets = new int[9][200];
      comboCounts = new int[9];
      altCountTable = new int[1];
      rankCounts = new int[13];
      solver.clearState();
      // The return value is stored in handBits, which phase 1 checks for the special-hand bits
      // 0x600.
      solver.handBits = solver.evaluateHand(handCards[0], 5, handCounts[0], comboSets, comboCounts, comboSets[0].length, rankCounts, 0);
      for (int i = 0; i < 13; i++) {
        animOffsets2[i] = 0;
      }
      solver.setCounts = comboCounts;
      selectedCardCount = 0;
      this.targetRow = -1;
      phase = 1;
      setupBoardLayout();
      lowerButtonPressed = false;
      upperButtonPressed = false;
      handConfirmed = false;
    }
  }

  /**
   * Only acts in mode 2. It pauses the game state, the GL view if the activity and view exist, and
   * the audio.
   */
  public void pauseGame()
  {
    if (this.mode == 2)
    {
      setPauseState(0);
      if (this.activity != null)
      {
        if (this.activity.glView != null) {
          this.activity.glView.onPause();
        }
      }
      releaseImages();
    }
  }

	/**
	 * Advances one frame of the game state machine. stage selects the top-level screen: 0 runs
	 * the logo, 5 loads the menu stage and moves to 10, 11 is the menu and its sub-screens, 12 is
	 * a round of play, and 13 is the ending. Nothing advances while a transition is running, and
	 * once titleOverlayOpen is set the exit sequence takes over every frame.
	 */
	public void update()
	{
		// Timers run before the ready check, so they keep counting while assets are still loading.
		updateExitPrompt();

		if (!gameStarted)
		{
			return;
		}

		boolean transitionRunning = linkOpener.isLaunching();
		// seat starts at 1 because the loop that turns the three opponents' hands only covers
		// seats 1 to 3. Seat 0 is the human player.
		int seat = 1;

		if (!transitionRunning)
		{
			if (titleOverlayOpen)
			{
				updateTitleOverlay();
				return;
			}

			if (paused)
			{
				return;
			}

			if (stage != 0)
			{
				if (stage != 5)
				{
					switch (stage)
					{
					case 11:
					{
						if (subScreen != 0)
						{
							if (subScreen != 1)
							{
								if (subScreen != 5)
								{
									if (subScreen != 6)
									{
										if (subScreen != 14)
										{
											if (subScreen != 15)
											{
												switch (subScreen)
												{
												case 10:
													updateIntermission();
													break;
												case 11:
													updateScoreScreen();
													break;
												case 12:
													updateGameOver();
													break;
												default:
													break;
												}
												break;
											}
											// updateMessage() returning true means the dialog was
											// answered. Without a restart request, play resumes
											// from the subScreen, subPhase and phase values saved in
											// savedPhases, and ticks is snapshotted into
											// savedPhases[3] so the round's clock can be restored
											// later. With a restart request, it returns to the
											// menu stage instead.
											if (updateMessage())
											{
												if (!atTitle)
												{
													stage = 12;
													subScreen = savedPhases[0];
													subPhase = savedPhases[1];
													phase = savedPhases[2];
													savedPhases[3] = CardHelper.frameTicks;
													setupBoardLayout();
													break;
												}
												switchTitleOverlay(menuBackId, true);
												stage = 5;
											}
											break;
										}
										stepDone:
										{
											if (subPhase != 0)
											{
												if (subPhase != 1)
												{
													if (subPhase != 2)
													{
														if (subPhase != 3)
														{
															if (subPhase != 20)
															{
																break stepDone;
															}
														}
														else if ((CardHelper.frameTicks & 1) == 0)
														{
															// The counter advances only on even ticks and wraps
															// at 4, so it cycles 0 to 3 once every 8 frames.
															buttonTimers[0]++;
															if (buttonTimers[0] == 4)
															{
																buttonTimers[0] = 0;
															}
														}
														// Skipping is ignored for the first 30 ticks, so a
														// press carried over from the previous screen cannot
														// skip the intro at once.
														if (CardHelper.frameTicks >= 30 && inputState.isJustPressed(10))
														{
															startEnding();
														}
													}
													else if (!consumeDelay())
													{
														subPhase = 3;
														setTimer(10);
														buttonTimers[0] = 0;
													}
												}
												else
												{
													// These three tables are parallel and must all stay
													// 15 entries long, one per character sprite. Each
													// sprite is queued 100 units above its resting Y and
													// is given landingY as the height to settle at.
													int[] spriteIds = { 42, 47, 46, 43, 48, 41, 50, 51, 45, 41, 50, 44, 47, 46, 49 };
													int[] spriteX = { 6, 42, 68, 88, 112, 132, 154, 172, 196, 206, 228, 252, 266, 292, 320 };
													int[] spriteY = { 90, 76, 84, 72, 72, 84, 70, 82, 62, 78, 68, 90, 84, 78, 74 };
													for (int i = 0 ; i < 15 ; i++)
													{
														queueSprite(1, spriteIds[i], 10, spriteX[i] + 76, spriteY[i] - 100, (byte) (i + 20));
														// queueSprite appends a sprite, so index spriteCount -
														// 1 is always the one just queued.
														sprites[spriteCount - 1].delayTicks = (byte) nextRandom(6);
														sprites[spriteCount - 1].velocityY = 6;
														sprites[spriteCount - 1].landingY = (short) spriteY[i];
													}
													setTimer(10);
													subPhase = 2;
												}
											}
											else
											{
												soundBank.playOnce(8);
												messagePanel.flags = 128;
												clearSprites();
												comboCounts = new int[15];
												altCountTable = new int[15];
												// count always reaches 15 here. quickSortPaired sorts
												// altCountTable ascending over 0..14 and reorders
												// comboCounts to match, so comboCounts[14] holds the
												// character with the largest stat 0.
												int count = 0;
												for (int i = 0 ; i < 15 ; i++)
												{
													comboCounts[i] = i;
													altCountTable[i] = characterRecords[i][0];
													count++;
												}
												CardHelper.quickSortPaired(altCountTable, comboCounts, 0, count - 1);
												subPhase = 1;
												// ticks is reset so that the 30-tick skip guard and
												// the sprite waits count from the start of this
												// screen.
												CardHelper.frameTicks = 0;
												int[] baseX = { 130, 36, 226 };
												int[] baseY = { 152, 200, 223 };
												for (int i = 0 ; i < 3 ; i++)
												{
													// For example, actor 0 lands at x = 130 + 110 = 240
													// and y = 152 + 20 = 172.
													actors[i].posX = baseX[i] + 45 + 65;
													actors[i].posY = baseY[i] + 20;
													// the three best-ranked characters, highest first
													int rank = 14 - i;
													actors[i].characterNum = comboCounts[rank] + 1;
													// Character index 14 is handled by flags alone and
													// gets no expression change. It is the same id that
													// the deal treats as the human seat.
													if (comboCounts[rank] == 14)
													{
														actors[i].flags = 8;
													}
													else
													{
														actors[i].flags = 0;
														if (i == 0)
														{
															actors[i].setPose(9, -1);
														}
														else
														{
															actors[i].setPose(0, -1);
														}
													}
												}
											}
										}
										updateSprites();
										break;
									}
									if (phase != 0)
									{
										if (phase != 1)
										{
											if (phase != 2)
											{
												if (phase != 3)
												{
													break;
												}
												phase = 0;
												break;
											}
											setupTouchZone(240, 160, 220, 140);
											subScreen = 1;
											phase = 0;
											selectedIndex = 0;
											freeMode = true;
											blinkCounter = 0;
											confirmPending = 0;
											// Options are saved as the options panel opens, so
											// values changed on this screen are persisted before
											// play.
											CardHelper.loadStakeDefaults(imageBank, stakeSettings);
											break;
										}
										if (CardHelper.frameTicks == 10)
										{
											phase++;
										}
										break;
									}
									updateCharacterSelect();
									break;
								}
								subScreen++;
								subPhase = 0;
								phase = 0;
								for (int i = 0 ; i < 3 ; i++)
								{
									opponentIds[i] = -1;
								}
								break;
							}
							// While subPhase is positive, no input on this screen is handled at
							// all.
							if (subPhase > 0)
							{
								break;
							}
							if (isKey12Pressed() && phase == 2)
							{
								soundBank.playOnce(16);
								confirmPending = 1;
							}
							// A confirmed start waits just over 3 frames after the request before
							// dealing, so the confirm sound and the button feedback can show.
							// Scores are reset to the start score only when selectedIndex is 0, and
							// otherwise they carry over.
							if (confirmPending > 0 && ++blinkCounter > 3)
							{
								blinkCounter = 0;
								if (selectedIndex == 0)
								{
									for (int i = 0 ; i < 4 ; i++)
									{
										seatChips[i] = stakeSettings.startScore;
									}
								}
								loadFromSave = false;
								enterIntermission();
								creditsScrollY = 0;
								break;
							}
							if (freeMode)
							{
								// These are touch rectangles in logical screen coordinates, as
								// left, top, right and bottom. Index 0 is the left arrow, 1 the
								// right arrow, 2 and 5 the upper and lower option rows, and 6 the
								// start button. Indices 3 and 4 are not set here.
								buttonLeft[0] = 0;
								buttonTop[0] = 126;
								buttonRight[0] = 113;
								buttonBottom[0] = 228;
								buttonLeft[1] = 367;
								buttonTop[1] = 126;
								buttonRight[1] = 458;
								buttonBottom[1] = 228;
								buttonLeft[2] = 176;
								buttonTop[2] = 132;
								buttonRight[2] = 343;
								buttonBottom[2] = 170;
								buttonLeft[5] = 176;
								buttonTop[5] = 172;
								buttonRight[5] = 343;
								buttonBottom[5] = 203;
								buttonLeft[6] = 254;
								buttonTop[6] = 209;
								buttonRight[6] = 360;
								buttonBottom[6] = 265;
								// The arrow highlight is cleared every frame and set to 2 again
								// only on the frame an arrow is touched.
								bounce[1] = 0;
								bounce[0] = 0;
								if (inputState.isRepeat(12, 3))
								{
									soundBank.playOnce(16);
									if (inputState.inRect(buttonLeft[2], buttonTop[2], buttonRight[2], buttonBottom[2]))
									{
										phase = 0;
									}
									if (inputState.inRect(buttonLeft[5], buttonTop[5], buttonRight[5], buttonBottom[5]))
									{
										phase = 1;
									}
									if (inputState.inRect(buttonLeft[6], buttonTop[6], buttonRight[6], buttonBottom[6]))
									{
										confirmPending = 1;
									}
									if (confirmPending > 0 && ++blinkCounter > 3)
									{
										blinkCounter = 0;
										if (selectedIndex == 0)
										{
											for (int i = 0 ; i < 4 ; i++)
											{
												seatChips[i] = stakeSettings.startScore;
											}
										}
										loadFromSave = false;
										enterIntermission();
										creditsScrollY = 0;
										break;
									}
									// phase records which option row is selected, 0 upper and 1
									// lower, so the arrows change only that row.
									if (inputState.inRect(buttonLeft[0], buttonTop[0], buttonRight[0], buttonBottom[0]))
									{
										if (phase == 0)
										{
											bounce[0] = 2;
											stakeSettings.prevUpper();
										}
										else
										{
											bounce[0] = 2;
											stakeSettings.prevLower();
										}
									}
									if (inputState.inRect(buttonLeft[1], buttonTop[1], buttonRight[1], buttonBottom[1]))
									{
										if (phase == 0)
										{
											bounce[1] = 2;
											stakeSettings.nextUpper();
											break;
										}
										bounce[1] = 2;
										stakeSettings.nextLower();
									}
								}
							}
							break;
						}
						updateIntroDialog();
						break;
					}
					case 12:
					{
						if (subScreen != 0)
						{
							if (subScreen != 1)
							{
								if (subScreen != 2)
								{
									if (subScreen != 6)
									{
										if (subScreen != 7)
										{
											if (subScreen != 8)
											{
												if (subScreen != 18 || !updateSettings())
												{
													break;
												}
												selectedIndex = -1;
												subScreen = savedPhases[0];
												subPhase = savedPhases[1];
												phase = savedPhases[2];
												CardHelper.frameTicks = savedPhases[3];
												setupBoardLayout();
												break;
											}
											updatePauseMenu();
											break;
										}
										updateActors();
										updatePlay();
										// rowFlashTimer counts down to -1. After that rowFlashVisible is
										// cleared, so the hint lasts for the number of frames the
										// timer was set to.
										if (rowFlashTimer >= 0)
										{
											rowFlashTimer--;
										}
										else
										{
											rowFlashTimer = -1;
											rowFlashVisible = false;
										}
										break;
									}
									updateActors();
									// Round setup runs once, when subPhase is 0, and then subPhase
									// becomes 1.
									if (subPhase == 0)
									{
										for (int player = 0 ; player < 4 ; player++)
										{
											// Fills three digit slots from right to left, stopping
											// at zero or when the slots run out. The value is
											// divided before the remainder is taken, so slot 2
											// gets the tens digit rather than the ones. For
											// example, 345 gives [0, 3, 4].
											int value = seatChips[player];
											int digit = 2;
											do
											{
												value /= 10;
												int remainder = value % 10;
												offsets[player][digit] = remainder;
												digit--;
											} while (value != 0 && digit >= 0);
										}
										// index is incremented before scriptStates is indexed, so
										// scriptStates 1 to 4 are used and scriptStates must hold at least
										// 5 entries. Each CPU flag is true with an 80 percent
										// chance.
										int index = 0;
										while (index < 4)
										{
											if (nextRandom(100) < 80)
											{
												cardHidden[index] = true;
											}
											else
											{
												cardHidden[index] = false;
											}
											int face = nextRandom(4);
											index++;
											scriptStates[index].pos = 1;
											scriptStates[index].base = face + 37;
										}
										for (int player = 0 ; player < 4 ; player++)
										{
											buttonPressed[player] = false;
										}
										// Seat 3 starts out marked as passed, while the other
										// three seats start active.
										buttonPressed[3] = true;
										CardSprite.deckSize = 52;
										selectedIndex = -1;
										for (int player = 0 ; player < 4 ; player++)
										{
											// preset hands for testing, chosen by the held keys
											if ((EffectPlayer.flags & 2) != 0)
											{
												if (inputState.isSet(19) || inputState.isSet(9))
												{
													if (player == 0)
													{
														handCards[player][0] = 5;
														handCards[player][1] = 18;
														handCards[player][2] = 31;
														handCards[player][3] = 44;
														handCards[player][4] = 0;
														handCards[player][5] = 13;
														handCards[player][6] = 26;
														handCards[player][7] = 39;
														handCards[player][8] = 15;
														handCards[player][9] = 23;
														handCards[player][10] = 36;
														handCards[player][11] = 10;
														handCards[player][12] = 10;
													}
													if (player == 1)
													{
														handCards[player][0] = 5;
														handCards[player][1] = 18;
														handCards[player][2] = 31;
														handCards[player][3] = 44;
														handCards[player][4] = 2;
														handCards[player][5] = 24;
														handCards[player][6] = 42;
														handCards[player][7] = 47;
														handCards[player][8] = 48;
														handCards[player][9] = 49;
														handCards[player][10] = 37;
														handCards[player][11] = 33;
														handCards[player][12] = 30;
													}
													if (player == 2)
													{
														handCards[player][0] = 0;
														handCards[player][1] = 6;
														handCards[player][2] = 8;
														handCards[player][3] = 15;
														handCards[player][4] = 19;
														handCards[player][5] = 40;
														handCards[player][6] = 41;
														handCards[player][7] = 42;
														handCards[player][8] = 43;
														handCards[player][9] = 49;
														handCards[player][10] = 30;
														handCards[player][11] = 31;
														handCards[player][12] = 32;
													}
													if (player == 3)
													{
														handCards[player][0] = 0;
														handCards[player][1] = 2;
														handCards[player][2] = 6;
														handCards[player][3] = 7;
														handCards[player][4] = 10;
														handCards[player][5] = 13;
														handCards[player][6] = 23;
														handCards[player][7] = 23;
														handCards[player][8] = 23;
														handCards[player][9] = 11;
														handCards[player][10] = 24;
														handCards[player][11] = 37;
														handCards[player][12] = 51;
													}
												}
												if ((inputState.isSet(20) || inputState.isSet(15)) && player == 0)
												{
													handCards[player][0] = 13;
													handCards[player][1] = 14;
													handCards[player][2] = 2;
													handCards[player][3] = 16;
													handCards[player][4] = 17;
													handCards[player][5] = 18;
													handCards[player][6] = 19;
													handCards[player][7] = 20;
													handCards[player][8] = 21;
													handCards[player][9] = 22;
													handCards[player][10] = 23;
													handCards[player][11] = 24;
													handCards[player][12] = 25;
												}
												if ((inputState.isSet(21) || inputState.isSet(11)) && player == 0)
												{
													handCards[player][0] = 0;
													handCards[player][1] = 1;
													handCards[player][2] = 2;
													handCards[player][3] = 3;
													handCards[player][4] = 4;
													handCards[player][5] = 13;
													handCards[player][6] = 14;
													handCards[player][7] = 15;
													handCards[player][8] = 16;
													handCards[player][9] = 17;
													handCards[player][10] = 10;
													handCards[player][11] = 23;
													handCards[player][12] = 36;
												}
												if (inputState.isSet(22) || inputState.isSet(13))
												{
													if (player == 0)
													{
														handCards[player][0] = 13;
														handCards[player][1] = 2;
														handCards[player][2] = 28;
														handCards[player][3] = 16;
														handCards[player][4] = 17;
														handCards[player][5] = 18;
														handCards[player][6] = 19;
														handCards[player][7] = 20;
														handCards[player][8] = 21;
														handCards[player][9] = 22;
														handCards[player][10] = 23;
														handCards[player][11] = 24;
														handCards[player][12] = 25;
													}
													if (player == 1)
													{
														handCards[player][0] = 13;
														handCards[player][1] = 14;
														handCards[player][2] = 28;
														handCards[player][3] = 16;
														handCards[player][4] = 17;
														handCards[player][5] = 18;
														handCards[player][6] = 19;
														handCards[player][7] = 20;
														handCards[player][8] = 21;
														handCards[player][9] = 22;
														handCards[player][10] = 23;
														handCards[player][11] = 24;
														handCards[player][12] = 25;
													}
												}
											}
											handCounts[player] = 13;
											if (player > 0)
											{
												// Opponent hands are sorted ascending before layout.
												// The player's hand is laid out by sortGroup
												// instead.
												CardHelper.sortRange(handCards[player], 0, handCards[player].length - 1);
												for (int card = 0 ; card < 52 ; card++)
												{
													if (cardSuits[card] == 0)
													{
														// cardSuits[card] equal to 0 sets state bit 1, and
														// any other value sets bit 2.
														tableCards[card].stateFlags = 1;
													}
													else
													{
														tableCards[card].stateFlags = 2;
													}
													tableCards[card].deltaX = 0;
												}
												placeSprites(player, 0, false);
											}
											else
											{
												sortGroup(handCards, player);
											}
										}
										soundBank.play(10, true);
										subPhase = 1;
										// This table is indexed by characterId - 1, so it covers
										// ids 1 to 14.
										int[] characterSprites = { 20, 23, 24, 20, 20, 20, 20, 20, 20, 20, 22, 25, 20, 21 };
										queueSprite(1, characterSprites[actors[0].characterNum - 1], 7, 55, 172, (byte) 20);
										sprites[spriteCount - 1].bitmapId = 1;
										queueSprite(1, characterSprites[actors[1].characterNum - 1], 7, 232, 145, (byte) 20);
										sprites[spriteCount - 1].bitmapId = 2;
										queueSprite(1, characterSprites[actors[2].characterNum - 1], 7, 426, 172, (byte) 20);
										sprites[spriteCount - 1].bitmapId = 3;
										Config.hiddenFlags = 0;
										buttonTimers[0] = 0;
										buttonTimers[1] = 0;
										subScreen = 7;
										phase = 0;
										Config.hiddenFlags = 0;
										// Play history is reset to 99 in every cell, marking the 3
										// by 5 grid as empty.
										for (int row = 0 ; row < 3 ; row++)
										{
											for (int column = 0 ; column < 5 ; column++)
											{
												CardSprite.layouts[0][row][column] = 99;
											}
										}
										for (; seat < 4 ; seat++)
										{
											placeSprites(seat, -26, false);
											actors[seat - 1].setPose(4, 30);
										}
									}
									updateSprites();
									break;
								}
								updateDealing(1);
								if (inputState.isJustPressed(10))
								{
									subScreen = 6;
									subPhase = 0;
									break;
								}
								int index = selectedIndex;
								// While the card is moving, sortKey 52 draws it above every dealt
								// card, whose keys run 0 to 51.
								tableCards[index].sortKey = 52;
								tableCards[index].moveX();
								tableCards[index].moveY();
								// selectedIndex counts down from 51. When card 0 arrives the deal ends
								// and moves to phase 6.
								if (tableCards[index].isAtTarget())
								{
									soundBank.playOnce(6);
									if (selectedIndex >= 0)
									{
										if (selectedIndex == 0)
										{
											subScreen = 6;
											subPhase = 0;
											break;
										}
										selectedIndex--;
										// Once landed, a card's draw order follows its slot in the
										// hand. For example, card 8 gets 12 - 2 = 10.
										tableCards[index].sortKey = 12 - (index >> 2);
										tableCards[index].stateFlags |= 1;
										// Only cards that land on the bottom row, the player's row
										// at logicalHeight - 95, have bit 2 cleared.
										if (tableCards[index].posY == GlCanvas.logicalHeight - 95)
										{
											tableCards[index].stateFlags &= ~2;
										}
									}
								}
								// Every 64 ticks a random opponent changes expression.
								if ((CardHelper.frameTicks & 0x3f) == 0)
								{
									int who = nextRandom(3);
									actors[who].setPose(3, 30);
								}
								break;
							}
							if (subPhase != 0)
							{
								if (subPhase != 1)
								{
									if (subPhase != 2)
									{
										break;
									}
									// These per-seat tables are indexed by card % 4, after the
									// dealer offset. Seat 0 is the player's bottom row with
									// 34-pixel spacing, and the others are compact rows 5 pixels
									// apart.
									int[] spacing = { 34, 5, 5, 5 };
									int[] startX = { 0, 35, 192, 362 };
									int[] startY = { GlCanvas.logicalHeight - 95, 150, 130, 150 };
									int[] deck = new int[52];
									int[] dealt = new int[52];
									for (int player = 0 ; player < 4 ; player++)
									{
										specialHandBits = 0;
										for (int kind = 0 ; kind < 3 ; kind++)
										{
											baseValues[player][kind] = 0;
										}
									}
									CardSprite.deckSize = 52;
									CardHelper.shuffleIndices(deck, 52);
									SpriteItem.layoutItems(actors, opponentIds);
									// every few rounds, or by chance, the human player gets a stacked hand
									int bonus = (roundIndex + 1) % CardTables.bonusIntervals[storyStage] == 0 || nextRandom(100) < CardTables.bonusChance ? 1 : 0;
									int seatIndex = CardSprite.firstSeat;
									int owner = 3;
									int dealerSeat;
									// Visits the four seats starting at the dealer. Seat 0 maps to
									// character 14, and seats 1 to 3 map to opponentIds[seat - 1].
									// owner walks 3, 2, 1, 0 and wraps, and a seat's cards fill
									// every fourth slot at slot + owner.
									while (true)
									{
										dealerSeat = CardSprite.firstSeat;
										if (seatIndex >= dealerSeat + 4)
										{
											break;
										}
										int actorIndex = seatIndex % 4;
										int characterId;
										if (actorIndex > 0)
										{
											actorIndex--;
											characterId = opponentIds[actorIndex];
										}
										else
										{
											characterId = 14;
										}
										int row;
										int limit;
										if (bonus == 1 && characterId == 14)
										{
											if (nextRandom(100) < 30)
											{
												// dealPattern returns the first row already filled.
												// 0 means no pattern was placed, so the other
												// pattern size is tried next.
												row = dealPattern(deck, dealt, 5, 0, owner, 7, 100);
												if (row == 0)
												{
													row = dealPattern(deck, dealt, 4, 0, owner, 6, 100);
												}
											}
											else if (nextRandom(100) < 60)
											{
												row = dealPattern(deck, dealt, 4, 0, owner, 6, 100);
												if (row == 0)
												{
													row = dealPattern(deck, dealt, 5, 0, owner, 7, 100);
												}
											}
											else
											{
												row = 0;
											}
											// limit caps how many cards of the preferred kind
											// takeCard may add. Once it is passed, or a pick
											// fails, bonus is cleared and dealing goes back to
											// normal draws.
											limit = row == 0 ? 4 : nextRandom(3) + 2;
										}
										else
										{
											row = 0;
											limit = 0;
										}
										int picked = 0;
										for (int slot = row << 2 ; slot < 52 ; slot += 4)
										{
											int card;
											if (bonus == 1 && characterId == 14)
											{
												card = takeCard(deck, 1, picked);
												if (card >= 0)
												{
													picked++;
												}
												if (card < 0 || picked > limit)
												{
													card = takeCard(deck, -1, -1);
													bonus = 0;
												}
											}
											else
											{
												card = takeCard(deck, -1, -1);
											}
											if (card >= 0)
											{
												dealt[slot + owner] = card;
											}
										}
										if (owner == 0)
										{
											owner = 3;
										}
										else
										{
											owner--;
										}
										seatIndex++;
									}
									// dealerSeat ends at dealer + 4, so card % 4 runs through the
									// seats in the same order the slots were filled.
									for (int card = CardSprite.deckSize - 1 ; card >= 0 ; card--)
									{
										tableCards[card].faceIndex = cardRanks[dealt[card]];
										tableCards[card].suitIndex = cardSuits[dealt[card]];
										int seatOfCard = dealerSeat % 4;
										tableCards[card].stateFlags = 2;
										tableCards[card].posX = (card << 2) + 125;
										tableCards[card].posY = 180;
										tableCards[card].ownerSeat = seatOfCard;
										tableCards[card].targetX = (12 - (card >> 2)) * spacing[seatOfCard] + startX[seatOfCard];
										tableCards[card].targetY = startY[seatOfCard];
										CardHelper.computeStep(tableCards[card].posX, tableCards[card].posY, tableCards[card].targetX, tableCards[card].targetY, 100, dealStep);
										// The speed grows with horizontal distance. For example, a
										// 300-pixel move gives 300 / 75 * 2 + 32 = 40.
										int speed = Math.abs(tableCards[card].posX - tableCards[card].targetX) / 75 * 2 + 32;
										tableCards[card].deltaX = dealStep[0] * speed;
										tableCards[card].deltaY = dealStep[1] * speed;
										// Positions are kept in hundredths, to match the direction
										// vector scaled by 100.
										tableCards[card].subPixelX = tableCards[card].posX * 100;
										tableCards[card].subPixelY = tableCards[card].posY * 100;
										tableCards[card].sortKey = card;
										dealerSeat++;
									}
									// Cards 52 to 103 are hidden behind the dealt cards for this
									// round.
									for (int card = 52 ; card < 104 ; card++)
									{
										tableCards[card].stateFlags = 8;
										tableCards[card].sortKey = card + 60;
									}
									Config.placedCount = 0;
									for (int card = 0 ; card < 52 ; card++)
									{
										int[] hand = handCards[tableCards[card].ownerSeat];
										int slot = cardRanks[card];
										hand[slot] = tableCards[card].suitIndex * 13 + tableCards[card].faceIndex;
									}
									panelSize = 0;
									subPhase = 1;
									selectedIndex = 51;
									subScreen++;
									setupFullScreenTap();
									break;
								}
								if (!consumeDelay())
								{
									subPhase++;
								}
								break;
							}
							// The fade rises one step per frame up to 6 before the wait starts and
							// dealing begins.
							if (++panelSize >= 6)
							{
								panelSize = 6;
								subPhase++;
								setTimer(20);
								introStep = 0;
								this.introPressed = 0;
							}
							break;
						}
						if (subPhase != 0)
						{
							if (subPhase != 1)
							{
								if (subPhase != 2 || !screenTransition.update())
								{
									break;
								}
								subScreen++;
								subPhase = 0;
								break;
							}
							screenTransition.initMode(5);
							subPhase = 2;
							break;
						}
						panelSize = 1;
						for (int player = 0 ; player < 4 ; player++)
						{
							for (int digit = 0 ; digit < 3 ; digit++)
							{
								offsets[player][digit] = 0;
							}
						}
						for (int player = 0 ; player < 4 ; player++)
						{
							cardHidden[player] = false;
						}
						for (int i = 0 ; i < 13 ; i++)
						{
							cards[i].stateFlags = 8;
						}
						actors[3].flags = 64;
						clearSprites();
						resetScorePanel();
						messagePanel.clear();
						bottomMenu.clear();
						for (int i = 0 ; i < 104 ; i++)
						{
							tableCards[i].stateFlags = 8;
							tableCards[i].sortKey = 999;
						}
						for (int i = 0 ; i < 5 ; i++)
						{
							buttonArray[i].reset();
						}
						// The dealer seat comes from the shuffled range. buttonTimers[2] records 1
						// plus the offset from the dealer to seat 0.
						int seatValue = dealer.nextValue();
						CardSprite.firstSeat = seatValue;
						buttonTimers[2] = 0;
						int player = 0;
						while (player < 4)
						{
							if (seatValue % 4 == 0)
							{
								buttonTimers[2] = player % 4 + 1;
							}
							player++;
							seatValue++;
						}
						SpriteItem.layoutItems(actors, opponentIds);
						solver.iconX = GlCanvas.logicalWidth;
						solver.iconY = 187;
						dialogChoice.limit = 1;
						Config.visibleCount = 3;
						Config.hiddenFlags = 0;
						Config.hoverIndex = 1;
						solver.rankScore = 0;
						subPhase = 1;
						break;
					}
					case 13:
						updateEnding();
						break;
					default:
						break;
					}
				}
				else
				{
					switchTitleOverlay(menuBackId, true);
					stage = 10;
				}
			}
			else
			{
				initFirstRun();
				if (isLoaded())
				{
					stage = 5;
				}
			}
		}
	}

    public void resume() {
        if (this.mode == 0) {
            setPauseState(2);
            if (this.activity != null && this.activity.glView != null) {
                this.activity.glView.onResume();
                this.activity.glView.requestRender();
            }
        }
    }

    public void renderFrame(GL10 gl) {
        // A paused renderer returns before touching the canvas, so the ad and layout steps at the
        // end of the method are skipped as well.
        if (paused) {
            return;
        }
        // The canvas keeps the GL handle for this frame only; its per-frame draw and quad counters
        // restart at zero here.
        canvas.gl = gl;
        canvas.dirty = true;
        canvas.drawCount = 0;
        canvas.drawFlags = 0;
        gl.glLoadIdentity();
        // Clear only the color buffer; no depth buffer is cleared, so draw
        // order alone decides what ends up on top.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // Vertex and texture-coordinate arrays are enabled every frame because the canvas draws
        // textured quads from client-side arrays.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Blending stays on for the whole frame so sprites with alpha composite over what was
        // drawn before them.
        gl.glEnable(GL10.GL_BLEND);
        // paused was checked at the top, so this branch always runs; screenTransition.draw() inside it
        // is still called once per drawn frame.
        if (!paused) {
            if (logoDone) {
                if (titleOverlayOpen) {
                    drawTitleOverlay();
                }
                switch (stage) {
                    case 11:
                        if (subScreen != 0) {
                            CardHelper.drawBackground(canvas, imageBank);
                        }
                        switch (subScreen) {
                            case 0:
                                drawDialog();
                                break;
                            case 1:
                                // subPhase 2 starts the menu transition once and moves to 3; state
                                // 3 waits for the transition to finish before dropping back to 0.
                                if (subPhase == 2) {
                                    screenTransition.initMode(1);
                                    subPhase = 3;
                                } else if (subPhase == 3 && screenTransition.update()) {
                                    subPhase = 0;
                                }
                                CardHelper.drawStakePanel(canvas, imageBank, stakeSettings, buffer);
                                if (freeMode) {
                                    // A bounce value of zero or less picks the "off" arrow image
                                    // and a positive value picks the "on" one; the scale grows 10%
                                    // per unit, so a bounce of 3 draws at 1.3x.
                                    if (this.bounce[0] <= 0) {
                                        SpriteImage leftOff = imageBank.loadImage(158);
                                        canvas.drawImageScaled(leftOff, 10, 153, (this.bounce[0] * 0.1f) + 1.0f, (this.bounce[0] * 0.1f) + 1.0f);
                                    } else {
                                        SpriteImage leftOn = imageBank.loadImage(159);
                                        canvas.drawImageScaled(leftOn, 10, 153, (this.bounce[0] * 0.1f) + 1.0f, (this.bounce[0] * 0.1f) + 1.0f);
                                    }
                                    if (this.bounce[1] <= 0) {
                                        SpriteImage rightOff = imageBank.loadImage(160);
                                        canvas.drawImageScaled(rightOff, 360, 153, (this.bounce[1] * 0.1f) + 1.0f, (this.bounce[1] * 0.1f) + 1.0f);
                                    } else {
                                        SpriteImage rightOn = imageBank.loadImage(161);
                                        canvas.drawImageScaled(rightOn, 360, 153, (this.bounce[1] * 0.1f) + 1.0f, (this.bounce[1] * 0.1f) + 1.0f);
                                    }
                                }
                                SpriteImage glow = imageBank.loadImage(145);
                                // Each glow level adds 20% to the scale, so a blinkCounter of 2 draws
                                // image 145 at 1.4x.
                                canvas.drawImageScaled(glow, 250, 207, (blinkCounter * 0.2f) + 1.0f, (blinkCounter * 0.2f) + 1.0f);
                                break;
                            case 6:
                                drawCharacterSelect();
                                break;
                            case 10:
                                drawIntermission();
                                break;
                            case 11:
                                drawScoreScreen();
                                break;
                            case 12:
                                drawGameOver();
                                break;
                            case 14:
                                // Phase 14 draws nothing while subPhase is 0.
                                if (subPhase == 0) {
                                    break;
                                }
                                messagePanel.fillImageId = 35;
                                messagePanel.fillColor = GlCanvas.packColor(79, 237, 60);
                                messagePanel.drawFrame(101, 220, 4, 4);
                                // flags is set after the first drawFrame call, so it applies to
                                // the second and third frames and not to the first.
                                messagePanel.flags = 128;
                                messagePanel.fillImageId = 34;
                                messagePanel.fillColor = GlCanvas.packColor(255, 0, 0);
                                messagePanel.drawFrame(195, 172, 4, 6);
                                messagePanel.fillImageId = 36;
                                messagePanel.fillColor = GlCanvas.packColor(71, 71, 255);
                                messagePanel.drawFrame(291, 243, 4, 3);
                                canvas.drawImage(imageBank.loadImage(28), 210, 208);
                                canvas.drawImage(imageBank.loadImage(29), 110, 252);
                                canvas.drawImage(imageBank.loadImage(30), 306, 264);
                                // Only actors whose draw() returns true are stepped and drawn;
                                // stepping advances their script state, so skipping draw() also
                                // freezes their animation.
                                for (int i = 0; i < 3; i++) {
                                    if (actors[i].draw()) {
                                        scriptDecoder.step(actors[i].state);
                                        drawSprite(actors[i].state, actors[i].posX, actors[i].posY, 0);
                                    }
                                }
                                canvas.drawImage(imageBank.loadImage(19), 230, 50);
                                drawSprites(0, 0);
                                // From subPhase 3 upward the screen is covered by a tile layer,
                                // with one sprite drawn on top near the bottom-right corner.
                                if (subPhase >= 3) {
                                    // Tile the background over the whole screen in 128-pixel blocks.
                                    SpriteImage tile = imageBank.loadImage(buttonTimers[0] + 37);
                                    // The column and row counts round up, so a 480-pixel width
                                    // gives 3 full tiles plus 1 partial tile, 4 columns in all,
                                    // and the right edge is covered.
                                    int columns = GlCanvas.logicalWidth / 128;
                                    if (GlCanvas.logicalWidth % 128 > 0) {
                                        columns++;
                                    }
                                    int rows = GlCanvas.logicalHeight / 128;
                                    if (GlCanvas.logicalHeight % 128 > 0) {
                                        rows++;
                                    }
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < columns; col++) {
                                            canvas.drawImage(tile, col * 128, row * 128);
                                        }
                                    }
                                    // pos and base are reset on every frame before the step, so
                                    // the sprite always restarts from the same animation entry.
                                    scriptStates[0].pos = 1;
                                    scriptStates[0].base = 0;
                                    scriptDecoder.step(scriptStates[0]);
                                    drawSprite(scriptStates[0], GlCanvas.logicalWidth - 60, GlCanvas.logicalHeight - 60, 0);
                                }
                                break;
                            case 15:
                                drawMessage();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        // Stage 12 draws the board only once subScreen has left 0 or subPhase has
                        // reached 2.
                        if (subScreen != 0 || subPhase >= 2) {
                            if (animTick > 0) {
                                playIntro();
                            } else {
                                int[] columnX = {5, 163, 325};
                                int[] columnY = {35, 35, 35};
                                // The height argument is logicalScreenWidth, not logicalScreenHeight; the fill
                                // covers a square sized by the width.
                                canvas.fillRectClipped(0, 0, logicalScreenWidth, logicalScreenWidth, GlCanvas.packColor(255, 255, 255));
                                if (!altBackground) {
                                    SpriteImage background = imageBank.loadImage(67);
                                    canvas.drawImage(background, 0, 0);
                                } else {
                                    // The alternate background is drawn 230 pixels above the top
                                    // edge, so only its lower part is visible.
                                    SpriteImage background = imageBank.loadImage(138);
                                    canvas.drawImage(background, 0, -230);
                                }
                                for (int i = 0; i < 4; i++) {
                                    if (actors[i].draw()) {
                                        scriptDecoder.step(actors[i].state);
                                        // Actor 0 gets effect 1 after its step and before drawing,
                                        // so every frame overrides whatever effect the step
                                        // produced.
                                        if (i == 0) {
                                            actors[i].state.effect = 1;
                                        }
                                        // actors[i].value must be at least 1, because it indexes
                                        // the offset tables as value - 1; the extra 19 moves every
                                        // actor down.
                                        drawSprite(actors[i].state, actors[i].posX + CardTables.actorOffsetX[actors[i].characterNum - 1][i], actors[i].posY + CardTables.actorOffsetY[actors[i].characterNum - 1][i] + 19, 0);
                                    }
                                }
                                SpriteImage footer = imageBank.loadImage(68);
                                canvas.drawImage(footer, 0, logicalScreenHeight - footer.getHeight());
                                SpriteImage scorePanel = imageBank.loadImage(44);
                                // panelSlideX slides the score panel left and panelSlideY slides the
                                // top panels up; both are capped during subScreen 7, at 200 and 50.
                                canvas.drawImage(scorePanel, 2 - panelSlideX, 198);
                                CardHelper.drawNumberAligned(30 - panelSlideX, 202, 2, seatChips[0], 5, 0, canvas, imageBank);
                                SpriteImage portrait = imageBank.loadImage(buttonTimers[2] + 70 - 1);
                                canvas.drawImage(portrait, 2 - panelSlideX, 168);
                                // Shared with the arrow drawing below, which relies on the value left by these loops.
                                int pos;
                                // After this loop pos is 3, and the arrow code further down starts
                                // from that value when none of its conditions reassign it.
                                for (pos = 0; pos < 3; pos++) {
                                    SpriteImage panel = imageBank.loadImage(44);
                                    canvas.drawImage(panel, columnX[pos] + 22, (columnY[pos] - 30) + 2 - panelSlideY);
                                    CardHelper.drawNumberAligned(columnX[pos] + 60 - 11, (columnY[pos] - 30) + 6 - panelSlideY, 2, seatChips[pos + 1], 5, 0, canvas, imageBank);
                                    SpriteImage face = imageBank.loadImage((actors[pos].turnOrder + 70) - 1);
                                    canvas.drawImage(face, columnX[pos] - 8, (columnY[pos] - 30) - panelSlideY);
                                }
                                if (subScreen == 1 && (subPhase == 0 || subPhase == 1)) {
                                    messagePanel.flags = 8;
                                    messagePanel.drawFrame((GlCanvas.logicalWidth - 144) >> 1, (GlCanvas.logicalHeight - 72) >> 1, 6, 3);
                                    // The round text appears only once panelSize reaches 3,
                                    // after the frame has had time to open.
                                    if (panelSize >= 3) {
                                        // The round label uses roundIndex + 1, so the counter is
                                        // zero-based and the first round shows as 1.
                                        String roundText = new StringBuilder("第 ").append(roundIndex + 1).append(" 局").toString();
                                        canvas.drawTextStroked(roundText, (GlCanvas.logicalWidth - canvas.measureText(roundText)) / 2, (GlCanvas.logicalHeight - GlCanvas.fontSize) / 2, GlCanvas.packColor(255, 255, 255), GlCanvas.packColor(0, 0, 0));
                                    }
                                }
                                if (subScreen == 7) {
                                    // The slide-out advances 40 pixels per frame horizontally and
                                    // 10 vertically, reaching its limits after 5 frames.
                                    if ((panelSlideX += 40) > 200) {
                                        panelSlideX = 200;
                                    }
                                    if ((panelSlideY += 10) > 50) {
                                        panelSlideY = 50;
                                    }
                                    int[] buttonIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113};
                                    // handCounts[0] must not exceed 14, the length of buttonIds, or
                                    // the loop indexes past the end of the array.
                                    for (pos = 0; pos < handCounts[0]; pos++) {
                                        tableCards[pos].sortKey = buttonIds[pos];
                                    }
                                }
                                int[] rowCounts = {3, 5, 5};
                                int[] rowX = {5, 140, 320};
                                int[] rowY = {173, 163, 173};
                                if (subScreen == 7 && !handConfirmed) {
                                    // Rows are drawn from the last to the first, so the earlier
                                    // rows end up on top where the rows overlap.
                                    for (int row = 2; row >= 0; row--) {
                                        for (pos = 0; pos < rowCounts[row]; pos++) {
                                            int offset = (pos + 1) * 16;
                                            canvas.drawImage(imageBank.loadImage(157), rowX[row] + offset, rowY[row]);
                                            // The icon goes on the last card slot of each row
                                            // only, 5 pixels to the left of that slot.
                                            if (pos == rowCounts[row] - 1) {
                                                CardHelper.drawIcon(rowX[row] + offset - 5, rowY[row], row, canvas, imageBank);
                                            }
                                        }
                                    }
                                }
                                if (rowFlashVisible) {
                                    int[] handSizes = {3, 5, 5};
                                    // rowFlashRow selects the hand size (3, 5 or 5), so it must be 0,
                                    // 1 or 2.
                                    for (int i = 0; i < handSizes[this.rowFlashRow]; i++) {
                                        scriptDecoder.step(this.rowFlashSprites[i]);
                                        canvas.drawImage(imageBank.loadImage(157), this.rowFlashSprites[i].posX, this.rowFlashSprites[i].posY);
                                        drawSprite(this.rowFlashSprites[i], this.rowFlashSprites[i].posX, this.rowFlashSprites[i].posY, 0);
                                    }
                                    CardHelper.drawIcon(this.rowFlashSprites[handSizes[this.rowFlashRow] - 1].posX - 5, this.rowFlashSprites[handSizes[this.rowFlashRow] - 1].posY, this.rowFlashRow, canvas, imageBank);
                                }
                                CardSprite.drawCards(canvas, imageBank, tableCards, 0, 104);
                                // Score numbers show only for subScreen 7, with no deal flags set, in
                                // phase 8 or later, and not in the result phases 14 to 16.
                                if (subScreen == 7 && specialHandBits == 0 && phase >= 8 && phase != 14 && phase != 15 && phase != 16) {
                                    int[] scoreX = {64, 200, 327};
                                    int[] scoreY = new int[3];
                                    int baseY = GlCanvas.logicalHeight - 92 - 10;
                                    scoreY[0] = baseY;
                                    scoreY[1] = baseY;
                                    scoreY[2] = baseY;
                                    // Config.currentRow + 1 columns are drawn; scoreX has 3
                                    // entries, so currentRow must stay at 2 or below.
                                    for (pos = 0; pos < Config.currentRow + 1; pos++) {
                                        // Negative values are drawn by magnitude with a different
                                        // style pair (0, 3), which distinguishes losses from
                                        // gains.
                                        if (baseValues[0][pos] < 0) {
                                            CardHelper.drawNumber(scoreX[pos], scoreY[pos], -baseValues[0][pos], 0, 3, canvas, imageBank);
                                        } else {
                                            CardHelper.drawNumber(scoreX[pos], scoreY[pos], baseValues[0][pos], 3, 1, canvas, imageBank);
                                        }
                                    }
                                    if (roundPoints[0] < 0) {
                                        CardHelper.drawNumber(440, GlCanvas.logicalHeight - 92, -roundPoints[0], 0, 3, canvas, imageBank);
                                    } else {
                                        CardHelper.drawNumber(440, GlCanvas.logicalHeight - 92, roundPoints[0], 3, 1, canvas, imageBank);
                                    }
                                }
                                drawSprites(0, 0);
                                CardSprite.drawCards(canvas, imageBank, cards, 0, 13);
                                if (phase == 11 && (subPhase == 1 || subPhase == 11)) {
                                    scriptStates[0].pos = 1;
                                    // CardSprite.bonusType picks the animation base; any value
                                    // from 4 upward shares base 36.
                                    if (CardSprite.bonusType == 0) {
                                        scriptStates[0].base = 53;
                                    } else if (CardSprite.bonusType == 1) {
                                        scriptStates[0].base = 54;
                                    } else if (CardSprite.bonusType == 2) {
                                        scriptStates[0].base = 34;
                                    } else if (CardSprite.bonusType == 3) {
                                        scriptStates[0].base = 35;
                                    } else {
                                        scriptStates[0].base = 36;
                                    }
                                    scriptDecoder.step(scriptStates[0]);
                                    // The sprite's height and width fields are used here as its
                                    // width and height for centering.
                                    drawSprite(scriptStates[0], (GlCanvas.logicalWidth - scriptStates[0].height) / 2, (GlCanvas.logicalHeight - scriptStates[0].width) / 2, 0);
                                }
                                Config.drawSlots(canvas, imageBank, effects);
                                hud.render(canvas, imageBank);
                                messagePanel.drawText();
                                bottomMenu.drawText();
                                if (phase == 15) {
                                    solver.drawStatusIcons(canvas, imageBank, lowerButtonPressed, upperButtonPressed, 0, pulse);
                                }
                                if (phase == 16) {
                                    solver.drawStatusIcons(canvas, imageBank, lowerButtonPressed, upperButtonPressed, 1, pulse);
                                }
                                if (subScreen == 7 && !handConfirmed) {
                                    // The marker bobs 0 or 2 pixels, changing every two frames of
                                    // the global counter.
                                    int bob = (FrameCounter.count & 3) >> 1;
                                    SpriteImage marker = imageBank.loadImage(188);
                                    canvas.drawImageScaled(marker, 410, bob * 2, this.pauseButtonScale, this.pauseButtonScale);
                                }
                                CardHelper.updateAnimation(canvas, imageBank);
                                if (phase != 2) {
                                    if (phase == 11) {
                                        switch (subPhase) {
                                            case 4:
                                                int baseY = (GlCanvas.logicalHeight - 174) / 2 + 30 + 76;
                                                // Bit 0 of CardHelper.frameTicks is tested; since flags
                                                // is incremented every frame, a card is queued on
                                                // every other frame while timer is above 34.
                                                if ((CardHelper.frameTicks & 1) == 0 && this.timer > 34) {
                                                    for (int i = 0; i < 1; i++) {
                                                        queueSprite(1, 62, 12, nextRandom(15) + 108, baseY - nextRandom(35), (byte) 8);
                                                        // This marks the sprite just added by queueSprite,
                                                        // which must have raised spriteCount by one.
                                                        sprites[spriteCount - 1].behaviorFlags |= 1024;
                                                    }
                                                }
                                                // While consumeDelay() returns true the state holds;
                                                // it moves on once the delay is used up.
                                                if (!consumeDelay()) {
                                                    subPhase = 7;
                                                }
                                                break;
                                            case 5:
                                                if (!consumeDelay()) {
                                                    subPhase = 13;
                                                }
                                                break;
                                            case 8:
                                            case 9:
                                                // The popup is drawn only when a label is set; its
                                                // width is panelSize tiles of 24 pixels, and the
                                                // text appears once the frame is wider than 6 tiles.
                                                if (messagePanel.labels[1] != null) {
                                                    messagePanel.flags = 8;
                                                    messagePanel.drawFrame((GlCanvas.logicalWidth - (panelSize * 24)) / 2, (GlCanvas.logicalHeight - 120) / 2, panelSize, 5);
                                                    if (panelSize > 6) {
                                                        canvas.drawTextStroked(messagePanel.labels[1], (GlCanvas.logicalWidth - canvas.measureText(messagePanel.labels[1])) / 2, (GlCanvas.logicalHeight - GlCanvas.fontSize) / 2, GlCanvas.packColor(255, 255, 255), GlCanvas.packColor(0, 0, 0));
                                                    }
                                                }
                                                break;
                                            case 11:
                                                if (!consumeDelay()) {
                                                    subPhase = 12;
                                                }
                                                break;
                                            case 12:
                                                for (int i = 1; i < 4; i++) {
                                                    // sweepPairs[sweepCount + 1][0] is one-based: 0 means the
                                                    // player and 1 to 3 name actors 0 to 2. Every other
                                                    // actor is reset to position (8, 40).
                                                    if (i != sweepPairs[sweepCount + 1][0]) {
                                                        actors[i - 1].setPose(8, 40);
                                                    }
                                                }
                                                if (sweepPairs[sweepCount + 1][0] > 0) {
                                                    actors[sweepPairs[sweepCount + 1][0] - 1].drawLabel(sweepPairs[sweepCount + 1][0] - 1, 9, 9, messagePanel, opponentIds[sweepPairs[sweepCount + 1][0] - 1], 0, -1);
                                                } else {
                                                    hud.text.delete(0, hud.text.length());
                                                    hud.text.append("玩家 一條龍 ");
                                                    messagePanel.labels[1] = new String(hud.text.toString());
                                                    panelSize = 1;
                                                }
                                                this.timer = 30;
                                                // Deal flag bits 512 and 1024 override the second
                                                // column; when both are set, 1024 is checked last
                                                // and its value of 108 wins.
                                                if ((specialHandBits & 512) != 0) {
                                                    sweepPairs[sweepCount + 1][1] = 36;
                                                }
                                                if ((specialHandBits & 1024) != 0) {
                                                    sweepPairs[sweepCount + 1][1] = 108;
                                                }
                                                // Clearing the flag counter here restarts the parity
                                                // timing used by the popup and the arrow blink.
                                                CardHelper.frameTicks = 0;
                                                subPhase = 9;
                                                break;
                                            case 13:
                                                for (int i = 1; i < 4; i++) {
                                                    if (i != sweepPairs[sweepCount][0]) {
                                                        actors[i - 1].setPose(8, 40);
                                                    }
                                                }
                                                if (sweepPairs[sweepCount][0] > 0) {
                                                    // An actor win takes 6 from roundPoints[0] and a player
                                                    // win adds 18.
                                                    roundPoints[0] -= 6;
                                                    actors[sweepPairs[sweepCount][0] - 1].drawLabel(sweepPairs[sweepCount][0] - 1, 13, 9, messagePanel, opponentIds[sweepPairs[sweepCount][0] - 1], 0, -1);
                                                } else {
                                                    roundPoints[0] += 18;
                                                    hud.text.delete(0, hud.text.length());
                                                    hud.text.append("玩家 全壘打 ");
                                                    messagePanel.labels[1] = new String(hud.text.toString());
                                                    panelSize = 1;
                                                }
                                                this.timer = 30;
                                                subPhase = 9;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (solver.rankScore > 8) {
                                    int rightX;
                                    if (altCountTable[0] == dialogChoice.index) {
                                        pos = GlCanvas.logicalWidth;
                                        rightX = pos - 7 - 3;
                                    } else {
                                        rightX = 0;
                                    }
                                    // These two checks come after the first one, so they override
                                    // it; an altCountTable[0] of 7 puts the right arrow off-screen
                                    // at width + 7.
                                    if (altCountTable[0] > 7 && altCountTable[0] < dialogChoice.index) {
                                        rightX = GlCanvas.logicalWidth - 7 - 3;
                                        pos = 3;
                                    }
                                    if (altCountTable[0] == 7) {
                                        rightX = GlCanvas.logicalWidth + 7;
                                        pos = 3;
                                    }
                                    SpriteImage arrows = imageBank.loadImage(10);
                                    // Bit 2 of the flag counter moves each arrow by one pixel in
                                    // opposite directions, so the arrows blink in place.
                                    canvas.drawImageClipped(arrows, 0, 7, 12, pos + ((CardHelper.frameTicks & 4) >> 2), solver.iconY + 2);
                                    canvas.drawImageClipped(arrows, 1, 7, 12, rightX + ((~(CardHelper.frameTicks & 4)) >> 2), solver.iconY + 2);
                                }
                            }
                        }
                        // Phases 8 and 18 are drawn after the board, so they appear on top of it.
                        if (subScreen == 8) {
                            drawMenu();
                            break;
                        }
                        if (subScreen == 18) {
                            drawSettings();
                        }
                        break;
                    case 13:
                        drawEnding();
                        break;
                    default:
                        break;
                }
            } else {
                runLogo();
            }
            screenTransition.draw();
        }
        // This per-frame counter drives the blink timings elsewhere and still advances while the
        // board is not shown.
        CardHelper.frameTicks++;
        drawOnScreenPad();
        if (topBannerOn != 0) {
            bannerHeight = this.adManager.topBannerHeight;
            // This compares seconds modulo 60, so retries happen only when more than 10 seconds
            // into each minute have passed since the last check.
            if (((System.currentTimeMillis() - lastNetworkCheck) / 1000) % 60 > 10) {
                if (!(this.adManager.initialized && this.adManager.topBannerVisible)) {
                    // After three failed retries the ad is hidden and the zoom is reset to 0,
                    // giving the full view back to the game.
                    if (this.adManager.topBannerState < 3) {
                        this.adManager.showTopBannerAsync();
                        canvas.setZoom(bannerHeight);
                    } else {
                        this.adManager.hideTopBannerAsync();
                        canvas.setZoom(0);
                    }
                    lastNetworkCheck = System.currentTimeMillis();
                }
            }
            if (this.adManager.isTopBannerVisible()) {
                // A frame rate below 8 increments centerY, which wraps back to 0 after 30.
                if (frameClock.getRate() < 8) {
                    centerY++;
                }
                if (centerY > 30) {
                    centerY = 0;
                }
                if (this.adManager.topBannerState < 3) {
                    canvas.setZoom(bannerHeight);
                } else {
                    this.adManager.hideTopBannerAsync();
                    canvas.setZoom(0);
                }
            } else {
                canvas.setZoom(0);
            }
        }
    }

	/** Lays out the 13 cards of the given hand as sprites flying in from the top, row by row */
	void dealCards(int player) {
		CardSprite.bonusType = 4;
		// Row index for each of the 13 cards: 1 in the top row, 3 in each of the next two rows,
		// and 5 in the bottom row.
		int[] rows = {0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3};
		// Rows start later from the top down: the top row waits 30 and the bottom row starts at
		// once, so the deal arrives bottom row first.
		byte[] rowDelays = {30, 20, 10, 0};
		int[] columnX = {73, 40, 70, 100, 24, 54, 84, 114, 10, 40, 70, 100, 130};
		short[] rowY = {100, 178, 252, 336};
		for (int card = 0; card < 13; card++) {
			queueSprite(1, 28, 8, columnX[card] + 60, -83, (byte) 10);
			// Sets up the actor just appended by queueSprite, which is the last entry at spriteCount -
			// 1.
			this.sprites[spriteCount - 1].velocityY = 32;
			this.sprites[spriteCount - 1].landingY = (short) (rowY[rows[card]] + 16);
			this.sprites[spriteCount - 1].bitmapId = 4;
			this.sprites[spriteCount - 1].cropX = (short) card;
			this.sprites[spriteCount - 1].delayTicks = rowDelays[rows[card]];
			cards[card].posX = columnX[card] + 14 + 6 + 60;
			cards[card].posY = -80;
			cards[card].faceIndex = GameRenderer.cardRanks[this.handCards[player][card]];
			cards[card].suitIndex = cardSuits[this.handCards[player][card]];
			cards[card].stateFlags = 1;
			// Draw order starts at 91 for the first card, so later cards are drawn above earlier
			// ones.
			cards[card].sortKey = card + 104 - 13;
			// Marks the hand slot as emptied after its card has moved to a sprite; handCounts is
			// zeroed below to match.
			this.handCards[player][card] = 99;
		}
		placeSprites(player, 0, false);
		handCounts[player] = 0;
	}

	/**
	 * Picks the index of the best pattern among count candidates for the given rule. keys, order
	 * and candidates are caller-owned scratch arrays of at least count entries, and their contents
	 * are overwritten.
	 */
	int findBestSet(int[] hand, int[][] patterns, int count, int rule, int[] keys, int[] order, int[] candidates) {
		int pos = 0;
		// With a single candidate there is nothing to compare, so index 0 is returned without
		// touching the scratch arrays.
		if (count == 1) {
			return 0;
		}
		int idx = 0;
		int first = 0;
		for (; idx < count; idx++) {
			if (rule == 4) {
				int[] row = patterns[GameRenderer.comboRowByRank[rule]];
				int base = GameRenderer.colStride[rule] * idx;
				keys[idx] = GameRenderer.cardRanks[hand[row[GameRenderer.colStride[rule] - 1 + base]]];
			} else if (rule == 1) {
				int[] row = patterns[GameRenderer.comboRowByRank[rule]];
				first = GameRenderer.cardRanks[hand[row[GameRenderer.colStride[rule] * idx]]];
				int second = GameRenderer.cardRanks[hand[patterns[GameRenderer.comboRowByRank[rule]][GameRenderer.colStride[rule] * idx + 2]]];
				if (first != 0 && second != 0) {
					if (first > second) {
						keys[idx] = first;
					} else {
						keys[idx] = second;
					}
				} else {
					keys[idx] = 0;
				}
			} else {
				keys[idx] = GameRenderer.cardRanks[hand[patterns[GameRenderer.comboRowByRank[rule]][GameRenderer.colStride[rule] * idx]]];
			}
			order[idx] = idx;
		}
		// Sorts keys ascending and carries order along with it, so order[count - 1] is the
		// candidate with the highest key.
		CardHelper.quickSortPaired(keys, order, 0, idx - 1);
		int last = count - 1;
		int result = order[last];
		pick: {
			if (rule == 5) {
				int top = keys[last];
				int same = 0;
				// Counts how many candidates tie on the top key; the tied ones are the last `same`
				// entries of order after the sort.
				for (int k = last; k >= 0; k--) {
					if (keys[k] == top) {
						same++;
					}
				}
				System.arraycopy(order, count - same, candidates, 0, same);
				int k;
				int lastCandidate = k = same - 1;
				int sum = 0;
				for (; k >= 0; k--) {
					keys[k] = GameRenderer.cardRanks[hand[patterns[GameRenderer.comboRowByRank[rule]][GameRenderer.colStride[rule] * candidates[k] + 3]]];
					sum += GameRenderer.cardRanks[keys[k]];
				}
				CardHelper.quickSortPaired(keys, candidates, 0, lastCandidate);
				if (sum > 0) {
					for (int m = 0; m < same; m++) {
						if (keys[m] > 0) {
							result = candidates[m];
							break pick;
						}
					}
					result = k;
				} else {
					result = candidates[0];
				}
			}
		}
		// Rule 1 breaks ties on the top rank by the other of its two compared cards.
		if (rule == 1) {
			int top = keys[last];
			int same = 0;
			// This loop consumes last, so it ends at -1.
			for (; last >= 0; last--) {
				if (keys[last] == top) {
					same++;
				}
			}
			int n = 0;
			for (int k = count - same; k < count; k++) {
				candidates[n] = order[k];
				n++;
			}
			int k;
			int lastCandidate = k = same - 1;
			for (; k >= 0; k--) {
				int[] row = patterns[GameRenderer.comboRowByRank[rule]];
				first = GameRenderer.cardRanks[hand[row[GameRenderer.colStride[rule] * candidates[k]]]];
				int second = GameRenderer.cardRanks[hand[patterns[GameRenderer.comboRowByRank[rule]][GameRenderer.colStride[rule] * candidates[k] + 2]]];
				if (first == top) {
					keys[k] = second;
				} else {
					keys[k] = first;
				}
			}
			CardHelper.quickSortPaired(keys, candidates, 0, lastCandidate);
			if (first > 0) {
				for (; pos < same; pos++) {
					if (keys[pos] > 0) {
						return candidates[pos];
					}
				}
				return k;
			}
			result = candidates[0];
		}
		return result;
	}

	boolean updateSettings() {
		// settingsStep is a step counter. 0 lays out the buttons, 10 handles input, 80 and 85 wait on
		// consumeDelay, 90 and 95 grow a scale, and 100 finishes the menu.
		if (this.settingsStep != 0) {
			int x = 80;
			if (this.settingsStep != 10) {
				if (this.settingsStep != 80) {
					if (this.settingsStep != 85) {
						if (this.settingsStep != 90) {
							if (this.settingsStep != 95) {
								if (this.settingsStep == 100) {
									gameMode = 0;
									return true;
								}
							} else {
								// The scale grows 0.2 per frame and moves on to step 100 once it
								// passes 1.5.
								scales[1] += 0.2F;
								if (scales[1] > 1.5F) {
									this.settingsStep = 100;
								}
							}
						} else {
							scales[0] += 0.2F;
							if (scales[0] > 1.5F) {
								this.settingsStep = 100;
							}
						}
					} else if (!consumeDelay()) {
						this.settingsStep = 90;
					}
				} else if (!consumeDelay()) {
					this.settingsStep = 95;
					// On restore, the saved BGM flag, card offset and volume are applied again.
					if (!(soundOn = savedSoundOn)) {
						soundBank.stopPlayback();
						soundBank.setEnabled(false);
					} else {
						soundBank.setEnabled(true);
						if (atTitle) {
							soundBank.playSound(9, true, false);
						} else {
							soundBank.playSound(10, true, false);
						}
					}
					BitmapCache.region = savedRegion;
					byte level = this.musicVolume = (byte) savedVolume;
					FairyTaleCard13Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
				}
			} else if (inputState.isJustPressed(11)) {
				saveConfig();
				this.settingsStep = 85;
				soundBank.playOnce(16);
				timer = 3;
			} else if (inputState.isJustPressed(12)) {
				System.out.println("restore all");
				this.settingsStep = 80;
				soundBank.playOnce(16);
				timer = 3;
			} else {
				if (inputState.isJustPressed(9) || inputState.isJustPressed(10)) {
					if (inputState.isJustPressed(9)) {
						soundOn = true;
					}
					if (inputState.isJustPressed(10)) {
						soundOn = false;
					}
					soundBank.playOnce(16);
					if (!soundOn) {
						soundBank.stopPlayback();
						soundBank.setEnabled(false);
					} else {
						soundBank.setEnabled(true);
						if (atTitle) {
							soundBank.playSound(9, true, false);
						} else {
							soundBank.playSound(10, true, false);
						}
					}
				}
				// volume slider: touch x clamped to 80..375
				if (dragX > 0 && touchReleased == 0 && inputState.inRect(0, 170, 480, 220)) {
					int touchX = GameEngine.touchX;
					// Touch x is clamped to 80..375; for example, x = 200 gives volumeSliderPos 109,
					// which is then divided by volumeGap.
					if (touchX >= 80) {
						x = touchX;
					}
					if (x > 375) {
						x = 375;
					}
					x -= 52;
					byte level = this.musicVolume = (byte) ((volumeSliderPos = x - 39) / volumeGap);
					FairyTaleCard13Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
				}
			}
		} else {
			this.settingsStep = 10;
			hudActive = false;
			inputState.setSlotIds(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15});
			int[] left = new int[10];
			int[] top = new int[10];
			int[] width = new int[10];
			int[] height = new int[10];
			hudActive = false;
			// Only entries 0 and 3 to 6 are filled; the rest stay zero-sized.
			left[0] = -GlCanvas.surfaceWidth;
			top[0] = GlCanvas.surfaceHeight;
			height[0] = 0;
			width[0] = 0;
			int buttonX = left[3] = GlCanvas.offsetX + 180;
			int buttonY = top[3] = GlCanvas.offsetY + 54 + 78;
			width[3] = 40;
			height[3] = 40;
			left[4] = buttonX + 160;
			top[4] = buttonY;
			width[4] = 40;
			height[4] = 40;
			left[5] = GlCanvas.offsetX + 64 + 37;
			int lowerY = top[5] = GlCanvas.offsetY + 247 + 14;
			width[5] = 37;
			height[5] = 20;
			left[6] = GlCanvas.offsetX + 347 + 37;
			top[6] = lowerY;
			width[6] = 37;
			height[6] = 20;
			canvas.setRegionTable(left, top, width, height, false);
			inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
		}
		return false;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While paused is set nothing is ticked, updated or paced, so the GL thread returns at
		// once.
		if (!paused) {
			frameClock.tick();
			// Input, logic and drawing run only in mode 2 while the canvas is not busy; in load
			// mode only the frame counter and pacing run.
			if (!GlCanvas.dirty && mode == 2) {
				// Key slots 7 to 23 are fed in a fixed order. Note that slotIds[10] maps to slot 18
				// and slotIds[11] to slot 17, so reordering these lines would swap those two buttons.
				inputState.updateSlot(FrameCounter.lastTime, 7, inputState.isFlagged(GameEngine.slotIds[0]));
				inputState.updateSlot(FrameCounter.lastTime, 8, inputState.isFlagged(GameEngine.slotIds[1]));
				inputState.updateSlot(FrameCounter.lastTime, 9, inputState.isFlagged(GameEngine.slotIds[2]));
				inputState.updateSlot(FrameCounter.lastTime, 10, inputState.isFlagged(GameEngine.slotIds[3]));
				inputState.updateSlot(FrameCounter.lastTime, 11, inputState.isFlagged(GameEngine.slotIds[4]));
				inputState.updateSlot(FrameCounter.lastTime, 12, inputState.isFlagged(GameEngine.slotIds[5]));
				inputState.updateSlot(FrameCounter.lastTime, 13, inputState.isFlagged(GameEngine.slotIds[6]));
				inputState.updateSlot(FrameCounter.lastTime, 14, inputState.isFlagged(GameEngine.slotIds[7]));
				inputState.updateSlot(FrameCounter.lastTime, 15, inputState.isFlagged(GameEngine.slotIds[8]));
				inputState.updateSlot(FrameCounter.lastTime, 16, inputState.isFlagged(GameEngine.slotIds[9]));
				inputState.updateSlot(FrameCounter.lastTime, 18, inputState.isFlagged(GameEngine.slotIds[10]));
				inputState.updateSlot(FrameCounter.lastTime, 17, inputState.isFlagged(GameEngine.slotIds[11]));
				inputState.updateSlot(FrameCounter.lastTime, 19, inputState.isFlagged(GameEngine.slotIds[12]));
				inputState.updateSlot(FrameCounter.lastTime, 20, inputState.isFlagged(GameEngine.slotIds[13]));
				inputState.updateSlot(FrameCounter.lastTime, 21, inputState.isFlagged(GameEngine.slotIds[14]));
				inputState.updateSlot(FrameCounter.lastTime, 22, inputState.isFlagged(GameEngine.slotIds[15]));
				inputState.updateSlot(FrameCounter.lastTime, 23, inputState.isFlagged(GameEngine.slotIds[16]));
				// This whole block is skipped while flag 0x1000000 is set; with 0x400 set, held
				// buttons are ignored but the tick limit still applies.
				if ((0x1000000 & gameState.flags) == 0) {
					int finished;
					int touched;
					if ((gameState.flags & 0x400) == 0) {
						touched = !GameState.inputEngine.isHeld(19) && !GameState.inputEngine.isHeld(9) ? 0 : 1;
						if (GameState.inputEngine.isHeld(20) || GameState.inputEngine.isHeld(15)) {
							touched = 1;
						}
						if (GameState.inputEngine.isHeld(21) || GameState.inputEngine.isHeld(11)) {
							touched = 1;
						}
						if (GameState.inputEngine.isHeld(22) || GameState.inputEngine.isHeld(13)) {
							touched = 1;
						}
						if (GameState.inputEngine.isSet(12) || GameState.inputEngine.isSet(23) || GameState.inputEngine.isSet(23) || isKey12Pressed()) {
							finished = 1;
							touched = 1;
						} else {
							finished = 0;
						}
					} else {
						touched = 0;
						finished = 0;
					}
					// A positive limit counts one tick per frame; when ticks reaches limit, the
					// frame is treated as both touched and finished. A limit of zero or less
					// disables the count.
					if (gameState.limit > 0L) {
						if (gameState.ticks >= gameState.limit) {
							finished = 1;
							touched = 1;
						} else {
							gameState.ticks += 1L;
						}
					}
					if (touched == 1) {
						gameState.flags |= 0x20000;
					}
					// 0x8000000 is set only when a finish happens while 0x4000000 or 0x10000000 is
					// already set.
					if ((0x4000000 & gameState.flags) != 0 && finished == 1) {
						gameState.flags = gameState.flags | 0x8000000;
					}
					if ((0x10000000 & gameState.flags) != 0 && finished == 1) {
						gameState.flags = gameState.flags | 0x8000000;
					}
				}
				handleInput: {
					if (titleOverlayOpen) {
						if (titleState == 50) {
							if (panelCols == 0 && bonusLevel == 0) {
								int slot = 29;
								// Scans touch slots from 29 down to 0 and stops at the first one
								// in touch state 5. This loop always exits after a single pass.
								while (true) {
									int found;
									if (slot >= 0) {
										if (!inputState.isRepeat(slot, 5)) {
											slot--;
											continue;
										}
										found = 1;
									} else {
										found = 0;
									}
									if (found != 0) {
										// A positive comboCount leaves the result screen and
										// returns to state 20, with both cooldowns set to 10
										// frames to stop the same touch from acting again.
										if (comboCount > 0) {
											bonusLevel = 10;
											panelCols = 10;
											panelOpen = false;
											if (atTitle) {
												showMainMenu();
											}
											titleState = 20;
											break;
										}
										panelOpen = true;
										comboCount = comboCount + 0;
									}
									break;
								}
							}
						} else if (titleState != 95) {
							if (titleState == 90) {
								if (inputState.isJustPressed(7) || inputState.isJustPressed(8) || inputState.isJustPressed(16)) {
									yesNoChoice = 1;
									if (inputState.isJustPressed(7)) {
										yesNoChoice = 0;
									}
									if (yesNoChoice == 1) {
										titleState = 20;
										setupHud();
										hudActive = true;
									} else {
										switchTitleOverlay(menuCloseId, false);
										GameRenderer.stage = 5;
										releaseImages();
									}
								}
							} else if (titleState == 65) {
								if (inputState.isJustPressed(7) || inputState.isJustPressed(8) || inputState.isJustPressed(16)) {
									yesNoChoice = 1;
									if (inputState.isJustPressed(7)) {
										yesNoChoice = 0;
									}
									if (yesNoChoice == 1) {
										titleState = 20;
										showMainMenu();
									} else {
										titleState = 80;
									}
									gameMode = 0;
								}
							} else if (titleState != 70 && titleState == 20) {
								int confirmed;
								if (atTitle) {
									// a menu button confirms after being selected and then pressed again
									int[] buttons = {12, 10, 7, 17, 14, 8, 16};
									int index = 0;
									while (index < 7) {
										if (!inputState.isJustPressed(buttons[index])) {
											index++;
											continue;
										}
										selectedIndex = index;
										// The first press only moves the selection and plays a
										// sound. A second press on the already selected button
										// starts the confirm bounce.
										if (choiceIndex != index) {
											soundBank.playOnce(14);
											choiceIndex = index;
										} else {
											confirmPending = 1;
											soundBank.playOnce(15);
											confirmPressed = true;
										}
										break;
									}
									if (confirmPressed) {
										bounce[selectedIndex]++;
										// The bounce runs for four frames, then resets and
										// confirms the selection.
										if (bounce[selectedIndex] > 3) {
											confirmPending = 0;
											bounce[selectedIndex] = 0;
											confirmed = 1;
										} else {
											confirmed = 0;
										}
									} else {
										confirmed = 0;
									}
								} else {
									confirmed = 0;
								}
								if (!atTitle) {
									if (inputState.isJustPressed(10) || inputState.isJustPressed(10)) {
										switchTitleOverlay(menuCloseId, false);
										panelOpen = true;
										break handleInput;
									}
									int pressed;
									if (!inputState.isJustPressed(12) && !inputState.isJustPressed(23) && !inputState.isJustPressed(23) && !inputState.isJustPressed(23)) {
										pressed = 0;
									} else {
										pressed = 1;
									}
									if (pressed == 1) {
										soundBank.playOnce(23);
									}
									if (pressed == 1) {
										confirmed = 1;
									}
								}
								if (confirmed == 1) {
									panelOpen = true;
									if (atTitle) {
										int choice = selectedIndex;
										// Without extraSlots, button 4 behaves as button 5, which
										// matches no branch below, so nothing starts.
										if (!extraSlots && choice == 4) {
											choice = 5;
										}
										if (choice == 0) {
											checkNetwork(1);
											int k = 0;
											while (true) {
												if (k >= GameRenderer.bonusPoints.length) {
													break;
												}
												GameRenderer.bonusPoints[k] = 0;
												k++;
											}
											subScreen = 2;
											subPhase = 0;
											phase = 0;
											freeMode = false;
											loadFromSave = false;
											gameMode = 1;
											titleState = 80;
										} else if (choice == 1) {
											checkNetwork(1);
											switchTitleOverlay(menuCloseId, true);
											freeMode = false;
											loadFromSave = true;
											enterIntermission();
										} else if (choice == 3) {
											titleState = 95;
											gameMode = 1;
											timer = 2;
										} else if (choice == 4) {
											titleState = 60;
											linkChoice = -1;
											setupHud();
										} else if (choice == 2) {
											checkNetwork(1);
											subScreen = 4;
											subPhase = 5;
											phase = 0;
											freeMode = true;
											loadFromSave = false;
											switchTitleOverlay(menuCloseId, true);
											setupTouchZone(0, 0, 480, 130);
											selectedIndex = 0;
											GameRenderer.stage = 11;
											subScreen = 5;
											subPhase = 0;
											creditsScrollY = 0;
											for (int k = 0; k < 3; k++) {
												opponentIds[k] = -1;
											}
											for (int k = 0; k < 15; k++) {
												pickedCharacters[k] = -1;
											}
											colCursor = 0;
											selectStep = 0;
											timer = 10;
										}
									}
								}
							}
						}
					} else if (!gameRunning) {
						// stage != 0 is implied by stage == 20; only stage 20 is handled here.
						if (GameRenderer.stage != 0 && GameRenderer.stage == 20) {
							// chainIndex 20 was set on the previous frame by a confirm; this frame
							// performs the return through menuBackId.
							if (this.chainIndex == 20) {
								this.chainIndex = 0;
								switchTitleOverlay(menuBackId, false);
							} else if (!inputState.isJustPressed(23) && !inputState.isJustPressed(17)) {
								inputState.isJustPressed(12);
							} else if (hudActive) {
								this.chainIndex = 20;
								gameMode = 1;
							}
						}
					}
				}
				update();
				renderFrame(gl);
				inputState.clearMarked();
			}
			// frame pacing: sleep most of the remaining frame time, then spin for the rest
			long nanoTime = System.nanoTime();
			// Time spent since the end of the previous frame, including this frame's update and
			// draw; frameBudgetNanos is the per-frame budget.
			long spent = nanoTime - this.lastFrameEnd;
			long remaining = frameBudgetNanos - spent;
			// Sleep only down to 15 ms before the deadline, because Thread.sleep can overshoot;
			// the busy-wait below covers the last stretch. For example, 30 ms remaining sleeps 15
			// ms and then spins until 30 ms after nanoTime.
			if (remaining > 15000000L) {
				try {
					Thread.sleep((remaining - 15000000L) / 1000000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Spins until the full remaining budget has passed. When remaining is zero or negative
			// the loop exits at once, so a slow frame is never padded.
			while (System.nanoTime() - nanoTime < remaining) {}
			// Marks the end of this frame, so the next frame's spent time counts from here, after
			// the wait.
			this.lastFrameEnd = System.nanoTime();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		activity.displayWidth = width;
		activity.displayHeight = height;
		GlCanvas.viewWidth = width;
		GlCanvas.viewHeight = height;
		GlCanvas.canvasHeight = height;
		// The surface is scaled to a fixed 480x320 logical screen; logicalScreenWidth and logicalScreenHeight
		// are read back only after the resize.
		canvas.applyViewport(gl, activity.displayWidth, activity.displayHeight, 480, 320);
		canvas.setViewport(0, 0, 480, 320);
		logicalScreenWidth = GlCanvas.logicalWidth;
		logicalScreenHeight = GlCanvas.logicalHeight;
		try {
			if (adManager != null) {
				canvas.setZoom(0);
				if (adManager.isTopBannerVisible()) {
					// A banner at state 3 or later is stopped and the shift is cleared; an earlier
					// one keeps the bannerHeight shift.
					if (adManager.topBannerState >= 3) {
						adManager.hideTopBannerAsync();
						canvas.setZoom(0);
					} else {
						canvas.setZoom(this.bannerHeight);
					}
				} else {
					canvas.setZoom(0);
				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		canvas.init(gl, textRenderer, activity.displayWidth, activity.displayHeight, 480, 320);
		canvas.setViewport(0, 0, 480, 320);
		logicalScreenWidth = GlCanvas.logicalWidth;
		logicalScreenHeight = GlCanvas.logicalHeight;
		if (mode == 1) {
			setPauseState(2);
			if (!renderTimerStarted) {
				renderTimerStarted = true;
				// Guarded by renderTimerStarted so a recreated surface does not start a second 34 ms
				// timer.
				new Timer().schedule(new RenderTimerTask(this), 0L, 34L);
			}
		}
	}

	class Entry {
		int showRowBonus(int group) {
			int[] slotOrder = {2, 5, 6, 7};
			for (int step = 0; step < 4; step++) {
				int targetSlot;
				if (step < 2) {
					targetSlot = step;
				} else {
					targetSlot = Config.currentRow;
				}

				int queueIndex = comboRowByRank[slotOrder[step]];
				// For steps 2 and 3 the target slot is Config.currentRow itself, so only the
				// hand count decides. Steps 0 and 1 also need the selection to equal the step.
				if (comboCounts[queueIndex] <= 0 || Config.currentRow != targetSlot) {
					continue;
				}

				soundBank.playOnce(25);
				subPhase = 0;
				phase = 11;
				CardSprite.bonusType = step;
				int rowY = GlCanvas.logicalHeight / 2 + 15;
				int[] xOffsets = {4, 6, 6, 7};
				int offsetX = xOffsets[step];

				int visibleCount;
				if (step == 0) {
					visibleCount = 3;
				} else {
					visibleCount = 5;
				}

				int[] layout = CardSprite.layouts[group][Config.currentRow];
				// The row is centred on screen. With 5 cards of width 80, startX is (logicalScreenWidth -
				// 400) / 2.
				int startX = (logicalScreenWidth - visibleCount * 80) / 2;

				for (int i = 0; i < visibleCount; i++) {
					int slotX = i * 80 + startX;

					// queueSprite appends a sprite, so spriteCount - 1 is the entry just queued.
					queueSprite(1, 28, 8, slotX, -43, (byte) 10);
					sprites[spriteCount - 1].velocityY = 32;
					sprites[spriteCount - 1].landingY = (short) rowY;
					sprites[spriteCount - 1].bitmapId = step;
					sprites[spriteCount - 1].cropX = (short) i;
					sprites[spriteCount - 1].delayTicks = 0;

					cards[i].posX = slotX + offsetX;
					cards[i].posY = sprites[spriteCount - 1].screenY - 90 + 32;
					cards[i].faceIndex = cardRanks[layout[i]];
					cards[i].suitIndex = cardSuits[layout[i]];
					cards[i].stateFlags = 128;
					cards[i].sortKey = i + 104 - 13;
				}

				// Only the first matching step is used, and it returns 1. A result of 0 means
				// nothing was picked and no state changed.
				return 1;
			}

			return 0;
		}
	}

	void updateIntermission() {
		switch (phase) {
			case 0: {
				switch (subPhase) {
					case 1: {
						// Column 0 records whether a seat still had chips before the stages below
						// reset them. Seats with 0 chips are the ones replaced.
						comboSets = new int[4][2];
						for (int seat = 0; seat < 3; seat++) {
							if (seatChips[seat + 1] <= 0) {
								comboSets[seat][0] = 0;
							} else {
								comboSets[seat][0] = 1;
							}
						}
						CardHelper.frameTicks = 20;
						subPhase = 5;
						selectedIndex = 2;
						break;
					}
					case 2: {
						// slide out the seats that have run out of chips
						int done = 0;
						for (int seat = 0; seat < 3; seat++) {
							if (comboSets[seat][0] > 0) {
								done |= 1 << seat;
							} else if (seat == 0) {
								if (actors[seat].posX > -60) {
									actors[seat].posX -= 16;
								} else {
									done |= 1;
								}
							} else if (seat == 1) {
								if (actors[seat].posY > -60) {
									actors[seat].posY -= 16;
								} else {
									done |= 2;
								}
							} else {
								if (actors[seat].posX < GlCanvas.logicalWidth + 60) {
									actors[seat].posX += 16;
								} else {
									done |= 4;
								}
							}
						}
						if (done == 7) {
							// Chips are reset only after every leaving seat is off screen, so the
							// departing characters slide away still showing their old counts.
							for (int i = 0; i < 4; i++) {
								seatChips[i] = CardTables.startScores[storyStage];
							}
							actors[3].chipCount = seatChips[0];
							for (int seat = 0; seat < 3; seat++) {
								actors[seat].chipCount = seatChips[seat + 1];
								actors[seat].flags &= ~0x10;
								if (comboSets[seat][0] <= 0) {
									// seat a new character from the deck
									opponentIds[seat] = opponentOrder[opponentCursor];
									actors[seat].characterNum = opponentIds[seat] + 1;
									actors[seat].pose = 9;
									actors[seat].setPose(0, -1);
									opponentOrder[opponentCursor] = 99;
									opponentCursor++;
									// New characters start off screen on the side they will slide
									// in from, as case 3 expects.
									if (seat == 0) {
										actors[seat].posX = -60;
									} else if (seat == 2) {
										actors[seat].posX = GlCanvas.logicalWidth + 60;
									}
									if (seat == 1) {
										actors[seat].posY = -60;
									}
								}
							}
							subPhase = 5;
							selectedIndex = 3;
							CardHelper.frameTicks = 20;
						}
						break;
					}
					case 3: {
						// slide the new characters into their seats
						int done = 0;
						for (int seat = 0; seat < 3; seat++) {
							if (comboSets[seat][0] > 0) {
								done |= 1 << seat;
							} else if (seat == 0) {
								actors[seat].posX += 16;
								// Movement is 16 per tick. The position snaps to the target once
								// the next step would reach or pass it, so the seat never
								// overshoots.
								if (actors[seat].posX + 16 >= seatX[seat]) {
									actors[seat].posX = seatX[seat];
									done |= 1;
								}
							} else if (seat == 2) {
								actors[seat].posX -= 16;
								if (actors[seat].posX - 16 <= seatX[seat]) {
									actors[seat].posX = seatX[seat];
									done |= 4;
								}
							} else {
								actors[seat].posY += 16;
								if (actors[seat].posY + 16 >= seatY[seat]) {
									actors[seat].posY = seatY[seat];
									done |= 2;
								}
							}
						}
						if (done == 7) {
							subPhase = 4;
						}
						break;
					}
					case 4: {
						CardHelper.frameTicks = 85;
						subPhase = 5;
						selectedIndex = 1;
						break;
					}
					// This is a shared wait state. It counts CardHelper.frameTicks up from the value
					// set before entry. Once the count reaches 30 to 60, subPhase takes
					// selectedIndex; at 90 or more, phase takes it instead. From 20, the 10th tick
					// switches subPhase. From 85 or 89, the count never falls in 30 to 60, so only
					// phase changes, after 5 ticks or 1 tick.
					case 5: {
						int ticks = ++CardHelper.frameTicks;
						if (ticks >= 30 && ticks <= 60) {
							subPhase = selectedIndex;
						}
						if (ticks >= 90) {
							phase = selectedIndex;
						}
						break;
					}
					case 8: {
						switchTitleOverlay(menuBackId, true);
						stage = 5;
						break;
					}
					case 10: {
						subPhase = 11;
						screenTransition.initMode(3);
						break;
					}
					case 11: {
						if (screenTransition.update()) {
							CardHelper.frameTicks = 89;
							subPhase = 5;
							selectedIndex = 1;
						}
						break;
					}
				}
				break;
			}
			case 1: {
				if (!consumeDelay()) {
					soundBank.playSound(9, true, false);
				}
				// An idle animation is tried once every 64 timer ticks, and only for seats that
				// still have chips.
				if ((CardHelper.frameTicks & 0x3f) == 0) {
					int seat = idleSeatRange.nextValue();
					if (seatChips[seat + 1] > 0) {
						actors[seat].setPose(3, 30);
					}
				}
				buttonLeft[0] = 10;
				buttonTop[0] = 200;
				buttonRight[0] = 150;
				buttonBottom[0] = 310;
				buttonLeft[1] = 330;
				buttonTop[1] = 200;
				buttonRight[1] = 470;
				buttonBottom[1] = 310;
				if (inputState.isJustPressed(12)) {
					adManager.checkRectBannerTimeout();
					if (inputState.inRect(buttonLeft[0], buttonTop[0], buttonRight[0], buttonBottom[0])) {
						lobbyButton = 0;
						confirmPending = 1;
						soundBank.playOnce(16);
					}
					if (inputState.inRect(buttonLeft[1], buttonTop[1], buttonRight[1], buttonBottom[1])) {
						lobbyButton = 1;
						confirmPending = 1;
						soundBank.playOnce(16);
					}
				}
				if (confirmPending > 0) {
					// The bounce count grows each frame and the action fires when it passes 3. The
					// same counter drives the button's scale in drawIntermission, about 1.0 to
					// 1.6.
					bounce[lobbyButton]++;
					if (bounce[lobbyButton] > 3) {
						confirmPending = 0;
						bounce[lobbyButton] = 0;
						if (lobbyButton == 1) {
							if (!loadFromSave && !freeMode) {
								saveBuffer[0] = 40;
								int offset = 1;
								for (int i = 0; i < 3; i++) {
									GameEngine.writeInt32(opponentIds[i], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 4; i++) {
									GameEngine.writeInt32(seatChips[i], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 15; i++) {
									GameEngine.writeInt32(characterRecords[i][0], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 15; i++) {
									GameEngine.writeInt32(characterRecords[i][1], saveBuffer, offset);
									offset += 4;
								}
								GameEngine.writeInt32(this.stakeSettings.startScore, saveBuffer, offset);
								offset += 4;
								GameEngine.writeInt32(this.stakeSettings.rate, saveBuffer, offset);
								offset += 4;
								GameEngine.writeInt32(storyStage, saveBuffer, offset);
								offset += 4;
								GameEngine.writeInt32(roundIndex, saveBuffer, offset);
								offset += 4;
								// The enclosing test already requires freeMode to be false, so
								// this flag is written as 0 on this path.
								if (freeMode) {
									saveBuffer[offset] = 1;
								} else {
									saveBuffer[offset] = 0;
								}
								offset++;
								// opponentCursor is stored as a single byte, so this layout only holds
								// positions up to 127.
								saveBuffer[offset] = (byte) opponentCursor;
								offset++;
								for (int i = 0; i < 14; i++) {
									GameEngine.writeInt32(opponentOrder[i], saveBuffer, offset);
									offset += 4;
								}
								GameEngine.initFile("FTCS13");
								// The 223 bytes match the layout written above: 1 tag byte, 3 seat
								// characters (12), 4 chip counts (16), two 15-entry record columns
								// (120), wins, losses, stage and round (16), the bonus flag and
								// deck position (2), then 14 deck entries (56). Any change to the
								// fields must keep this count in step.
								GameEngine.writeFile(saveBuffer, 223);
								phase = 2;
							} else {
								switchTitleOverlay(menuBackId, true);
								stage = 5;
							}
						} else {
							phase = 2;
						}
					}
				}
				break;
			}
			case 2: {
				screenTransition.initMode(6);
				phase = 3;
				break;
			}
			case 3: {
				if (screenTransition.update()) {
					selectedIndex = -1;
					stage = 12;
					subScreen = 0;
					subPhase = 0;
					phase = 0;
					altBackground = nextRandom(2) != 0;
					creditsScrollY = 0;
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < 3; j++) {
							// Each range is reset to cover every frame of the matching table
							// before the next screen starts.
							balloonLineRanges[i][j].initRange(0, CardTables.balloonTexts[i][j + 10].length - 1);
						}
					}
				}
				break;
			}
			case 4: {
				switch (subPhase) {
					case 0: {
						screenTransition.initMode(3);
						subPhase = 1;
						break;
					}
					case 1: {
						if (screenTransition.update()) {
							subPhase = 2;
							panelSize = 0;
						}
						break;
					}
					case 2: {
						messagePanel.flags = 8;
						panelSize += 2;
						// The frame widens by 2 units of 24 pixels per tick until it spans the
						// screen minus 96.
						int limit = (GlCanvas.logicalWidth - 96) / 24;
						if (panelSize >= limit) {
							panelSize = limit;
							subPhase = 3;
							timer = 60;
						}
						break;
					}
					case 3: {
						if (!consumeDelay()) {
							System.out.println("false");
							switchTitleOverlay(menuBackId, true);
							stage = 5;
						}
						break;
					}
				}
				break;
			}
		}
	}

	void placeSprites(int row, int offsetY, boolean keepPos) {
		int[] rowWidths = {34, 5, 5, 5};
		int[] rowX = {0, 15, 192, 385};
		int[] rowY = {GlCanvas.logicalHeight - 80, 160, 135, 160};
		int shift = 0;
		if (row > 0) {
			// Rows above 0 are centred in a band 62 wide. For example, 4 cards with spacing 5 give
			// a shift of (62 - 20) / 2 = 21.
			shift = (62 - handCounts[row] * 5) / 2;
		}
		// Each row owns a block of 13 sprite slots, so row r uses indices r*13 up to r*13 +
		// handCounts[row].
		int start = row * 13;
		int end = start + handCounts[row];
		for (int i = start; i < end; ++i) {
			tableCards[i].ownerSeat = row;
			tableCards[i].faceIndex = cardRanks[handCards[row][cardRanks[i]]];
			tableCards[i].suitIndex = cardSuits[handCards[row][cardRanks[i]]];
			// When keepPos is true, face and order are refreshed while sprites stay where they
			// are, such as in the middle of an animation.
			if (!keepPos) {
				tableCards[i].posX = cardRanks[i] * rowWidths[row] + rowX[row] + shift;
				tableCards[i].posY = rowY[row] + offsetY;
			}
			tableCards[i].sortKey = cardRanks[i];
		}
	}

	void drawIntermission() {
		int y;
		int x;
		int i;
		if (phase == 4) {
			if (subPhase >= 2) {
				messagePanel.drawFrame((GlCanvas.logicalWidth - panelSize * 24) / 2, (GlCanvas.logicalHeight - 120) / 2, panelSize, 5);
				// Text is drawn only once the frame is wider than 6 units, so it never shows
				// outside a frame still opening.
				if (panelSize > 6) {
					x = (GlCanvas.logicalWidth - canvas.measureText("沒有存檔資料...")) / 2;
					y = (GlCanvas.logicalHeight - GlCanvas.fontSize) / 2 + GlCanvas.fontSize - 25;
					canvas.drawTextStroked("沒有存檔資料...", x, y, GlCanvas.packColor(255, 255, 255), GlCanvas.packColor(0, 0, 0));
				}
			}
			return;
		}

		// While selectedIndex is 8, only the HUD is drawn.
		if (selectedIndex == 8) {
			hud.render(canvas, imageBank);
			return;
		}
		SpriteImage bitmap = null;
		x = GlCanvas.logicalWidth - 52 - 30 - 10;
		y = GlCanvas.logicalHeight - 40 - 10;
		float history_scale = bounce[1] * 0.2F + 1.0F;
		if (!loadFromSave && !freeMode) {
			bitmap = imageBank.loadImage(133);
			canvas.drawImageScaled(bitmap, x - 30, y, history_scale, history_scale);
		} else {
			bitmap = imageBank.loadImage(136);
			canvas.drawImageScaled(bitmap, x - 30, y, history_scale, history_scale);
		}

		y = GlCanvas.logicalHeight - 40 - 10;
		float auto_scale = bounce[0] * 0.2F + 1.0F;
		if (loadFromSave) {
			bitmap = imageBank.loadImage(135);
			canvas.drawImageScaled(bitmap, 25, y, auto_scale, auto_scale);
		} else {
			bitmap = imageBank.loadImage(134);
			canvas.drawImageScaled(bitmap, 25, y, auto_scale, auto_scale);
		}

		for (i = 0; i < 4; ++i) {
			if (actors[i].draw()) {
				scriptDecoder.step(actors[i].state);
				drawSprite(actors[i].state, actors[i].posX, actors[i].posY, 0);
			}
		}

		int offsetY;
		SpriteImage infoBitmap = imageBank.loadImage(14);
		if (!(freeMode)) {
			canvas.drawImageAt(infoBitmap, 74, 0, 24, 24, GlCanvas.logicalWidth - 92, 2);
			canvas.drawImageAt(infoBitmap, 144, 0, 24, 24, GlCanvas.logicalWidth - 28, 2);
			offsetY = 6;
			// Single-digit values are shifted 9 left to stay aligned with two-digit ones.
			if (CardHelper.countDigits(storyStage + 1) == 1) {
				CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36 - 9, offsetY, 3, storyStage + 1, 2, 0, canvas, imageBank);
			} else {
				CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36, offsetY, 3, storyStage + 1, 2, 0, canvas, imageBank);
			}
		}

		int iconY = 4;
		offsetY = 6;
		// Without the stage row the round row moves up 36 to take its place.
		canvas.drawImageAt(infoBitmap, 74, 0, 24, 24, GlCanvas.logicalWidth - 92, iconY + (freeMode ? 0 : 36));
		canvas.drawImageAt(infoBitmap, 120, 0, 24, 24, GlCanvas.logicalWidth - 28, iconY + (freeMode ? 0 : 36));
		if (CardHelper.countDigits(roundIndex + 1) == 1) {
			CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36 - 9, offsetY + (!freeMode ? 36 : 0), 3, roundIndex + 1, 2, 0, canvas, imageBank);
		} else {
			CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36, offsetY + (!freeMode ? 36 : 0), 3, roundIndex + 1, 2, 0, canvas, imageBank);
		}
	}

	void buildSpriteList(int layoutIndex) {
		int[] columnX = {2, 137, 317};
		int cardIndex;
		if (layoutIndex == 0) {
			// Slots from 52 onward follow the four 13-slot row blocks used by placeSprites.
			cardIndex = 52;
			Config.placedCount = 0;
			for (int column = 0; column < 3; ++column) {
				for (int row = 0; row < cardCounts[column]; ++row) {
					// Entries of 99 mark empty layout cells. They are still placed but not counted
					// in placedCount.
					if (CardSprite.layouts[layoutIndex][column][row] != 99) {
						Config.placedCount += 1;
					}
					tableCards[cardIndex].stateFlags = 32;
					tableCards[cardIndex].faceIndex = cardRanks[CardSprite.layouts[layoutIndex][column][row]];
					tableCards[cardIndex].suitIndex = cardSuits[CardSprite.layouts[layoutIndex][column][row]];
					tableCards[cardIndex].posX = row * 16 + columnX[column] + 9;
					if (column == 1) {
						tableCards[cardIndex].posY = 160 - 10;
					} else {
						tableCards[cardIndex].posY = 160;
					}
					++cardIndex;
				}
			}
		}
	}

	public void setPauseState(int state) {
		int prevMode = this.mode;
		this.mode = state;
		if (state == 3) {
			System.out.println("stop");
			return;
		}

		// Mode 2 means running. Sound is resumed only when coming from mode 0, the state that
		// paused it below.
		boolean wasPaused = prevMode != 2;
		boolean nowActive = state == 2;
		if (nowActive & wasPaused) {
			System.out.println("running all");
			if (prevMode == 0) {
				soundBank.resume();
			}
			this.statusText.setVisibility(View.INVISIBLE);
			// Input is cleared on resume so touches made while paused do not act on return.
			inputState.clearAll();
		} else if (state == 0) {
			System.out.println("pause all");
			soundBank.pause();
		}
	}

	void setupHud() {
		this.hudActive = false;
		int[] slotIds = new int[8];
		slotIds[0] = 10;
		slotIds[1] = 8;
		slotIds[3] = 10;
		slotIds[7] = 16;
		inputState.setSlotIds(slotIds);
		int[] left = new int[10];
		int[] top = new int[10];
		int[] right = new int[10];
		int[] bottom = new int[10];
		this.hudActive = false;

		left[0] = -GlCanvas.surfaceWidth;
		top[0] = GlCanvas.surfaceHeight;
		bottom[0] = 0;
		right[0] = 0;
		left[8] = -GlCanvas.surfaceWidth;
		top[8] = GlCanvas.surfaceHeight;
		bottom[8] = 0;
		right[8] = 0;

		left[1] = GlCanvas.offsetX + 0 + 22 + 50;
		top[1] = GlCanvas.offsetY + logicalScreenHeight - 42 - 20 + 25;
		right[1] = 70;
		bottom[1] = 25;
		left[2] = GlCanvas.offsetX + 355 + 50;
		top[2] = GlCanvas.offsetY + logicalScreenHeight - 42 - 20 + 25;
		right[2] = 70;
		bottom[2] = 25;

		canvas.setRegionTable(left, top, right, bottom, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setTimer(int ticks) {
		this.timer = ticks;
	}

	void addSprite(Sprite2 sprite) {
		// The list holds at most 64 sprites. Further additions are dropped without notice.
		if (this.spriteCount >= 64) {
			return;
		}
		this.sprites[this.spriteCount] = sprite;
		++this.spriteCount;
	}

	void applyTitleLayout() {
		this.padStyle = 2;
		int[] left = new int[10];
		int[] top = new int[10];
		int[] right = new int[10];
		int[] bottom = new int[10];
		boolean flag = false;
		this.setupTitleLayout(left, top, right, bottom);
		canvas.setRegionTable(left, top, right, bottom, flag);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

    public int nextRandom(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    // Drops pending input, so the press just handled does not also drive the next step.
    void clearInput() {
        inputState.clearAll();
    }

    // Counts score-screen wait i up; 1 once it has run SCORE_WAIT frames, which moves the
    // screen on as a tap would.
    int checkTimer(int which) {
        if (scoreWaits[which] < SCORE_WAIT) {
            scoreWaits[which]++;
            return 0;
        }
        return 1;
    }

    // Restarts score-screen wait i and puts the score panel back in place for the next table.
    void resetTimer(int which) {
        scoreWaits[which] = 0;
        resetScorePanel();
    }

    // Returns the 13 cards placed in the player's rows to the hand; the rows are left empty.
    void fillHand() {
        int n = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cardCounts[row]; col++) {
                handCards[0][n++] = CardSprite.layouts[0][row][col];
                CardSprite.layouts[0][row][col] = 99;
            }
        }
    }

    // Sorts a seat's hand (empty slots, 99, go last) and lays its card sprites out again.
    void sortGroup(int[][] grid, int seat) {
        CardHelper.sortRange(grid[seat], 0, handCounts[seat] - 1);
        placeSprites(seat, 0, false);
    }

    /**
     * Deals owner a set of size cards of one kind from the shuffled deck into every fourth slot
     * of dealt, from slot start on: type 7 is a straight flush, 6 four of a kind. Taken cards are
     * marked 99 in the deck. Tries up to tries starting cards; returns the number of slots filled,
     * or 0 when the deck holds no such set.
     */
    int dealPattern(int[] deck, int[] dealt, int size, int start, int owner, int type, int tries) {
        int[] picked = new int[size];
        for (int t = 0; t < tries && t < 52; t++) {
            int first = deck[t];
            if (first == 99) {
                continue;
            }
            int k = 0;
            for (; k < size; k++) {
                // A straight flush runs up the ranks of one suit; four of a kind takes each suit
                // in turn at one rank.
                int card = type == 7 ? (first % 13 + k < 13 ? first + k : -1) : (first % 13 + 13 * ((first / 13 + k) % 4));
                int at = -1;
                for (int d = 0; card >= 0 && d < 52; d++) {
                    if (deck[d] == card) {
                        at = d;
                    }
                }
                if (at < 0) {
                    break;
                }
                picked[k] = at;
            }
            if (k == size) {
                for (k = start; k < size; k++) {
                    dealt[(k << 2) + owner] = deck[picked[k]];
                    deck[picked[k]] = 99;
                }
                return size;
            }
        }
        return 0;
    }

    // Steps the seats' scripts (the faces set up with the hand) once a frame.
    void updateActors() {
        for (int seat = 1; seat < 5; seat++) {
            scriptDecoder.step(scriptStates[seat]);
        }
    }

    // Per-frame upkeep while cards are dealt: the seats go on as during the hand.
    void updateDealing(int n) {
        updateActors();
    }

    // Drops the sprites the last screen left before the title is set up.
    void resetState() {
        clearSprites();
    }

    // Empties the table's row cards after the title setup.
    void initBoard() {
        resetCardSprites();
    }

    // Settings screen: music on and off, the volume slider, save and restore; nothing once closed
    // (step 100).
    void drawSettings() {
        if (settingsStep == 100) {
            return;
        }
        int panel = GlCanvas.packColor(24, 32, 72);
        int lit = GlCanvas.packColor(255, 200, 64);
        int dim = GlCanvas.packColor(90, 90, 110);
        int white = GlCanvas.packColor(255, 255, 255);
        int black = GlCanvas.packColor(0, 0, 0);
        canvas.fillRectClipped(40, 60, 440, 300, panel);
        canvas.fillRectClipped(140, 92, 220, 172, soundOn ? lit : dim);
        canvas.fillRectClipped(300, 92, 380, 172, soundOn ? dim : lit);
        canvas.drawTextStroked("ON", 180 - canvas.measureText("ON") / 2, 122, white, black);
        canvas.drawTextStroked("OFF", 340 - canvas.measureText("OFF") / 2, 122, white, black);
        canvas.fillRectClipped(80, 192, 375, 198, dim);
        int knob = 80 + Math.min(volumeSliderPos, 375) * (375 - 80) / 375;
        canvas.fillRectClipped(knob - 6, 182, knob + 6, 208, lit);
        String[] labels = {"SAVE", "BACK"};
        int[] centres = {101, 384};
        for (int i = 0; i < 2; i++) {
            int w = (int) (37 * scales[i]);
            int h = (int) (20 * scales[i]);
            canvas.fillRectClipped(centres[i] - w, 261 - h, centres[i] + w, 261 + h, lit);
            canvas.drawTextStroked(labels[i], centres[i] - canvas.measureText(labels[i]) / 2, 251, white, black);
        }
    }
}
