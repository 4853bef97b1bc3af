package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class representing social contacts response
 */
@SuppressWarnings("unused")
public class CmmsApiSocialContactsResponse extends BaseCmmsObject {

    /**
     * Both lists are owned copies and are only exposed through read-only views.
     */
    private final List<CmmsApiSocialApplicationContact> applicationUsers = new ArrayList<>();
    private final List<CmmsApiSocialContact> nonApplicationUsers = new ArrayList<>();

    /**
     * Copies both lists; a null argument throws NullPointerException, while an empty one gives an
     * empty result.
     */
    public CmmsApiSocialContactsResponse(List<CmmsApiSocialApplicationContact> applicationUsers,
                                         List<CmmsApiSocialContact> nonApplicationUsers) {

        this.applicationUsers.addAll(applicationUsers);
        this.nonApplicationUsers.addAll(nonApplicationUsers);
    }

    public List<CmmsApiSocialApplicationContact> getApplicationUsers() {
        // Read-only view that follows the internal list; add or remove throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(applicationUsers);
    }

    public List<CmmsApiSocialContact> getNonApplicationUsers() {
        return Collections.unmodifiableList(nonApplicationUsers);
    }

    @Override
    public String toString() {
        return "CmmsApiSocialContactsResponse{" +
                "applicationUsers=" + applicationUsers +
                ", nonApplicationUsers=" + nonApplicationUsers +
                '}';
    }
}
