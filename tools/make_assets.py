#!/usr/bin/env python3
# make_assets.py: writes the placeholder data and art under src/main/assets.
#
# Plain stand-ins for the files the code reads, in the layouts the code reads them in:
#   misc.dat            game tables (GameRenderer bootstrap -> CardTables)
#   str{1,2,3,5,10,11,12}.txt   texts for GameState.loadString, placeholder ids with the markers
#   ACT.bin             animation scripts (ScriptDecoder)
#   image1.bin, image2.bin      image sheets (ResourceLoader.loadImage), solid indexed PNGs
#   pak/{1..16}.chr     sprite sets (ResourceLoader.loadSprite)
# Standard library only. Run: python3 tools/make_assets.py

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

# 16 colours that are easy to tell apart (cells of strips, sprite sheets)
DISTINCT = [(230, 25, 75), (60, 180, 75), (255, 225, 25), (0, 130, 200), (245, 130, 48),
            (145, 30, 180), (70, 240, 240), (240, 50, 230), (210, 245, 60), (250, 190, 212),
            (0, 128, 128), (220, 190, 255), (170, 110, 40), (255, 250, 200), (128, 0, 0),
            (170, 255, 195)]


def mix(c, d, t):
    return tuple(int(a + (b - a) * t) for a, b in zip(c, d))


def dark(c):
    return mix(c, (0, 0, 0), 0.5)


def muted(c):
    return mix(c, (110, 110, 110), 0.6)


def light(c):
    return mix(c, (255, 255, 255), 0.5)


# ---------------------------------------------------------------- PNG (colour type 3, depth 8)

class Img:
    def __init__(self, w, h, color):
        self.w, self.h = w, h
        self.palette = []
        self.px = bytearray(w * h)
        self.rect(0, 0, w, h, color)

    def rect(self, x, y, w, h, color):
        if color not in self.palette:
            self.palette.append(color)
        i = self.palette.index(color)
        for yy in range(y, y + h):
            self.px[yy * self.w + x:yy * self.w + x + w] = bytes([i]) * w

    def box(self, x, y, w, h, color):
        # one colour with a 1-px darker border
        self.rect(x, y, w, h, dark(color))
        self.rect(x + 1, y + 1, w - 2, h - 2, color)

    def png(self):
        def chunk(tag, data):
            return (struct.pack(">I", len(data)) + tag + data
                    + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff))
        raw = b"".join(b"\0" + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        data = (b"\x89PNG\r\n\x1a\n"
                + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b"PLTE", b"".join(bytes(c) for c in self.palette))
                + chunk(b"IDAT", zlib.compress(raw, 9))
                + chunk(b"IEND", b""))
        assert data.find(b"PLTE") == 37  # recolorImage takes the first "PLTE" it finds
        return data


def solid(w, h, color):
    return Img(w, h, color)


def button(w, h, color):
    img = Img(w, h, color)
    img.box(0, 0, w, h, color)
    return img


def strip(w, h, cw, ch, colors):
    # cells of cw x ch, left to right then top to bottom, cell i in colors[i]
    img = Img(w, h, colors[0])
    i = 0
    for y in range(0, h, ch):
        for x in range(0, w, cw):
            img.box(x, y, cw, ch, colors[i % len(colors)])
            i += 1
    return img


def ninepatch(color):
    # nine 24x24 cells: 0,2,6,8 corners, 1,7 top/bottom, 3,5 sides, 4 fill; border on the outside
    img = Img(216, 24, color)
    for i in range(9):
        x, row, col = i * 24, i // 3, i % 3
        if row == 0:
            img.rect(x, 0, 24, 1, dark(color))
        if row == 2:
            img.rect(x, 23, 24, 1, dark(color))
        if col == 0:
            img.rect(x, 0, 1, 24, dark(color))
        if col == 2:
            img.rect(x + 23, 0, 1, 24, dark(color))
    return img


CARD = (245, 245, 230)
SUITS = [(40, 40, 170), (200, 30, 30), (230, 130, 0), (30, 140, 50)]  # rows v = 0, 90, 180, 270


def card(img, x, y, rank, suit):
    # light card, suit-coloured band at the top whose height grows with the rank
    img.box(x, y, 66, 90, CARD)
    img.rect(x + 1, y + 1, 64, 6 + 6 * rank, SUITS[suit])


def cards_low():
    img = Img(660, 360, CARD)  # image 4: ranks 0-9, one suit per row
    for s in range(4):
        for r in range(10):
            card(img, r * 66, s * 90, r, s)
    return img


