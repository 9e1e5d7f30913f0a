/**
 * STAND-IN for the carrier's SMS billing service (JSR-120 messaging, which MicroEmulator does not
 * have). It always answers unpaid: every purchase and unlock is refused. Only a test may call
 * answerPaid to see the paid path.
 */
public class SmsBilling {
    private static boolean paid;
    /** The last message handed in, for the tests. */
    public static String lastMessage;

    /** Sends a purchase message; true when the service answers that it was paid. */
    public static boolean send(String address, String text) {
        lastMessage = address + " " + text;
        return paid;
    }

    /** For tests only: makes the service answer paid (true) or unpaid (false). */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
