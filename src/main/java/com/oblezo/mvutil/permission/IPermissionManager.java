package com.oblezo.mvutil.permission;

/**
 * Checks whether a permission is granted.
 *
 *
 */
public interface IPermissionManager {

    /**
     * Returns whether the permission behind the given type is granted.
     */
    boolean checkPermission(PermissionManagerType type);
}
