package com.ixlator.android.cmmsclient.api;

/**
 * Immutable value holder; the ranking is kept as given, with no range check.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CmmsApiSingleUserRanking extends BaseCmmsObject {

    private final long userId;
    private final String primaryPhoneNumber;
    private final int currentRanking;

    // Values are stored unchecked; a null phone number prints as "null" in toString.
    public CmmsApiSingleUserRanking(long userId, String primaryPhoneNumber, int currentRanking) {

        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.currentRanking = currentRanking;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }

    @Override
    public String toString() {
        return "CmmsApiSingleUserRanking{" +
                "userId=" + userId +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", currentRanking=" + currentRanking +
                '}';
    }
}
