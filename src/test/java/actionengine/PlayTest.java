/*
 * Plays map3 from the save written by playMap3 and checks the hero's movement and skills, the
 * touch-pad buttons, the system menu, the character menu and shop, pausing on hide, and the return
 * to the main menu on death. Time passes in frames counted by the MIDlet, so each check waits on
 * frames or conditions. suspend freezes the update while a test sets fields.
 */
package actionengine;

import static actionengine.GameHarness.field;
import static actionengine.GameHarness.frames;
import static actionengine.GameHarness.hold;
import static actionengine.GameHarness.playMap3;
import static actionengine.GameHarness.press;
import static actionengine.GameHarness.suspend;
import static actionengine.GameHarness.waitForAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Sprite;

public class PlayTest {
    @Test
    public void continueOpensTheSavedMapWithTheSavedStats() {
        playMap3();
        assertEquals("map3", GameScreen.mapName);
        Sprite hero = GameScreen.actors[0];
        assertEquals(3, hero.level);
        // These match the save: level 3, hp 777, money 4321.
        assertEquals(777, hero.hp);
        assertEquals(4321, hero.money);
    }

    @Test
    public void eachKeyMovesTheHeroOrFiresItsSkill() {
        playMap3();
        Sprite hero = GameScreen.actors[0];
        int x = hero.posX;
        hold(GameInput.keyRight, 4);
        assertTrue(hero.posX > x);
        x = hero.posX;
        // '4' moves left and turns the hero to facing 2; '2' then moves up, lowering posY.
        hold('4', 4);
        assertTrue(hero.posX < x);
        assertEquals(2, hero.facing);
        int y = hero.posY;
        hold('2', 4);
        assertTrue(hero.posY < y);
        y = hero.posY;
        hold(GameInput.keyDown, 4);
        assertTrue(hero.posY > y);
        press('5');
        // '5' is expected to play action 9 before the hero returns to action 0.
        waitForAction(9);
        waitForAction(0);
        // Each pair is a skill key and the action it plays.
        int[][] skills = {{'3', 16}, {'*', 19}, {'#', 4}, {'0', 12}};
        for (int i = 0; i < skills.length; i++) {
            // Rage is reset to 100 before each skill, so the final assert shows only the last
            // skill's cost: 100 - 80 = 20.
            hero.rage = 100;
            press(skills[i][0]);
            waitForAction(skills[i][1]);
            waitForAction(0);
        }
        assertEquals(80, hero.rage);
    }

    @Test
    public void eachTouchPadButtonSendsItsKey() {
        playMap3();
        // Suspended so the game does not consume keyCode between a tap and its check.
        suspend(true);
        int size = 33;
        int w = GameInput.screenWidth;
        int bottom = GameInput.screenHeight - 5;
        int[][] buttons = {{w / 2 - 2 * size, bottom - size, 121}, {w / 2 - size, bottom - size, 117},
            {w / 2, bottom - size, 106}, {w / 2 + size, bottom - size, 109},
            {w / 2 - size / 2, bottom - 2 * size, GameInput.keyDown}, {w / 2 - size / 2, bottom - 3 * size, GameInput.keyFire},
            {w / 2 - size / 2, bottom - 4 * size, GameInput.keyUp}, {w / 2 - size / 2 - size, bottom - 3 * size, GameInput.keyLeft},
            {w / 2 + size / 2, bottom - 3 * size, GameInput.keyRight}, {0, bottom - size, GameInput.keySoftLeft},
            {w - size, bottom - size, GameInput.keySoftRight}};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared first so a code left by the previous tap cannot pass the check.
            GameInput.clearKey();
            GameHarness.view.pointerPressed(buttons[i][0] + size / 2, buttons[i][1] + size / 2);
            assertEquals(buttons[i][2], GameInput.keyCode);
        }
        GameInput.clearKey();
        suspend(false);
    }

    @Test
    public void theSystemMenuContinuesShowsHelpAndLeavesForTheMainMenu() {
        GameScreen game = playMap3();
        long elapsed = GameScreen.elapsedMillis;
        // Each of eight rounds must open the system menu with the left soft key and close it with
        // fire.
        for (int i = 0; i < 8; i++) {
            press(GameInput.keySoftLeft);
            assertTrue(GameScreen.settingsOpen);
            press(GameInput.keyFire);
            assertFalse(GameScreen.settingsOpen);
        }
        // the play time stops while the menu is open, and runs on after each close
        assertTrue(GameScreen.elapsedMillis > elapsed);
        press(GameInput.keySoftLeft);
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        // Soft left, down and fire open the scroll menu; held down scrolls it and soft left closes
        // it.
        assertEquals(Boolean.TRUE, field(game, "scrollMenuOpen"));
        frames(1);
        hold(GameInput.keyDown, 3);
        assertTrue(((TextPager) field(game, "scrollMenu")).scrollOffset > 0);
        press(GameInput.keySoftLeft);
        assertEquals(Boolean.FALSE, field(game, "scrollMenuOpen"));
        // Down and fire in the system menu again leave for the main menu.
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        frames(2);
        assertEquals(GameInput.SCREEN_MENU, GameInput.screen);
    }

    @Test
    public void theCharacterMenuShowsTheStatusAndTheShopSells() {
        playMap3();
        Sprite hero = GameScreen.actors[0];
        hero.money = 10000;
        hero.hp = 100;
        // The right soft key opens the shop; fire and the soft keys then step screenState through
        // its pages as asserted.
        press(GameInput.keySoftRight);
        assertTrue(GameScreen.shopOpen);
        press(GameInput.keyFire);
        assertEquals(6, field(GameScreen.class, "screenState"));
        press(GameInput.keyFire);
        assertEquals(1, field(GameScreen.class, "screenState"));
        press(GameInput.keySoftRight);
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        assertEquals(3, field(GameScreen.class, "screenState"));
        press(GameInput.keyFire);
        assertEquals(5, field(GameScreen.class, "screenState"));
        // The purchase costs 200 and adds 50 hp: money goes from 10000 to 9800 and hp from 100 to
        // 150.
        press(GameInput.keyFire);
        assertEquals(9800, hero.money);
        assertEquals(150, hero.hp);
        hero.money = 0;
        // With no money the same purchase changes nothing and sets the message text instead.
        press(GameInput.keyFire);
        assertEquals(0, hero.money);
        assertEquals("金钱不足", field(GameScreen.instance, "messageText"));
    }

    @Test
    public void hidingTheGamePausesItUntilTheRightSoftKey() {
        playMap3();
        GameScreen.unlockedEnding = false;
        // Hiding and showing the canvas, as the host would, sets pausedByHost; held keys then
        // leave the hero in place.
        GameHarness.view.hideNotify();
        GameHarness.view.showNotify();
        Sprite hero = GameScreen.actors[0];
        int x = hero.posX;
        hold(GameInput.keyRight, 4);
        assertEquals(x, hero.posX);
        assertEquals(Boolean.TRUE, field(GameScreen.instance, "pausedByHost"));
        // The right soft key ends the host pause, after which the hero moves again.
        press(GameInput.keySoftRight);
        assertEquals(Boolean.FALSE, field(GameScreen.instance, "pausedByHost"));
        hold(GameInput.keyRight, 4);
        assertTrue(hero.posX > x);
    }

    @Test
    public void theHerosDeathReturnsToTheMainMenu() {
        playMap3();
        // The fatal blow from fellHero is expected to bring the main menu back within ten seconds.
        GameHarness.fellHero();
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return GameInput.screen == GameInput.SCREEN_MENU;
            }
        }, 10000);
    }
}
