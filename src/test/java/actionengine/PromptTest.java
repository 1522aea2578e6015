/*
 * Checks the two purchase prompts driven by SmsBilling.answerPaid: the level prompt raised on
 * reaching level 4 and the coin prompt reached from the shop. An unpaid answer leaves money
 * unchanged and keeps the level prompt holding the game; a paid one closes the prompt and, for
 * coins, adds COIN_PACK. unpaid resets the answer after each test so the next test sees a refusal.
 */
package actionengine;

import static actionengine.GameHarness.field;
import static actionengine.GameHarness.frames;
import static actionengine.GameHarness.hold;
import static actionengine.GameHarness.playMap3;
import static actionengine.GameHarness.press;
import static actionengine.GameHarness.suspend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import billing.SmsBilling;
import unnamed.Sprite;

public class PromptTest {
    @After
    public void unpaid() {
        SmsBilling.answerPaid = false;
    }

    private static Sprite reachLevelFour() {
        playMap3();
        suspend(true);
        Sprite hero = GameScreen.actors[0];
        // Exp at the threshold takes the map3 hero from level 3 to 4 within two frames, which
        // raises the level prompt.
        hero.exp = hero.expToNext;
        suspend(false);
        frames(2);
        assertEquals(4, hero.level);
        return hero;
    }

    @Test
    public void theLevelPromptHoldsTheGameUntilPaidAndBackLeavesForTheMenu() {
        Sprite hero = reachLevelFour();
        GameInput view = GameHarness.view;
        assertEquals(view.levelPrompt, field(view, "promptText"));
        // The left soft key asks to pay; unpaid, the failure notice is set and the prompt stays
        // open.
        press(GameInput.keySoftLeft);
        assertEquals("购买失败", field(view, "notice"));
        assertNotNull(field(view, "promptText"));
        int x = hero.posX;
        hold(GameInput.keyRight, 4);
        assertEquals(x, hero.posX);
        // Backing out of the prompt leaves for the main menu, so the second half starts over from
        // the save.
        press(GameInput.keySoftRight);
        frames(1);
        assertEquals(GameInput.SCREEN_MENU, GameInput.screen);

        hero = reachLevelFour();
        // Paid now, the same key closes the prompt and the hero can move again.
        SmsBilling.answerPaid = true;
        press(GameInput.keySoftLeft);
        GameHarness.waitForAction(0);
        assertNull(field(view, "promptText"));
        x = hero.posX;
        hold(GameInput.keyRight, 4);
        assertTrue(hero.posX > x);
        assertNull(field(view, "promptText"));
    }

    @Test
    public void theCoinPromptAddsCoinsOnlyWhenPaid() {
        playMap3();
        Sprite hero = GameScreen.actors[0];
        hero.money = 100;
        press(GameInput.keySoftRight);
        press(GameInput.keyFire);
        assertEquals(GameHarness.view.coinPrompt, field(GameHarness.view, "promptText"));
        press(GameInput.keySoftLeft);
        assertNull(field(GameHarness.view, "promptText"));
        assertEquals(100, hero.money);
        // Soft right twice and fire bring the coin prompt back for the paid attempt.
        press(GameInput.keySoftRight);
        press(GameInput.keySoftRight);
        press(GameInput.keyFire);
        SmsBilling.answerPaid = true;
        press(GameInput.keySoftLeft);
        assertEquals(100 + GameInput.COIN_PACK, hero.money);
    }
}
