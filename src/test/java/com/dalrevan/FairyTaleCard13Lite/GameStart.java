package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.util.GlCanvas;
import glhost.StandInGL;

/**
 * The start: builds the activity, plays the GL host's part (surface created, 480x320, then frames
 * with the main looper idled between them), sends the taps given as -Dtaps=frame:x,y;... in
 * logical coordinates (frame:x,y>x2,y2 drags; frame:back, pause, resume, yes or no for the back key,
 * the app's pause and resume and the exit dialog's buttons), and prints each change of the screen
 * state, the music asked for and each sound file played. -Dframes sets the run length.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /** The activity, its renderer and a stand-in GL, driven frame by frame. */
    static class Host {
        // Runs before the activity is built: a host is a new start of the app.
        private final boolean adsFresh = clearAdGuards();
        /**
         * setup() runs create, start and resume; as field initializers run in order, adsFresh
         * above is set first.
         */
        final ActivityController<FairyTaleCard13Lite> controller = Robolectric.buildActivity(FairyTaleCard13Lite.class).setup();
        final FairyTaleCard13Lite activity = controller.get();
        final GameRenderer renderer = activity.renderer;
        final GL10 gl = StandInGL.create();
        int frame;
        /**
         * pressedAt is the wall time of the last frame that saw a touch; framedAt is when the
         * latest frame began.
         */
        private long pressedAt;
        private long framedAt;
        private final Map<String, Integer> shown = new HashMap<>();
        /** Raw sound files handed to a MediaPlayer, music or effect, in order. */
        final List<String> sounds = Collections.synchronizedList(new ArrayList<>());

        Host() throws Exception {
            // Robolectric's MediaPlayer plays the raw files m00..m25, each named by its place in the apk.
            Map<Long, String> names = new HashMap<>();
            for (int n = 0; n < 26; n++) {
                String name = String.format("m%02d", n);
                try (AssetFileDescriptor fd = activity.getResources().openRawResourceFd(R.raw.m00 + n)) {
                    // The file descriptor transform gets only the descriptor and offset, so each
                    // file's start offset is the key back to its name.
                    names.put(fd.getStartOffset(), name);
                }
                // Each file gets a 1000 ms length and no preparation delay, so playback completes
                // on its own.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            // Returning the name matches the data source registered above, so the shadow finds its
            // media info.
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                sounds.add(names.get(offset));
                return names.get(offset);
            });
            // Loads MediaPlayer's classes here, not on the first music thread, which would take
            // so long that later music asked for meanwhile is dropped.
            new MediaPlayer().release();
            // No frame pacing: frames run as fast as they are asked for.
            Field budget = GameRenderer.class.getDeclaredField("frameBudgetNanos");
            budget.setAccessible(true);
            budget.setLong(renderer, 0L);
            // The surface is created and sized before any frame, as the GL thread does.
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, 480, 320);
        }

        void frame() {
            framedAt = System.currentTimeMillis();
            renderer.onDrawFrame(gl);
            // Runs what the activity posted to the main looper (dialogs, ad callbacks) between
            // frames.
            shadowOf(Looper.getMainLooper()).idle();
            frame++;
        }

        /**
         * Touches (x, y) in logical coordinates for one frame and lets go the frame after. A key
         * counts as pressed anew only 150 ms after its last press, so a tap waits that long first.
         */
        void tap(int x, int y) throws InterruptedException {
            drag(x, y, x, y);
        }

        /** Touches (x, y), moves to (x2, y2) and lets go there, a frame for each. */
        void drag(int x, int y, int x2, int y2) throws InterruptedException {
            // Unless a frame has run more than 150 ms after the last press, one runs after a wait:
            // the key's slot sees the wait there, which ends a double tap.
            if (framedAt - pressedAt <= 160) {
                // For example, with the last press at t and a frame at t + 100, this sleeps until
                // t + 161 and then runs a frame; Math.max keeps the sleep at zero once that time
                // has passed.
                Thread.sleep(Math.max(0, 161 - (System.currentTimeMillis() - pressedAt)));
                frame();
            }
            touch(MotionEvent.ACTION_DOWN, x, y);
            frame();
            // Only a drag sends a move; a tap is down then up at one point.
            if (x2 != x || y2 != y) {
                touch(MotionEvent.ACTION_MOVE, x2, y2);
                frame();
            }
            touch(MotionEvent.ACTION_UP, x2, y2);
            frame();
            // The last frame that saw the touch: the press's time.
            pressedAt = framedAt;
        }

        private void touch(int action, int x, int y) {
            float px = x / GlCanvas.screenScaleX;
            float py = y / GlCanvas.screenScaleY + GlCanvas.scaledWidth;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
            activity.glView.dispatchTouchEvent(event);
            event.recycle();
        }

        /** A tap or drag "x,y" or "x,y>x2,y2", the back key, pause or resume of the app, or "yes" or "no" in a dialog. */
        void act(String action) throws InterruptedException {
            switch (action) {
                case "back":
                    // Only the down event is sent for the back key.
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "yes":
                case "no":
                    // Needs a dialog to have been shown; the latest one is answered.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(action.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    break;
                default:
                    // "x,y" becomes "x,y>x,y", so the split always yields four numbers: "55,100"
                    // gives 55, 100, 55, 100.
                    String[] xy = (action.contains(">") ? action : action + ">" + action).split("[,>]");
                    drag(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()), Integer.parseInt(xy[2].trim()), Integer.parseInt(xy[3].trim()));
                    // drag has run its own frames; the other actions get one frame after.
                    return;
            }
            frame();
        }

        /** Runs frames until done holds, at most most frames; says whether it holds. */
        boolean until(int most, BooleanSupplier done) {
            // Unlike await, this returns false rather than failing.
            for (int i = 0; i < most && !done.getAsBoolean(); i++) {
                frame();
            }
            return done.getAsBoolean();
        }

        /** Runs frames until reached holds, failing with what and the screen after 400 frames. */
        void await(String what, BooleanSupplier reached) {
            assertTrue("not reached: " + what + " (at " + GameRenderer.stage + "/" + GameRenderer.subScreen + "/"
                    + GameRenderer.subPhase + "/" + GameRenderer.phase + ")", until(400, reached));
        }

        /**
         * A player's tap after a pause. A press less than 150 ms after the last one, as the frames
         * before it see the time, counts as a double tap; frames here are fast, so an idle frame
         * after the wait resets the key.
         */
        void tapAfterPause(int x, int y) throws InterruptedException {
            // 200 ms is past the 150 ms double-tap window; the frame lets the key's slot see the
            // wait.
            Thread.sleep(200);
            frame();
            tap(x, y);
        }

        /** Taps (x, y) until done holds, a tap and up to 300 frames at a time, ten at most. */
        void tapUntil(int x, int y, BooleanSupplier done) throws Exception {
            // At most ten taps, each followed by up to 300 frames.
            for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
                tapAfterPause(x, y);
                until(300, done);
            }
            assertTrue(done.getAsBoolean());
        }

        static boolean at(int stage, int subScreen) {
            return GameRenderer.stage == stage && GameRenderer.subScreen == subScreen;
        }

        /** The ad guards are per process; a host before this one may have left one set. */
        private static boolean clearAdGuards() {
            // The flags are static, so they outlive a host; returning true lets this run as a
            // field initializer.
            AdManager.bannerLoading = false;
            AdManager.bannerRequestPending = false;
            AdManager.interstitialLoading = false;
            return true;
        }

        /** Idles the main looper until done holds: the ad calls reach it from threads of their own. */
        static void idleUntil(BooleanSupplier done) throws Exception {
            // At most 500 rounds of 10 ms, about five seconds.
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(done.getAsBoolean());
        }

        /** Prints each screen value that changed since the last call. */
        void report() {
            show("stage", GameRenderer.stage);
            show("subScreen", GameRenderer.subScreen);
            show("phase", GameRenderer.phase);
            show("titleState", renderer.titleState);
            show("mode", renderer.mode);
            show("music", GameRenderer.soundBank.currentSound);
            // Sound threads add to the list, so iterating and clearing it must hold its lock.
            synchronized (sounds) {
                for (String sound : sounds) {
                    System.out.println("frame " + frame + ": sound " + sound);
                }
                sounds.clear();
            }
        }

        private void show(String name, int value) {
            Integer last = shown.put(name, value);
            // The first call prints every value, since nothing has been shown yet.
            if (last == null || last != value) {
                System.out.println("frame " + frame + ": " + name + " " + value);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // -Dsave=file puts a saved game (FTCS13) on the device before the game starts.
        String save = System.getProperty("save");
        if (save != null) {
            // Copied before the host is built so the game finds the save at start; Files.copy
            // throws if the file is already there.
            Files.copy(Paths.get(save), new File(RuntimeEnvironment.getApplication().getFilesDir(), "FTCS13").toPath());
        }
        Host host = new Host();
        Map<Integer, String> taps = new HashMap<>();
        // Each entry is "frame:action"; an empty property splits to one empty string, which is
        // skipped, and a later entry for the same frame replaces an earlier one.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isEmpty()) {
                taps.put(Integer.parseInt(tap.substring(0, tap.indexOf(':')).trim()), tap.substring(tap.indexOf(':') + 1).trim());
            }
        }
        int frames = Integer.getInteger("frames", 300);
        // -Dhand=c1,...,c13 deals the player these cards in place of the shuffled deal, the rest
        // in order to the other seats.
        String hand = System.getProperty("hand");
        while (host.frame < frames) {
            // Applied once, the first time the deal screen (12/2) shows.
            if (hand != null && GameRenderer.stage == 12 && GameRenderer.subScreen == 2) {
                boolean[] used = new boolean[52];
                String[] cards = hand.split(",");
                for (int k = 0; k < 13; k++) {
                    host.renderer.handCards[0][k] = Integer.parseInt(cards[k].trim());
                    used[host.renderer.handCards[0][k]] = true;
                }
                // Slots k = 13..51 go to seat k / 13, slot k % 13, in ascending card order: a hand
                // of cards 0..12 gives seat 1 cards 13..25.
                for (int card = 0, k = 13; k < 52; card++) {
                    if (!used[card]) {
                        host.renderer.handCards[k / 13][k++ % 13] = card;
                    }
                }
                hand = null;
            }
            // An action runs several frames, so one scheduled for a frame it passes over is never
            // sent.
            String tap = taps.remove(host.frame);
            if (tap != null) {
                System.out.println("frame " + host.frame + ": " + tap);
                host.act(tap);
            } else {
                host.frame();
            }
            host.report();
        }
    }
}
