package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;
import engine.Canvas;
import engine.Config;
import engine.Input;
import engine.SoundBank;
import engine.Sprite;
import layout.Layout;

public class GameRenderer implements GLSurfaceView.Renderer {
	static int screenHeight;
	static boolean bonusLocked;
	static int counter;
	static SpriteAnimator audio;
	public static boolean configLoaded;
	static SoundBank soundBank;
	static Input inputState;
	static Canvas canvas;
	static SpriteCache imageBank;
	static ScriptDecoder actDataHolder;
	static GameResources dataStore;
	static SpriteItem[] actors;
	static int[] cardTable;
	static int[] cardIndexes;
	static int[] cardOrder;
	static int dealCount;
	static final int[] cardSlotIndex;
	static int stage;
	static int phase2;
	static int subPhase;
	static int g_SpriteState22;
	static byte[] animCodes;
	public static int menuBackId;
	static int elapsed;
	static int selectedIndex;

	int waitTimer;
	int[][] cardGrid;
	int[] buttonRight;
	int[] cardY;
	boolean showResult;
	private TextView statusText;
	private SoundManager audioManager;
	private Paint paint;
	public ProgressDialog progressDialog;
	int cardWidth;
	public int mode2;
	public boolean soundOn;
	public Handler handler;
	int cardHeight;
	private long startTime;
	long lastTime;
	byte mode3;
	int frameIndex;
	boolean paused2;
	int spriteCount;
	int dragStartX;
	int bgOffset;
	int chainIndex;
	int currentVolume;
	float scales[];
	int volumeStep;
	int cardOffset;
	int fxCount2;
	int centerX;
	int centerY;
	float fadeAlpha;
	int counter2;
	boolean dirty;
	int cardCount;
	FrameData[] sprites;
	int[][] cardGrid2;
	boolean autoPlay;
	Deck cardDeck;
	int timer;
	int[] bonusPoints;
	final int[] itemKeys;
	final int buttonColors[];
	final int itemFrames[];
	final int[] dirX;
	final int colLimits[];
	int choice;
	int dragVX;
	int phase22;
	int anchorX;
	boolean dragging;
	int frameCounter;
	int fxTimer;
	int fxCount;
	int pulse;
	int gridLevel;
	float scale;
	int unlockCount;
	int[] animOffsets2;
	byte animTick;
	int gameMode;
	int counter3;

	void playIntro() {
		final int ETA[] = { 8, 16, 20, 28, 32, 36, 42, 52, 64, 84, 88, 90,
				96, 100, 108, 110, 118, 126 };
		final int ETB[] = { 164, 0, 212, 226, 0, 248, 14, 0, 58, 0, 184, 254,
				64, 160, 0, 240, 60, 0 };
		final int WHIDTHS[] = { 100, 60, 100, 100, 40, 100, 160, 100, 160, 80,
				40, 100, 60, 100, 40, 100, 120, 160 };

		final int offsetArray22[] = { 0, -100, 100 };

		Sprite leaveSprite;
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

			by = (Canvas.height - barHeight) >> 1;
			// One extra tile covers the remainder when the width is not a multiple of the sprite
			// width.
			dy = (Canvas.width / leaveSprite.getWidth()) + 1;
			barOffset = 0;

			for (int i = 0; i < dy; i++) {
				canvas.drawRegion(leaveSprite, 0, barHeight2, leaveSprite.getWidth(),
						barHeight, barOffset, by);
				barOffset += leaveSprite.getWidth();
			}
		}

