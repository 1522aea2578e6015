package actionengine;

import unnamed.Sprite;

/**
 * Enemy behaviour. GameScreen.updateWorld calls think for every active enemy each frame, then
 * moves it by the dx and dy set here and applies the hero's hits to it. The ranged types launch
 * copies of the effect pools that GameScreen creates, moves, draws and lets hit the hero.
 */
final class ActorAi
{
    /** Enemy walking speed in pixels per frame; GameScreen scales it for knockbacks. */
    static int moveSpeed = 3;
    /** Position in the hero's basic attack combo, stepped by GameScreen.updateWorld. */
    static int comboStep;
    /** True while a wolf runs. GameScreen clears it when the wolf leaves the view. */
    static boolean attackInFlight;

    /**
     * Rage gained per counted hit; countHit caps the total at the hero's maxRage.
     */
    private static final int RAGE_PER_HIT = 5;
    /** Chance in percent that a dead enemy leaves a pickup. */
    private static final int PICKUP_CHANCE = 40;
    /** Frames a corpse stays after its death animation. */
    private static final int CORPSE_FRAMES = 15;
    /** Ranged types fire at a hero no further than this, and stop walking closer than KEEP_DISTANCE. */
    private static final int FIRE_RANGE = 200;
    private static final int KEEP_DISTANCE = 90;
    /** Row difference within which shots, bursts and wolves are fired (they hit within 8 to 16). */
    private static final int ROW_SLACK = 4;
    /** Height above the target row that debris and arrows fall from. */
    private static final int FALL_HEIGHT = 150;
    /** Followers keep this far behind the hero. */
    private static final int FOLLOW_GAP = 40;
    /** Frames an enemy waits after starting an attack before the next one, by type (plus 0..7). */
    private static final int[] PAUSE = {12, 14, 12, 45, 24, 0, 10, 20, 10, 12, 12, 16, 40, 12, 12, 12, 12, 12, 12, 12};

    /** lastHitMillis as last written here. */
    private static long stampMillis;

    private ActorAi()
    {
    }

    /**
     * Runs one enemy for a frame: wake, approach, attack, recover from hits, die. Mode-1 hazards
     * only return to idle after their attack; other non-fighting modes, chests and followers are
     * left alone.
     */
    static void think(Sprite hero, Sprite actor, int index)
    {
        int type = actor.info[0];
        // Any nonzero mode is handed to hazard, which acts only on mode 1, so other modes never
        // reach the fighting code.
        if (actor.info[1] != 0)
        {
            hazard(hero, actor, index);
            return;
        }
        // Type 5 and followers get no fighting logic here; followers are moved by follow instead.
        if (type == 5 || actor.following)
            return;
        // Run every frame, not only when firing, so a landed arrow names its attacker in the frame
        // it hits and spent arrows are cleared from drops.
        if (type == 12)
            tendArrows(hero, index);
        // Must come before fight, which turns HURT or KNOCKED back into STAND; it also sets awake,
        // so a struck sleeper acts this same frame.
        countHit(hero, actor);
        fight(hero, actor, index, type);
        // a knocked enemy slides away while still facing the hero
        actor.autoFace = actor.action[1] != Stage.STATE_KNOCKED[type];
    }

    /**
     * Walks a following actor to a point FOLLOW_GAP behind the hero on its row. updateWorld moves
     * it by dx and dy while it is active.
     */
    static void follow(Sprite actor, Sprite hero)
    {
        int type = actor.info[0];
        int st = actor.action[1];
        if (st != Stage.STATE_STAND[type] && st != Stage.STATE_MOVE[type] && st != Stage.STATE_SPAWN[type] && !actor.animationDone())
            return;
        // With the hero at x 200 facing right (0) the target is 160; an actor at 100 has gap 60,
        // so it moves clamp(60, 6) = 6 with moveSpeed 3.
        int gap = hero.posX + (hero.facing == 0 ? -FOLLOW_GAP : FOLLOW_GAP) - actor.posX;
        // Within moveSpeed of the target it stops rather than step back and forth; sideways it
        // moves at twice walking speed to catch up.
        int mx = Math.abs(gap) <= moveSpeed ? 0 : clamp(gap, moveSpeed << 1);
        int my = clamp(hero.posY - actor.posY, moveSpeed);
        if (mx != 0 || my != 0)
        {
            if (st != Stage.STATE_MOVE[type])
                GameScreen.setActorState(actor, Stage.STATE_MOVE[type]);
        }
        else if (st != Stage.STATE_STAND[type])
            GameScreen.setActorState(actor, Stage.STATE_STAND[type]);
        actor.dx = mx;
        actor.dy = my;
        if (mx != 0)
            face(actor, mx > 0 ? 0 : 2);
        else
            face(actor, hero.facing);
    }

