/*
 * Checks Sprite hit tests, animation timing and MapView clamping and blocking against hand-worked
 * pixel and tick values. Heroes come from player.dat, whose box sizes the comments assume, and
 * block builds bare sprites for the map test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import actionengine.ActorFactory;

public class EngineTest {
    /** player.dat: body box 1 spans x -13..13, feet box 2 is 12 high, reach box 3 spans x 0..56. */
    private static Sprite hero(int x, int y) {
        return ActorFactory.create("player.dat", x, y, 0, "0", "0");
    }

    /**
     * Every box is w by h, centred on x and rising h above y, so block(40, 40, 16, 4) spans x
     * 32..48 and y 36..40.
     */
    private static Sprite block(int x, int y, int w, int h) {
        Sprite s = new Sprite(-1, null);
        s.setPosition(x, y);
        for (int i = 0; i < 4; i++) {
            s.setBox(i, -w / 2, -h, w, h);
        }
        return s;
    }

    @Test
    public void hitTestsNeedOverlapUseTheDepthBandAndFollowTheFacing() {
        Sprite hero = hero(100, 200);
        Sprite foe = hero(168, 200); // body 155..181 overlaps the reach 100..156 by one pixel
        assertTrue(Sprite.collides(hero, 3, foe, 1));
        // The body 156..182 meets the reach only at x 156, which touches accepts and collides does
        // not.
        foe.posX = 169;
        assertFalse(Sprite.collides(hero, 3, foe, 1));
        assertTrue(Sprite.touches(hero, 3, foe, 1));
        foe.posY = 256;
        assertTrue(Sprite.touches(hero, 3, foe, 1));
        // At 170 the body starts a pixel clear of the reach.
        foe.posX = 170;
        assertFalse(Sprite.touches(hero, 3, foe, 1));

        // With 12-high feet boxes, a y gap of 12 is in reach and a gap of 13 is not.
        foe.posY = 188;
        assertTrue(Sprite.inReach(hero, 2, foe, 2));
        foe.posY = 213;
        assertFalse(Sprite.inReach(hero, 2, foe, 2));

        foe.setPosition(32, 200); // body 19..45, behind the hero; facing left the reach is 44..100
        assertFalse(Sprite.collides(hero, 3, foe, 1));
        hero.facing = 2;
        hero.flip();
        hero.flip();
        assertTrue(Sprite.collides(hero, 3, foe, 1));
        // The body 18..44 now only shares the reach's left edge.
        foe.posX = 31;
        assertFalse(Sprite.collides(hero, 3, foe, 1));
        assertTrue(Sprite.touches(hero, 3, foe, 1));
        foe.posX = 168;
        assertFalse(Sprite.touches(hero, 3, foe, 1));
    }

    @Test
    public void attackHitsOnceAndEndsOnItsLastTickWhileALoopWraps() {
        Sprite hero = hero(100, 200);
        hero.setAnimation(9, 0); // 3 frames of 2 ticks, hit frame 1, holds its last frame
        int hitTick = 0;
        // Hit frame 1 begins on tick 3, and onHitFrame must fire only then; tick 6 is frame 2's
        // last, so animationDone holds from there on while that frame holds.
        for (int t = 1; t <= 9; t++) {
            if (hero.onHitFrame()) {
                assertEquals("second hit at tick " + t, 0, hitTick);
                hitTick = t;
            }
            assertEquals("done at tick " + t, t >= 6, hero.animationDone());
            hero.animate();
        }
        assertEquals(3, hitTick);
        assertEquals(2, hero.frameIndex);

        hero.setAnimation(0, 0); // 4 frames of 3 ticks, loops
        // Eleven calls reach tick 12 of 12, frame 3's last, which counts as done; the next call
        // wraps to frame 0.
        for (int t = 1; t < 12; t++) {
            hero.animate();
        }
        assertEquals(3, hero.frameIndex);
        assertTrue(hero.animationDone());
        hero.animate();
        assertEquals(0, hero.frameIndex);
        assertFalse(hero.animationDone());
    }

    @Test
    public void cameraKeepsSpritesOnTheMapOutOfSolidsAndItselfInBounds() {
        byte[][] grid = {
            {1, 1, 0, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        Sprite walker = block(8, 8, 8, 4);
        Sprite rock = block(40, 40, 16, 4);
        // Only passable has info[1] set, and only rock stops the walker below.
        rock.role = 1;
        Sprite passable = block(40, 40, 16, 4);
        passable.role = 1;
        passable.info[1] = 1;
        Sprite far = block(150, 60, 8, 8);
        MapView camera = new MapView();
        camera.setLayers(new TileLayer[] {new TileLayer(null, grid, 16, 16, 0, 0, 0, 0, 0)});
        camera.setViewports(new Viewport[] {new Viewport(1000, 1000, 64, 48, 16, 16, 0, false)});
        camera.setSprites(new Sprite[] {walker, rock, passable, far});
        camera.build();
        // The start clamps to map size minus view size: 10 * 16 - 64 = 96 and 4 * 16 - 48 = 16.
        assertEquals(96, camera.getX());
        assertEquals(16, camera.getY());
        camera.scroll(0, 0, -500, -500);
        assertEquals(0, camera.getX());
        assertEquals(0, camera.getY());

        camera.moveSprite(0, 0, 30, 0);
        assertEquals(31, walker.posX);
        assertTrue(walker.blocked());
        // Moving left stops with posX, not the box edge, at 0.
        camera.moveSprite(0, 0, -40, 0);
        assertEquals(0, walker.posX);
        assertTrue(walker.blocked());

        walker.setPosition(20, 40);
        camera.moveSprite(0, 0, 10, 0); // feet boxes 24..32 and 32..48 only share an edge
        assertEquals(28, walker.posX);
        assertTrue(walker.blocked());
        // At role 0 the rock stops blocking, and feet at 28..36 then overlap both rock and
        // passable without a stop.
        rock.role = 0;
        camera.moveSprite(0, 0, 4, 0);
        assertEquals(32, walker.posX);
        assertFalse(walker.blocked());

        camera.moveSprite(0, 0, 40, 0); // the hero stays in the view, whose right edge is x 64
        // 32 + 40 = 72 is cut back to 64.
        assertEquals(64, walker.posX);
        assertTrue(walker.blocked());
        assertTrue(camera.outOfView(far));
        assertFalse(camera.outOfView(walker));
    }
}
