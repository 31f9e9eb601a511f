package ru.alrelia.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in its JSON purchase data.
 */
public class Purchase {

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
    }
}