    /**
     * A mode-1 hazard: updateWorld starts its attack every 30 ticks from idle and pushes a touching
     * hero back (action 6) without naming the attacker, so that is done here.
     */
    private static void hazard(Sprite hero, Sprite actor, int index)
    {
        if (actor.info[1] != 1)
            return;
        // Back to idle only once the attack animation has finished.
        if (actor.action[1] != 0 && actor.animationDone())
            GameScreen.setActorState(actor, 0);
        // The hero counts as touched only when the two are also less than 8 rows apart.
        if (hero.action[1] == 6 && actor.action[1] == Stage.STATE_ATTACK[actor.info[0]] && Sprite.collides(hero, 1, actor, 1) && Math.abs(actor.posY - hero.posY) < 8)
            hero.attackerIndex = index;
    }

    /**
     * A landed hit: GameScreen sets damageTaken with HURT or KNOCKED for every hit it applies and
     * never clears it, so a value >= 0 in those states is a hit since the last frame, and it is
     * set to -1 once counted. Each hit gives the hero rage and counts in the combo; the flying
     * skill counts its own hits (stamping lastHitMillis earlier in this frame), so those are not
     * counted twice. A hit also wakes the enemy.
     */
    private static void countHit(Sprite hero, Sprite actor)
    {
        int type = actor.info[0];
        int st = actor.action[1];
        if (actor.damageTaken >= 0 && (st == Stage.STATE_HURT[type] || st == Stage.STATE_KNOCKED[type]))
        {
            actor.awake = 1;
            hero.rage += RAGE_PER_HIT;
            if (hero.rage > hero.maxRage)
                hero.rage = hero.maxRage;
            long t = GameScreen.lastHitMillis;
            // If lastHitMillis is older than this frame, no hit was stamped yet; if it equals our
            // own stamp, more hits in this frame still count. A newer stamp from elsewhere means
            // the flying skill already counted it.
            if (t < GameScreen.lastFrameMillis || t == stampMillis)
            {
                GameScreen.comboHits++;
                GameScreen.lastHitMillis = stampMillis = System.currentTimeMillis();
            }
        }
        // Cleared in every state, so a value left from another state can never be counted later.
        actor.damageTaken = -1;
    }

