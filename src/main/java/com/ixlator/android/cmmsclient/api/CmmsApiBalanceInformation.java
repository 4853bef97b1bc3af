/*
 * Immutable snapshot of the user's balance: id, billing model, amount, expiration, display name,
 * code, recharge value and currency, all fixed at construction. The no-argument constructor
 * delegates to the full one with empty values.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Class representing the user's balance.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiBalanceInformation extends BaseCmmsObject {

    private final String id;
    private final String billingModel;
    private final double balance;
    // Kept as the string the caller passed. No parsing or format check happens here.
    private final String expiration;
    private final String displayName;
    private final String code;
    // Like balance, this is 0 in the empty instance. Through the getters, that cannot be told
    // apart from a real zero.
    private final double rechargeValue;
    private final String currency;

    /**
     * Empty balance: strings null and amounts 0, as placed in a login response.
     */
    public CmmsApiBalanceInformation() {
        this(null, null, 0, null, null, null, 0, null);
    }

    public CmmsApiBalanceInformation(String id, String billingModel, double balance, String expiration,
                                     String displayName, String code, double rechargeValue, String currency) {
        this.id = id;
        this.billingModel = billingModel;
        this.balance = balance;
        this.expiration = expiration;
        this.displayName = displayName;
        this.code = code;
        this.rechargeValue = rechargeValue;
        this.currency = currency;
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
}