def cards_high():
    img = Img(264, 360, (60, 60, 60))  # image 7: ranks 10-12, back, marks
    for s in range(4):
        for r in range(3):
            card(img, r * 66, s * 90, 10 + r, s)
    img.box(198, 0, 66, 90, (120, 30, 120))   # card back
    img.box(198, 90, 28, 36, (255, 215, 0))   # marks (198,90,28,36) and (198,90,23,31)
    return img


# ---------------------------------------------------------------- ACT.bin script images

# image id, cell w, cell h, pos-1 bases shown by its cells (cell i for the i-th base)
SCRIPT_IMAGES = [
    (31, 48, 48, [0]),                                   # corner mark (6 ending, 12 tiles)
    (32, 60, 60, [11, 12, 13, 14, 16, 17]),              # character select carousel (7)
    (33, 40, 40, [20, 21, 22, 23, 24, 25]),              # seat sprites of a round (11)
    (86, 64, 24, [28, 29, 33]),                          # falling card sprite, landed (13, 14)
    (87, 120, 120, [34, 35, 36, 53, 54]),                # centred special-hand banner (12), square
    (88, 32, 32, [37, 38, 39, 40]),                      # CPU balloons (11)
    (89, 24, 24, list(range(41, 53))),                   # settling sprites (11)
    (90, 16, 174, [55]),                                 # banner band tile (7)
    (91, 104, 40, [56, 57, 58, 59, 60]),                 # banner pieces (7)
    (92, 124, 64, [61]),                                 # round banner centre (7)
    (93, 16, 16, [62]),                                  # sparkle (12)
    (96, 16, 24, [63]),                                  # row-slot hint (8, 12)
]
NEXT_BASE = {11: 13, 16: 13, 12: 14, 17: 14}  # carousel moves end on the centre (13) / side (14)


# ---------------------------------------------------------------- image sheets

def images():
    im = {}
    for i, c in {2: (0, 0, 0), 6: (30, 30, 70), 52: (30, 50, 90), 56: (60, 30, 70),
                 67: (20, 80, 40), 138: (30, 70, 80), 227: (50, 50, 60)}.items():
        im[i] = solid(480, 320, c)                        # full-screen backgrounds
    for i, (w, h, c) in {
            1: (200, 100, (230, 150, 40)), 12: (102, 92, (90, 70, 50)), 15: (16, 16, (255, 255, 0)),
            17: (174, 40, (180, 60, 60)), 19: (60, 60, (200, 80, 80)), 28: (60, 60, (80, 200, 80)),
            29: (60, 60, (80, 80, 200)), 30: (60, 60, (200, 200, 80)),
            37: (128, 128, (40, 40, 90)), 38: (128, 128, (40, 90, 40)),
            39: (128, 128, (90, 40, 40)), 40: (128, 128, (80, 80, 30)),
            44: (100, 24, (50, 50, 50)), 46: (16, 16, (250, 220, 60)), 50: (74, 56, (200, 40, 40)),
            51: (64, 64, (45, 60, 75)), 54: (74, 86, (120, 120, 200)), 55: (74, 86, (200, 120, 120)),
            57: (240, 240, (40, 60, 100)), 59: (74, 86, (120, 200, 120)),
            60: (74, 86, (200, 200, 120)), 68: (480, 60, (70, 50, 30)),
            69: (32, 32, DISTINCT[4]), 70: (32, 32, DISTINCT[5]), 71: (32, 32, DISTINCT[6]),
            72: (64, 230, (100, 100, 140)), 73: (32, 32, DISTINCT[7]), 74: (16, 16, (255, 160, 0)),
            83: (95, 42, (230, 120, 30)), 84: (92, 64, (40, 160, 200)), 85: (92, 64, (200, 40, 160)),
            131: (110, 36, (60, 140, 60)), 132: (110, 36, (140, 60, 60)),
            133: (100, 40, (70, 130, 200)), 134: (100, 40, (130, 100, 60)),
            135: (100, 40, (250, 190, 60)), 136: (100, 40, (110, 110, 110)),
            137: (100, 40, (240, 200, 40)), 141: (90, 40, (40, 40, 80)), 142: (90, 40, (80, 40, 40)),
            143: (110, 40, (200, 90, 60)), 144: (110, 40, (60, 160, 160)),
            145: (110, 40, (60, 170, 60)), 146: (110, 40, (160, 90, 200)),
            153: (104, 86, (60, 60, 90)), 157: (16, 24, (200, 200, 200)),
            158: (100, 100, muted((120, 200, 255))), 159: (100, 100, (120, 200, 255)),
            160: (100, 100, muted((120, 200, 255))), 161: (100, 100, (120, 200, 255)),
            188: (60, 40, (255, 210, 0)), 230: (110, 40, (60, 120, 220))}.items():
        im[i] = button(w, h, c)
    for k in range(4):
        im[168 + k] = button(200, 48, muted(DISTINCT[k]))  # pause icons, not selected
        im[178 + k] = button(200, 48, DISTINCT[k])         # the same, selected
    for k in range(3):
        im[200 + k] = button(16, 16, DISTINCT[k])          # row icons
    for k in range(8):
        im[97 + k] = button(32, 32, DISTINCT[8 + k])       # script-only ids that no script names
    im[4] = cards_low()
    im[7] = cards_high()
    im[10] = strip(28, 24, 14, 24, DISTINCT)
    im[11] = strip(56, 28, 28, 28, DISTINCT)
    im[13] = strip(50, 84, 50, 28, DISTINCT)
    im[14] = strip(432, 48, 24, 24, DISTINCT)
    im[16] = strip(156, 16, 12, 16, DISTINCT)              # digits 0-9, signs 10-12
    im[58] = strip(156, 16, 12, 16, [light(c) for c in DISTINCT])
    im[61] = strip(208, 18, 16, 18, [dark(c) for c in DISTINCT])
    im[62] = strip(208, 18, 16, 18, DISTINCT)
    im[48] = strip(90, 30, 30, 30, DISTINCT)
    im[53] = strip(60, 32, 30, 32, DISTINCT)
    im[210] = strip(60, 38, 30, 38, [(255, 255, 0), (150, 150, 0)])
    im[147] = strip(130, 165, 130, 33, [muted(c) for c in DISTINCT])  # menu rows
    im[148] = strip(130, 165, 130, 33, DISTINCT)                      # menu rows, selected
    for i, c in {18: (70, 90, 140), 27: (140, 90, 70), 34: (150, 40, 40), 35: (40, 110, 60),
                 36: (50, 60, 150), 41: (100, 70, 120)}.items():
        im[i] = ninepatch(c)
    for i, cw, ch, bases in SCRIPT_IMAGES:
        im[i] = strip(cw * len(bases), ch, cw, ch, DISTINCT)
    return im


