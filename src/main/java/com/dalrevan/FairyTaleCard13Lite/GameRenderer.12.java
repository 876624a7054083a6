package com.dalrevan.FairyTaleCard13Lite;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;

import java.lang.reflect.Array;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer that draws each frame of the card game.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
    static int screenWidth;
    static int screenHeight;
    static int[] cardFaces;
    static boolean dialogBlocked;
    static MenuScreen menuScreen;
    public static boolean paused;
    static app.util.GlCanvas canvas;
    static app.util.FrameCounter frameClock;
    static ResourceLoader imageBank;
    static ScriptDecoder actDataHolder;
    static ScriptState[] cardSprites;
    static CardSprite[] buttons;
    static CardSprite[] cards;
    static Character[] actors;
    static Counter animState;
    static HandEvaluator solver;
    static BoardState[] effects;
    static TypewriterText hud;
    static int[] bonusPoints;
    static int[] cardIndexes;
    static int[] cardTimers;
    static int stage;
    static int phase2;
    static int subState;
    static int phase;
    static int comboCount2;
    static boolean gameOver2;
    static int glowLevel;
    public static long lastNetworkCheck;
    int timer;
    int[][] cardGrid2;
    int[] boardRow;
    int[] altCountTable;
    boolean autoPlay;
    int dealIndex;
    private TextView statusText;
    private AdManager loader;
    private Paint paint;
    public ProgressDialog progressDialog;
    public int mode;
    public boolean paused2;
    public Handler handler;
    int frameCount;
    private long startTime;
    long elapsed;
    byte mode2;
    int active2;
    boolean dragging;
    int cardOffset;
    int currentVolume;
    int volumeStep;
    int cardCount;
    int animStep;
    float[] scales;
    int cardHeight;
    float scale;
    int anchorX;
    int spriteCount;
    Sprite2[] sprites;
    int[] cardState;
    boolean dirty2;
    int[] buttonTimers;
    int[][] lookup;
    int cursor;
    int[][] baseValues;
    int[] bossHits;
    StringBuffer buffer;
    boolean active;
    boolean gameOver3;
    Deck cardDeck;
    HudPanel topPanel;
    HudPanel bottomMenu;
    boolean dirty3;
    int cardType;
    ScriptState[] cardSprites2;
    int[] bounce;
    int[] buttonLeft;
    int[] buttonRight;
    final int[] itemFrames;
    final int[] dirX;
    int stepCount;
    boolean gameOver;
    int choiceIndex;
    int delay;
    int frameCounter;
    int bonusCount;
    int pulse;
    final int[] animOffsets;
    final int[] laneY;
    byte direction;
    int chainCount;
    float fadeAlpha;
    boolean bonusA;
    boolean bonusB;
    byte animTick;
    int hintCount;
    int hintCount2;
    int gameMode;
    int extraSlot;
    int centerX;
    int centerY;
    FairyTaleCard13Lite activity;

    public void resume() {
        if (this.mode == 0) {
            setState(2);
            FairyTaleCard13Lite lite = this.activity;
            if (lite != null && lite.glView != null) {
                this.activity.glView.onResume();
                this.activity.glView.requestRender();
            }
        }
    }

    public void onDrawFrame2(GL10 gl) {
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
        canvas.quadCount = 0;
        gl.glLoadIdentity();
        // Clear only the color buffer (GL_COLOR_BUFFER_BIT); no depth buffer is cleared, so draw
        // order alone decides what ends up on top.
        gl.glClear(16384);
        // Vertex and texture-coordinate arrays are enabled every frame because the canvas draws
        // textured quads from client-side arrays.
        gl.glEnableClientState(32884);
        gl.glEnableClientState(32888);
        // Blending stays on for the whole frame so sprites with alpha composite over what was
        // drawn before them.
        gl.glEnable(3042);
        // paused was checked at the top, so this branch always runs; menuScreen.update() inside it
        // is still called once per drawn frame.
        if (!paused) {
            if (active) {
                if (gameOver3) {
                    drawScreen2();
                }
                switch (stage) {
                    case 11:
                        if (phase2 != 0) {
                            CardHelper.drawBackground(canvas, imageBank);
                        }
                        switch (phase2) {
                            case 0:
                                drawDialog();
                                break;
                            case 1:
                                // subState 2 starts the menu transition once and moves to 3; state
                                // 3 waits for the transition to finish before dropping back to 0.
                                if (subState == 2) {
                                    menuScreen.startTransition(1);
                                    subState = 3;
                                } else if (subState == 3 && menuScreen.isTransitionDone()) {
                                    subState = 0;
                                }
                                CardHelper.drawResultPanel(canvas, imageBank, cardDeck, buffer);
                                if (dialogBlocked) {
                                    // A bounce value of zero or less picks the "off" arrow image
                                    // and a positive value picks the "on" one; the scale grows 10%
                                    // per unit, so a bounce of 3 draws at 1.3x.
                                    if (this.bounce[0] <= 0) {
                                        app.util.SpriteImage leftOff = imageBank.getImage(158);
                                        canvas.drawImageScaled(leftOff, 10, 153, (((float) this.bounce[0]) * 0.1f) + 1.0f, (((float) this.bounce[0]) * 0.1f) + 1.0f);
                                    } else {
                                        app.util.SpriteImage leftOn = imageBank.getImage(159);
                                        canvas.drawImageScaled(leftOn, 10, 153, (((float) this.bounce[0]) * 0.1f) + 1.0f, (((float) this.bounce[0]) * 0.1f) + 1.0f);
                                    }
                                    if (this.bounce[1] <= 0) {
                                        app.util.SpriteImage rightOff = imageBank.getImage(160);
                                        canvas.drawImageScaled(rightOff, 360, 153, (((float) this.bounce[1]) * 0.1f) + 1.0f, (((float) this.bounce[1]) * 0.1f) + 1.0f);
                                    } else {
                                        app.util.SpriteImage rightOn = imageBank.getImage(161);
                                        canvas.drawImageScaled(rightOn, 360, 153, (((float) this.bounce[1]) * 0.1f) + 1.0f, (((float) this.bounce[1]) * 0.1f) + 1.0f);
                                    }
                                }
                                app.util.SpriteImage glow = imageBank.getImage(145);
                                // Each glow level adds 20% to the scale, so a glowLevel of 2 draws
                                // image 145 at 1.4x.
                                canvas.drawImageScaled(glow, 250, 207, (((float) glowLevel) * 0.2f) + 1.0f, (((float) glowLevel) * 0.2f) + 1.0f);
                                break;
                            case 6:
                                drawPhase6();
                                break;
                            case 10:
                                drawPhase10();
                                break;
                            case 11:
                                drawPhase11();
                                break;
                            case 12:
                                drawPhase12();
                                break;
                            case 14:
                                // Phase 14 draws nothing while subState is 0.
                                if (subState == 0) {
                                    break;
                                }
                                topPanel.imageId = 35;
                                topPanel.fillColor = app.util.GlCanvas.packColor(79, 237, 60);
                                topPanel.drawFrame(101, 220, 4, 4);
                                // flags is set after the first drawFrame call, so it applies to
                                // the second and third frames and not to the first.
                                topPanel.flags = 128;
                                topPanel.imageId = 34;
                                topPanel.fillColor = app.util.GlCanvas.packColor(255, 0, 0);
                                topPanel.drawFrame(195, 172, 4, 6);
                                topPanel.imageId = 36;
                                topPanel.fillColor = app.util.GlCanvas.packColor(71, 71, 255);
                                topPanel.drawFrame(291, 243, 4, 3);
                                canvas.drawImage(imageBank.getImage(28), 210, 208);
                                canvas.drawImage(imageBank.getImage(29), 110, 252);
                                canvas.drawImage(imageBank.getImage(30), 306, 264);
                                // Only actors whose draw() returns true are stepped and drawn;
                                // stepping advances their script state, so skipping draw() also
                                // freezes their animation.
                                for (int i = 0; i < 3; i++) {
                                    if (actors[i].draw()) {
                                        actDataHolder.step(actors[i].state);
                                        drawSprite(actors[i].state, actors[i].posX, actors[i].posY, 0);
                                    }
                                }
                                canvas.drawImage(imageBank.getImage(19), 230, 50);
                                drawSprites(0, 0);
                                // From subState 3 upward the screen is covered by a tile layer,
                                // with one sprite drawn on top near the bottom-right corner.
                                if (subState >= 3) {
                                    // Tile the background over the whole screen in 128-pixel blocks.
                                    app.util.SpriteImage tile = imageBank.getImage(buttonTimers[0] + 37);
                                    // The column and row counts round up, so a 480-pixel width
                                    // gives 3 full tiles plus 1 partial tile, 4 columns in all,
                                    // and the right edge is covered.
                                    int columns = app.util.GlCanvas.logicalWidth / 128;
                                    if (app.util.GlCanvas.logicalWidth % 128 > 0) {
                                        columns++;
                                    }
                                    int rows = app.util.GlCanvas.logicalHeight / 128;
                                    if (app.util.GlCanvas.logicalHeight % 128 > 0) {
                                        rows++;
                                    }
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < columns; col++) {
                                            canvas.drawImage(tile, col * 128, row * 128);
                                        }
                                    }
                                    // pos and base are reset on every frame before the step, so
                                    // the sprite always restarts from the same animation entry.
                                    cardSprites[0].pos = 1;
                                    cardSprites[0].base = 0;
                                    actDataHolder.step(cardSprites[0]);
                                    drawSprite(cardSprites[0], app.util.GlCanvas.logicalWidth - 60, app.util.GlCanvas.logicalHeight - 60, 0);
                                }
                                break;
                            case 15:
                                drawPhase15();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        // Stage 12 draws the board only once phase2 has left 0 or subState has
                        // reached 2.
                        if (phase2 != 0 || subState >= 2) {
                            if (animTick > 0) {
                                drawPanels();
                            } else {
                                int[] columnX = {5, 163, 325};
                                int[] columnY = {35, 35, 35};
                                // The height argument is screenWidth, not screenHeight; the fill
                                // covers a square sized by the width.
                                canvas.fillRectClipped(0, 0, screenWidth, screenWidth, app.util.GlCanvas.packColor(255, 255, 255));
                                if (!dirty2) {
                                    app.util.SpriteImage background = imageBank.getImage(67);
                                    canvas.drawImage(background, 0, 0);
                                } else {
                                    // The alternate background is drawn 230 pixels above the top
                                    // edge, so only its lower part is visible.
                                    app.util.SpriteImage background = imageBank.getImage(138);
                                    canvas.drawImage(background, 0, -230);
                                }
                                for (int i = 0; i < 4; i++) {
                                    if (actors[i].draw()) {
                                        actDataHolder.step(actors[i].state);
                                        // Actor 0 gets tone 1 after its step and before drawing,
                                        // so every frame overrides whatever tone the step
                                        // produced.
                                        if (i == 0) {
                                            actors[i].state.tone = 1;
                                        }
                                        // actors[i].value must be at least 1, because it indexes
                                        // the offset tables as value - 1; the extra 19 moves every
                                        // actor down.
                                        drawSprite(actors[i].state, actors[i].posX + CardTables.byteTableF[actors[i].value - 1][i], actors[i].posY + CardTables.byteTableG[actors[i].value - 1][i] + 19, 0);
                                    }
                                }
                                app.util.SpriteImage footer = imageBank.getImage(68);
                                canvas.drawImage(footer, 0, screenHeight - footer.getHeight());
                                app.util.SpriteImage scorePanel = imageBank.getImage(44);
                                // hintCount slides the score panel left and hintCount2 slides the
                                // top panels up; both are capped during phase2 7, at 200 and 50.
                                canvas.drawImage(scorePanel, 2 - hintCount, 198);
                                CardHelper.drawNumberAligned(30 - hintCount, 202, 2, cardTimers[0], 5, 0, canvas, imageBank);
                                app.util.SpriteImage portrait = imageBank.getImage(buttonTimers[2] + 70 - 1);
                                canvas.drawImage(portrait, 2 - hintCount, 168);
                                // Shared with the arrow drawing below, which relies on the value left by these loops.
                                int pos;
                                // After this loop pos is 3, and the arrow code further down starts
                                // from that value when none of its conditions reassign it.
                                for (pos = 0; pos < 3; pos++) {
                                    app.util.SpriteImage panel = imageBank.getImage(44);
                                    canvas.drawImage(panel, columnX[pos] + 22, (columnY[pos] - 30) + 2 - hintCount2);
                                    CardHelper.drawNumberAligned(columnX[pos] + 60 - 11, (columnY[pos] - 30) + 6 - hintCount2, 2, cardTimers[pos + 1], 5, 0, canvas, imageBank);
                                    app.util.SpriteImage face = imageBank.getImage((actors[pos].index + 70) - 1);
                                    canvas.drawImage(face, columnX[pos] - 8, (columnY[pos] - 30) - hintCount2);
                                }
                                if (phase2 == 1 && (subState == 0 || subState == 1)) {
                                    topPanel.flags = 8;
                                    topPanel.drawFrame((app.util.GlCanvas.logicalWidth - 144) >> 1, (app.util.GlCanvas.logicalHeight - 72) >> 1, 6, 3);
                                    // The round text appears only once frameCounter reaches 3,
                                    // after the frame has had time to open.
                                    if (frameCounter >= 3) {
                                        // The round label uses comboCount2 + 1, so the counter is
                                        // zero-based and the first round shows as 1.
                                        String roundText = androidx.appcompat.app.j_2.a("第 ").append(comboCount2 + 1).append(" 局").toString();
                                        canvas.drawTextStroked(roundText, (app.util.GlCanvas.logicalWidth - canvas.measureText(roundText)) / 2, (app.util.GlCanvas.logicalHeight - app.util.GlCanvas.fontSize) / 2, app.util.GlCanvas.packColor(255, 255, 255), app.util.GlCanvas.packColor(0, 0, 0));
                                    }
                                }
                                if (phase2 == 7) {
                                    // The slide-out advances 40 pixels per frame horizontally and
                                    // 10 vertically, reaching its limits after 5 frames.
                                    if ((hintCount += 40) > 200) {
                                        hintCount = 200;
                                    }
                                    if ((hintCount2 += 10) > 50) {
                                        hintCount2 = 50;
                                    }
                                    int[] buttonIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113};
                                    // cardState[0] must not exceed 14, the length of buttonIds, or
                                    // the loop indexes past the end of the array.
                                    for (pos = 0; pos < cardState[0]; pos++) {
                                        buttons[pos].index = buttonIds[pos];
                                    }
                                }
                                int[] rowCounts = {3, 5, 5};
                                int[] rowX = {5, 140, 320};
                                int[] rowY = {173, 163, 173};
                                if (phase2 == 7 && !gameOver2) {
                                    // Rows are drawn from the last to the first, so the earlier
                                    // rows end up on top where the rows overlap.
                                    for (int row = 2; row >= 0; row--) {
                                        for (pos = 0; pos < rowCounts[row]; pos++) {
                                            int offset = (pos + 1) * 16;
                                            canvas.drawImage(imageBank.getImage(157), rowX[row] + offset, rowY[row]);
                                            // The icon goes on the last card slot of each row
                                            // only, 5 pixels to the left of that slot.
                                            if (pos == rowCounts[row] - 1) {
                                                CardHelper.drawIcon(rowX[row] + offset - 5, rowY[row], row, canvas, imageBank);
                                            }
                                        }
                                    }
                                }
                                if (dirty3) {
                                    int[] handSizes = {3, 5, 5};
                                    // cardType selects the hand size (3, 5 or 5), so it must be 0,
                                    // 1 or 2.
                                    for (int i = 0; i < handSizes[this.cardType]; i++) {
                                        actDataHolder.step(this.cardSprites2[i]);
                                        int x = this.cardSprites2[i].posX;
                                        int y = this.cardSprites2[i].posY;
                                        canvas.drawImage(imageBank.getImage(157), x, y);
                                        drawSprite(this.cardSprites2[i], this.cardSprites2[i].posX, this.cardSprites2[i].posY, 0);
                                    }
                                    CardHelper.drawIcon(this.cardSprites2[handSizes[this.cardType] - 1].posX - 5, this.cardSprites2[handSizes[this.cardType] - 1].posY, this.cardType, canvas, imageBank);
                                }
                                CardSprite.drawCards(canvas, imageBank, buttons, 0, 104);
                                // Score numbers show only for phase2 7, with no deal flags set, in
                                // phase 8 or later, and not in the result phases 14 to 16.
                                if (phase2 == 7 && dealIndex == 0 && phase >= 8 && phase != 14 && phase != 15 && phase != 16) {
                                    int[] scoreX = {64, 200, 327};
                                    int[] scoreY = new int[3];
                                    int baseY = app.util.GlCanvas.logicalHeight - 92 - 10;
                                    scoreY[0] = baseY;
                                    scoreY[1] = baseY;
                                    scoreY[2] = baseY;
                                    // BoardState.activeCount + 1 columns are drawn; scoreX has 3
                                    // entries, so activeCount must stay at 2 or below.
                                    for (pos = 0; pos < BoardState.activeCount + 1; pos++) {
                                        // Negative values are drawn by magnitude with a different
                                        // style pair (0, 3), which distinguishes losses from
                                        // gains.
                                        if (baseValues[0][pos] < 0) {
                                            CardHelper.drawNumber(scoreX[pos], scoreY[pos], -baseValues[0][pos], 0, 3, canvas, imageBank);
                                        } else {
                                            CardHelper.drawNumber(scoreX[pos], scoreY[pos], baseValues[0][pos], 3, 1, canvas, imageBank);
                                        }
                                    }
                                    if (bossHits[0] < 0) {
                                        CardHelper.drawNumber(440, app.util.GlCanvas.logicalHeight - 92, -bossHits[0], 0, 3, canvas, imageBank);
                                    } else {
                                        CardHelper.drawNumber(440, app.util.GlCanvas.logicalHeight - 92, bossHits[0], 3, 1, canvas, imageBank);
                                    }
                                }
                                drawSprites(0, 0);
                                CardSprite.drawCards(canvas, imageBank, cards, 0, 13);
                                if (phase == 11 && (subState == 1 || subState == 11)) {
                                    cardSprites[0].pos = 1;
                                    // CardSprite.selection picks the animation base; any value
                                    // from 4 upward shares base 36.
                                    if (CardSprite.selection == 0) {
                                        cardSprites[0].base = 53;
                                    } else if (CardSprite.selection == 1) {
                                        cardSprites[0].base = 54;
                                    } else if (CardSprite.selection == 2) {
                                        cardSprites[0].base = 34;
                                    } else if (CardSprite.selection == 3) {
                                        cardSprites[0].base = 35;
                                    } else {
                                        cardSprites[0].base = 36;
                                    }
                                    actDataHolder.step(cardSprites[0]);
                                    // The sprite's gain and pitchBend fields are used here as its
                                    // width and height for centering.
                                    drawSprite(cardSprites[0], (app.util.GlCanvas.logicalWidth - cardSprites[0].gain) / 2, (app.util.GlCanvas.logicalHeight - cardSprites[0].pitchBend) / 2, 0);
                                }
                                BoardState.drawAll(canvas, imageBank, effects);
                                hud.draw(canvas, imageBank);
                                topPanel.draw();
                                bottomMenu.draw();
                                if (phase == 15) {
                                    solver.draw(canvas, imageBank, bonusA, bonusB, 0, pulse);
                                }
                                if (phase == 16) {
                                    solver.draw(canvas, imageBank, bonusA, bonusB, 1, pulse);
                                }
                                if (phase2 == 7 && !gameOver2) {
                                    // The marker bobs 0 or 2 pixels, changing every two frames of
                                    // the global counter.
                                    int bob = (app.util.FrameCounter.count & 3) >> 1;
                                    app.util.SpriteImage marker = imageBank.getImage(188);
                                    canvas.drawImageScaled(marker, 410, bob * 2, this.fadeAlpha, this.fadeAlpha);
                                }
                                CardHelper.updateAnimation(canvas, imageBank);
                                if (phase != 2) {
                                    if (phase == 11) {
                                        switch (subState) {
                                            case 4:
                                                int baseY = (app.util.GlCanvas.logicalHeight - 174) / 2 + 30 + 76;
                                                // Bit 0 of CardHelper.flags is tested; since flags
                                                // is incremented every frame, a card is queued on
                                                // every other frame while timer is above 34.
                                                if ((CardHelper.flags & 1) == 0 && this.timer > 34) {
                                                    for (int i = 0; i < 1; i++) {
                                                        queueCard(1, 62, 12, randomNumberBase(15) + 108, baseY - nextRandom(35), (byte) 8);
                                                        int half = i / 2;
                                                        // This marks the sprite just added by queueCard,
                                                        // which must have raised spriteCount by one.
                                                        sprites[spriteCount - 1].flags |= 1024;
                                                    }
                                                }
                                                // While consumeDelay() returns true the state holds;
                                                // it moves on once the delay is used up.
                                                if (!consumeDelay()) {
                                                    subState = 7;
                                                }
                                                break;
                                            case 5:
                                                if (!consumeDelay()) {
                                                    subState = 13;
                                                }
                                                break;
                                            case 8:
                                            case 9:
                                                // The popup is drawn only when a label is set; its
                                                // width is frameCounter tiles of 24 pixels, and the
                                                // text appears once the frame is wider than 6 tiles.
                                                if (topPanel.labels[1] != null) {
                                                    topPanel.flags = 8;
                                                    topPanel.drawFrame((app.util.GlCanvas.logicalWidth - (frameCounter * 24)) / 2, (app.util.GlCanvas.logicalHeight - 120) / 2, frameCounter, 5);
                                                    if (frameCounter > 6) {
                                                        canvas.drawTextStroked(topPanel.labels[1], (app.util.GlCanvas.logicalWidth - canvas.measureText(topPanel.labels[1])) / 2, (app.util.GlCanvas.logicalHeight - app.util.GlCanvas.fontSize) / 2, app.util.GlCanvas.packColor(255, 255, 255), app.util.GlCanvas.packColor(0, 0, 0));
                                                    }
                                                }
                                                break;
                                            case 11:
                                                if (!consumeDelay()) {
                                                    subState = 12;
                                                }
                                                break;
                                            case 12:
                                                for (int i = 1; i < 4; i++) {
                                                    // lookup[cursor + 1][0] is one-based: 0 means the
                                                    // player and 1 to 3 name actors 0 to 2. Every other
                                                    // actor is reset to position (8, 40).
                                                    if (i != lookup[cursor + 1][0]) {
                                                        actors[i - 1].setPosition(8, 40);
                                                    }
                                                }
                                                if (lookup[cursor + 1][0] > 0) {
                                                    actors[lookup[cursor + 1][0] - 1].drawLabel(lookup[cursor + 1][0] - 1, 9, 9, topPanel, cardIndexes[lookup[cursor + 1][0] - 1], 0, -1);
                                                } else {
                                                    hud.text.delete(0, hud.text.length());
                                                    hud.text.append("玩家 一條龍 ");
                                                    topPanel.labels[1] = new String(hud.text.toString());
                                                    frameCounter = 1;
                                                }
                                                this.timer = 30;
                                                // Deal flag bits 512 and 1024 override the second
                                                // column; when both are set, 1024 is checked last
                                                // and its value of 108 wins.
                                                if ((dealIndex & 512) != 0) {
                                                    lookup[cursor + 1][1] = 36;
                                                }
                                                if ((dealIndex & 1024) != 0) {
                                                    lookup[cursor + 1][1] = 108;
                                                }
                                                // Clearing the flag counter here restarts the parity
                                                // timing used by the popup and the arrow blink.
                                                CardHelper.flags = 0;
                                                subState = 9;
                                                break;
                                            case 13:
                                                for (int i = 1; i < 4; i++) {
                                                    if (i != lookup[cursor][0]) {
                                                        actors[i - 1].setPosition(8, 40);
                                                    }
                                                }
                                                if (lookup[cursor][0] > 0) {
                                                    // An actor win takes 6 from bossHits[0] and a player
                                                    // win adds 18.
                                                    bossHits[0] = bossHits[0] - 6;
                                                    actors[lookup[cursor][0] - 1].drawLabel(lookup[cursor][0] - 1, 13, 9, topPanel, cardIndexes[lookup[cursor][0] - 1], 0, -1);
                                                } else {
                                                    bossHits[0] = bossHits[0] + 18;
                                                    hud.text.delete(0, hud.text.length());
                                                    hud.text.append("玩家 全壘打 ");
                                                    topPanel.labels[1] = new String(hud.text.toString());
                                                    frameCounter = 1;
                                                }
                                                this.timer = 30;
                                                subState = 9;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (solver.frame > 8) {
                                    int rightX;
                                    if (altCountTable[0] == animState.index) {
                                        pos = app.util.GlCanvas.logicalWidth;
                                        rightX = pos - 7 - 3;
                                    } else {
                                        rightX = 0;
                                    }
                                    // These two checks come after the first one, so they override
                                    // it; an altCountTable[0] of 7 puts the right arrow off-screen
                                    // at width + 7.
                                    if (altCountTable[0] > 7 && altCountTable[0] < animState.index) {
                                        rightX = app.util.GlCanvas.logicalWidth - 7 - 3;
                                        pos = 3;
                                    }
                                    if (altCountTable[0] == 7) {
                                        rightX = app.util.GlCanvas.logicalWidth + 7;
                                        pos = 3;
                                    }
                                    app.util.SpriteImage arrows = imageBank.getImage(10);
                                    // Bit 2 of the flag counter moves each arrow by one pixel in
                                    // opposite directions, so the arrows blink in place.
                                    canvas.drawImageClipped(arrows, 0, 7, 12, pos + ((CardHelper.flags & 4) >> 2), solver.baseY + 2);
                                    canvas.drawImageClipped(arrows, 1, 7, 12, rightX + ((~(CardHelper.flags & 4)) >> 2), solver.baseY + 2);
                                }
                            }
                        }
                        // Phases 8 and 18 are drawn after the board, so they appear on top of it.
                        if (phase2 == 8) {
                            drawPhase8();
                            break;
                        }
                        if (phase2 == 18) {
                            drawPhase18();
                        }
                        break;
                    case 13:
                        drawScene();
                        break;
                    default:
                        break;
                }
            } else {
                drawLoadingScreen();
            }
            menuScreen.update();
        }
        // This per-frame counter drives the blink timings elsewhere and still advances while the
        // board is not shown.
        CardHelper.flags++;
        drawCardLayout();
        if (extraSlot != 0) {
            centerX = this.loader.offset;
            // This compares seconds modulo 60, so retries happen only when more than 10 seconds
            // into each minute have passed since the last check.
            if (((System.currentTimeMillis() - lastNetworkCheck) / 1000) % 60 > 10) {
                AdManager adManager = this.loader;
                if (!(adManager.active && adManager.shown)) {
                    // After three failed retries the ad is hidden and the zoom is reset to 0,
                    // giving the full view back to the game.
                    if (adManager.retryCount < 3) {
                        adManager.requestAd();
                        canvas.setZoom(centerX);
                    } else {
                        adManager.hide();
                        canvas.setZoom(0);
                    }
                    lastNetworkCheck = System.currentTimeMillis();
                }
            }
            if (this.loader.isShowing()) {
                // A frame rate below 8 increments centerY, which wraps back to 0 after 30.
                if (frameClock.getFrameRate() < 8) {
                    centerY++;
                }
                if (centerY > 30) {
                    centerY = 0;
                }
                AdManager adManager2 = this.loader;
                if (adManager2.retryCount < 3) {
                    canvas.setZoom(centerX);
                } else {
                    adManager2.hide();
                    canvas.setZoom(0);
                }
            } else {
                canvas.setZoom(0);
            }
        }
    }

    /**
     * Per-round holder: three bets, rotations and delays, a 3x5 grid, and 13 tiles.
     */
    class AnimationData {
        int[] tiles;
        int[] delays;
        int[] rotations;
        int count;
        int groupCount;
        int[] bets;
        int[][] grid;

        AnimationData() {
            this.bets = new int[3];
            this.rotations = new int[3];
            // Array.newInstance builds a rectangular int[3][5], which is the same shape as new
            // int[3][5].
            this.grid = (int[][]) Array.newInstance(Integer.TYPE, 3, 5);
            this.delays = new int[3];
            this.tiles = new int[13];
        }
    }
}
