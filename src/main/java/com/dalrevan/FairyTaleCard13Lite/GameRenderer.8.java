package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;

import engine.Canvas;
import engine.Input;
import engine.SoundBank;

public class GameRenderer implements GLSurfaceView.Renderer {
    static int[] cardIds;
    static int scrollPos;
    static int scrollSpeed;
    static LinkHandler linkHandler;
    public static boolean gameRunning;
    static SoundBank soundBank;
    static Input inputState;
    static Canvas canvas;
    static CardSprite[] buttons;
    static SpriteItem[] actors;
    static HitCounter hitCounter;
    static HandEvaluator solver;
    static ShuffledRange dealer;
    static ShuffledRange cardShuffle;
    static int[] tileOrder;
    static int[] cardIndexes;
    static int blinkCounter;
    static int[][] boardCells;
    static final int[] rowTileCounts;
    static final int[] pairIndices;
    static final int[] colStride;
    static int nextScene;
    static int sceneStep;
    static int subPhase;
    static int phase;
    public static int gameScene;
    public static int titleScene;
    static int selectedIndex;
    static int fxTimer2;
    static int counter2;
    static int choiceIndex;
    static int menuSelection;
    static String connectTarget;
    int[][] cardGrid2;
    int[] boardRow;
    int[] resultBuffer;
    int candidateCount;
    int handResult;
    private TextView statusText;
    private ResourceLoader resourceLoader;
    private Paint paint;
    public ProgressDialog progressDialog;
    int frameIndex;
    public int mode;
    public boolean paused;
    public Handler handler;
    int frameDelay;
    private long startTime;
    long elapsed;
    int frameCount;
    boolean dragging;
    int fxTimer;
    float[] scales;
    int anchorX;
    float fadeAlpha;
    int currentPhase;
    boolean allowAdvance;
    int cursor;
    int[][] cardGrid;
    int[] cardState;
    int[] buttonTimers;
    int[] buttonState;
    int[][] pairs;
    int pairCount;
    boolean active;
    boolean running;
    Deck cardDeck;
    TextPanel bgLayer;
    TextPanel bottomMenu;
    boolean dirty3;
    int cardType;
    int cursorY;
    ScriptState[] cardSprites2;
    int bonusSlot;
    int[] scoreSlots;
    int clearedCount;
    EffectPlayer effectPlayer;
    boolean resumeAvailable;
    int sceneState;
    int[] menuFlags;
    int linkResult;
    int stageNumber;
    int menuScroll;
    boolean highlight;
    float zoom;
    int gridLevel;
    int[] slotOrder;
    int resumeFlag;
    int turnCount;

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
        if (clearedCount == 3) {
            System.out.println("first init");
            releaseAudio();
            cardDeck = new Deck();
            effectPlayer = null;
            active = true;
        }
    }

    public boolean isLoaded() {
        return active;
    }

    void resetCardSprites() {
        // Resets the 13 sprites at indexes 64 down to 52.
        for (int i = 64; i >= 52; ) {
            buttons[i--].stateFlags = 8;
        }
        BoardState.selectCount = 0;
    }

    // 손패를 세 줄로 나누어 배치한다
    void solveLevel(int player) {
        if (buttonTimers[1] > 0) {
            return;
        }
        int strategy;
        // The chance of strategy 1 is the table value for this player, as a percentage from 0 to
        // 99.
        if (GameTables.intGridH[cardIndexes[player - 1]][1] > nextRandom(1000) % 100) {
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
            for (int col = rowTileCounts[row] - 1; col >= 0; col--) {
                CardSprite.cardSprites[player][row][col] = col + 90;
            }
        }
        CardHelper.sortRange(cardGrid[player], 0, cardState[player] - 1);
        int[][] combos = new int[9][200];
        cardGrid2 = combos;
        int result = solver.evaluateHand(cardGrid[player], 5, cardState[player], combos, boardRow, combos[0].length, handBuffer, strategy);
        // The candidate search runs only when neither 0x200 nor 0x400 is set in the evaluator
        // result. Otherwise result stays as returned and is published below.
        if ((result & 0x600) == 0) {
            candidateCount = 0;
            depth[0] = 0;
            int allowSplit = 0;
            for (int type = 7; type >= 0; type--) {
                if (boardRow[pairIndices[type]] > 0) {
                    int match = pickMatch(cardGrid[player], cardGrid2, boardRow[pairIndices[type]], type, sortKeys, sortOrder, pickBuffer);
                    depth[0] = 1;
                    searchCombos(cardGrid[player], type, depth, cardState[player], cardGrid2, match, candidates, comboTypes, comboIndexes, comboCards, comboSizes, strategy, allowSplit);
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
                    CardSprite.cardSprites[player][2 - group][k] = candidates[best].grid[group][k];
                }
            }
            for (int k = candidates[best].count - 1; k >= 0; k--) {
                // A card id of 0 is sorted with key 14, after all ids 1 through 13.
                if (cardIds[candidates[best].tiles[k]] == 0) {
                    sortKeys[k] = 14;
                } else {
                    sortKeys[k] = cardIds[candidates[best].tiles[k]];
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
                for (int col = candidates[best].delays[group]; col < rowTileCounts[row]; col++) {
                    // Leftover cards are handed out from the end of the sorted list, highest key
                    // first. Each used slot is set to -1.
                    CardSprite.cardSprites[player][row][col] = candidates[best].tiles[next];
                    candidates[best].tiles[next] = -1;
                    next--;
                }
            }
            // 아래 줄이 위 줄보다 강하면 두 줄을 맞바꾼다
            for (int upper = 0; upper < 3; upper++) {
                for (int lower = upper + 1; lower < 3; lower++) {
                    solver.evaluateHand(CardSprite.cardSprites[player][upper], rowTileCounts[upper], rowTileCounts[upper], upperCombos, upperCounts, 40, resultBuffer, 0);
                    solver.evaluateHand(CardSprite.cardSprites[player][lower], rowTileCounts[lower], rowTileCounts[lower], lowerCombos, lowerCounts, 40, resultBuffer, 0);
                    // A result of 1 is taken to mean the lower-index row beat the other one. The
                    // swap is then applied, and later pairs are compared with the already-swapped
                    // rows.
                    if (compareHands(upperCombos, lowerCombos, upperCounts, lowerCounts, CardSprite.cardSprites[player][upper], CardSprite.cardSprites[player][lower], rowTileCounts[upper], rowTileCounts[lower]) == 1) {
                        int[] upperRow = CardSprite.cardSprites[player][upper];
                        int[] lowerRow = CardSprite.cardSprites[player][lower];
                        // Only the first rowTileCounts[upper] slots are exchanged, so both rows
                        // are treated as having the upper row's length.
                        int length = rowTileCounts[upper];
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
            pairCount = 0;
            // -1 at the first pair slot marks the pair list as empty until findWinner fills it.
            pairs[0][0] = -1;
            handResult = result;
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
        int pairIndex = pairIndices[type];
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
        for (; type > 0 && nextCounts[pairIndices[type]] <= 0; type--) {}
        int[] sortKeys = new int[60];
        int[] sortOrder = new int[60];
        int[] pickBuffer = new int[60];
        for (; type >= 0; type--) {
            if (nextCounts[pairIndices[type]] > 0) {
                int nextMatch = pickMatch(hand, nextCombos, nextCounts[pairIndices[type]], type, sortKeys, sortOrder, pickBuffer);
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

    void setupStage(int level) {
        int[] depthTable = {3, 5, 5};
        int[] offsetTable = {21, 156, 336};
        this.gridLevel = level;
        // depthTable gives 3 entries for level 0 and 5 for levels 1 and 2. The level must be 0 to
        // 2.
        for (int index = 0; index < depthTable[level]; index++) {
            cardSprites2[index] = new ScriptState();
            cardSprites2[index].pos = 1;
            cardSprites2[index].base = 63;
            // Each entry sits 16 apart from a level-specific base. For example, level 1, index 2
            // gives 156 + 32 = 188.
            cardSprites2[index].bitCount = index * 16 + offsetTable[level];
            if (level == 1) {
                cardSprites2[index].bitValue = 163;
            } else {
                cardSprites2[index].bitValue = 173;
            }
            cardType = level;
            cursorY = 10;
            dirty3 = true;
        }
        if (frameIndex == 0) {
            if (BoardState.countCards(level) > 0) {
                subPhase = 0;
                phase = 16;
                solver.cardValues[0] = 1;
                solver.handBits = 1;
                hitCounter.total = 1;
                hitCounter.index = 1;
                solver.pendingCount = Canvas.logicalWidth;
            }
        } else if (frameIndex >= 1 && depthTable[level] - BoardState.countCards(level) >= frameIndex) {
            subPhase = 0;
            phase = 14;
        }
    }

    // 세 줄 모두 이긴 쌍을 모으고, 세 번 이상 이긴 플레이어를 돌려준다
    int findWinner() {
        int[] wins = new int[4];
        // Clears every pair row, including the slot that will hold the winner sentinel.
        for (int k = 0; k < pairs.length; k++) {
            pairs[k][0] = 0;
            pairs[k][1] = 0;
        }
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 4; second++) {
                int firstScore = 0;
                int secondScore = 0;
                for (int row = 0; row < 3; row++) {
                    // Players 0 to 3 are compared row by row. A result of 1 is a win for first, 2
                    // is a win for second, and anything else is a tie.
                    int cmp = compareCardSets(CardSprite.cardSprites[first][row], CardSprite.cardSprites[second][row], rowTileCounts[row]);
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
                        // pairCount is not reset here. Entries add to whatever count the caller
                        // left, so the caller must zero it first.
                        pairs[pairCount][0] = first;
                        pairs[pairCount][1] = second;
                    } else {
                        pairs[pairCount][0] = second;
                        pairs[pairCount][1] = first;
                    }
                    pairCount++;
                }
            }
        }
        for (int k = 0; k < pairCount; k++) {
            wins[pairs[k][0]]++;
        }
        int winner = -1;
        for (int p = 0; p < 4; p++) {
            // Three sweeps means beating each of the other three players, so at most one player
            // can qualify.
            if (wins[p] >= 3) {
                winner = p;
            }
        }
        // The winner, or -1, is stored in the slot after the last pair. pairs needs at least
        // pairCount + 1 rows; with 6 possible pairs that is 7.
        pairs[pairCount][0] = winner;
        return winner;
    }

    void updateState() {
        switch (sceneState) {
            case 0:
                resetState();
                dealer.reset(0, 2);
                cardShuffle.reset(0, 3);
                for (int k = 0; k < 13; k++) {
                    boardCells[k][0] = 0;
                    boardCells[k][1] = 0;
                }
                for (int k = 0; k < 4; k++) {
                    buttonTimers[k] = 0;
                    buttonState[k] = 0;
                }
                buttonTimers[2] = 24;
                menuSelection = 0;
                choiceIndex = 9;
                subPhase = 1;
                blinkCounter = 0;
                // The first button starts 140 units beyond the right edge of the logical screen.
                buttonTimers[0] = Canvas.logicalWidth + 140;
                buttonState[0] = Canvas.logicalHeight - 86 - 20;
                buttonState[1] = -98;
                menuFlags[0] = 8;
                menuFlags[1] = 0;
                menuFlags[2] = 1;
                scrollPos = 0;
                scrollSpeed = 0;
                selectedIndex = 0;
                fxTimer2 = 0;
                bgLayer.reset();
                bottomMenu.reset();
                // Runs a collection before the board is built, after the layers have been reset.
                System.gc();
                initBoard();
                // State 0 is a one-shot setup that always moves on to state 20.
                sceneState = 20;
                break;
            case 85:
                if (active) {
                    changeScene(titleScene, false);
                }
                break;
            case 99:
                changeScene(gameScene, true);
                nextScene = 5;
                break;
            case 50:
                if (!isBusy()) {
                    sceneState = 51;
                }
                break;
            case 51:
                if (inputState.isPressed(10)) {
                    resumeFlag = 1;
                    changeScene(gameScene, true);
                    nextScene = 5;
                }
                break;
            case 60:
                if (inputState.isPressed(8)) {
                    soundBank.play(16);
                    linkResult = 1;
                    sceneState = 61;
                }
                break;
            case 61:
                // Acts only on every fourth frame, after counter2 passes 3.
                if (++counter2 > 3) {
                    counter2 = 0;
                    if (linkResult == 0) {
                        // linkResult 0 opens the link, releases audio, and returns to waiting in
                        // state 60 with linkResult set to -1. Any other value leaves for the game
                        // scene.
                        linkHandler.open(connectTarget);
                        releaseAudio();
                        sceneState = 60;
                        linkResult = -1;
                    } else {
                        changeScene(gameScene, true);
                        nextScene = 5;
                    }
                }
                break;
            case 95:
                if (!isBusy()) {
                    beginLoad();
                    sceneState = 96;
                }
                break;
            case 96:
                // Once loading finishes, a resumable game goes straight to the game scene.
                // Otherwise the board is reset in state 20. resumeFlag is cleared either way.
                if (isLoadDone()) {
                    if (resumeAvailable) {
                        changeScene(gameScene, true);
                        nextScene = 5;
                    } else {
                        sceneState = 20;
                        resetBoard();
                        allowAdvance = true;
                    }
                    resumeFlag = 0;
                }
                break;
            case 9999:
                // Shutdown takes two frames. 9999 only advances to 10000, which then clears both
                // running flags.
                sceneState = 10000;
                break;
            case 10000:
                gameRunning = false;
                running = false;
                break;
            case 80:
                // States 80 and 81 each wait one frame before 82 switches to the title scene.
                sceneState = 81;
                break;
            case 81:
                sceneState = 82;
                break;
            case 82:
                changeScene(titleScene, false);
                menuSelection = 0;
                nextScene = 11;
                sceneStep = 0;
                subPhase = 0;
                scrollPos = 0;
                menuScroll = 0;
                canvas.setTitle(GameTables.titleData, Canvas.logicalWidth - 20);
                actors[0].frame = 64;
                startGame();
                break;
            default:
                break;
        }
    }
}
