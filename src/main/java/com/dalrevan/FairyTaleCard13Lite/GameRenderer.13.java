package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.Animator;
import app.util.FrameCounter;
import app.util.GameEngine;
import app.util.GlCanvas;
import app.util.SoundPlayer;
import util.BitmapCache;

public class GameRenderer implements GLSurfaceView.Renderer {
	static int				screenWidth;
	static int				screenHeight;
	static int[]			cardSuits;
	static int[]			cardRanks;
	static boolean			specialMode;
	static int				selectionCount;
	static GS				gs;
	public static boolean	extraSlots;
	public static boolean	frame;
	public static boolean	gameRunning;
	static SoundPlayer		soundBank;
	static GameEngine		inputState;
	static GlCanvas			canvas;
	static FrameCounter		frameCount;
	static Animator			animator;
	static CardSprite[]		cardSprites;
	static int[]			playerScores;
	static int[]			selectedSlots;
	static final int[]		patternRows;
	static final int[]		patternStrides;
	public static int		nextState;
	static int				gameType;
	static int				gameSubType;
	static int				gamePhase;
	public static int		menuBackId;
	public static int		frameDelay;
	static int				selectedIndex;
	static int				soundCooldown;
	static int				confirmCooldown;
	int						timer;
	int						comboCount;
	boolean					bnosOut;
	private TextView		textView;
	private Loader			loader;
	private Paint			paint;
	public ProgressDialog	progressDialog;
	public int				mode;							// rendering mode 1:load 2:game running
	public boolean			paused2;
	int						progress;
	private long			startTime;
	long					elapsed;
	boolean					resumeRequested;
	byte					volumeLevel;
	int						active;
	boolean					savedBgmEnabled;
	int						cardOffset;
	int						savedVolume;
	int						volumeStep;
	int						volumeStepMax;
	int						status;
	float[]					scales;
	int						touchHold;
	int						dragStartX;
	int						bgOffset;
	int						actionIndex;
	boolean					dirty;
	int						actorCount;
	Actor[]					actors;
	int[][]					hands;
	int[]					handSizes;
	int[][]					cardGrid;
	boolean					bgmEnabled;
	boolean					gameOver3;
	int[]					bounce;
	int						bounce2;
	final int[]				rowOffsets;
	final int[]				colOffsets;
	int						menuIndex;
	boolean					firstFrame;
	int						gameState2;
	int						confirmChoice;
	int						fadeDuration;
	boolean					gameOver;
	int						logicIndex;
	boolean					showResult;
	int						level;
	int						rowCursor;
	int						colCursor;
	int[]					slotCards;
	int						roundCount;
	final int[]				slotValues;
	byte					step;
	boolean					waiting;
	int						chainIndex;
	float					alpha;
	int						delayCount;
	int						gameMode;
	int						centerY;
	int						lineY;
	FairyTaleCard13Lite		activity;

	class HandInfo {
		int		count;
		int		score;
		int[]	ranks	= new int[3];
		int[]	suits	= new int[3];
		int[][]	cards	= (int[][]) Array.newInstance(int.class, 3, 5);
		int[]	values	= new int[3];
		int[]	counts	= new int[13];
	}

