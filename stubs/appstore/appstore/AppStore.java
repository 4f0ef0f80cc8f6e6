/*
 * STAND-IN for the app store's billing service, which can't be had here. It is compiled with the
 * app and answers every purchase as not paid. Only a test's own call to setPaid(true) makes it
 * answer paid.
 */
package appstore;

import android.app.Activity;

public final class AppStore {
    private static boolean paid;

    private AppStore() {
    }

    /**
     * Asks the store to buy the product; true when it was paid.
     */
    public static boolean purchase(Activity activity, String productId) {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
