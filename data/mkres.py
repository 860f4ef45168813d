#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: /dd.dat, /stmaps, the placeholder images
(plain PNGs of the sizes the code cuts from) and the silent MIDI placeholders.

    python3 data/mkres.py

dd.dat is a list of records (id, byte length, payload; ints big-endian) that GameScreen.loadResources
reads: one string table per language (data/strings/*.txt), the animation scripts that stepAnimation
runs, the sprite pieces (loadSpritePieces), the script offsets (buildCumulative) and the hold points
(loadCarryOffsets).
stmaps holds the tables that GameScreen.loadMaps reads, in its order and readTable kind.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- animation scripts
V, A, E = 8, 4, 0x10          # frame flags: can be hit, hits, event
def F(wait, flags, box, box1=-1, box2=-1, hold=0): return [wait, flags, box, box1, box2, hold]
def body(w, h): return [-3, -(w // 2), -h, w, h, -5, 10]
def reach(left, top, w, h, block): return [-4, left, top, w, h, -6, 12, block]
def atk(i): return [-7, i]
def loop(pos): return [-2, pos]
END = [-1]

PUNCH, KICK, SPIN, LUNGE = (4, -40, 22, 14), (4, -30, 26, 16), (-16, -44, 44, 40), (4, -40, 30, 20)
JUMPKICK, RISING, AIR, RUSH, SWING = (0, -36, 28, 24), (0, -56, 24, 40), (-14, -44, 40, 44), (0, -44, 28, 44), (6, -40, 32, 20)

def fighter(t, w, h):
    """Scripts of a fighter, by animation state; boxes: 0 stand 1 walk 2 attack 3 air 4 hurt 5 lying"""
    B = body(w, h)
    s = {}
    s[0] = B + F(8, V, 0) + F(8, V, 1) + loop(0)                                        # idle
    s[1] = B + F(2, V, 1) + F(2, V, 0) + loop(0)                                        # walk
    s[3] = B + F(1, V, 0) + reach(*PUNCH, 1) + atk(0) + F(1, V | A, 2, hold=1) + F(2, V, 0) + END
    s[4] = B + F(1, V, 0) + reach(*PUNCH, 2) + atk(0) + F(1, V | A, 2, hold=1) + F(2, V, 0) + END
    s[5] = B + F(1, V, 0) + reach(*KICK, 3) + atk(1) + F(2, V | A, 2, hold=1) + F(2, V, 0) + END
    s[6] = B + F(3, V, 3) + loop(7)                                                     # jump
    s[7] = B + F(2, V, 0) + END                                                         # landing
    s[8] = reach(*JUMPKICK, 3) + atk(1) + F(3, V | A, 2) + loop(0)
    s[9] = B + F(10, V, 3) + END                                                        # stance
    s[10] = B + F(8, V, 4) + END                                                        # light hits
    s[11] = B + F(8, V, 4) + END
    s[12] = B + F(4, V, 4) + F(4, V, 0) + F(4, V, 4) + F(4, V, 0) + F(4, V, 4) + END    # dizzy
    s[13] = F(3, 0, 3) + loop(0)                                                        # knocked into the air
    s[14] = F(10, 0, 5) + END                                                           # lying
    s[15] = F(4, 0, 3) + END                                                            # getting up
    s[16] = s[13]
    s[17] = s[14]
    s[18] = s[15]
    s[19] = F(3, 0, 4) + loop(0)                                                        # knocked down
    s[20] = F(6, 0, 4) + loop(0)                                                        # held
    s[21] = F(4, 0, 4) + F(3, E, 3) + loop(6)                                           # thrown
    s[22] = F(8, 0, 4) + END                                                            # kneed or lifted
    s[23] = s[20]
    s[24] = B + F(2, V, 3) + END                                                        # pick up
    s[25] = B + F(1, V, 0) + F(0, V | E, 2, hold=1) + F(2, V, 2) + END                   # throw small item
    s[26] = B + F(1, V, 0) + reach(*SWING, 3) + atk(2) + F(2, V | A, 2, hold=1) + F(2, V, 0) + END
    s[27] = s[25]
    s[28] = B + F(3, V, 3, hold=2) + END                                                # lift heavy item
    s[29] = B + F(2, V, 3, hold=2) + F(0, V | E, 2, hold=1) + F(3, V, 0) + END          # throw heavy item
    s[30] = B + F(8, V, 0) + loop(0)                                                    # idle, holding
    s[31] = B + F(8, V, 0, hold=2) + loop(0)                                            # idle, heavy item
    s[32] = B + F(2, V, 1, hold=2) + F(2, V, 0, hold=2) + loop(0)                       # walk, heavy item
    s[33] = B + F(1, V, 0) + reach(*SWING, 1) + atk(2) + F(2, V | A, 2, hold=1) + F(2, V, 0) + END
    if t == 0:
        s[34] = F(6, 0, 4) + F(12, 0, 5) + END                                          # player dies
        s[35] = B + F(8, V, 3) + END                                                    # guard
    elif t == 4:
        s[34] = B + F(2, V, 3) + reach(*RUSH, 4) + atk(3) + F(5, V | A | E, 2) + F(2, V, 0) + END
        s[35] = B + atk(7) + F(6, V, 2) + F(0, V | A, 2) + F(4, V | E, 3) + END          # lift and slam
    else:
        s[34] = B + F(2, V, 0) + reach(*SPIN, 4) + atk(3) + F(2, V | A, 2) + F(3, V, 0) + END
        s[35] = B + atk(6) + F(8, V, 2) + END                                           # grab and throw
    s[36] = B + F(3, V, 4) + END                                                        # guard pushed
    s[37] = s[36]
    s[38] = B + reach(*LUNGE, 2) + atk(0) + F(3, V | A, 2) + F(2, V, 0) + END
    s[39] = B + reach(*LUNGE, 4) + atk(1) + F(3, V | A, 2) + F(2, V, 0) + END
    s[40] = B + reach(*SPIN, 4) + atk(3) + F(2, V | A, 2) + F(2, V | A, 3) + F(2, V, 0) + END
    s[41] = B + F(1, V, 0) + reach(*KICK, 4) + atk(1) + F(2, V | A, 2) + F(2, V, 0) + END
    s[42] = B + reach(*SPIN, 5) + atk(3) + F(2, V | A, 3) + F(2, V | A, 2) + F(2, V, 0) + END
    s[43] = reach(*RISING, 4) + atk(3) + F(3, V | A, 3) + loop(0)
    s[46] = B + F(0, V | E, 2) + F(4, V, 2) + END                                       # grab
    s[47] = B + atk(4) + F(6, V, 2) + END                                               # throw the grabbed
    s[48] = B + atk(5) + F(2, V, 0) + F(0, V | E, 2) + F(2, V, 0) + END                 # knee
    s[49] = B + F(6, V, 2) + loop(0)                                                    # hold
    s[50] = reach(*AIR, 4) + atk(3) + F(2, V | A, 2) + loop(0)                          # air special
    s[51] = F(8, 0, 0) + F(8, 0, 1) + loop(0)                                           # ending
    if t > 0:                                                                           # the player's own moves
        for state in (24, 28, 38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 51):
            del s[state]
    return s

def hazard():
    hit_r, hit_l = reach(10, -36, 80, 36, 4) + atk(8), reach(-90, -36, 80, 36, 4) + atk(8)
    s = {0: reach(-20, -40, 40, 40, 4) + atk(8) + F(2, 0, 0) + F(3, A, 1) + F(3, A, 1) + F(2, 0, 0) + END,
         1: F(8, 0, 0) + loop(0), 3: F(8, 0, 0) + loop(0)}
    for st in (2, 5, 7):
        s[st] = hit_r + F(4, 0, 0) + F(3, A, 1) + loop(0)
    for st in (4, 6, 8):
        s[st] = hit_l + F(4, 0, 0) + F(3, A, 1) + loop(0)
    return s

def effects():
    return {0: F(1, 0, 0) + F(1, 0, 1) + END,                                           # hit spark
            1: (F(4, 0, 2) + F(3, 0, -1)) * 4 + END,                                    # GO arrow
            2: (F(4, 0, 3) + F(4, 0, -1)) * 6 + END}                                    # boss marker

# fighter sizes (width, height) for actor types 0..5
SIZES = [(20, 46), (20, 44), (24, 48), (20, 46), (28, 50), (24, 48)]
SCRIPTS = [fighter(t, *SIZES[t]) for t in range(6)] + [hazard(), effects(), {}]

# ---------------------------------------------------------------- sprite boxes
def fighter_boxes(w, h):
    x = [0, w, 2 * w, 3 * w + 14, 4 * w + 18]
    return [[x[0], 0, w, h, w // 2, h], [x[1], 2, w, h - 2, w // 2, h - 2], [x[2], 0, w + 14, h, w // 2, h],
            [x[3], 0, w + 4, h - 12, w // 2 + 2, h - 6], [x[4], 4, w + 4, h - 4, w // 2 + 8, h - 4],
            [0, 52, 48, 12, 24, 12]]
ITEM_SIZES = [(12, 4), (20, 5), (16, 16), (6, 10)]
ANIMATION_BASE = [0, 8, 17, 26]
def item_boxes():
    boxes = []
    for v, count in enumerate([8, 9, 9, 8]):
        w, h = ITEM_SIZES[v]
        boxes += [[v * 24, 0, w, h, w // 2, h]] * count
    return boxes
BOXES = [fighter_boxes(*s) for s in SIZES] + [
    [[0, 0, 24, 36, 12, 36], [24, 0, 40, 36, 12, 36]],                              # hazards
    [[0, 0, 12, 12, 6, 6], [12, 0, 18, 18, 9, 9], [30, 0, 40, 16, 0, 0], [70, 0, 10, 10, 5, 10]],
    item_boxes()]

# hold points of a carried item: [depth order, x, y, item box] for hand, stretched arm, overhead
def holds(t):
    if t > 5:
        return [[] for v in range(4)]
    h = SIZES[t][1]
    return [[[1, 10, -26, b], [1, 20, -30, b], [1, 0, -h - 8, b]] for b in ANIMATION_BASE]

# ---------------------------------------------------------------- dd.dat
def be(*ints): return b''.join(struct.pack('>i', i) for i in ints)
def record(rid, payload): return be(rid, len(payload)) + payload
def packed(values, bias):
    values = list(values) + [0] * (-len(values) % 4)
    return [int.from_bytes(bytes((v + bias) & 255 for v in values[i:i + 4]), 'big', signed=True)
            for i in range(0, len(values), 4)]

def box_words(boxes):
    words = []
    for i in range(0, len(boxes), 2):
        a = boxes[i]
        b1 = bytes(a[:4]) + bytes(v + 64 for v in a[4:])
        if i + 1 < len(boxes):
            b = boxes[i + 1]
            b1 += bytes(b[:4]) + bytes(v + 64 for v in b[4:])
        b1 += bytes(-len(b1) % 4)
        words += [int.from_bytes(b1[j:j + 4], 'big', signed=True) for j in range(0, len(b1), 4)]
    return words

def dd_dat():
    out = b''
    for lang, rid in [('en', -30106927), ('fr', -30106926), ('it', -30106924), ('de', -30106920), ('es', -30106913)]:
        table = {}
        for line in open(os.path.join(HERE, 'strings', lang + '.txt'), encoding='utf-8'):
            line = line.rstrip('\n')
            if line and not line.startswith('#'):
                i, _, text = line.partition('\t')
                table[int(i)] = text
        data = b''.join(table.get(i, '').encode('latin-1') + b'\x01' for i in range(max(table) + 1))
        out += record(rid, data + bytes(-len(data) % 4))
    counts, words, lengths, deltas = [], [], [], []
    for s in SCRIPTS:
        data, start, seen = [], [], {}
        for state in range(max(s) + 1 if s else 0):
            script = tuple(s.get(state, ()))
            if script not in seen:                                  # equal scripts are stored once
                seen[script] = len(data)
                data += script
            start.append(seen[script])
        w = packed(data, 100)
        counts.append(len(w)); words += w
        lengths.append(len(start)); deltas += [b - a for a, b in zip([0] + start, start)]
    out += record(878698705, be(len(counts), *counts, *words))
    counts, words = [], []
    for boxes in BOXES:
        w = box_words(boxes)
        counts.append(len(w)); words += w
    out += record(887091153, be(len(counts), *counts, *words))
    out += record(911470546, be(len(lengths), *lengths, *deltas))
    counts, words = [], []
    for t in range(9):
        for points in holds(t):
            counts.append(len(points)); words += [packed(p, 128)[0] for p in points]
    out += record(966262737, be(len(counts), *counts, *words))
    assert len(out) <= 20 * 1024, len(out)
    return out

# ---------------------------------------------------------------- stmaps
def t_shorts(v): return struct.pack('>h', len(v)) + b''.join(struct.pack('>h', x) for x in v)
def t_bytes(v): return struct.pack('>h', len(v)) + bytes(x & 255 for x in v)
def t_rows(rows, fmt):
    out = struct.pack('>b', len(rows))
    for r in rows:
        out += struct.pack('>b', len(r)) + b''.join(struct.pack('>' + fmt, x) for x in r)
    return out
def t_columns(columns):
    out, seen = struct.pack('>b', len(columns)), {}
    for i, col in enumerate(columns):
        codes = tuple((t << 3) | (h // 10) for t, h in col)
        if codes in seen:
            out += struct.pack('>b', -seen[codes] - 1)
        else:
            seen[codes] = i
            out += bytes(codes)
    return out

WIDTHS = [80, 107, 99]
def tiles(stage, width):
    pits = range(50, 54) if stage == 3 else ()
    cells = []
    for col in range(width):
        for row in range(14):
            if row < 6:
                t = 5 if col in pits and row < 2 else (col + row) % 2
            elif row == 13:
                t = 4
            else:
                t = 3 if col % 8 == 4 and 8 <= row <= 10 else 2
            cells.append(t)
    cells += [0] * (len(cells) % 2)
    return [((cells[i] << 8) | cells[i + 1]) - (65536 if cells[i] > 127 else 0) for i in range(0, len(cells), 2)]
def columns(stage, width):
    pits = range(50, 54) if stage == 3 else ()
    return [[(4, 0) if col in pits and row < 2 else (0, 0) for row in range(6)] for col in range(width)]

# enemy kinds: actor type, health, item carried (-1 none); type 8 is an item on the ground
SPAWN_KINDS = [[1, 12, -1], [2, 16, -1], [3, 14, -1], [1, 12, 0], [2, 45, -1], [4, 20, -1], [3, 14, 1],
               [4, 55, -1], [5, 18, -1], [5, 65, -1], [8, 0, 0], [8, 0, 2], [8, 0, 1], [8, 0, 3]]
# events: x at which the row fires, kind (>= 0: row of SPAWN_KINDS; -1 wave counter; -3..-6 traps), x, depth,
# flags, data
WAVE, BOSS = 1, 4 | 8
LEVEL1 = [[0, -1, 3, 0, WAVE, 10], [0, 0, 170, 20, 0, 0], [0, 2, 180, 45, 0, 0], [0, 3, 200, 35, 0, 0],
          [0, 10, 100, 25, 0, 0], [400, 11, 380, 40, 0, 0],
          [450, -1, 3, 0, WAVE, 15], [450, 1, 455, 20, 0, 0], [450, 0, 460, 45, 0, 0], [450, 6, 280, 30, 0, 0],
          [750, -1, 2, 0, WAVE, 0], [750, 4, 745, 30, BOSS, 10], [750, 0, 600, 20, 0, 0]]
LEVEL2 = [[0, -1, 2, 0, WAVE, 10], [0, 0, 170, 25, 0, 0], [0, 2, 175, 45, 0, 0], [0, 12, 90, 30, 0, 0],
          [340, -1, 2, 0, WAVE, 10], [340, 5, 345, 30, 0, 0], [340, 0, 170, 20, 0, 0],
          [450, -1, 3, 0, WAVE, 15], [450, 3, 455, 20, 0, 0], [450, 2, 460, 45, 0, 0], [450, 5, 280, 30, 0, 0],
          [710, -1, 2, 0, WAVE, 15], [710, 6, 715, 25, 0, 0], [710, 0, 720, 45, 0, 0], [710, 13, 650, 35, 0, 0],
          [860, -1, 2, 0, WAVE, 0], [860, 7, 865, 30, BOSS, 10], [860, 0, 690, 20, 0, 0]]
LEVEL3 = [[0, -1, 2, 0, WAVE, 10], [0, 0, 165, 25, 0, 0], [0, 8, 170, 45, 0, 0],
          [200, -3, 330, 5, 0, 0], [300, -4, 500, 5, 0, 0],
          [430, -1, 3, 0, WAVE, 15], [430, 1, 435, 20, 0, 0], [430, 8, 440, 45, 0, 0], [430, 0, 260, 30, 0, 0],
          [700, -5, 700, 30, 0, 0], [720, -6, 720, 30, 0, 0],
          [770, -1, 2, 0, WAVE, 15], [770, 8, 775, 30, 0, 0], [770, 1, 600, 20, 0, 0],
          [960, -1, 2, 0, WAVE, 0], [960, 9, 965, 30, BOSS, 10], [960, 0, 790, 20, 0, 0]]
END_ROW = [-1, 0, 0, 0, 0, 0]
# checkpoint per stage: camera x past which progress is saved, section, event row, player x and depth
CHECKPOINTS = [[300, 1, 5, 320, 30], [560, 3, 11, 580, 30], [620, 2, 9, 640, 30]]
# pop-up trap spots: x, height above the floor
SPOTS = [[[620 + 18 * i, 0] for i in range(9)], [[640 + 16 * i, 0] for i in range(9)]]
# hit reactions by reaction index: reaction and state on the floor, the same in the air, unused
HIT_REACTIONS = [[1, 10, 3, 19, 0], [1, 10, 3, 19, 0], [1, 11, 3, 19, 0], [3, 19, 3, 19, 0], [4, 19, 4, 19, 0],
                 [5, 19, 5, 19, 0], [6, 19, 6, 19, 0], [7, 19, 7, 19, 0], [8, 19, 8, 19, 0], [2, 12, 3, 19, 0]]
# attacks: damage, score
ATTACKS = [[6, 10], [8, 20], [10, 30], [12, 50], [14, 100], [6, 30], [10, 0], [12, 0], [8, 0], [10, 40]]
# recolours by colour set: new colours (written low byte first, so 0xBBGGRR) and the palette colours they replace
FIGHTER = [(0x3050c8, 0xf0c8a0), (0x808080, 0xd0a070), (0x40a040, 0xc09060), (0xa05020, 0xf0c8a0),
           (0x806020, 0xa07040), (0x603080, 0xd0a070)]     # main colour, head colour by actor type 0..5
def bgr(c): return ((c & 255) << 16) | (c & 0xff00) | (c >> 16)
RECOLOUR = [(0, 0xc83030), (1, 0x2080d0), (1, 0xd0d040), (2, 0x6060f0), (3, 0x30c0c0), (2, 0xf08030)]
# HUD glyphs in scr.png: time digits, score digits, lives digits, time label, score label, life icon, times sign
# (score digits are anchored 21 px right, so they fall inside the box drawHud clears for them)
HUD = ([[12 * i, 0, 12, 20, 0, 0] for i in range(10)] + [[8 * i, 20, 8, 10, 21, 0] for i in range(10)]
       + [[8 * i, 30, 8, 10, 0, 0] for i in range(10)] + [[80, 20, 20, 8, 0, 0], [80, 30, 30, 8, 0, 0],
       [0, 40, 14, 14, 0, 0], [14, 40, 6, 6, 0, 0]])

def stmaps():
    out = b''.join(t_shorts(tiles(s + 1, WIDTHS[s])) for s in range(3))
    out += t_rows([[bgr(c)] for t, c in RECOLOUR], 'i')
    out += t_rows([[FIGHTER[t][0]] for t, c in RECOLOUR], 'i')
    out += t_rows([[-1, 0, 0, 0, 0]], 'b')                       # chained spawns (unused)
    out += t_rows(SPOTS[0], 'i') + t_rows(SPOTS[1], 'i')
    out += t_rows(HIT_REACTIONS, 'h') + t_rows(CHECKPOINTS, 'h') + t_rows([], 'b')
    out += t_rows([[-12, -10, 24, 20]] * 4, 'h')                   # item pick-up bounds
    out += t_rows(SPAWN_KINDS, 'i')
    out += t_rows([[-8, -8, 16, 16, -8, 16, 3, 9]] * 4, 'b')       # thrown item hit boxes
    out += t_rows(ATTACKS, 'h') + t_rows(HUD, 'b')
    out += t_bytes([50, 12, 45, 14, 55, 65, 1, 1, 1])              # health bar full length by actor type
    out += t_rows([], 'b')
    for level in (LEVEL1, LEVEL2, LEVEL3):
        assert level == sorted(level, key=lambda r: r[0])
        out += t_rows(level + [END_ROW], 'h')
    out += b''.join(t_columns(columns(s + 1, WIDTHS[s])) for s in range(3))
    return out

# ---------------------------------------------------------------- images and music
def png(width, height, palette, pixel, alpha=None):
    """8-bit palette PNG; pixel(x, y) gives the palette index; alpha lists palette transparency"""
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    if alpha:
        out += chunk(b'tRNS', bytes(alpha))
    return out + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')

def boxes_png(boxes, colours, head=0):
    width, height = max(b[0] + b[2] for b in boxes), max(b[1] + b[3] for b in boxes)
    def pixel(x, y):
        for b in boxes:
            if b[0] <= x < b[0] + b[2] and b[1] <= y < b[1] + b[3]:
                return 2 if y < b[1] + head else 1
        return 0
    return png(width, height, [0] + list(colours), pixel, [0, 255, 255])

def flat(width, height, colour): return png(width, height, [colour], lambda x, y: 0)

def images():
    img = {}
    stage = [(0x505058, 0x606068, 0x383840, 0x8090a0, 0x102040, 0x000000),
             (0x404860, 0x485070, 0x283040, 0x90a0c0, 0x203060, 0x000000),
             (0x584838, 0x605040, 0x403020, 0xa09070, 0x302010, 0x100000)]
    for s, colours in enumerate(stage):
        img['st%d.png' % (s + 1)] = png(640, 10, colours, lambda x, y: min(x // 10, 5))
    img['splx2_320.png'] = flat(240, 320, 0x202850)
    img['lgox2.png'] = boxes_png([[0, 0, 172, 80], [0, 80, 68, 30]], [0xd04020, 0xf0d040], 10)
    img['csr.png'] = boxes_png([[168, 0, 8, 16], [0, 0, 1, 127]], [0xf0d040, 0xf0d040])
    img['fce.png'] = boxes_png([[0, 0, 23, 23], [23, 0, 23, 23], [0, 23, 23, 23], [23, 23, 23, 23]],
                               [0xf0c8a0, 0x3050c8], 8)
    img['ovr.png'] = flat(108, 15, 0xc02020)
    img['scr.png'] = boxes_png([[b[0], b[1], b[2] - 1, b[3] - 1] for b in HUD], [0xf0f0f0, 0xf0f0f0])
    for t, name in enumerate(['bil', 'zak', 'abo', 'lin', 'bur', 'wil']):
        img[name + '.png'] = boxes_png(BOXES[t], FIGHTER[t], 8)
    img['wl3.png'] = boxes_png(BOXES[6], [0x808890, 0x606870])
    img['efx.png'] = boxes_png(BOXES[7], [0xf0f040, 0xffffff])
    img['itm.png'] = boxes_png(BOXES[8], [0xc0c0c8, 0x806040])
    for name, data in img.items():
        assert len(data) < 20 * 1024, name
    return img

# silent MIDI: one track holding a tempo and, two beats later, its end
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
               + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x81\x40\xff\x2f\x00')

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'dd.dat': dd_dat(), 'stmaps': stmaps()}
    files.update(images())
    for name in ['title', 'st1', 'st2', 'st3', 'boss', 'clear']:
        files[name + '.mid'] = SILENT_MIDI
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('dd.dat %d bytes, stmaps %d bytes' % (len(files['dd.dat']), len(files['stmaps'])))
