package unnamed;

import javax.microedition.lcdui.Graphics;

import actionengine.GameScreen;

/**
 * One actor or effect: a feet point (posX, posY) in world pixels, a facing, four boxes relative
 * to the feet point and animations cut from the sheet in GameScreen.resourceImages[imageSlot].
 * Box 0 is the drawn frame, box 1 the body, box 2 the feet (depth) band and box 3 the attack reach.
 */
public final class Sprite
{
    public int posX;
    public int posY;
    public int dx;
    public int dy;
    public int groundY;
    public int targetY;
    public int timer;
    public int kind;
    /** 0 faces right, 2 faces left. Call flip() after changing it. */
    public int facing;
    /** Current frame of the current animation. */
    public int frameIndex;
    /** World to screen offset the sprite was last drawn with (screen x = posX + drawOffsetX). */
    public int drawOffsetX;
    public int drawOffsetY;
    public int attackerIndex;
    public int eventId;
    public int role;
    public int awake;
    public int hp;
    public int maxHp;
    public int money;
    public int exp;
    public int expToNext;
    public int level;
    public int rage;
    public int maxRage;
    public int attack;
    public int baseAttack;
    public int stamina;
    public int defense;
    public int dodge;
    public int critical;
    public int damageTaken;

    public boolean active = true;
    public boolean landed;
    public boolean respawned;
    public boolean engaged;
    public boolean following;
    public boolean knockedBack;
    public boolean autoFace;

    /** 0 type, 1 mode, 2 param, 3 own actor slot. */
    public int[] info = new int[4];
    /** Index 1 is the current action (animation number). */
    public int[] action = new int[2];
    public int[] actionFrame = new int[2];

    /** Boxes with the current facing applied. */
    public int[] boxX = new int[4];
    public int[] boxY = new int[4];
    public int[] boxW = new int[4];
    public int[] boxH = new int[4];

    /** Boxes as given for facing right. */
    private int[] baseX = new int[4];
    private int[] baseY = new int[4];

    private int imageSlot;
    /**
     * Animation data, shared by copies. Each row is frameCount, hitFrame (-1 none), loop (1 or 0),
     * then per frame: sx, sy, w, h, ticks.
     */
    private int[][] anims;
    private int anim;
    private int tick;
    private boolean hitNow;
    /**
     * Package-private; only MapView.moveSprite writes it.
     */
    boolean wasBlocked;

    public Sprite(int imageSlot, int[][] anims)
    {
        this.imageSlot = imageSlot;
        this.anims = anims;
    }

    /** Sets box i from facing-right values and applies the current facing. */
    public void setBox(int i, int x, int y, int w, int h)
    {
        baseX[i] = x;
        baseY[i] = y;
        boxW[i] = w;
        boxH[i] = h;
        flip();
    }

