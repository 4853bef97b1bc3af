/*
 * Shows a dialog listing a contact's distinct phone numbers and passes the picked one to
 * returnPhoneNrSelected with the result code given at construction. createSelectPhoneNrDialog
 * stores the contact, and the dialog once it is shown, in fields. returnPhoneNr uses them to
 * dismiss the dialog and pass the contact on, so one instance serves one dialog at a time. A
 * contact with exactly one usable number skips the dialog and returns that number at once.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhoneNrSelectionBase extends PhoneNrSelection implements PhoneNrSelection.PhoneNrSelectionInterface{

	/**
	 * Passed on as returnAction, so it becomes the activity result code outside the tab host.
	 */
	private int resultCode;
    private SyncContact contact;
    /**
     * Set only when the dialog is actually shown, and cleared on dismissal so a later return does
     * not dismiss it again.
     */
    private Dialog currentDialog;
    
    
	public PhoneNrSelectionBase(int resultCode) {
		super();
		this.resultCode = resultCode;
	}

	/**
	 * Example: numbers "111", "", "111", "222" give rows for "111" and "222" with a count of 2, so
	 * the dialog is shown. Numbers are compared as exact strings, so the same number written two
	 * ways gets two rows.
	 */
	public void createSelectPhoneNrDialog(final Activity activity, SyncContact contact) {
		AlertDialog.Builder selectNumberDialog = new AlertDialog.Builder(activity);
		selectNumberDialog.setTitle(contact.displayName);
		
		this.contact = contact;
		
	    LayoutInflater factory = LayoutInflater.from(activity);
	    final View selectNumberView =
	        factory.inflate(R.layout.select_phone_number, null);

	    final LinearLayout selectNumberLl = (LinearLayout)selectNumberView.findViewById(R.id.select_favorite_list_layout);
	    // The inflated container is emptied before rows are added.
	    selectNumberLl.removeAllViews();
	    
	    LayoutInflater itemLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    List<SyncPhonesTable.SyncPhone> list = contact.getPhones();
	    
	    
	    

	    Iterator<SyncPhonesTable.SyncPhone> iPhone = list.iterator();
	    
	    // Scratch flag meaning the current number was already seen; it is reset before the next
	    // phone is examined.
	    boolean uniqueNumber = false;
	    int numUniqueNumber = 0;
	    List<String> uniqueNumbers = new ArrayList<String>();
	    while(iPhone.hasNext())
	    {
	    	SyncPhonesTable.SyncPhone syncPhone = iPhone.next();
	    	
	    	// Null entries and blank numbers are skipped and never counted.
	    	if(syncPhone==null || syncPhone.getNumber() == null || syncPhone.getNumber().equals(""))
	    		continue;
	    	
	    	//ensures that each number in the list is added only once

	    	for(int i =0; i<numUniqueNumber; i++)
	    	{
	    		// Each number is compared against the distinct numbers already added.
	    		if(syncPhone.getNumber().equals(uniqueNumbers.get(i)))
	    		{
	    			uniqueNumber = true;
	    			break;
	    		}
	    	}
	    	
	    	// Duplicates skip the counter, so it counts distinct numbers only.
	    	
	    	if(uniqueNumber)
	    	{
	    		//if this number already exists - continue to next number
	    		uniqueNumber = false;
	    		continue;
	    	}
	    	
	    	uniqueNumber = false;

	    	// A final copy so the click listener below can capture it.
	    	final String number = syncPhone.getNumber();
	    	uniqueNumbers.add(number);
	    	numUniqueNumber++;
	    	LinearLayout numberLayout = (LinearLayout) itemLayoutInflater.inflate(R.layout.select_number_row, null);

	    	((TextView)numberLayout.findViewById(R.id.select_number_type)).setText(syncPhone.getType());
	    	((TextView)numberLayout.findViewById(R.id.select_number_tv)).setText(syncPhone.getNumber());
	    	final RadioButton selectNumberBtn = (RadioButton)numberLayout.findViewById(R.id.select_number_btn);
	    	selectNumberBtn.setChecked(false);
            // The radio button and the whole row share one listener, so a tap anywhere on the row
            // picks the number.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    returnPhoneNr(activity, number, resultCode);
                }
            };
	    	selectNumberBtn.setOnClickListener(onClickListener);
            numberLayout.setOnClickListener(onClickListener);

	    	selectNumberLl.addView(numberLayout);
	       
	        // A back-press cancel returns an empty number. This listener is attached inside the
	        // loop, so it is set only when at least one row was added.
	        selectNumberDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					returnPhoneNr(activity, "", resultCode);
				}});
	    }
	        
	    // The cancel button also returns an empty number, which finishes the picker outside the
	    // tab host.
	    Button cancelButton = (Button)selectNumberView.findViewById(R.id.select_favorite_cancel_btn);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
	        	returnPhoneNr(activity, "", resultCode);
			}
		});
	    
	    
	    TextView noPhoneNumberTV = (TextView) selectNumberView.findViewById(R.id.select_phone_nr_not_found);
	    // The not-found label shows only when no usable number remains; in that case the dialog is
	    // still shown with just the cancel button.
	    if(numUniqueNumber==0) {
	    	noPhoneNumberTV.setVisibility(View.VISIBLE);
	    } else {
	    	noPhoneNumberTV.setVisibility(View.GONE);
	    }

	    if(numUniqueNumber==1)
	    {
	    	// The single-number shortcut takes the one distinct number that was counted.
	    	String number = uniqueNumbers.get(0);
			returnPhoneNr(activity, number, resultCode);
	    }
	    else
	    {
		    selectNumberDialog.setView(selectNumberView);
	    	currentDialog = selectNumberDialog.create();
	    	currentDialog.show();
	    } 
	}
	
	/**
	 * Dismisses and forgets the shown dialog, if any, then reports the number together with the
	 * stored contact.
	 */
	private void returnPhoneNr(Activity activity, String number, int resultCode){
		if (currentDialog !=null){
			currentDialog.dismiss();
			currentDialog = null;
		}
		returnPhoneNrSelected(activity, contact, number, resultCode);
	}
}
