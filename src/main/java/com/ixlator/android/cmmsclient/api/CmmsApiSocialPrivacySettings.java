package com.ixlator.android.cmmsclient.api;

/**
 * Both settings are free strings kept as given, with no check on their values.
 */
public class CmmsApiSocialPrivacySettings  {

    private final String visibility;
    private final String permissionRequirement;

    public CmmsApiSocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    @Override
    public String toString() {
        return "CmmsApiSocialPrivacySettings{" +
                "visibility='" + visibility + '\'' +
                ", permissionRequirement='" + permissionRequirement + '\'' +
                '}';
    }
}
