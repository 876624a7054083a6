package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GlCanvas;

/** Free mode: the title's choice 2, three opponents, the stakes, then the lobby and a hand. */
@RunWith(RobolectricTestRunner.class)
public class FreeModeTest {
    private GameStart.Host host;
    private final List<String> screens = new ArrayList<>();

    /**
     * Logs the screen as "stage/subScreen" only when it differs from the last one logged, so the
     * log is the path of screens with repeats collapsed.
     */
    private void frame() {
        host.frame();
        String screen = GameRenderer.stage + "/" + GameRenderer.subScreen;
        if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen)) {
            screens.add(screen);
        }
    }

    private void until(BooleanSupplier done) {
        // Gives up after 3000 frames; the failure message lists every screen passed on the way.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            frame();
        }
        assertTrue("stuck at " + screens, done.getAsBoolean());
    }

    /** A key counts as newly pressed only 150 ms after its last press, so taps are spaced. */
    private void tap(int x, int y) throws Exception {
        Thread.sleep(160);
        // This frame lets the key's slot see the 160 ms wait before the press, so the tap is not
        // read as a double tap.
        frame();
        host.tap(x, y);
    }

    /** Drags from x1 to x2 at height y, as a finger does across the character select. */
    private void swipe(int x1, int x2, int y) {
        touch(MotionEvent.ACTION_DOWN, x1, y);
        touch(MotionEvent.ACTION_MOVE, x2, y);
        touch(MotionEvent.ACTION_UP, x2, y);
        // The next drag or tap must land on a settled character, so this waits for the carousel to
        // stop and the select to return to step 2.
        until(() -> host.renderer.selectStep == 2 && !host.renderer.carouselSliding);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Logical coordinates to view pixels, the same mapping as GameStart.Host.touch; the two
        // must change together.
        MotionEvent event = MotionEvent.obtain(now, now, action, x / GlCanvas.screenScaleX,
                y / GlCanvas.screenScaleY + GlCanvas.scaledWidth, 0);
        host.activity.glView.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    @Test
    public void picksThreeOpponentsAndTheStakesThenPlaysAHand() throws Exception {
        host = new GameStart.Host();
        GameRenderer r = host.renderer;
        until(() -> GameRenderer.stage == 10 && r.titleState == 20);
        tap(55, 160); // free mode: select, then confirm
        tap(55, 160);
        until(() -> GameRenderer.subScreen == 6 && r.selectStep == 2);

        // A drag to the left steps back from character 1 to 14, which is locked before the story
        // is cleared.
        swipe(300, 200, 250);
        assertEquals(13, r.selectedId);
        tap(86, 90);
        // Picking the locked character leads to step 99 and leaves the first opponent slot empty
        // (-1).
        assertEquals(99, r.selectStep);
        assertEquals(-1, GameRenderer.opponentIds[0]);
        // With no frame pacing, frames take almost no wall time, so the sleep lets time pass
        // before step 99 gives way.
        Thread.sleep(2100);
        until(() -> r.selectStep == 2);

        // The three opponent slots, 150 apart.
        int[] slotX = {86, 236, 386};
        for (int slot = 0; slot < 3; slot++) {
            // From character 13 a drag to the right wraps to 0, so the three slots get 0, 1 and 2.
            swipe(200, 300, 250); // a drag to the right steps to the next character
            tap(slotX[slot], 90);
        }
        assertArrayEquals(new int[] {0, 1, 2}, GameRenderer.opponentIds);
        assertEquals(4, r.selectStep);
        tap(80, 265); // confirm the three
        until(() -> GameRenderer.subScreen == 1);

        int startScore = r.stakeSettings.startScore;
        int rate = r.stakeSettings.rate;
        tap(400, 170); // right arrow on the start score
        tap(250, 185); // the score rate row
        tap(400, 170);
        // One right arrow adds 100 to the start score, and 1 to the rate once the rate row is
        // selected.
        assertEquals(startScore + 100, r.stakeSettings.startScore);
        assertEquals(rate + 1, r.stakeSettings.rate);
        tap(300, 235); // start
        until(() -> GameRenderer.subScreen == 10 && GameRenderer.phase == 1);
        // Every seat, the player's included, starts with the new start score.
        assertArrayEquals(new int[] {startScore + 100, startScore + 100, startScore + 100, startScore + 100}, GameRenderer.seatChips);

        tap(80, 265); // the lobby's continue
        until(() -> GameRenderer.stage == 12 && GameRenderer.subScreen == 7 && GameRenderer.phase == 1);
        assertEquals(List.of("0/0", "5/0", "10/0", "11/5", "11/6", "11/1", "11/10", "12/0", "12/1", "12/2",
                "12/6", "12/7"), screens);
    }

    @Test
    public void aSpriteInDrawMode2TakesItsShiftTableTint() throws Exception {
        host = new GameStart.Host();
        ScriptState portrait = new ScriptState();
        portrait.imageId = 1002;
        GameRenderer.drawSprite(portrait, 0, 0, 2);
        // Drawing in mode 2 fills row 1 of the shift table with the loader's red, green and blue
        // tints, in that order.
        assertArrayEquals(GameRenderer.shiftTable[1], new int[] {ResourceLoader.redTint, ResourceLoader.greenTint, ResourceLoader.blueTint});
    }
}
