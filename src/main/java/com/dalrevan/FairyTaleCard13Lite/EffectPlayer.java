package com.dalrevan.FairyTaleCard13Lite;

/**
 * State of the logo fade. Bit 1 of flags ends the logo; bit 2 is set once sequence has been walked
 * to its end, which the single non-zero entry never lets happen.
 */
public class EffectPlayer {
    static int timer;
    static int state;
    static int alpha;
    static int index;
    static int delay;
    static int flags;
    /**
     * Changing these entries decides whether bit 2 of flags can ever be set.
     */
    static int[] sequence = {1};
}
