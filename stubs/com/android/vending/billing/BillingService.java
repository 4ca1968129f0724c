// Stand-in for the Play Store's billing service, which the host hands to an app that binds
// com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: it owns no purchase
// until a test's own call to purchase gives it one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> skus = new ArrayList<>();
    private final ArrayList<String> purchases = new ArrayList<>();

    public BillingService(Context context) {
        this.context = context;
    }

    /**
     * Records a purchase of productId and returns its purchase data, as the purchase screen
     * hands it back to the app.
     */
    public String purchase(String productId) throws JSONException {
        String purchaseData = new JSONObject().put("productId", productId).put("purchaseState", 0).toString();
        skus.add(productId);
        purchases.add(purchaseData);
        return purchaseData;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(purchases));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyIntent, 0));
        return bundle;
    }
}
