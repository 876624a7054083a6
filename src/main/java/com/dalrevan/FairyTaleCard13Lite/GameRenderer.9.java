package com.dalrevan.FairyTaleCard13Lite;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import app.util.GlCanvas;
import engine.InputManager;
import app.util.SoundPlayer;
import app.util.SpriteImage;

public class GameRenderer implements GLSurfaceView.Renderer {
    static int screenHeight;
    static int[] cardFaces;
    static int[] cardIds;
    static AudioPlayer audio;
    static SoundPlayer soundBank;
    static InputManager inputState;
    static GlCanvas canvas;
    static SpriteCache imageBank;
    static CardSprite[] buttons;
    static HandEvaluator solver;
    static int[] bonusPoints;
    static final int[] cardCounts;  // cards per row for each tile layer
    static final int[] pairIndices;
    static int stage;
    static int phase2;
    static int subPhase;
    static int phase;
    public static int menuBackId;
    static int blinkCounter;
    static int maxLevel;
    static int selectedIndex;
    static int bonusCount2;
    static int delayB;
    static String connectTarget;
    int timer;
    int comboCount;
    private AdManager loader;
    public ProgressDialog progressDialog;
    private long startTime;
    long elapsed;
    int spriteCount;
    int arrowFrame;
    float[] scales;
    int cardWidth;
    int cardHeight;
    int dragStartX;
    int bgOffset;
    float scale;
    int anchorX;
    int baseY;
    boolean dirty;
    int cursorIndex;
    int[][] cardGrid;
    int[] comboTimes;
    TextPanel bottomMenu;
    boolean dirty2;
    int optionsChoice;
    int[] bounce;
    int cardSelect;
    int[] largeBonus;
    EffectPlayer effectPlayer;
    boolean firstFrame;
    int gameState2;
    int dialogChoice;
    int[] buttonLeft;
    int dialogState;
    int delay;
    boolean showResult;
    int frameCounter;
    int bonusCount;
    float fadeAlpha;
    int centerX;
    int centerY;

