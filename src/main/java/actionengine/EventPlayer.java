package actionengine;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.Sprite;

/**
 * Plays the story events of one map, read from /res/event/event_&lt;map&gt;.bin (big endian):
 * <pre>
 * short eventCount
 *   short id, short stepCount
 *     stepCount x: byte kind, short a, short b, byte lineCount, lineCount x UTF line
 * </pre>
 * Step kinds (a and b unused unless named):
 * <pre>
 * 1 DIALOG   dialog box, speaker a (0..5 show portraits tou0..5), the lines two at a time
 * 2 SCROLL   scrolling text of the lines (a gameMode 1 screen)
 * 3 HELP     the lines as a card (a gameMode 2 screen)
 * 4 WAKE     wakes the sleeping enemies standing in tile columns a .. b-1
 * 5 LOCK     locks the camera so that the view's right edge stops at tile column a
 * 6 KILL     shows (a = 1) or hides (a = 0) the kill effect
 * 7 PICKUP   drops pickup kind a (0 large blood, 1 small blood, 2 attack, 3 defense, 4 gold)
 *            at the actor whose eventId started the event (else at the hero)
 * 8 MAP      goes to the map named by line 0, mapType a, gameMode b
 * 9 MENU     ends the game and goes back to the main menu
 * </pre>
 * Each event plays once per map. An event triggered while another is unfinished runs first, then
 * the other goes on.
 */
public class EventPlayer
{
    static final int DIALOG = 1;
    static final int SCROLL = 2;
    static final int HELP = 3;
    static final int WAKE = 4;
    static final int LOCK = 5;
    static final int KILL = 6;
    static final int PICKUP = 7;
    static final int MAP = 8;
    static final int MENU = 9;

    /** Id of the event being played (or played last). */
    public static int currentEvent;

    /**
     * Empty until a load succeeds, so trigger finds nothing.
     */
    private static int[] ids = new int[0];
    /** [event][step] = {kind, a, b} */
    private static int[][][] steps;
    /** [event][step] = lines */
    private static String[][][] texts;
    private static boolean[] played;
    /** Index of the current event, -1 for none, and its next step. */
    private static int event = -1;
    private static int step;
    /** Interrupted events, {event, step} each. */
    private static Vector paused = new Vector();

