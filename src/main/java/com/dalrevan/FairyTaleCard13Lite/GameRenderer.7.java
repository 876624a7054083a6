package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import addon.AddOn;
import engine.Graphics;
import engine.Image;
import engine.Input;
import engine.Sound;
import engine.Timer;

import java.lang.reflect.Array;
import java.util.Random;

public class GameRenderer implements GLSurfaceView.Renderer {
	static int viewHeight;
	static int[] tableValues;
	static AddOn addOn;
	static Transition transition;
	public static boolean storyCleared;
	static Sound sound;
	static Input input;
	static Graphics graphics;
	static Timer timer;
	static ImageBank images;
	static HandView handView;
	static HandInfo handInfo;
	static int[] extraCounts;
	static int[] chosenCharacters;
	static final int[] rowSizes;
	static final int[] comboIndex;
	static int nextScene;
	static int gameOverPhase;
	static int playMode;
	public static int returnScene;
	int waitFrames;
	int[][] comboTable;
	int[] comboCounts;
	int[] rankCounts;
	boolean sliding;
	boolean scrollingBack;
	boolean scrollingForward;
	int pendingValue;
	int savedValue;
	private TextView textView;
	public ProgressDialog progressDialog;
	public int status;
	public boolean ready;
	long lastTime;
	int frameCount;
	float[] coords;
	int messagePhase;
	int touchStartX;
	int dragDelta;
	int touchX;
	int touchState;
	float popupScale;
	int maxScroll;
	int scrollLine;
	int spriteCount;
	Sprite[] sprites;
	int[][] handCards;
	int[] handSizes;
	int[] playerScores;
	int[] roundInfo;
	int turnIndex;
	int[] extraCards;
	int[][] cardGrid;
	int[] markers;
	int[] cardFlags;
	Random random;
	StringBuffer textBuffer;
	TextPage textPage;
	BoxPainter boxPainter;
	int[] buttonPress;
	int buttonActive;
	int[] hitLeft;
	int[] hitTop;
	int[] hitRight;
	int[] hitBottom;
	int progress;
	int[] hintCards;
	boolean paused;
	int gameOverBoxWidth;
	int selectedIndex;
	int selectPhase;
	int characterIndex;
	int chosenCount;
	int pressedButton;
	int blinkFrame;
	int[] characterUsed;
	int dragDistance;
	final int[] layoutTable;
	int effectIndex;
	float effectScale;
	int effectTimer;
	FairyTaleCard13Lite activity;

