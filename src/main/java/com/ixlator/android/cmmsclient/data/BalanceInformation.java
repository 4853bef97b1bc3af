/*
 * Holds one balance entry read from a JSON object and writes part of it back out as JSON. The
 * constructor copies id, billing model, value, expiration, currency and recharge value from the
 * top level, and takes display name and code from a nested currencyInfo object. Both serializers
 * emit only billing model, balance and expiration. The object form names the balance "balance",
 * while the string form names it "value", as the constructor reads it, and escapes each forward
 * slash as \/.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to deal with balance information.
 */
class BalanceInformation extends BaseJsonObject implements Jsonable {

    private final String id;
    private final String billingModel;
    private final double balance;
    private final String expiration;
    private final String displayName;
    private final String code;
    private final String currency;
    private final double rechargeValue;

    BalanceInformation(JSONObject jsonBalance) throws JSONException {
        id = getJsonStringValue(jsonBalance, "id");
        billingModel = getJsonStringValue(jsonBalance, "billing_model");
        balance = getJsonDoubleValue(jsonBalance, "value");
        expiration = getJsonStringValue(jsonBalance, "expiration");
        // Display name and code are read from this nested object, not from the top level where
        // currency is read.
        final JSONObject currencyInfo = getJsonObjectValue(jsonBalance, "currencyInfo");
        displayName = getJsonStringValue(currencyInfo, "displayName");
        code = getJsonStringValue(currencyInfo, "code");
        currency = getJsonStringValue(jsonBalance, "currency");
        rechargeValue = getJsonDoubleValue(jsonBalance, "rechargeValue");
    }

    public String getId() {
        return id;
    }

    public String getBillingModel() {
        return billingModel;
    }

    public double getBalance() {
        return balance;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return code;
    }

    public double getRechargeValue() {
        return rechargeValue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Only billing model, balance and expiration are written; id, currency details and
        // recharge value are left out.
        JSONObject balanceInformationJson = new JSONObject();
        balanceInformationJson.put("billingModel", billingModel);
        balanceInformationJson.put("balance", balance);
        balanceInformationJson.put("expiration", expiration);

        return balanceInformationJson;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Built by hand with each string value placed between quotes as it stands. The final
        // replace runs over the whole text, so an expiration of a/b comes out as a\/b.
        return ("{\"billingModel\":\"" + billingModel
                + "\",\"value\":" + balance
                + ",\"expiration\":\"" + expiration + "\"}").replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "BalanceInformation{" +
                "currency='" + billingModel + '\'' +
                ", expiration='" + expiration + '\'' +
                '}';
    }

}
