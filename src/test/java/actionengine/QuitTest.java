/*
 * Reaches the menu, presses up, sends fire straight to the view, then waits up to 3000 ms for
 * MIDlet1.instance to be cleared, which marks the quit.
 */
package actionengine;

import static actionengine.GameHarness.press;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitEndsTheMidlet() {
        GameHarness.toMenu();
        press(GameInput.keyUp);
        GameInput view = GameHarness.view;
        view.keyPressed(GameInput.keyFire);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return MIDlet1.instance == null;
            }
        }, 3000);
        assertNull(MIDlet1.instance);
    }
}