	/**
	 * 更新角色選擇畫面
	 */
	void updateCharacterSelect() {
		// Phase 99 shows the locked-character notice until the timer ends, then returns to
		// browsing (phase 2). Phases: 0 setup, 1 wait for transition, 2 browse and pick, 3 wait
		// for slide, 4 confirm or redo, 6 start game, 7 "already chosen" notice.
		int phase = selectPhase;
		if (phase != 99) {
			switch (phase) {
			case 0:
				clearSprites();
				addSprite(1, 13, 1, 210, 210, (byte) 20);
				addSprite(1, 14, 2, -20, 210, (byte) 20);
				addSprite(1, 14, 3, 455, 210, (byte) 20);
				addSprite(1, 19, 6, 231, 261, (byte) 10);
				// Tags -1 to 2 tell the preview sprite and the three slot sprites apart.
				sprites[spriteCount - 1].tag = -1;
				addSprite(1, 19, 6, 83, 130, (byte) 10);
				sprites[spriteCount - 1].tag = 0;
				addSprite(1, 19, 6, 232, 130, (byte) 10);
				sprites[spriteCount - 1].tag = 1;
				addSprite(1, 19, 6, 383, 130, (byte) 10);
				sprites[spriteCount - 1].tag = 2;
				selectPhase = 1;
				transition.start(3);
				characterIndex = 0;
				this.dragDelta = 0;
				touchState = 0;
				touchX = 0;
				touchStartX = 0;
				selectPhase = 1;
				updateSprites();
				break;
			case 1:
			case 5:
				if (transition.isDone()) {
					selectPhase++;
				}
				break;
			case 2:
				scrollingBack = false;
				scrollingForward = false;
				if (!sliding) {
					hitLeft[0] = 0;
					hitTop[0] = 140;
					hitRight[0] = 480;
					hitBottom[0] = 320;
					if (input.isTouchedIn(hitLeft[0], hitTop[0], hitRight[0], hitBottom[0])) {
						int currentX = touchX;
						// On the first touch frame, remember the start x and the distance moved
						// since the last start.
						if (currentX > 0 && touchState == 0) {
							dragDistance = touchStartX - currentX;
							touchStartX = currentX;
						}
						if (touchStartX > 0 && touchState > 0) {
							int wrapped = dragDistance % Graphics.screenWidth;
							int delta = this.dragDelta;
							int direction;
							// The sign of dragDelta picks the direction. Positive moves forward
							// and negative moves back, and the character index wraps within 0..13.
							if (delta != 0) {
								if (delta > 0) {
									if (Math.abs(delta) >= 1 && this.dragDelta != touchX) {
										direction = -1;
									} else {
										direction = 0;
									}
								} else if (Math.abs(delta) >= 1 && this.dragDelta != touchX) {
									direction = 1;
								} else {
									direction = 0;
								}
							} else {
								direction = 0;
							}
							if (direction == 1) {
								scrollingBack = true;
								int index = characterIndex;
								if (index > 0) {
									characterIndex = index - 1;
								} else {
									characterIndex = 13;
								}
								sliding = true;
								selectPhase = 3;
							} else if (direction == -1) {
								scrollingForward = true;
								if (++characterIndex > 13) {
									characterIndex = 0;
								}
								sliding = true;
								selectPhase = 3;
							}
						}
					}
				}
				if (input.isPressed(12)) {
					sound.play(16);
					hitLeft[1] = 35;
					hitTop[1] = 40;
					hitRight[1] = 137;
					hitBottom[1] = 142;
					// Each slot only accepts a tap while chosenCount equals its index, so slots
					// fill strictly left to right.
					if (chosenCount == 0 && input.isTouchedIn(hitLeft[1], hitTop[1], hitRight[1], hitBottom[1])) {
						System.out.println("OK");
						int[] used = characterUsed;
						int index = characterIndex;
						// characterUsed is -1 for a free character. Picking an already used one
						// shows the notice for 1000 ms instead.
						if (used[index] < 0) {
							// 未破關時第 13、14 位角色不可選
							if (!storyCleared && (index == 12 || index == 13)) {
								timer.start(2000);
								selectPhase = 99;
								break;
							}
							used[index] = index;
							chosenCharacters[chosenCount] = index;
							chosenCount = 1;
						} else {
							chosenCharacters[chosenCount] = -1;
							timer.start(1000);
							selectPhase = 7;
						}
					}
					hitLeft[2] = 185;
					hitTop[2] = 40;
					hitRight[2] = 287;
					hitBottom[2] = 142;
					if (chosenCount == 1 && input.isTouchedIn(hitLeft[2], hitTop[2], hitRight[2], hitBottom[2])) {
						int[] used = characterUsed;
						int index = characterIndex;
						if (used[index] < 0) {
							if (!storyCleared && (index == 12 || index == 13)) {
								timer.start(2000);
								selectPhase = 99;
								break;
							}
							used[index] = index;
							chosenCharacters[chosenCount] = index;
							chosenCount = 2;
						} else {
							chosenCharacters[chosenCount] = -1;
							timer.start(1000);
							selectPhase = 7;
						}
					}
					hitLeft[3] = 335;
					hitTop[3] = 40;
					hitRight[3] = 437;
					hitBottom[3] = 142;
					if (chosenCount == 2 && input.isTouchedIn(hitLeft[3], hitTop[3], hitRight[3], hitBottom[3])) {
						int[] used = characterUsed;
						int index = characterIndex;
						if (used[index] < 0) {
							if (!storyCleared && (index == 12 || index == 13)) {
								timer.start(2000);
								selectPhase = 99;
								break;
							}
							used[index] = index;
							chosenCharacters[chosenCount] = index;
							chosenCount = 3;
						} else {
							chosenCharacters[chosenCount] = -1;
							timer.start(1000);
							selectPhase = 7;
						}
					}
				}
				if (chosenCount == 3) {
					removeSpritesIn(240, 265, 230, 40);
					buttonActive = 0;
					for (int i = 0; i < 5; i++) {
						this.buttonPress[i] = 0;
					}
					selectPhase = 4;
				}
				updateSprites();
				break;
			case 3: {
				scrollingBack = false;
				scrollingForward = false;
				// 等待三張角色卡滑動結束
				int settled = 0;
				for (int i = 0; i < spriteCount; i++) {
					Sprite[] list = sprites;
					// A sprite counts as settled once it has one of the bits in 0x70 and state 0.
					// The phase ends only when exactly three have settled.
					if ((list[i].flags & 0x70) != 0 && list[i].state == 0) {
						settled++;
					}
				}
				if (settled == 3) {
					this.dragDelta = 0;
					touchState = 0;
					touchX = 0;
					touchStartX = 0;
					selectPhase = 2;
				}
				updateSprites();
				break;
			}
			case 4: {
				hitLeft[0] = 10;
				hitTop[0] = 220;
				hitRight[0] = 150;
				hitBottom[0] = 310;
				hitLeft[1] = 330;
				hitTop[1] = 220;
				hitRight[1] = 470;
				hitBottom[1] = 310;
				if (input.isPressed(12)) {
					sound.play(16);
					if (input.isTouchedIn(this.hitLeft[0], this.hitTop[0], this.hitRight[0], this.hitBottom[0])) {
						pressedButton = 0;
						buttonActive = 1;
					}
					if (input.isTouchedIn(this.hitLeft[1], this.hitTop[1], this.hitRight[1], this.hitBottom[1])) {
						pressedButton = 1;
						buttonActive = 1;
					}
				}
				if (buttonActive > 0) {
					int[] presses = this.buttonPress;
					int button = pressedButton;
					presses[button]++;
					// The button grows for four frames (scale 1.0 to 1.6) before its action runs.
					if (presses[button] > 3) {
						buttonActive = 0;
						presses[button] = 0;
						if (button == 0) {
							selectPhase = 6;
							break;
						}
						// 重新選擇角色
						removeSpritesIn(0, 0, 480, 130);
						this.dragDelta = 0;
						touchState = 0;
						touchX = 0;
						touchStartX = 0;
						for (int i = 0; i < 3; i++) {
							chosenCharacters[i] = -1;
						}
						// Resets all 15 entries, although only indices 0..13 can be browsed.
						for (int i = 0; i < 15; i++) {
							characterUsed[i] = -1;
						}
						chosenCount = 0;
						selectPhase = 2;
					}
				}
				break;
			}
			case 6:
				playMode = 2;
				startGame();
				break;
			case 7:
				if (!timer.isRunning()) {
					selectPhase = 2;
				}
				break;
			default:
				break;
			}
		} else if (!timer.isRunning()) {
			selectPhase = 2;
		}
	}

