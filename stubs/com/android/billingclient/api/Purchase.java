// Stand-in for Play Billing's Purchase: a purchase the user owns, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON keys: productIds (array), purchaseToken, autoRenewing, acknowledged, purchaseState (a
 * PurchaseState value, PURCHASED when missing).
 */
public class Purchase {

    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products = new ArrayList<>();
    private final String purchaseToken;
    private final boolean autoRenewing;
    private final int purchaseState;
    private boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // JSON without a productIds array throws here; Play Billing's Purchase also accepts a
        // single productId key.
        JSONArray productIds = json.getJSONArray("productIds");
        for (int i = 0; i < productIds.length(); i++) {
            products.add(productIds.getString(i));
        }
        purchaseToken = json.getString("purchaseToken");
        autoRenewing = json.optBoolean("autoRenewing");
        acknowledged = json.optBoolean("acknowledged");
        purchaseState = json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    synchronized void setAcknowledged() {
        acknowledged = true;
    }
}