    /** Orients the boxes (and so the drawing) to the current facing; calling it twice is harmless. */
    public void flip()
    {
        for (int i = 0; i < 4; i++)
        {
            // Mirrors the box about the feet point, always from the unflipped base values. Box x 4
            // with w 10 spans 4..14 facing right and -14..-4 facing left.
            boxX[i] = facing == 2 ? -(baseX[i] + boxW[i]) : baseX[i];
            boxY[i] = baseY[i];
        }
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public int centerX()
    {
        return posX + boxX[1] + boxW[1] / 2;
    }

    public int centerY()
    {
        return posY + boxY[1] + boxH[1] / 2;
    }

    /** Left edge of the body box in the world. */
    public int left()
    {
        return posX + boxX[1];
    }

    /** left() at posX 0. */
    public int minLeft()
    {
        return boxX[1];
    }

    /** True when the last MapView.moveSprite of this sprite could not make its whole move. */
    public boolean blocked()
    {
        return wasBlocked;
    }

    private int frameCount()
    {
        if (anims == null || anim >= anims.length || anims[anim] == null)
            return 0;
        return anims[anim][0];
    }

    private int frameTicks(int frame)
    {
        // Row layout is 3 header ints, then 5 per frame, with ticks last. Frame 2's ticks are at 3
        // + 10 + 4 = 17.
        return anims[anim][3 + frame * 5 + 4];
    }

    /** Starts animation a at the given frame. An animation the data lacks falls back to 0. */
    public void setAnimation(int a, int frame)
    {
        if (anims == null || a < 0 || a >= anims.length)
            a = 0;
        anim = a;
        tick = 0;
        int count = frameCount();
        // A frame outside the animation restarts it at 0.
        frameIndex = frame < 0 || frame >= count ? 0 : frame;
        // Starting on the hit frame counts as entering it, so onHitFrame is true before the first
        // animate.
        hitNow = count > 0 && frameIndex == anims[anim][1];
    }

    /**
     * Advances one tick. A looping animation wraps to frame 0 after its last tick; any other holds
     * its last frame.
     */
    public void animate()
    {
        // Cleared every tick, so a hit lasts exactly the one tick its frame is entered.
        hitNow = false;
        int count = frameCount();
        if (count == 0)
            return;
        // frameIndex is public and may be left over from a longer animation.
        if (frameIndex >= count)
            frameIndex = 0;
        tick++;
        // A frame of 0 or 1 ticks advances on every call.
        if (tick < frameTicks(frameIndex))
            return;
        if (frameIndex < count - 1)
        {
            frameIndex++;
            tick = 0;
        }
        else if (anims[anim][2] == 1)
        {
            frameIndex = 0;
            tick = 0;
        }
        else
        {
            // Pins tick one short of the frame length, so animationDone stays true and each later
            // call comes back to this branch.
            tick = frameTicks(frameIndex) - 1;
            return;
        }
        hitNow = frameIndex == anims[anim][1];
    }

    /** Called once a frame. */
    public void update()
    {
        animate();
    }

    /**
     * True once the last tick of the last frame is reached (a held animation stays done; a looping
     * one is done on the tick each cycle ends).
     */
    public boolean animationDone()
    {
        int count = frameCount();
        if (count == 0)
            return true;
        return frameIndex >= count - 1 && tick >= frameTicks(count - 1) - 1;
    }

    /** True only on the tick the animation's hit frame is entered. */
    public boolean onHitFrame()
    {
        return hitNow;
    }

    /**
     * Draws the current frame with its bottom centre at screen (x, y), mirrored when facing left.
     * Nothing is drawn while the sheet is not loaded.
     */
    public void paint(Graphics g, int x, int y)
    {
        int count = frameCount();
        // The slot is bounds-checked only; a null sheet in a valid slot is skipped by
        // Tools.drawRegion.
        if (count == 0 || imageSlot < 0 || imageSlot >= GameScreen.resourceImages.length)
            return;
        // An out-of-range frameIndex draws frame 0.
        int f = 3 + (frameIndex < count ? frameIndex : 0) * 5;
        int[] a = anims[anim];
        Tools.drawRegion(GameScreen.resourceImages[imageSlot], a[f], a[f + 1], a[f + 2], a[f + 3],
                facing == 2 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, Graphics.BOTTOM | Graphics.HCENTER, g);
    }

    /** A copy with its own state and arrays that shares the animation data. */
    public Sprite copy()
    {
        Sprite s = new Sprite(imageSlot, anims);
        s.posX = posX;
        s.posY = posY;
        s.dx = dx;
        s.dy = dy;
        s.groundY = groundY;
        s.targetY = targetY;
        s.timer = timer;
        s.kind = kind;
        s.facing = facing;
        s.frameIndex = frameIndex;
        s.drawOffsetX = drawOffsetX;
        s.drawOffsetY = drawOffsetY;
        s.attackerIndex = attackerIndex;
        s.eventId = eventId;
        s.role = role;
        s.awake = awake;
        s.hp = hp;
        s.maxHp = maxHp;
        s.money = money;
        s.exp = exp;
        s.expToNext = expToNext;
        s.level = level;
        s.rage = rage;
        s.maxRage = maxRage;
        s.attack = attack;
        s.baseAttack = baseAttack;
        s.stamina = stamina;
        s.defense = defense;
        s.dodge = dodge;
        s.critical = critical;
        s.damageTaken = damageTaken;
        s.active = active;
        s.landed = landed;
        s.respawned = respawned;
        s.engaged = engaged;
        s.following = following;
        s.knockedBack = knockedBack;
        s.autoFace = autoFace;
        // Arrays are copied so a copy's boxes, info and actions change independently. The anims
        // rows stay shared, so editing them affects every copy.
        s.info = copyOf(info);
        s.action = copyOf(action);
        s.actionFrame = copyOf(actionFrame);
        s.boxX = copyOf(boxX);
        s.boxY = copyOf(boxY);
        s.boxW = copyOf(boxW);
        s.boxH = copyOf(boxH);
        s.baseX = copyOf(baseX);
        s.baseY = copyOf(baseY);
        s.anim = anim;
        s.tick = tick;
        s.hitNow = hitNow;
        s.wasBlocked = wasBlocked;
        return s;
    }

    private static int[] copyOf(int[] a)
    {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Drops the animation data; the sprite then draws nothing. */
    public void dispose()
    {
        // With no anims, frameCount is 0: animate does nothing and animationDone is true from then
        // on.
        anims = null;
        active = false;
    }

    /** True when box ia of a and box ib of b overlap in the world (a shared edge is not enough). */
    public static boolean collides(Sprite a, int ia, Sprite b, int ib)
    {
        return Tools.intersects(a.posX + a.boxX[ia], a.posY + a.boxY[ia], a.boxW[ia], a.boxH[ia],
                b.posX + b.boxX[ib], b.posY + b.boxY[ib], b.boxW[ib], b.boxH[ib]);
    }

    /** Like collides, but boxes that only share an edge also touch. */
    public static boolean touches(Sprite a, int ia, Sprite b, int ib)
    {
        int ax = a.posX + a.boxX[ia];
        int ay = a.posY + a.boxY[ia];
        int bx = b.posX + b.boxX[ib];
        int by = b.posY + b.boxY[ib];
        return ax <= bx + b.boxW[ib] && bx <= ax + a.boxW[ia] && ay <= by + b.boxH[ib] && by <= ay + a.boxH[ia];
    }

    /** Depth test: the feet points are no further apart in y than half the two boxes' heights. */
    public static boolean inReach(Sprite a, int ia, Sprite b, int ib)
    {
        // Ignores x and the box offsets. Heights 10 and 7 give (17) / 2 = 8, so feet up to 8
        // pixels apart in y are in reach.
        return Math.abs(a.posY - b.posY) <= (a.boxH[ia] + b.boxH[ib]) / 2;
    }
}
