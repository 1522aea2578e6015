/*
 * Drives EventPlayer with event files the tests write themselves, then plays the whole story from
 * the main menu. A test fills the byte buffer with writeShort and step, copies it onto the class
 * path with install and loads the returned path. The layout written is an event count, then for
 * each event its id and step count, then its steps. resume clears the suspend, overlay and camera
 * flags a step can leave set, because one game instance serves the whole run.
 */
package actionengine;

import static actionengine.GameHarness.closeDialogs;
import static actionengine.GameHarness.press;
import static actionengine.GameHarness.suspend;
import static actionengine.GameHarness.waitForPlay;
import static actionengine.GameHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import unnamed.Sprite;

public class EventPlayerTest {
    private static final int FIRE = GameInput.keyFire;
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream file = new DataOutputStream(bytes);

    /**
     * A step is a kind byte, two short arguments, a line-count byte and each line as
     * length-prefixed modified UTF-8; writeByte keeps only the low 8 bits, so the kind and the
     * line count must stay below 256.
     */
    private void step(int kind, int a, int b, String... lines) throws IOException {
        file.writeByte(kind);
        file.writeShort(a);
        file.writeShort(b);
        file.writeByte(lines.length);
        for (String line : lines) {
            file.writeUTF(line);
        }
    }

    /** Puts the bytes written so far on the class path as an event file; returns its path. */
    private String install(String name) throws Exception {
        // The directory the test classes were loaded from, so a class-path lookup of the returned
        // path reaches the written file.
        File dir = new File(EventPlayerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File f = new File(dir, "res/event/event_" + name + ".bin");
        f.getParentFile().mkdirs();
        // Removed when the JVM exits; within a run, installing the same name again overwrites it.
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes.toByteArray());
        out.close();
        return "/res/event/event_" + name + ".bin";
    }

    @After
    public void resume() {
        GameInput.suspended = false;
        GameScreen.dialogOpen = GameScreen.helpOpen = GameScreen.scrollingTextOpen = false;
        GameScreen.killEffectVisible = GameScreen.cameraLocked = false;
    }

    @Test
    public void theEventFilePlaysEachEventOnceInOrderAndAnEventTriggeredDuringAnotherRunsFirst() throws Exception {
        GameHarness.toMenu();
        file.writeShort(3);
        file.writeShort(7);
        file.writeShort(4);
        step(6, 1, 0);
        step(1, 3, 0, "师父", "二", "三");
        // Kind 5 locks the camera at column 20; the asserts expect cameraMaxX = (20 << 4) -
        // screenWidth, which is 320 - 240 = 80 on a 240-pixel-wide screen.
        step(5, 20, 0);
        step(2, 0, 0, "滚动");
        file.writeShort(8);
        file.writeShort(2);
        step(3, 0, 0, "卡片");
        step(6, 0, 0);
        file.writeShort(9);
        file.writeShort(0);
        String path = install("steps");
        EventPlayer.load(path);
        EventPlayer.trigger(99);
        assertFalse(EventPlayer.hasEvent());
        EventPlayer.trigger(7);
        assertEquals(7, EventPlayer.currentEvent);
        // Event 7 stops at its dialog: the kill effect and the dialog are shown, and the camera
        // step after them has not run.
        EventPlayer.play();
        assertTrue(GameScreen.killEffectVisible);
        assertTrue(GameScreen.dialogOpen);
        assertEquals(3, GameScreen.dialogSpeaker);
        assertArrayEquals(new String[] {"师父", "二", "三"}, GameScreen.dialogLines);
        assertArrayEquals(new int[3], GameScreen.charCounts);
        assertFalse("a dialog waits", GameScreen.cameraLocked);
        // An event triggered during another becomes current at once; the repeated trigger of 7,
        // already under way, leaves 8 current.
        EventPlayer.trigger(8);
        EventPlayer.trigger(7);
        assertEquals(8, EventPlayer.currentEvent);
        EventPlayer.play();
        assertTrue(GameScreen.helpOpen);
        assertArrayEquals(new String[] {"卡片"}, GameScreen.dialogLines);
        EventPlayer.trigger(9);
        assertTrue(EventPlayer.hasEvent());
        assertEquals(8, EventPlayer.currentEvent);
        // Finishes event 8, whose kind-6 step with 0 hides the kill effect, and returns to 7 after
        // its dialog.
        EventPlayer.play();
        assertFalse(GameScreen.killEffectVisible);
        assertFalse(GameScreen.cameraLocked);
        assertEquals(7, EventPlayer.currentEvent);
        EventPlayer.play();
        assertTrue(GameScreen.cameraLocked);
        assertEquals((20 << 4) - GameInput.screenWidth, GameScreen.cameraMaxX);
        assertTrue(GameScreen.scrollingTextOpen);
        assertArrayEquals(new String[] {"滚动"}, GameScreen.dialogLines);
        EventPlayer.play();
        assertFalse(EventPlayer.hasEvent());
        // A finished event does not start again until the file is loaded again, and a missing file
        // leaves no events at all.
        EventPlayer.trigger(7);
        assertFalse("an event plays once", EventPlayer.hasEvent());
        EventPlayer.load(path);
        EventPlayer.trigger(7);
        assertTrue("loading again replays", EventPlayer.hasEvent());
        EventPlayer.load("/res/event/event_missing.bin");
        assertFalse(EventPlayer.hasEvent());
        EventPlayer.trigger(8);
        assertFalse(EventPlayer.hasEvent());
    }

