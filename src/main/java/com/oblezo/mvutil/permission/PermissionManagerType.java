/*
 * Lists the permissions that IPermissionManager.checkPermission can be asked about. Each constant
 * carries the full Android permission string it stands for, stored in typeName and read back
 * through getTypeName.
 */
package com.oblezo.mvutil.permission;

/**
 * Permissions that can be checked, each with its Android permission name.
 *
 *
 */
public enum PermissionManagerType {
    /**
     * SMS and READ_SMS carry the same string, so mapping a permission string back to a constant is
     * not one-to-one.
     */
    SMS("android.permission.READ_SMS"),
    CONTACTS("android.permission.READ_CONTACTS"),
    WRITE_CONTACTS("android.permission.WRITE_CONTACTS"),
    PHONE("android.permission.READ_PHONE_STATE"),
    BODY_SENSOR("android.permission.BODY_SENSORS"),
    CALENDER("android.permission.WRITE_CALENDAR"),
    CAMERA("android.permission.CAMERA"),
    /**
     * LOCATION and ACCESS_FINE_LOCATION also share one permission string.
     */
    LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    MICROPHONE("android.permission.RECORD_AUDIO"),
    STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    PROCESS_OUTGOING_CALLS("android.permission.PROCESS_OUTGOING_CALLS"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    INTERNET("android.permission.INTERNET"),
    ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE"),
    ACCESS_WIFI_STATE("android.permission.ACCESS_WIFI_STATE"),
    MODIFY_AUDIO_SETTINGS("android.permission.MODIFY_AUDIO_SETTINGS"),
    VIBRATE("android.permission.VIBRATE"),
    WAKE_LOCK("android.permission.WAKE_LOCK"),
    CHANGE_WIFI_STATE("android.permission.CHANGE_WIFI_STATE"),
    CALL_PHONE("android.permission.CALL_PHONE"),
    DISABLE_KEYGUARD("android.permission.DISABLE_KEYGUARD"),
    BROADCAST_STICKY("android.permission.BROADCAST_STICKY"),
    WRITE_SETTINGS("android.permission.WRITE_SETTINGS"),
    READ_LOGS("android.permission.READ_LOGS"),
    READ_SMS("android.permission.READ_SMS"),
    GET_ACCOUNTS("android.permission.GET_ACCOUNTS"),
    BLUETOOTH("android.permission.BLUETOOTH"),
    CHANGE_CONFIGURATION("android.permission.CHANGE_CONFIGURATION"),
    RECEIVE_BOOT_COMPLETED("android.permission.RECEIVE_BOOT_COMPLETED"),
    RECEIVE_SMS("android.permission.RECEIVE_SMS"),
    ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    READ_CALL_LOG("android.permission.READ_CALL_LOG"),
    WRITE_CALL_LOG("android.permission.WRITE_CALL_LOG");

    /**
     * Set only by the constructor; no method here changes it.
     */
    private String typeName;

    PermissionManagerType(String name) {
        this.typeName = name;
    }

    /**
     * Returns the string exactly as it was given to the constructor, for example CAMERA gives
     * android.permission.CAMERA, which is the form Android permission checks take.
     */
    public String getTypeName() {
        return typeName;
    }
}
