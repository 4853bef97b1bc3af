/*
 * Holds the address book entries returned by a sync in a private list filled at construction, so
 * later changes to the caller's list do not reach it.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class representing address book sync response: the synced entries that belong to users of the
 * application.
 */
@SuppressWarnings("unused")
public class CmmsApiAddressBookSyncResponse extends BaseCmmsObject {

    private final List<CmmsApiApplicationUserAddressBookEntry> entries = new ArrayList<>();

    /**
     * Copies the list; a null argument throws NullPointerException.
     */
    public CmmsApiAddressBookSyncResponse(List<CmmsApiApplicationUserAddressBookEntry> entries) {
        this.entries.addAll(entries);
    }

    public List<CmmsApiApplicationUserAddressBookEntry> getEntries() {
        // The view is read-only, so callers cannot add or remove entries, but the entry objects
        // are the same ones passed in.
        return Collections.unmodifiableList(entries);
    }
}