	/**
	 * 繪製角色選擇畫面
	 */
	void drawCharacterSelect() {
		// Every offset is zero, so the number is always drawn at x 200.
		int[] offsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		Image slotFrame = images.getImage(12);
		for (int i = 0; i < 3; i++) {
			graphics.drawImage(slotFrame, i * 150 + 35, 38);
		}
		drawBackground(0, 0);
		Image title = images.getImage(17);
		graphics.drawImage(title, Graphics.screenWidth - 174 >> 1, 0);
		Image arrows = images.getImage(10);
		graphics.drawFrame(arrows, 0, 14, 24, 170, 280);
		graphics.drawFrame(arrows, 1, 14, 24, 290, 280);
		int index = characterIndex;
		images.drawNumber(index + 1, 15, offsets[index] + 200, 280, 0);
		if (++blinkFrame > 1) {
			blinkFrame = 0;
		}
		int[] slotX = { 70, 220, 370 };
		if (chosenCount < 3) {
			Image cursor = images.getImage(210);
			graphics.drawFrame(cursor, blinkFrame, 30, 38, slotX[chosenCount], 75);
		}
		if (selectPhase == 7) {
			// The panel width in 24-pixel tiles is the text width plus two tiles of margin.
			int columns = graphics.stringWidth("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!") / 24 + 2;
			drawPanel(480 - columns * 24 >> 1, 112, columns, 4, 0);
			graphics.drawString("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!",
					480 - graphics.stringWidth("\u6b64\u4eba\u7269\u5df2\u9078\u64c7!") >> 1,
					320 - Graphics.fontHeight >> 1, Graphics.rgb(250, 250, 250), Graphics.rgb(250, 0, 0));
		}
		if (selectPhase == 4) {
			Image leftButton = images.getImage(145);
			float leftScale = buttonPress[0] * 0.2F + 1.0F;
			graphics.drawScaled(leftButton, 10, 275, leftScale, leftScale);
			Image rightButton = images.getImage(143);
			float rightScale = buttonPress[1] * 0.2F + 1.0F;
			graphics.drawScaled(rightButton, 360, 275, rightScale, rightScale);
		}
		if (selectPhase == 99) {
			int columns = graphics.stringWidth("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!")
					/ 24 + 2;
			drawPanel(480 - columns * 24 >> 1, 112, columns, 4, 0);
			graphics.drawString("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!",
					480
					- graphics.stringWidth("\u9700\u6545\u4e8b\u6a21\u5f0f\u7834\u95dc\u4e00\u6b21\uff0c\u624d\u53ef\u9078\u64c7\u6b64\u4eba\u7269!")
					>> 1, 320 - Graphics.fontHeight >> 1, Graphics.rgb(250, 250, 250), Graphics.rgb(250, 0, 0));
		}
	}