		if (animTick >= 12) {
			by = (Canvas.height - barHeight) >> 1;
			// From tick 12 the line pattern shifts between offsets 0, -100 and 100 every frame,
			// cycling with animTick % 3.
			dy = animTick % 3;

			for (int i = ETA.length - 1; i >= 0; i--) {
				canvas.drawLine((ETB[i] + offsetArray22[dy]),
						(ETA[i] + by), (ETB[i]
								+ offsetArray22[dy] + (WHIDTHS[i] << 1)),
						(ETA[i] + by), (Canvas.rgb(255, 255, 255)));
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

	void drawCardLayout() {

		Sprite iSprite;
		int tempX, tempY, tempX2, tempY2, elemX3, elemY3, loopIndex;
		int tempWidth, tempSpace;

		int x = 0, y = 0;

		if (gameMode == 1) {
			gameMode = 2;
		}

		// The on-screen pad is drawn in full base width with no offset; both values are saved and
		// restored after drawing so the game area layout is unchanged.
		if (dirty && audio.mode == 10) {
			tempX = Canvas.buttonX[0];
			tempY = Canvas.buttonY[0];

			tempSpace = Canvas.offsetX;
			tempWidth = Canvas.width;

			Canvas.offsetX = 0;
			Canvas.width = Canvas.baseWidth;

			iSprite = imageBank.loadImage(50);
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, tempX),
					tempY - iSprite.getHeight() / 2);

			if ((Input.keys & 0xf) != 0) {
				for (int j = 0; j < itemKeys.length; j++) {
					if ((Input.keys & 0xf) == itemKeys[j]) {
						iSprite = imageBank.loadImage(itemFrames[j]);
						canvas.drawImageColor(iSprite, 0,
								iSprite.getWidth(),
								iSprite.getHeight(),
								Layout.alignX(iSprite, 2, tempX),
								tempY - iSprite.getHeight() / 2,
								buttonColors[j]);

						// The knob sprite is pushed twice the direction offset of the pressed key.
						x = dirX[j] * 2;
						y = colLimits[j] * 2;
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
			tempX = Canvas.buttonX[1];
			tempY = Canvas.buttonY[1];

			tempX2 = Canvas.buttonX[2];
			tempY2 = Canvas.buttonY[2];

			elemX3 = Canvas.buttonX[3];
			elemY3 = Canvas.buttonY[3];

			loopIndex = Canvas.buttonX[4];
			y = Canvas.buttonY[4];

			if (choice == 2) {
				iSprite = imageBank.loadImage(55);
			} else {
				iSprite = imageBank.loadImage(56);
			}
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, tempX),
					tempY - iSprite.getHeight() / 2);

			if ((Input.keys & 0x10) != 0) {

				iSprite = imageBank.loadImage(54);
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, tempX),
						tempY - iSprite.getHeight() / 2);
			}

			if (choice != 2) {
				iSprite = imageBank.loadImage(57);
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, tempX2),
						tempY2 - iSprite.getHeight() / 2);

