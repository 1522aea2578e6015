package actionengine;

import static actionengine.GameHarness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitEndsTheMidletAndItsFrameLoop() throws InterruptedException {
        GameHarness.toMenu();
        press(GameInput.keyUp);
        GameInput view = GameHarness.view;
        Thread loop = (Thread) GameHarness.field(MIDlet1.instance, "thread");
        view.keyPressed(GameInput.keyFire);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return MIDlet1.instance == null;
            }
        }, 3000);
        assertNull(MIDlet1.instance);
        // the host wakes the destroyed MIDlet's threads; its frame loop then ends without a frame more
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            loop.interrupt();
            loop.join(3000);
        } finally {
            System.setErr(old);
        }
        assertEquals("", err.toString());
    }
}
