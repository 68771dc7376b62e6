// Stand-in for the app store's billing service: the ad removal is never paid, unless a test's own
// call to setPaid says so.
package billing;

public final class StoreBilling {

    private static boolean paid = false;

    private StoreBilling() {
    }

    public static boolean isPaid() {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
