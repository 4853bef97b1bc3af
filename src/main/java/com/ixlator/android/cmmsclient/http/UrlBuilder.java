/*
 * Builds request URLs by appending to a single mutable string, starting from a base set once.
 * newUrl() or newBaseUrl() resets the string and the query-separator flag, after which path
 * segments are added with field() and query parameters with value(). make() returns the current
 * string without resetting it.
 */
package com.ixlator.android.cmmsclient.http;

/**
 * class to build url accord to the structure presented and some optional params.
 */
public class UrlBuilder {
	private String url;
	private String domainName; 
	private String version; 
	private String endPoint; 
	private String userName; 
	private String deviceId; 
	private String baseUrl; 
	/**
	 * True until the first query parameter is added, so it decides between "?" and "&".
	 */
	private boolean firstValue; 

	public UrlBuilder() {
	}
	
	public UrlBuilder  newUrl(){
		firstValue=true;
		this.url=this.baseUrl;
		// With base B, version "v1" and endPoint "items" this yields B/v1/items.
		return this.field(version).field(endPoint);
	}
	
	public UrlBuilder newBaseUrl(){
		firstValue=true;
		this.url=this.baseUrl;
		return this;
	}
	
	
	
	public UrlBuilder addDomain(){
		return this.value("domainName",domainName);
	}
	
	public UrlBuilder addDeviceId(){
		return this.field(deviceId);
	}
	
	public UrlBuilder addDeviceIdValue(){
		return this.value("deviceId",deviceId);
	}
	
	public UrlBuilder addUserName(){
		return this.field(userName);
	}
	
	public UrlBuilder field(Object field){
		this.url=this.url+"/"+field;
		return this; 
	}
	
	/**
	 * Null values are skipped entirely, e.g. a null domainName adds nothing and leaves the next
	 * parameter to take "?".
	 */
	public UrlBuilder value(String key,Object field){
		String token;
		if(field!=null){
			if(this.firstValue){
				token="?";
				this.firstValue=false;
			}
			else
				token="&";
			// Example: adding domainName "d" then deviceId "7" gives ?domainName=d&deviceId=7.
			this.url =this.url+token+key+"="+field;
		}
		return this; 
	}

	public String make() {
		return this.url;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl= baseUrl;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint=endPoint;
		
	}

	public void setDeviceId(String deviceId) {
		this.deviceId=deviceId;
		
	}

	public void setVersion(String version) {
		this.version=version;
		
	}

	public void setDomainName(String domainName) {
		this.domainName=domainName;
		
	}

	public void setUserName(String userName) {
		this.userName=userName;
		
	}

	public String getDomain() {
		return this.domainName;
	}
}
