/*
 * A single, eagerly created instance holds the manager last passed to setiPermissionManager, and
 * checkPermission forwards each query to it.
 */
package com.oblezo.mvutil.permission;

/**
 * Process-wide access to the application's permission manager, so that library code can ask for a
 * permission without knowing the application. Until a manager is set every permission counts as
 * not granted.
 */
public class PermissionWrapper {

    private static final PermissionWrapper instance = new PermissionWrapper();

    private IPermissionManager iPermissionManager;

    private PermissionWrapper() {
    }

    public static PermissionWrapper getInstance() {
        return instance;
    }

    public void setiPermissionManager(IPermissionManager iPermissionManager) {
        this.iPermissionManager = iPermissionManager;
    }

    public boolean checkPermission(PermissionManagerType type) {
        // The field is read once, so the null test and the call use the same manager even if
        // another thread replaces it in between.
        IPermissionManager manager = iPermissionManager;
        return manager != null && manager.checkPermission(type);
    }
}