				if ((Input.keys & 0x20) != 0) {
					iSprite = imageBank.loadImage(54);
					canvas.drawImage(
							iSprite,
							Layout.alignX(iSprite, 2, tempX2),
							tempY2 - iSprite.getHeight() / 2);
				}
			}

			if (choice != 2) {
				if (choice == 0) {
					iSprite = imageBank.loadImage(59);
				} else {
					iSprite = imageBank.loadImage(58);
				}
				canvas.drawImage(iSprite,
						Layout.alignX(iSprite, 2, elemX3),
						elemY3 - iSprite.getHeight() / 2);

				if ((Input.keys & 0x40) != 0) {
					iSprite = imageBank.loadImage(54);
					canvas.drawImage(iSprite, Layout
							.alignX(iSprite, 2, elemX3), elemY3
							- iSprite.getHeight() / 2);
				}
			}

			if (choice == 2) {
				iSprite = imageBank.loadImage(61);
			} else {
				iSprite = imageBank.loadImage(60);
			}
			canvas.drawImage(iSprite,
					Layout.alignX(iSprite, 2, loopIndex),
					y - iSprite.getHeight() / 2);

			// END DRAW -----------------------------------
			Canvas.offsetX = tempSpace;
			Canvas.width = tempWidth;
		}
		// Batch drawing state is ended here so later non-batched drawing starts from cleared
		// client arrays and blending.
		if (canvas.gl != null) {
			canvas.gl.glDisableClientState(32884);
			canvas.gl.glDisableClientState(32888);
			canvas.gl.glDisable(3042);
			Canvas.batchActive = false;
		}

	}

	void updateGameState() {

		int i, j;

		// fxTimer drives the intro dialog: 0 sets up, 5 slides the actor in, 6 waits for the press
		// and its pulse, 21 waits for audio, 30 starts the card stage.
		switch (fxTimer) {
		case 0:
			fxTimer = 5;

			actors[0].flags = 0;
			// The actor starts 50 pixels beyond the right edge and case 5 moves it left 6 pixels
			// per frame until it sits 80 pixels from the edge.
			actors[0].posX = Canvas.width + 50;
			actors[0].posY = Canvas.height;
			actors[0].value = nextRandom(13) + 1;
			actors[0].setPosition(0, -1);

			String hTemp = dataStore.getMessage(1);

			int x, y;

			// The 480-pixel text area equals 40 columns of 12 pixels, centred horizontally.
			x = (Canvas.width - 480) >> 1;
			y = 5;
			int iScrLineChar = 40;
			int iScrLineNum = 30;

			// クリア
			dataStore.label = null;
			dataStore.text = null;

			// タイトル
			dataStore.text = hTemp;

			// 基本設定
			dataStore.flags = 2051;
			dataStore.fontStyle = 1;
			dataStore.lineHeight = Canvas.fontHeight + 1;
			dataStore.boxCols = iScrLineChar;
			dataStore.boxRows = iScrLineNum;

			dataStore.boxWidth = (short) (iScrLineChar * 12);
			dataStore.boxHeight = (short) (iScrLineNum * 12);
			dataStore.targetCols = iScrLineChar;

			dataStore.startTime = 0L;
			dataStore.lastTime = 0L;

			dataStore.posX = x;
			dataStore.posY = y;

			// Colours and margins fall back to defaults only when both values are zero, so a
			// previously set pair is kept.
			if ((dataStore.textColor == 0) && (dataStore.shadowColor == 0)) {
				dataStore.textColor = GameResources.colorTable[0];
				dataStore.shadowColor = GameResources.shadowTable[0];
			}

			if ((dataStore.marginX == 0) && (dataStore.marginY == 0)) {
				dataStore.marginX = 10;
				dataStore.marginY = 10;
			}

			dataStore.startIndex = 0;
			dataStore.readIndex = 0;
			dataStore.labelColor = dataStore.textColor;
			dataStore.labelShadow = dataStore.shadowColor;

			dataStore.fontStyle = 6;
			if (GameResources.colorTable.length >= 0) {
				dataStore.textColor = GameResources.colorTable[0];
				dataStore.shadowColor = GameResources.shadowTable[0];
			}

			fxCount = 0;
			pulse = 0;

			actors[0].anim.tone = 0;

			break;
		case 5:
			i = actors[0].posX - 6;
			if (i <= Canvas.width - 80) {
				i = Canvas.width - 80;
				fxTimer = 6;
			}
			actors[0].posX = i;
			break;
		case 6:
			if ((dataStore.flags & 0x14000000) == 0) {
				actors[0].setPosition(5, -1);
			} else {
				actors[0].setPosition(0, -1);
			}

			if (inputState.isPressed(10)) {
				soundBank.play(16);
				fxCount = 1;
			}

			if (fxCount > 0) {
				pulse++;
				if (pulse > 3) {
					fxCount = 0;
					pulse = 0;
					fxTimer = 21;
					audio.start(4);
					g_SpriteState22++;
				}
			}
			break;
		case 20:
			if (isFlagSet()) {
				fxTimer = 21;
				audio.start(4);
				g_SpriteState22++;
			}
			break;
		case 21:
			if (audio.isDone()) {
				fxTimer = 30;
			}
			break;
		case 30:
			drawPanel(240, 160, 220, 140);
			phase2 = 1;
			subPhase = 2;
			g_SpriteState22 = 2;

			selectedIndex = 0;

			CardDealer.setup(imageBank, cardDeck);

			bonusLocked = false;

			elapsed = 0;
			timer = 0;

			// After dealing, the first three cards move into cardIndexes and their cardOrder slots
			// are marked 99 so they are not dealt again; dealCount is advanced by the same three.
			CardDealer.deal(cardOrder, 14);

			for (j = 0; j < 3; j++) {
				cardIndexes[j] = cardOrder[j];
				cardOrder[j] = 99;
			}

			dealCount += 3;

			break;

		}

	}

	void updateTitle() {

		int i;

		switch (phase2) {
		case 0:
			// The title scrolls up 3 pixels per frame until counter passes minus five screen
			// heights, then waits for input.
			if (counter < 0 - (screenHeight * 5)) {
				phase2 = 1;
				waitTimer = 5;

			} else {
				counter -= 3;
			}
			break;
		case 1:
			if (inputState.isPressed(10)) {
				phase2 = 2;
			}
			break;
		case 2:
			// The config record is written only on the first pass; configLoaded is set before the
			// check, so animCodes[3] always becomes 1 here.
			if (!configLoaded) {
				configLoaded = true;

				i = animCodes.length;

				Input.openRecord("cfg");

				if (configLoaded) {
					animCodes[3] = 1;
				} else {
					animCodes[3] = 0;
				}

				// Save configuration
				saveConfig();

				Input.writeRecord(animCodes, animCodes.length);
			}

			startStage(menuBackId, true);
			stage = 5;

			break;

		}

	}

	void drawDialog() {
		Sprite f;


		// Draw background
		f = imageBank.loadImage(138);
		int bgY = (Canvas.height - f.getHeight()) >> 1;
		canvas.drawImage(f, 0, bgY);

		// Draw character (face)
		if (actors[0].isActive()) {
			actDataHolder.step(actors[0].anim);
			drawSprite(actors[0].anim, actors[0].posX, actors[0].posY, 0);
		}

		// The message window appears once the character has arrived
		if (fxTimer < 6) {
			return;
		}

		if ((dataStore.flags & 0x1000000) == 0) {
			String hText = dataStore.text;

			int code;
			int i2, i3, ax1, ay1, ax2, ay2, iV, markX, charW;
			char ch;

			int g = dataStore.textColor,
				h = dataStore.shadowColor,
				s = dataStore.startIndex,
				x = dataStore.posX,
				y = dataStore.posY;

			if ((dataStore.flags & 2) != 0)
				x = (Canvas.width - (x + dataStore.boxWidth)) >> 1;

			if ((dataStore.flags & 4) != 0)
				y = (Canvas.height - (y + dataStore.boxHeight)) >> 1;

			Sprite iSpr;
			if ((dataStore.flags & 8) != 0) {
				iSpr = GameResources.sprites.loadImage(0);
				i2 = iSpr.getWidth() + 8;
			} else {
				iSpr = null;
				i2 = 2;
			}

			if ((dataStore.flags & 0x100) != 0) {
				iSpr = GameResources.sprites.loadImage(0);
			}

			ax1 = x + dataStore.marginX + i2;
			ay1 = y + dataStore.marginY;
			ax2 = dataStore.boxWidth + x - (dataStore.marginX << 1);
			ay2 = dataStore.boxHeight + y - dataStore.marginY;

			dataStore.currentTime = Config.time;

			if ((dataStore.flags & 0x20000) != 0) {
				dataStore.boxCols = dataStore.targetCols;
			}

			if ((dataStore.flags & 0x20) != 0) {

				dataStore.boxCols = dataStore.boxCols + 2;
				if (dataStore.boxCols >= dataStore.targetCols) {
					dataStore.boxCols = dataStore.targetCols;
					code = 1;
				} else {
					code = 0;
				}
				// With flag 0x20 the box grows 2 columns per frame and stays centred; text starts
				// only after boxCols reaches targetCols.
				x = (Canvas.width - dataStore.boxCols * 12) >> 1;
			} else if ((dataStore.flags & 0x50) != 0) {

				dataStore.boxCols = dataStore.boxCols + 2;
				if (dataStore.boxCols >= dataStore.targetCols) {
					dataStore.boxCols = dataStore.targetCols;
					code = 1;
				} else {
					code = 0;
				}
			} else {
				code = 0;
			}

			if ((dataStore.flags & 0x800) != 0) {
				iV = 8;
			} else {
				iV = 0;
			}

			if ((dataStore.flags & 0x8000000) == 0 && (dataStore.flags & 0x80) == 0) {
				if ((dataStore.flags & 0x40) == 0) {
					GameResources.drawBox(x, y, dataStore.boxCols, dataStore.boxRows, iV | code);
				} else {

					int left = Canvas.width - dataStore.boxCols * 12;
					// The box is placed from the right edge; left exceeds Canvas.width only if
					// boxCols is negative, and is capped.
					if (left > Canvas.width) {
						left = Canvas.width;
					}

					if ((dataStore.flags & 0x100) != 0) {
						GameResources.drawBox(left - x, y, dataStore.boxCols, dataStore.boxRows, iV);
					} else {
						GameResources.drawBox(left - x, y, dataStore.boxCols, dataStore.boxRows, iV | code);
					}
				}
			} else {
				GameResources.drawBox(x, y, dataStore.boxCols, dataStore.boxRows, iV);
			}

			if (dataStore.boxCols >= dataStore.targetCols) {
				if ((dataStore.flags & 8) != 0) {
					markX = x + 12;
					GameResources.canvas.drawImage(iSpr, markX,
							(dataStore.boxRows * 12 - iSpr.getHeight() >> 1) + y);
				} else {
					markX = 0;
				}

				if ((dataStore.flags & 0x100) != 0) {
					markX = dataStore.boxCols * 12 + x - iSpr.getWidth() - 12;
					GameResources.canvas.drawImage(iSpr, markX,
							(dataStore.boxRows * 12 - iSpr.getHeight() >> 1) + y);

					if ((dataStore.flags & 0x8000080) == 0) {
						Sprite mark = GameResources.sprites.loadImage(46);
						GameResources.canvas.drawImage(mark, markX - 20,
								dataStore.boxRows * 12 + y - 12 + ((Config.frameCount & 3) >> 1));
					}
				}

				char[] chs = hText.toCharArray();
				int len = hText.length();

				// Type out the text; '%' starts a control sequence
				Loop:
				while (true) {

					// The delay counter only runs down once s has passed readIndex, so text
					// already shown is redrawn in full each frame and only new characters are held
					// back by charDelay frames.
					if (s > dataStore.readIndex) {
						if ((dataStore.flags & 0x20000) != 0) {
							dataStore.delayCounter = 0;
						}

						dataStore.delayCounter--;
						if (dataStore.delayCounter > 0)
							break;
						dataStore.delayCounter = dataStore.charDelay;
						dataStore.readIndex = s;
					}

					// Flag 0x4000000 marks a full or paused page; once 0x8000000 is also set the
					// window restarts from readIndex as a fresh page and both bits are cleared.
					if ((dataStore.flags & 0x4000000) != 0) {
						dataStore.flags &= ~0x20000;
						if ((dataStore.flags & 0x8000000) != 0) {
							s = dataStore.readIndex;
							dataStore.startIndex = s;

							ax1 = dataStore.marginX + x + i2;
							ay1 = dataStore.marginY + y;

							dataStore.lastTime = dataStore.currentTime;
							dataStore.flags &= 0xf3ffffff;
						}
					}

					// Flag 0x2000000 means the end of the text was reached; the else branch then
					// sets 0x10000000 and 0x20000 so later frames show the whole text at once.
					if ((dataStore.flags & 0x2000000) == 0) {
						if ((dataStore.flags & 0x10000000) != 0) {
							dataStore.flags |= 0x20000;
							// Text is closed only when the end was reached and 0x8000000 is set
							// without 0x200: flag 0x1000000 then hides the window for all later
							// frames, because drawDialog skips text drawing while that bit is set.
							if ((dataStore.flags & 0x8000000) != 0
									&& (dataStore.flags & 0x200) == 0) {
								dataStore.flags |= 0x1000000;
								dataStore.text = null;
								dataStore.label = null;
								dataStore.lastTime = dataStore.currentTime;
								dataStore.flags &= 0xe5fdffff;
								System.gc();
								break Loop;
							}
						}

						if (s < len) {
							ch = chs[s];
						} else {
							ch = '\0';
						}

						switch (ch) {
						case '\0':
							dataStore.flags |= 0x2000000;
							break;
						case '\b':
						case '\t':
						case '\ufeff':
							s += 1;
							break;
						case '%':
							dataStore.delayCounter = 0;
							if (s + 1 >= len)
								break Loop;

							// A '%' must have a following code character; a lone '%' at the end
							// stops the loop for this frame without moving s.
							switch (chs[s + 1]) {
							case 'S':
								s += 2;
								break;
							case 'N':
							case 'Q':
								ax1 = dataStore.marginX + x + i2;
								ay1 += dataStore.lineHeight;
								s += 2;
								// A line break that would reach the last line of the box ends the
								// page: readIndex keeps the resume point and 0x4000000 waits for
								// the next page.
								if (ay1 >= ay2 - dataStore.lineHeight) {
									dataStore.readIndex = s;
									dataStore.flags |= 0x4000000;
									break Loop;
								}
								break;
							case 't':
								// This scan, like the one for '%T', assumes a '.' follows; without
								// one, chs[s] runs past the array.
								while (chs[s] != '.') {
									s += 1;
								}
								s += 1;
								break;
							case 'C':
								if (s + 2 >= len)
									break Loop;
								// The digit after '%C' picks a colour table entry, so '%C3' uses
								// colorTable[3] and shadowTable[3].
								int iFrm = chs[s + 2] - 48;
								g = GameResources.colorTable[iFrm];
								h = GameResources.shadowTable[iFrm];
								dataStore.textColor = g;
								dataStore.shadowColor = h;
								s += 3;
								break;
							case 'T':
								// The '%T' code is rewritten to '%t' in the local array, so a
								// later pass over the same chars within this frame skips the label
								// as a '%t' sequence.
								chs[s + 1] = 't';
								s += 2;

								if (chs[s] == '\ufeff') {
									s += 1;
								}
								int iCol = chs[s] - 48;
								dataStore.labelColor = GameResources.colorTable[iCol];
								dataStore.labelShadow = GameResources.shadowTable[iCol];
								s += 1;

								GameResources.buffer.delete(0, 32);
								while (chs[s] != '.') {
									GameResources.buffer.append(chs[s]);
									s += 1;
								}
								dataStore.label = GameResources.buffer.toString();
								// Label width in 12-pixel cells rounds up, e.g. a 100-pixel string
								// plus 24 padding is 124, giving 10 cells plus 1 for the
								// remainder, so 11.
								int ht = GameResources.canvas.stringWidth(dataStore.label) + 24;
								dataStore.labelCols = ht / 12;
								if ((ht % 12) != 0) {
									dataStore.labelCols = dataStore.labelCols + 1;
								}
								s += 1;
								break;
							case 'P':
								// '%P' pauses and resumes after the two code characters; readIndex
								// is set only once so a later frame does not move it.
								if ((dataStore.flags & 0x4000000) == 0) {
									dataStore.readIndex = s + 2;
									dataStore.flags |= 0x4000000;
								}
								break Loop;
							default:
								break;
							}
							break;
						default:
							GameResources.canvas.drawChar(ch, ax1, ay1, g, h, dataStore.fontStyle);
							s += 1;
							charW = GameResources.canvas.charWidth(ch);
							if ((dataStore.flags & 0x100) != 0) {
								i3 = markX - 20;
							} else {
								i3 = ax2 - charW;
							}

							// With flag 0x100 the wrap edge is 20 pixels left of the right-hand
							// mark instead of the box edge.
							if (ax1 >= i3) {
								ax1 = dataStore.marginX + x + i2;
								ay1 += dataStore.lineHeight;
								if (ay1 >= ay2 - dataStore.lineHeight) {
									dataStore.readIndex = s;
									dataStore.flags |= 0x4000000;
									break Loop;
								}
							} else {
								ax1 += charW;
							}
						}
					} else {
						if ((dataStore.flags & 0x200) == 0) {
							dataStore.readIndex = dataStore.startIndex;
						}

						dataStore.flags &= ~0x2000000;
						dataStore.flags |= 0x10020000;
						break Loop;
					}
				}

				if (dataStore.label != null) {
					if ((dataStore.flags & 0x108) == 0) {
						y -= 21;
					} else {
						x = markX + (iSpr.getWidth() - dataStore.labelCols * 12 >> 1);
						y = dataStore.boxRows * 12 + y - 24;
					}

					GameResources.drawBox(x, y, dataStore.labelCols, 2, iV);

					GameResources.canvas.drawString(dataStore.label, x + 10, y + 4,
							dataStore.labelColor, dataStore.labelShadow);
				}

			}
		}

		int i4 = pulse;

		// pulse runs 0 to 3 after a press; e.g. at 3 the icon is drawn at 1.6 scale and alpha 255
		// - 240 = 15, fading it out.
		float scale = 1.0f + pulse * 0.2f;
		canvas.setAlpha(255 - (i4 * 80));
		f = imageBank.loadImage(137);
		canvas.drawImageScaled(f, 20, 275, scale, scale);
		canvas.setAlpha(255);

	}

}
