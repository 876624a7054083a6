/*
 * Plays music or one-shot effects from raw resources, where sound number n is resource resId + n.
 * Music runs on players[0] and is built on a background thread that prepares asynchronously;
 * playOnce plays effects in slots 1..4, prepared on the caller's thread. The static busy flag
 * blocks a new music load while one is in flight, and the stopped flag, set by pause and release
 * and cleared by resume, keeps music from starting. The threads that change players[0] lock the
 * SoundPlayer instance.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {
    /**
     * Static, so every SoundPlayer shares it: 1 while a music load is pending, 0 once the load
     * starts playing, fails or is stopped.
     */
    static int busy;
    Context context;
    private boolean looping;
    private int resId;
    private boolean stopped = false;
    private MediaPlayer[] players = new MediaPlayer[20];
    private boolean enabled = true;
    private int nextIndex = 1;
    /**
     * Last music number requested; resume replays it, and -1 means none, which playSound ignores.
     */
    public int currentSound = -1;

    /**
     * Must run before any playback: stores the context used to open resources and the base id
     * added to every sound number.
     */
    public void init(Context ctx, int id) {
        this.stopped = false;
        this.context = ctx;
        this.resId = id;
        new SoundPool(5, 3, 0);
        new HashMap<>();
    }

    /**
     * stopped is set first, so a load still preparing is not started by its onPrepared callback.
     */
    public void pause() {
        if (!this.enabled) {
            return;
        }
        this.stopped = true;
        stopPlayback();
    }

    public void play(int num, boolean looping) {
        playSound(num, looping, false);
    }

    /**
     * With restart false, a request for the music already playing is ignored; with restart true it
     * is rebuilt. A request made while busy is dropped, not queued.
     */
    public void playSound(int num, boolean loop, boolean restart) {
        if (this.stopped) {
            return;
        }
        if (this.enabled && num >= 0) {
            this.looping = loop;
            boolean already = false;
            try {
                if (!restart && this.currentSound == num && this.players[0] != null && this.players[0].isPlaying()) {
                    already = true;
                }
                if (already) {
                    return;
                }
            } catch (Exception e) {
                // If isPlaying throws, the player is dropped and busy cleared, so the load below
                // can go ahead.
                busy = 0;
                this.players[0] = null;
            }
            if (busy <= 0) {
                busy = 1;
                // Set before the thread starts, so the thread and a later resume both see the new
                // number.
                this.currentSound = num;
                new Thread() {
                    @Override
                    public void run() {
                        // Load and stop hold the lock, so a pause never meets a half-built player.
                        synchronized (SoundPlayer.this) {
                            try {
                                if (SoundPlayer.this.players[0] != null) {
                                    SoundPlayer.this.players[0].stop();
                                    sleep(50L);
                                    SoundPlayer.this.players[0].release();
                                    SoundPlayer.this.players[0] = null;
                                }
                                SoundPlayer.this.players[0] = new MediaPlayer();
                                if (SoundPlayer.this.players[0] == null) {
                                    SoundPlayer.busy = 0;
                                    return;
                                }
                                AssetFileDescriptor fd = SoundPlayer.this.context.getResources().openRawResourceFd(SoundPlayer.this.resId + SoundPlayer.this.currentSound);
                                if (fd == null) {
                                    SoundPlayer.busy = 0;
                                    return;
                                }
                                SoundPlayer.this.players[0].reset();
                                SoundPlayer.this.players[0].setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                                fd.close();
                                if (SoundPlayer.this.looping) {
                                    SoundPlayer.this.players[0].setLooping(true);
                                }
                                SoundPlayer.this.players[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        try {
                                            // A pause that came during the load keeps it silent.
                                            if (SoundPlayer.this.players[0] != null && !SoundPlayer.this.stopped) {
                                                SoundPlayer.this.players[0].start();
                                            }
                                            SoundPlayer.busy = 0;
                                        } catch (Exception e2) {
                                            SoundPlayer.busy = 0;
                                        }
                                    }
                                });
                                // Returns at once; busy stays 1 until onPrepared runs or the load
                                // fails.
                                SoundPlayer.this.players[0].prepareAsync();
                            } catch (Exception e2) {
                                SoundPlayer.busy = 0;
                                // The player of a failed load is released, not only dropped.
                                if (SoundPlayer.this.players[0] != null) {
                                    SoundPlayer.this.players[0].release();
                                }
                                SoundPlayer.this.players[0] = null;
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Plays sound num once and returns its slot, 1 to 4, or -1 when stopped, disabled, num is
     * negative or loading fails. prepare() is synchronous, so the caller waits until the sound is
     * ready. Calls in a row return 1, 2, 3, 4, 1 and so on.
     */
    public int playOnce(int num) {
        if (this.stopped || !this.enabled || num < 0) {
            return -1;
        }
        int result = -1;
        try {
            // An earlier effect still in this slot is released, so a fifth call cuts off the first
            // effect if it is still playing.
            if (this.players[this.nextIndex] != null) {
                this.players[this.nextIndex].release();
                this.players[this.nextIndex] = null;
            }
            this.players[this.nextIndex] = new MediaPlayer();
            AssetFileDescriptor fd = this.context.getResources().openRawResourceFd(this.resId + num);
            this.players[this.nextIndex].setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            this.players[this.nextIndex].prepare();
            this.players[this.nextIndex].setLooping(false);
            this.players[this.nextIndex].start();
            this.players[this.nextIndex].setVolume(1.0f, 1.0f);
            fd.close();
            int result2 = this.nextIndex;
            result = this.nextIndex + 1;
            this.nextIndex = result;
            // one-shot players rotate through slots 1..4; slot 0 is the music player
            if (result >= 5) {
                this.nextIndex = 1;
                return result2;
            }
            return result2;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Clears stopped and rebuilds the last music with restart true, since pause has released the
     * old player.
     */
    public void resume() {
        if (!this.enabled) {
            return;
        }
        this.stopped = false;
        try {
            playSound(this.currentSound, this.looping, true);
        } catch (Exception e) {
        }
    }

    /**
     * When false, pause, resume, stopPlayback and every play call do nothing, while sounds already
     * playing keep going.
     */
    public void setEnabled(boolean set) {
        this.enabled = set;
    }

    /**
     * Stops and releases the music player on a new thread and clears busy; the call returns before
     * that work is done.
     */
    public void stopPlayback() {
        if (!this.enabled) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                synchronized (SoundPlayer.this) {
                    try {
                        if (SoundPlayer.this.players[0] != null) {
                            SoundPlayer.this.players[0].stop();
                            sleep(50L);
                            SoundPlayer.this.players[0].release();
                            SoundPlayer.this.players[0] = null;
                        }
                        SoundPlayer.busy = 0;
                    } catch (Exception e) {
                        // stop() throws on a player still preparing; it is released all the same.
                        if (SoundPlayer.this.players[0] != null) {
                            SoundPlayer.this.players[0].release();
                        }
                        SoundPlayer.this.players[0] = null;
                        SoundPlayer.busy = 0;
                    }
                }
            }
        }.start();
    }

    /** Stops the music and releases every player, music and effects, for good. */
    public void release() {
        this.stopped = true;
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].release();
                } catch (Exception e) {
                }
                this.players[i] = null;
            }
        }
        // Resetting the shared busy flag lets a later load start; stopped stays true until resume.
        busy = 0;
    }
}
