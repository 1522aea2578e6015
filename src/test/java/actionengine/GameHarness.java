package actionengine;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's Headless launcher, in this class loader,
 * and drives it through GameInput's own key and pointer handlers, frame by frame.
 */
final class GameHarness {
    /**
     * The MIDlet is launched once per run; later calls only wait for it to be running.
     */
    private static boolean started;
    /** The splash was the first screen shown. */
    static boolean sawSplash;
    static GameInput view;

    private GameHarness() {
    }

    static synchronized GameInput start() {
        if (!started) {
            started = true;
            // The system class loader makes the game's statics the same ones the tests read and
            // set.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "actionengine.MIDlet1"});
            // Checked right after launch, before the splash gives way to the menu.
            sawSplash = GameInput.stage instanceof SplashScreen;
        }
        waitUntil(new Condition() {
            public boolean holds() {
                // ticks > 0 means at least one frame has run.
                return MIDlet1.instance != null && MIDlet1.instance.view != null && MIDlet1.ticks > 0;
            }
        }, 10000);
        view = MIDlet1.instance.view;
        return view;
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Fails the test instead of waiting forever; the condition is polled every 5 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void frames(int count) {
        // The limit grows with the count, e.g. frames(3) allows 5600 ms.
        final long target = MIDlet1.ticks + count;
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDlet1.ticks >= target;
            }
        }, 5000L + count * 200L);
    }

    /** A tap: the key is down for one frame. */
    static void press(int code) {
        view.keyPressed(code);
        frames(1);
        view.keyReleased(code);
        // Two frames after the release, so the game has seen it before the next call.
        frames(2);
    }

    static void hold(int code, int count) {
        view.keyPressed(code);
        frames(count);
        view.keyReleased(code);
        frames(2);
    }

    /** Brings up a fresh main menu, leaving any game. */
    static MainMenu toMenu() {
        start();
        final Stage old = GameInput.stage;
        GameInput.setScreen(GameInput.SCREEN_MENU);
        waitUntil(new Condition() {
            public boolean holds() {
                // A new stage object is required, so a menu that is already up is replaced by a
                // fresh one.
                return GameInput.screen == GameInput.SCREEN_MENU && GameInput.stage != old;
            }
        }, 5000);
        frames(1);
        return (MainMenu) GameInput.stage;
    }

    /** Waits until a map has loaded and plays. */
    static void waitForPlay() {
        frames(1);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameInput.screen == GameInput.SCREEN_PLAY;
            }
        }, 10000);
        // the frame that ends loading counts one tick; the next one has played
        frames(2);
    }

    /** Continues from a save on map 3 (level 3, hp 777, money 4321) and closes its opening dialog. */
    static GameScreen playMap3() {
        start();
        // Index 0 is the level, 1 the hp, 10 the money and 11 the map type.
        SaveStore.saveInts(new int[] {3, 777, 1100, 10, 100, 5, 600, 90, 20, 8, 4321, 3}, "data", 1);
        toMenu();
        press(GameInput.keyFire);
        press(GameInput.keyDown);
        // Fire, down, fire: the first main entry, then the second play entry, which continues.
        press(GameInput.keyFire);
        waitForPlay();
        closeDialogs();
        return GameScreen.instance;
    }

    static void closeDialogs() {
        // Closes at most 20 dialogs in a row.
        for (int i = 0; i < 20 && (GameScreen.dialogOpen || GameScreen.scrollingTextOpen || GameScreen.helpOpen); i++) {
            press(GameInput.keyFire);
        }
    }

    /** Holds the game's update still while a test changes its state. */
    static void suspend(boolean on) {
        GameInput.suspended = on;
        // One frame passes so the flag is in force before the caller touches state.
        frames(1);
    }

    /** The last enemy's blow takes the hero's last hp, through the hurt action as in play. */
    static void fellHero() {
        suspend(true);
        unnamed.Sprite hero = GameScreen.actors[0];
        hero.hp = 1;
        hero.attackerIndex = GameScreen.actors.length - 1;
        // The last slot's attack of 500 outweighs the hero's 1 hp.
        GameScreen.actors[hero.attackerIndex].attack = 500;
        GameScreen.setActorAction(hero, 3);
        suspend(false);
    }

    static void waitForAction(final int action) {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.actors[0].action[1] == action;
            }
        }, 8000);
    }

    /** Reads a field that the code keeps to itself; target is an object, or a Class for a static. */
    static Object field(Object target, String name) {
        try {
            Class type = target instanceof Class ? (Class) target : target.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A static field is read with a null receiver.
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
