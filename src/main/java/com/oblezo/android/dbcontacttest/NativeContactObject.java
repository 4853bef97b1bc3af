/*
 * Holds one contact assembled from Android contacts-provider rows: IDs, name parts, company,
 * group, account, phone, email and address lists, and a photo loaded on demand. NativeContactUtils
 * fills it through the no-arg constructor, the setters and the package-visible displayName field.
 * NativeContactObjectForAnalysis copies it through the full constructor. getDisplayName and
 * getPhoto both write back into their fields on first use, so reading them changes state.
 * compareTo orders and equates objects by contactId alone.
 */
package com.oblezo.android.dbcontacttest;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeContactObject implements Comparable<NativeContactObject>   {

	public boolean nameEdited;
    public boolean photoRemoved;


	/**
	 * On the first call, loads the photo bytes through the NativeContactAdapter singleton by
	 * photoId and caches them in photo. While the lookup yields null, each call repeats it.
	 */
	public byte[] getPhoto() {
        if (photo == null) {
            photo = NativeContactAdapter.getInstance().getPhotobyId(this.photoId);
        }
		return photo;
	}

	protected long contactId;
	/**
	 * Set only from the structured-name row during a fetch, so it stays 0 for a contact that has
	 * none.
	 */
	private long rawId;
    private String web;

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web =web;
    }

    /**
     * Row ID that getPhoto hands to the adapter; it stays 0 until a photo row sets it.
     */
    protected long photoId;
    protected boolean favorite;
	/**
	 * Cache filled by getPhoto; toString leaves it out.
	 */
	private byte[] photo;
	protected String displayName;
	protected String namePrefix;
	protected String nameGiven;
	protected String nameMiddle;
	protected String nameFamily;
	protected String nameSuffix;

	/**
	 * False both for a null list and for an empty one.
	 */
	public boolean hasPhones() {
	    return this.phones != null && this.phones.size() > 0;
	}

	protected String nickName;

	protected String company;
	protected String companytitle;

	public long getContactId() {
		return contactId;
	}
	
	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}


	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public long getPhotoId() {
		return photoId;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite ) {
		this.favorite = favorite;
	}

	public String getDisplayName() {
	    if(displayName==null || displayName.equals("") || displayName.equals("null null")) {
	        if(!getPhones().isEmpty()) {
                displayName = getPhones().get(0).getNumber();
	        } else if(!getEmails().isEmpty()) {
                displayName = getEmails().get(0).getEmail();
            } else {
                displayName = "Unknown";
            }
        }
        if(displayName!=null) {
            displayName = displayName.replace("@","");
        }
	    return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getNamePrefix() {
		return namePrefix;
	}
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}
	public String getNameGiven() {
		return nameGiven;
	}
	public void setNameGiven(String nameGiven) {
		this.nameGiven = nameGiven;
	}
	public String getNameMiddle() {
		return nameMiddle;
	}
	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}
	public String getNameFamily() {
		return nameFamily;
	}
	public void setNameFamily(String nameFamily) {
		this.nameFamily = nameFamily;
	}
	public String getNameSuffix() {
		return nameSuffix;
	}
	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getCompanytitle() {
		return companytitle;
	}
	public void setCompanytitle(String companytitle) {
		this.companytitle = companytitle;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	protected String groupName;

	/**
	 * Stores the given phone and email lists themselves, not copies, so later changes through
	 * getPhones or getEmails reach the caller's lists. Field initializers run before this body, so
	 * these arguments, which may be null, replace the empty lists declared below.
	 */
	public NativeContactObject(long contactId, String displayName,
			String namePrefix, String nameGiven, String nameMiddle,
			String nameFamily, String nameSuffix, String nickName,
			String company, String companytitle, String groupName,
			String phoneticName, List<NativePhoneNumber> phones,
			List<NativeEmail> emails){
		super();

		this.contactId = contactId;
		this.displayName = displayName;
		this.namePrefix = namePrefix;
		this.nameGiven = nameGiven;
		this.nameMiddle = nameMiddle;
		this.nameFamily = nameFamily;
		this.nameSuffix = nameSuffix;
		this.nickName = nickName;
		this.company = company;
		this.companytitle = companytitle;
		this.groupName = groupName;
		this.phoneticName = phoneticName;
		this.phones = phones;
		this.emails = emails;
	}
	protected String phoneticName;
	/**
	 * These initializers run before either constructor body, so an object built with the no-arg
	 * constructor starts with empty, appendable lists. NativeContactUtils relies on this when it
	 * adds rows.
	 */
	protected List<NativePhoneNumber> phones = new ArrayList<NativePhoneNumber>();
	protected List<NativeEmail> emails = new ArrayList<NativeEmail>();
    /**
     * The addresses and account fields are set only through setters, so the full constructor
     * leaves addresses empty and both account fields null.
     */
    private List<NativeAddress> addresses = new ArrayList<NativeAddress>();
    private String accountName;
    private String accountType;
    	
	public NativeContactObject(){
		super();
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public List<NativePhoneNumber> getPhones() {
		return phones;
	}

	public void setPhones(List<NativePhoneNumber> phones) {
		this.phones = phones;
	}

	public List<NativeEmail> getEmails() {
		return emails;
	}

	public void setEmails(List<NativeEmail> emails) {
		this.emails = emails;
	}

    public List<NativeAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<NativeAddress> addresses) {
        this.addresses = addresses;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Prints the phone and email lists through their own toString; addresses, web and photo are
     * left out.
     */
    @Override
	public String toString() {
		return "NativeContactObject [contactId=" + contactId + ", " +
				"rawId=" + rawId + ", "  + 
				"photoId="+  photoId +", " +
				"favorite="+  favorite +"," +
				" displayName=" + displayName + ", namePrefix=" + namePrefix
				+ ", nameGiven=" + nameGiven + ", nameMiddle=" + nameMiddle
				+ ", nameFamily=" + nameFamily + ", nameSuffix=" + nameSuffix
				+ ", nickName=" + nickName + ", company=" + company
				+ ", companytitle=" + companytitle + ", groupName=" + groupName
				+ ", phoneticName=" + phoneticName + ", "+
				"accountName="+   accountName+", " +
				"accountType="+    accountType+", " +
				"phones="+  phones+", " +
				"emails="+  emails+"]";
	}
    
	/**
	 * Orders by contactId; two objects with the same contactId compare as 0.
	 */
	@Override
	public int compareTo(NativeContactObject another) {
	    if(this.contactId == another.contactId) {
            return 0;
        }
        else if(this.contactId < another.contactId) {
			 return -1;
		}
		return 1;
	}

}