    @Test
    public void wakeTakesColumnsAToBAndPickupDropsAtTheActorThatStartedTheEvent() throws Exception {
        GameHarness.playMap3();
        suspend(true);
        Sprite[] actors = GameScreen.actors;
        Sprite[] enemy = new Sprite[4];
        // At 16 pixels a column, 320 starts column 20, 319 ends column 19, 640 starts column 40
        // and 500 lies in column 31; only the first and last are expected to wake, so column 40
        // itself falls outside the range.
        int[] x = {20 << 4, (20 << 4) - 1, 40 << 4, 500};
        for (int i = 0; i < 4; i++) {
            enemy[i] = actors[GameScreen.heroSlots + GameScreen.npcCount + i];
            enemy[i].awake = 0;
            enemy[i].active = false;
            enemy[i].posX = x[i];
        }
        // The pickup step of event 30 is expected at this enemy, which carries that event id.
        enemy[3].eventId = 30;
        file.writeShort(2);
        file.writeShort(30);
        file.writeShort(2);
        step(4, 20, 40);
        step(7, 4, 0);
        file.writeShort(31);
        file.writeShort(1);
        // No actor carries event 31, and its pickup is expected at the hero, actors[0].
        step(7, 1, 0);
        EventPlayer.load(install("map"));
        // Map3 may already hold pickups, so only the entries added after this count are checked.
        int drops = GameScreen.pickups.size();
        EventPlayer.trigger(30);
        EventPlayer.play();
        assertEquals(1, enemy[0].awake);
        assertTrue(enemy[0].active);
        assertEquals(0, enemy[1].awake);
        assertEquals(0, enemy[2].awake);
        assertEquals(1, enemy[3].awake);
        EventPlayer.trigger(31);
        EventPlayer.play();
        assertFalse(EventPlayer.hasEvent());
        assertEquals(drops + 2, GameScreen.pickups.size());
        Sprite[] at = {enemy[3], actors[0]};
        int[] kind = {4, 1};
        for (int i = 0; i < 2; i++) {
            Sprite item = ((Sprite[]) GameScreen.pickups.elementAt(drops + i))[0];
            assertEquals(kind[i], item.kind);
            assertTrue(item.active);
            assertEquals(at[i].posX, item.posX);
            assertEquals(at[i].posY, item.posY);
        }
    }

    /**
     * Fires through the story until the named map plays and shows its first dialog, text or card;
     * checks the map and, for a map to fight on, its save, and closes the dialog.
     */
    private static void fireUntil(String map, int type, int mode) {
        // At most 40 taps; the loop stops once the map name matches, which can come before loading
        // ends, hence the waitForPlay after it.
        for (int i = 0; i < 40 && !map.equals(GameScreen.mapName); i++) {
            press(FIRE);
        }
        waitForPlay();
        assertEquals(map, GameScreen.mapName);
        assertEquals(type, GameScreen.mapType);
        // The story uses mode 0 for maps to fight on, 1 for scrolling-text screens and 2 for card
        // screens.
        assertEquals(mode, GameScreen.gameMode);
        waitUntil(() -> GameScreen.dialogOpen || GameScreen.helpOpen || GameScreen.scrollingTextOpen, 5000);
        if (mode == 0) {
            // Record 1 of the data store holds twelve ints, laid out as playMap3 writes them, with
            // the map type last.
            assertEquals(type, SaveStore.loadInts(new int[12], "data", 1)[11]);
            closeDialogs();
        }
    }

    /** Puts the hero on a trigger zone's column. */
    private static void walkTo(int column) {
        suspend(true);
        Sprite hero = GameScreen.actors[0];
        // (column << 4) + 8 is the column's middle pixel; subtracting boxX[1] and half of boxW[1]
        // centres the hero's box there, so for column 47 with boxX[1] 4 and boxW[1] 20, posX is
        // 760 - 4 - 10 = 746.
        hero.posX = (column << 4) + 8 - hero.boxX[1] - hero.boxW[1] / 2;
        suspend(false);
    }

    @Test
    public void newGamePlaysTheStoryBackToTheMenuAndContinueResumesTheLastMap() {
        GameHarness.toMenu();
        press(FIRE);
        press(FIRE);
        waitForPlay();
        waitUntil(() -> GameScreen.scrollingTextOpen, 5000);
        fireUntil("map0", 0, 0);
        // Felling the hero on map0 is expected to start event 10, whose dialog leads on to map1.
        GameHarness.fellHero();
        waitUntil(() -> EventPlayer.currentEvent == 10 && GameScreen.dialogOpen, 10000);
        fireUntil("map1", 1, 0);
        // map1's second fence is a copy of the first, standing at its own spot
        assertEquals(200, GameScreen.actors[2].posX - GameScreen.actors[1].posX);
        walkTo(47);
        fireUntil("map2", 2, 0);
        press(GameInput.keySoftRight);
        fireUntil("map3", 3, 0);
        walkTo(57);
        fireUntil("map4", 4, 0);
        walkTo(77);
        waitUntil(() -> GameScreen.dialogOpen, 5000);
        assertTrue(GameScreen.killEffectVisible);
        fireUntil("cg1", 0, 2);
        assertFalse(GameScreen.killEffectVisible);
        assertTrue(GameScreen.helpOpen);
        fireUntil("cg2", 0, 1);
        assertTrue(GameScreen.scrollingTextOpen);
        for (int i = 0; i < 20 && GameInput.screen != GameInput.SCREEN_MENU; i++) {
            press(FIRE);
        }
        assertEquals(GameInput.SCREEN_MENU, GameInput.screen);
        // Fire, down and fire pick continue, which is expected to reopen map4, the last map saved.
        press(FIRE);
        press(GameInput.keyDown);
        press(FIRE);
        waitForPlay();
        assertEquals("map4", GameScreen.mapName);
        assertEquals(0, GameScreen.gameMode);
    }
}
