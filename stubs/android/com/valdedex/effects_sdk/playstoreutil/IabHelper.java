/*
 * Stand-in for the app store's billing client (IabHelper of com.valdedex.effects_sdk.playstoreutil),
 * which binds the store's billing service on a device. Here the store is a table in this class:
 * setup succeeds, nothing is owned and no price is known, until a test's own call to addToStore
 * puts a sku there.
 */
package com.valdedex.effects_sdk.playstoreutil;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    private static final String TAG = "IabHelper";

    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Set<String> owned = new HashSet<String>();

    private boolean debugLogging;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store prices sku at price and, when bought, the user owns it. */
    public static synchronized void addToStore(String sku, String price, boolean bought) {
        prices.put(sku, price);
        if (bought)
            owned.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * The owned purchases and, with querySkuDetails, the details of the owned skus and of
     * moreSkus that the store prices.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            if (debugLogging)
                Log.d(TAG, "Query inventory: owned " + owned + ", asked " + moreSkus);
            for (String sku : owned)
                inventory.addPurchase(sku, new Purchase());
            if (querySkuDetails) {
                Set<String> skus = new HashSet<String>(owned);
                skus.addAll(moreSkus);
                for (String sku : skus) {
                    if (prices.containsKey(sku))
                        inventory.addSkuDetails(sku, new SkuDetails(prices.get(sku)));
                }
            }
        }
        return inventory;
    }

    /** Nothing is bound, so nothing is released. */
    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
}
