package actionengine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameInput shows: the splash, the menus and the game. It also holds the font,
 * the layout units and, per enemy type (info[0], 0..19), the animation that each state plays
 * in that enemy's data file.
 */
public interface Stage {
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Interface fields are initialised in textual order, so FONT must stay above LINE_HEIGHT,
     * which reads it.
     */
    int LINE_HEIGHT = FONT.getHeight();
    int MARGIN = 8;
    int UNIT = 20;

    /**
     * Each table has one entry per enemy type, indexed by info[0]. Each value is an animation
     * number for setAnimation, which falls back to animation 0 when the data file lacks it.
     */
    int[] STATE_STAND = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] STATE_MOVE = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    int[] STATE_ALT_MOVE = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    // Type 16 is a hazard whose animation 1 is its attack (updateWorld reads action 1 so).
    int[] STATE_ATTACK = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3, 3};
    int[] STATE_HURT = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    int[] STATE_KNOCKED = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    int[] STATE_DEAD = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    int[] STATE_SPAWN = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
    int[] STATE_GUARD = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    int[] STATE_LANDED = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    void paint(Graphics g);
}
