package com.ixlator.android.media;

/**
 * Implemented by the application to encrypt and decrypt media itself; registered through
 * RegisterEncryptionCallbacks and switched per channel by SetEncryptionCallbacksStatus.
 */
public interface EncryptionCallbacksAC
{
}
