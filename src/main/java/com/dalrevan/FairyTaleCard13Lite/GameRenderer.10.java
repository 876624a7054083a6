package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;

import engine.Canvas;
import engine.Input;
import engine.SoundBank;

import java.lang.reflect.Array;

/**
 * Renderer whose consumeInput advances the game one step per call, dispatching on the static phase
 * and its sub-step subState2.
 */
public class GameRenderer
  implements GLSurfaceView.Renderer
{
  static ItemSelector itemSelector;
  static int[] cardFaces;
  static int[] cardIds;
  static SpriteAnimator stage;
  static int animDelay;
  static SoundBank soundBank;
  static Input inputState;
  static SpriteCache imageBank;
  static CardSprite[] buttons;
  static SpriteItem[] actors;
  static Counter counter;
  static Counter[] buttonArray;
  static HandEvaluator solver;
  static TypewriterText hud;
  static ShuffledRange[][] cardDataGrid;
  static ShuffledRange currentCard2;
  static ShuffledRange dealer;
  static int[] selectionState;
  static int[][] frameTable;
  static int[] matchedSlots;
  static final int[] rowTileCounts;
  static final int[] rowOrder;
  static final int[] rowOffsetTable;
  static int subState2;
  static int phase;
  static int comboCount2;
  static boolean gameOver2;
  int[][] workGrid;
  int[] workList;
  int[][] workGrid2;
  int[] workList2;
  int[] workBuffer;
  int dealIndex;
  private TextView statusText;
  private EffectPlayer effectPlayer;
  private Paint paint;
  public ProgressDialog progressDialog;
  int selectedCount;
  public int mode;
  public boolean paused2;
  public Handler handler;
  int timer;
  private long startTime;
  long lastTime;
  byte flagByte;
  int choice;
  boolean dragging;
  int cardOffset;
  int cardWidth;
  int extraSlot;
  int cursorY;
  float[] scales;
  int animStep;
  int animStep2;
  float zoom;
  int anchorX;
  int baseY;
  Layer[] layers;
  int[][] cardGrid;
  int[] cardState;
  int[] buttonTimers;
  int[] resultRow;
  int[][] lookup;
  int cursor;
  int[][] baseValues;
  int[] bossHits;
  int[] bonusTotals;
  GameTables tables;
  TextPanel bgLayer;
  int bonusCount;
  int[] rowScores;
  int[] rowTotals;
  final int[] animOffsets;
  int activeRow;
  PopupPanel popup;
  boolean pending;
  int frameCounter;
  int waitCount;
  int pulse;
  final int[] slotOffsets;
  byte direction;
  boolean allowAdvance;
  boolean alive;
  float fadeAlpha;
  int gridLevel;
  boolean bonusA;
  boolean bonusB;
  int[] animOffsets2;
  int elapsed;
  FairyTaleCard13Lite activity;

  // 每帧推进游戏状态机
  void consumeInput()
  {
    Class intClass = int.class;
    if (inputState.isJustPressed(12))
    {
      soundBank.playOnce(19);
      alive = true;
    }
    if (alive)
    {
      // The float equality is exact: fadeAlpha starts from whatever value it holds and grows by
      // 0.1 each frame. The reset fires only if accumulated rounding lands exactly on 1.2F.
      // Otherwise fadeAlpha keeps rising and the method keeps returning early.
      if ((this.fadeAlpha += 0.1F) == 1.2F) {
        resetStageState();
      }
      return;
    }
    int state = phase;
    int altColumn = 2;
    int lastGroup = -1;
    int index = 0;
    // The nested if chain handles phases 0, 1, 20 and 21 before the switch. Every other phase goes
    // through the switch below.
    if (state != 0)
    {
      if (state != 1)
      {
        if (state != 20)
        {
          if (state != 21)
          {
            // rankIndex is scanned downward from 7 in phase 8 to find the highest populated hand
            // category for the label shown by the actor.
            int rankIndex = 7;
            switch (state)
            {
            case 5: // 玩家抽卡
            {
              // Entered after arranging. With all 13 cards dealt and hoverIndex at 0, the flow
              // moves to the confirm dialog of phase 15. Otherwise it returns to free selection in
              // phase 1.
              if (Config.dealtCount == 13 && Config.hoverIndex == 0)
              {
                phase = 15;
                subState2 = 0;
                HandEvaluator evaluator = solver;
                evaluator.cardValues[0] = 1;
                evaluator.handBits = 1;
                evaluator.computeRank();
                Counter choiceCounter = counter;
                choiceCounter.total = 1;
                choiceCounter.index = 1;
                // The dialog's horizontal position starts at the full logical width. Phase 15
                // sub-step 0 then moves it to width minus 62.
                solver.pendingCount = Canvas.logicalWidth;
                break;
              }
              selectedCount = 0;
              this.gridLevel = -1;
              phase = 1;
              subState2 = 0;
              break;
            }
            case 6:
              // Waits until the CardHelper animation has run out. It then redeals 13 cards, sorts
              // the hand and restarts the evaluation in phase 0.
              if (CardHelper.remaining == 0)
              {
                fillHand();
                resetCardSprites();
                cardState[0] = 13;
                sortGroup(cardGrid, 0);
                Config.selectedIndex = 0;
                phase = 0;
                imageBank.clearImages();
              }
              break;
            case 7: // 玩家手中确定打哪几张牌
            {
              // Sub-step 0 slides the helper graphic left by 26 px per frame until it reaches the
              // horizontal centre for a 124 px wide image. Sub-step 1 slides it off the left edge
              // once flags reaches 3. Sub-step 2 sets up the comparison.
              refreshLayout();
              int sub = subState2;
              if (sub != 0)
              {
                if (sub != 1)
                {
                  if (sub != 2) {
                    break;
                  }
                  solveLevel(3);
                  resetCardSprites();
                  phase = 8;
                  subState2 = 0;
                  Config.hiddenFlags = 1;
                  initCards();
                  Config.hoverIndex = 1;
                  Config.selectedIndex = 0;
                  // Clears the per-player hit counters for indices 0 to 3 before the row-by-row
                  // comparison starts.
                  for (int id = 3; id >= 0; id--) {
                    bossHits[id] = 0;
                  }
                  System.gc();
                  break;
                }
                if (CardHelper.flags == 1) {
                  solveLevel(2);
                }
                if (CardHelper.flags >= 3)
                {
                  int x = CardHelper.posX;
                  // x - 26 + 124 > 0 keeps moving the image while any part of its 124 px width
                  // would still be on screen after the step.
                  if (x - 26 + 124 > 0)
                  {
                    CardHelper.posX = x - 26;
                    break;
                  }
                  CardHelper.state = 1;
                  subState2++;
                }
                break;
              }
              int x = CardHelper.posX;
              // Centre position for a 124 px image. For example, with a logical width of 480 the
              // image stops at x = 178.
              int center = Canvas.logicalWidth - 124 >> 1;
              if (x - 26 > center)
              {
                CardHelper.posX = x - 26;
                break;
              }
              CardHelper.posX = center;
              subState2++;
              CardHelper.flags = 0;
              break;
            }
            case 8:
            {
              int[] timers = buttonTimers;
              // When timers[1] is 1, the normal comparison is skipped and the flow jumps to phase
              // 11 with an entry for timers[0].
              if (timers[1] == 1)
              {
                phase = 11;
                subState2 = 11;
                Config.hiddenFlags = 1;
                // Records the value in lookup at cursor + 1, so lookup needs at least cursor + 2
                // rows.
                lookup[cursor + 1][0] = timers[0];
                setupCards(timers[0]);
                Config.hiddenFlags = 1;
                break;
              }
              workGrid = null;
              workList = null;
              workGrid2 = null;
              workList2 = null;
              workBuffer = null;
              // The work buffers are reallocated every time this phase runs. Their sizes fit at
              // most 9 hand categories with 20 combinations each, and 13 cards in the scratch
              // buffer.
              workGrid = (int[][]) Array.newInstance(intClass, 9, 20);
              workList = new int[9];
              workGrid2 = (int[][]) Array.newInstance(intClass, 9, 20);
              workList2 = new int[9];
              int[] buffer = workBuffer = new int[13];
              int[] resultPair = new int[2];
              int[] scoreDelta = new int[1];
              // Screen anchors for the three opponents' cards, indexed by hoverIndex - 1. The
              // outer two share a y of height - 160, and the middle one sits 10 px higher at
              // height - 170.
              int[] rowX = { 65, 190, 312 };
              int[] rowY = new int[3];
              int height = Canvas.logicalHeight;
              int outerY = rowY[0] = height - 160;
              rowY[1] = height - 170;
              rowY[2] = outerY;
              int sub = subState2;
              if (sub != 0)
              {
                if (sub != 1) {
                  break;
                }
                soundBank.playOnce(18);
                refreshLayout();
                // Rows after the first are shifted 7 px left so that the wider 5-card rows stay
                // centred around the same anchor.
                int shift = Config.selectedIndex > 0 ? 7 : 0;
                CardHelper.rankHand(CardSprite.layouts[Config.hoverIndex], Config.selectedIndex, 0);
                int[] spacing = { 3, 5, 9 };
                int player = Config.hoverIndex;
                int gap = player > 0 ? spacing[Config.selectedIndex] : 0;
                // Sprite slots for player p run from p*13 to p*13+12. rowOffsetTable trims the end
                // of the range to the current row, so only that row's cards get the gap.
                for (int n = player * 13; n < (Config.hoverIndex + 1) * 13 - rowOffsetTable[Config.selectedIndex]; n++) {
                  buttons[n].x += gap;
                }
                // 把电脑的牌摆到各自的位置
                int n = 0;
                int row;
                while (true)
                {
                  int[] counts = rowTileCounts;
                  row = Config.selectedIndex;
                  if (n >= counts[row]) {
                    break;
                  }
                  // Maps card n of the current row to its sprite slot inside the opponent's
                  // 13-slot block. rowOffsetTable supplies the row's offset from the end of that
                  // block.
                  int slot = (Config.hoverIndex + 1) * 13 + n - rowOffsetTable[row];
                  CardSprite[] sprites = buttons;
                  // Clears bit 2 and sets bit 0x40 on the opponent's card, then copies its id and
                  // face from the layout.
                  sprites[slot].flags &= ~2;
                  sprites[slot].flags |= 0x40;
                  CardSprite sprite = sprites[slot];
                  int[] ids = cardIds;
                  int[][][] layouts = CardSprite.layouts;
                  int hover = Config.hoverIndex;
                  int[][] layout = layouts[hover];
                  int selected = Config.selectedIndex;
                  sprite.cardId = ids[layout[selected][n]];
                  CardSprite[] sprites2 = buttons;
                  sprites2[slot].faceId = cardFaces[layouts[hover][selected][n]];
                  CardSprite placed = sprites2[slot];
                  int opponent = hover - 1;
                  placed.x = n * 16 + rowX[opponent] - shift;
                  sprites2[slot].y = rowY[opponent] - 10;
                  sprites2[slot].order = (hover + 1) * 13 + n;
                  n++;
                }
                int hover = Config.hoverIndex;
                // A return value of 2 from scoreRange means player 0 wins this row. The points in
                // scoreDelta[0] move between the two players, so the total across players stays
                // the same.
                if (scoreRange(0, hover, hover + 1, row, bossHits, resultPair, scoreDelta) == 2)
                {
                  int[][] values = baseValues;
                  int[] own = values[0];
                  int selected = Config.selectedIndex;
                  own[selected] += scoreDelta[0];
                  values[Config.hoverIndex][selected] -= scoreDelta[0];
                }
                else
                {
                  int[][] values = baseValues;
                  int[] own = values[0];
                  int selected = Config.selectedIndex;
                  own[selected] -= scoreDelta[0];
                  values[Config.hoverIndex][selected] += scoreDelta[0];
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
                      if (scoreRange(first, second, after, Config.selectedIndex, bossHits, resultPair, scoreDelta) == 2)
                      {
                        int[][] values = baseValues;
                        int[] own = values[first];
                        int selected = Config.selectedIndex;
                        own[selected] += scoreDelta[0];
                        values[second][selected] -= scoreDelta[0];
                      }
                      else
                      {
                        int[][] values = baseValues;
                        int[] own = values[first];
                        int selected = Config.selectedIndex;
                        own[selected] -= scoreDelta[0];
                        values[second][selected] += scoreDelta[0];
                      }
                    }
                  }
                }
                HandEvaluator evaluator = solver;
                int[][] layout = CardSprite.layouts[Config.hoverIndex];
                int selected = Config.selectedIndex;
                int[] cards = layout[selected];
                int[] counts = rowTileCounts;
                // Evaluates the current opponent's row so that the highest matching category can
                // pick the comment line that actor says.
                evaluator.evaluateHand(cards, counts[selected], counts[selected], workGrid, workList, 20, workBuffer, 0);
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
                  if (workList[rowOrder[rankIndex]] > 0)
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
                CardHelper.flags = 0;
                phase++;
                int actor;
                // The choice between label style 6 and 5 depends on tryPick for this opponent.
                // Both calls pick a random line from that rank's string list.
                if (itemSelector.tryPick(Config.hoverIndex) > 0)
                {
                  actor = Config.hoverIndex - 1;
                  SpriteItem item = actors[actor];
                  TextPanel panel = bgLayer;
                  int[] slots = matchedSlots;
                  item.drawLabel(actor, rankIndex, 6, panel, slots[actor], nextRandom(GameTables.stringGrid[GameTables.intTableN[slots[actor]]][rankIndex].length), animDelay);
                }
                else
                {
                  actor = Config.hoverIndex - 1;
                  SpriteItem item = actors[actor];
                  TextPanel panel = bgLayer;
                  int[] slots = matchedSlots;
                  item.drawLabel(actor, rankIndex, 5, panel, slots[actor], nextRandom(GameTables.stringGrid[GameTables.intTableN[slots[actor]]][rankIndex].length), animDelay);
                }
                solver.handBits = 1;
                // On the last row (index 2) the actor is moved to position 9.
                if (Config.selectedIndex == 2)
                {
                  actors[actor].position = 9;
                  refreshLayout();
                }
                break;
              }
              HandEvaluator evaluator = solver;
              int[][] ownLayout = CardSprite.layouts[0];
              int selected = Config.selectedIndex;
              int[] cards = ownLayout[selected];
              int[] counts = rowTileCounts;
              evaluator.evaluateHand(cards, counts[selected], counts[selected], workGrid, workList, 20, buffer, 0);
              CardHelper.flags = 0;
              subState2 = 1;
              int selectedRow = Config.selectedIndex;
              // Row start offsets in the player's 13 slots: 0, 3 and 8, which matches row sizes 3,
              // 5 and 5.
              int start = (new int[] { 0, 3, 8 })[selectedRow];
              for (int n = 0; n < rowTileCounts[Config.selectedIndex]; n++)
              {
                CardSprite[] sprites = buttons;
                int slot = start + n;
                sprites[slot].flags |= 1;
                sprites[slot].order = slot + 70;
                // Raises the player's row cards 10 px to show which row is being compared. Phase 9
                // lowers them again once all opponents have been handled.
                sprites[slot].y -= 10;
              }
              soundBank.playOnce(18);
              // solver.handBits becomes 0 or 1 here, depending on whether tryPick(0) succeeds.
              // Phase 11 sub-step 1 reads it to decide whether the player's row is shown again or
              // the flow moves to phase 9.
              if (itemSelector.tryPick(0) > 0)
              {
                solver.handBits = 0;
                break;
              }
              solver.handBits = 1;
              break;
            }
            case 9:
            {
              int sub = subState2;
              if (sub != 0)
              {
                // Waits until CardHelper.flags reaches animDelay before moving on to the next
                // opponent.
                if (sub != 1 || CardHelper.flags < animDelay) {
                  break;
                }
                int hover = Config.hoverIndex;
                // After opponent 3, every opponent's cards for this row are moved off screen to
                // the right at y 49. Control then goes to the next row, or to the scoring phase 12
                // if this was row 2.
                if (hover == 3)
                {
                  Config.hoverIndex = 1;
                  for (int player = 1; player < 4; player++)
                  {
                    int n = 0;
                    while (true)
                    {
                      int[] counts = rowTileCounts;
                      int selected = Config.selectedIndex;
                      if (n >= counts[selected]) {
                        break;
                      }
                      int slot = (player + 1) * 13 + n - rowOffsetTable[selected];
                      CardSprite[] sprites = buttons;
                      sprites[slot].x = Canvas.logicalWidth;
                      sprites[slot].y = 49;
                      sprites[slot].order = slot;
                      n++;
                    }
                  }
                  int selectedRow = Config.selectedIndex;
                  int start = (new int[] { 0, 3, 8 })[selectedRow];
                  int n = 0;
                  int selected;
                  while (true)
                  {
                    int[] counts = rowTileCounts;
                    selected = Config.selectedIndex;
                    if (n >= counts[selected]) {
                      break;
                    }
                    CardSprite[] sprites = buttons;
                    int slot = start + n;
                    sprites[slot].flags |= 1;
                    sprites[slot].order = slot + 70;
                    sprites[slot].y += 10;
                    n++;
                  }
                  if (selected == 2)
                  {
                    cursor = 0;
                    findMajorityGroup();
                    dealIndex = 0;
                    phase = 12;
                    subState2 = 0;
                    break;
                  }
                  CardHelper.flags = 25;
                  phase = 10;
                  break;
                }
                // Moves on to the next opponent, re-entering phase 8 at sub-step 1.
                Config.hoverIndex = hover + 1;
                phase = 8;
                subState2 = 1;
                break;
              }
              // Waits for the current opponent's label animation to finish before the delay
              // counter starts.
              if (actors[Config.hoverIndex - 1].delay == 0)
              {
                subState2 = 1;
                CardHelper.flags = 0;
              }
              break;
            }
            case 10:
              // Goes on to the next row only when CardHelper.flags reaches exactly 30. Phase 9
              // sets it to 25, so this relies on it being counted up elsewhere.
              if (CardHelper.flags == 30)
              {
                phase = 8;
                subState2 = 0;
                Config.selectedIndex++;
              }
              break;
            case 11: // 显示结果
              switch (subState2)
              {
              case 1:
              {
                int[] rowStarts = { 0, 3, 8 };
                // consumeDelay returning false means the timer has run out, and only then does
                // this sub-step act.
                if (!consumeDelay())
                {
                  int start = rowStarts[Config.selectedIndex];
                  if (solver.handBits == 0)
                  {
                    subState2 = 1;
                    phase = 8;
                    for (; index < rowTileCounts[Config.selectedIndex]; index++)
                    {
                      CardSprite[] sprites = buttons;
                      int slot = start + index;
                      sprites[slot].flags |= 1;
                      sprites[slot].order = slot + 70;
                    }
                    break;
                  }
                  CardHelper.flags = 26;
                  phase = 9;
                  while (true)
                  {
                    int[] counts = rowTileCounts;
                    int selected = Config.selectedIndex;
                    if (index >= counts[selected]) {
                      break;
                    }
                    int slot = (Config.hoverIndex + 1) * 13 + index - rowOffsetTable[selected];
                    CardSprite[] sprites = buttons;
                    sprites[slot].flags |= 1;
                    sprites[slot].flags &= ~8;
                    index++;
                  }
                }
                break;
              }
              case 2:
              {
                workGrid = null;
                workList = null;
                workList2 = null;
                // Builds up to 20 (value, kind) entries from cursor lookup rows, with at most one
                // group header per distinct group plus one entry per row. This needs cursor plus
                // the number of distinct groups to be at most 20.
                workGrid = (int[][]) Array.newInstance(intClass, 20, 2);
                int count = cursor;
                workList = new int[count];
                workList2 = new int[count];
                int n = 0;
                int total;
                while (true)
                {
                  total = cursor;
                  if (n >= total) {
                    break;
                  }
                  workList[n] = lookup[n][0];
                  workList2[n] = n;
                  n++;
                }
                // Sorts the row indices by their group value, so that rows in the same group are
                // next to each other.
                CardHelper.quickSortPaired(workList, workList2, 0, total - 1);
                // 按组整理成 (组号, 0) 与 (值, 1) 的序列
                int entries = 0;
                for (int k = 0; k < cursor; k++)
                {
                  int[][] table = lookup;
                  int[] order = workList2;
                  if (table[order[k]][0] != lastGroup)
                  {
                    lastGroup = table[order[k]][0];
                    int[][] groups = workGrid;
                    groups[entries][0] = table[order[k]][0];
                    groups[entries][1] = 0;
                    entries++;
                  }
                  int[][] groups = workGrid;
                  groups[entries][0] = table[order[k]][1];
                  groups[entries][1] = 1;
                  entries++;
                }
                int[] selection = selectionState;
                selection[0] = 0;
                selection[1] = 0;
                selection[2] = entries;
                subState2 = 4;
                break;
              }
              case 3:
                checkResults();
                // A non-negative group in lookup[cursor] means another scored item is waiting, and
                // sub-step 5 plays it. Otherwise the flow goes back to sub-step 4.
                if (lookup[cursor][0] >= 0)
                {
                  subState2 = 5;
                  soundBank.playOnce(2);
                  break;
                }
                subState2 = 4;
                break;
              case 6:
              {
                int[] selection = selectionState;
                selection[1] = workGrid[selection[0]][1];
                // Kind 1 entries award a bonus directly. Kind 0 headers go on to sub-step 7 to
                // show an announcement.
                if (selection[1] == 1)
                {
                  awardBonus();
                  subState2 = 4;
                  break;
                }
                subState2 = 7;
                break;
              }
              case 7:
              {
                int[] selection = selectionState;
                int[][] grid = workGrid;
                selection[1] = grid[selection[0]][1];
                if (grid[selection[0]][0] > 0)
                {
                  // Group values above 0 stand for opponents 1 and up, so the actor index is the
                  // group minus 1. Group 0 or below is the player, whose text is built into the
                  // HUD.
                  int player = grid[selection[0]][0] - 1;
                  // Picks the next line from the shuffled range for this opponent's slot. Column 1
                  // is used for headers and column altColumn (2) for value entries.
                  int value = cardDataGrid[GameTables.intTableN[matchedSlots[player]]][selection[1] == 0 ? 1 : altColumn].nextValue();
                  if (selectionState[1] == 0) {
                    actors[player].drawLabel(player, 11, 9, bgLayer, matchedSlots[player], value, animDelay);
                  } else {
                    actors[player].drawLabel(player, 12, 8, bgLayer, matchedSlots[player], value, animDelay);
                  }
                }
                else
                {
                  StringBuffer text = hud.text;
                  text.delete(0, text.length());
                  hud.text.append("\u73a9\u5bb6 ");
                  if (selectionState[1] == 0)
                  {
                    // For a header, the player gains 6 for each lookup row in group 0. For an
                    // entry, the player loses 6.
                    for (int k = 0; k < cursor; k++)
                    {
                      if (lookup[k][0] == 0) {
                        bossHits[0] += 6;
                      }
                    }
                  }
                  else
                  {
                    bossHits[0] -= 6;
                    hud.text.append("\u88ab");
                  }
                  hud.text.append("\u6253\u69cd ");
                  bgLayer.labels[1] = new String(hud.text.toString());
                  frameCounter = 1;
                }
                subState2 = 8;
                CardHelper.flags = 0;
                setTimer(60);
                break;
              }
              case 8:
              {
                int count = frameCounter += 3;
                // The HUD banner grows 3 units per frame up to a limit based on the width. For
                // example, a width of 480 gives (480-192)/24 = 12.
                int limit = (Canvas.logicalWidth - 192) / 24;
                if (count >= limit)
                {
                  frameCounter = limit;
                  if (!consumeDelay())
                  {
                    bgLayer.labels[1] = null;
                    subState2 = 6;
                    int[] selection = selectionState;
                    selection[0]++;
                    // When every entry has been shown, the flow goes back to sub-step 3 if more
                    // lookup items are pending, or ends the round in phase 20.
                    if (selection[0] >= selection[2])
                    {
                      if (lookup[cursor][0] >= 0)
                      {
                        subState2 = 3;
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
                int count = frameCounter += 3;
                int limit = (Canvas.logicalWidth - 192) / 24;
                if (count >= limit)
                {
                  frameCounter = limit;
                  if (!consumeDelay()) {
                    phase = 20;
                  }
                }
                break;
              }
              default:
                break;
              }
              refreshLayout();
              break;
            case 12:
            {
              int sub = subState2;
              if (sub != 0)
              {
                if (sub != 1)
                {
                  if (sub != 5) {
                    break;
                  }
                  int[][] table = lookup;
                  int count = cursor;
                  int next = count + 1;
                  // Marks the slot after cursor as empty (-1) unless the saved hand bits carry
                  // 0x200 or 0x400. In that case the slot takes a score of 36 or 108, and 0x400
                  // wins if both are set.
                  table[next][0] = -1;
                  int bits = dealIndex;
                  if ((bits & 0x600) != 0)
                  {
                    if ((bits & 0x200) != 0) {
                      table[next][1] = 36;
                    }
                    if ((bits & 0x400) != 0) {
                      table[next][1] = 108;
                    }
                    table[next][0] = sub;
                  }
                  // With no special entry, the flow goes to the reveal in phase 11 sub-step 2 if
                  // earlier items exist, or straight to the end in phase 20.
                  if (table[next][0] < 0)
                  {
                    if (count > 0)
                    {
                      subState2 = 2;
                      phase = 11;
                      break;
                    }
                    phase = 20;
                    break;
                  }
                  subState2 = 10;
                  phase = 11;
                  int[][] frames = frameTable;
                  frames[0][0] = Canvas.logicalWidth;
                  frames[0][1] = 2;
                  break;
                }
                if (!consumeDelay()) {
                  subState2 = 5;
                }
                break;
              }
              setTimer(5);
              subState2 = 1;
              break;
            }
            default:
              switch (state)
              {
              case 14: // 选择要丢掉的牌
              {
                int[] rowStarts = { 0, 3, 8 };
                int level = this.gridLevel;
                // gridLevel -1 means no row was picked by touch. Otherwise that row becomes
                // current, and chooseSlot is called on it with value 99.
                if (level != -1)
                {
                  Config.selectedIndex = level;
                  Config.chooseSlot(99, level);
                }
                counter.limit = 1;
                Config.hoverIndex = 0;
                int rowCount = rowTileCounts[Config.selectedIndex];
                for (int n = 0; n < rowCount; n++)
                {
                  // The value 99 marks an empty card position. hoverIndex is reused here to count
                  // the empty positions in the current row.
                  if (CardSprite.layouts[0][Config.selectedIndex][n] == 99) {
                    Config.hoverIndex++;
                  }
                }
                // Sub-step 1 sends the row's cards back to the hand. It does nothing when the row
                // is already empty.
                if (subState2 == 1)
                {
                  if (Config.hoverIndex >= rowTileCounts[Config.selectedIndex]) {
                    break;
                  }
                  int n;
                  for (n = 0; n < rowTileCounts[Config.selectedIndex]; n++)
                  {
                    int[][][] layouts = CardSprite.layouts;
                    int[][] own = layouts[0];
                    int selected = Config.selectedIndex;
                    if (own[selected][n] == 99) {
                      break;
                    }
                    // Appends each card to the end of the hand and clears its row slot, stopping
                    // at the first empty position so that only a filled prefix moves.
                    cardGrid[0][cardState[0] + n] = layouts[0][selected][n];
                    layouts[0][selected][n] = 99;
                    animOffsets2[n] = 0;
                  }
                  cardState[0] += n;
                  sortGroup(cardGrid, 0);
                  int k = 0;
                  while (true)
                  {
                    int[] counts = rowTileCounts;
                    int selected = Config.selectedIndex;
                    if (k >= counts[selected]) {
                      break;
                    }
                    // Sprite slots 52 and up hold the row cards. Their flags are set to 8 when the
                    // row is emptied.
                    buttons[rowStarts[selected] + k + 52].flags = 8;
                    k++;
                  }
                  for (int s = cardState[0] - 1; s >= 0; s--) {
                    buttons[s].flags &= ~4;
                  }
                  int selected = Config.selectedIndex;
                  int rowSize = rowTileCounts[selected];
                  buildSpriteList(0);
                  phase = 1;
                  subState2 = 0;
                  selectedCount = 0;
                  setupSpriteLayout();
                  break;
                }
                int[] sizes = GameTables.stageSizes;
                // With fewer than stageSizes[1] empty positions, the selected hand cards cannot be
                // placed, so the step ends without moving any.
                if (sizes[1] > Config.hoverIndex) {
                  break;
                }
                phase = 5;
                for (int n = 0; n < 5; n++) {
                  buttonArray[n].limit = 1;
                }
                int hover = Config.hoverIndex;
                int target;
                // Selected cards fill the row from its first empty position. This assumes that the
                // filled cards form a prefix of the row.
                if (hover == 0) {
                  target = 0;
                } else {
                  target = rowTileCounts[Config.selectedIndex] - hover;
                }
                // 把选中的手牌移到这一道
                int moved = 0;
                for (int n = 0; n < cardState[0]; n++)
                {
                  CardSprite[] sprites = buttons;
                  if ((sprites[n].flags & 4) != 0)
                  {
                    sprites[n].flags &= ~4;
                    int[] row = CardSprite.layouts[0][Config.selectedIndex];
                    int[][] grid = cardGrid;
                    // Moves each selected hand card (flag bit 4) into the row and marks its hand
                    // slot 99. sortGroup then pushes those 99s to the end before cardState[0]
                    // shrinks by moved.
                    row[target] = grid[0][n];
                    grid[0][n] = 99;
                    target++;
                    moved++;
                  }
                }
                int n = target;
                int[] counts;
                int selected;
                while (true)
                {
                  counts = rowTileCounts;
                  selected = Config.selectedIndex;
                  if (n >= counts[selected]) {
                    break;
                  }
                  // Marks the remaining row positions as empty.
                  CardSprite.layouts[0][Config.selectedIndex][n] = 99;
                  n++;
                }
                Config.hoverIndex = counts[selected] - target;
                sortGroup(cardGrid, 0);
                CardHelper.rankHand(CardSprite.layouts[0], Config.selectedIndex, target);
                int rowSize = counts[Config.selectedIndex];
                buildSpriteList(0);
                cardState[0] -= moved;
                setupSpriteLayout();
                break;
              }
              case 15:
              {
                int sub = subState2;
                if (sub != 0)
                {
                  if (sub != 1)
                  {
                    if (sub != 2)
                    {
                      if (sub == 3)
                      {
                        pulse = 0;
                        int answer = counter.total;
                        // Answer 1 from the confirm dialog redeals a new 13-card hand. Answer 0
                        // checks the arrangement.
                        if (answer == 1)
                        {
                          fillHand();
                          resetCardSprites();
                          cardState[0] = 13;
                          sortGroup(cardGrid, 0);
                          setRound(1);
                          setupSpriteLayout();
                          selectedCount = 0;
                        }
                        else if (answer == 0)
                        {
                          workGrid = (int[][]) Array.newInstance(intClass, 9, 20);
                          workList = new int[9];
                          workGrid2 = (int[][]) Array.newInstance(intClass, 9, 20);
                          workList2 = new int[9];
                          int[] buffer = workBuffer = new int[13];
                          HandEvaluator evaluator = solver;
                          int[] firstRow = CardSprite.layouts[0][0];
                          int[] counts = rowTileCounts;
                          int firstCount = counts[0];
                          int firstMax = counts[0];
                          int[][] grid = workGrid;
                          evaluator.evaluateHand(firstRow, firstCount, firstMax, grid, workList, grid[0].length, buffer, 0);
                          HandEvaluator evaluator2 = solver;
                          int[] secondRow = CardSprite.layouts[0][1];
                          int secondCount = counts[1];
                          int secondMax = counts[1];
                          int[][] grid2 = workGrid2;
                          evaluator2.evaluateHand(secondRow, secondCount, secondMax, grid2, workList2, grid2[0].length, workBuffer, 0);
                          int[][][] layouts = CardSprite.layouts;
                          // A result of 1 means row 0 beats row 1. Otherwise row 1 is compared
                          // with row 2. In either case, a final result of 1 means the rows are out
                          // of order and the arrangement is rejected in phase 6.
                          int result = compareHands(workGrid, workGrid2, workList, workList2, layouts[0][0], layouts[0][1], 3, 5);
                          if (result != 1)
                          {
                            HandEvaluator evaluator3 = solver;
                            int[] thirdRow = CardSprite.layouts[0][2];
                            int thirdMax = counts[2];
                            int[][] grid3 = workGrid;
                            // The third row is evaluated with a fixed count of 5.
                            evaluator3.evaluateHand(thirdRow, 5, thirdMax, grid3, workList, grid3[0].length, workBuffer, 0);
                            result = compareHands(workGrid2, workGrid, workList2, workList, CardSprite.layouts[0][1], CardSprite.layouts[0][2], 5, 5);
                          }
                          if (result == 1)
                          {
                            soundBank.playOnce(20);
                            phase = 6;
                            CardHelper.setAnimation(50, Canvas.logicalWidth - 74 >> 1, (Canvas.logicalHeight - 56 >> 1) + 10, 20);
                          }
                          else
                          {
                            // A valid arrangement starts the comparison intro in phase 7, after
                            // the bonus timers are cleared.
                            subState2 = 0;
                            phase = 7;
                            gameOver2 = true;
                            int[] timers = buttonTimers;
                            timers[0] = 0;
                            timers[1] = 0;
                            solveLevel(1);
                            CardHelper.setAnimation(83, Canvas.logicalWidth - 95 >> 1, (Canvas.logicalHeight >> 1) - 21, 120);
                          }
                        }
                      }
                    }
                    else if (++pulse > 5)
                    {
                      pulse = 5;
                      counter.limit = 1;
                      subState2 = 3;
                    }
                  }
                  else
                  {
                    if (inputState.isJustPressed(8))
                    {
                      soundBank.playOnce(16);
                      bonusB = true;
                      counter.total = 0;
                      subState2 = 2;
                    }
                    if (inputState.isJustPressed(10))
                    {
                      soundBank.playOnce(16);
                      bonusA = true;
                      counter.total = 1;
                      subState2 = 2;
                    }
                  }
                }
                else
                {
                  counter.limit = 0;
                  HandEvaluator evaluator = solver;
                  int previous = evaluator.pendingCount;
                  evaluator.pendingCount = Canvas.logicalWidth - 62;
                  subState2 = sub + 1;
                  pulse = 0;
                  showChoiceDialog();
                }
                Counter choiceCounter = counter;
                if (choiceCounter.limit == 0)
                {
                  HandEvaluator evaluator = solver;
                  int x = evaluator.pendingCount;
                  int y = evaluator.offsetY;
                }
                break;
              }
              case 16:
              {
                int sub = subState2;
                if (sub != 0)
                {
                  if (sub != 1)
                  {
                    if (sub != 2)
                    {
                      if (sub != 3) {
                        break;
                      }
                      int answer = counter.total;
                      // Answer 0 returns the row's cards to the hand in phase 14 sub-step 1.
                      // Answer 1 goes back to free selection.
                      if (answer == 0)
                      {
                        phase = 14;
                        subState2 = 1;
                        setupSpriteLayout();
                        setTimer(5);
                        break;
                      }
                      if (answer == 1)
                      {
                        setupSpriteLayout();
                        selectedCount = 0;
                        this.gridLevel = -1;
                        phase = 1;
                        subState2 = 0;
                        bonusA = true;
                      }
                      break;
                    }
                    if (counter.total == 0)
                    {
                      if (++pulse > 5)
                      {
                        pulse = 5;
                        subState2 = sub + 1;
                      }
                      break;
                    }
                    subState2 = sub + 1;
                    break;
                  }
                  if (inputState.isJustPressed(8))
                  {
                    soundBank.playOnce(16);
                    counter.total = 1;
                    subState2 = 2;
                  }
                  if (inputState.isJustPressed(10))
                  {
                    soundBank.playOnce(16);
                    bonusA = true;
                    counter.total = 0;
                    subState2 = 2;
                  }
                  break;
                }
                counter.limit = 0;
                HandEvaluator evaluator = solver;
                int previous = evaluator.pendingCount;
                int width = Canvas.logicalWidth;
                subState2 = sub + 1;
                pulse = 0;
                evaluator.pendingCount = width - 62;
                showChoiceDialog();
                break;
              }
              default:
                break;
              }
              break;
            }
          }
          else if (stage.update())
          {
            // Message 99 is sent once the stage animation completes. All 52 sprite slots are
            // hidden and comboCount2 is capped at 98.
            handler.sendEmptyMessage(99);
            for (int i = 51; i >= 0; i--) {
              buttons[i].flags = 8;
            }
            if (++comboCount2 > 98) {
              comboCount2 = 98;
            }
            setupMenuScreen();
            releaseMemory();
          }
        }
        else
        {
          stage.initMode(6);
          phase = 21;
        }
      }
      else
      {
        bonusA = false;
        bonusB = false;
        int bits = solver.handBits;
        // Bits 0x600 in the evaluated hand mean a special hand. This skips manual arranging and
        // goes straight to scoring with a single entry in group 0.
        if ((bits & 0x600) != 0)
        {
          cursor = 0;
          int[][] table = lookup;
          table[0][0] = -1;
          table[1][0] = 0;
          dealIndex = bits;
          phase = 11;
          subState2 = 11;
          Config.hiddenFlags = 1;
          setupCards(0);
        }
        else
        {
          // 点选或取消手牌，最多选 5 张
          if (inputState.checkKey(10, 2))
          {
            // Hit testing starts from the top-most card, since later sprites are drawn over
            // earlier ones. Each card is 66 by 92. Only the first card hit toggles.
            for (int i = cardState[0] - 1; i >= 0; i--)
            {
              Input input = inputState;
              CardSprite[] sprites = buttons;
              if (input.hitTest(sprites[i].x, sprites[i].y, sprites[i].x + 66, sprites[i].y + 92))
              {
                if ((buttons[i].flags & 4) == 0)
                {
                  // No more than 5 cards can be selected, which is the size of the largest row.
                  if (selectedCount >= 5) {
                    break;
                  }
                  soundBank.playOnce(17);
                  buttons[i].flags |= 4;
                  selectedCount++;
                  break;
                }
                soundBank.playOnce(11);
                buttons[i].flags &= ~4;
                selectedCount--;
                break;
              }
            }
          }
          if (inputState.checkKey(8, 2))
          {
            soundBank.playOnce(18);
            // Keys 8, 9 and 11 place the selected cards into row 0, 1 or 2.
            arrangeHand(0);
          }
          if (inputState.checkKey(9, 2))
          {
            soundBank.playOnce(18);
            arrangeHand(1);
          }
          if (inputState.checkKey(11, 2))
          {
            soundBank.playOnce(18);
            arrangeHand(2);
          }
        }
      }
    }
    else
    {
      Config.hoverIndex = 0;
      int rowSize = rowTileCounts[Config.selectedIndex];
      workGrid = null;
      workList = null;
      workList2 = null;
      workBuffer = null;
      // Phase 0 evaluates the whole hand for up to 9 categories with 200 combinations each. The
      // resulting category counts become solver.cardValues, which phase 1 reads.
      workGrid = (int[][]) Array.newInstance(intClass, 9, 200);
      workList = new int[9];
      workList2 = new int[1];
      workBuffer = new int[13];
      solver.reset();
      HandEvaluator evaluator = solver;
      int[] hand = cardGrid[0];
      int handSize = cardState[0];
      int[][] grid = workGrid;
      // The return value is stored in handBits, which phase 1 checks for the special-hand bits
      // 0x600.
      evaluator.handBits = evaluator.evaluateHand(hand, 5, handSize, grid, workList, grid[0].length, workBuffer, 0);
      for (int i = 0; i < 13; i++) {
        animOffsets2[i] = 0;
      }
      solver.cardValues = workList;
      selectedCount = 0;
      this.gridLevel = -1;
      phase = 1;
      setupSpriteLayout();
      bonusA = false;
      bonusB = false;
      gameOver2 = false;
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
      FairyTaleCard13Lite lite = this.activity;
      if (lite != null)
      {
        GLSurfaceView view = lite.glView;
        if (view != null) {
          view.onPause();
        }
      }
      releaseAudio();
    }
  }
}
