/*
 * Models one phone number of a contact, turning a numeric phone type into a stored type name and
 * that name back into a coarse DeviceType and a display label. The int constructor resolves the
 * name through getTypeName. getType matches the name against string resources, and
 * getTypeByLangugae, equals and hashCode all go through getType. Every lookup reads resources from
 * the app context held by the AcNlpServiceConnection singleton, so that connection must supply a
 * context before any of these methods run.
 */
package com.ixlator.android.media.vreModels;

import android.content.Context;

import com.ixlator.android.media.R;
import com.ixlator.android.media.service.AcNlpServiceConnection;

public class VREPhoneObject {

	public static final int PHONE_TYPE_CUSTOM = 0;
	public static final int PHONE_TYPE_HOME = 1;
	public static final int PHONE_TYPE_MOBILE = 2;
	public static final int PHONE_TYPE_WORK = 3;
	public static final int PHONE_TYPE_MAIN = 12;
	public static final int PHONE_TYPE_OTHER = 7;

	/**
	 * Type name from which getType derives the DeviceType; it must be non-null before getType,
	 * equals or hashCode is called.
	 */
	private String phoneType;
	private String number;
	/**
	 * Raw code given to the constructor; only toString reads it, so it takes no part in equals or
	 * hashCode.
	 */
	private int type;

	public enum DeviceType {
		 MOBILE,
		 WORK,
		 HOME,
		 NONE
	}
	
	public VREPhoneObject(){}
	
	public VREPhoneObject(int type, String number) {
		this.type = type;
		this.phoneType = getTypeName(type);
		this.number = number;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	

	/**
	 * Lowercases phoneType and compares it in order: extension or work gives WORK, then mobile,
	 * then home, and anything else gives NONE. For example, type 2 stores the mobile name and
	 * yields MOBILE.
	 */
	public DeviceType getType() {
		
		
		Context context = AcNlpServiceConnection.getInstance().getAppContext();
		
		if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_extension)) || phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_work))){
			return DeviceType.WORK;
		}
		else if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_mobile))){
			return DeviceType.MOBILE;
		}
		else if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_home))){
			return DeviceType.HOME;
		}

		return DeviceType.NONE;
	}
	
	/**
	 * NONE falls to the default branch and returns the other label.
	 */
	public String getTypeByLangugae(){
		
		switch (getType()){
		case HOME:
			return AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_home);
		case MOBILE:
			return AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_mobile);
		case WORK:
			return AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_work);

		default:
			return AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_other);

	}



	}
	
	
	/**
	 * Only codes 1, 2 and 3 get their own names; custom, main, other and any unknown code all
	 * store the other name.
	 */
	private String getTypeName(int type) {

		Context context = AcNlpServiceConnection.getInstance().getAppContext();
		String result = "";
		switch (type) {
		case PHONE_TYPE_CUSTOM:
			result = context.getString(R.string.phone_type_name_other);
			break;
		case PHONE_TYPE_HOME:
			result = context.getString(R.string.phone_type_name_home);
			break;
		case PHONE_TYPE_MOBILE:
			result = context.getString(R.string.phone_type_name_mobile);
			break;
		case PHONE_TYPE_WORK:
			result = context.getString(R.string.phone_type_name_work);
			break;
		case PHONE_TYPE_MAIN:
			result = context.getString(R.string.phone_type_name_other);
			break;
		case PHONE_TYPE_OTHER:
			result = context.getString(R.string.phone_type_name_other);
			break;
		default:
			result = context.getString(R.string.phone_type_name_other);
			break;

		}

		return result;
	}


	@Override
	public String toString() {
		return "VREPhoneObject{" +
				"type=" + type +
				", phoneType='" + phoneType + '\'' +
				", number='" + number + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VREPhoneObject that = (VREPhoneObject) o;

		// Compares the derived DeviceType first, then the name and number with null-safe equality.
		if (getType() != that.getType()) return false;
		if (getPhoneType() != null ? !getPhoneType().equals(that.getPhoneType()) : that.getPhoneType() != null)
			return false;
		return (getNumber() != null ? !getNumber().equals(that.getNumber()) : that.getNumber() != null) ? false : true;
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal objects hash alike.
		int result = getType().ordinal();
		result = 31 * result + (getPhoneType() != null ? getPhoneType().hashCode() : 0);
		result = 31 * result + (getNumber() != null ? getNumber().hashCode() : 0);
		return result;
	}
}