    /**
     * Reads an event file and forgets all earlier events. A missing file leaves no events.
     */
    public static void load(String path)
    {
        // Reset first, so a missing or failed file leaves no events rather than the previous
        // map's.
        ids = new int[0];
        event = -1;
        currentEvent = 0;
        paused.removeAllElements();
        try
        {
            InputStream in = GameScreen.class.getResourceAsStream(path);
            if (in == null)
                return;
            DataInputStream data = new DataInputStream(in);
            int count = data.readShort();
            int[] newIds = new int[count];
            steps = new int[count][][];
            texts = new String[count][][];
            played = new boolean[count];
            for (int e = 0; e < count; e++)
            {
                newIds[e] = data.readShort();
                int n = data.readShort();
                steps[e] = new int[n][3];
                texts[e] = new String[n][];
                for (int s = 0; s < n; s++)
                {
                    steps[e][s][0] = data.readByte();
                    steps[e][s][1] = data.readShort();
                    steps[e][s][2] = data.readShort();
                    // The line count is a signed byte, so at most 127 lines per step.
                    texts[e][s] = new String[data.readByte()];
                    for (int l = 0; l < texts[e][s].length; l++)
                        texts[e][s][l] = data.readUTF();
                }
            }
            data.close();
            // Published last, so a read failure part way keeps ids empty and the half-filled
            // arrays are never indexed.
            ids = newIds;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts event id unless it has already played on this map or does not exist. Trigger zones
     * and the fallen hero fire every frame, so each event plays once per map.
     */
    public static void trigger(int id)
    {
        for (int e = 0; e < ids.length; e++)
        {
            if (ids[e] != id || played[e])
                continue;
            // Marked before it runs, so triggers repeated every frame cannot restart it.
            played[e] = true;
            if (hasEvent())
                paused.addElement(new int[]{event, step});
            event = e;
            step = 0;
            currentEvent = id;
            return;
        }
    }

    /** True while an event has steps left. */
    public static boolean hasEvent()
    {
        // A loop, because a resumed event may itself have no steps left.
        while (event >= 0 && step >= steps[event].length)
        {
            // the current event is done: go on with the one it interrupted
            if (paused.size() == 0)
            {
                event = -1;
                return false;
            }
            // Last in, first out: the most recently interrupted event resumes first.
            int[] p = (int[])paused.lastElement();
            paused.removeElementAt(paused.size() - 1);
            event = p[0];
            step = p[1];
            currentEvent = ids[event];
        }
        return event >= 0;
    }

    /**
     * Runs the current event's steps up to one that shows something (dialog, scrolling text,
     * help card) or leaves the map, or to its end.
     */
    public static void play()
    {
        if (!hasEvent())
            return;
        while (step < steps[event].length)
        {
            int[] s = steps[event][step];
            String[] lines = texts[event][step];
            // Advanced before running, so a step that shows something is not repeated on the next
            // play.
            step++;
            if (run(s[0], s[1], s[2], lines))
                return;
        }
        // done: currentEvent names the interrupted event again at once
        hasEvent();
    }

    /** Runs one step; true when the game must show it or leave the map first. */
    private static boolean run(int kind, int a, int b, String[] lines)
    {
        Sprite[] actors = GameScreen.actors;
        switch (kind)
        {
        case DIALOG:
            GameScreen.dialogSpeaker = a;
            GameScreen.dialogLines = lines;
            GameScreen.charCounts = new int[lines.length];
            GameScreen.dialogScroll = 0;
            GameScreen.activeLine = 0;
            GameScreen.dialogOpen = true;
            return true;

        case SCROLL:
            GameScreen.dialogLines = lines;
            GameScreen.scrollingTextOpen = true;
            return true;

        case HELP:
            GameScreen.dialogLines = lines;
            GameScreen.helpOpen = true;
            return true;

        case WAKE:
            // Starts after the hero and NPC slots, so only enemies are woken.
            for (int i = GameScreen.heroSlots + GameScreen.npcCount; actors != null && i < actors.length; i++)
            {
                Sprite s = actors[i];
                // Tile columns are 16 pixels: a 10, b 15 wakes enemies with x 160..239.
                if (s.awake != 0 || s.posX < a << 4 || s.posX >= b << 4)
                    continue;
                s.awake = 1;
                // as updateWorld does, so that the camera lock sees them at once
                if (s.hp > 0 && s.info[0] != 5 && s.info[0] < 17)
                    s.active = true;
            }
            return false;

        case LOCK:
            GameScreen.cameraLocked = true;
            // With a 40 and screenWidth 240, cameraMaxX is 640 - 240 = 400.
            GameScreen.cameraMaxX = (a << 4) - GameInput.screenWidth;
            return false;

        case KILL:
            GameScreen.killEffectVisible = a != 0;
            return false;

        case PICKUP:
            // Falls back to the hero; if several actors carry the event id, the last one wins.
            Sprite at = actors[0];
            for (int i = GameScreen.heroSlots + GameScreen.npcCount; i < actors.length; i++)
                if (actors[i].eventId == currentEvent)
                    at = actors[i];
            ActorAi.dropPickup(a, at);
            return false;

        case MAP:
            GameScreen.mapName = lines[0];
            GameScreen.mapType = (byte)a;
            GameScreen.gameMode = b;
            GameInput.setScreen(GameInput.SCREEN_LOAD);
            // Returning true stops this event's steps here; the rest run on the next play.
            return true;

        case MENU:
            GameInput.setScreen(GameInput.SCREEN_MENU);
            return true;

        default:
            return false;
        }
    }
}
