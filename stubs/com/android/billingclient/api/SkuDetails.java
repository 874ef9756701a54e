// Stand-in for Play Billing's SkuDetails: a product the store lists, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON keys: productId, type ("subs"), price_amount_micros, price_currency_code.
 */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.getString("productId");
        type = json.getString("type");
        priceAmountMicros = json.getLong("price_amount_micros");
        priceCurrencyCode = json.getString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
