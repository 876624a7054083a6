package com.dalrevan.FairyTaleCard13Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.TextView;
import app.util.Animator;
import app.util.GlCanvas;
import app.util.SpriteImage;

public class GameRenderer implements GLSurfaceView.Renderer
{

	private long							startTime;
	public Handler							handler;
	public int								mode;

	public static boolean configLoaded;

	private Paint paint;

	public ProgressDialog		progressDialog;

	private TextView	statusText;
	
	private AdManager					loader;
	
	int frameCount;

	static SpriteCache			imageBank;
	static ScriptDecoder						actDataHolder;
	public boolean paused2;

	static Animator	animator;
	static GlCanvas						canvas;
	static ShuffledRange[][] cardDataGrid;
	byte								mode2;
	static int[]						matchedSlots;
	static ScriptState[]						cardSprites;
	static CardSprite[]							cards;
	static SpriteItem[]						actors;
	int										active2;
	final int[]							dirX;
	final int[]							animOffsets;
	float									scale;
	int										cardHeight;
	int										spriteCount;
	FrameData[]									sprites;
	static int[]						bonusPoints;
	static int									bonusCount3;
	int										cursor;
	int										counter2;
	int										selectedId;
	boolean[]								buttonPressed;
	int										animStep;
	int										cardCount;
	int										frameIndex;
	static int										phase2;
	static int										subPhase;
	static int										phase;
	static int										selectedIndex;
	int										actionCount;
	boolean									autoPlay;
	boolean									soundOn;
	FairyTaleCard13Lite				activity;
	long									elapsed;
	int										chainCount;
	boolean									dirty2;
	boolean									isDragging;
	boolean									movingLeft;
	boolean									allowAdvance;
	byte									direction;
	int[]							buttonTimers;
	boolean									canScroll;
	int										fadeDuration;
	int[]							handTimers;
	int[][]									lookup;
	int[][]									cardGrid2;
	float									fadeAlpha;
	int										anchorX;
	int										timer;
	int										bonusCount;
	int										fxTimer;

	void drawScene()
	{
		canvas.fillRectClipped(0, 0, canvas.logicalWidth, canvas.logicalHeight, 0);
		SpriteImage img1 = imageBank.loadImage(56);
		// The vertical position uses the image width. Subtraction binds tighter than >>, so this
		// is (height - width) / 2.
		canvas.drawImage(img1, 0, canvas.logicalHeight - img1.getWidth() >> 1);
		switch (phase2)
		{
		case 0:
			{
				// The text box is 20 narrower than the screen and centred with a 10-pixel margin.
				// The scroll offset bonusCount3 is added to the screen height, so the text starts
				// below the screen. The return value is stored in buttonTimers[0].
				buttonTimers[0] = canvas.drawText(GameTables.stringL, canvas.fontSize, 0, canvas.logicalWidth - 20,
						0, canvas.countLines(GameTables.stringL, canvas.logicalWidth - 20), (canvas.logicalWidth - (canvas.logicalWidth - 20)) / 2,
						bonusCount3 + canvas.logicalHeight, 0xf0f0f0, 1);
				break;
			}
		case 1:
			{
				canvas.drawTextStroked("THE END", canvas.logicalWidth - canvas.measureText("THE END") >> 1, canvas.logicalHeight
						- canvas.fontSize >> 1, 0xf0f0f0, 0x1400c8);
				if (!configLoaded)
				{
					int[] arrayOfInt = { 0xfac8fd, 16777215, 9960094, 13553654, 8355711, 8388479 };

					// The colour table index is CardHelper.flags & 3, so only the first four
					// entries are used.
					canvas.drawTextStroked("新增愛麗絲與紳士兔", canvas.logicalWidth - canvas.measureText("新增愛麗絲與紳士兔") >> 1, canvas.fontSize,
							arrayOfInt[(CardHelper.flags & 3)], 0);
				}
				// Resets the script state to position 1 and base 0 before every step, so the same
				// frame is replayed each draw.
				cardSprites[0].pos = 1;
				cardSprites[0].base = 0;
				actDataHolder.step(cardSprites[0]);
				drawSprite(cardSprites[0], canvas.logicalWidth - 55, canvas.logicalHeight - 50, 0);
				break;
			}
		}
	}

	boolean consumeDelay()
	{
		// Counts timer down once per call; returns true while a delay is still running.
		if (timer > 0)
		{
			timer -= 1;
			return true;
		}
		return false;
	}

