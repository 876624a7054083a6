package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;
import app.util.Canvas;
import app.util.Input;
import app.util.SoundBank;
import java.util.Random;

/**
 * openGL 렌더러
 */
public class GameRenderer implements GLSurfaceView.Renderer
{
	static int[] cardFaces;
	static int[] cardIds;
	static boolean optionsShown;
	static int cursorIndex;
	static Transition transition;
	static SceneEffect sceneEffect;
	public static boolean suspended;
	static SoundBank soundBank;
	static Input inputState;
	static SaveData saveData;
	static Balloon[] balloons;
	static CardSprite[] cards;
	static CardSprite[] previewCards;
	static Actor[] actors;
	static Counter animState;
	static Counter[] buttonArray;
	static Marker marker;
	static ShuffledRange[][] ranges;
	static ShuffledRange dealer;
	static boolean[] cpuFlags;
	static int[] actorIds;
	static int[] scores;
	static int[][] scoreDigits;
	static int[][] characterStats;
	static int nextState;
	static int phase2;
	static int subState;
	static int phase;
	public static int menuBackId;
	static int roundCount;
	static int level;
	static int waitCounter;
	static int dealIndex;
	int[][] cardGrid;
	int[] rankOrder;
	int[] rankKeys;
	int[] slotOrder;
	boolean keepScores;
	int pageIndex;
	int pickedCount;
	private TextView statusText;
	private AdManager loader;
	private Paint paint;
	public ProgressDialog progressDialog;
	public int mode;
	public boolean ready;
	public Handler handler;
	int frameCount;
	private long startTime;
	long elapsed;
	byte mode2;
	int active2;
	boolean dragging;
	int offsetX;
	int offsetY;
	int areaWidth;
	int areaHeight;
	float[] scales;
	int cardWidth;
	int cardHeight;
	float scale;
	int anchorX;
	boolean dirty3;
	int spriteCount;
	Sprite[] sprites;
	int[][] hands;
	int[] handSizes;
	boolean[] passed;
	int[] counters;
	int[] spriteOrder;
	int turn;
	int[] comboTimes;
	int[][] meldCounts;
	int[] direction;
	Random random;
	boolean showEffects;
	boolean exiting;
	GameOptions options;
	TextPanel topPanel;
	TextPanel bottomPanel;
	boolean hintShown;
	int hintTimer;
	int[] arrowPressed;
	int confirmRequested;
	int[] buttonLeft;
	int[] buttonTop;
	int[] buttonRight;
	int[] buttonBottom;
	final int[] buttonColors;
	int waitTime;
	Config config;
	boolean restartRequested;
	int turnCount;
	int panelState;
	boolean menuShown;
	int fadeLevel;
	int waitTicks;
	int dealTimer;
	int dealStep;
	FairyTaleCard13Lite activity;

