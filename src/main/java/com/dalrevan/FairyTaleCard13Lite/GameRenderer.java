package com.dalrevan.FairyTaleCard13Lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.Random;

import app.util.Animator;
import app.util.FrameCounter;
import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import app.util.SpriteImage;
import util.BitmapCache;

/**
 * Renderer for the GL surface; most game state is static, so every instance shares one board, card
 * pool and sprite cache.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

    static Entry entry;
    static int sharedIndex;
    static int sharedValue;
    static int[] sharedTable;
    static int[] sharedTable2;
    static boolean sharedFlag;
    static int sharedCount;
    static int sharedCount2;
    public static Context appContext;
    static ResourceLoader loader2 = new ResourceLoader();
    static BitmapCache bitmapCache = new BitmapCache(1);
    static MenuScreen audio = new MenuScreen();
    static GameState gameState = new GameState();
    public static boolean extraSlots = true;
    public static boolean isPaused = false;
    public static boolean paused = false;
    public static boolean gameRunning = false;
    public static boolean configLoaded = false;
    static int animDelay = 20;
    static SoundPlayer soundBank = new SoundPlayer();
    static GameEngine inputState = new GameEngine();
    static GlCanvas canvas = new GlCanvas();
    static FrameCounter frameClock = new FrameCounter();
    static ResourceLoader imageBank = new ResourceLoader();
    static ScriptDecoder actDataHolder = new ScriptDecoder();
    static Animator animator = new Animator(canvas, 20.0f);
    static ScriptState[] cardSprites = new ScriptState[20];
    static GameState dataStore = new GameState();
    static CardSprite[] buttons = new CardSprite[104];
    static CardSprite[] cards = new CardSprite[13];
    static SpriteItem[] actors = new SpriteItem[4];
    static Counter animState = new Counter();
    static Counter[] buttonArray = new Counter[5];
    static HandEvaluator solver = new HandEvaluator();
    static Config[] effects = new Config[3];
    static TypewriterText hud = new TypewriterText();
    static ShuffledRange[][] cardDataGrid = (ShuffledRange[][]) Array.newInstance((Class<?>) ShuffledRange.class, 3, 3);
    static ShuffledRange currentCard2 = new ShuffledRange();
    static ShuffledRange dealer = new ShuffledRange();
    static boolean[] cardHidden = new boolean[4];
    static int[] bonusPoints = new int[12];
    static int[] selectionState = {12, 0, 0, 0};
    static int[][] frameTable = (int[][]) Array.newInstance(Integer.TYPE, 4, 3);
    static int[] cardIndexes = new int[3];
    static int[] cardOrder = new int[14];
    static int counter = 0;
    static int[] cardTimers = new int[4];
    static int[][] offsets = (int[][]) Array.newInstance(Integer.TYPE, 4, 3);
    static int[][] boardCells = (int[][]) Array.newInstance(Integer.TYPE, 15, 2);
    static final int[] cardCounts = {3, 5, 5};
    static final int[] cardSlotIndex = {0, 5, 1, 4, 3, 6, 2, 7, 8};
    static final int[] colStride = {2, 4, 3, 5, 5, 5, 5, 5, 1};
    static final int[] rowOffsetTable = {3, 8, 13};
    static int stage = 0;
    static int phase2 = 0;
    static int subPhase = 0;
    static int phase = 0;
    static int[] rowHeights = new int[10];
    static byte[] animCodes = {1, -1, 3, 0};
    static byte[] saveBuffer = new byte[384];
    public static int menuBackId = 1;
    public static int frameDelay = 8;
    static int comboCount2 = 0;
    static int currentCard = 0;
    static boolean gameOver2 = false;
    static int blinkCounter = 0;
    static int dirtyFlags = 0;
    static int maxLevel = 5;
    static int selectedIndex = 0;
    static int delayB = 9;
    static int bonusLevel = 9;
    static String connectTarget = "http://android.publisher.example";
    static final int[][] shiftTable = {new int[]{0, 0, 0}, new int[]{-80, -80, -80}, new int[]{200, -100, -100}};
    public static long lastNetworkCheck = 0;
    int timer;
    private TextView statusText;
    private Paint paint;
    int comboCount;
    int[][] cardGrid2;
    int[] boardRow;
    int[][] altStateTable;
    int[] altCountTable;
    int[] cardY;
    private AdManager loader;
    boolean autoPlay;
    boolean movingRight;
    boolean movingLeft;
    boolean isDragging;
    int candidateCount;
    int dealIndex;
    public ProgressDialog progressDialog;
    int frameIndex;
    public int mode = 1;
    public boolean paused2 = false;
    int frameCount;
    private long startTime = 33333333L;
    long elapsed;
    boolean resumeRequested;
    byte mode2 = 3;
    int active2;
    boolean dragging;
    int cardOffset;
    int currentVolume;
    int volumeStep;
    int cardCount;
    int animStep;
    float[] scales = {1.0f, 1.0f};
    int cardWidth;
    int cardHeight;
    int counter2;
    int dragStartX;
    int bgOffset;
    float scale = 1.0f;
    int anchorX;
    int baseY;
    boolean dirty;
    int spriteCount;
    Sprite2[] sprites = new Sprite2[64];
    int[][] cardGrid = (int[][]) Array.newInstance(Integer.TYPE, 4, 13);
    int[] cardState = new int[4];
    boolean dirty2;
    boolean[] buttonPressed = new boolean[4];
    int[] buttonTimers = new int[5];
    int[] tierCounts = new int[5];
    int[][] lookup = (int[][]) Array.newInstance(Integer.TYPE, 20, 2);
    int cursor;
    int[] comboTimes = new int[10];
    int[][] baseValues = (int[][]) Array.newInstance(Integer.TYPE, 4, 3);
    int[] bossHits = new int[4];
    int[] bonusTotals = new int[2];
    Random random = new Random();
    StringBuffer buffer = new StringBuffer(32);
    CardTables musicController = new CardTables();
    boolean active;
    boolean soundOn = true;
    boolean gameOver3;
    Scores cardDeck = new Scores();
    TextPanel bgLayer = new TextPanel();
    TextPanel bottomMenu = new TextPanel();
    boolean dirty3;
    int cardType;
    int cursorY;
    ScriptState[] cardSprites2 = new ScriptState[5];
    int[] bounce = new int[5];
    int cardSelect;
    int[] buttonLeft = new int[20];
    int[] buttonTop = new int[20];
    int[] buttonRight = new int[20];
    int[] buttonBottom = new int[20];
    final int[] itemKeys = {5, 9, 10, 6, 1, 2, 4, 8};
    final int[] buttonColors = {0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
    final int[] itemFrames = {53, 53, 53, 53, 52, 52, 52, 52};
    final int[] dirX = {-1, 1, 1, -1, 0, 0, -1, 1};
    final int[] colLimits = {-1, -1, 1, 1, -1, 1, 0, 0};
    int choice = 0;
    int clearedCount = 0;
    EffectPlayer effectPlayer = null;
    boolean firstFrame = true;
    int gameState2 = 0;
    int fadeDuration = 0;
    int choiceIndex = -1;
    int[] resultBuffer = new int[4];
    boolean gameOver = false;
    int choiceIndex2 = 0;
    int delay = 0;
    boolean showResult = false;
    int frameCounter = 0;
    int bonusCount = 0;
    int fxTimer = 0;
    int fxCount = 0;
    int pulse = 0;
    int rowCursor = 0;
    int selectedId = 1;
    int colCursor = 0;
    int moveDir = 0;
    int pendingAction = -1;
    int[] actionQueue = new int[15];
    int actionCount = 0;
    final int[] animOffsets = {77, 237, 392, 237};
    final int[] laneY = {160, 110, 160, 270};
    byte direction = 0;
    boolean allowAdvance = false;
    int chainCount = 0;
    int chainIndex = 0;
    boolean alive = false;
    float fadeAlpha = 0.7f;
    int bossHealth = 0;
    int gridLevel = -1;
    boolean bonusA = false;
    boolean bonusB = false;
    int[] animOffsets2 = new int[13];
    byte animTick = 0;
    int hintCount = 0;
    int hintCount2 = 0;
    int gameMode = 0;
    int extraSlot = 0;
    int centerX = 50;
    int centerY = 0;
    FairyTaleCard13Lite activity;

    // Draws the sprite at (n, i) plus its own offset; i2 > 0 takes the tinted frame path.
    static void drawSprite(ScriptState action, int n, int i, int i2) {
        if (action == null) {
            return;
        }
        if (i2 > 0) {
            int[][] iArr = shiftTable;
            // i2 is 1-based, so i2 = 1 selects row 0 of shiftTable; values above 3 would run past
            // its three rows.
            int i3 = i2 - 1;
            int i4 = iArr[i3][0];
            int i5 = iArr[i3][1];
            int i6 = iArr[i3][2];
            // The tint is set before the draw so this frame picks it up; it stays on imageBank for
            // later draws unless reset.
            imageBank.setTint(0, 0, 0);
            // Sprites with flag values above 1000 index a sprite sheet at toneFreq - 1000; this
            // path always uses that sheet form and draws with a black tint set just before.
            imageBank.drawSpriteFrame(action.toneFreq - 1000, action.volume, n + action.startTone, i + action.endTone, action.tone, 1, 0);
            return;
        }
        short s = action.toneFreq;
        // Values above 1000 mark sprite-sheet frames; e.g. toneFreq 1005 draws frame set 5.
        if (s > 1000) {
            imageBank.drawSprite(s - 1000, action.volume, n + action.startTone, i + action.endTone, action.tone);
        } else if ((action.flags & 8) != 0) {
            imageBank.drawImage(s, action.envelope, action.delta, action.pitchBend, action.gain, n + action.startTone, i + action.endTone, 0, action.tone);
        } else if ((action.flags & 2) == 0) {
            SpriteImage loadTintedImage = imageBank.loadTintedImage(s, action.tone);
            GlCanvas glCanvas = ResourceLoader.canvas;
            byte b = action.volume;
            short s2 = action.pitchBend;
            glCanvas.drawImageClipped(loadTintedImage, b, s2, action.gain, n + action.startTone, i + action.endTone);
        } else {
            byte b2 = action.volume;
            short s3 = action.gain;
            // With flag bit 2 the source x is volume * gain, so volume acts as a cell index in a
            // strip of gain-wide cells; e.g. volume 3, gain 40 starts at x = 120.
            imageBank.drawImage(s, 0, b2 * s3, action.pitchBend, s3, n + action.startTone, i + action.endTone, 0, action.tone);
        }
    }

    /**
     * Stores the activity as the shared static context, so a later renderer replaces it for all
     * users of appContext.
     */
    public GameRenderer(FairyTaleCard13Lite s) {
        float[][] floatTable = (float[][]) Array.newInstance(float.class, 3, 20);
        activity = s;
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
                    GameRenderer.this.loader.loadInterstitial();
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
                    GameRenderer.this.loader.showTopBannerAsync();
                    break;
                case 7:
                    GameRenderer.this.loader.hideTopBannerAsync();
                    break;
                case 8:
                    // Code 8 creates the loading dialog that code 11 later dismisses.
                    GameRenderer.this.showLoadingDialog();
                    break;
                case 99:
                    GameRenderer.this.loader.loadInterstitial();
                    break;
            }
            super.handleMessage(message);
        }
    };
}