def sheet(pngs):
    # s32 N, then N s32 offsets relative to the data (image i = [off(i), off(i+1))), then data
    n = 129
    offs, data = [], b""
    for i in range(n):
        offs.append(len(data))
        if i in pngs:
            data += pngs[i]
    return struct.pack("<i", n) + b"".join(struct.pack("<i", o) for o in offs) + data


# ---------------------------------------------------------------- sprite sets

def frame_tile(sheet_id, f):
    # w, h, dx, dy of the one tile of frame f (figures stand on the draw point)
    if sheet_id == 2 and f in (23, 24):
        return 30, 24, 0, 0      # yes / no buttons
    if f == 15 or (sheet_id == 16 and f == 18):
        return 32, 32, 0, 0      # icons
    return 56, 80, -28, -80


def chr_file(sheet_id, frames=25):
    color = DISTINCT[(sheet_id - 1) % 16]
    tiles = [(0, 0, 0, 0)]  # tile 0 is never drawn (part 0 is skipped)
    x = 0
    for f in range(frames):
        w, h, dx, dy = frame_tile(sheet_id, f)
        tiles.append((x, 0, w, h))
        x += w
    img = Img(x, 80, (0, 0, 0))
    for f in range(frames):
        tx, _, w, h = tiles[f + 1]
        if sheet_id == 2 and f in (23, 24):
            img.box(tx, 0, w, h, (60, 170, 60) if f == 23 else (190, 60, 60))
        elif h == 80:
            img.box(tx, 0, w, h, color)
            img.rect(tx + 1, 1, w - 2, 3 + 3 * f, light(color))  # band height shows the frame
        else:
            img.box(tx, 0, w, h, color)
    png = img.png()
    out = bytes(10) + bytes([len(tiles)])
    for t in tiles:
        out += struct.pack("<4h", *t)
    out += bytes([frames])
    for f in range(frames):
        w, h, dx, dy = frame_tile(sheet_id, f)
        out += bytes([1]) + struct.pack("<3h", f + 1, dx, dy)
    return out + struct.pack("<H", len(png)) + png


# ---------------------------------------------------------------- ACT.bin

def op(code, *args):
    return bytes([code, 0]) + bytes(a & 0xff for a in args)


def show_cell(img, cw, ch, cell):
    return op(3, img, cw, ch) + op(4, cell)


HOLD = op(127) + op(113)  # end this tick, then 'q' holds the picture (flag bit 0 set)


