// Stand-in for the app store's billing service (no store is reachable in this build). It answers
// UNPAID: no purchase is ever found, so the premium checks that ask it stay in force.
package billing;

import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;

public final class PurchaseStore {
    private static PurchaseStore instance;
    private final LifecycleObserver observer = new DefaultLifecycleObserver() {
    };

    private PurchaseStore() {
    }

    public static synchronized PurchaseStore getInstance() {
        if (instance == null) {
            instance = new PurchaseStore();
        }
        return instance;
    }

    /** No store answers here, so nothing in the app sets this; only test code may, to reach the paid paths. */
    private boolean purchased;

    /** Whether a premium purchase was found: never, in this stand-in, unless a test set it. */
    public boolean isPremium() {
        return purchased;
    }

    /** Asks the store for the purchases again; it has none. */
    public void refresh() {
        Log.d("PurchaseStore", "no purchases (billing stand-in)");
    }

    /** Marks the purchase as handed out; no store is told here. */
    public void setApplied(boolean applied) {
    }

    /** Observer of the screen's lifecycle that the billing connection follows. */
    public LifecycleObserver getLifecycleObserver() {
        return observer;
    }
}
