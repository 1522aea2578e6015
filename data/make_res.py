#!/usr/bin/env python3
"""Writes the sprite data files and flat placeholder images into src/main/resources/res/.

Sprite data file (big endian, read by ActorFactory.create):
  byte image slot (GameScreen.resourceImages index)
  4 x (short x, y, w, h)  boxes relative to the feet point, facing right:
                          0 drawn frame, 1 body, 2 feet band, 3 attack reach
  byte animation count, then per animation:
    byte frame count, byte hit frame (-1 none), byte loop (1 loops, 0 holds the last frame)
    per frame: short sx, sy, w, h (region of the sheet), byte ticks
Every image is one flat colour; frames are regions from the sheet's top-left corner, so a sheet
only has to be as large as its largest frame. Frame sizes differ between animations so that the
actions can be told apart on screen.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
sheets = {}  # image name -> [width, height] covering every frame cut from it


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(name, w, h):
    """A w x h RGB PNG in one colour derived from its name."""
    c = zlib.crc32(name.encode())
    rgb = bytes(40 + (c >> s & 0xff) * 200 // 255 for s in (0, 8, 16))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + rgb * w) * h
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite(name, image, slot, w, h, reach, anims):
    """anims: (frames, ticks, hit frame, loop, frame w, frame h); odd frames are 4 px wider and
    2 px lower than even ones. Without a reach (objects) the feet band spans the whole width."""
    bw = w * 2 // 3 if reach else w
    boxes = [(-w // 2, -h, w, h), (-bw // 2, -h + 4, bw, h - 4), (-bw // 2, -6, bw, 12), (0, -h + 4, reach, h - 4)]
    data = struct.pack('>B', slot) + b''.join(struct.pack('>4h', *b) for b in boxes) + struct.pack('>B', len(anims))
    size = sheets.setdefault(image, [1, 1])
    for frames, ticks, hit, loop, fw, fh in anims:
        data += struct.pack('>Bbb', frames, hit, loop)
        for k in range(frames):
            rw, rh = fw + 4 * (k % 2), fh - 2 * (k % 2)
            size[0], size[1] = max(size[0], rw), max(size[1], rh)
            data += struct.pack('>4hB', 0, 0, rw, rh, ticks)
    write(name, data)


# Hero actions 0..26: frames, ticks, hit frame, loop, frame size.
HERO = [(4, 3, -1, 1, 40, 60), (4, 2, -1, 1, 44, 58), (4, 2, -1, 1, 56, 50), (2, 3, -1, 0, 40, 54),
        (3, 3, 1, 0, 52, 60), (2, 3, -1, 0, 40, 60), (3, 3, -1, 0, 44, 52), (4, 3, -1, 0, 40, 62),
        (5, 3, -1, 0, 60, 30), (3, 2, 1, 0, 64, 60), (4, 2, 2, 0, 70, 60), (4, 3, 2, 0, 80, 64),
        (4, 3, 2, 0, 90, 70), (4, 2, 1, 0, 76, 56), (3, 2, 1, 0, 66, 60), (4, 3, 2, 0, 82, 64),
        (5, 3, -1, 0, 48, 72), (3, 2, 1, 0, 66, 60), (4, 3, 2, 0, 82, 64), (5, 3, -1, 0, 48, 72),
        (4, 2, 1, 0, 76, 56), (4, 2, 1, 0, 76, 56), (2, 3, -1, 0, 40, 60), (2, 3, -1, 0, 40, 60),
        (2, 5, -1, 0, 44, 64), (3, 5, -1, 0, 44, 66), (3, 2, 1, 0, 68, 60)]
sprite('player.dat', 'player.png', 0, 40, 60, 56, HERO)


def enemy(w, h, attack_first=False):
    """The ten Stage.STATE_* animations: stand, move, alt move, attack, hurt, knocked, dead,
    spawn (asleep), guard, landed. attack_first puts the attack at 1 (npc17's idle/attack pair)."""
    stand, attack = (4, 3, -1, 1, w, h), (4, 3, 2, 0, w * 3 // 2, h)
    anims = [stand, (4, 2, -1, 1, w + 4, h - 2), (4, 2, -1, 1, w + 8, h - 4), attack,
             (2, 3, -1, 0, w, h - 6), (4, 3, -1, 0, w + 10, h - 14), (5, 3, -1, 0, w * 3 // 2, h // 3),
             (2, 4, -1, 1, w, h // 2), (2, 4, -1, 1, w, h), (3, 3, -1, 0, w, h)]
    if attack_first:
        anims[1] = attack
    return anims


# npcN.dat: image, slot, frame size.
NPCS = [('guai1.png', 10, 40, 56), ('enemy3.png', 12, 42, 58), ('enemy4.png', 13, 44, 60),
        ('enemy6.png', 11, 48, 62), ('enemy7.png', 14, 40, 56), ('baoxiang.png', 15, 40, 36),
        ('boss.png', 16, 72, 88), ('enemy2.png', 17, 42, 60), ('enemy5.png', 18, 56, 70),
        ('yan.png', 19, 30, 30), ('gong.png', 20, 40, 58), ('lang.png', 21, 50, 40),
        ('luojian.png', 22, 20, 24), ('enemy2.png', 17, 42, 60)] + [('huo.png', 23, 32, 40)] * 6
for n, (image, slot, w, h) in enumerate(NPCS, 1):
    sprite('npc%d.dat' % n, image, slot, w, h, w, enemy(w, h, n == 17))

# txN.pak: image, slot, frame size, frames, ticks, loop; tx14 adds a landed animation.
EFFECTS = [('bisha1.png', 30, 58, 46, 3, 2, 1), ('bisha3.png', 31, 30, 60, 4, 3, 0),
           ('qinglong.png', 32, 160, 100, 4, 3, 1), ('feizhua.png', 33, 66, 18, 2, 2, 1),
           ('zhuque.png', 34, 100, 80, 4, 3, 1), ('zhuquehuo.png', 35, 60, 60, 4, 2, 1),
           ('shoushang.png', 36, 30, 30, 3, 2, 0), ('lang.png', 21, 50, 40, 4, 2, 1),
           ('enemy7.png', 14, 28, 24, 2, 2, 1), ('dl_blood_1.png', 37, 24, 24, 2, 4, 1),
           ('dl_blood_2.png', 38, 24, 24, 2, 4, 1), ('dl_shanhu.png', 39, 24, 24, 2, 4, 1),
           ('dl_manao.png', 40, 24, 24, 2, 4, 1), ('dl_money.png', 41, 24, 24, 2, 4, 1),
           ('luojian.png', 22, 20, 24, 2, 2, 1), ('luojian.png', 22, 54, 32, 2, 3, 0)]
for n, (image, slot, w, h, frames, ticks, loop) in enumerate(EFFECTS):
    anims = [(frames, ticks, -1, loop, w, h)] + ([(3, 3, -1, 0, w + 8, h // 2)] if n == 14 else [])
    sprite('tx%d.pak' % n, image, slot, w, h, w, anims)

# objN.bin: solid blocks, one single-frame animation. Objects 14..24 and 28..39 are stones.
OBJECTS = [('wall2.png', 50, 48, 64), ('wall3.png', 51, 48, 64), ('wall4.png', 52, 48, 64),
           ('wll5.png', 53, 48, 64), ('wall6.png', 54, 48, 64), ('wall7.png', 55, 48, 64),
           ('wall8.png', 56, 48, 64), ('xue.png', 57, 32, 24), ('zhalan.png', 58, 64, 40),
           ('tree0.png', 59, 48, 80), ('cao.png', 60, 32, 20), ('cao1.png', 61, 32, 20),
           ('zhuzi.png', 62, 24, 72), ('qiang2.png', 63, 64, 72)] + [('shitou2.png', 64, 40, 28)] * 11 \
          + [('xue1.png', 65, 32, 24), ('xue2.png', 66, 32, 24), ('xue3.png', 67, 32, 24)] \
          + [('shitou2.png', 64, 40, 28)] * 12
for n, (image, slot, w, h) in enumerate(OBJECTS):
    sprite('obj%d.bin' % n, image, slot, w, h, 0, [(1, 8, -1, 1, w, h)])

# Other images: path -> size, as their callers slice them.
IMAGES = {
    'menu/menu0.png': (240, 320), 'menu/menu1.png': (120, 100), 'menu/menu2.png': (12, 16),
    'menu/menu3.png': (120, 60), 'menu/menu_0.png': (96, 60), 'menu/menu_1.png': (96, 40),
    'ui/0.png': (120, 10), 'ui/1.png': (120, 12), 'ui/3.png': (100, 14), 'ui/7.png': (70, 10),
    'ui/ui_player0.png': (50, 60), 'ui/ui_player1.png': (40, 112), 'ui/ui_player2.png': (70, 18),
    'ui_spr/ui_spr_0.png': (120, 60), 'ui_spr/ui_spr_4.png': (86, 6), 'ui_spr/ui_spr_5.png': (100, 24),
    'ui_spr/ui_spr_6.png': (192, 24), 'ui_spr/ui_spr_7.png': (150, 30), 'ui_spr/ui_spr_8.png': (70, 10),
    'ui_spr/ui_spr_9.png': (110, 26), 'ui_spr/ui_spr_10.png': (96, 6),
    'bg0.png': (240, 192), 'bg1.png': (240, 192), 'buy.png': (60, 40), 'sanjiao.png': (8, 8),
    'number.png': (80, 10), 'number_big.png': (160, 20), 'zhan.png': (40, 40), 'gogo.png': (48, 24),
    'gang.png': (6, 10), 'yingzi.png': (32, 8), 'teach.png': (384, 24), 'gameover.png': (160, 40),
    'jisha.png': (120, 60), 'shengji.png': (50, 64), 'shengjitx.png': (64, 64), 'jian2.png': (32, 32),
    'texiao/zi.png': (32, 32),
}
for i in (1, 2, 3):
    IMAGES['ui_spr/ui_spr_%d.png' % i] = (80, 8)
for i in (2, 4, 5, 6, 8, 9):
    IMAGES['ui/%d.png' % i] = (16, 16)
for fmt, count, size in [('splash%d.png', 3, (160, 100)), ('ui/shop_%d.png', 9, (24, 24)),
                         ('texiao/%d.png', 4, (32, 32)), ('tou%d.png', 6, (48, 64)),
                         ('wu%d.png', 2, (32, 32)), ('jiao%d.png', 2, (36, 16))]:
    for i in range(count):
        IMAGES[fmt % i] = size
for sheet in ('map2.png', 'map3.png', 'map4.png', 'dituqietu.png', 'cheng3.png'):
    IMAGES[sheet] = (256, 256)  # tile sheets: 16 x 16 tiles of 16 px
for image, (w, h) in sheets.items():
    IMAGES[image] = (w, h)
for name, (w, h) in sorted(IMAGES.items()):
    png(name, w, h)
print('wrote %d images and %d sprite files to %s' % (len(IMAGES), 1 + len(NPCS) + len(EFFECTS) + len(OBJECTS), os.path.normpath(OUT)))
