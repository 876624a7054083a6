package com.dalrevan.FairyTaleCard13Lite;

import app.util.GameEngine;

/**
 * Steps a compact byte-code script and writes the results into a {@link ScriptState}.
 *
 * <p>The data starts with an offset table indexed by {@link ScriptState#pos},
 * followed by per-script tables indexed by {@link ScriptState#base}; each entry
 * points to a sequence of opcode-prefixed commands.
 */
class ScriptDecoder {
    /** The byte-code program being played back. */
    static byte[] data;

    /**
     * Advance the script by one tick, writing the results into {@code st}.
     *
     * @param st the script state to read and update in place
     * @return {@code false} when the current sequence resolves to offset zero,
     *     {@code true} otherwise
     */
    boolean step(ScriptState st) {
        try {
            byte[] buf = data;
            int callPos = st.pos;

            // If pos or base were changed from outside, reset the state but
            // keep the new pos and base.
            if (callPos != st.prevPos || st.base != st.prevBase) {
                // Keep the new base before reset, since reset zeroes base along with every other
                // field.
                int base = st.base;
                reset(st);
                st.pos = callPos;
                st.base = base;
            }

            // Remember what this step ran with, so a later outside change to pos or base shows up
            // as a mismatch and restarts the script.
            st.prevPos = st.pos;
            st.prevBase = st.base;

            // Lazily resolve the start of the current sequence;
            // a zero offset ends the script.
            if (st.nextPos == 0) {
                short sz = GameEngine.readShort(buf, 0);
                // The header short is doubled and 2 is added to skip the header and the pos table;
                // the entry for this pos is added to that. For example, a header of 3 with a pos
                // entry of 10 gives 3*2+2+10 = 18.
                short seqTable = (short) ((sz << 1) + 2 + GameEngine.readShort(buf, (short) 2 + (st.pos << 1)));

                // The entry for base in that table is relative to the table start, so a stored
                // zero only ends the script when seqTable plus the entry comes to zero.
                st.nextPos = (short) (seqTable + GameEngine.readShort(buf, (st.base << 1) + seqTable));
                if (st.nextPos == 0) {
                    st.stepLength = 0;
                    return false;
                }

                st.stepLength = 0;
            }

            // Wait out the remaining repeat ticks before reading more commands.
            if (st.repeatCount > 0) {
                st.repeatCount--;
                return true;
            }

            boolean keepTicking = true;

            // Execute commands; commands that only set values move straight on
            // to the next command, the others end this tick.
            while (keepTicking) {
                // Commands are addressed from the start of the sequence, so setting stepLength to
                // 0 restarts it at its first command.
                int pos = st.nextPos + st.stepLength;
                byte opCode = buf[pos];
                keepTicking = false;

                // The opcode takes one byte and operands begin at pos + 2, so each size below
                // includes a two-byte header.
                if (opCode == 119) {
                    // 'w': reload the repeat counter and restart the sequence
                    st.repeatCount = st.loopCount;
                    st.stepLength = 0;

                } else if (opCode == 113) {
                    // 'q': count the repeat counter down, then reload it and set flag bit 0
                    st.repeatCount--;
                    // The counter goes down before the check, so a loopCount of 3 runs two more
                    // command passes in this tick before the reload.
                    if (st.repeatCount > 0) {
                        keepTicking = true;
                    } else {
                        st.repeatCount = st.loopCount;
                        st.flags |= 1;
                    }

                } else if (opCode == 112) {
                    // 'p': switch to another base and restart the sequence
                    st.repeatCount = st.loopCount;
                    st.stepLength = 0;
                    // The byte is signed, so values of 128 and above become negative base indices.
                    st.base = buf[pos + 2];
                    st.flags |= 1;

                } else if (opCode == 31) {
                    // 0x1f: set flags to 2
                    st.flags = 2;
                    st.stepLength = (short) (st.stepLength + 2);
                    keepTicking = true;

                } else if (opCode == 30) {
                    // 0x1e: clear flag bit 1
                    st.flags = (byte) (st.flags & 0xfffffffd);
                    st.stepLength = (short) (st.stepLength + 2);
                    keepTicking = true;

                } else if (opCode == 6) {
                    // 0x06: read the x and y offsets
                    int i = pos + 2;
                    st.offsetX = GameEngine.readShort(buf, i);
                    i += 2;
                    st.offsetY = GameEngine.readShort(buf, i);
                    st.stepLength = (short) (st.stepLength + 6);
                    keepTicking = true;

                } else if (opCode == 5) {
                    // 0x05: set repeat count
                    int i = pos + 2;
                    st.repeatCount = buf[i];
                    st.loopCount = st.repeatCount;
                    st.stepLength = (short) (st.stepLength + 3);
                    keepTicking = true;

                } else if (opCode == 4) {
                    // 0x04: set the frame
                    int i = pos + 2;
                    st.frame = buf[i];
                    st.stepLength = (short) (st.stepLength + 3);
                    keepTicking = true;

                } else if (opCode == 11) {
                    // 0x0b: image id offset by 1000, width, height
                    st.imageId = (short) (buf[pos + 2] + 1000);
                    st.width = (short) buf[pos + 3];
                    st.height = (short) buf[pos + 4];
                    st.stepLength = (short) (st.stepLength + 5);
                    keepTicking = true;

                } else if (opCode == 12) {
                    // 0x0c: image id offset by 2000, width, height
                    st.imageId = (short) (buf[pos + 2] + 2000);
                    st.width = (short) buf[pos + 3];
                    st.height = (short) buf[pos + 4];
                    st.stepLength = (short) (st.stepLength + 5);
                    keepTicking = true;

                } else if (opCode == 3) {
                    // 0x03: unsigned image id, width, height; clears flag bit 3
                    st.imageId = (short) (buf[pos + 2] + 256 & 0xff);
                    st.width = (short) (buf[pos + 3] + 256 & 0xff);
                    st.height = (short) (buf[pos + 4] + 256 & 0xff);
                    st.stepLength = (short) (st.stepLength + 5);
                    st.flags = (byte) (st.flags & 0xfffffff7);
                    keepTicking = true;

                } else if (opCode == 20) {
                    // 0x14: effect 0
                    st.effect = 0;
                    st.stepLength = (short) (st.stepLength + 2);
                    keepTicking = true;

                } else if (opCode == 21) {
                    // 0x15: effect 1
                    st.effect = 1;
                    st.stepLength = (short) (st.stepLength + 2);
                    keepTicking = true;

                } else if (opCode == 32) {
                    // 0x20: long-form image with source x, source y, width and height
                    st.imageId = (short) (buf[pos + 2] + 256 & 0xff);
                    st.srcX = GameEngine.readShort(buf, pos + 3);
                    st.srcY = GameEngine.readShort(buf, pos + 5);
                    st.width = GameEngine.readShort(buf, pos + 7);
                    st.height = GameEngine.readShort(buf, pos + 9);
                    st.stepLength = (short) (st.stepLength + 11);
                    // This overwrites all flags with bit 3 alone, not just setting bit 3.
                    st.flags = (byte) 8;
                    keepTicking = true;

                } else if (opCode == 127) {
                    // 0x7f: reload repeat counter and stop for this tick
                    st.repeatCount = st.loopCount;
                    st.stepLength = (short) (st.stepLength + 2);

                } else {
                    // An unknown opcode restarts the sequence and ends the tick.
                    st.stepLength = 0;
                }
            }
        } catch (Exception e) {
            // Any exception, such as an index past the data, is printed, and the step still
            // returns true.
            e.printStackTrace();
        }

        return true;
    }

    /** Reset every field of {@code st} to zero. */
    void reset(ScriptState st) {
        st.pos = 0;
        st.base = 0;
        st.effect = 0;
        st.flags = 0;
        st.imageId = 0;
        st.frame = 0;
        st.width = 0;
        st.height = 0;
        st.offsetX = 0;
        st.offsetY = 0;
        st.loopCount = 0;
        st.repeatCount = 0;
        st.srcX = 0;
        st.srcY = 0;
        st.prevPos = 0;
        st.prevBase = 0;
        st.nextPos = 0;
        st.stepLength = 0;
    }
}
