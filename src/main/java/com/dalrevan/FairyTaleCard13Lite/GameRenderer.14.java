package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;
import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import app.util.SpriteImage;

// Members used here and declared elsewhere in the class:
//   static void drawSprite(Sprite sprite, int x, int y, int fade)
//   void setupTitleLayout(int[] lefts, int[] tops, int[] rights, int[] bottoms)
//   void queueCard(int slot, int col, int row, int x, int y, byte kind)
//   void startStage(int stage, boolean restart)
//   boolean consumeDelay()
//   public int nextRandom(int bound)
public class GameRenderer implements GLSurfaceView.Renderer {
	static int screenWidth;
	static int screenHeight;
	static int[] tileFlags;
	static int[] cardIds;
	static boolean bonusLocked;
	static int roundStep;
	static int pressedButton;
	static ScreenFader fader;
	static SoundPlayer soundPlayer;
	static GameEngine inputState;
	static GlCanvas painter;
	static ImageBank imageBank;
	static SpriteRenderer spriteRenderer;
	static CardSprite[] cardSprites;
	static CardSprite[] cards;
	static Actor[] actors;
	static HudOverlay hud;
	static RandomRange[][] animRanges;
	static RandomRange idleRange;
	static int[] roundScores;
	static int[] seatCharacters;
	static int[] characterDeck;
	static int deckPos;
	static int[] playerChips;
	static int[][] stageRecords;
	static final int[] cardCounts;
	static final int[] pairIndices;
	static int screenState;
	static int screenStep;
	static int subState;
	static int phase;
	static byte[] saveBuffer;
	public static int menuBackId;
	static int roundNumber;
	static int stageLevel;
	static int pendingState;
	int timer;
	int[][] seatStatus;
	int[] handCounts;
	int[] cardMarks;
	boolean autoPlay;
	private TextView statusText;
	private GameView gameView;
	private Paint paint;
	public ProgressDialog progressDialog;
	public int mode;
	public boolean paused;
	public Handler handler;
	int frameTick;
	private long lastFrameTime;
	long startTime;
	byte inputMode;
	int touchX;
	int touchY;
	int touchStartX;
	int touchStartY;
	float[] projection;
	int viewWidth;
	int viewHeight;
	int viewLeft;
	int viewTop;
	int drawCount;
	float scale;
	int fadeLevel;
	boolean dirty;
	int spriteCount;
	FrameData[] sprites;
	int[][] cardGrid;
	int[] rowSizes;
	boolean coinFlip;
	boolean[] revealed;
	ScoreRecord scoreRecord;
	HudPanel bgLayer;
	int[] bounce;
	int pressActive;
	int[] buttonLefts;
	int[] buttonTops;
	int[] buttonRights;
	int[] buttonBottoms;
	final int[] layoutX;
	final int[] layoutY;
	final int[] layoutW;
	final int[] layoutH;
	int choice;
	int menuCursor;
	int dealIndex;
	int frameCounter;
	int turnCount;
	final int[] targetX;
	final int[] targetY;
	float zoom;
	FairyTaleCard13Lite activity;

	class ItemSelector {
		ItemSelector() {
			GlCanvas gl = painter;
		}

