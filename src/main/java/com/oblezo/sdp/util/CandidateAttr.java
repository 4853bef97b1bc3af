/*
 * Represents one "candidate" SDP attribute, built either from separate fields or by parsing an
 * attribute value string; both paths reject a foundation over 32 characters and a component id
 * outside 1..256. getValue rebuilds the space-separated value, putting the keyword "typ" before
 * the candidate type, and toString prefixes the attribute name and a colon. The static
 * getCandidateAttr walks every media description of a parsed SDP and converts each attribute named
 * "candidate", compared case-insensitively, into a CandidateAttr, so one malformed value makes the
 * whole call throw.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CandidateAttr extends Attribute {

	/**
     * Constructs a new 'candidate-attribute' SDP object with the given
     * fields.
     */
	public CandidateAttr(String foundation, int componentId, String transport, int priority, String address,
            int port, String candidateType) throws SDPException {
		super("candidate");
		if (foundation == null || foundation.length() > 32) throw new SDPException("CandidateAttr: wrong foundation");
		if (componentId < 1 || componentId > 256) throw new SDPException("CandidateAttr: wrong componentId (should be 1..256, not " + componentId);
		if (transport == null) throw new SDPException("CandidateAttr: transport is null");
		if (priority < 1 || priority > Integer.MAX_VALUE) throw new SDPException("CandidateAttr: wrong priority (should be 1..2**31-1, not " + priority);
		
		this.foundation = foundation;
		this.componentId = componentId;
		this.transport = transport;
		this.priority = priority;
		this.address = address;
		this.port = port;
		this.candidateType = candidateType;
	}
	
	/**
	* Constructs a new object with given value (candidate-attr) .
	 */
	public CandidateAttr(String attrValue) throws SDPException {
		super("candidate");
		if (attrValue == null) throw new SDPException("CandidateAttr: value is null");
		// The value is trimmed and split on whitespace, and it needs at least eight tokens:
		// foundation, component id, transport, priority, address, port, the literal "typ" and the
		// type. Tokens after the eighth are ignored. Example: "a1 1 UDP 100 addr 5000 typ host"
		// gives componentId 1, priority 100, port 5000 and candidateType "host".
		final StringTokenizer st = new StringTokenizer(attrValue.trim());
		if (st.countTokens() < 8) {
			throw new SDPException("CandidateAttr: value must have at least 8 tokens");
		}
		
		this.foundation = st.nextToken();
		if (this.foundation.length() > 32) throw new SDPException("CandidateAttr: foundation is too long: " + this.foundation);
		String compId = st.nextToken();
		try {
			this.componentId = Integer.parseInt(compId);
		} catch (NumberFormatException e) {
			throw new SDPException("CandidateAttr: componentId must be number: "  + compId);
		}
		if (this.componentId < 1 || this.componentId > 256) throw new SDPException("CandidateAttr: component-id must be in range 1..256, not " + this.componentId);
		
		this.transport = st.nextToken();
		String p = st.nextToken();
		try {
			// A priority above 2147483647 cannot fit in an int, so Integer.parseInt fails and it
			// is reported as a non-number.
			this.priority = Integer.parseInt(p);
		} catch (NumberFormatException e) {
			throw new SDPException("CandidateAttr: priority must be number: " + p);
		}
		if (this.priority < 1 || this.priority > Integer.MAX_VALUE) throw new SDPException("CandidateAttr: priority must be 1..2**31-1, not " + this.priority);
		
		this.address = st.nextToken();
		String prt = st.nextToken();
		try {
			this.port = Integer.parseInt(prt);
		} catch (NumberFormatException e) {
			throw new SDPException("CandidateAttr: port must be number, not: " + prt); 
		}
		// The match is case-sensitive, so "TYP" is rejected.
		String typ = st.nextToken(); // must be "typ"
		if (!"typ".equals(typ)) throw new SDPException("CandidateAttr: instead 'typ' - '" + typ + "'");
		this.candidateType = st.nextToken();
	}
	
    public String getFoundation() {
		return this.foundation;
	}

	public int getComponentId() {
		return this.componentId;
	}

	public String getTransport() {
		return this.transport;
	}

	public int getPriority() {
		return this.priority;
	}

	public String getAddress() {
		return this.address;
	}

	public int getPort() {
		return this.port;
	}

	public String getCandidateType() {
		return this.candidateType;
	}

    public String getValue() {
		// The "typ" keyword consumed by the parsing constructor is written back here, so parsing a
		// value and calling getValue gives back its first eight tokens joined by single spaces.
		return this.foundation + " " + this.componentId + " " + this.transport + " " + this.priority + " " + this.address + " " + this.port + " typ " + this.candidateType;
	}
    
    public String toString() {
        return getName() + ":" + getValue();
    }
	
	// Collects the candidate attributes of all media descriptions; null if there are none.
	public static ArrayList<CandidateAttr> getCandidateAttr( SDP sdp ) throws SDPException {
        // The list is created only when the first candidate is found, so callers receive null
        // rather than an empty list. Only media-level attributes are searched; session-level
        // attributes are not visited.
        ArrayList<CandidateAttr> candidates = null;
		int sz = sdp.getMediaDescriptionNumber();
		for (int i = 0; i < sz; i++ ) {
			MediaDescription md = sdp.getMediaDescription(i);
			int mz = md.getAttributesNumber();
			for (int k = 0; k < mz; k++) {
				Attribute ci = md.getAttribute(k);
				if (ci.getName().equalsIgnoreCase("candidate")) {
					String val = ci.getValue();
					CandidateAttr ca = new CandidateAttr(val);
                    if( candidates == null ) {
                        candidates = new ArrayList<CandidateAttr>();
                    }
					candidates.add( ca );
				}
			}
		}
		return candidates;
	}
	
	String foundation;
	int componentId;
	String transport;
	int priority;
	String address;
	int port;
	String candidateType;
}