    private static void fight(Sprite hero, Sprite actor, int index, int type)
    {
        int st = actor.action[1];
        if (st == Stage.STATE_DEAD[type])
        {
            // the corpse lingers, then leaves the field; updateWorld may respawn it
            actor.dx = 0;
            // timer counts frames after the death animation; with CORPSE_FRAMES 15 the sprite goes
            // inactive on the 16th.
            if (actor.animationDone() && ++actor.timer > CORPSE_FRAMES)
                actor.active = false;
            return;
        }
        // A knocked enemy finishes its slide even at zero hp; a hurt one with hp left finishes its
        // flinch, one at zero hp dies at once.
        if (st == Stage.STATE_KNOCKED[type])
        {
            if (!actor.animationDone())
                return;
        }
        else if (st == Stage.STATE_HURT[type] && actor.hp > 0 && !actor.animationDone())
            return;
        // Runs once: from the next frame the state is DEAD and the branch above returns first.
        if (actor.hp <= 0)
        {
            die(hero, actor, type);
            return;
        }
        if (st == Stage.STATE_HURT[type] || st == Stage.STATE_KNOCKED[type])
        {
            GameScreen.setActorState(actor, Stage.STATE_STAND[type]);
            st = Stage.STATE_STAND[type];
        }
        // Sleeping enemies neither move nor attack until woken by a hit or a WAKE event.
        if (actor.awake != 1)
            return;
        if (st == Stage.STATE_SPAWN[type])
        {
            // woken by an event
            GameScreen.setActorState(actor, Stage.STATE_MOVE[type]);
            st = Stage.STATE_MOVE[type];
            actor.timer = 0;
        }
        actor.engaged = true;
        if (st == Stage.STATE_ATTACK[type])
        {
            if (actor.onHitFrame())
                strike(hero, actor, index, type);
            if (actor.animationDone())
                GameScreen.setActorState(actor, Stage.STATE_STAND[type]);
            return;
        }
        // timer is the attack cooldown that PAUSE sets; no attack starts before it reaches 0.
        if (actor.timer > 0)
            actor.timer--;
        int distX = hero.posX - actor.posX;
        int distY = hero.posY - actor.posY;
        if (distX != 0)
            face(actor, distX > 0 ? 0 : 2);
        boolean reach = inReach(actor, hero);
        boolean ranged = type == 3 || type == 4 || type == 7 || type == 11 || type == 12;
        // Attacks only when cooled down, the hero can be hurt, and either in melee reach or a
        // ranged type whose shot can go now.
        if (actor.timer == 0 && !heroBusy(hero) && (reach || (ranged && canFire(hero, actor, index, type, distX, distY))))
        {
            GameScreen.setActorState(actor, Stage.STATE_ATTACK[type]);
            // nextInt() % 8 lies in -7..7, so the added pause is 0..7; type 3 waits 45..52 frames.
            // PAUSE has 20 entries, so types must be 0..19.
            actor.timer = PAUSE[type] + Math.abs(GameScreen.random.nextInt() % 8);
            return;
        }
        int mx = 0;
        int my = 0;
        if (hero.hp > 0 && !reach)
        {
            // Melee types stop once their reach overlaps the hero in x; ranged types stop within
            // KEEP_DISTANCE and still line up on the row.
            if (!inReachX(actor, hero) && !(ranged && Math.abs(distX) <= KEEP_DISTANCE))
                mx = distX > 0 ? moveSpeed : -moveSpeed;
            // Vertical moves at most moveSpeed per frame toward the hero's row.
            my = clamp(distY, moveSpeed);
        }
        if (mx != 0 || my != 0)
        {
            if (st != Stage.STATE_MOVE[type])
                GameScreen.setActorState(actor, Stage.STATE_MOVE[type]);
        }
        else if (st == Stage.STATE_MOVE[type])
            GameScreen.setActorState(actor, Stage.STATE_STAND[type]);
        actor.dx = mx;
        actor.dy = my;
    }

    /** Enters STATE_DEAD once: the hero gains the enemy's exp, and a pickup may drop. */
    private static void die(Sprite hero, Sprite actor, int type)
    {
        GameScreen.setActorState(actor, Stage.STATE_DEAD[type]);
        actor.hp = 0;
        actor.timer = 0;
        actor.engaged = false;
        // Exp gained is the enemy's exp times expMultiplier.
        hero.exp += actor.exp * GameScreen.expMultiplier;
        // The roll is 0..99, so values below 40 (40 percent) go on to drop a pickup.
        if (Math.abs(GameScreen.random.nextInt() % 100) >= PICKUP_CHANCE)
            return;
        // Each of the five kinds is equally likely.
        dropPickup(Math.abs(GameScreen.random.nextInt() % 5), actor);
    }

    /**
     * Drops a pickup of the given kind where the actor stands; kinds as GameScreen.update reads
     * them: large and small blood, attack and defense boost, money.
     */
    static void dropPickup(int kind, Sprite at)
    {
        Sprite[][] pools = {GameScreen.bloodPotionLarge, GameScreen.bloodPotionSmall, GameScreen.shieldItems, GameScreen.rageItems, GameScreen.moneyItems};
        // A pool that was not loaded drops nothing; a kind outside 0..4 throws.
        if (pools[kind] == null)
            return;
        // Element 0 of the pool is the template; each drop is a copy of it.
        Sprite item = pools[kind][0].copy();
        GameScreen.setActorState(item, 0);
        item.kind = kind;
        item.active = true;
        item.setPosition(at.posX, at.posY);
        // Each pickup is stored as its own one-element array.
        GameScreen.pickups.addElement(new Sprite[] {item});
    }