	/**
	 * 更新遊戲結束畫面
	 */
	void updateGameOver() {
		int phase = GameRenderer.gameOverPhase;
		if (phase != 0) {
			if (phase != 1) {
				// Input is only accepted in phase 2, after the box has finished growing and
				// isBusy() is false.
				if (phase == 2 && !isBusy() && input.isPressed(10)) {
					changeScene(returnScene, true);
					nextScene = 5;
				}
			} else if ((gameOverBoxWidth += 2) >= 10) {
				gameOverBoxWidth = 10;
				GameRenderer.gameOverPhase = 2;
				waitFrames = 30;
			}
		} else {
			GameRenderer.gameOverPhase = 1;
		}
	}

	/**
	 * 繪製遊戲結束畫面
	 */
	void drawGameOver() {
		int width = gameOverBoxWidth;
		boxPainter.draw((Graphics.screenWidth - width * 24) / 2, (Graphics.screenHeight - 120) / 2, width, 5);
		if (gameOverBoxWidth > 6) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("\u73a9\u5bb6\u6158\u6557");
			graphics.drawString(textBuffer.toString(),
					Graphics.screenWidth + 4 - graphics.stringWidth(textBuffer.toString()) >> 1,
					Graphics.screenHeight - Graphics.fontHeight * 2 >> 1, Graphics.rgb(250, 250, 250),
					Graphics.rgb(20, 0, 200));
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("\u9ede\u64ca\u756b\u9762\u5f8c\u56de\u6a19\u984c");
			String hint = textBuffer.toString();
			int hintX = Graphics.screenWidth + 4 - graphics.stringWidth(textBuffer.toString()) >> 1;
			int screenHeight = Graphics.screenHeight;
			int fontHeight = Graphics.fontHeight;
			graphics.drawString(hint, hintX, (screenHeight - fontHeight * 2 >> 1) + fontHeight,
					Graphics.rgb(250, 250, 250), Graphics.rgb(20, 0, 200));
		}
	}

	/**
	 * 從牌組取出符合點數/花色的牌，取出的位置標記為 99；找不到時回傳 -1
	 */
	int takeCard(int[] cards, int rank, int suit) {
		int index = 0;
		if (suit < 0 && rank < 0) {
			for (; index < CardData.cardCount && cards[index] == 99; index++) {}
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
			for (; index < CardData.cardCount && (rank >= 0 ? cards[index] == 99 || cards[index] % divisor != suit
					: cards[index] == 99 || cards[index] / divisor != suit); index++) {}
		}
		int card;
		// Not-found is detected by index reaching 52, so this relies on CardData.cardCount being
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
			width = Graphics.screenWidth;
			if (x >= width) {
				break;
			}
			addSprite(1, 55, 12, x, (Graphics.screenHeight - 174) / 2, (byte) 10);
			sprites[spriteCount - 1].layer = 30;
			x += 16;
		}
		int bannerY = (Graphics.screenHeight - 174) / 2 + 60 + 72;
		addSprite(1, 57, 12, width - 152, bannerY, (byte) 9);
		sprites[spriteCount - 1].layer = 26;
		addSprite(1, 58, 12, 108, bannerY, (byte) 9);
		sprites[spriteCount - 1].layer = 26;
		addSprite(1, 61, 12, (Graphics.screenWidth - 124) / 2, (Graphics.screenHeight - 64) / 2, (byte) 5);
		Sprite[] list = sprites;
		int count = spriteCount;
		list[count - 1].layer = 32;
		// Bit 0x100 and frame 6 set the centre sprite's starting look. waitFrames holds the banner
		// for 48 frames.
		list[count - 1].frame = 6;
		list[count - 1].flags |= 0x100;
		waitFrames = 48;
		sound.play(7);
	}

	/**
	 * 比較指定列的牌型，勝方得分、敗方扣分
	 */
	int compareHands(int first, int from, int to, int row, int[] scores, int[] pair, int[] gain) {
		int[][] combos = (int[][]) Array.newInstance(int.class, 9, 20);
		int[] comboFound = new int[9];
		int[] ranks = new int[13];
		int result = 0;
		for (; from < to; from++) {
			int[][][] hands = CardData.hands;
			int[] firstRow = hands[first][row];
			int[] otherRow = hands[from][row];
			int[] sizes = GameRenderer.rowSizes;
			result = compareRows(firstRow, otherRow, sizes[row]);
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
				handInfo.evaluate(CardData.hands[winner][row], sizes[row], sizes[row], combos, comboFound,
						combos[0].length, ranks, 0);
				pair[0] = scores[winner];
				pair[1] = scores[loser];
				int points = 0;
				// Side 0 is the winner and side 1 the loser, so the winner gains and the loser
				// loses the same amount. For example, with combo index 6 found the bonus is 4, so
				// the winner gets +5 and the loser -5.
				for (int side = 0; side < 2; side++) {
					int mode = Settings.ruleMode;
					int bonus;
					// The +3 and +1 bonuses each apply under only one Settings.ruleMode. The
					// bonuses for combo indexes 6 and 7 apply in every mode.
					if (mode == 0 && comboFound[GameRenderer.comboIndex[2]] > 0) {
						bonus = 3;
					} else {
						bonus = 0;
					}
					if (mode == 1 && comboFound[GameRenderer.comboIndex[5]] > 0) {
						bonus++;
					}
					int[] indexes = GameRenderer.comboIndex;
					if (comboFound[indexes[6]] > 0) {
						bonus += 4;
					}
					if (comboFound[indexes[7]] > 0) {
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
		int phase = messagePhase;
		if (phase != 0) {
			if (phase != 10) {
				if (phase != 40) {
					if (phase != 45 && phase != 80) {
						if (phase == 100) {
							return true;
						}
					} else if ((popupScale += 0.3F) >= 1.5F) {
						messagePhase = 100;
					}
				} else if (input.isPressed(10)) {
					messagePhase = 45;
					popupScale = 1.2F;
					sound.play(16);
				}
			} else if (input.isPressed(10)) {
				sound.play(15);
				messagePhase = 80;
				popupScale = 1.2F;
			} else {
				// Holding a key repeats the scroll, clamped to 0..maxScroll.
				if (input.isRepeated(8, 3)) {
					int line = scrollLine;
					if (line > 0) {
						scrollLine = line - 1;
					}
				}
				if (input.isRepeated(9, 3)) {
					int line = scrollLine;
					if (line < maxScroll) {
						scrollLine = line + 1;
					}
				}
			}
		} else {
			messagePhase = 10;
			touchState = 0;
			touchX = 0;
			touchStartX = 0;
			scrollLine = 0;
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
			for (int i = 0; i < rowSizes[row]; i++) {
				if (CardData.hands[0][row][i] == 99) {
					empty++;
				}
			}
			emptyCounts[row] = empty;
		}
		// After the ascending sort, emptyCounts[2] is the largest count of empty (99) slots in any
		// row. That count is passed as the evaluation size limit.
		ArrayUtil.sort(emptyCounts, new int[3], 0, 2);
		HandInfo info = handInfo;
		int[] cards = handCards[0];
		int empty = emptyCounts[2];
		int size = handSizes[0];
		int[][] table = comboTable;
		info.flags = info.evaluate(cards, empty, size, table, comboCounts, table[0].length, rankCounts, 0);
		// Option bit 1 clears flag 0x800, but the hint setting below overrides it either way.
		if ((options & 1) != 0) {
			handInfo.flags &= ~0x800;
		}
		HandInfo placed = handInfo;
		placed.x = Graphics.screenWidth + 20;
		placed.y = Graphics.screenHeight - 20;
		handView.scroll = 0;
		playMode = 1;
		if (Settings.hintMode == 0) {
			handInfo.flags |= 0x800;
		} else {
			handInfo.flags &= ~0x800;
		}
		handInfo.update();
	}

	/**
	 * 繪製訊息視窗
	 */
	void drawMessage() {
		// Once the window is closed (phase 100), nothing is drawn.
		if (messagePhase == 100) {
			return;
		}
		Image body = images.getImage(141);
		Image header = images.getImage(142);
		int headerX = Graphics.screenWidth - 100;
		int headerY = Graphics.screenHeight - 50 - 25;
		float headerScale = popupScale;
		graphics.drawScaled(header, headerX, headerY, headerScale, headerScale);
		int bodyX = Graphics.screenWidth - 100;
		int bodyY = Graphics.screenHeight - 50;
		float bodyScale = popupScale;
		graphics.drawScaled(body, bodyX, bodyY, bodyScale, bodyScale);
		int screenWidth = Graphics.screenWidth;
		int margin = (screenWidth - (screenWidth - 100)) / 2;
		Image arrows = images.getImage(53);
		graphics.drawFrame(arrows, 0, 30, 32, 10, 40);
		graphics.drawFrame(arrows, 1, 30, 30, 10, viewHeight - 32 - 11);
		graphics.drawTextBlock(TextPage.lines, Graphics.fontHeight + 10, 300, scrollLine, 20, margin + 20, 50,
				Graphics.rgb(255, 255, 255));
	}

	/**
	 * 重設分數
	 */
	void resetScores() {
		int[] info = roundInfo;
		// Sets roundInfo[0] to 3 and roundInfo[2] to 1, and clears all four player scores.
		info[0] = 3;
		info[1] = 0;
		for (int i = 0; i < 4; i++) {
			playerScores[i] = 0;
		}
		roundInfo[2] = 1;
	}

	/**
	 * 建立結束時的橫幅精靈
	 */
	void setupEndBanner() {
		sound.play(23);
		for (int x = 0; x < Graphics.screenWidth; x += 16) {
			addSprite(1, 55, 12, x, (Graphics.screenHeight - 174) / 2, (byte) 10);
			sprites[spriteCount - 1].layer = 30;
		}
		int bannerY = (Graphics.screenHeight - 174) / 2 + 60 + 76;
		addSprite(1, 59, 12, 110, bannerY, (byte) 9);
		sprites[spriteCount - 1].layer = 26;
		addSprite(1, 60, 12, 266, bannerY, (byte) 9);
		sprites[spriteCount - 1].layer = 26;
		waitFrames = 48;
	}
}
