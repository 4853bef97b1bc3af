/*
 * Holds the ranking of each contact who uses the application in a private list filled at
 * construction, so the caller's list can change afterwards without affecting it.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class representing the rankings of the user's contacts that use the application.
 */
@SuppressWarnings("unused")
public class CmmsApiContactsRanking extends BaseCmmsObject {

    private final List<CmmsApiSingleUserRanking> applicationUserRankings = new ArrayList<>();

    /**
     * Copies the list; a null argument throws NullPointerException.
     */
    public CmmsApiContactsRanking(List<CmmsApiSingleUserRanking> applicationUserRankings) {
        this.applicationUserRankings.addAll(applicationUserRankings);
    }

    public List<CmmsApiSingleUserRanking> getApplicationUserRankings() {
        // Adding or removing through this view throws UnsupportedOperationException.
        return Collections.unmodifiableList(applicationUserRankings);
    }
}
