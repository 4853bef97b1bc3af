/*
 * Builds a URL by appending path segments and query parameters to one mutable string. newUrl or
 * newBaseUrl must be called first to reset it, and every call returns this for chaining.
 */
package com.rest.android.cmsclient.data;

public class UrlBuilder {


    private String baseUrl;
    private String endPoint;
    private String deviceId;
    private String version;
    private String domainName;
    private String userName;
    private String url;

    /**
     * Reset to true so that the first non-null query value starts with "?" and later ones with
     * "&".
     */
    private boolean firstValue;

    public UrlBuilder() {
    }

    public UrlBuilder newUrl() {
        firstValue = true;
        url = baseUrl;
        return field(endPoint);
    }

    public UrlBuilder newBaseUrl() {
        firstValue = true;
        url = baseUrl;
        return this;
    }

    public UrlBuilder addDomain() {
        return value("domainName", domainName);
    }

    public UrlBuilder addDeviceId() {
        return field(deviceId);
    }

    public UrlBuilder addDeviceIdValue() {
        return value("deviceId", deviceId);
    }

    public UrlBuilder addUserName() {
        return field(userName);
    }

    /**
     * Nothing is encoded, and a null segment becomes the text "null".
     */
    public UrlBuilder field(Object field) {
        url = url + "/" + field;
        return this;
    }

    public UrlBuilder value(String name, Object value) {
        if (value != null) {
            String starter = "&";
            if (firstValue) {
                starter = "?";
                firstValue = false;
            }
            url = url + starter + name + "=" + value;
        }
        return this;
    }

    /**
     * Returns null before any reset has been called.
     */
    public String make() {
        return url;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domainName;
    }

}