	void copySprite(FrameData paramSprite1, FrameData paramSprite2)
	{
		paramSprite1.offsetBytes = paramSprite2.offsetBytes;
		paramSprite1.lengthBytes = paramSprite2.lengthBytes;
		paramSprite1.format = paramSprite2.format;
		paramSprite1.bitmapId = paramSprite2.bitmapId;
		paramSprite1.pixelCount = paramSprite2.pixelCount;
		paramSprite1.cropX = paramSprite2.cropX;
		paramSprite1.cropY = paramSprite2.cropY;
		paramSprite1.depth = paramSprite2.depth;
		paramSprite1.flags = paramSprite2.flags;
		paramSprite1.originX = paramSprite2.originX;
		paramSprite1.buffer.pos = paramSprite2.buffer.pos;
		paramSprite1.buffer.base = paramSprite2.buffer.base;
		paramSprite1.buffer.bitCount = paramSprite2.buffer.bitCount;
		paramSprite1.buffer.bitValue = paramSprite2.buffer.bitValue;
		paramSprite1.buffer.prevPos = paramSprite2.buffer.prevPos;
		paramSprite1.buffer.prevBase = paramSprite2.buffer.prevBase;
		paramSprite1.buffer.stepLength = paramSprite2.buffer.stepLength;
		paramSprite1.buffer.nextPos = paramSprite2.buffer.nextPos;
		paramSprite1.buffer.tone = paramSprite2.buffer.tone;
		paramSprite1.buffer.flags = paramSprite2.buffer.flags;
		paramSprite1.buffer.envelope = paramSprite2.buffer.envelope;
		paramSprite1.buffer.delta = paramSprite2.buffer.delta;
		paramSprite1.buffer.startTone = paramSprite2.buffer.startTone;
		paramSprite1.buffer.endTone = paramSprite2.buffer.endTone;
		paramSprite1.buffer.pitchBend = paramSprite2.buffer.pitchBend;
		paramSprite1.buffer.gain = paramSprite2.buffer.gain;
		paramSprite1.buffer.loopCount = paramSprite2.buffer.loopCount;
		paramSprite1.buffer.repeatCount = paramSprite2.buffer.repeatCount;
		paramSprite1.buffer.toneFreq = paramSprite2.buffer.toneFreq;
		paramSprite1.buffer.volume = paramSprite2.buffer.volume;
	}

	void showLoadingDialog()
	{
		progressDialog = new ProgressDialog(activity);
		// The first ProgressDialog object is replaced at once by the one show returns.
		progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
		Thread loadingThread = new Thread()
		{
			@Override
			public void run()
			{
			}
		};
		loadingThread.start();
	}

	int updateState()
	{
		// Runs as a small state machine: frame 10 shows the interstitial and moves to 20; at 20
		// the game is unpaused and the handler gets message 1. It returns 1 only at 0 and 20.
		switch (frameCount)
		{
		case 0:
			return 1;
		case 10:
			loader.showInterstitial();
			frameCount = 20;
			return 0;
		case 20:
			setPauseState(0);
			handler.sendEmptyMessage(1);
			frameCount = 0;
			return 1;
		}
		return 0;
	}

	void clearSprites()
	{
		// Assumes the sprites array holds at least 64 entries. Each buffer is detached before its
		// slot is cleared.
		for (int i = 63; i >= 0; i -= 1)
		{
			if (sprites[i] != null)
				sprites[i].buffer = null;
			sprites[i] = null;
		}
		spriteCount = 0;
	}

