package com.dalrevan.FairyTaleCard13Lite;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Array;

import engine.Audio;
import engine.Graphics;
import engine.Image;
import engine.Input;

/**
 * Renderer for the card game; most game state is static, so it is shared by every instance and
 * outlives a single renderer.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
    static int[] savedValues;
    static boolean freeMode;
    static Fader fader;
    public static boolean inGame;
    public static boolean atTitle;
    public static boolean suspended;
    static Audio audio;
    static Input input;
    static Graphics graphics;
    static ImageBank images;
    static SpriteUpdater spriteUpdater;
    static GameData gameData;
    static int[] roundScores;
    static int[] seatCharacters;
    static int[][] scoreBoard;
    static int[] opponentIds;
    static int defeatedCount;
    static int[] seatScores;
    static int[][] characterRecords;
    static int scene;
    static int sceneMode;
    static int step;
    static int phase;
    public static int returnScene;
    static int turn;
    static int round;
    static int pressTimer;
    static int roundOver;
    int waitFrames;
    int[][] bonus;
    int[] extraValues;
    int[][] totals;
    boolean continuing;
    private TextView statusView;
    private GameHost host;
    private Paint paint;
    public ProgressDialog progressDialog;
    public int mode;
    public boolean active;
    public Handler handler;
    int frame;
    private long startTime;
    long elapsed;
    byte direction;
    int cursor;
    int selection;
    int offsetX;
    int offsetY;
    int delay;
    float scale;
    int targetX;
    int targetY;
    int spriteCount;
    SpriteObject[] sprites;
    int[] hand;
    boolean alternate;
    int[] rowOffsets;
    int[] panelState;
    int[][] matchResults;
    int matchCount;
    int[][] baseScores;
    Settings settings;
    MessageBox dialog;
    int pressed;
    final int[] offsets;
    int logoStep;
    LogoState logo;
    int bonusTimer;
    int fieldWidth;
    int effectTime;
    int[] slots;
    boolean visible;
    int logoTimer;
    int bannerWidth;
    int waitCount;
    int bonusScore;
    final int[] palette;
    byte speed;
    boolean skipRequested;
    int selectedButton;
    float fadeLevel;
    int level;

    /**
     * Per-seat record: three value, mark and flag slots, up to five cards for each of the three
     * slots, and thirteen counters.
     */
    class SeatInfo {
        int id;
        int count;
        int[] values = new int[3];
        int[] marks = new int[3];
        int[][] cards = (int[][]) Array.newInstance(int.class, 3, 5);
        int[] flags = new int[3];
        int[] counts = new int[13];
    }

    // Advances the score screen shown between rounds.
    void updateScoreScreen() {
        // Element type for the 4x3 bonus and totals tables built in phase 10.
        Class intType = int.class;
        int currentPhase = phase;
        update: {
            if (currentPhase != 0) {
                if (currentPhase != 1) {
                    if (currentPhase == 2) {
                        int currentStep = step;
                        if (currentStep != 0) {
                            if (currentStep != 1) {
                                break update;
                            }
                            if (input.isPressed(10)) {
                                audio.playEffect(16);
                                pressed = 1;
                            }
                            // The press must be held for more than three frames of the timer
                            // before it counts, so the press effect gets time to play.
                            if (pressed > 0 && ++pressTimer > 3) {
                                pressed = 0;
                                pressTimer = 0;
                                clearInput();
                                step = 3;
                                phase = 3;
                            }
                            break update;
                        }
                        // Step 0 waits until either timer 0 reports 1 or button 10 is pressed;
                        // clearing input afterwards keeps the same press from also driving step 1.
                        if (checkTimer(0) != 1 && !input.isPressed(10)) {
                            break update;
                        }
                        clearInput();
                        step++;
                        break update;
                    }
                    if (currentPhase != 3) {
                        if (currentPhase != 4) {
                            if (currentPhase != 8) {
                                if (currentPhase != 10) {
                                    if (currentPhase != 11 || !fader.isDone()) {
                                        break update;
                                    }
                                    phase = 8;
                                    break update;
                                }
                                // Phase 10 runs once: it starts the fade and settles the round,
                                // then hands over to phase 11, which waits for the fade.
                                fader.start(5);
                                host.onRoundEnd();
                                skipRequested = false;
                                bonus = (int[][]) Array.newInstance(intType, 4, 3);
                                // A non-negative seat in the first result row earns that seat 18
                                // in column 1 and costs every other seat 6.
                                if (matchResults[matchCount][0] >= 0) {
                                    for (int seat = 0; seat < 4; seat++) {
                                        int[][] results = matchResults;
                                        int index = matchCount;
                                        if (results[index][0] == seat) {
                                            bonus[seat][1] = 18;
                                        } else if (results[index][0] != seat) {
                                            bonus[seat][1] = -6;
                                        }
                                    }
                                }
                                // In the next result row, the seat in column 0 gains three times
                                // the column-1 value; other seats lose that value, unless the seat
                                // equals column 1.
                                if (matchResults[matchCount + 1][0] >= 0) {
                                    for (int seat = 0; seat < 4; seat++) {
                                        int[][] results = matchResults;
                                        int index = matchCount;
                                        if (results[index + 1][0] == seat) {
                                            int[] row = bonus[seat];
                                            index++;
                                            row[2] = results[index][1] * 3;
                                        } else if (results[index + 1][1] != seat) {
                                            int[] row = bonus[seat];
                                            index++;
                                            row[2] = -results[index][1];
                                        }
                                    }
                                }
                                // A negative seat in the next row marks the end of the list: each
                                // earlier row moves 6 points from the seat in column 1 to the seat
                                // in column 0 in bonus column 0.
                                if (matchResults[matchCount + 1][0] < 0) {
                                    for (int i = 0; i < matchCount; i++) {
                                        int[][] table = bonus;
                                        int[][] results = matchResults;
                                        table[results[i][0]][0] += 6;
                                        table[results[i][1]][0] -= 6;
                                    }
                                }
                                // Totals column 0 holds the round sum over base plus bonus; column
                                // 1 holds the running score. For example, a sum of 5 at scoreRate
                                // 100 adds 500 to seatScores.
                                totals = (int[][]) Array.newInstance(intType, 4, 3);
                                for (int seat = 0; seat < 4; seat++) {
                                    int sum = 0;
                                    for (int col = 0; col < 3; col++) {
                                        sum += baseScores[seat][col] + bonus[seat][col];
                                    }
                                    int[][] table = totals;
                                    table[seat][0] = sum;
                                    int[] scores = seatScores;
                                    int previous = scores[seat];
                                    scores[seat] = sum * settings.scoreRate + previous;
                                    table[seat][1] = scores[seat];
                                }
                                // The player still has points and at least one opponent is out: book the results.
                                if (seatScores[0] > 0) {
                                    int losers = 0;
                                    for (int seat = 0; seat < 4; seat++) {
                                        if (seatScores[seat] <= 0 && seat > 0) {
                                            losers++;
                                        }
                                    }
                                    // Records are booked only outside free mode. Slot 14 is the
                                    // player's record, and opponents i take their scores from seat
                                    // i+1.
                                    if (losers > 0 && !freeMode) {
                                        int[][] records = characterRecords;
                                        records[14][0] += seatScores[0];
                                        records[14][1] = 1;
                                        int next;
                                        for (int i = 0; i < 3; i = next) {
                                            int[][] allRecords = characterRecords;
                                            int[] ids = opponentIds;
                                            int[] record = allRecords[ids[i]];
                                            int value = record[0];
                                            int[] scores = seatScores;
                                            next = i + 1;
                                            record[0] = value + scores[next];
                                            allRecords[ids[i]][1] = 1;
                                        }
                                    }
                                }
                                selectedButton = 0;
                                phase = 11;
                                break update;
                            }
                            // Phase 4 falls through to here from phase 3: reset timer 1, restart
                            // at phase 0, and show the base scores.
                            resetTimer(1);
                            phase = 0;
                            step = 0;
                            Util.applyScores(baseScores);
                            break update;
                        }
                        int currentStep = step;
                        if (currentStep != 0) {
                            if (currentStep != 1) {
                                if (currentStep != 2) {
                                    if (currentStep != 3) {
                                        if (currentStep != 99) {
                                            break update;
                                        }
                                        // Step 99 leaves immediately; step 3 leaves once
                                        // updateWait reports the wait is over.
                                        startScene(returnScene, true);
                                        scene = 5;
                                        break update;
                                    }
                                    if (!updateWait()) {
                                        startScene(returnScene, true);
                                        scene = 5;
                                    }
                                    break update;
                                }
                                // Grow the banner by 2 units a frame until it fills the screen
                                // less 168 pixels, in 24-pixel units; then wait 60 frames.
                                int width = bannerWidth += 2;
                                int screenWidth = Graphics.width;
                                if (width >= (screenWidth - 168) / 24) {
                                    screenWidth -= 168;
                                    bannerWidth = screenWidth / 24;
                                    step = 3;
                                    waitFrames = 60;
                                }
                                break update;
                            }
                            if (input.isPressed(10)) {
                                audio.playEffect(16);
                                pressed = 1;
                            }
                            // Proceed only after a held press or a skip request; a skip request
                            // goes straight through without a press.
                            if (pressed <= 0 && !skipRequested || ++pressTimer <= 3 && !skipRequested) {
                                break update;
                            }
                            pressed = 0;
                            pressTimer = 0;
                            clearInput();
                            // The scene is about to change, so this is a quiet moment to ask for
                            // garbage collection.
                            System.gc();
                            int[] scores = seatScores;
                            // The player is out of points: switch to scene 11, mode 12, and store
                            // this round's score.
                            if (scores[0] <= 0) {
                                scene = 11;
                                sceneMode = 12;
                                roundScores[round] = scores[0];
                                step = 0;
                                bannerWidth = 1;
                                dialog.alpha = 0;
                                recordResult();
                                MessageBox box = dialog;
                                box.alpha = 128;
                                box.style = 41;
                                box.color = Graphics.rgb(255, 219, 226);
                                waitFrames = 30;
                                fader.speed = 10;
                                Util.counter = 0;
                                break update;
                            }
                            int losers = 0;
                            for (int seat = 0; seat < 4; seat++) {
                                if (seatScores[seat] <= 0 && seat > 0) {
                                    losers++;
                                }
                            }
                            if (losers > 0) {
                                if (freeMode) {
                                    step = 2;
                                    bannerWidth = 0;
                                    break update;
                                }
                                // Outside free mode, more than 14 defeated opponents in total ends
                                // the run through scene 11, mode 14.
                                if (defeatedCount + losers > 14) {
                                    recordResult();
                                    scene = 11;
                                    sceneMode = 14;
                                    step = 0;
                                    Util.counter = 0;
                                    break update;
                                }
                            }
                            scene = 11;
                            roundOver = 1;
                            int[] currentScores = seatScores;
                            // When all three opponents still have points, the match finishes
                            // instead of starting another round.
                            if (currentScores[1] > 0 && currentScores[2] > 0 && currentScores[3] > 0) {
                                continuing = false;
                                finishMatch();
                                break update;
                            }
                            layoutTable(240, 160, 220, 140);
                            sceneMode = 1;
                            step = 0;
                            phase = 2;
                            round++;
                            turn = 0;
                            pressTimer = 0;
                            pressed = 0;
                            // Flip which side starts or is favoured in the next round.
                            if (alternate) {
                                alternate = false;
                            } else {
                                alternate = true;
                            }
                            Util.apply(images, settings);
                            break update;
                        }
                        if (checkTimer(0) != 1 && !input.isPressed(10)) {
                            break update;
                        }
                        clearInput();
                        step++;
                        break update;
                    }
                }
                // Phases 1 and 3 share this stepping. Step 2 shows bonuses, step 5 shows totals,
                // and steps 0 and 3 slide the panel out.
                int currentStep = step;
                if (currentStep != 0) {
                    if (currentStep == 1) {
                        step = currentStep + 1;
                        break update;
                    }
                    if (currentStep == 2) {
                        Util.applyScores(bonus);
                        step = 0;
                        phase = 2;
                        resetTimer(0);
                        break update;
                    }
                    if (currentStep != 3) {
                        if (currentStep != 4) {
                            if (currentStep != 5) {
                                break update;
                            }
                            Util.applyScores(totals);
                            bonus = null;
                            totals = null;
                            step = 0;
                            phase = 4;
                            resetTimer(0);
                            break update;
                        }
                        step = currentStep + 1;
                        break update;
                    }
                }
                // Slide the rows out to the left one after another, then move the header up.
                int row = 0;
                int[] state;
                while (true) {
                    state = panelState;
                    if (row >= state[2]) {
                        break;
                    }
                    int[] rowX = rowOffsets;
                    int x = rowX[row];
                    int screenWidth = Graphics.width;
                    if (x > -screenWidth) {
                        rowX[row] -= 30;
                        // The next row starts moving only once this one has passed half the screen
                        // to the left, up to four rows.
                        if (rowX[row] + 30 < -screenWidth >> 1 && state[2] == row + 1 && state[2] < 4) {
                            state[2]++;
                        }
                    } else {
                        rowX[row] = -screenWidth;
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
                if (rowOffsets[3] == -Graphics.width && state[1] == -106) {
                    step++;
                }
            } else {
                int currentStep = step;
                if (currentStep != 0) {
                    if (currentStep == 1) {
                        if (input.isPressed(10)) {
                            audio.playEffect(16);
                            pressed = 1;
                        }
                        if (pressed > 0 && ++pressTimer > 3) {
                            pressed = 0;
                            pressTimer = 0;
                            step = 0;
                            phase = 1;
                        }
                    }
                } else if (checkTimer(1) == 1 || input.isPressed(10)) {
                    clearInput();
                    step++;
                }
            }
        }
        // Button 12 asks to skip; after more than three frames it jumps to phase 4, step 1,
        // whatever the phase.
        if (input.isPressed(12)) {
            selectedButton = 1;
            pressTimer = 1;
            skipRequested = true;
        }
        int timer = pressTimer;
        if (timer > 0 && skipRequested && (pressTimer = timer + 1) > 3) {
            pressTimer = 0;
            phase = 4;
            step = 1;
        }
    }

    void drawSprites(int dx, int dy) {
        SpriteObject[] list = sprites;
        for (int i = spriteCount - 1; i >= 0; i--) {
            SpriteObject item = list[i];
            // Flag 0x100 hides a sprite and flag 0x800 selects draw mode 2. Drawing goes from the
            // last sprite to the first.
            if (item != null && (item.flags & 0x100) == 0) {
                int x = item.x + dx;
                int y = item.y + dy;
                spriteUpdater.update(item.sprite);
                if ((item.flags & 0x800) != 0) {
                    drawSprite(item.sprite, x, y, 2);
                } else {
                    drawSprite(item.sprite, x, y, 0);
                }
            }
        }
    }

    void drawScoreScreen() {
        // Every name is given a width of 72, which centres it within a 114-pixel cell.
        byte[] nameWidths = {72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72};
        int currentPhase = phase;
        // From phase 4, step 2 on, only the free-mode end banner is drawn, and its text shows once
        // the banner is wider than 6 units.
        if (currentPhase == 4 && step >= 2) {
            int screenWidth = Graphics.width;
            int width = bannerWidth;
            drawFrame((screenWidth - width * 24) / 2, (Graphics.height - 120) / 2, width, 5, 0);
            if (bannerWidth > 6) {
                Graphics g = graphics;
                g.drawText("\u81ea\u7531\u6a21\u5f0f\u7d50\u675f",
                        (Graphics.width - g.textWidth("\u81ea\u7531\u6a21\u5f0f\u7d50\u675f")) / 2, (Graphics.height - Graphics.fontHeight) / 2,
                        Graphics.rgb(250, 250, 250), Graphics.rgb(0, 0, 255));
            }
            return;
        }
        if (currentPhase != 8 && currentPhase != 10 && currentPhase != 11) {
            int[][] columnShifts = {{44, 72, 82}, {28, 53, 90}, {115, 119}};
            int left = Graphics.width - 432 >> 1;
            int top = panelState[0];
            dialog.draw(left, top, 18, 11);
            int headerX = left + 14;
            int headerY = top + 36;
            graphics.fillRect(headerX, headerY, androidx.appcompat.widget.c_2.a(headerX, 310, 75, 20), headerY + 24, Graphics.rgb(108, 200, 238));
            for (int row = 0; row < 4; row++) {
                int rowY = row * 40 + 66 + top;
                Graphics g = graphics;
                int nameColor = Graphics.rgb(115, 236, 91);
                int bottom = rowY + 24;
                g.fillRect(38, rowY, 134, bottom, nameColor);
                graphics.fillRect(134, rowY, 442, bottom, Graphics.rgb(250, 250, 250));
            }
            Image labels = images.get(14);
            graphics.drawRegion(labels, 0, 24, 48, 24, 52, 39 + panelState[1]);
            int shownPhase = phase;
            if (shownPhase != 0 && shownPhase != 1) {
                if (shownPhase != 2 && shownPhase != 3) {
                    if (shownPhase == 4) {
                        graphics.drawRegion(labels, 288, 0, 72, 24, 214, panelState[1] + 39);
                        graphics.drawRegion(labels, 360, 0, 72, 24, 342, panelState[1] + 39);
                    }
                } else {
                    graphics.drawRegion(labels, 168, 0, 48, 24, 160, panelState[1] + 39);
                    graphics.drawRegion(labels, 0, 0, 72, 24, 246, panelState[1] + 39);
                    graphics.drawRegion(labels, 216, 0, 72, 24, 368, panelState[1] + 39);
                }
            } else {
                Image marks = images.get(48);
                for (int col = 2; col >= 0; col--) {
                    int x = col * 100 + 158;
                    graphics.drawRegion(labels, 72, 0, 24, 24, x - 8, 39 + panelState[1]);
                    graphics.drawCell(marks, col, 30, 30, x + 16, 39 + panelState[1]);
                    graphics.drawRegion(labels, 96, 0, 24, 24, x + 44, 39 + panelState[1]);
                }
            }
            // The pressed button pulses: it grows and fades with the press timer.
            if (phase == 4) {
                Image button = images.get(132);
                Graphics g = graphics;
                int buttonX = Graphics.width - 120;
                // With the press timer at 0 to 3, alpha drops 255, 175, 95, 15 and scale grows 1.0
                // to 1.6.
                g.setAlpha(255 - pressTimer * 80);
                Graphics target = graphics;
                int timer = pressTimer;
                target.drawScaled(button, buttonX, 281, timer * 0.2F + 1.0F, timer * 0.2F + 1.0F);
                graphics.setAlpha(255);
            } else if (selectedButton == 0) {
                Image leftButton = images.get(131);
                graphics.setAlpha(255 - pressTimer * 80);
                Graphics g = graphics;
                int timer = pressTimer;
                g.drawScaled(leftButton, 10, 281, timer * 0.2F + 1.0F, timer * 0.2F + 1.0F);
                graphics.setAlpha(255);
                int buttonX = Graphics.width - 120;
                Image rightButton = images.get(132);
                graphics.drawImage(rightButton, buttonX, 281);
            } else {
                Image leftButton = images.get(131);
                graphics.drawImage(leftButton, 10, 281);
                int buttonX = Graphics.width - 120;
                Image rightButton = images.get(132);
                graphics.setAlpha(255 - pressTimer * 80);
                Graphics g = graphics;
                int timer = pressTimer;
                g.drawScaled(rightButton, buttonX, 281, timer * 0.2F + 1.0F, timer * 0.2F + 1.0F);
                graphics.setAlpha(255);
            }
            for (int row = 0; row < 4; row++) {
                int[] characters = seatCharacters;
                if (characters[row] == 15) {
                    ImageBank bank = images;
                    int x = rowOffsets[row] + 7 + 8;
                    bank.drawIcon(16, 18, (114 - nameWidths[4]) / 2 + x, row * 40 + 69, 0);
                } else {
                    ImageBank bank = images;
                    int character = characters[row];
                    int x = rowOffsets[row] + 7 + 8;
                    bank.drawCharacter(character, 15, (114 - nameWidths[characters[row] - 1]) / 2 + x, row * 40 + 69, 0, 0, 0);
                }
                // Phase 4 shows two columns (total and running score); the earlier phases show
                // three.
                int columns = phase == 4 ? 2 : 3;
                for (int col = 0; col < columns; col++) {
                    int spacing;
                    int colorIndex;
                    if (phase == 4) {
                        if (col == 1 && scoreBoard[row][col] >= 0) {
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
                    int[][] board = scoreBoard;
                    // Values are clamped to ±99999 in the board itself before they are drawn;
                    // negative values use a different number style and colour, shifted by 2.
                    if (board[row][col] >= 0) {
                        if (board[row][col] > 99999) {
                            board[row][col] = 99999;
                        }
                        spacing += 84;
                        // Numbers are right-aligned with 8 pixels per digit, and columnShifts is
                        // indexed by phase/2 (0 to 2).
                        Util.drawNumber(spacing * col + 96 + (8 - Util.digitCount(board[row][col]) << 3) + columnShifts[phase >> 1][col] + rowOffsets[row], row * 40 + 72,
                                Math.abs(scoreBoard[row][col]), 3, colorIndex, graphics, images);
                    } else {
                        if (board[row][col] < -99999) {
                            board[row][col] = -99999;
                        }
                        spacing += 84;
                        Util.drawNumber(spacing * col + 96 + (8 - Util.digitCount(board[row][col]) << 3) + columnShifts[phase >> 1][col] + rowOffsets[row], row * 40 + 72,
                                Math.abs(scoreBoard[row][col]), 0, colorIndex + 2, graphics, images);
                    }
                }
            }
            return;
        }
        if (currentPhase == 10) {
            graphics.fillRect(0, 0, Graphics.width, Graphics.height, 0);
        }
    }

    void runLogo() {
        int currentStep = this.logoStep;
        if (currentStep != 0) {
            if (currentStep != 1) {
                // The logo ends only after the fade cycle has set flag bit 1.
                if (currentStep == 2 && (LogoState.flags & 1) != 0) {
                    host.onLogoFinished();
                    host.showTitle();
                    this.logoStep++;
                }
            } else {
                audio.playMusic(0, false, false);
                GameHost activeHost = host;
                // The background task starts at most once per process, because the static
                // taskStarted flag guards it.
                if (activeHost.ready && activeHost.enabled && !GameHost.taskStarted) {
                    GameHost.taskStarted = true;
                    new BackgroundTask(activeHost).start();
                }
                this.logoStep = 2;
            }
        } else {
            Log.d("ExampleSoftLogo", "from examplesoft logo:");
            logo = new LogoState();
            LogoState.timer = 0;
            LogoState.state = 0;
            LogoState.flags = 0;
            LogoState.alpha = 255;
            GameHost loadingHost = host;
            // Loading starts only once, even if the logo restarts.
            if (!loadingHost.loading) {
                loadingHost.loading = true;
                loadingHost.loadStep = 1;
                new LoadTask(loadingHost).start();
            }
            this.logoStep = 1;
        }
        if (logo != null) {
            Graphics g = graphics;
            ImageBank bank = images;
            int startFlags = LogoState.flags;
            g.fillRect(0, 0, Graphics.viewWidth, Graphics.viewHeight, 0);
            g.drawImage(bank.get(6), 0, 0);
            // Fade out, hold, fade back in, hold, then finish.
            int logoState = LogoState.state;
            if (logoState != 0) {
                if (logoState != 10) {
                    if (logoState != 20) {
                        if (logoState != 30) {
                            if (logoState == 35 && --LogoState.timer <= 0) {
                                LogoState.state = 100;
                            }
                        } else if ((LogoState.alpha += 30) >= 255) {
                            LogoState.alpha = 255;
                            LogoState.state = 35;
                            LogoState.timer = 30;
                            LogoState.flags |= 1;
                        }
                    } else if (--LogoState.timer <= 0) {
                        LogoState.state = 30;
                    }
                } else if ((LogoState.alpha -= 30) <= 0) {
                    LogoState.alpha = 0;
                    LogoState.state = 20;
                    LogoState.timer = 30;
                }
            } else {
                LogoState.state = 10;
                LogoState.alpha = 255;
            }
            Image logoImage = bank.get(1);
            g.drawImage(logoImage, (Graphics.viewWidth - logoImage.getWidth()) / 2, (Graphics.viewHeight - logoImage.getHeight()) / 2);
            g.setAlpha(LogoState.alpha);
            g.drawImage(bank.get(2), 0, 0);
            g.setAlpha(255);
            int currentFlags = LogoState.flags;
            // Flag bit 2 is set once the sequence has run to its end. A non-zero entry holds the
            // index until its delay runs out, and then restarts at 0.
            if ((currentFlags & 2) == 0) {
                int[] sequence = LogoState.sequence;
                int index = LogoState.index;
                if (sequence[index] == 0) {
                    int nextIndex = LogoState.index = index + 1;
                    LogoState.delay = 30;
                    if (nextIndex == sequence.length) {
                        LogoState.flags = currentFlags | 2;
                        LogoState.index = 0;
                    }
                } else {
                    int remaining = LogoState.delay;
                    if (remaining > 0) {
                        LogoState.delay = remaining - 1;
                    }
                    if (LogoState.delay == 0) {
                        LogoState.index = 0;
                    }
                }
            }
        }
    }

    public void returnToTitle() {
        scene = 0;
        setScreen(3);
        atTitle = true;
        // Resources are released before audio is stopped and the game flags are cleared.
        releaseResources();
        audio.stopAll();
        inGame = false;
        suspended = false;
    }
}
