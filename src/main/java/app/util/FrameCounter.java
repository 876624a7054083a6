/*
 * Tracks frame timing through tick(): a static count that rises at most once per intervalMs, and a
 * per-instance rate of ticks in the last one-second window. A static hold timer, started by
 * setHold and polled by checkHold, stays true until holdMs passes from the tick time of the
 * setHold call. All fields except the window ones are static, so every instance shares them.
 */
package app.util;

public class FrameCounter {
    static boolean active;
    public static long lastTime;
    public static long lastCountTime;
    static long intervalMs = 1;
    static long holdMs = 0;
    static long holdStart = 0;
    static long holdLast = 0;
    public static int count = 0;
    long windowStart = 0;
    int windowCount = 0;
    int rate = 0;

    public FrameCounter() {
        this.windowStart = 0L;
        this.windowCount = 0;
        this.rate = 0;
    }

    public void reset() {
        lastTime = 0L;
        lastCountTime = 0L;
        active = false;
        intervalMs = 1L;
        holdMs = 0L;
        holdStart = 0L;
        holdLast = 0L;
        count = 0;
    }

    public void tick() {
        lastTime = System.currentTimeMillis();
        // The test is strictly greater: at intervalMs 33, ticks 33 ms apart leave count alone and
        // ticks 34 ms apart raise it.
        if (lastTime - lastCountTime > intervalMs) {
            count++;
            lastCountTime = lastTime;
        }
        this.windowCount++;
        // windowStart starts at 0, so the first tick already closes a window and publishes a rate
        // of 1.
        if (lastTime - this.windowStart >= 1000) {
            this.rate = this.windowCount;
            this.windowCount = 0;
            this.windowStart = lastTime;
        }
    }

    public int getRate() {
        return this.rate;
    }

    public boolean checkHold() {
        if (holdMs == 0) {
            active = false;
            return false;
        } else if (!active) {
            holdMs = 0L;
            return false;
        } else if (holdLast - holdStart >= holdMs) {
            active = false;
            holdMs = 0L;
            holdStart = 0L;
            holdLast = 0L;
            return false;
        } else {
            holdLast = lastTime;
            return true;
        }
    }

    public void setHold(int holdMS) {
        if (holdMS == 0) {
            active = false;
            holdLast = lastTime;
            holdStart = lastTime;
            holdMs = holdMS;
            return;
        }
        active = true;
        holdLast = lastTime;
        holdStart = lastTime;
        holdMs = holdMS;
    }

    public void setInterval(long rate) {
        // Rate 29 gives 1000 / 30 = 33 ms; rate 0 gives 1000 ms.
        intervalMs = 1000 / (1 + rate);
    }
}