    /**
     * Compares two evaluated hands. handA/handB give the card slots of each combo, countsA/countsB
     * give how many of each combo a hand holds, and suitsA/suitsB are the raw cards. Returns 1 if
     * A wins, 2 if B wins, and 0 for a draw.
     */
    int compareHands(int[][] handA, int[][] handB, int[] countsA, int[] countsB,
                             int[] suitsA, int[] suitsB, int curA, int curB) {

        int[] highCombos = new int[2];

        // flag five-card hands that hold any of the combos listed in pairIndices[3..7]
        for (int s = 3; s < 8; s++) {
            int ci = pairIndices[s];
            if (curA == 5 && countsA[ci] > 0) highCombos[0] = 1;
            if (curB == 5 && countsB[ci] > 0) highCombos[1] = 1;
        }

        // start index for pair-by-pair comparison
        int start = 0;

        if (curA == 3 && curB == 3) {
            for (int l = 2; l >= 0; l--) {
                int ci = pairIndices[l];
                int sA = countsA[ci], sB = countsB[ci];
                if (sA + sB > 0) {
                    if (sA > sB) return 1;
                    if (sA < sB) return 2;
                    break;
                }
            }
            // Three-card hands skip the high combos, so the later loop only looks at
            // pairIndices[2..0].
            start = 2;
        } else if ((curA == 3 || curA == 2) && (curB == 5 || curB == 4 || curB == 2)) {
            // A five-, four- or two-card hand B holding any high combo beats a two- or three-card
            // hand A outright.
            if (highCombos[1] > 0) return 2;
            if (highCombos[1] == 0) {
                for (int l = 2; l >= 0; l--) {
                    int ci = pairIndices[l];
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
                    int ci = pairIndices[l];
                    int sA = countsA[ci], sB = countsB[ci];
                    if (sA + sB > 0) {
                        if (sA > sB) return 1;
                        if (sA < sB) return 2;
                    }
                }
            }
            // Five-card hands compare every combo from pairIndices[7] down when the high-combo
            // check does not decide.
            start = 7;
        }

        // pair-by-pair comparison from index start down to 0
        int result = 0;
        for (int l = start; l >= 0; l--) {
            int ci = pairIndices[l];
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
                        int aC = cardIds[suitsA[handA[ci][0]]];
                        int bC = cardIds[suitsB[handB[ci][0]]];
                        // A zero card value ranks above every positive value, so it is tested
                        // before the numeric comparison.
                        if (bC > 0 && aC == 0) { result = -2; break; }
                        if (bC == 0 && aC > 0 || bC > aC) { result = -1; break; }
                        if (bC < aC) { result = -2; break; }
                        break;
                    }
                    case 1: {
                        // a zero value ranks as the high card of the two, else the larger one does
                        int lowB = cardIds[suitsB[handB[ci][1]]];
                        int highB = cardIds[suitsB[handB[ci][3]]];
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

                        int firstA = cardIds[suitsA[handA[ci][1]]];
                        int highA = cardIds[suitsA[handA[ci][3]]];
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
                        int aC = cardIds[suitsA[handA[ci][0]]];
                        int bC = cardIds[suitsB[handB[ci][0]]];
                        if (aC < bC) { result = -1; break; }
                        if (aC > bC) { result = -2; break; }
                        break;
                    }
                    case 4: {
                        int sB3 = -1;
                        // Records the position of the last zero-valued card in each hand, or -1
                        // when a hand has none.
                        for (int a = 0; a < curB; a++) if (cardIds[suitsB[a]] == 0) sB3 = a;
                        int sA3 = -1;
                        for (int a2 = 0; a2 < curA; a2++) if (cardIds[suitsA[a2]] == 0) sA3 = a2;
                        // The sum is -2 only when neither hand holds a zero value, and then the
                        // positions are not compared.
                        if (sA3 + sB3 > -2) {
                            // The hand whose last zero card sits later loses, so a later position
                            // in B gives B the win (-1).
                            if (sB3 > sA3) { result = -1; break; }
                            if (sB3 < sA3) { result = -2; break; }
                        }
                        // B wins unless a card from the end decides otherwise, so a full tie in
                        // this loop still gives B the win.
                        result = -1;
                        int i2 = curA - 1, j2 = curB - 1;
                        // The loop runs while either index is at least 0, so hands of different
                        // lengths reach index -1 on the shorter side.
                        while (i2 >= 0 || j2 >= 0) {
                            int a2 = cardIds[suitsA[i2]];
                            int b2 = cardIds[suitsB[j2]];
                            if (b2 > a2) break;
                            if (b2 < a2) { result = -2; break; }
                            i2--; j2--;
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
            // These values are read but never used.
            int firstA = suitsA[0], firstB = suitsB[0];
            int sB2 = -1;
            // Fallback when no combo is present in either hand: a later last zero card loses, then
            // the cards are compared from the end.
            for (int q = 0; q < curB; q++) if (cardIds[suitsB[q]] == 0) sB2 = q;
            int sA2 = -1;
            for (int q2 = 0; q2 < curA; q2++) if (cardIds[suitsA[q2]] == 0) sA2 = q2;
            if (sA2 + sB2 > -2) {
                if (sA2 < sB2) result = -1;
                else if (sA2 > sB2) result = -2;
            }
            if (result == 0) {
                int f = curB - 1, k = curA - 1;
                while (k >= 0 || f >= 0) {
                    if (cardIds[suitsB[f]] > cardIds[suitsA[k]]) { result = -1; break; }
                    if (cardIds[suitsB[f]] < cardIds[suitsA[k]]) { result = -2; break; }
                    k--; f--;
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
        int[][] combos = new int[9][30];
        int[] comboSizes = new int[9];

        int[][] combos2 = new int[9][30];
        int[] comboSizes2 = new int[9];
        int[] suitsTmp = new int[13];

        solver.evaluateHand(a, cardsPerPlayer, cardsPerPlayer, combos, comboSizes, 20, suitsTmp, 0);
        solver.evaluateHand(b, cardsPerPlayer, cardsPerPlayer, combos2, comboSizes2, 20, suitsTmp, 0);

        return compareHands(combos, combos2, comboSizes, comboSizes2, a, b, cardsPerPlayer, cardsPerPlayer);
    }

    void drawMenu() {
        canvas.setAlpha(200);
        canvas.fillRectColor(0, 0, GlCanvas.surfaceWidth, GlCanvas.surfaceHeight, 0xC8000000);
        canvas.setAlpha(255);

        // The panel only grows while delay is 10 or 20. It grows by 2 rows per frame up to 12,
        // e.g. 0, 2, ... 10, 12, and the icons show once it reaches 12.
        if (delay == 10 || delay == 20) {
            int[] slots = {0, 2, 1, 4};
            if (frameCounter + 2 >= 12) {
                frameCounter = 12;
                showResult = true;
            }
            else if (frameCounter + 2 < 12) {
                frameCounter += 2;
            }
            int panelGridW = GlCanvas.logicalWidth / 24 + 4;
            int panelGridH = GlCanvas.logicalHeight;
            int panelH = frameCounter;
            // Centres a panel of frameCounter rows that are 24 units tall, then lifts it 16 units.
            // The shift binds more loosely than the minus sign, so the whole difference is halved.
            int panelY = (panelGridH - panelH * 24 >> 1) - 16;

            int yBase = panelY + 50;
            drawNinePatch(-24, panelY + 10, panelGridW, panelH, 0);
            if (showResult) {
                for (int index = 0; index < maxLevel; ++index) {
                    int iconId = index + 168;
                    SpriteImage normalIcon = imageBank.loadImage(iconId);
                    int selectedIconId = index + 178;
                    SpriteImage selectedIcon = imageBank.loadImage(selectedIconId);
                    int slot = slots[index];
                    if (bonusCount == index) {
                        // The selected icon fades by 80 alpha and grows by 0.2 scale per blink
                        // step. blinkCounter stays within 0..3 while delay is 20, so alpha stays
                        // at or above 15.
                        canvas.setAlpha(255 - blinkCounter * 80);
                        canvas.drawImageRotated(selectedIcon, 20, index * 2 + yBase + 2, 1.2f + blinkCounter * 0.2f, 1.2f + blinkCounter * 0.2f);
                        canvas.setAlpha(255);
                    } else {
                        canvas.drawImage(normalIcon, 20, index * 2 + yBase + 2);
                    }
                    yBase += 60;
                }
            }
        }
    }

    void updateState2() {
        // delay runs 0 (reset), then 10 (choosing), then 20 (confirm blink).
        if (delay == 0) {
            selectedIndex = 0;
            maxLevel = 4;
            delay = 10;
            frameCounter = 0;
            showResult = false;
            bonusCount = 0;
            blinkCounter = 0;
            this.fadeAlpha = 0.7f;
            cardSelect = 0;
            blinkCounter = 0;
        } else if (delay == 10) {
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
                    if (bonusCount == option) {
                        delay = 20;
                        return;
                    }
                    bonusCount = option;
                    return;
                } else {
                    ++option;
                }
            }
        } else if (delay == 20 && ++blinkCounter > 3) {
            blinkCounter = 0;
            switch (bonusCount) {
                case 0:
                    loader.checkRectBannerTimeout();
                    selectedIndex = -1;
                    // Restores the phase values saved in comboTimes before the menu opened.
                    phase2 = this.comboTimes[0];
                    subPhase = this.comboTimes[1];
                    phase = this.comboTimes[2];
                    CardHelper.flags = this.comboTimes[3];
                    setupSpriteLayout();
                    checkNetwork(1);
                    timer = 3;
                    break;
                case 1:
                    loader.checkRectBannerTimeout();
                    checkNetwork(1);
                    initVolume();
                    phase2 = 18;
                    timer = 3;
                    break;
                case 2:
                    loader.checkRectBannerTimeout();
                    checkNetwork(1);
                    dirty = false;
                    int[] spriteIds = new int[9];
                    spriteIds[0] = 10;
                    spriteIds[1] = 8;
                    spriteIds[2] = 9;
                    inputState.setSpriteIds(spriteIds);
                    int[] buttonLeft = new int[10];
                    int[] buttonTop = new int[10];
                    int[] buttonRight = new int[10];
                    int[] buttonBottom = new int[10];
                    dirty = false;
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
                    this.cardWidth = 0;
                    this.scale = 1.0f;
                    this.bgOffset = 0;
                    this.dragStartX = 0;
                    this.cardHeight = 0;
                    this.anchorX = canvas.countLines(GameTables.scrollText, GlCanvas.logicalWidth - 20);
                    this.baseY = 0;
                    firstFrame = false;
                    stage = 11;
                    phase2 = 15;
                    timer = 3;
                    break;
                case 3:
                    loader.checkRectBannerTimeout();
                    startStage(menuBackId, true);
                    stage = 5;
                    timer = 3;
                    break;
                default:
                    timer = 3;
                    break;
            }
        }
    }

    void drawScreen2() {
        if (this.gameState2 == 9999) {
            if (firstFrame) {
                return;
            }
        } else if (this.gameState2 == 96) {
            drawPanels();
            return;
        } else if (this.gameState2 == 90) {
            int x = (GlCanvas.logicalWidth - 144) / 2;
            int y = (GlCanvas.logicalHeight - 108) / 2;
            GameResources.drawFrame(x, y, 8, 6, 0, 16);
            var menuBackgroundImage = imageBank.loadImage(153);
            canvas.drawImage(menuBackgroundImage, x + 20, y + 11);
            x += 19;
            y += 20;
            if (this.dialogChoice == 0) {
                imageBank.drawSprite(2, 23, x + 18, y + 43, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 23, x + 18, y + 43, 0, 4, 0);
            }

            if (this.dialogChoice == 1) {
                imageBank.drawSprite(2, 24, x + 64, y + 43, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 24, x + 64, y + 43, 0, 4, 0);
            }
            return;
        } else if (this.gameState2 == 65) {
            int w = (GlCanvas.logicalWidth - 1) / 18;
            int x = (GlCanvas.logicalWidth - w * 18) / 2;
            int h = 6;
            int y = (GlCanvas.logicalHeight - 108) / 2;
            GameResources.drawFrame(x, y, w, h, 0, 16);
            String word = null;
            canvas.drawTextOutlined(word, (GlCanvas.logicalWidth - canvas.measureText(word)) / 2, y + 12, 16777215, 0);
            x = (GlCanvas.logicalWidth - 104) / 2;
            y += 65;
            if (this.dialogChoice == 0) {
                imageBank.drawSprite(2, 23, x, y, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 23, x, y, 0, 4, 0);
            }

            if (this.dialogChoice == 1) {
                imageBank.drawSprite(2, 24, x + 74, y, 0);
            } else {
                imageBank.setTint(50, 50, 50);
                imageBank.drawSpriteFrame(2, 24, x + 74, y, 0, 4, 0);
            }
        } else if (this.gameState2 == 50 || this.gameState2 == 51) {
            // The frame shrinks by 2 per frame down to 0, and the text is drawn only once both
            // dimensions reach 0.
            this.bonusCount2 -= 2;
            if (this.bonusCount2 <= 0) {
                this.bonusCount2 = 0;
            }

            this.delayB -= 2;
            if (this.delayB <= 0) {
                this.delayB = 0;
            }

            // Centres a 456x312 area; this is the same size as the 19x13 frame of 24-unit cells
            // drawn below.
            int w = GlCanvas.logicalWidth - 456 >> 1;
            int h = GlCanvas.logicalHeight - 312 >> 1;
            char[] chars = new char[]{'A', '\u6e2c'};
            int x = w + 8;
            int y = h + 8;
            canvas.drawChar(chars[0], x, y, 0, 0, 0);
            canvas.drawChar(chars[1], x, y, 0, 0, 0);
            GameResources.drawFrame(w, h, 19, 13, 0, 18);
            x = w + 24;
            y = h + 24;
            if (this.bonusCount2 == 0 && this.delayB == 0) {
                canvas.drawTextLine(null, GlCanvas.fontSize + 1, 336, this.comboCount, 0, x, y, GlCanvas.packColor(248, 174, 0));
            }
        } else if (this.gameState2 >= 60 && this.gameState2 < 70) {
            SpriteImage background = imageBank.loadImage(227);
            canvas.drawImage(background, 0, 0);
            if (this.dialogState == 1) {
                SpriteImage button = imageBank.loadImage(230);
                canvas.setAlpha(255 - blinkCounter * 80);
                int buttonY = screenHeight - button.getHeight() - 10;
                canvas.drawImageRotated(button, 355, buttonY, blinkCounter * 0.2F + 1.0F, blinkCounter * 0.2F + 1.0F);
                canvas.setAlpha(255);
            } else {
                SpriteImage button = imageBank.loadImage(230);
                canvas.drawImage(button, 355, screenHeight - button.getHeight() - 10);
            }
            if (this.dialogState == 0 && this.gameState2 == 61) {
                int rows = (GlCanvas.fontSize * 2 + 96) / 24;
                int top = (GlCanvas.logicalHeight - rows * 24) / 2;
                drawNinePatch((GlCanvas.logicalWidth - 288) / 2, top, 12, rows, 0);
                int textX = (GlCanvas.logicalWidth - canvas.measureText("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                int textY = top + 24;
                canvas.drawText("\u6b63\u5728\u9023\u7dda\u81f3", textX, textY, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(0, 0, 0));
                String target = connectTarget;
                canvas.drawText(target, (GlCanvas.logicalWidth - canvas.measureText(target)) / 2, textY + GlCanvas.fontSize, GlCanvas.packColor(250, 250, 250), GlCanvas.packColor(0, 0, 0));
            }
            return;
        } else if (this.gameState2 != 70 && (this.gameState2 < 80 || this.gameState2 >= 90)
                && this.gameState2 >= 0 && this.gameState2 <= 20) {
            if (firstFrame) {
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
                // showResult is set once both reach their limit.
                if (this.bonusCount2 + 2 >= 13) {
                    this.bonusCount2 = 13;
                } else if (this.bonusCount2 + 2 < 13) {
                    this.bonusCount2 += 2;
                }

                if (this.delayB + 2 >= 12) {
                    this.delayB = 12;
                } else if (this.delayB + 2 < 12) {
                    this.delayB += 2;
                }

                if (this.bonusCount2 >= 13 && this.delayB >= 12) {
                    showResult = true;
                }

                int mapW = GlCanvas.logicalWidth;
                int mapH = GlCanvas.logicalHeight;
                int lineX = this.bonusCount2;
                int lineY = this.delayB;
                var mapC = 18;
                int w = (mapW - 13 * mapC) / mapC;
                int h = (mapH - 12 * mapC) / mapC;
                GameResources.drawFrame(mapW - lineX * mapC >> 1, mapH - lineY * mapC >> 1, lineX, lineY, 0, 15);
                if (showResult && maxLevel > 0) {
                    throw null;
                }
            }
        }
        // showResult is cleared on every path that reaches this point, so it only stays true
        // across frames in the branches that return early.
        showResult = false;
    }

    void initCards() {
        int[] xStart = {27, 135, 275};
        int k = 0;

        // Only layer 0 is laid out. k runs across all rows, so buttons must hold at least the sum
        // of cardCounts[0..2] entries.
        for (int layer = 0; layer < 1; ++layer) {
            for (int rowIdx = 0; rowIdx < 3; ++rowIdx) {
                for (int colIdx = 0; colIdx < cardCounts[rowIdx]; ++colIdx) {
                    buttons[k].stateFlags = 1;
                    buttons[k].faceIndex = cardIds[CardSprite.layouts[layer][rowIdx][colIdx]];
                    buttons[k].rotationIndex = cardFaces[CardSprite.layouts[layer][rowIdx][colIdx]];
                    // Each row reserves 5 sort slots, e.g. row 2, column 1 gives key 11.
                    buttons[k].sortKey = rowIdx * 5 + colIdx;
                    // Cards in a row overlap at a 16-unit step from that row's starting x.
                    buttons[k].posX = colIdx * 16 + xStart[rowIdx];
                    ++k;
                }
            }
        }
    }
}
