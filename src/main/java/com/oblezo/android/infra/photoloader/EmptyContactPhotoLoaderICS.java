/*
 * Loader variant whose large-photo lookup returns null; getInstance returns it when contacts
 * permission is missing.
 */
package com.oblezo.android.infra.photoloader;

public class EmptyContactPhotoLoaderICS extends ContactPhotoLoaderICS
{
    @Override
    protected byte[] getLargePhoto()
    {
        return null;
    }
}
