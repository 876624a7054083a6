/*
 * Static helpers for a card game: ordering a hand so its best combination comes first, ranking
 * four score rows, shuffling, quick-sorting with a paired array, and drawing the stake panel,
 * digit strings, a scrolling tiled background and one timed sprite animation. setAnimation fills
 * the static animation fields that updateAnimation then draws and counts down once per call.
 * GameRenderer.scratchInts is shared scratch space: sortRowsBySum uses it as the index array
 * sorted alongside the sums, and drawNumber stores digits in it. rankHand builds the suits and
 * ranks lookup tables on its first call and passes the hand to GameRenderer.solver.evaluateHand,
 * then rewrites the hand row in place.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;
import java.util.Random;

class CardHelper {
	/**
	 * animId, posX, posY, remaining and state describe the single animation started by
	 * setAnimation; remaining is the number of frames still to draw, and an odd state makes
	 * updateAnimation skip drawing without counting down.
	 */
	static int animId;
	static int posX;
	static int posY;
	public static int frameTicks;
	static int remaining;
	static int state;
	/**
	 * Lookup tables filled on the first rankHand call: card i has suit i / 13 and rank i % 13, so
	 * card 27 is suit 2, rank 1.
	 */
	static int[] suits;
	static int[] ranks;

	/**
	 * Sums the first three entries of each of four rows and writes the rows into rankedScores
	 * largest sum first; scratchInts is used as the index array that travels with the sums.
	 */
	static void sortRowsBySum(final int[][] rows) {
		final int[] hands = {0, 0, 0, 0};
		
		for (int i = 0; i < 4; i++) {
			hands[i] = 0;
			GameRenderer.scratchInts[i] = i;
			
			for (int j = 0; j < 3; j++)
				hands[i] += rows[i][j];
		}
		
		// quickSortPaired sorts ascending, so writing to index 3 - i reverses the order; sums {5,
		// 9, 2, 7} give scratchInts {2, 0, 3, 1}, and rankedScores rows 0 to 3 then hold input
		// rows 1, 3, 0, 2.
		quickSortPaired(hands, GameRenderer.scratchInts, 0, 3);

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++)
				GameRenderer.rankedScores[3-i][j] = rows[GameRenderer.scratchInts[i]][j];
		}

		for (int i = 0; i < 4; i++)
			GameRenderer.selectionState[3-i] = GameRenderer.scratchInts[i] > 0 ? (GameRenderer.opponentIds[GameRenderer.scratchInts[i]-1] +1): 15;
	}
	
	static void drawIcon(final int x, final int y, final int baseIndex, final GlCanvas c, final ResourceLoader s) {
		final SpriteImage image = s.loadImage(200 + baseIndex);
		// Sums to x + 16, with 2 more when baseIndex is nonzero.
		final int offsetX = 6 + x + (baseIndex == 0 ? 0: 2) + 2 + 2 + 8 - 2;
		final int offsetY = y + 8 + 6;

		c.drawImage(image, offsetX, offsetY);
	}
	
	static void shuffleIndices(final int[] values, final int decksCount) {
		final Random random = new Random();
		int tmp = decksCount - 1;

		for (int i = tmp; i >= 0; i--)
			values[i] = i;
		
		while (tmp > 0) {
			// Clearing the sign bit keeps the modulo non-negative, so index lies in 0..tmp - 1;
			// for decksCount of 0 or 1 the loop does not run.
			int index = (random.nextInt() & 2147483647) % tmp;
			
			// swap works by addition and subtraction and would set the entry to 0 if both indices
			// were equal, so equal indices are not passed to it.
			if (tmp != index)
				swap(values, tmp, index);
			
			tmp--;
		}
	}
	
	static void drawStakePanel(final GlCanvas c, final ResourceLoader s, final Scores d, final StringBuffer temp) {
		final SpriteImage panel = s.loadImage(57);
		// Centres the panel on the logical screen; x is computed the same way below.
		int y = (((GlCanvas.logicalHeight - panel.getHeight()) >> 1));
		
		temp.delete(0, temp.length());

		int x = (((GlCanvas.logicalWidth - panel.getWidth()) >> 1));

		c.drawImage(panel, x, y);

		final SpriteImage image = s.loadImage(13);
		
		if (!GameRenderer.freeMode) {
			c.drawImageAt(image, 0, 0, 50, 28, x + 24 - 2 + 8 + 8, y + 10 + 20 + 4);
			c.drawImageAt(image, 0, 56, 50, 28, x + 72 - 2 + 8 + 8, y + 10 + 20 + 4);

			final SpriteImage arrows = s.loadImage(11);
			
			c.drawImageAt(arrows, 0, 0, 28, 28, x + 136, y + 10 + 20 + 4);
			c.drawImageAt(arrows, 28, 0, 28, 28, x + 192, y + 10 + 20 + 4);
			// The stage shown is storyStage + 1, which reaches two digits once storyStage exceeds
			// 8, so the number starts 6 pixels further left.
			drawNumber(x + 164 -6 * (GameRenderer.storyStage > 8 ?1 : 0), y + 14 + 18+ 8, GameRenderer.storyStage + 1, 0, 0, c, s);
		} else {
			c.drawImageAt(image, 0, 28, 50, 28, x + 24 + 56, y + 10 + 20 + 4);
			c.drawImageAt(image, 0, 56, 50, 28, x + 126, y + 10 + 20 + 4);
		}
		
		c.drawTextStroked(temp.toString(), (GlCanvas.logicalWidth - c.measureText(temp.toString())) >> 1, y -GlCanvas.fontSize -2, 16777215, GlCanvas.packColor(0, 0, 0));

		// countDigits(10000) is 5, so both values are padded as if five digits wide.
		int tmp = countDigits(10000);

		drawNumberAligned(x + 120, y + 78, 3, d.startScore, tmp, 0, c, s);
		tmp = countDigits(10000);
		drawNumberAligned(x + 120, y + 114, 3, d.rate, tmp, 0, c, s);

		// GameRenderer.phase selects the arrow position: 0 for the start score row, 1 for the rate
		// row, 2 for the third position.
		final int[] posX = {x + 8 + 8, x + 8 + 8, x + 8 + 8 + 112};
		final int[] posY = {y + 76, y + 114, y + 152};
		final SpriteImage arrow = s.loadImage(15);
		
		// Bit 2 of frameTicks shifts the arrow by one pixel, which makes it blink sideways.
		c.drawImage(arrow, posX[GameRenderer.phase] + ((4 & CardHelper.frameTicks) >> 2), posY[GameRenderer.phase]);
	}
	
	static void loadStakeDefaults(final ResourceLoader cache, final Scores data) {
		// Both values come from tables indexed by the current story stage, and the image cache is
		// emptied afterwards.
		data.startScore = CardTables.startScores[GameRenderer.storyStage];
		data.rate = CardTables.scoreRates[GameRenderer.storyStage];
		cache.clearImages();
	}
	
	/**
	 * Reorders hands[handIndex] in place, putting the cards of the highest combination type found
	 * first and the leftover cards after them; a positive stride gives the card count, otherwise
	 * GameRenderer.cardCounts is used.
	 */
	static void rankHand(final int[][] hands, final int handIndex, final int stride) {
		int cardsCount = 0;
		int count = stride;
		final int[] hand = new int[5];
		final int[] leftoverRanks = new int[5];
		final int[][] combos = new int[9][20];
		final int[] rankResult = new int[9];
		final int[] rankTemp = new int[13];

		if (suits == null) {
			suits = new int[100];
			ranks = new int[100];
			
			for (int i = 0; i < 100; i++) {
				suits[i] = i / 13;
				ranks[i] = i % 13;
			}
		}

		if (count <= 0)
			count = GameRenderer.cardCounts[handIndex];
		
		for (int i = count-1; i >= 0; i--)
			hand[i] = hands[handIndex][i];

		// Each row of combos lists positions into hand for one combination type, row 8 holds the
		// leftover cards, and rankResult gives the count for each row.
		GameRenderer.solver.evaluateHand(hand, count, count, combos, rankResult, 20, rankTemp, 0);

		if (rankResult[8] > 0) {
			for (int i = rankResult[8] -1; i >= 0; i--)
				leftoverRanks[i] = ranks[hand[combos[8][i]]];

			// Sorts the leftover positions by ascending rank, so every later copy from combos[8]
			// writes leftovers lowest rank first.
			quickSortPaired(leftoverRanks, combos[8], 0, rankResult[8]-1);
		}
		
		// With no combination and empty rows for types 4, 7 and 3, the hand becomes just the
		// leftovers in rank order.
		if (rankResult[8] == count && rankResult[GameRenderer.comboRowByRank[4]] + rankResult[GameRenderer.comboRowByRank[7]] + rankResult[GameRenderer.comboRowByRank[3]] == 0) {
			for (int i = count-1; i >= 0; i--)
				hands[handIndex][i] = hand[combos[8][i]];
		} else {
			// the first combination found, from the highest type down, decides the card order
			for (int i = 7; i >= 0; i--) {
				if (rankResult[GameRenderer.comboRowByRank[i]] > 0) {
					final int setSize = GameRenderer.colStride[i];
					final int comboRow = GameRenderer.comboRowByRank[i];
					
					switch (i) {
						case 0:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							final int result = count -setSize;
							
							for (int x = result-1; x >= 0; x--)
								hands[handIndex][setSize + x] = hand[combos[8][x]];

							break;
						}
						case 1:
						{
							// put bigger pair on front
							if (ranks[hand[combos[comboRow][0]]] == 0 || ranks[hand[combos[comboRow][0]]] > ranks[hand[combos[comboRow][2]]]) {
								cardsCount = 0;
								// With both arrays the same row and a diff of 2, positions 0 and 1
								// trade places with positions 2 and 3, moving the second pair to
								// the front.
								swapRange(combos[comboRow], combos[comboRow], cardsCount, 2, 2);
							}
							
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							final int result = count -setSize;
							
							for (int x = result-1; x >= 0; x--)
								hands[handIndex][setSize + x] = hand[combos[8][x]];

							break;
						}
						case 2:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							// Leftovers are copied only if there are any.
							if (rankResult[8] > 0) {
								final int result = count -setSize;
								
								for (int x = result-1; x >= 0; x--)
									hands[handIndex][setSize + x] = hand[combos[8][x]];
							}

							break;
						}
						case 4:
						{
							// a leading card of rank 0 is moved to the end
							if (ranks[hand[combos[8][0]]] == 0)
								cardsCount = 1;
							
							// Reads from the leftover list, not from comboRow; with setSize 5 and
							// sorted ranks 0, 9, 10, 11, 12 the row becomes 9, 10, 11, 12, 0.
							final int result = setSize-cardsCount;
							
							for (int x = result-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[8][x + cardsCount]];

							if (cardsCount > 0)
								hands[handIndex][result] = hand[combos[8][0]];
							
							break;
						}
						case 3:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							break;
						}
						case 5:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							break;
						}
						case 6:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							final int result = count -setSize;

							for (int x = result-1; x >= 0; x--)
								hands[handIndex][setSize + x] = hand[combos[8][x]];

							break;
						}
						case 7:
						{
							for (int x = setSize-1; x >= 0; x--)
								hands[handIndex][x] = hand[combos[comboRow][x]];

							final int result = setSize-1;
							
							// The bounds are inclusive, so this sorts all setSize copied
							// cards.
							sortRange(hands[handIndex], 0, result);
							break;
						}
					}
					
					// Leaves the type loop, so only the highest type present rewrites the hand.
					break;
				}
			}
		}
	}
		
	// swaps two entries without a temporary variable
	static void swap(final int[] values, final int lower, final int higher) {
		// Two's-complement wraparound on overflow still restores both values exactly; lower and
		// higher must differ or the entry becomes 0.
		values[lower] += values[higher];
		values[higher] = values[lower] -values[higher];
		values[lower] -= values[higher];
	}
	
	// swaps first[offset..offset+count) with second[offset+diff..offset+diff+count)
	static void swapRange(final int[] first, final int[] second, final int offset, final int diff, final int count) {
		for (int i = offset; i < offset + count; i++) {
			// first[i] and second[i + diff] must not be the same slot, for the same reason as in
			// swap.
			first[i] += second[i + diff];
			second[i + diff] = first[i] -second[i + diff];
			first[i] -= second[i + diff];
		}
	}
	
	static void setAnimation(final int id, final int x, final int y, final int frames) {
		animId = id;
		posX = x;
		posY = y;
		remaining = frames;
		// Clearing state removes the suspend bit checked in updateAnimation.
		state = 0;
	}
	
	static int countDigits(final int value) {
		int result = value;
		int index = 0;

		// The do-while counts at least one digit, so 0 gives 1 and 10000 gives 5; the sign of a
		// negative value is not counted.
		do {
			index++;
		} while (0 != (result /= 10));

		return index;
	}
			
	// splits a step of the given length into x and y parts pointing from the first point towards the second
	static void computeStep(final int fromX, final int fromY, final int toX, final int toY, final int step, final int[] result) {
		final int diffX = Math.abs(toX - fromX);
		final int diffY = Math.abs(toY - fromY);
		int mul1 = step;
		int mul2 = diffX == 0 ? step : 0;
		int straight = 0;

		if (diffY == 0) {
			straight = step;
			mul2 = 0;
		}

		// Both differences are positive inside this branch, so neither division can divide by
		// zero.
		if (diffX > 0 && diffY > 0) {
			if (diffX > diffY) {
				final int tmp = (diffX * step) / diffY;

				if (tmp > step) {
					mul2 = (diffY * step) / diffX;
					mul1 = step;
				} else {
					mul2 = step;
					mul1 = tmp;
				}
			} else {
				final int tmp = (diffY * step) / diffX;

				if (tmp > step) {
					mul1 = (diffX * step) / diffY;
					mul2 = step;
				} else
					mul2 = tmp;
			}
		} else
			mul1 = straight;

		if (toY < fromY)
			mul2 = -mul2;
		
		if (toX < fromX)
			mul1 = -mul1;

		result[0] = mul1;
		result[1] = mul2;
	}
	
	static void drawBackground(final GlCanvas c, final ResourceLoader s) {
		final SpriteImage image = s.loadImage(51);

		// The offset moves 2 pixels per call and wraps at -64, one tile size, so the pattern
		// repeats every 32 calls.
		GameRenderer.bonusLevel -= 2;

		if (GameRenderer.bonusLevel <= -64)
			GameRenderer.bonusLevel += 64;

		int tmp = GlCanvas.logicalHeight / 64;

		if (GlCanvas.logicalHeight % 96 > 0)
			tmp += 2;

		int offsetX = GlCanvas.logicalWidth / 64 + 2;

		// Row tmp draws offsetX + tmp tiles, and the same offset is added to x and y, so the tiles
		// scroll diagonally.
		for (tmp--; tmp >= 0; tmp--) {
			int offsetY = GameRenderer.bonusLevel;
			int row = tmp * 64;
			int index = tmp + offsetX -1;
				
			while (index >= 0) {
				c.drawImage(image, index * 64 + offsetY, row + offsetY);
				index--;
			}
		}
	}

	static void sortRange(final int[] values, final int lower, final int higher) {
		// The throwaway paired array lets the paired sort order only values.
		quickSortPaired(values, new int[values.length], lower, higher);
	}
	
	// sorts values[lower..higher] ascending and moves the entries of paired along
	static void quickSortPaired(final int[] values, final int[] paired, final int lower, final int higher) {
		if (lower >= higher)
			return;

		if (higher - lower == 1) {
			if (values[lower] > values[higher]) {
				int tmp = values[lower];

				values[lower] = values[higher];
				values[higher] = tmp;
				tmp = paired[lower];

				paired[lower] = paired[higher];
				paired[higher] = tmp;
			}
		} else {
			// The middle element is the pivot and is parked at lower while the range is
			// partitioned.
			final int mid = (lower + higher) / 2;
			final int pivot = values[mid];

			values[mid] = values[lower];
			values[lower] = pivot;
			final int pivotPair = paired[mid];

			paired[mid] = paired[lower];
			paired[lower] = pivotPair;

			int tmp1 = lower + 1;
			int tmp2 = higher;
			
			while (!(tmp1 > tmp2)) {
				while (!(tmp1 > tmp2) && values[tmp1] <= pivot)
					tmp1++;
				
				// This scan needs no bound check: values[lower] holds the pivot, so it stops at
				// lower at the latest.
				while (values[tmp2] > pivot)
					tmp2--;
				
				if (tmp1 < tmp2) {
					int tmp = values[tmp1];
					values[tmp1] = values[tmp2];
					values[tmp2] = tmp;
					tmp = paired[tmp1];

					paired[tmp1] = paired[tmp2];
					paired[tmp2] = tmp;
				}
				
				// Once the scans cross, tmp2 is the pivot's final slot; both sides are then sorted
				// recursively, leaving the pivot out.
				if (tmp1 >= tmp2) {
					values[lower] = values[tmp2];
					values[tmp2] = pivot;
					paired[lower] = paired[tmp2];
					paired[tmp2] = pivotPair;

					quickSortPaired(values, paired, lower, tmp2 -1);
					quickSortPaired(values, paired, tmp2 + 1, higher);
					break;
				}
			}
		}
	}
	
	static void updateAnimation(final GlCanvas c, final ResourceLoader s) {
		int offsetX = 0;
		int offsetY = 0;
		
		// An odd state pauses the animation, and remaining is not decremented while it is paused.
		if ((1 & CardHelper.state) != 0)
			return;

		if (remaining > 0) {
			remaining--;

			final SpriteImage image = s.loadImage(animId);

			if (animId == 50) {
				final Random random = new Random();

				// nextInt() % 2 is -1, 0 or 1, so sprite 50 jitters by 0 to 2 pixels on each axis.
				offsetX = random.nextInt() % 2 + 1;
				offsetY = random.nextInt() % 2 + 1;
			}

			c.drawImage(image, CardHelper.posX + offsetX, CardHelper.posY + offsetY);
		}
	}
	
	static void drawNumber(int x, final int y, int value, final int style, final int mode, final GlCanvas c, final ResourceLoader s) {
		int column = 0;
		int digitCount = 0;
		// The four tables are indexed by style (0 to 3); each offsets row gives the x position of
		// each column for up to five digits.
		final int[] imageIds = new int[]{61, 16, 58, 62};
		final int[] widths = new int[]{16, 12, 12, 16};
		final int[] heights = new int[]{18, 16, 16, 18};
		final int[][] offsets = new int[4][];
		
		offsets[0] = new int[]{0, 16, 32, 48, 64};
		offsets[1] = new int[]{0, 12, 24, 36, 48};
		offsets[2] = new int[]{0, 12, 24, 36, 48};
		offsets[3] = new int[]{0, 16, 32, 48, 64};

		// digits are stored lowest first
		for (int i = 0; i < 10; i++) {
			GameRenderer.scratchInts[digitCount] = value % 10;
			digitCount++;
			value /= 10;
			if (value == 0)
				break;
		}
	
		final SpriteImage image = s.loadImage(imageIds[style]);
		
		// Digits are drawn highest first, and each digit value is used directly as the frame index
		// in the digit strip.
		for (int i = digitCount -1; i >= 0; i--) {
			c.drawImageClipped(image, GameRenderer.scratchInts[i], widths[style], heights[style], x + offsets[style][column], y);
			column++;
		}

		// optional sign glyph in front of the number
		if ((mode & 1) != 0)
			c.drawImageClipped(image, (mode & 4) != 0 ? 12: ((mode & 2) >> 1) + 10, widths[style], heights[style], x -widths[style], y);
	}
	
	static void drawNumberAligned(final int x, final int y, final int style, final int value, final int width, final int mode, final GlCanvas c, final ResourceLoader s) {
		final int digits = countDigits(value);
		final int[][] offsets = new int[][]{{0, 8, 16, 24, 32}, {0, 6, 12, 18, 24}, {0, 6, 12, 18, 24}, {0, 8, 16, 24, 32}};
		// Each missing digit moves the number right by half a glyph width, which centres it in the
		// field; value 300 with width 5 in style 3 starts at x + 16.
		int pad = width -digits;
		
		if (pad < 0)
			pad = 0;

		drawNumber(x + offsets[style][pad], y, value, style, mode, c, s);
	}
}