    /** The attack's hit frame: hurt the hero in reach, else a ranged type fires. */
    private static void strike(Sprite hero, Sprite actor, int index, int type)
    {
        if (inReach(actor, hero))
        {
            if (heroBusy(hero))
                return;
            // setActorAction may not switch the hero to action 3; the attacker is recorded only if
            // the switch happened.
            GameScreen.setActorAction(hero, 3);
            if (hero.action[1] != 3)
                return;
            // facing the attacker, the hurt slide carries the hero away from it
            face(hero, actor.posX < hero.posX ? 2 : 0);
            hero.attackerIndex = index;
            return;
        }
        // dir is -1 for facing 2 (left), else +1.
        int dir = actor.facing == 2 ? -1 : 1;
        switch (type)
        {
        case 3:
            // three pieces fall one after another onto the hero's row, one on the hero
            if (GameScreen.guardians == null || GameScreen.debris.size() > 0)
                return;
            for (int i = 0; i < 3; i++)
            {
                Sprite piece = GameScreen.guardians[0].copy();
                GameScreen.setActorState(piece, Stage.STATE_GUARD[0]);
                // side is 0, 1, -1 for i 0, 1, 2: x offsets 0, +36, -36 and ground offsets 0, +6,
                // -6, each falling from FALL_HEIGHT above its own ground.
                int side = (i + 1) % 3 - 1;
                int ground = hero.posY + side * 6;
                piece.setPosition(hero.posX + side * 36, ground - FALL_HEIGHT);
                piece.groundY = ground;
                piece.dy = 10;
                piece.timer = 0;
                piece.landed = false;
                // shown once it starts to fall
                piece.active = false;
                piece.attackerIndex = index;
                GameScreen.debris.addElement(piece);
            }
            return;

        case 4:
            // a burst flies along the row at chest height
            for (int i = 0; i < GameScreen.burstEffects.length; i++)
            {
                Sprite burst = GameScreen.burstEffects[i];
                if (burst.active)
                    continue;
                GameScreen.setActorState(burst, 0);
                face(burst, actor.facing);
                burst.setPosition(actor.posX + dir * 24, actor.posY - 20);
                burst.groundY = actor.posY;
                burst.dx = dir * 10;
                // info[3] stores the owner's actor index; shotInFlight and tendArrows match on it.
                burst.info[3] = index;
                burst.active = true;
                // Only the first free burst fires; with none free nothing does, which canFire
                // checks ahead.
                return;
            }
            return;

        case 7:
            // a phantom of the enemy dashes along its row
            if (GameScreen.warpSprites == null || shotInFlight(index))
                return;
            Sprite shot = GameScreen.warpSprites[0].copy();
            GameScreen.setActorState(shot, Stage.STATE_MOVE[shot.info[0]]);
            face(shot, actor.facing);
            shot.setPosition(actor.posX + dir * 16, actor.posY);
            shot.groundY = actor.posY;
            shot.dx = dir * 10;
            shot.timer = 0;
            shot.info[3] = index;
            shot.active = true;
            GameScreen.projectiles.addElement(shot);
            return;

        case 11:
            // attackInFlight is shared, so only one wolf runs at a time among all enemies.
            if (GameScreen.langSprites == null || attackInFlight)
                return;
            Sprite wolf = GameScreen.langSprites[0].copy();
            GameScreen.setActorState(wolf, 0);
            face(wolf, actor.facing);
            wolf.setPosition(actor.posX, actor.posY);
            wolf.dx = dir * 9;
            wolf.info[3] = index;
            wolf.active = true;
            GameScreen.effects.addElement(wolf);
            attackInFlight = true;
            return;

        case 12:
            // three arrows drop around the hero, the middle one first
            if (GameScreen.luojianItems == null || tendArrows(hero, index))
                return;
            for (int i = 0; i < 3; i++)
            {
                Sprite arrow = GameScreen.luojianItems[0].copy();
                GameScreen.setActorState(arrow, 0);
                // x offsets 0, +28, -28 and heights 150, 180, 210 above the row, so the middle
                // arrow lands first.
                arrow.setPosition(hero.posX + ((i + 1) % 3 - 1) * 28, hero.posY - FALL_HEIGHT - i * 30);
                arrow.groundY = hero.posY;
                arrow.dy = 12;
                arrow.timer = 0;
                arrow.engaged = true;
                arrow.landed = false;
                arrow.info[3] = index;
                arrow.active = true;
                GameScreen.drops.addElement(arrow);
            }
            return;

        default:
            return;
        }
    }

