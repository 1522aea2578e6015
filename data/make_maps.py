#!/usr/bin/env python3
"""Writes the maps (res/<map>.bin, the layout GameScreen.loadMap reads) and the event scripts
(res/event/event_<map>.bin, the layout EventPlayer.load reads) under src/main/resources/."""
import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")

# resource slots every map lists: hero, effects, drops, wolves, arrows, bursts
BASE = [(0, "player.png"), (30, "bisha1.png"), (31, "bisha3.png"), (32, "qinglong.png"), (33, "feizhua.png"),
        (34, "zhuque.png"), (35, "zhuquehuo.png"), (36, "shoushang.png"), (37, "dl_blood_1.png"),
        (38, "dl_blood_2.png"), (39, "dl_shanhu.png"), (40, "dl_manao.png"), (41, "dl_money.png"),
        (21, "lang.png"), (22, "luojian.png"), (14, "enemy7.png")]
SHEETS = {1: "map2.png", 2: "map3.png", 3: "map4.png", 4: "dituqietu.png", 5: "cheng3.png"}
# enemy type (info[0]) -> images it needs; the map file holds type + 2 (npcSpecs row + 1)
ENEMY = {0: [(10, "guai1.png")], 1: [(12, "enemy3.png")], 2: [(13, "enemy4.png")],
         3: [(11, "enemy6.png"), (19, "yan.png")], 4: [(14, "enemy7.png")], 5: [(15, "baoxiang.png")],
         6: [(16, "boss.png")], 7: [(17, "enemy2.png")], 8: [(18, "enemy5.png")], 11: [(21, "lang.png")],
         12: [(22, "luojian.png")]}
# object type -> image (slot 50 + type)
OBJECTS = ["wall2.png", "wall3.png", "wall4.png", "wll5.png", "wall6.png", "wall7.png", "wall8.png", "xue.png",
           "zhalan.png", "tree0.png", "cao.png", "cao1.png", "zhuzi.png", "qiang2.png", "shitou2.png"]
FLOOR = range(12, 20)   # walkable rows of the 20-row grid; the hero starts at (32, 256)
ZONE_ROWS = range(10, 20)


# event steps: (kind, a, b, lines); see EventPlayer
def dialog(speaker, *lines): return (1, speaker, 0, lines)
def scroll(*lines): return (2, 0, 0, lines)
def card(*lines): return (3, 0, 0, lines)
def wake(first, end): return (4, first, end, ())
def lock(right): return (5, right, 0, ())
def kill(on): return (6, on, 0, ())
def pickup(kind): return (7, kind, 0, ())
def goto(name, map_type, mode): return (8, map_type, mode, (name,))
def menu(): return (9, 0, 0, ())


