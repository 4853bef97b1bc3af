/*
 * Holds one email entry of a contact: the provider row ID (-1 when not built from a provider row),
 * type code, address, a label looked up for the type in the platform email-type array, and an
 * optional custom label. getEmailTypeStr returns the custom label when it is set and the looked-up
 * one otherwise.
 */
package com.oblezo.android.dbcontacttest;

public class NativeEmail {
	
	public final long _id;
	private int emailType;
	private String emailTypeStr;
	private String email;
	public boolean edited;
	public boolean deleted;
	private String typeStr;
	
	public NativeEmail(){
		_id = -1;
	}
	
	public NativeEmail(int emailType, String email){
		super();
		this.emailType = emailType;
		
		emailTypeStr = NativeContactUtils.getTypeAsString(emailType, android.R.array.emailAddressTypes);
		this.email = email;
		_id = -1;
	}
	
	public NativeEmail(long _id, int emailType, String email, String type){
		super();
		this.emailType = emailType;
		
		emailTypeStr = NativeContactUtils.getTypeAsString(emailType, android.R.array.emailAddressTypes);
		this.email = email;
		this._id = _id;
		this.typeStr= type;
	}
	public int getEmailType() {
		return emailType;
	}
	/**
	 * Recomputes the looked-up label but keeps typeStr, so a custom label still wins in
	 * getEmailTypeStr.
	 */
	public void setType(int emailType) {
		this.emailType = emailType;
		emailTypeStr = NativeContactUtils.getTypeAsString(emailType,
				android.R.array.emailAddressTypes);
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	public String getEmailTypeStr() {
	    String result;
	    if(this.typeStr != null) {
	        result = this.typeStr;
	    } else {
            result = emailTypeStr;
	    }
		return result;
	}

	@Override
	public String toString() {
		// Shows the looked-up label, never the custom typeStr.
		return "NativeEmailObject [_ID=" + _id + ", type=" + emailTypeStr
				+ ", email=" + email + "]";
	}
		
}
