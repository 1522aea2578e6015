/*
 * Checks the splash and the main menu through real key taps. The splash hands over to MainMenu,
 * the arrow and digit keys wrap the selection, and fire and the soft keys move between menu
 * states. The first two main entries both start a new game at cg0. Private menu fields are read by
 * reflection through GameHarness.field.
 */
package actionengine;

import static actionengine.GameHarness.field;
import static actionengine.GameHarness.frames;
import static actionengine.GameHarness.press;
import static actionengine.GameHarness.hold;
import static actionengine.GameHarness.toMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theSplashLeadsToTheMainMenu() {
        GameHarness.start();
        assertTrue(GameHarness.sawSplash);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return GameInput.stage instanceof MainMenu;
            }
        }, 8000);
    }

    @Test
    public void upAndDownCycleFiveMainEntriesAndThreePlayEntries() {
        MainMenu menu = toMenu();
        press(GameInput.keyUp);
        // Up from the first entry wraps to the last, index 4 of five.
        assertEquals(4, field(menu, "selectedIndex"));
        for (int i = 0; i < 5; i++) {
            // Five taps of '8' go round all five entries and come back to index 4.
            press('8');
        }
        assertEquals(4, field(menu, "selectedIndex"));
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        // Fire on the first entry opens the play submenu, menuState 1, where up wraps to index 2
        // of three.
        assertEquals(1, field(menu, "menuState"));
        press(GameInput.keyUp);
        assertEquals(2, field(menu, "selectedIndex"));
        press('2');
        press('2');
        press('2');
        assertEquals(2, field(menu, "selectedIndex"));
        press('5');
        // From index 2 of the submenu, '5' is expected to bring menuState back to 0.
        assertEquals(0, field(menu, "menuState"));
    }

    @Test
    public void helpScrollsAndAboutReturnsWithTheRightSoftKey() {
        MainMenu menu = toMenu();
        press(GameInput.keyDown);
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        frames(2);
        TextPager help = (TextPager) field(menu, "helpPager");
        // Holding down for three frames must scroll the help pager past the top.
        hold(GameInput.keyDown, 3);
        int scrolled = help.scrollOffset;
        assertTrue(scrolled > 0);
        press(GameInput.keyUp);
        assertTrue(help.scrollOffset < scrolled);
        press(GameInput.keySoftRight);
        assertEquals(0, field(menu, "menuState"));
        // Leaving help with the right soft key also resets its scroll to the top.
        assertEquals(0, help.scrollOffset);
        press(GameInput.keyDown);
        press(GameInput.keyDown);
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        // Fire on this entry opens the about screen, menuState 4, which the right soft key also
        // leaves.
        assertEquals(4, field(menu, "menuState"));
        press(GameInput.keySoftRight);
        assertEquals(0, field(menu, "menuState"));
        // a pager of empty text has no lines
        assertEquals(0, new TextPager(0, 0, 100, 100, 0, 0, Stage.FONT, "", true, 0).lines.length);
    }

    @Test
    public void newGameOpensTheStoryScreen() {
        toMenu();
        press(GameInput.keyFire);
        press(GameInput.keyFire);
        GameHarness.waitForPlay();
        // The story starts in mode 1 with its scrolling text open.
        assertEquals("cg0", GameScreen.mapName);
        assertEquals(1, GameScreen.gameMode);
        assertTrue(GameScreen.scrollingTextOpen);
    }

    @Test
    public void theSecondMainEntryStartsANewGameThatLoads() {
        toMenu();
        press(GameInput.keyDown);
        press(GameInput.keyFire);
        GameHarness.waitForPlay();
        assertEquals("cg0", GameScreen.mapName);
    }
}