# name: sheet slot, columns, objects (type, x, y), enemies (type, x, y, eventId), zones (column, event), events
MAPS = {
    "map0": (1, 40, [(9, 200, 200)], [(4, 400, 256, 10)], [(10, 1), (37, 2)], {
        999: [dialog(0, "这是哪里……", "好像有人过来了。")],
        1: [dialog(1, "小子，此路不通！", "留下性命再走！"), wake(0, 40)],
        10: [dialog(2, "住手！休伤我徒儿！"), dialog(0, "师父……"), dialog(2, "先随我回山，", "养好伤再说。"),
             goto("map1", 1, 0)],
        2: [goto("map1", 1, 0)]}),
    "map1": (4, 50, [(8, 300, 200), (8, 500, 200)], [(0, 352, 240, 0), (0, 400, 288, 0), (3, 640, 256, 0)],
             [(12, 1), (32, 2), (47, 3)], {
        999: [dialog(2, "回山路上多有山贼，", "小心。")],
        1: [dialog(1, "哪来的小子？上！"), wake(12, 30), lock(30)],
        2: [wake(30, 50)],
        3: [dialog(2, "先在山上练练功夫。"), goto("map2", 2, 0)]}),
    "map2": (2, 80, [], [(0, 256, 240, 0), (0, 288, 280, 0)], [(6, 9), (77, 8)], {
        # the tutorial plays one step of 999 at its start and one per step the hero learns
        999: [dialog(2, "先练基本功。", "按5键或中键攻击。"), dialog(2, "很好！走近木桩，", "连按攻击键打出连招。"),
              dialog(2, "连按两下方向键冲刺，", "按反方向键停下。"), dialog(2, "冲刺时按攻击键，", "使出冲刺斩。"),
              dialog(2, "按0键用怒气使出旋风斩。"), dialog(2, "按*键召唤青龙。"), dialog(2, "按3键召唤朱雀。"),
              dialog(2, "按#键掷出飞爪。"), dialog(2, "出师了！", "一直向右走，下山去吧。")],
        9: [wake(0, 40)],
        8: [goto("map3", 3, 0)]}),
    "map3": (5, 60, [(13, 500, 200), (14, 700, 304)],
             [(1, 320, 240, 0), (7, 420, 280, 0), (11, 640, 250, 0), (12, 720, 280, 0), (8, 760, 230, 0)],
             [(12, 1), (34, 2), (57, 3)], {
        999: [dialog(0, "前面就是青州城了。")],
        1: [wake(12, 32), lock(32)],
        2: [dialog(1, "放狼！放箭！"), wake(32, 60)],
        3: [goto("map4", 4, 0)]}),
    "map4": (3, 80, [(0, 560, 200)], [(4, 400, 256, 0), (2, 450, 230, 0), (5, 800, 256, 20), (6, 1040, 256, 0)],
             [(12, 1), (60, 3), (77, 4)], {
        999: [dialog(0, "山寨就在眼前。")],
        1: [wake(12, 40)],
        20: [pickup(0)],
        3: [dialog(3, "敢闯我山寨，找死！"), wake(60, 80)],
        4: [kill(1), dialog(0, "山贼已除，", "百姓可以安居了。"), kill(0), goto("cg1", 0, 2)]}),
    # story screens: gameMode 1 (dialogs, scrolling text) and 2 (a card); no map file
    "cg0": (None, 0, [], [], [], {
        999: [scroll("青州城外，山贼横行。", "少年林风自幼随师学艺。", "这一日，他独自下山……"),
              dialog(0, "听说前面有山贼，", "我去看看！"), goto("map0", 0, 0)]}),
    "cg1": (None, 0, [], [], [], {
        999: [card("第一章", "青州山寨", "完"), goto("cg2", 0, 1)]}),
    "cg2": (None, 0, [], [], [], {
        999: [scroll("山寨既破，青州太平。", "林风的旅程才刚刚开始……", "感谢游玩"), dialog(2, "徒儿，干得好！"), menu()]}),
}


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def map_bin(sheet, cols, objects, enemies, zones):
    res = list(BASE) + [(sheet, SHEETS[sheet])] + [(50 + t, OBJECTS[t]) for t, x, y in objects]
    for e in enemies:
        res += ENEMY[e[0]]
    res = sorted(set(res))
    out = struct.pack(">b", len(res)) + b"".join(utf(str(slot)) + utf(name) for slot, name in res)
    out += struct.pack(">h", 4) + b"".join(struct.pack(">bhhbb", sheet, x, 0, 0, 0) for x in (0, 16, 32, 48))
    out += struct.pack(">h", 20)
    for r in range(20):
        row = [0 if r not in FLOOR else 1 if r == 12 else 4 if c % 9 == 4 and r == 16 else 2 + (r + c) % 2
               for c in range(cols)]
        out += struct.pack(">h", cols) + bytes(row)
    out += struct.pack(">h", len(objects)) + b"".join(struct.pack(">hhh", x, y, t + 1) for t, x, y in objects)
    out += struct.pack(">h", len(enemies)) + b"".join(struct.pack(">hhhh", x, y, t + 2, ev) for t, x, y, ev in enemies)
    out += struct.pack(">h", len(zones) * len(ZONE_ROWS))
    return out + b"".join(struct.pack(">bbb", c, r, ev) for c, ev in zones for r in ZONE_ROWS)


def event_bin(events):
    out = struct.pack(">h", len(events))
    for ev, steps in events.items():
        out += struct.pack(">hh", ev, len(steps))
        for kind, a, b, lines in steps:
            out += struct.pack(">bhhb", kind, a, b, len(lines)) + b"".join(utf(s) for s in lines)
    return out


def main():
    os.makedirs(os.path.join(RES, "event"), exist_ok=True)
    for name, (sheet, cols, objects, enemies, zones, events) in MAPS.items():
        if sheet is not None:
            with open(os.path.join(RES, name + ".bin"), "wb") as f:
                f.write(map_bin(sheet, cols, objects, enemies, zones))
        with open(os.path.join(RES, "event", "event_" + name + ".bin"), "wb") as f:
            f.write(event_bin(events))


if __name__ == "__main__":
    main()
