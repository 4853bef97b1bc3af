package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.Map;

/**
 * REST-response object carrying domain links
 * 
 */
public class DomainLinksResultWrapper implements Serializable{

	private boolean operationResult;
	private Map<String, String> domainLinks;
	private String authorizationToken;
	private String serverToken;
	private OperationFailureReasons failureReason;

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public String getServerToken() {
		return serverToken;
	}

	public void setServerToken(String serverToken) {
		this.serverToken = serverToken;
	}

	/**
	 * @return Map of domain links
	 */
	public Map<String, String> getDomainLinks() {
		// Returns the stored map itself, so changes made by the caller show up in this object.
		return domainLinks;
	}

	/**
	 * @param domainLinks
	 *            Map of domain links
	 */
	public void setDomainLinks(Map<String, String> domainLinks) {
		this.domainLinks = domainLinks;
	}

	/**
	 * @return true for a successful operation, false otherwise
	 */
	public boolean isOperationResult() {
		return operationResult;
	}

	/**
	 * The parameter name differs from the field, but any success flag is stored, not only domain
	 * link updates.
	 */
	public void setOperationResult(boolean domainLinksUpdated) {
		this.operationResult = domainLinksUpdated;
	}

	/**
	 * @return See OperationFailureReasons
	 * @see OperationFailureReasons
	 */
	public OperationFailureReasons getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(OperationFailureReasons failureReason) {
		this.failureReason = failureReason;
	}

	@Override
	public String toString() {
		// Prints null for domainLinks when it was never set.
		return "DomainLinksResultWrapper{" +
				"operationResult=" + operationResult +
				", domainLinks=" + domainLinks +
				", authorizationToken=" + authorizationToken +
				", serverToken=" + serverToken +
				", failureReason=" + failureReason +
				'}';
	}
}
