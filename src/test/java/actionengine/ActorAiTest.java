package actionengine;

import static actionengine.GameHarness.press;
import static actionengine.GameHarness.suspend;
import static actionengine.GameHarness.waitForAction;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

import unnamed.Sprite;

/** On map3 slot 3 holds an enemy of type 1, the others types 7, 11, 12 and 8. */
public class ActorAiTest {
    /**
     * Holds the real generator while a test swaps in a fixed one; null when nothing was swapped.
     */
    private Random random;

    @After
    public void restore() {
        if (random != null)
            GameScreen.random = random;
        // The MIDlet and its statics live for the whole run, so a doubled exp rate would carry
        // into later tests.
        GameScreen.expMultiplier = 1;
        GameInput.suspended = false;
    }

    private static void until(GameHarness.Condition c) {
        GameHarness.waitUntil(c, 8000);
    }

    /** Map3 once its opening dialog has shown and closed (it may open after playMap3 returns). */
    private static Sprite play() {
        GameHarness.playMap3();
        until(() -> !EventPlayer.hasEvent());
        GameHarness.closeDialogs();
        return GameScreen.actors[0];
    }

    /** Wakes enemy slot, as a wake step does, dx in front of the hero on its row; stays suspended. */
    private static Sprite wake(int slot, int dx) {
        suspend(true);
        Sprite s = GameScreen.actors[slot];
        s.awake = 1;
        s.active = true;
        s.setPosition(GameScreen.actors[0].posX + dx, GameScreen.actors[0].posY);
        return s;
    }

    /** Slot 3 awake in reach, standing, its next attack far off; the hero's combo starts over. */
    private static Sprite target() {
        play();
        Sprite s = wake(3, 44);
        GameScreen.setActorState(s, Stage.STATE_STAND[1]);
        s.timer = 10000;
        ActorAi.comboStep = 4;
        return s;
    }

    @Test
    public void aSleepingEnemyWaitsAndOneWokenByItsEventWalksUpAndHitsTheHero() {
        Sprite hero = play();
        suspend(true);
        Sprite e = GameScreen.actors[3];
        GameScreen.actors[4].posX = 900; // left asleep: outside event 1's columns
        hero.setPosition(240, 240);
        e.active = true; // shown, but not woken
        int x = e.posX;
        suspend(false);
        GameHarness.frames(5);
        // Being active alone does not wake it: after five frames it is still spawning and has not
        // moved.
        assertEquals(Stage.STATE_SPAWN[1], e.action[1]);
        assertEquals(x, e.posX);
        suspend(true);
        hero.setPosition(200, 256); // on event 1's zone
        suspend(false);
        until(() -> e.action[1] != Stage.STATE_SPAWN[1]);
        // The hero stands at (200, 256), so the enemy walks left and down toward it.
        until(() -> e.posX < 300 && e.posY > 240);
        until(() -> e.action[1] == Stage.STATE_ATTACK[1]);
        // Action 3 is the hero's hurt action, as in fellHero.
        until(() -> hero.action[1] == 3);
        assertEquals(3, hero.attackerIndex);
        // 777 is the hp written by playMap3's save.
        until(() -> hero.hp < 777);
    }

    @Test
    public void landedHitsHurtKnockBackAndFillRageForTheSkill() {
        Sprite e = target();
        Sprite hero = GameScreen.actors[0];
        e.hp = 5000;
        hero.rage = 26;
        suspend(false);
        for (int i = 1; i <= 4; i++) {
            // Each landed hit adds 5 rage: 31, 36, 41 and 46 after hits one to four, and 51 after
            // the fifth.
            final int rage = 26 + 5 * i;
            press(GameInput.keyFire);
            until(() -> e.action[1] == Stage.STATE_HURT[1]);
            until(() -> hero.rage == rage);
            if (i == 1)
                assertEquals(1, GameScreen.comboHits);
            until(() -> e.action[1] != Stage.STATE_HURT[1]);
            assertEquals(Stage.STATE_STAND[1], e.action[1]);
            // Waiting for action 0 lets each press start the next move from standing.
            waitForAction(0);
            assertEquals(rage, hero.rage);
        }
        // the combo's fifth move is heavy: the enemy slides away, still facing the hero
        press(GameInput.keyFire);
        until(() -> e.action[1] == Stage.STATE_KNOCKED[1]);
        final int x = e.posX;
        until(() -> hero.rage == 51);
        // Stops once the enemy has slid more than 20 px or has left the knocked state; the next
        // assert requires the slide to happen while still knocked.
        until(() -> e.posX > x + 20 || e.action[1] != Stage.STATE_KNOCKED[1]);
        assertEquals(Stage.STATE_KNOCKED[1], e.action[1]);
        assertEquals(2, e.facing);
        // the flying skill counts its own hits: the combo rises once per hit, with the rage
        until(() -> GameScreen.comboHits == 0);
        final int r = hero.rage;
        press('#');
        until(() -> hero.rage > r);
        suspend(true);
        // Suspended, so rage and comboHits are read from the same frame.
        assertEquals(hero.rage - r, 5 * GameScreen.comboHits);
        suspend(false);
        waitForAction(0);
        press('3');
        // Action 16 is the skill on '3', as in PlayTest's skill table.
        waitForAction(16);
    }

