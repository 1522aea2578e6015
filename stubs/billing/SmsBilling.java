/*
 * Stand-in for the SMS billing service that the game's purchases go through. The real service
 * is outside code that sends a paid text message from the phone; this stand-in sends nothing and
 * answers every purchase unpaid. Only a test sets answerPaid to see the paid branch.
 */
package billing;

public final class SmsBilling {
    public static boolean answerPaid = false;

    /**
     * Asks for a purchase of the given kind at the given price (yuan); true when it is paid.
     */
    public static boolean purchase(int kind, int price) {
        return answerPaid;
    }
}
