/*
 * Holds one phone entry: the provider row ID (-1 when not built from a provider row), type code,
 * number, the label looked up for the type in the platform phone-type array, and an optional
 * custom label that getPhoneTypeStr prefers. NativeContactObjectForAnalysis compares these type
 * constants with each number's Phone.TYPE value to place it in a column.
 */
package com.oblezo.android.dbcontacttest;

public class NativePhoneNumber {

    public static final int PHONE_TYPE_MAIN = 12;

    public final static int PHONE_TYPE_CUSTOM  = 0;

    public final static int PHONE_TYPE_HOME    = 1;

    public final static int PHONE_TYPE_MOBILE  = 2;

    public final static int PHONE_TYPE_WORK    = 3;

    public final static int PHONE_TYPE_OTHER   = 7;
	
	private int phoneType;
	public final long _id;
	private String phoneTypeStr;
	private String number;
    private String typeStr;
	public boolean edited;
	public boolean deleted;
	
	public NativePhoneNumber(){
		super();
		_id=-1;
	}
	
	public NativePhoneNumber(int phoneType, String number){
		super();
		this.phoneType = phoneType;
		phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
		this.number = number;
		this._id=-1;
	}
	
	public NativePhoneNumber(long _id, int phoneType, String number, String type){
		super();
		this.phoneType = phoneType;
		this.number = number;
		this._id = _id ;
        // Carries the provider's custom label column, which may be null; when non-null it
        // overrides the looked-up label.
        this.typeStr = type;
		phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
	}
	
	public int getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(int phoneType) {
		// Keeps typeStr, so a custom label still overrides the recomputed one.
		this.phoneType = phoneType;
		phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
	}

    public String getTypeStr() {
        return typeStr;
    }
	
	public String getPhoneTypeStr() {
	    String result;
	    if(this.typeStr != null) {
            result = this.typeStr;
        } else {
            result = phoneTypeStr;
        }
		return result;
	}

    public void setTypeStr(String typeStr) {
        this.typeStr = typeStr;
    }
	
	public void setPhoneTypeStr(String phoneTypeStr) {
		// Overwrites the looked-up label directly, but getPhoneTypeStr still returns typeStr
		// whenever it is set.
		this.phoneTypeStr = phoneTypeStr;
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public String toString() {
		return "NativePhoneNumberObject [phoneType=" + phoneType + ", _ID="
				+ _id + ", phoneTypeStr=" + phoneTypeStr + ", number="
				+ number + "]";
	}

}
