package com.dalrevan.FairyTaleCard13Lite;

/**
 * State of one script player, written by {@link ScriptDecoder}.
 */
class ScriptState {
    /** Index into the script offset table. */
    int pos;
    /** Index into the sequence table of the current script. */
    int base;
    /**
     * These sizes match the operand widths in the byte code, where short fields take two-byte
     * operands.
     */
    int posX;
    int posY;
    int effect;
    byte flags;
    short imageId;
    byte frame;
    short srcX;
    short srcY;
    short width;
    short height;
    short offsetX;
    short offsetY;
    /** Value reloaded into {@link #repeatCount}. */
    byte loopCount;
    /** Ticks left before the next command is read. */
    byte repeatCount;
    /** {@link #pos} of the previous step, to detect outside changes. */
    int prevPos;
    /** {@link #base} of the previous step, to detect outside changes. */
    int prevBase;
    /** Offset of the current sequence in the data; 0 while unresolved. */
    short nextPos;
    /** Offset of the current command within the sequence. */
    short stepLength;
}
