/*
 * Holds the contacts and the info built from one recognition result. The constructor that takes an
 * AcNlpRecognitionResult wraps the whole result in a VREInfoObject and walks each user result's
 * options, turning each option into a contact object. The other constructors take the parts as
 * given, and the no-argument constructor starts with an empty list and no info object.
 */
package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.util.ArrayList;
import java.util.List;

public class VREResultObject {
	
	
	private List<VREContactObject> vreContactObjects;
	private VREInfoObject vreInfoObject;
	
	public VREResultObject () {
		vreContactObjects = new ArrayList <VREContactObject>();
	}
	
	/**
	 * Stores the passed list itself, so later changes to that list show through
	 * getVreContactObjects.
	 */
	public VREResultObject(List<VREContactObject> vreContactObjects,
			VREInfoObject vreInfoObject) {
		super();
		this.vreContactObjects = vreContactObjects;
		this.vreInfoObject = vreInfoObject;
	}



	/**
	 * Options of type "E" become enterprise contacts built from the option itself. Every other
	 * type looks up option.contactId in the private address book copy from the service connection.
	 * Any Throwable while handling one option is caught and ignored, so that option is left out
	 * and the remaining options still load.
	 */
	public VREResultObject (AcNlpRecognitionResult acNlpRecognitionResult)
	{	
		vreInfoObject = 	new VREInfoObject(acNlpRecognitionResult);
		vreContactObjects = new ArrayList <VREContactObject>();
		
		List<AcNlpUserResult> results = acNlpRecognitionResult.getResults();
		
		for (AcNlpUserResult acNlpUserResult : results) {
			
			for (AcNlpUserOption option : acNlpUserResult.options) {
				try {
					if (acNlpUserResult.type.equals("E")) {
						VREContactObject enterpriseResult  = (VREContactObject) VREContactObject
								.createEnterpriseContact(option);
						vreContactObjects.add(enterpriseResult);
					} else {
						AcNlpServiceConnection connection = AcNlpServiceConnection
								.getInstance();
						VREContactObject privateResult = (VREContactObject) connection
								.getPrivateAddressBookCopy().get(option.contactId);
						vreContactObjects.add(privateResult);
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	public List<VREContactObject> getVreContactObjects() {
		return vreContactObjects;
	}

	public void setVreContactObjects(List<VREContactObject> vreContactObjects) {
		this.vreContactObjects = vreContactObjects;
	}

	public VREInfoObject getVreInfoObject() {
		return vreInfoObject;
	}

	public void setVreInfoObject(VREInfoObject vreInfoObject) {
		this.vreInfoObject = vreInfoObject;
	}

	@Override
	public String toString() {
		return "VREResultObject [contacts=" + vreContactObjects
				+ ", vreInfoObject=" + vreInfoObject + "]";
	}
	


}
