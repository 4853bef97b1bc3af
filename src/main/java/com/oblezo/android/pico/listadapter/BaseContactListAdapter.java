/*
 * Base adapter for searchable contact lists with optional letter headers. Subclasses supply
 * getName, getSinglePhones and getPhones and build the rows. setSearchFilter rebuilds
 * currentContectList from the full contectList: it inserts null entries as header markers wherever
 * the first letter changes, keeps contacts whose name, single-phone string or any phone matches,
 * then prunes headers left without contacts. The constructor runs an empty filter, so
 * currentContectList is filled before getCount is first called. Listeners are stored for
 * subclasses, and getView records the first visible position in a static field shared by all
 * instances.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactListAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Static, so it is shared by every adapter: getView writes the first visible position and
	 * resetListPosition sets it to -1.
	 */
	public  static int listPosition;

	public interface ListOnItemClickListener {
	    void onItemClick(AdapterView<?> adapter, View v, int position, long id);
	}
	
	public interface ListContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, View vview, int position);
	}
	
	public interface CallButtonClickListener {
	    void onItemClick(AdapterView<?> adapter, View v, int position, long id);
	}
	
	
	protected Context context;
	protected LayoutInflater mInflater;
	protected ContactPhotoLoader mPhotoLoader;	
	protected ListView contactListView;
	
	/**
	 * The full list as given; filtering never changes it.
	 */
	protected List contectList;	
	/**
	 * Holds one first letter per kept contact, in order, rather than one per header.
	 */
	protected String[] section;
	protected String filter = "";
	/**
	 * The filtered list that backs getCount; null entries mark header rows.
	 */
	protected List currentContectList;	
	
	protected ListOnItemClickListener callButtonClickListener;
	protected ListOnItemClickListener onCreateItemClickListener;
	protected ListContextMenuListener onCreateContextMenuListener;

	private boolean highlightTextEnable = false;
	
	public BaseContactListAdapter(Context context, List list, int photoSize, ContactPhotoLoader.PhotoLoader photoLoader, ListView contactListView,
			boolean showHeaders) {
		super();
		// This must be set before setSearchFilter runs below, because it decides whether header
		// markers are inserted.
		this.withHeaders = showHeaders;
		this.context = context;
		this.contactListView = contactListView;
		highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		mInflater = LayoutInflater.from(AndroidAdapter.getContext());
		
		contectList = list;
		mPhotoLoader = new ContactPhotoLoader(AndroidAdapter.getContext(), photoSize, photoLoader);
		// An empty filter matches every contact, because contains("") is true, so the full list is
		// shown with headers.
		setSearchFilter("");
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}
	
	public BaseContactListAdapter(Context context, List list, int photoSize, ContactPhotoLoader.PhotoLoader photoLoader, ListView contactListView) {
		this(context, list, photoSize, photoLoader, contactListView, true);
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		return sectionIndex;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}
	
	@Override
	public Object[] getSections() {
		return section;
	}
	
	@Override
	public int getCount() {
		return currentContectList.size();
	}

	/**
	 * Returns the position itself, not the entry; entries are read through getContectList.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Records the first visible row in listPosition and returns convertView unchanged, so building
	 * the row is left to the subclass.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(contactListView != null)
			listPosition = contactListView.getFirstVisiblePosition();
		
		return convertView;
	}
	
	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	private boolean      withHeaders;
	public void setSearchFilter(String filterText) {
		filter = filterText;
		
		ArrayList<Object> tempArray = new ArrayList<Object>();
        List<String> sections = new ArrayList<String>();
        int count = 0;
	   	for (Object contact : contectList) {
	   		
	   		// count indexes the full list, including contacts that don't match. At index 0 the
	   		// previous letter is null, so the first contact gets a header whenever headers are on.
	   		String first = getFirstLetter(count);
	   		String second = getFirstLetter(count - 1);

	   		// A header is added before the contact's match test; empty headers are pruned later.
	   		// Example, assuming no phone matches: Anna, Bob, Ben with filter "en" gives [null,
	   		// null, Ben], which pruning turns into [null, Ben], and section is ["B"].
	   		if((second == null || !second.equals(first)) && withHeaders) {
                tempArray.add(null);
            }
	   		
	   		// Name and single-phone text are compared ignoring case, while the per-phone test
	   		// below is case-sensitive.
	   		if (getNameFixed(contact).toLowerCase().contains(filterText.toLowerCase())){
	   			 tempArray.add(contact);
	   			 sections.add(first);
	   		} else if (getSinglePhones(contact).toLowerCase().contains(filterText.toLowerCase())){
				 tempArray.add(contact);
	   			 sections.add(first);
	   		} else {
	   			List<String> phoneNumbers = getPhones(contact);
	   			if (phoneNumbers != null) { 
		   			for (String phone : phoneNumbers) {
		   				if (phone.contains(filterText)){
		   					tempArray.add(contact);
		   					sections.add(first);
		   					break;
		   				}
		   			}
	   			}
	   		}
	   		count++;
        }

	   	section = new String[sections.size()];
	   	sections.toArray(section);
	   	
	   	// Runs before the list is published, so getCount and the rows never see back-to-back or
	   	// trailing headers.
	   	removeUnusedHeaderrs(tempArray);
	   	
	   	currentContectList = tempArray;
	   	notifyDataSetChanged();
	   
	   	
	}
	
	/**
	 * A null or empty name becomes ".", so matching and first-letter lookup always have at least
	 * one character, and such contacts fall under a "." header.
	 */
	private String getNameFixed(Object contact) {
		String ret = getName(contact);
		
		if (ret == null || ret.equals("")) {
			ret = ".";
		}
		
		return ret;
	}

	/**
	 * Removes a header that is directly followed by another. The i-- re-checks the same index
	 * after the shift, so a run of three or more headers collapses to one.
	 */
	private void removeUnusedHeaderrs(ArrayList<Object> list) {
		
		for (int i = 0; i < list.size(); i++) {
			if (i + 1 < list.size() && list.get(i) == null && list.get(i+1) == null){
				list.remove(i);
				i--;
			}
		}
		
		if (list.size() > 0 && list.get(list.size() - 1) == null) // drop a trailing header with no entries
			list.remove(list.size() - 1);
	}

	/**
	 * Looks the contact up by index in the full list and returns null for an out-of-range index or
	 * a null entry; any other contact yields one upper-case character.
	 */
	private String getFirstLetter(int position){
    	
		if(position >= 0 && position < contectList.size() && contectList.get(position) != null)
			return getNameFixed(contectList.get(position)) != null ? getNameFixed(contectList.get(position)).substring(0, 1).toUpperCase() : null;
		
		return null;	
	}
	
	public abstract String getName(Object contact);
	
	public abstract String getSinglePhones(Object contact);
	
	public abstract List<String> getPhones(Object contact);
	
	/**
	 * The filtered list, including its null header entries.
	 */
	public List<Object> getContectList(){
		return currentContectList;
	}
	
	public void setOnCreateContextMenuListener(ListContextMenuListener onCreateContextMenuListener){
		this.onCreateContextMenuListener = onCreateContextMenuListener;
	}
	
	public void setCallButtonClickListener(ListOnItemClickListener callButtonClickListener) {
		this.callButtonClickListener = callButtonClickListener;
	}
	
	public void setonCreateItemClickListener(ListOnItemClickListener onCreateItemClickListener) {
		this.onCreateItemClickListener = onCreateItemClickListener;
	}
	
	/**
	 * Marks occurrences of the current filter in the text when the highlight resource flag is on,
	 * using the search colours from resources.
	 */
	protected void highLlightText(String text, TextView tv) {
		PicoUtils.highLlightText(context, text, text, tv, filter, highlightTextEnable, R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color);
	}
	
	public static void resetListPosition(){
		listPosition=-1;
	}
	
	/**
	 * Offers a single delete item. The contact is removed from BaseSyncContacts only when the
	 * native contact deletion reports success.
	 */
	protected void showPopup(final SyncContact contact) {
		if( contact == null) return;
		
		final CharSequence[] items = {context.getString(R.string.delete)};
        
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(contact.displayName);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {                
            	switch (item) {
            	case 0:
	            	if(NativeContactAdapter.getInstance().deleteContact(contact.id)) {
	        			BaseSyncContacts.deleteContact(contact.id);
	            	}
            		break;
            	}
            	// The dialog is closed after any choice.
            	dialog.cancel();
            }
        }); 
        AlertDialog alert = builder.create();
        alert.show();
	}
}
