package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import app.util.GameEngine;
import app.util.SoundPlayer;

/** Music and effects as the screens ask for them, over the raw files m00..m25. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /** Raw files handed to a MediaPlayer, in order (the host's record). */
    private List<String> asked;
    /**
     * Players are added from whatever thread creates them, hence the synchronized list. Iterating
     * it still needs the synchronized blocks below.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /**
     * Waits, idling the main looper, until SoundPlayer's load and stop threads have ended and
     * the prepared players started, as a device has time to between frames.
     */
    private static void settle() throws InterruptedException {
        // Gives up after about five seconds (500 rounds of 10 ms) without failing; the assertions
        // that follow then report the state.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // SoundPlayer's threads are found by class name, so only Thread subclasses nested in
            // SoundPlayer are seen.
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().startsWith(SoundPlayer.class.getName() + "$"))
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static void step(GameStart.Host host) throws Exception {
        host.frame();
        settle();
    }

    /** A press as a player makes it: apart from the last one, so it counts as a new press. */
    private static void press(GameStart.Host host, int x, int y) throws Exception {
        Thread.sleep(200);
        step(host);
        host.tap(x, y);
        step(host);
    }

    private boolean playing(String name) {
        synchronized (players) {
            for (MediaPlayer p : players) {
                ShadowMediaPlayer s = shadowOf(p);
                if (s.getState() == State.STARTED && DataSource.toDataSource(name).equals(s.getDataSource())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every player of that file stopped and released. */
    private boolean released(String name) {
        synchronized (players) {
            for (MediaPlayer p : players) {
                ShadowMediaPlayer s = shadowOf(p);
                // Also true when no player ever had that file.
                if (s.getState() != State.END && DataSource.toDataSource(name).equals(s.getDataSource())) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<String> takeAsked() {
        // Copy and clear happen under one lock, so an entry recorded between them is not lost.
        synchronized (asked) {
            List<String> taken = new ArrayList<>(asked);
            asked.clear();
            return taken;
        }
    }

    @Test
    public void musicAndEffectsFollowTheScreensSettingsPauseAndExit() throws Exception {
        // Settings saved with music on (sound, region, volume, story cleared), as the cfg file holds them.
        new GameEngine().init(RuntimeEnvironment.getApplication());
        GameEngine.initFile("cfg");
        GameEngine.writeFile(new byte[] {1, 1, 3, 0}, 4);
        GameStart.Host host = new GameStart.Host();
        asked = host.sounds;
        // Only players created after this line are tracked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The frame bound ends the wait if the title never comes; the assertions after it then
        // fail.
        while (host.frame < 300 && !(GameRenderer.stage == 10 && host.renderer.titleState == 20)) {
            step(host);
        }
        assertEquals("logo music, then title music", Arrays.asList("m00", "m09"), takeAsked());
        assertTrue(playing("m09"));

        // Title menu: settings is the fourth button; a first press selects it, a second confirms.
        press(host, 55, 220);
        press(host, 55, 220);
        while (host.frame < 400 && host.renderer.settingsStep != 10) {
            step(host);
        }
        assertEquals(96, host.renderer.titleState);
        assertEquals(Arrays.asList("m14", "m15"), takeAsked());

        // Music off: the press still sounds, then music and effects stop.
        press(host, 340, 132);
        assertEquals(Arrays.asList("m16"), takeAsked());
        // The player must be released, not just paused, since released() wants the END state.
        assertTrue(released("m09"));
        // Music on: its press is silent (effects were off), the title music comes back.
        press(host, 180, 132);
        assertEquals(Arrays.asList("m09"), takeAsked());
        assertTrue(playing("m09"));

        // Pause stops the music; resume loads it again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host.activity);
        settle();
        assertTrue(released("m09"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host.activity);
        settle();
        assertEquals(Arrays.asList("m09"), takeAsked());
        assertTrue(playing("m09"));

        // Back key: the exit sequence ends in the exit dialog; "yes" releases every player, the
        // effects' too (which nothing else stops), so nothing sounds on.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Bounded like the waits above, so a missing dialog makes the next line fail instead of
        // looping.
        while (host.frame < 600 && ShadowAlertDialog.getLatestAlertDialog() == null) {
            step(host);
        }
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(host.activity.isFinishing());
        // Every player, effects included, must be off; END or any other state but STARTED passes.
        synchronized (players) {
            for (MediaPlayer p : players) {
                assertNotEquals(State.STARTED, shadowOf(p).getState());
            }
        }
    }
}