def act_bin():
    npos = 26
    seqs = [op(113)]                # seqs[0]: blank, shows nothing
    blank = [0] * 64
    pos1 = [0] * 64
    for img, cw, ch, bases in SCRIPT_IMAGES:
        for cell, b in enumerate(bases):
            if b in NEXT_BASE:
                # show for 5 ticks (about the carousel move), then switch to the resting base
                seqs.append(show_cell(img, cw, ch, cell) + op(5, 4) + op(127) + op(112, NEXT_BASE[b]))
            else:
                seqs.append(show_cell(img, cw, ch, cell) + HOLD)
            pos1[b] = len(seqs) - 1
    seqs.append(op(4, 7) + HOLD)   # base 19: frame 7; updateSprites sets the sheet (imageId)
    pos1[19] = len(seqs) - 1
    tables = [blank, pos1]
    table_of_pos = [0] * npos
    table_of_pos[1] = 1
    for p in range(11, 26):       # actor pos value+10: sheet value, frame = base (page)
        t = []
        for b in range(14):
            seqs.append(op(11, p - 10, 0, 0) + op(4, b) + HOLD)
            t.append(len(seqs) - 1)
        tables.append(t)
        table_of_pos[p] = len(tables) - 1
    # layout: s16 P, P s16 pos entries, tables, sequences
    head = 2 + 2 * npos
    tstart, at = [], head
    for t in tables:
        tstart.append(at)
        at += 2 * len(t)
    sstart = []
    for s in seqs:
        sstart.append(at)
        at += len(s)
    out = struct.pack("<h", npos)
    out += b"".join(struct.pack("<h", tstart[table_of_pos[p]] - head) for p in range(npos))
    for t, start in zip(tables, tstart):
        out += b"".join(struct.pack("<h", sstart[s] - start) for s in t)
    out += b"".join(seqs)
    assert len(out) == at < 32768
    return out


# ---------------------------------------------------------------- misc.dat

def misc_dat():
    s16 = lambda vals: b"".join(struct.pack("<h", v) for v in vals)
    lead = s16([0])  # each table starts 2 bytes past its header offset; those 2 bytes are unread
    t_bonus_chances = lead + s16([10, 0, 0])  # bonusChance 10 %
    t_start_scores = lead + s16([1000] * 12)  # start score per stage
    t_score_rates = lead + s16([10] * 12)     # score rate per stage
    t_bonus_intervals = lead + s16([5] * 12)  # bonus every 5th round
    t_i = lead + bytes([0])                   # intGridI: no rows (unused)
    t_actor_offsets = lead + bytes([15]) + b"".join(s16([30]) + bytes(6) for _ in range(15))  # offsets 0
    t_balloon_groups = lead + bytes(i % 3 for i in range(15))  # character -> text block 0..2
    t_sct = lead + bytes(48)                  # scores/counts/timers columns (unused)
    t_strategy_chances = lead + bytes([15]) + b"".join(s16([20, 0, 50, 0]) for _ in range(15))  # 50 %
    # header shorts at 0..18, in this order; 8 is unused
    order = [t_bonus_chances, t_start_scores, t_score_rates, t_bonus_intervals, None, t_i, t_actor_offsets,
             t_balloon_groups, t_sct, t_strategy_chances]
    at, ofs, body = 20, [], b""
    for t in order:
        if t is None:
            ofs.append(0)
            continue
        ofs.append(at)
        body += t
        at += len(t)
    return s16(ofs) + body


# ---------------------------------------------------------------- texts

def texts():
    t = {1: "%T01-T.1-1%N1-2%P%C11-3%N1-4%Q",   # intro window: label, break, page, colour
         2: "2-1%N2-2%N2-3%Q",                  # ending
         3: "3-1%Q",                            # read and discarded
         5: "5-1%N5-2%N5-3%Q"}                  # help
    for k in (10, 11, 12):                      # 14 entries of 2 lines each
        t[k] = "".join("%d-%d-1%%N%d-%d-2%%Q" % (k, e, k, e) for e in range(14))
    return t


# ---------------------------------------------------------------- write

def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    im = {i: img.png() for i, img in images().items()}
    write("image1.bin", sheet({i: d for i, d in im.items() if i < 128}))
    write("image2.bin", sheet({i - 128: d for i, d in im.items() if i >= 128}))
    assert max(im) < 256
    for s in range(1, 17):
        write("pak/%d.chr" % s, chr_file(s))
    write("ACT.bin", act_bin())
    write("misc.dat", misc_dat())
    for k, s in texts().items():
        write("str%d.txt" % k, s.encode("utf-8"))


if __name__ == "__main__":
    main()