	/** Lays out the 13 cards of the given hand as sprites flying in from the top, row by row */
	void dealCards(int player) {
		CardSprite.phase = 4;
		// Row index for each of the 13 cards: 1 in the top row, 3 in each of the next two rows,
		// and 5 in the bottom row.
		int[] rows = {0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3};
		// Rows start later from the top down: the top row waits 30 and the bottom row starts at
		// once, so the deal arrives bottom row first.
		byte[] rowDelays = {30, 20, 10, 0};
		int[] columnX = {73, 40, 70, 100, 24, 54, 84, 114, 10, 40, 70, 100, 130};
		short[] rowY = {100, 178, 252, 336};
		for (int card = 0; card < 13; card++) {
			addActor(1, 28, 8, columnX[card] + 60, -83, (byte) 10);
			Actor[] actors = this.actors;
			int count = actorCount;
			// Sets up the actor just appended by addActor, which is the last entry at actorCount -
			// 1.
			actors[count - 1].size = 32;
			actors[count - 1].targetY = (short) (rowY[rows[card]] + 16);
			actors[count - 1].type = 4;
			actors[count - 1].cardIndex = (short) card;
			actors[count - 1].delay = rowDelays[rows[card]];
			CardSprite[] sprites = cardSprites;
			sprites[card].x = androidx.appcompat.widget.c_2.a(columnX[card], 14, 6, 60);
			sprites[card].y = -80;
			CardSprite sprite = sprites[card];
			int[] ranks = GameRenderer.cardRanks;
			int[][] hands = this.hands;
			sprite.rank = ranks[hands[player][card]];
			sprites[card].suit = cardSuits[hands[player][card]];
			sprites[card].state = 1;
			// Draw order starts at 91 for the first card, so later cards are drawn above earlier
			// ones.
			sprites[card].order = card + 104 - 13;
			// Marks the hand slot as emptied after its card has moved to a sprite; handSizes is
			// zeroed below to match.
			hands[player][card] = 99;
		}
		arrangeHand(player, 0, false);
		handSizes[player] = 0;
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
				int[] ranks = GameRenderer.cardRanks;
				int[] row = patterns[GameRenderer.patternRows[rule]];
				int[] strides = GameRenderer.patternStrides;
				int base = strides[rule] * idx;
				keys[idx] = ranks[hand[row[strides[rule] - 1 + base]]];
			} else if (rule == 1) {
				int[] ranks = GameRenderer.cardRanks;
				int[] rows = GameRenderer.patternRows;
				int[] row = patterns[rows[rule]];
				int[] strides = GameRenderer.patternStrides;
				first = ranks[hand[row[strides[rule] * idx]]];
				int second = ranks[hand[patterns[rows[rule]][strides[rule] * idx + 2]]];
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
				keys[idx] = GameRenderer.cardRanks[hand[patterns[GameRenderer.patternRows[rule]][GameRenderer.patternStrides[rule] * idx]]];
			}
			order[idx] = idx;
		}
		// Sorts keys ascending and carries order along with it, so order[count - 1] is the
		// candidate with the highest key.
		ArrayUtil.sort(keys, order, 0, idx - 1);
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
					int[] ranks = GameRenderer.cardRanks;
					keys[k] = ranks[hand[patterns[GameRenderer.patternRows[rule]][GameRenderer.patternStrides[rule] * candidates[k] + 3]]];
					sum += ranks[keys[k]];
				}
				ArrayUtil.sort(keys, candidates, 0, lastCandidate);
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
				int[] ranks = GameRenderer.cardRanks;
				int[] rows = GameRenderer.patternRows;
				int[] row = patterns[rows[rule]];
				int[] strides = GameRenderer.patternStrides;
				first = ranks[hand[row[strides[rule] * candidates[k]]]];
				int second = ranks[hand[patterns[rows[rule]][strides[rule] * candidates[k] + 2]]];
				if (first == top) {
					keys[k] = second;
				} else {
					keys[k] = first;
				}
			}
			ArrayUtil.sort(keys, candidates, 0, lastCandidate);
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

	boolean updateMenu() {
		int active = this.active;
		// active is a step counter. 0 lays out the buttons, 10 handles input, 80 and 85 wait on
		// readConfig, 90 and 95 grow a scale, and 100 finishes the menu.
		if (active != 0) {
			int x = 80;
			if (active != 10) {
				if (active != 80) {
					if (active != 85) {
						if (active != 90) {
							if (active != 95) {
								if (active == 100) {
									gameMode = 0;
									return true;
								}
							} else {
								float[] scales = this.scales;
								// The scale grows 0.2 per frame and moves on to step 100 once it
								// passes 1.5.
								scales[1] += 0.2F;
								if (scales[1] > 1.5F) {
									this.active = 100;
								}
							}
						} else {
							float[] scales = this.scales;
							scales[0] += 0.2F;
							if (scales[0] > 1.5F) {
								this.active = 100;
							}
						}
					} else if (!readConfig()) {
						this.active = 90;
					}
				} else if (!readConfig()) {
					this.active = 95;
					// On restore, the saved BGM flag, card offset and volume are applied again.
					if (!(bgmEnabled = savedBgmEnabled)) {
						soundBank.stopBgm();
						soundBank.setBgmOn(false);
					} else {
						soundBank.setBgmOn(true);
						if (firstFrame) {
							soundBank.playBgm(9, true, false);
						} else {
							soundBank.playBgm(10, true, false);
						}
					}
					BitmapCache.offset = cardOffset;
					byte level = this.volumeLevel = (byte) savedVolume;
					FairyTaleCard13Lite.audioManager.setStreamVolume(3, level, 0);
				}
			} else if (inputState.isPressed(11)) {
				saveConfig();
				this.active = 85;
				soundBank.playSe(16);
				timer = 3;
			} else if (inputState.isPressed(12)) {
				System.out.println("restore all");
				this.active = 80;
				soundBank.playSe(16);
				timer = 3;
			} else {
				if (inputState.isPressed(9) || inputState.isPressed(10)) {
					if (inputState.isPressed(9)) {
						bgmEnabled = true;
					}
					if (inputState.isPressed(10)) {
						bgmEnabled = false;
					}
					soundBank.playSe(16);
					if (!bgmEnabled) {
						soundBank.stopBgm();
						soundBank.setBgmOn(false);
					} else {
						soundBank.setBgmOn(true);
						if (firstFrame) {
							soundBank.playBgm(9, true, false);
						} else {
							soundBank.playBgm(10, true, false);
						}
					}
				}
				// volume slider: touch x clamped to 80..375
				if (dragStartX > 0 && bgOffset == 0 && inputState.isTouching(0, 170, 480, 220)) {
					int touchX = GameEngine.touchX;
					// Touch x is clamped to 80..375; for example, x = 200 gives volumeStep 109,
					// which is then divided by volumeStepMax.
					if (touchX >= 80) {
						x = touchX;
					}
					if (x > 375) {
						x = 375;
					}
					x -= 52;
					byte level = this.volumeLevel = (byte) ((volumeStep = x - 39) / volumeStepMax);
					FairyTaleCard13Lite.audioManager.setStreamVolume(3, level, 0);
				}
			}
		} else {
			this.active = 10;
			dirty = false;
			inputState.setButtonIds(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15});
			int[] left = new int[10];
			int[] top = new int[10];
			int[] width = new int[10];
			int[] height = new int[10];
			dirty = false;
			GlCanvas glCanvas = canvas;
			// Only entries 0 and 3 to 6 are filled; the rest stay zero-sized.
			left[0] = -GlCanvas.originX;
			top[0] = GlCanvas.originY;
			height[0] = 0;
			width[0] = 0;
			int offsetX = GlCanvas.offsetX;
			int buttonX = left[3] = offsetX + 180;
			int offsetY = GlCanvas.offsetY;
			int buttonY = top[3] = offsetY + 54 + 78;
			width[3] = 40;
			height[3] = 40;
			left[4] = buttonX + 160;
			top[4] = buttonY;
			width[4] = 40;
			height[4] = 40;
			left[5] = offsetX + 64 + 37;
			int lowerY = top[5] = offsetY + 247 + 14;
			width[5] = 37;
			height[5] = 20;
			left[6] = offsetX + 347 + 37;
			top[6] = lowerY;
			width[6] = 37;
			height[6] = 20;
			glCanvas.setButtons(left, top, width, height, false);
			inputState.setTouchArea(GlCanvas.touchLeft, GlCanvas.touchTop, GlCanvas.touchRight, GlCanvas.touchBottom);
		}
		return false;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While frame is set nothing is ticked, updated or paced, so the GL thread returns at
		// once.
		if (!frame) {
			frameCount.tick();
			// Input, logic and drawing run only in mode 2 while the canvas is not busy; in load
			// mode only the frame counter and pacing run.
			if (!GlCanvas.busy && mode == 2) {
				GameEngine gameEngine = inputState;
				long now = FrameCounter.lastTime;
				int[] keys = GameEngine.keyCodes;
				// Key slots 7 to 23 are fed in a fixed order. Note that keys[10] maps to slot 18
				// and keys[11] to slot 17, so reordering these lines would swap those two buttons.
				gameEngine.checkInputState(now, 7, gameEngine.readKey(keys[0]));
				gameEngine.checkInputState(now, 8, gameEngine.readKey(keys[1]));
				gameEngine.checkInputState(now, 9, gameEngine.readKey(keys[2]));
				gameEngine.checkInputState(now, 10, gameEngine.readKey(keys[3]));
				gameEngine.checkInputState(now, 11, gameEngine.readKey(keys[4]));
				gameEngine.checkInputState(now, 12, gameEngine.readKey(keys[5]));
				gameEngine.checkInputState(now, 13, gameEngine.readKey(keys[6]));
				gameEngine.checkInputState(now, 14, gameEngine.readKey(keys[7]));
				gameEngine.checkInputState(now, 15, gameEngine.readKey(keys[8]));
				gameEngine.checkInputState(now, 16, gameEngine.readKey(keys[9]));
				gameEngine.checkInputState(now, 18, gameEngine.readKey(keys[10]));
				gameEngine.checkInputState(now, 17, gameEngine.readKey(keys[11]));
				gameEngine.checkInputState(now, 19, gameEngine.readKey(keys[12]));
				gameEngine.checkInputState(now, 20, gameEngine.readKey(keys[13]));
				gameEngine.checkInputState(now, 21, gameEngine.readKey(keys[14]));
				gameEngine.checkInputState(now, 22, gameEngine.readKey(keys[15]));
				gameEngine.checkInputState(now, 23, gameEngine.readKey(keys[16]));
				GS state = gs;
				int flags = state.flags;
				// This whole block is skipped while flag 0x1000000 is set; with 0x400 set, held
				// buttons are ignored but the tick limit still applies.
				if ((0x1000000 & flags) == 0) {
					int finished;
					int touched;
					if ((flags & 0x400) == 0) {
						touched = !GS.activity.isHeld(19) && !GS.activity.isHeld(9) ? 0 : 1;
						if (GS.activity.isHeld(20) || GS.activity.isHeld(15)) {
							touched = 1;
						}
						if (GS.activity.isHeld(21) || GS.activity.isHeld(11)) {
							touched = 1;
						}
						if (GS.activity.isHeld(22) || GS.activity.isHeld(13)) {
							touched = 1;
						}
						if (GS.activity.wasTapped(12) || GS.activity.wasTapped(23) || GS.activity.wasTapped(23) || isFlagSet()) {
							finished = 1;
							touched = 1;
						} else {
							finished = 0;
						}
					} else {
						touched = 0;
						finished = 0;
					}
					long limit = state.limit;
					// A positive limit counts one tick per frame; when ticks reaches limit, the
					// frame is treated as both touched and finished. A limit of zero or less
					// disables the count.
					if (limit > 0L) {
						long ticks = state.ticks;
						if (ticks >= limit) {
							finished = 1;
							touched = 1;
						} else {
							state.ticks = ticks + 1L;
						}
					}
					if (touched == 1) {
						state.flags |= 0x20000;
					}
					int flags2 = state.flags;
					// 0x8000000 is set only when a finish happens while 0x4000000 or 0x10000000 is
					// already set.
					if ((0x4000000 & flags2) != 0 && finished == 1) {
						state.flags = flags2 | 0x8000000;
					}
					int flags3 = state.flags;
					if ((0x10000000 & flags3) != 0 && finished == 1) {
						state.flags = flags3 | 0x8000000;
					}
				}
				handleInput: {
					if (gameOver3) {
						int gameState = gameState2;
						if (gameState == 50) {
							if (soundCooldown == 0 && confirmCooldown == 0) {
								GameEngine engine = inputState;
								int slot = 29;
								// Scans touch slots from 29 down to 0 and stops at the first one
								// in touch state 5. This loop always exits after a single pass.
								while (true) {
									int found;
									if (slot >= 0) {
										if (!engine.hasTouchState(slot, 5)) {
											slot--;
											continue;
										}
										found = 1;
									} else {
										found = 0;
									}
									if (found != 0) {
										int combo = comboCount;
										// A positive comboCount leaves the result screen and
										// returns to state 20, with both cooldowns set to 10
										// frames to stop the same touch from acting again.
										if (combo > 0) {
											confirmCooldown = 10;
											soundCooldown = 10;
											showResult = false;
											if (firstFrame) {
												showMainMenu();
											}
											gameState2 = 20;
											break;
										}
										showResult = true;
										comboCount = combo + 0;
									}
									break;
								}
							}
						} else if (gameState != 95) {
							if (gameState == 90) {
								if (inputState.isPressed(7) || inputState.isPressed(8) || inputState.isPressed(16)) {
									confirmChoice = 1;
									if (inputState.isPressed(7)) {
										confirmChoice = 0;
									}
									if (confirmChoice == 1) {
										gameState2 = 20;
										setupHud();
										dirty = true;
									} else {
										startStage(frameDelay, false);
										GameRenderer.nextState = 5;
										releaseAudio();
									}
								}
							} else if (gameState == 65) {
								if (inputState.isPressed(7) || inputState.isPressed(8) || inputState.isPressed(16)) {
									confirmChoice = 1;
									if (inputState.isPressed(7)) {
										confirmChoice = 0;
									}
									if (confirmChoice == 1) {
										gameState2 = 20;
										showMainMenu();
									} else {
										gameState2 = 80;
									}
									gameMode = 0;
								}
							} else if (gameState != 70 && gameState == 20) {
								int confirmed;
								if (firstFrame) {
									// a menu button confirms after being selected and then pressed again
									int[] buttons = {12, 10, 7, 17, 14, 8, 16};
									int b = 0;
									while (b < 7) {
										if (!inputState.isPressed(buttons[b])) {
											b++;
											continue;
										}
										selectedIndex = b;
										// The first press only moves the selection and plays a
										// sound. A second press on the already selected button
										// starts the confirm bounce.
										if (fadeDuration != b) {
											soundBank.playSe(14);
											fadeDuration = b;
										} else {
											bounce2 = 1;
											soundBank.playSe(15);
											gameOver = true;
										}
										break;
									}
									if (gameOver) {
										int[] bounce = this.bounce;
										int selected = selectedIndex;
										bounce[selected]++;
										// The bounce runs for four frames, then resets and
										// confirms the selection.
										if (bounce[selected] > 3) {
											bounce2 = 0;
											bounce[selected] = 0;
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
								if (!firstFrame) {
									if (inputState.isPressed(10) || inputState.isPressed(10)) {
										startStage(frameDelay, false);
										showResult = true;
										break handleInput;
									}
									int pressed;
									if (!inputState.isPressed(12) && !inputState.isPressed(23) && !inputState.isPressed(23) && !inputState.isPressed(23)) {
										pressed = 0;
									} else {
										pressed = 1;
									}
									if (pressed == 1) {
										soundBank.playSe(23);
									}
									if (pressed == 1) {
										confirmed = 1;
									}
								}
								if (confirmed == 1) {
									showResult = true;
									if (firstFrame) {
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
												int[] scores = GameRenderer.playerScores;
												if (k >= scores.length) {
													break;
												}
												scores[k] = 0;
												k++;
											}
											gameType = 2;
											gameSubType = 0;
											gamePhase = 0;
											specialMode = false;
											bnosOut = false;
											gameMode = 1;
											gameState2 = 80;
										} else if (choice == 1) {
											checkNetwork(1);
											startStage(frameDelay, true);
											specialMode = false;
											bnosOut = true;
											startGame();
										} else if (choice == 3) {
											gameState2 = 95;
											gameMode = 1;
											timer = 2;
										} else if (choice == 4) {
											gameState2 = 60;
											logicIndex = -1;
											updateCursorFrame();
										} else if (choice == 2) {
											checkNetwork(1);
											gameType = 4;
											gameSubType = 5;
											gamePhase = 0;
											specialMode = true;
											bnosOut = false;
											startStage(frameDelay, true);
											drawPanel(0, 0, 480, 130);
											selectedIndex = 0;
											GameRenderer.nextState = 11;
											gameType = 5;
											gameSubType = 0;
											selectionCount = 0;
											for (int k = 0; k < 3; k++) {
												selectedSlots[k] = -1;
											}
											for (int k = 0; k < 15; k++) {
												slotCards[k] = -1;
											}
											colCursor = 0;
											rowCursor = 0;
											timer = 10;
										}
									}
								}
							}
						}
					} else if (!gameRunning) {
						int state2 = GameRenderer.nextState;
						// state2 != 0 is implied by state2 == 20; only state 20 is handled here.
						if (state2 != 0 && state2 == 20) {
							// chainIndex 20 was set on the previous frame by a confirm; this frame
							// performs the return through menuBackId.
							if (this.chainIndex == 20) {
								this.chainIndex = 0;
								startStage(menuBackId, false);
							} else if (!inputState.isPressed(23) && !inputState.isPressed(17)) {
								inputState.isPressed(12);
							} else if (dirty) {
								this.chainIndex = 20;
								gameMode = 1;
							}
						}
					}
				}
				update();
				onDrawFrame2(gl);
				inputState.endFrame();
			}
			// frame pacing: sleep most of the remaining frame time, then spin for the rest
			long nanoTime = System.nanoTime();
			// Time spent since the end of the previous frame, including this frame's update and
			// draw; startTime serves as the per-frame budget in nanoseconds.
			long spent = nanoTime - this.elapsed;
			long remaining = startTime - spent;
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
			this.elapsed = System.nanoTime();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		FairyTaleCard13Lite lite = activity;
		lite.displayWidth = width;
		lite.displayHeight = height;
		GlCanvas.surfaceWidth = width;
		GlCanvas.surfaceHeight = height;
		GlCanvas.viewportHeight = height;
		GlCanvas glCanvas = canvas;
		FairyTaleCard13Lite current = activity;
		// The surface is scaled to a fixed 480x320 logical screen; screenWidth and screenHeight
		// are read back only after the resize.
		glCanvas.resize(gl, current.displayWidth, current.displayHeight, 480, 320);
		canvas.setViewport(0, 0, 480, 320);
		GlCanvas shiftCanvas = canvas;
		screenWidth = GlCanvas.logicalWidth;
		screenHeight = GlCanvas.logicalHeight;
		try {
			if (loader != null) {
				shiftCanvas.setShift(0);
				if (loader.isRunning()) {
					Loader current2 = loader;
					// A loader at state 3 or later is stopped and the shift is cleared; an earlier
					// loader keeps the centerY shift.
					if (current2.state >= 3) {
						current2.stop();
						canvas.setShift(0);
					} else {
						canvas.setShift(this.centerY);
					}
				} else {
					canvas.setShift(0);
				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GlCanvas glCanvas = canvas;
		Animator anim = animator;
		FairyTaleCard13Lite lite = activity;
		glCanvas.init(gl, anim, lite.displayWidth, lite.displayHeight, 480, 320);
		canvas.setViewport(0, 0, 480, 320);
		screenWidth = GlCanvas.logicalWidth;
		screenHeight = GlCanvas.logicalHeight;
		if (mode == 1) {
			setPauseState(2);
			if (!resumeRequested) {
				resumeRequested = true;
				// Guarded by resumeRequested so a recreated surface does not start a second 34 ms
				// timer.
				new Timer().schedule(new RenderTimerTask(this), 0L, 34L);
			}
		}
	}
}
