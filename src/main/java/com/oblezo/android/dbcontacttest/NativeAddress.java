/*
 * Keeps an address text with a numeric type code and two labels: one looked up from the type code
 * in the platform's postal address type names, and an optional custom typeStr. getAddressTypeStr
 * returns the custom label when it is set. edited and deleted are public flags, and no code here
 * sets or reads them.
 */
package com.oblezo.android.dbcontacttest;

/**
 * One postal address row; _id is -1 for entries made without a provider row id.
 */
public class NativeAddress {

	public final long _id;
	private int addressType;
	private String addressTypeStr;
	private String fullAddress;
	public boolean edited;
	public boolean deleted;
	private String typeStr;

	public NativeAddress(int addressType, String fullAddress){
		super();
		this.addressType = addressType;

		addressTypeStr = NativeContactUtils.getTypeAsString(addressType, android.R.array.postalAddressTypes);
		this.fullAddress = fullAddress;
		_id = -1;
	}

	public NativeAddress(long _id, int addressType, String fullAddress, String type){
		super();
		this.addressType = addressType;

		addressTypeStr = NativeContactUtils.getTypeAsString(addressType, android.R.array.postalAddressTypes);
		this.fullAddress = fullAddress;
		this._id = _id;
		this.typeStr= type;
	}
	public int getAddressType() {
		return addressType;
	}
	public void setAddressType(int addressType) {
		this.addressType = addressType;
		// The derived label is recomputed on every type change so it matches the new code; typeStr
		// stays as it is and still takes precedence over it.
		addressTypeStr = NativeContactUtils.getTypeAsString(addressType,
				android.R.array.postalAddressTypes);
	}
	public String getFullAddress() {
		return fullAddress;
	}
	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}
	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	/**
	 * A custom label stored in typeStr wins over the label derived from the type code.
	 */
	public String getAddressTypeStr() {
	    String result;
	    if(this.typeStr != null) {
	        result = this.typeStr;
	    } else {
            result = addressTypeStr;
	    }
		return result;
	}

	@Override
	public String toString() {
		// Shows the derived label rather than typeStr, so the printed type can differ from
		// getAddressTypeStr.
		return "NativeAddressObject [_ID=" + _id + ", type=" + addressTypeStr
				+ ", address=" + fullAddress + "]";
	}

}
