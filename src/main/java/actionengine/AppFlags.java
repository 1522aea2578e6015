package actionengine;

/**
 * Switches read across the game. debugMode starts straight on debugMap with saving off.
 */
public final class AppFlags {
    static boolean debugMode = false;
    static String debugMap = "map3";
    /**
     * Starts false; nothing in this class turns it on.
     */
    static boolean musicEnabled;
}
