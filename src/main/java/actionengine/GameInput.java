/*
 * Runs one frame per render call: a screen switch requested through setScreen is applied first,
 * then the current screen draws into the off-screen image, a timed notice is drawn over it, a
 * delayed key release is applied, and the image is copied to the display. Key and pointer
 * callbacks write the shared static keyCode, which the game, menus and purchase prompt read
 * through the *Pressed helpers and reset with clearKey. While a purchase prompt is open during
 * play, its key handling replaces game.update.
 */
package actionengine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import billing.SmsBilling;

/**
 * The canvas MIDlet1 shows and drives: it holds the keys, the screen sizes and the screen state
 * machine (splash, main menu, new game or continue, loading a map, playing), and draws each frame
 * into a buffer that paint copies to the display.
 */
public final class GameInput extends Canvas {
    static int screenWidth;
    static int screenHeight;

    /** The key held now, -99 when released or consumed. */
    static int keyCode = -99;
    static final int keyUp = -1;
    static final int keyDown = -2;
    static final int keyLeft = -3;
    static final int keyRight = -4;
    static final int keyFire = -5;
    static final int keySoftLeft = -6;
    static final int keySoftRight = -7;

    /**
     * Counts loading frames; render shows loadStep + 1 dots, so frames 1 to 6 show one to six
     * dots, and play starts after the sixth frame, which means game.load runs once per loading
     * frame.
     */
    static int loadStep;
    /** Set to 1 by GameScreen when the hero's dying action ends; the run then ends. */
    static int teachDone;
    /**
     * True between hideNotify and showNotify.
     */
    static boolean suspended;

    static int touchTarget;
    static final int TARGET_LEFT = 1;
    static final int TARGET_RIGHT = 2;
    static final int TARGET_CENTER = 3;
    static final int TARGET_TOP = 4;
    static final int TARGET_MIDDLE = 5;
    static final int TARGET_BOTTOM = 6;

    static final int SCREEN_SPLASH = 0;
    static final int SCREEN_MENU = 2;
    static final int SCREEN_LOAD = 7;
    static final int SCREEN_PLAY = 8;
    static final int SCREEN_NEW_GAME = 11;
    static final int SCREEN_CONTINUE = 13;

    static int screen = SCREEN_SPLASH;
    /**
     * -1 when no switch is pending; setScreen only records the id, so a switch asked for in the
     * middle of a frame (for example by an event step) happens when the next frame starts.
     */
    private static int nextScreen = -1;
    static Stage stage;
    static GameScreen game;

    /**
     * A key is kept until a whole frame has seen it, even if released sooner: keySeen is set as a
     * frame starts and cleared by a press; a release that comes early waits for the frame's end.
     */
    private static volatile boolean keySeen;
    private static volatile boolean releaseLater;
    private static volatile boolean rendering;

    private final Image frame;

    /** Coins that the coin purchase gives. */
    static final int COIN_PACK = 5000;
    String levelPrompt = "试玩已结束。花费2元开启后续全部关卡，继续游戏？";
    String coinPrompt = "金钱不足。花费2元即可获得" + COIN_PACK + "金钱，购买吗？";
    private int promptKind;
    private int promptPrice;
    private String promptText;
    /**
     * Once set, showPrompt ignores every later level prompt for the life of this canvas.
     */
    private boolean levelPaid;
    private String notice;
    private long noticeUntil;

    public GameInput() {
        // Full-screen mode is set before the size is read, so the frame buffer covers the whole
        // display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        frame = Image.createImage(screenWidth, screenHeight);
        stage = new SplashScreen(new String[] {"splash0.png", "splash1.png", "splash2.png"}, SCREEN_MENU);
    }

    /**
     * Switches the screen at the start of the next frame: 2 the main menu (leaving a game),
     * 7 loading the map GameScreen names, 11 a new game, 13 continue.
     */
    static void setScreen(int id) {
        nextScreen = id;
    }

    private static void enter(int id) {
        switch (id) {
        case SCREEN_MENU:
            // The menu releases any running game; new game and continue only create a GameScreen,
            // and render draws nothing for those two screens.
            if (game != null) {
                game.release();
                game = null;
            }
            stage = new MainMenu();
            screen = SCREEN_MENU;
            break;

        case SCREEN_NEW_GAME:
        case SCREEN_CONTINUE:
            game = new GameScreen();
            screen = id;
            break;

        case SCREEN_LOAD:
            loadStep = 0;
            screen = SCREEN_LOAD;
            break;

        default:
            break;
        }
    }

