/*
 * Holds a contact's name and phone number, plus a separate copy of the number; every constructor
 * and setter turns null into an empty string, so the getters never return null.
 */
package com.oblezo.android.pico.data;

public class SipContact {
	private String userName = "";
	private String phoneNumber = "";
	private String originalPhoneNumber = "";

	public SipContact() {}

	public SipContact(String name, String number) {	
		if (name == null) {
			name = "";
		}
		if (number == null) {
			number = "";
		}
		
		this.userName = name;
		this.phoneNumber = number;
		this.originalPhoneNumber = number;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = (userName != null) ? userName : "";
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = (phoneNumber != null) ? phoneNumber : "";
	}

	/**
	 * Falls back to the current phone number while no separate original is set; for example, after
	 * setOriginalPhoneNumber(null) stores "", this returns whatever getPhoneNumber holds.
	 */
	public String getOriginalPhoneNumber() {
		if (originalPhoneNumber == null || originalPhoneNumber.equals("")) {
			return this.getPhoneNumber();
		}
		return this.originalPhoneNumber;
	}

	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = (originalPhoneNumber != null) ? originalPhoneNumber : "";
	}
}