		int tryPick(int group) {
			int[] slotOrder = {2, 5, 6, 7};
			for (int step = 0; step < 4; step++) {
				int targetSlot;
				if (step < 2) {
					targetSlot = step;
				} else {
					targetSlot = Config.selectedIndex;
				}

				int queueIndex = pairIndices[slotOrder[step]];
				// For steps 2 and 3 the target slot is Config.selectedIndex itself, so only the
				// hand count decides. Steps 0 and 1 also need the selection to equal the step.
				if (handCounts[queueIndex] <= 0 || Config.selectedIndex != targetSlot) {
					continue;
				}

				soundPlayer.playOnce(25);
				subState = 0;
				phase = 11;
				CardSprite.lastIndex = step;
				GlCanvas gl = painter;
				int rowY = GlCanvas.logicalHeight / 2 + 15;
				int[] xOffsets = {4, 6, 6, 7};
				int offsetX = xOffsets[step];

				int visibleCount;
				if (step == 0) {
					visibleCount = 3;
				} else {
					visibleCount = 5;
				}

				int[] layout = CardSprite.layouts[group][Config.selectedIndex];
				// The row is centred on screen. With 5 cards of width 80, startX is (screenWidth -
				// 400) / 2.
				int startX = (screenWidth - visibleCount * 80) / 2;

				for (int i = 0; i < visibleCount; i++) {
					int slotX = i * 80 + startX;

					// queueCard appends a sprite, so spriteCount - 1 is the entry just queued.
					queueCard(1, 28, 8, slotX, -43, (byte) 10);
					sprites[spriteCount - 1].pixelCount = 32;
					sprites[spriteCount - 1].cropY = (short) rowY;
					sprites[spriteCount - 1].bitmapId = step;
					sprites[spriteCount - 1].cropX = (short) i;
					sprites[spriteCount - 1].depth = 0;

					cards[i].posX = slotX + offsetX;
					cards[i].posY = sprites[spriteCount - 1].lengthBytes - 90 + 32;
					cards[i].faceIndex = cardIds[layout[i]];
					cards[i].rotationIndex = tileFlags[layout[i]];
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

	class AnimationData {
		int groupCount;
		int count;
		int[] bets = new int[3];
		int[] rotations = new int[3];
		int[][] grid = new int[3][5];
		int[] delays = new int[3];
		int[] tiles = new int[13];
	}

	void updateIntermission() {
		switch (phase) {
			case 0: {
				switch (subState) {
					case 1: {
						// Column 0 records whether a seat still had chips before the stages below
						// reset them. Seats with 0 chips are the ones replaced.
						seatStatus = new int[4][2];
						for (int seat = 0; seat < 3; seat++) {
							if (playerChips[seat + 1] <= 0) {
								seatStatus[seat][0] = 0;
							} else {
								seatStatus[seat][0] = 1;
							}
						}
						CardHelper.timer = 20;
						subState = 5;
						pendingState = 2;
						break;
					}
					case 2: {
						// slide out the seats that have run out of chips
						int done = 0;
						for (int seat = 0; seat < 3; seat++) {
							if (seatStatus[seat][0] > 0) {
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
								playerChips[i] = GameData.startingChips[stageLevel];
							}
							actors[3].chips = playerChips[0];
							for (int seat = 0; seat < 3; seat++) {
								actors[seat].chips = playerChips[seat + 1];
								actors[seat].flags &= ~0x10;
								if (seatStatus[seat][0] <= 0) {
									// seat a new character from the deck
									seatCharacters[seat] = characterDeck[deckPos];
									actors[seat].characterId = seatCharacters[seat] + 1;
									actors[seat].frame = 9;
									actors[seat].startAnimation(0, -1);
									characterDeck[deckPos] = 99;
									deckPos++;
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
							subState = 5;
							pendingState = 3;
							CardHelper.timer = 20;
						}
						break;
					}
					case 3: {
						// slide the new characters into their seats
						int done = 0;
						for (int seat = 0; seat < 3; seat++) {
							if (seatStatus[seat][0] > 0) {
								done |= 1 << seat;
							} else if (seat == 0) {
								actors[seat].posX += 16;
								// Movement is 16 per tick. The position snaps to the target once
								// the next step would reach or pass it, so the seat never
								// overshoots.
								if (actors[seat].posX + 16 >= targetX[seat]) {
									actors[seat].posX = targetX[seat];
									done |= 1;
								}
							} else if (seat == 2) {
								actors[seat].posX -= 16;
								if (actors[seat].posX - 16 <= targetX[seat]) {
									actors[seat].posX = targetX[seat];
									done |= 4;
								}
							} else {
								actors[seat].posY += 16;
								if (actors[seat].posY + 16 >= targetY[seat]) {
									actors[seat].posY = targetY[seat];
									done |= 2;
								}
							}
						}
						if (done == 7) {
							subState = 4;
						}
						break;
					}
					case 4: {
						CardHelper.timer = 85;
						subState = 5;
						pendingState = 1;
						break;
					}
					// This is a shared wait state. It counts CardHelper.timer up from the value
					// set before entry. Once the count reaches 30 to 60, subState takes
					// pendingState; at 90 or more, phase takes it instead. From 20, the 10th tick
					// switches subState. From 85 or 89, the count never falls in 30 to 60, so only
					// phase changes, after 5 ticks or 1 tick.
					case 5: {
						int ticks = ++CardHelper.timer;
						if (ticks >= 30 && ticks <= 60) {
							subState = pendingState;
						}
						if (ticks >= 90) {
							phase = pendingState;
						}
						break;
					}
					case 8: {
						startStage(menuBackId, true);
						screenState = 5;
						break;
					}
					case 10: {
						subState = 11;
						fader.start(3);
						break;
					}
					case 11: {
						if (fader.isDone()) {
							CardHelper.timer = 89;
							subState = 5;
							pendingState = 1;
						}
						break;
					}
				}
				break;
			}
			case 1: {
				if (!consumeDelay()) {
					soundPlayer.play(9, true, false);
				}
				// An idle animation is tried once every 64 timer ticks, and only for seats that
				// still have chips.
				if ((CardHelper.timer & 0x3f) == 0) {
					int seat = idleRange.next();
					if (playerChips[seat + 1] > 0) {
						actors[seat].startAnimation(3, 30);
					}
				}
				buttonLefts[0] = 10;
				buttonTops[0] = 200;
				buttonRights[0] = 150;
				buttonBottoms[0] = 310;
				buttonLefts[1] = 330;
				buttonTops[1] = 200;
				buttonRights[1] = 470;
				buttonBottoms[1] = 310;
				if (inputState.isJustPressed(12)) {
					gameView.handleTap();
					if (inputState.isTouchedIn(buttonLefts[0], buttonTops[0], buttonRights[0], buttonBottoms[0])) {
						pressedButton = 0;
						pressActive = 1;
						soundPlayer.playOnce(16);
					}
					if (inputState.isTouchedIn(buttonLefts[1], buttonTops[1], buttonRights[1], buttonBottoms[1])) {
						pressedButton = 1;
						pressActive = 1;
						soundPlayer.playOnce(16);
					}
				}
				if (pressActive > 0) {
					int button = pressedButton;
					// The bounce count grows each frame and the action fires when it passes 3. The
					// same counter drives the button's scale in drawIntermission, about 1.0 to
					// 1.6.
					bounce[button]++;
					if (bounce[button] > 3) {
						pressActive = 0;
						bounce[button] = 0;
						if (button == 1) {
							if (!autoPlay && !bonusLocked) {
								ScoreRecord record = this.scoreRecord;
								saveBuffer[0] = 40;
								int offset = 1;
								for (int i = 0; i < 3; i++) {
									GameEngine.putInt(seatCharacters[i], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 4; i++) {
									GameEngine.putInt(playerChips[i], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 15; i++) {
									GameEngine.putInt(stageRecords[i][0], saveBuffer, offset);
									offset += 4;
								}
								for (int i = 0; i < 15; i++) {
									GameEngine.putInt(stageRecords[i][1], saveBuffer, offset);
									offset += 4;
								}
								GameEngine.putInt(record.wins, saveBuffer, offset);
								offset += 4;
								GameEngine.putInt(record.losses, saveBuffer, offset);
								offset += 4;
								GameEngine.putInt(stageLevel, saveBuffer, offset);
								offset += 4;
								GameEngine.putInt(roundNumber, saveBuffer, offset);
								offset += 4;
								// The enclosing test already requires bonusLocked to be false, so
								// this flag is written as 0 on this path.
								if (bonusLocked) {
									saveBuffer[offset] = 1;
								} else {
									saveBuffer[offset] = 0;
								}
								offset++;
								// deckPos is stored as a single byte, so this layout only holds
								// positions up to 127.
								saveBuffer[offset] = (byte) deckPos;
								offset++;
								for (int i = 0; i < 14; i++) {
									GameEngine.putInt(characterDeck[i], saveBuffer, offset);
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
								startStage(menuBackId, true);
								screenState = 5;
							}
						} else {
							phase = 2;
						}
					}
				}
				break;
			}
			case 2: {
				fader.start(6);
				phase = 3;
				break;
			}
			case 3: {
				if (fader.isDone()) {
					pendingState = -1;
					screenState = 12;
					screenStep = 0;
					subState = 0;
					phase = 0;
					coinFlip = nextRandom(2) != 0;
					roundStep = 0;
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < 3; j++) {
							// Each range is reset to cover every frame of the matching table
							// before the next screen starts.
							animRanges[i][j].setRange(0, GameData.frameTables[i][j + 10].length - 1);
						}
					}
				}
				break;
			}
			case 4: {
				switch (subState) {
					case 0: {
						fader.start(3);
						subState = 1;
						break;
					}
					case 1: {
						if (fader.isDone()) {
							subState = 2;
							frameCounter = 0;
						}
						break;
					}
					case 2: {
						bgLayer.fill = 8;
						frameCounter += 2;
						// The frame widens by 2 units of 24 pixels per tick until it spans the
						// screen minus 96.
						int limit = (GlCanvas.logicalWidth - 96) / 24;
						if (frameCounter >= limit) {
							frameCounter = limit;
							subState = 3;
							timer = 60;
						}
						break;
					}
					case 3: {
						if (!consumeDelay()) {
							System.out.println("false");
							startStage(menuBackId, true);
							screenState = 5;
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
			shift = (62 - rowSizes[row] * 5) / 2;
		}
		// Each row owns a block of 13 sprite slots, so row r uses indices r*13 up to r*13 +
		// rowSizes[row].
		int start = row * 13;
		int end = start + rowSizes[row];
		for (int i = start; i < end; ++i) {
			cardSprites[i].rowIndex = row;
			cardSprites[i].faceIndex = cardIds[cardGrid[row][cardIds[i]]];
			cardSprites[i].rotationIndex = tileFlags[cardGrid[row][cardIds[i]]];
			// When keepPos is true, face and order are refreshed while sprites stay where they
			// are, such as in the middle of an animation.
			if (!keepPos) {
				cardSprites[i].posX = cardIds[i] * rowWidths[row] + rowX[row] + shift;
				cardSprites[i].posY = rowY[row] + offsetY;
			}
			cardSprites[i].sortKey = cardIds[i];
		}
	}

	void drawIntermission() {
		int length;
		int slot;
		int i;
		if (phase == 4) {
			if (subState >= 2) {
				bgLayer.drawFrame((GlCanvas.logicalWidth - frameCounter * 24) / 2, (GlCanvas.logicalHeight - 120) / 2, frameCounter, 5);
				// Text is drawn only once the frame is wider than 6 units, so it never shows
				// outside a frame still opening.
				if (frameCounter > 6) {
					slot = (GlCanvas.logicalWidth - painter.measureText("沒有存檔資料...")) / 2;
					length = (GlCanvas.logicalHeight - GlCanvas.fontSize) / 2 + GlCanvas.fontSize - 25;
					painter.drawTextStroked("沒有存檔資料...", slot, length, GlCanvas.packColor(255, 255, 255), GlCanvas.packColor(0, 0, 0));
				}
			}
			return;
		}

		// While pendingState is 8, only the HUD is drawn.
		if (pendingState == 8) {
			hud.render(painter, imageBank);
			return;
		}
		SpriteImage bitmap = null;
		slot = GlCanvas.logicalWidth - 52 - 30 - 10;
		length = GlCanvas.logicalHeight - 40 - 10;
		float history_scale = bounce[1] * 0.2F + 1.0F;
		if (!autoPlay && !bonusLocked) {
			bitmap = imageBank.loadImage(133);
			painter.drawImageRotated(bitmap, slot - 30, length, history_scale, history_scale);
		} else {
			bitmap = imageBank.loadImage(136);
			painter.drawImageRotated(bitmap, slot - 30, length, history_scale, history_scale);
		}

		length = GlCanvas.logicalHeight - 40 - 10;
		float auto_scale = bounce[0] * 0.2F + 1.0F;
		if (autoPlay) {
			bitmap = imageBank.loadImage(135);
			painter.drawImageRotated(bitmap, 25, length, auto_scale, auto_scale);
		} else {
			bitmap = imageBank.loadImage(134);
			painter.drawImageRotated(bitmap, 25, length, auto_scale, auto_scale);
		}

		for (i = 0; i < 4; ++i) {
			if (actors[i].draw()) {
				spriteRenderer.setCurrent(actors[i].state);
				drawSprite(actors[i].state, actors[i].posX, actors[i].posY, 0);
			}
		}

		int offsetY;
		SpriteImage infoBitmap = imageBank.loadImage(14);
		if (!(bonusLocked)) {
			painter.drawImageAt(infoBitmap, 74, 0, 24, 24, GlCanvas.logicalWidth - 92, 2);
			painter.drawImageAt(infoBitmap, 144, 0, 24, 24, GlCanvas.logicalWidth - 28, 2);
			offsetY = 6;
			// Single-digit values are shifted 9 left to stay aligned with two-digit ones.
			if (CardHelper.countDigits(stageLevel + 1) == 1) {
				CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36 - 9, offsetY, 3, stageLevel + 1, 2, 0, painter, imageBank);
			} else {
				CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36, offsetY, 3, stageLevel + 1, 2, 0, painter, imageBank);
			}
		}

		int offsetY_1 = 4;
		offsetY = 6;
		// Without the stage row the round row moves up 36 to take its place.
		painter.drawImageAt(infoBitmap, 74, 0, 24, 24, GlCanvas.logicalWidth - 92, offsetY_1 + (bonusLocked ? 0 : 36));
		painter.drawImageAt(infoBitmap, 120, 0, 24, 24, GlCanvas.logicalWidth - 28, offsetY_1 + (bonusLocked ? 0 : 36));
		if (CardHelper.countDigits(roundNumber + 1) == 1) {
			CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36 - 9, offsetY + (!bonusLocked ? 36 : 0), 3, roundNumber + 1, 2, 0, painter, imageBank);
		} else {
			CardHelper.drawNumberAligned(GlCanvas.logicalWidth - 28 - 36, offsetY + (!bonusLocked ? 36 : 0), 3, roundNumber + 1, 2, 0, painter, imageBank);
		}
	}

	void buildSpriteList(int layoutIndex) {
		int[] columnX = {2, 137, 317};
		int cardIndex;
		if (layoutIndex == 0) {
			// Slots from 52 onward follow the four 13-slot row blocks used by placeSprites.
			cardIndex = 52;
			Config.selectCount = 0;
			for (int column = 0; column < 3; ++column) {
				for (int row = 0; row < cardCounts[column]; ++row) {
					// Entries of 99 mark empty layout cells. They are still placed but not counted
					// in selectCount.
					if (CardSprite.layouts[layoutIndex][column][row] != 99) {
						Config.selectCount += 1;
					}
					cardSprites[cardIndex].stateFlags = 32;
					cardSprites[cardIndex].faceIndex = cardIds[CardSprite.layouts[layoutIndex][column][row]];
					cardSprites[cardIndex].rotationIndex = tileFlags[CardSprite.layouts[layoutIndex][column][row]];
					cardSprites[cardIndex].posX = row * 16 + columnX[column] + 9;
					if (column == 1) {
						cardSprites[cardIndex].posY = 160 - 10;
					} else {
						cardSprites[cardIndex].posY = 160;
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
				soundPlayer.resume();
			}
			this.statusText.setVisibility(4);
			// Input is cleared on resume so touches made while paused do not act on return.
			inputState.clearAll();
		} else if (state == 0) {
			System.out.println("pause all");
			soundPlayer.pause();
		}
	}

	void setupHud() {
		this.dirty = false;
		int[] spriteIds = new int[8];
		spriteIds[0] = 10;
		spriteIds[1] = 8;
		spriteIds[3] = 10;
		spriteIds[7] = 16;
		inputState.setSpriteIds(spriteIds);
		int[] left = new int[10];
		int[] top = new int[10];
		int[] right = new int[10];
		int[] bottom = new int[10];
		this.dirty = false;

		left[0] = -GlCanvas.surfaceWidth;
		top[0] = GlCanvas.surfaceHeight;
		bottom[0] = 0;
		right[0] = 0;
		left[8] = -GlCanvas.surfaceWidth;
		top[8] = GlCanvas.surfaceHeight;
		bottom[8] = 0;
		right[8] = 0;

		left[1] = androidx.appcompat.widget.c_2.a(GlCanvas.offsetX, 0, 22, 50);
		top[1] = GlCanvas.offsetY + screenHeight - 42 - 20 + 25;
		right[1] = 70;
		bottom[1] = 25;
		left[2] = GlCanvas.offsetX + 355 + 50;
		top[2] = GlCanvas.offsetY + screenHeight - 42 - 20 + 25;
		right[2] = 70;
		bottom[2] = 25;

		painter.setRegionTable(left, top, right, bottom, false);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}

	void setTimer(int ticks) {
		this.timer = ticks;
	}

	void addSprite(FrameData sprite) {
		// The list holds at most 64 sprites. Further additions are dropped without notice.
		if (this.spriteCount >= 64) {
			return;
		}
		this.sprites[this.spriteCount] = sprite;
		++this.spriteCount;
	}

	void setupCards() {
		this.choice = 2;
		int[] left = new int[10];
		int[] top = new int[10];
		int[] right = new int[10];
		int[] bottom = new int[10];
		boolean flag = false;
		this.setupTitleLayout(left, top, right, bottom);
		painter.setRegionTable(left, top, right, bottom, flag);
		inputState.setZones(GlCanvas.regionLefts, GlCanvas.regionTops, GlCanvas.regionRights, GlCanvas.regionBottoms);
	}
}
