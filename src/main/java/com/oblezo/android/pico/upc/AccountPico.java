/*
 * Holds the device's Google accounts, read from AccountManager, plus one selected or hand-built
 * account, and exposes their names and types. setAccounts must run before setAccount or getItem
 * index into the list.
 */
package com.oblezo.android.pico.upc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * This class holds the account for the application
 * 
 */

public class AccountPico {
	private Account account;
	private Account [] accounts;
	private Context context;
	
	public AccountPico(Context context){
		this.context = context;
	}
	
    /**
     * Replaces the list with every account of type com.google that AccountManager reports for this
     * context.
     */
    public void setAccounts(){
    	AccountManager accountManager = AccountManager.get(this.context);
    	Account[] accounts = accountManager.getAccountsByType("com.google");
    	
    	this.accounts = accounts;
    }
    
    /**
     * The index must lie between 0 and getLength() minus 1.
     */
    public void setAccount(int index){
    	this.account = this.accounts[index];
    }
    
    /**
     * If either argument is null, the current account is left unchanged.
     */
    public void createAccount(String username, String realm) {
    	if (username != null && realm != null)
    		this.account = new Account(username, realm);
    }
	
	public String getName() {
		if (this.account == null)
			return null;
			
		return this.account.name;
	}

	public String getType() {
		if (this.account == null)
			return null;
			
		return this.account.type;
	}
	
	/**
	 * Returns -1 when the list was never loaded, which tells it apart from a loaded but empty list
	 * (0).
	 */
	public int getLength() {
		if (this.accounts == null)
			return -1;
			
		return this.accounts.length;
	}
	
	public String getItem(int index) {
		if (this.accounts == null)
			return null;
		
		return this.accounts[index].name;
	}
	
	public Account getAccount() {
		return this.account;
	}
}