    /** Whether a ranged type may start an attack that fires now. */
    private static boolean canFire(Sprite hero, Sprite actor, int index, int type, int distX, int distY)
    {
        // Beyond FIRE_RANGE in x or off the view, no ranged type fires.
        if (Math.abs(distX) > FIRE_RANGE || GameScreen.camera.outOfView(actor))
            return false;
        switch (type)
        {
        case 3:
            return GameScreen.guardians != null && GameScreen.debris.size() == 0;
        case 4:
            if (Math.abs(distY) > ROW_SLACK || GameScreen.burstEffects == null)
                return false;
            for (int i = 0; i < GameScreen.burstEffects.length; i++)
                if (!GameScreen.burstEffects[i].active)
                    return true;
            return false;
        case 7:
            return GameScreen.warpSprites != null && Math.abs(distY) <= ROW_SLACK && !shotInFlight(index);
        case 11:
            // a wolf carried over from another map no longer runs
            if (GameScreen.effects.size() == 0)
                attackInFlight = false;
            return GameScreen.langSprites != null && Math.abs(distY) <= ROW_SLACK && !attackInFlight;
        default:
            // Only type 12 reaches here, since canFire is called for ranged types only.
            return GameScreen.luojianItems != null && !tendArrows(hero, index);
        }
    }

    private static boolean shotInFlight(int index)
    {
        for (int i = 0; i < GameScreen.projectiles.size(); i++)
            if (((Sprite)GameScreen.projectiles.elementAt(i)).info[3] == index)
                return true;
        return false;
    }

    /**
     * Drops expired arrows and returns whether this enemy still has arrows out. updateDrops hurts
     * the hero and disarms the arrow (engaged false) but names no attacker, so that is done here,
     * once per arrow (landed marks it).
     */
    private static boolean tendArrows(Sprite hero, int index)
    {
        boolean out = false;
        // Walks backwards so removing an element does not skip the next one.
        for (int i = GameScreen.drops.size() - 1; i >= 0; i--)
        {
            Sprite arrow = (Sprite)GameScreen.drops.elementAt(i);
            if (!arrow.active)
            {
                GameScreen.drops.removeElementAt(i);
                continue;
            }
            if (arrow.info[3] != index)
                continue;
            out = true;
            // landed is set once, so the attacker is named once per arrow.
            if (!arrow.engaged && !arrow.landed)
            {
                arrow.landed = true;
                hero.attackerIndex = index;
            }
        }
        return out;
    }

    /** The hero can not be hurt now (hurt, pushed, dying, in a skill or a dialog) or is dead. */
    private static boolean heroBusy(Sprite hero)
    {
        return hero.hp <= 0 || GameScreen.isSpecialActor(hero) || GameScreen.skillOneActive || GameScreen.skillTwoActive || GameScreen.dialogOpen;
    }

    /** The enemy's reach (box 3) meets the hero's body on the hero's depth band. */
    private static boolean inReach(Sprite actor, Sprite hero)
    {
        // Both the reach box against the body and the feet bands must meet.
        return Sprite.collides(actor, 3, hero, 1) && Sprite.inReach(actor, 2, hero, 2);
    }

    /** Box 3 of the enemy overlaps the hero's body in x alone. */
    private static boolean inReachX(Sprite actor, Sprite hero)
    {
        int ax = actor.posX + actor.boxX[3];
        int hx = hero.posX + hero.boxX[1];
        // Strict comparisons: boxes that only touch edges do not count.
        return ax < hx + hero.boxW[1] && hx < ax + actor.boxW[3];
    }

    private static void face(Sprite sprite, int facing)
    {
        if (sprite.facing != facing)
        {
            sprite.facing = facing;
            // facing and the drawn image are kept in step; flip runs only on a real change.
            sprite.flip();
        }
    }

    private static int clamp(int v, int limit)
    {
        return v > limit ? limit : v < -limit ? -limit : v;
    }
}