	/**
	 * Advances one frame of the game state machine. nextState selects the top-level screen: 0 runs
	 * the logo, 5 loads the menu stage and moves to 10, 11 is the menu and its sub-screens, 12 is
	 * a round of play, and 13 is the ending. Nothing advances while a transition is running, and
	 * once exiting is set the exit sequence takes over every frame.
	 */
	public void update()
	{
		// Timers run before the ready check, so they keep counting while assets are still loading.
		updateTimers();

		if (!ready)
		{
			return;
		}

		boolean transitionRunning = transition.isRunning();
		// seat starts at 1 because the loop that turns the three opponents' hands only covers
		// seats 1 to 3. Seat 0 is the human player.
		int seat = 1;

		if (!transitionRunning)
		{
			if (exiting)
			{
				updateExit();
				return;
			}

			if (suspended)
			{
				return;
			}

			int state = nextState;

			if (state != 0)
			{
				if (state != 5)
				{
					switch (state)
					{
					case 11:
					{
						int current = phase2;
						if (current != 0)
						{
							if (current != 1)
							{
								if (current != 5)
								{
									if (current != 6)
									{
										if (current != 14)
										{
											if (current != 15)
											{
												switch (current)
												{
												case 10:
													updateHelp();
													break;
												case 11:
													updateRecords();
													break;
												case 12:
													updateRanking();
													break;
												default:
													break;
												}
												break;
											}
											// confirmDialog() returning true means the dialog was
											// answered. Without a restart request, play resumes
											// from the phase2, subState and phase values saved in
											// comboTimes, and ticks is snapshotted into
											// comboTimes[3] so the round's clock can be restored
											// later. With a restart request, it returns to the
											// menu stage instead.
											if (confirmDialog())
											{
												if (!restartRequested)
												{
													nextState = 12;
													phase2 = comboTimes[0];
													subState = comboTimes[1];
													phase = comboTimes[2];
													comboTimes[3] = Util.ticks;
													resumeState();
													break;
												}
												startStage(menuBackId, true);
												nextState = 5;
											}
											break;
										}
										int step = subState;
										stepDone:
										{
											if (step != 0)
											{
												if (step != 1)
												{
													if (step != 2)
													{
														if (step != 3)
														{
															if (step != 20)
															{
																break stepDone;
															}
														}
														else if ((Util.ticks & 1) == 0)
														{
															// The counter advances only on even ticks and wraps
															// at 4, so it cycles 0 to 3 once every 8 frames.
															counters[0]++;
															if (counters[0] == 4)
															{
																counters[0] = 0;
															}
														}
														// Skipping is ignored for the first 30 ticks, so a
														// press carried over from the previous screen cannot
														// skip the intro at once.
														if (Util.ticks >= 30 && inputState.isPressed(10))
														{
															skipIntro();
														}
													}
													else if (!waiting())
													{
														subState = 3;
														startWait(10);
														counters[0] = 0;
													}
												}
												else
												{
													// These three tables are parallel and must all stay
													// 15 entries long, one per character sprite. Each
													// sprite is queued 100 units above its resting Y and
													// is given baseY as the height to settle at.
													int[] spriteIds = { 42, 47, 46, 43, 48, 41, 50, 51, 45, 41, 50, 44, 47, 46, 49 };
													int[] spriteX = { 6, 42, 68, 88, 112, 132, 154, 172, 196, 206, 228, 252, 266, 292, 320 };
													int[] spriteY = { 90, 76, 84, 72, 72, 84, 70, 82, 62, 78, 68, 90, 84, 78, 74 };
													for (int i = 0 ; i < 15 ; i++)
													{
														queueCard(1, spriteIds[i], 10, spriteX[i] + 76, spriteY[i] - 100, (byte) (i + 20));
														// queueCard appends a sprite, so index spriteCount -
														// 1 is always the one just queued.
														sprites[spriteCount - 1].variant = (byte) nextRandom(6);
														sprites[spriteCount - 1].motion = 6;
														sprites[spriteCount - 1].baseY = (short) spriteY[i];
													}
													startWait(10);
													subState = 2;
												}
											}
											else
											{
												soundBank.playEffect(8);
												topPanel.alpha = 128;
												clearSprites();
												rankOrder = new int[15];
												rankKeys = new int[15];
												// count always reaches 15 here. sortWithIndex sorts
												// rankKeys ascending over 0..14 and reorders
												// rankOrder to match, so rankOrder[14] holds the
												// character with the largest stat 0.
												int count = 0;
												for (int i = 0 ; i < 15 ; i++)
												{
													rankOrder[i] = i;
													rankKeys[i] = characterStats[i][0];
													count++;
												}
												Util.sortWithIndex(rankKeys, rankOrder, 0, count - 1);
												subState = 1;
												// ticks is reset so that the 30-tick skip guard and
												// the sprite waits count from the start of this
												// screen.
												Util.ticks = 0;
												int[] baseX = { 130, 36, 226 };
												int[] baseY = { 152, 200, 223 };
												for (int i = 0 ; i < 3 ; i++)
												{
													// For example, actor 0 lands at x = 130 + 110 = 240
													// and y = 152 + 20 = 172.
													actors[i].x = baseX[i] + 45 + 65;
													actors[i].y = baseY[i] + 20;
													// the three best-ranked characters, highest first
													int rank = 14 - i;
													actors[i].characterId = rankOrder[rank] + 1;
													// Character index 14 is handled by flags alone and
													// gets no expression change. It is the same id that
													// the deal treats as the human seat.
													if (rankOrder[rank] == 14)
													{
														actors[i].flags = 8;
													}
													else
													{
														actors[i].flags = 0;
														if (i == 0)
														{
															actors[i].setExpression(9, -1);
														}
														else
														{
															actors[i].setExpression(0, -1);
														}
													}
												}
											}
										}
										updateSprites();
										break;
									}
									int stage = phase;
									if (stage != 0)
									{
										if (stage != 1)
										{
											if (stage != 2)
											{
												if (stage != 3)
												{
													break;
												}
												phase = 0;
												break;
											}
											showPanel(240, 160, 220, 140);
											phase2 = 1;
											phase = 0;
											dealIndex = 0;
											optionsShown = true;
											waitCounter = 0;
											confirmRequested = 0;
											// Options are saved as the options panel opens, so
											// values changed on this screen are persisted before
											// play.
											Util.saveOptions(saveData, options);
											break;
										}
										if (Util.ticks == 10)
										{
											phase = stage + 1;
										}
										break;
									}
									openOptions();
									break;
								}
								phase2 = current + 1;
								subState = 0;
								phase = 0;
								for (int i = 0 ; i < 3 ; i++)
								{
									actorIds[i] = -1;
								}
								break;
							}
							// While subState is positive, no input on this screen is handled at
							// all.
							if (subState > 0)
							{
								break;
							}
							if (backPressed() && phase == 2)
							{
								soundBank.playEffect(16);
								confirmRequested = 1;
							}
							// A confirmed start waits just over 3 frames after the request before
							// dealing, so the confirm sound and the button feedback can show.
							// Scores are reset to the start score only when dealIndex is 0, and
							// otherwise they carry over.
							if (confirmRequested > 0 && ++waitCounter > 3)
							{
								waitCounter = 0;
								if (dealIndex == 0)
								{
									for (int i = 0 ; i < 4 ; i++)
									{
										scores[i] = options.startScore;
									}
								}
								keepScores = false;
								startGame();
								cursorIndex = 0;
								break;
							}
							if (optionsShown)
							{
								// These are touch rectangles in logical screen coordinates, as
								// left, top, right and bottom. Index 0 is the left arrow, 1 the
								// right arrow, 2 and 5 the upper and lower option rows, and 6 the
								// start button. Indices 3 and 4 are not set here.
								buttonLeft[0] = 0;
								buttonTop[0] = 126;
								buttonRight[0] = 113;
								buttonBottom[0] = 228;
								buttonLeft[1] = 367;
								buttonTop[1] = 126;
								buttonRight[1] = 458;
								buttonBottom[1] = 228;
								buttonLeft[2] = 176;
								buttonTop[2] = 132;
								buttonRight[2] = 343;
								buttonBottom[2] = 170;
								buttonLeft[5] = 176;
								buttonTop[5] = 172;
								buttonRight[5] = 343;
								buttonBottom[5] = 203;
								buttonLeft[6] = 254;
								buttonTop[6] = 209;
								buttonRight[6] = 360;
								buttonBottom[6] = 265;
								// The arrow highlight is cleared every frame and set to 2 again
								// only on the frame an arrow is touched.
								arrowPressed[1] = 0;
								arrowPressed[0] = 0;
								if (inputState.isTouched(12, 3))
								{
									soundBank.playEffect(16);
									if (inputState.isTouchedIn(buttonLeft[2], buttonTop[2], buttonRight[2], buttonBottom[2]))
									{
										phase = 0;
									}
									if (inputState.isTouchedIn(buttonLeft[5], buttonTop[5], buttonRight[5], buttonBottom[5]))
									{
										phase = 1;
									}
									if (inputState.isTouchedIn(buttonLeft[6], buttonTop[6], buttonRight[6], buttonBottom[6]))
									{
										confirmRequested = 1;
									}
									if (confirmRequested > 0 && ++waitCounter > 3)
									{
										waitCounter = 0;
										if (dealIndex == 0)
										{
											for (int i = 0 ; i < 4 ; i++)
											{
												scores[i] = options.startScore;
											}
										}
										keepScores = false;
										startGame();
										cursorIndex = 0;
										break;
									}
									// phase records which option row is selected, 0 upper and 1
									// lower, so the arrows change only that row.
									if (inputState.isTouchedIn(buttonLeft[0], buttonTop[0], buttonRight[0], buttonBottom[0]))
									{
										if (phase == 0)
										{
											arrowPressed[0] = 2;
											options.prevUpper();
										}
										else
										{
											arrowPressed[0] = 2;
											options.prevLower();
										}
									}
									if (inputState.isTouchedIn(buttonLeft[1], buttonTop[1], buttonRight[1], buttonBottom[1]))
									{
										if (phase == 0)
										{
											arrowPressed[1] = 2;
											options.nextUpper();
											break;
										}
										arrowPressed[1] = 2;
										options.nextLower();
									}
								}
							}
							break;
						}
						updateMenu();
						break;
					}
					case 12:
					{
						int current = phase2;
						if (current != 0)
						{
							if (current != 1)
							{
								if (current != 2)
								{
									if (current != 6)
									{
										if (current != 7)
										{
											if (current != 8)
											{
												if (current != 18 || !dialogFinished())
												{
													break;
												}
												dealIndex = -1;
												phase2 = comboTimes[0];
												subState = comboTimes[1];
												phase = comboTimes[2];
												Util.ticks = comboTimes[3];
												resumeState();
												break;
											}
											updateResult();
											break;
										}
										updateActors();
										updateCards();
										// hintTimer counts down to -1. After that hintShown is
										// cleared, so the hint lasts for the number of frames the
										// timer was set to.
										int timer = hintTimer;
										if (timer >= 0)
										{
											hintTimer = timer - 1;
										}
										else
										{
											hintTimer = -1;
											hintShown = false;
										}
										if (animState.active == 0)
										{
											int markerX = marker.x;
											int markerY = marker.y;
										}
										break;
									}
									updateActors();
									// Round setup runs once, when subState is 0, and then subState
									// becomes 1.
									if (subState == 0)
									{
										for (int player = 0 ; player < 4 ; player++)
										{
											// Fills three digit slots from right to left, stopping
											// at zero or when the slots run out. The value is
											// divided before the remainder is taken, so slot 2
											// gets the tens digit rather than the ones. For
											// example, 345 gives [0, 3, 4].
											int value = scores[player];
											int digit = 2;
											do
											{
												value /= 10;
												int remainder = value % 10;
												scoreDigits[player][digit] = remainder;
												digit--;
											} while (value != 0 && digit >= 0);
										}
										// index is incremented before balloons is indexed, so
										// balloons 1 to 4 are used and balloons must hold at least
										// 5 entries. Each CPU flag is true with an 80 percent
										// chance.
										int index = 0;
										while (index < 4)
										{
											if (nextRandom(100) < 80)
											{
												cpuFlags[index] = true;
											}
											else
											{
												cpuFlags[index] = false;
											}
											int face = nextRandom(4);
											index++;
											balloons[index].state = 1;
											balloons[index].spriteId = face + 37;
										}
										for (int player = 0 ; player < 4 ; player++)
										{
											passed[player] = false;
										}
										// Seat 3 starts out marked as passed, while the other
										// three seats start active.
										passed[3] = true;
										CardSprite.count = 52;
										dealIndex = -1;
										for (int player = 0 ; player < 4 ; player++)
										{
											// preset hands for testing, chosen by the held keys
											if ((Config.flags & 2) != 0)
											{
												if (inputState.isSet(19) || inputState.isSet(9))
												{
													if (player == 0)
													{
														hands[player][0] = 5;
														hands[player][1] = 18;
														hands[player][2] = 31;
														hands[player][3] = 44;
														hands[player][4] = 0;
														hands[player][5] = 13;
														hands[player][6] = 26;
														hands[player][7] = 39;
														hands[player][8] = 15;
														hands[player][9] = 23;
														hands[player][10] = 36;
														hands[player][11] = 10;
														hands[player][12] = 10;
													}
													if (player == 1)
													{
														hands[player][0] = 5;
														hands[player][1] = 18;
														hands[player][2] = 31;
														hands[player][3] = 44;
														hands[player][4] = 2;
														hands[player][5] = 24;
														hands[player][6] = 42;
														hands[player][7] = 47;
														hands[player][8] = 48;
														hands[player][9] = 49;
														hands[player][10] = 37;
														hands[player][11] = 33;
														hands[player][12] = 30;
													}
													if (player == 2)
													{
														hands[player][0] = 0;
														hands[player][1] = 6;
														hands[player][2] = 8;
														hands[player][3] = 15;
														hands[player][4] = 19;
														hands[player][5] = 40;
														hands[player][6] = 41;
														hands[player][7] = 42;
														hands[player][8] = 43;
														hands[player][9] = 49;
														hands[player][10] = 30;
														hands[player][11] = 31;
														hands[player][12] = 32;
													}
													if (player == 3)
													{
														hands[player][0] = 0;
														hands[player][1] = 2;
														hands[player][2] = 6;
														hands[player][3] = 7;
														hands[player][4] = 10;
														hands[player][5] = 13;
														hands[player][6] = 23;
														hands[player][7] = 23;
														hands[player][8] = 23;
														hands[player][9] = 11;
														hands[player][10] = 24;
														hands[player][11] = 37;
														hands[player][12] = 51;
													}
												}
												if ((inputState.isSet(20) || inputState.isSet(15)) && player == 0)
												{
													hands[player][0] = 13;
													hands[player][1] = 14;
													hands[player][2] = 2;
													hands[player][3] = 16;
													hands[player][4] = 17;
													hands[player][5] = 18;
													hands[player][6] = 19;
													hands[player][7] = 20;
													hands[player][8] = 21;
													hands[player][9] = 22;
													hands[player][10] = 23;
													hands[player][11] = 24;
													hands[player][12] = 25;
												}
												if ((inputState.isSet(21) || inputState.isSet(11)) && player == 0)
												{
													hands[player][0] = 0;
													hands[player][1] = 1;
													hands[player][2] = 2;
													hands[player][3] = 3;
													hands[player][4] = 4;
													hands[player][5] = 13;
													hands[player][6] = 14;
													hands[player][7] = 15;
													hands[player][8] = 16;
													hands[player][9] = 17;
													hands[player][10] = 10;
													hands[player][11] = 23;
													hands[player][12] = 36;
												}
												if (inputState.isSet(22) || inputState.isSet(13))
												{
													if (player == 0)
													{
														hands[player][0] = 13;
														hands[player][1] = 2;
														hands[player][2] = 28;
														hands[player][3] = 16;
														hands[player][4] = 17;
														hands[player][5] = 18;
														hands[player][6] = 19;
														hands[player][7] = 20;
														hands[player][8] = 21;
														hands[player][9] = 22;
														hands[player][10] = 23;
														hands[player][11] = 24;
														hands[player][12] = 25;
													}
													if (player == 1)
													{
														hands[player][0] = 13;
														hands[player][1] = 14;
														hands[player][2] = 28;
														hands[player][3] = 16;
														hands[player][4] = 17;
														hands[player][5] = 18;
														hands[player][6] = 19;
														hands[player][7] = 20;
														hands[player][8] = 21;
														hands[player][9] = 22;
														hands[player][10] = 23;
														hands[player][11] = 24;
														hands[player][12] = 25;
													}
												}
											}
											handSizes[player] = 13;
											if (player > 0)
											{
												// Opponent hands are sorted ascending before layout.
												// The player's hand is laid out by arrangePlayerHand
												// instead.
												Util.sort(hands[player], 0, hands[player].length - 1);
												for (int card = 0 ; card < 52 ; card++)
												{
													if (cardFaces[card] == 0)
													{
														// cardFaces[card] equal to 0 sets state bit 1, and
														// any other value sets bit 2.
														cards[card].stateFlags = 1;
													}
													else
													{
														cards[card].stateFlags = 2;
													}
													cards[card].velocityX = 0;
												}
												arrangeHand(player, 0, false);
											}
											else
											{
												arrangePlayerHand(hands, player);
											}
										}
										soundBank.play(10, true);
										subState = 1;
										// This table is indexed by characterId - 1, so it covers
										// ids 1 to 14.
										int[] characterSprites = { 20, 23, 24, 20, 20, 20, 20, 20, 20, 20, 22, 25, 20, 21 };
										queueCard(1, characterSprites[actors[0].characterId - 1], 7, 55, 172, (byte) 20);
										sprites[spriteCount - 1].slot = 1;
										queueCard(1, characterSprites[actors[1].characterId - 1], 7, 232, 145, (byte) 20);
										sprites[spriteCount - 1].slot = 2;
										queueCard(1, characterSprites[actors[2].characterId - 1], 7, 426, 172, (byte) 20);
										sprites[spriteCount - 1].slot = 3;
										TurnInfo.passCount = 0;
										counters[0] = 0;
										counters[1] = 0;
										phase2 = 7;
										phase = 0;
										TurnInfo.passCount = 0;
										// Play history is reset to 99 in every cell, marking the 3
										// by 5 grid as empty.
										for (int row = 0 ; row < 3 ; row++)
										{
											for (int column = 0 ; column < 5 ; column++)
											{
												CardSprite.history[0][row][column] = 99;
											}
										}
										for (; seat < 4 ; seat++)
										{
											arrangeHand(seat, -26, false);
											actors[seat - 1].setExpression(4, 30);
										}
									}
									updateSprites();
									break;
								}
								updateDealing(1);
								if (inputState.isPressed(10))
								{
									phase2 = 6;
									subState = 0;
									break;
								}
								int index = dealIndex;
								// While the card is moving, sortKey 52 draws it above every dealt
								// card, whose keys run 0 to 51.
								cards[index].sortKey = 52;
								cards[index].move();
								cards[index].animate();
								// dealIndex counts down from 51. When card 0 arrives the deal ends
								// and moves to phase 6.
								if (cards[index].hasArrived())
								{
									soundBank.playEffect(6);
									int next = dealIndex;
									if (next >= 0)
									{
										if (next == 0)
										{
											phase2 = 6;
											subState = 0;
											break;
										}
										dealIndex = next - 1;
										// Once landed, a card's draw order follows its slot in the
										// hand. For example, card 8 gets 12 - 2 = 10.
										cards[index].sortKey = 12 - (index >> 2);
										cards[index].stateFlags |= 1;
										// Only cards that land on the bottom row, the player's row
										// at logicalHeight - 95, have bit 2 cleared.
										if (cards[index].y == Canvas.logicalHeight - 95)
										{
											cards[index].stateFlags &= ~2;
										}
									}
								}
								// Every 64 ticks a random opponent changes expression.
								if ((Util.ticks & 0x3f) == 0)
								{
									int who = nextRandom(3);
									actors[who].setExpression(3, 30);
								}
								break;
							}
							int step = subState;
							if (step != 0)
							{
								if (step != 1)
								{
									if (step != 2)
									{
										break;
									}
									// These per-seat tables are indexed by card % 4, after the
									// dealer offset. Seat 0 is the player's bottom row with
									// 34-pixel spacing, and the others are compact rows 5 pixels
									// apart.
									int[] spacing = { 34, 5, 5, 5 };
									int[] startX = { 0, 35, 192, 362 };
									int[] startY = { Canvas.logicalHeight - 95, 150, 130, 150 };
									int[] deck = new int[52];
									int[] dealt = new int[52];
									for (int player = 0 ; player < 4 ; player++)
									{
										pickedCount = 0;
										for (int kind = 0 ; kind < 3 ; kind++)
										{
											meldCounts[player][kind] = 0;
										}
									}
									CardSprite.count = 52;
									Util.shuffle(deck, 52);
									Actor.collectIds(actors, actorIds);
									// every few rounds, or by chance, the human player gets a stacked hand
									int bonus = (roundCount + 1) % Difficulty.bonusInterval[level] == 0 || nextRandom(100) < Difficulty.bonusChance ? 1 : 0;
									int seatIndex = CardSprite.dealer;
									int owner = 3;
									int dealerSeat;
									// Visits the four seats starting at the dealer. Seat 0 maps to
									// character 14, and seats 1 to 3 map to actorIds[seat - 1].
									// owner walks 3, 2, 1, 0 and wraps, and a seat's cards fill
									// every fourth slot at slot + owner.
									while (true)
									{
										dealerSeat = CardSprite.dealer;
										if (seatIndex >= dealerSeat + 4)
										{
											break;
										}
										int actorIndex = seatIndex % 4;
										int characterId;
										if (actorIndex > 0)
										{
											actorIndex--;
											characterId = actorIds[actorIndex];
										}
										else
										{
											characterId = 14;
										}
										int row;
										int limit;
										if (bonus == 1 && characterId == 14)
										{
											if (nextRandom(100) < 30)
											{
												// dealPattern returns the first row already filled.
												// 0 means no pattern was placed, so the other
												// pattern size is tried next.
												row = dealPattern(deck, dealt, 5, 0, owner, 7, 100);
												if (row == 0)
												{
													row = dealPattern(deck, dealt, 4, 0, owner, 6, 100);
												}
											}
											else if (nextRandom(100) < 60)
											{
												row = dealPattern(deck, dealt, 4, 0, owner, 6, 100);
												if (row == 0)
												{
													row = dealPattern(deck, dealt, 5, 0, owner, 7, 100);
												}
											}
											else
											{
												row = 0;
											}
											// limit caps how many cards of the preferred kind
											// pickCard may add. Once it is passed, or a pick
											// fails, bonus is cleared and dealing goes back to
											// normal draws.
											limit = row == 0 ? 4 : nextRandom(3) + 2;
										}
										else
										{
											row = 0;
											limit = 0;
										}
										int picked = 0;
										for (int slot = row << 2 ; slot < 52 ; slot += 4)
										{
											int card;
											if (bonus == 1 && characterId == 14)
											{
												card = pickCard(deck, 1, picked);
												if (card >= 0)
												{
													picked++;
												}
												if (card < 0 || picked > limit)
												{
													card = pickCard(deck, -1, -1);
													bonus = 0;
												}
											}
											else
											{
												card = pickCard(deck, -1, -1);
											}
											if (card >= 0)
											{
												dealt[slot + owner] = card;
											}
										}
										if (owner == 0)
										{
											owner = 3;
										}
										else
										{
											owner--;
										}
										seatIndex++;
									}
									// dealerSeat ends at dealer + 4, so card % 4 runs through the
									// seats in the same order the slots were filled.
									for (int card = CardSprite.count - 1 ; card >= 0 ; card--)
									{
										cards[card].rank = cardIds[dealt[card]];
										cards[card].suit = cardFaces[dealt[card]];
										int seatOfCard = dealerSeat % 4;
										cards[card].stateFlags = 2;
										cards[card].x = (card << 2) + 125;
										cards[card].y = 180;
										cards[card].owner = seatOfCard;
										cards[card].targetX = (12 - (card >> 2)) * spacing[seatOfCard] + startX[seatOfCard];
										cards[card].targetY = startY[seatOfCard];
										Util.direction(cards[card].x, cards[card].y, cards[card].targetX, cards[card].targetY, 100, direction);
										// The speed grows with horizontal distance. For example, a
										// 300-pixel move gives 300 / 75 * 2 + 32 = 40.
										int speed = Math.abs(cards[card].x - cards[card].targetX) / 75 * 2 + 32;
										cards[card].velocityX = direction[0] * speed;
										cards[card].velocityY = direction[1] * speed;
										// Positions are kept in hundredths, to match the direction
										// vector scaled by 100.
										cards[card].fixedX = cards[card].x * 100;
										cards[card].fixedY = cards[card].y * 100;
										cards[card].sortKey = card;
										dealerSeat++;
									}
									// Cards 52 to 103 are hidden behind the dealt cards for this
									// round.
									for (int card = 52 ; card < 104 ; card++)
									{
										cards[card].stateFlags = 8;
										cards[card].sortKey = card + 60;
									}
									TurnInfo.playedCount = 0;
									for (int card = 0 ; card < 52 ; card++)
									{
										int[] hand = hands[cards[card].owner];
										int slot = cardIds[card];
										int rank = cards[card].rank;
										hand[slot] = cards[card].suit * 13 + rank;
									}
									fadeLevel = 0;
									subState = 1;
									dealIndex = 51;
									phase2++;
									startPlay();
									break;
								}
								if (!waiting())
								{
									subState++;
								}
								break;
							}
							// The fade rises one step per frame up to 6 before the wait starts and
							// dealing begins.
							if (++fadeLevel >= 6)
							{
								fadeLevel = 6;
								subState = step + 1;
								startWait(20);
								dealTimer = 0;
								this.dealStep = 0;
							}
							break;
						}
						int step = subState;
						if (step != 0)
						{
							if (step != 1)
							{
								if (step != 2 || !sceneEffect.isFinished())
								{
									break;
								}
								phase2++;
								subState = 0;
								break;
							}
							sceneEffect.start(5);
							subState = 2;
							break;
						}
						fadeLevel = 1;
						for (int player = 0 ; player < 4 ; player++)
						{
							for (int digit = 0 ; digit < 3 ; digit++)
							{
								scoreDigits[player][digit] = 0;
							}
						}
						for (int player = 0 ; player < 4 ; player++)
						{
							cpuFlags[player] = false;
						}
						for (int i = 0 ; i < 13 ; i++)
						{
							previewCards[i].stateFlags = 8;
						}
						actors[3].flags = 64;
						clearSprites();
						resetTable();
						topPanel.clear();
						bottomPanel.clear();
						for (int i = 0 ; i < 104 ; i++)
						{
							cards[i].stateFlags = 8;
							cards[i].sortKey = 999;
						}
						for (int i = 0 ; i < 5 ; i++)
						{
							buttonArray[i].reset();
						}
						// The dealer seat comes from the shuffled range. counters[2] records 1
						// plus the offset from the dealer to seat 0.
						int seatValue = dealer.next();
						CardSprite.dealer = seatValue;
						counters[2] = 0;
						int player = 0;
						while (player < 4)
						{
							if (seatValue % 4 == 0)
							{
								counters[2] = player % 4 + 1;
							}
							player++;
							seatValue++;
						}
						Actor.collectIds(actors, actorIds);
						marker.x = Canvas.logicalWidth;
						marker.y = 187;
						animState.active = 1;
						int markerY = marker.y;
						TurnInfo.turn = 3;
						TurnInfo.passCount = 0;
						TurnInfo.direction = 1;
						marker.frame = 0;
						subState = 1;
						break;
					}
					case 13:
						updateEnding();
						break;
					default:
						break;
					}
				}
				else
				{
					startStage(menuBackId, true);
					nextState = 10;
				}
			}
			else
			{
				updateLogo();
				if (logoFinished())
				{
					nextState = 5;
				}
			}
		}
	}
}