    @Test
    public void aKilledEnemyAwardsItsExpOnceAndDropsAPickupTheHeroCanWalkOver() {
        Sprite e = target();
        Sprite hero = GameScreen.actors[0];
        e.hp = 1;
        GameScreen.expMultiplier = 2;
        hero.level = 2; // levels up to 3, short of level 4's purchase prompt
        // With the multiplier at 2 the kill adds 2 * e.exp, so exp reaches expToNext exactly and 0
        // is left after the level up; e.g. expToNext 1000 and e.exp 30 start exp at 940.
        hero.exp = hero.expToNext - 2 * e.exp;
        // The real generator is kept first so restore can put it back.
        random = GameScreen.random;
        GameScreen.random = new Random() {
            public int nextInt() {
                return 0; // a pickup, of kind 0
            }
        };
        suspend(false);
        press(GameInput.keyFire);
        until(() -> e.action[1] == Stage.STATE_DEAD[1]);
        until(() -> !e.active);
        assertEquals(3, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(1, GameScreen.pickups.size());
        Sprite item = ((Sprite[]) GameScreen.pickups.elementAt(0))[0];
        assertEquals(0, item.kind);
        assertEquals(e.posX, item.posX);
        suspend(true);
        // The pickup of kind 0 is asserted to lift hp from 100 to 160.
        hero.hp = 100;
        suspend(false);
        // Pressed directly, not tapped, so the hero keeps walking right until the pickup is gone.
        GameHarness.view.keyPressed(GameInput.keyRight);
        until(() -> GameScreen.pickups.size() == 0);
        GameHarness.view.keyReleased(GameInput.keyRight);
        assertEquals(160, hero.hp);
    }

    @Test
    public void eachRangedTypeFiresItsEffectWhichHurtsTheHero() {
        play();
        ranged(7);
        ranged(11);
        ranged(12);
        // Types 4 and 3 are looked up on map4 and map1, after the three types found on map3.
        goTo("map4", 4);
        ranged(4);
        goTo("map1", 1);
        ranged(3);
    }

    /** Goes to a map as an event's map step does. */
    private static void goTo(String map, int type) {
        suspend(true);
        GameScreen.mapName = map;
        GameScreen.mapType = (byte) type;
        GameInput.setScreen(7);
        suspend(false);
        GameHarness.waitForPlay();
        until(() -> !EventPlayer.hasEvent());
        GameHarness.closeDialogs();
    }

    /** Wakes the enemy of this type in range; its effect, credited to it, must hurt the hero. */
    private static void ranged(final int type) {
        int n = GameScreen.actors.length;
        // Searches from the last slot down for the type; if no actor has it the index runs below
        // 0.
        while (GameScreen.actors[--n].info[0] != type) {
        }
        final int slot = n;
        final Sprite hero = GameScreen.actors[0];
        // 150 px away rather than target()'s 44, which the shown tests use for melee reach.
        Sprite e = wake(slot, 150);
        GameScreen.setActorAction(hero, 0);
        // Cleared so the wait below only passes once this slot has hit the hero.
        hero.attackerIndex = 0;
        suspend(false);
        until(() -> credited(type, slot));
        until(() -> hero.attackerIndex == slot);
        final int hp = hero.hp;
        until(() -> hero.hp < hp);
        suspend(true);
        // Put back to sleep so it stays out of the next type's run.
        e.awake = 0;
        e.active = false;
        suspend(false);
    }

    private static boolean credited(int type, int slot) {
        // Each type's shot lives in its own pool; burstEffects is used as an array as it stands,
        // with no toArray call.
        Object[] pool = type == 3 ? GameScreen.debris.toArray() : type == 4 ? GameScreen.burstEffects
            : type == 7 ? GameScreen.projectiles.toArray() : type == 11 ? GameScreen.effects.toArray() : GameScreen.drops.toArray();
        for (int i = 0; i < pool.length; i++) {
            Sprite s = (Sprite) pool[i];
            // Debris names its shooter in attackerIndex, the other pools in info[3]; a type 4
            // burst only counts while active.
            if ((type == 3 ? s.attackerIndex : s.info[3]) == slot && (type != 4 || s.active))
                return true;
        }
        return false;
    }
}
