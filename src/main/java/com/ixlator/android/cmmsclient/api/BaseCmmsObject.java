package com.ixlator.android.cmmsclient.api;

/**
 * Common base of the value objects that CmmsApi hands to the application.
 */
public abstract class BaseCmmsObject {
}