    /**
     * One frame, called by MIDlet1's thread.
     */
    public void render() {
        rendering = true;
        keySeen = true;
        // The switch is applied before anything is drawn, so this frame draws the new screen.
        if (nextScreen >= 0) {
            int id = nextScreen;
            nextScreen = -1;
            enter(id);
        }
        Graphics g = frame.getGraphics();
        switch (screen) {
        case SCREEN_LOAD:
            game.load();
            paintFrame(g, 0);
            g.setColor(0xffffff);
            g.drawString("载入中" + "......".substring(0, loadStep + 1), screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
            // A switch requested during loading (from game.load) takes the place of entering play.
            if (++loadStep > 5 && nextScreen < 0) {
                screen = SCREEN_PLAY;
            }
            break;

        case SCREEN_PLAY:
            // Once the dying action has ended, the menu is requested and this frame draws nothing
            // more.
            if (teachDone == 1) {
                setScreen(SCREEN_MENU);
                break;
            }
            if (promptText == null) {
                game.update();
            } else {
                promptKeys();
            }
            // A switch requested by update or by the prompt skips painting, so a game about to be
            // released is not drawn.
            if (nextScreen >= 0) {
                break;
            }
            game.paint(g);
            if (promptText != null) {
                paintPrompt(g);
            }
            break;

        case SCREEN_NEW_GAME:
        case SCREEN_CONTINUE:
            break;

        default:
            stage.paint(g);
            break;
        }
        // The notice lasts two seconds from showNotice and is drawn in a black bar across the top
        // of any screen.
        if (notice != null) {
            if (System.currentTimeMillis() > noticeUntil) {
                notice = null;
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, Stage.LINE_HEIGHT + 4);
                g.setColor(0xffffff);
                g.drawString(notice, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // A release that came during the frame, or before any frame saw the press, is applied
        // here, after the whole frame has read the key.
        if (releaseLater && keySeen) {
            releaseLater = false;
            keyCode = -99;
        }
        rendering = false;
        repaint();
        // serviceRepaints waits until paint has copied the frame, so the next render does not draw
        // into the image while it is being shown.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /** Clears the frame to the given colour. */
    static void paintFrame(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Opens a purchase prompt over the game (kind 0 the level prompt, 1 the coin prompt) unless
     * one is open or the level is already bought.
     */
    void showPrompt(int kind, int price, String text) {
        if (promptText != null || (kind == 0 && levelPaid)) {
            return;
        }
        promptKind = kind;
        promptPrice = price;
        promptText = text;
    }

    /**
     * The key is cleared first so the game does not also act on the soft key. If the purchase
     * fails, the level prompt stays open for another try but the coin prompt closes. Declining the
     * level prompt leaves for the main menu.
     */
    private void promptKeys() {
        if (leftSoftPressed()) {
            clearKey();
            if (SmsBilling.purchase(promptKind, promptPrice)) {
                if (promptKind == 0) {
                    levelPaid = true;
                } else {
                    // Slot 0 of actors is the hero; its money is what the coin purchase adds to.
                    GameScreen.actors[0].money += COIN_PACK;
                }
                showNotice("购买成功");
                promptText = null;
            } else {
                showNotice("购买失败");
                if (promptKind == 1) {
                    promptText = null;
                }
            }
        } else if (rightSoftPressed()) {
            clearKey();
            promptText = null;
            if (promptKind == 0) {
                setScreen(SCREEN_MENU);
            }
        }
    }

    private void showNotice(String text) {
        notice = text;
        noticeUntil = System.currentTimeMillis() + 2000L;
    }

    private void paintPrompt(Graphics g) {
        String[] lines = TextPager.wrapText(promptText, Stage.FONT, screenWidth - Stage.MARGIN * 4);
        // The box is two line heights taller than the text to make room for the button labels, so
        // 3 wrapped lines give a box 5 line heights tall, centred vertically.
        int height = (lines.length + 2) * Stage.LINE_HEIGHT;
        int top = (screenHeight - height) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(Stage.MARGIN, top, screenWidth - Stage.MARGIN * 2, height);
        g.setColor(0xffffff);
        g.drawRect(Stage.MARGIN, top, screenWidth - Stage.MARGIN * 2, height);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Stage.MARGIN * 2, top + Stage.LINE_HEIGHT / 2 + i * Stage.LINE_HEIGHT, 0);
        }
        g.drawString("购买", Stage.MARGIN * 2, top + height - 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", screenWidth - Stage.MARGIN * 2, top + height - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /** The help text's special-skill keys 3, *, # and 0 are the codes handleInput reads. */
    private static int translate(int code) {
        switch (code) {
        case '3':
            return 117;
        case '*':
            return 106;
        case '#':
            return 109;
        case '0':
            return 121;
        default:
            return code;
        }
    }

    protected void keyPressed(int code) {
        keyCode = translate(code);
        // Marking the key as unseen means a release before the next frame starts is delayed until
        // that frame ends.
        keySeen = false;
        releaseLater = false;
    }

    protected void keyReleased(int code) {
        // The release is only applied at once when no frame is being drawn and a frame has already
        // seen the press.
        if (rendering || !keySeen) {
            releaseLater = true;
        } else {
            keyCode = -99;
        }
    }

    protected void pointerPressed(int x, int y) {
        if (screen == SCREEN_PLAY) {
            // game.pointerPressed may set keyCode; the value then goes through translate and is
            // marked unseen, just as a real key press would be.
            game.pointerPressed(x, y);
            keyCode = translate(keyCode);
            keySeen = false;
        } else if (stage instanceof MainMenu) {
            ((MainMenu) stage).onPointerPressed(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        // Lifting the pointer counts as releasing whatever key is held now, under the same delay
        // rule.
        keyReleased(keyCode);
    }

    public void showNotify() {
        suspended = false;
        if (screen == SCREEN_PLAY) {
            // The game is only paused and resumed while it is being played; other screens need
            // nothing here.
            game.resume();
        }
    }

    public void hideNotify() {
        suspended = true;
        if (screen == SCREEN_PLAY) {
            game.pause();
        }
    }

    static void clearKey() {
        keyCode = -99;
    }

    static boolean upPressed() {
        // Each direction and fire also accepts its number-pad digit (2, 8, 4, 6, 5); the soft keys
        // accept only their key codes.
        return keyCode == keyUp || keyCode == '2';
    }

    static boolean downPressed() {
        return keyCode == keyDown || keyCode == '8';
    }

    static boolean leftPressed() {
        return keyCode == keyLeft || keyCode == '4';
    }

    static boolean rightPressed() {
        return keyCode == keyRight || keyCode == '6';
    }

    static boolean firePressed() {
        return keyCode == keyFire || keyCode == '5';
    }

    static boolean leftSoftPressed() {
        return keyCode == keySoftLeft;
    }

    static boolean rightSoftPressed() {
        return keyCode == keySoftRight;
    }
}