	void updateSprites()
	{
		if (spriteCount <= 0)
			return;
		FrameData[] arrayOfSprite1 = sprites;
		int i = spriteCount - 1;
		while (i >= 0)
		{
			FrameData localSprite1;
			// Each sprite's flags works as a lifetime counter: it drops by one every tick, and
			// most behaviours add it back, so only sprites whose case does not re-increment it (or
			// that set it to -1) expire.
			int j = (localSprite1 = arrayOfSprite1[i]).flags - 1;
			localSprite1.flags = j;
			// The low four bits of originX select the per-tick behaviour below; the higher bits
			// hold state flags that the cases set and clear.
			int k = arrayOfSprite1[i].originX & 0xF;
			if (j <= 0)
			{
				--i;
			}
			else
			{
				FrameData localSprite2;
				switch (k)
				{
				case 1:
					j = (localSprite2 = localSprite1).flags + 1;
					localSprite2.flags = j;
					// Case 1 moves offsetBytes by bitmapId as a velocity. A stopped sprite
					// (velocity 0) is given -48 or 48 from movingLeft or isDragging; if both are
					// set, isDragging wins because it is checked second.
					j = (localSprite2 = localSprite1).offsetBytes + localSprite2.bitmapId;
					localSprite1.offsetBytes = j;
					if (localSprite1.bitmapId == 0)
					{
						if (movingLeft)
						{
							localSprite1.bitmapId = -48;
							if ((localSprite1.originX & 0x20) != 0)
								localSprite1.buffer.base = 16;
							else if ((localSprite1.originX & 0x30) == 0)
								localSprite1.buffer.base = 17;
						}
						if (isDragging)
						{
							localSprite1.bitmapId = 48;
							if ((localSprite1.originX & 0x10) != 0)
								localSprite1.buffer.base = 11;
							else if ((localSprite1.originX & 0x30) == 0)
								localSprite1.buffer.base = 12;
						}
					}
					if (localSprite1.bitmapId >= 0)
					{
						if (localSprite1.bitmapId <= 0)
							break;
						if ((localSprite1.originX & 0x20) != 0)
						{
							// Going right with bit 0x20: past 538 it wraps to -58. Landing in
							// 0..47 snaps it to -20, moves it to the 0x10 state and stops it.
							if (j > 538)
							{
								localSprite1.offsetBytes = -58;
							}
							else if ((j >= 0) && (j < 48))
							{
								(localSprite1).originX = (short) ((localSprite1).originX & 0xFFDF);
								(localSprite1).originX = (short) ((localSprite1).originX | 0x10);
								localSprite1.offsetBytes = -20;
								localSprite1.bitmapId = 0;
								canScroll = false;
							}
						}
						else if ((localSprite1.originX & 0x10) != 0)
						{
							if (j >= 210)
							{
								(localSprite1).originX = (short) ((localSprite1).originX & 0xFFCF);
								(localSprite1).originX = (short) ((localSprite1).originX | 0x40);
								localSprite1.offsetBytes = 210;
								localSprite1.bitmapId = 0;
								canScroll = false;
							}
						}
						else if (j >= 455)
						{
							(localSprite1).originX = (short) ((localSprite1).originX & 0xFFEF);
							(localSprite1).originX = (short) ((localSprite1).originX | 0x20);
							localSprite1.offsetBytes = 455;
							localSprite1.bitmapId = 0;
							canScroll = false;
						}
					}
					else if ((localSprite1.originX & 0x10) != 0)
					{
						// Going left with bit 0x10: below -58 it wraps to 538, the mirror of the
						// rightward wrap. Stopping at 455 puts it in the 0x20 state.
						if (j < -58)
						{
							localSprite1.offsetBytes = 538;
						}
						else if (j <= 480)
						{
							if (j > 432)
							{
								(localSprite1).originX = (short) ((localSprite1).originX & 0xFFEF);
								(localSprite1).originX = (short) ((localSprite1).originX | 0x20);
								localSprite1.offsetBytes = 455;
								localSprite1.bitmapId = 0;
								canScroll = false;
							}
						}
					}
					else if ((localSprite1.originX & 0x20) != 0)
					{
						if (j <= 210)
						{
							(localSprite1).originX = (short) ((localSprite1).originX & 0xFFCF);
							(localSprite1).originX = (short) ((localSprite1).originX | 0x40);
							localSprite1.offsetBytes = 210;
							localSprite1.bitmapId = 0;
							canScroll = false;
						}
					}
					else if (j <= 0)
					{
						(localSprite1).originX = (short) ((localSprite1).originX & 0xFFDF);
						(localSprite1).originX = (short) ((localSprite1).originX | 0x10);
						localSprite1.offsetBytes = -20;
						localSprite1.bitmapId = 0;
						canScroll = false;
					}
					break;
				case 2:
					localSprite1.flags += 1;
					localSprite1.offsetBytes += localSprite1.bitmapId;
					localSprite1.lengthBytes += localSprite1.pixelCount;
					if (localSprite1.depth > 0)
					{
						j = (localSprite2 = localSprite1).depth - 1;
						localSprite2.depth = (byte) j;
						if (j == 0)
							(localSprite1).originX = (short) ((localSprite1).originX & 0xFEFF);
					}
					else if ((localSprite1.cropY > 0) && (localSprite1.lengthBytes > localSprite1.cropY))
					{
						localSprite1.pixelCount = 0;
						localSprite1.lengthBytes = localSprite1.cropY;
					}
					break;
				case 3:
					localSprite1.flags += 1;
					byte[] volumes = { 9, 15, 10, 1, 2, 11 };
					// The tone is 1000 plus a table entry indexed by selectedIndex, so
					// selectedIndex must stay within 0..5.
					localSprite1.buffer.toneFreq = (short) ((new byte[] { 15, 15, 15, 18, 18, 15 })[selectedIndex] + 1000);
					if (selectedIndex == 4)
						if (soundOn)
							localSprite1.buffer.volume = 2;
						else
							localSprite1.buffer.volume = 3;
					else
						localSprite1.buffer.volume = volumes[selectedIndex];
					break;
				case 4:
					localSprite1.flags += 1;
					if (localSprite1.cropX >= 0)
					{
						// A non-negative cropX indexes matchedSlots. A negative slot value sets
						// bit 0x100; otherwise the bit is cleared and the slot value picks the
						// tone.
						if (matchedSlots[localSprite1.cropX] < 0)
						{
							(localSprite1).originX = (short) ((localSprite1).originX | 0x100);
						}
						else
						{
							(localSprite1).originX = (short) ((localSprite1).originX & 0xFEFF);
							localSprite1.buffer.toneFreq = (short) (matchedSlots[localSprite1.cropX] + 1 + 1000);
						}
						break;
					}
					// With no slot index, the sprite is shown only while some sprite has base 13
					// and velocity 0. Each non-matching sprite sets 0x100 again, and a match
					// clears it.
					for (j = 0; j < spriteCount; j += 1)
					{
						if ((sprites[j].buffer.base == 13) && (sprites[j].bitmapId == 0))
						{
							localSprite1.originX = (short) ((localSprite1).originX & 0xFEFF);
							localSprite1.buffer.toneFreq = (short) (selectedId + 1 + 1000);
							localSprite1.buffer.volume = 7;
							if (!configLoaded)
							{
								if ((selectedId == 12) || (selectedId == 13))
									(localSprite1).originX = (short) ((localSprite1).originX | 2048);
								else
									(localSprite1).originX = (short) ((localSprite1).originX & 0xF7FF);
							}

							(localSprite1).originX = (short) ((localSprite1).originX & 0xF7FF);

							// The loop variable j is reused here. The break after this loop leaves
							// the outer search as well.
							for (j = 0; j < 3; j += 1)
								if ((matchedSlots[j] >= 0) && (selectedId == matchedSlots[j]))
								{
									localSprite1.buffer.volume = 2;
									break;
								}
							break;
						}
						(localSprite1).originX = (short) ((localSprite1).originX | 0x100);
					}

					break;
				case 5:
					localSprite1.flags += 1;
					// bitmapId is taken as a 1-based index into actors; the sprite ends once that
					// actor's value reaches 9.
					if (actors[(localSprite1.bitmapId - 1)].value == 9)
						localSprite1.flags = -1;
					break;
				case 6:
					// During phase 8 or 9, or subPhase 12, the sprite is ended and its card's
					// index is set to 8.
					if ((phase != 8) && (phase != 9) && (subPhase != 12))
					{
						localSprite1.flags += 1;
						if (localSprite1.depth > 0)
							(localSprite1).depth -= 1;
						else
							localSprite1.lengthBytes += localSprite1.pixelCount;
						if ((localSprite1.cropY > 0) && (localSprite1.bitmapId < 5) && (localSprite1.depth == 0)
								&& (localSprite1.lengthBytes > localSprite1.cropY))
						{

							localSprite1.pixelCount = 0;
							localSprite1.lengthBytes = localSprite1.cropY;
							if (localSprite1.bitmapId == 0)
								localSprite1.buffer.base = 29;
							else if (localSprite1.bitmapId == 1)
								localSprite1.buffer.base = 33;
							else
								localSprite1.buffer.base = 33;
							localSprite1.bitmapId = 5;
							// Only the sprite for card 0 starts the 30-tick delay and moves
							// subPhase on.
							if (localSprite1.cropX == 0)
							{
								timer = 30;
								if (CardSprite.lastIndex == 4)
									subPhase = 11;
								else
									subPhase = 1;
							}

						}

						// The card's format follows the sprite's lengthBytes shifted by -54, for
						// example lengthBytes 150 gives format 96.
						cards[localSprite1.cropX].format = localSprite1.lengthBytes - 90 + 32 + 4;
						break;
					}

					localSprite1.flags = -1;
					cards[localSprite1.cropX].index = 8;

					break;
				case 8:
					localSprite1.flags += 1;
					if (localSprite1.depth > 0)
					{
						(localSprite1).depth -= 1;
					}
					else
					{
						j = localSprite1.lengthBytes + localSprite1.pixelCount;
						localSprite1.lengthBytes = j;
						// In case 8, cropX works as a turning bound that bounces lengthBytes by
						// one step at a time. Each reversal sets the next bound 3 past cropY the
						// other way, giving an oscillation about cropY.
						if (localSprite1.bitmapId == -1)
						{
							if (j > localSprite1.cropX)
							{
								localSprite1.lengthBytes = localSprite1.cropX;
								localSprite1.bitmapId = -2;
								localSprite1.pixelCount = -1;
								(localSprite1).cropX = (short) ((localSprite1).cropY - 3);
							}
						}
						else if (localSprite1.bitmapId == -2)
							if (j < localSprite1.cropX)
							{
								localSprite1.lengthBytes = localSprite1.cropX;
								localSprite1.bitmapId = -1;
								localSprite1.pixelCount = 1;
								(localSprite1).cropX = (short) ((localSprite1).cropY + 3);
							}
						if ((localSprite1.cropY > 0) && (localSprite1.bitmapId == 0) && (localSprite1.lengthBytes > localSprite1.cropY))
						{
							localSprite1.bitmapId = -2;
							localSprite1.pixelCount = -1;
							localSprite1.lengthBytes = localSprite1.cropY;
							(localSprite1).cropX = (short) ((localSprite1).cropY - 3);
						}
					}
					break;
				case 9:
					localSprite1.flags += 1;
					break;
				case 10:
					// Case 10 does not re-add to flags, so the sprite lasts only as long as its
					// initial flags count allows, unless it is ended early.
					if (localSprite1.depth > 0)
					{
						j = (localSprite2 = localSprite1).depth - 1;
						localSprite2.depth = (byte) j;
						if (j == 0)
							(localSprite1).originX = (short) ((localSprite1).originX & 0xFEFF);
					}
					else if (((localSprite1.originX & 0x400) != 0) && (timer < 24))
					{
						localSprite1.flags = -1;
					}
				}
				--i;
			}
		}
		i = 0;
		while (i < spriteCount)
		{
			// Expired sprites (flags <= 0) are removed by moving the last live entry into the
			// freed slot, so order is not preserved here; the sort below restores it. The index is
			// stepped back so the moved entry is checked too.
			if (arrayOfSprite1[i].flags <= 0)
			{
				(arrayOfSprite1[i]).buffer = null;
				arrayOfSprite1[i] = null;
				--spriteCount;
				arrayOfSprite1[i] = arrayOfSprite1[spriteCount];
				i -= 1;
			}
			++i;
		}

		// Shell sort of the sprites by draw order
		FrameData localSprite3 = new FrameData();
		localSprite3.buffer = new ScriptState();

		// Shell sort by ascending format, halving the gap each pass (e.g. 10 sprites: gaps 5, 2,
		// 1). Entries are swapped by copying every field through the scratch sprite, so each array
		// slot keeps its own FrameData object and buffer.
		for (int i2 = spriteCount / 2; i2 > 0; i2 = i2 >> 1)
		{
			for (i = 0; i < i2; i += 1)
			{
				int j = i + i2;
				while (j < spriteCount)
				{
					int k = j - i2;
					while (k >= i)
					{
						if (sprites[k].format <= sprites[(k + i2)].format)
							break;
						copySprite(localSprite3, sprites[k]);
						copySprite(sprites[k], sprites[(k + i2)]);
						copySprite(sprites[(k + i2)], localSprite3);
						k -= i2;
					}

					j += i2;
				}

			}
		}

		localSprite3.buffer = null;
	}

	void releaseAudio()
	{
		GameRenderer.imageBank.clearSpriteSlots();
		GameRenderer.imageBank.clearImages();
		animator.reset();
	}

	void releaseMemory()
	{
		GameRenderer.imageBank.clearSpriteSlots();
		GameRenderer.imageBank.clearImages();
		System.gc();
	}
}
