/**
 * Stand-in for the phone operator's billing service, which cannot be had here. No payment is ever
 * made, so every purchase answers unpaid and the trial stays in force.
 */
public final class Billing {
    private static boolean paid;

    public static boolean purchase(String product, String price) {
        return paid;
    }
}
