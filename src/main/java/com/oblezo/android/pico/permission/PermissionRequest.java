/*
 * Callbacks reporting a permission's grant or refusal; lastRequest flags the final one.
 */
package com.oblezo.android.pico.permission;

public interface PermissionRequest {
    public void granted(boolean lastRequest);

    public void revoked(boolean lastRequest);
}
