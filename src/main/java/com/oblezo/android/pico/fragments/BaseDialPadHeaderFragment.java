/*
 * Base dial-pad fragment that manages the header area above the number field and the typed number
 * itself. The header is a banner, a smart-dialer contact suggestion, an add-contact bar or
 * nothing: checkDialPadHeaderType picks the type from configuration, and updateDialPadHeaderType
 * applies it to four views. Each edit of the number goes through editTextAppend, which refreshes a
 * country flag and starts UpdateSmartDialerTask. That task fills the shared smartDialercontacts
 * list off the UI thread, then on the UI thread switches the header to SMART_DIALER and fills the
 * panel, or restores the configured header. initGUI must run after fragmentDialPadView is set,
 * because every view lookup goes through it.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.CountriesPrefix;
import com.oblezo.android.pico.keypad.CharacterConvertor;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialPadHeaderFragment extends BaseFragment {

	// log tag
    final static String TAG = "BaseDialPadHeaderActivity";
    /**
     * Cap on how many matches the count label and the picker dialog show.
     */
    private static final int maxIndex = 99;

	/**
	 * Only the latest lookup is kept; starting a new one or clearing the number cancels the
	 * previous one.
	 */
	private UpdateSmartDialerTask updateSmartDialerTask = null;

	private List<CountriesPrefix> countriesPrefixList = new ArrayList<CountriesPrefix>();

    protected enum DialPadHeaderType{
        SMART_DIALER, BANNER, ADD_CONTACT_BAR, NO_HEADER_INVISABLE, NO_HEADER_GONE
    }
    /**
     * Can be downgraded to ADD_CONTACT_BAR when smart-dialer results are missing or the banner has
     * no image.
     */
    protected DialPadHeaderType currentDialPadHeaderType;


    /**
     * Number of the suggested contact, which the panel click copies into the number field.
     */
    protected String contactPhoneNumber;
    protected EditText callTo;

    /**
     * Insertion point in callTo used by editTextAppend; it is kept here, not read from the
     * EditText.
     */
    protected int textCorsorPosition;

	/**
	 * Written by the background task and read on the UI thread by the header, the panel and the
	 * picker dialog.
	 */
	private List<SyncContact> smartDialercontacts;
    protected LinearLayout SmartDialerContact;
    protected ImageView countryImage;
    protected TextView countryName;

    public View fragmentDialPadView;

	@Override
    public void onResume() {
    	super.onResume();
        // An empty number on resume resets the header, because updateSmartDialer("") clears any
        // earlier results.
        if (callTo != null && callTo.getText().toString().equals("")) {
            updateSmartDialer("");
        }
    }

    protected void initGUI() {
        // Picks the configured type first, then applies it without override, so the views match
        // the configuration before any number is typed.
        checkDialPadHeaderType();
        updateDialPadHeaderType(null);
        SmartDialerContact = (LinearLayout) fragmentDialPadView.findViewById(R.id.linearLayout_smartdialer_contact);
        SmartDialerContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selecting the suggestion replaces the whole number and puts the cursor at its
                // end, then reruns the lookup for that number.
                callTo.setText(contactPhoneNumber);
                textCorsorPosition = contactPhoneNumber.length();
                updateSmartDialer(contactPhoneNumber);
            }
        });

        LinearLayout addContactLayout = (LinearLayout) fragmentDialPadView.findViewById(R.id.add_contact_layout);
        addContactLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String contactNumber = callTo.getText().toString();
                if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)){
                    AddressBookUtils.addContactToContactList(getMVActivity(), contactNumber);
                } else {
                    addEditContact(contactNumber);
                }
            }
        });

        fragmentDialPadView.findViewById(R.id.smart_dialer_expend_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker only opens with two or more matches; with one, the panel already
                // shows it.
                if (smartDialercontacts != null && smartDialercontacts.size() > 1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
                    builder.setTitle(getString(R.string.contact_list_tab_contacts));
                    // Only the first maxIndex names are listed, so 150 matches give 99 items;
                    // since item positions equal list positions, "which" indexes
                    // smartDialercontacts directly.
                    java.lang.CharSequence[] items = new java.lang.CharSequence[smartDialercontacts.size() > maxIndex ? maxIndex : smartDialercontacts.size()];
                    for (int i = 0; i < smartDialercontacts.size(); i++) {
                        if (i == maxIndex) {
                            break;
                        }
                        items[i] = smartDialercontacts.get(i).displayName;
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SyncContact contact = smartDialercontacts.get(which);
                            setSmartDialerPanel(contact, callTo.getText().toString());

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        countryImage = (ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_iv);
        countryName = (TextView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_tv);

        createCountriesPrefixList();
	}

    protected void editTextAppend(String txt) {
        String newPhoneNumber = "";
        // An empty string clears the number and resets the cursor. Otherwise the text is inserted
        // at the cursor: "0521" with the cursor at 2 and "9" gives "05921" and moves the cursor to
        // 3. The cursor must lie between 0 and the current length, or substring throws.
        if (txt.equals("")) {
            newPhoneNumber = "";
            textCorsorPosition = 0;
        } else {
            String tmpString = callTo.getText().toString();
            newPhoneNumber =
                    tmpString.substring(0, textCorsorPosition) + txt + tmpString.substring(textCorsorPosition);
            textCorsorPosition += txt.length();
        }
        callTo.setText(newPhoneNumber);
        showCountriesPrefix(newPhoneNumber);
        updateSmartDialer(newPhoneNumber);
    }

    protected void checkDialPadHeaderType(){
        boolean isSmartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
        // An enabled banner takes priority over the smart dialer; with neither, the header is
        // removed from the layout.
        if (BannerManager.isBannerEnabled()){
            currentDialPadHeaderType = DialPadHeaderType.BANNER;
        } else{
            if (isSmartDialerEnabled){
                currentDialPadHeaderType = DialPadHeaderType.SMART_DIALER;
            } else {
                currentDialPadHeaderType = DialPadHeaderType.NO_HEADER_GONE;
            }
        }
    }

    protected void updateDialPadHeaderType(DialPadHeaderType newDialPadHeaderType){
        // Null keeps the current type, which lets callers reapply the type chosen by
        // checkDialPadHeaderType.
        if (newDialPadHeaderType != null){
            currentDialPadHeaderType = newDialPadHeaderType;
        }

        View titleLayout = fragmentDialPadView.findViewById(R.id.linearLayout_title);
        View bannerLayout = fragmentDialPadView.findViewById(R.id.banner_layout);
        View smartDialerLayout = fragmentDialPadView.findViewById(R.id.smart_dialer_layout);
        View addContactLayout = fragmentDialPadView.findViewById(R.id.add_contact_layout);


        // Without results the smart-dialer panel would be empty, so the add-contact bar is shown
        // in its place.
        if (currentDialPadHeaderType == DialPadHeaderType.SMART_DIALER && (smartDialercontacts == null || smartDialercontacts.isEmpty())) {
            currentDialPadHeaderType = DialPadHeaderType.ADD_CONTACT_BAR;
        }
        switch (currentDialPadHeaderType) {
            case SMART_DIALER:
                titleLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.VISIBLE);
                addContactLayout.setVisibility(View.GONE);
                break;
            case BANNER:
                titleLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.VISIBLE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.GONE);
                showBanner();
                break;
            case ADD_CONTACT_BAR:
                titleLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.VISIBLE);
                break;
            // INVISIBLE keeps the title and panel space in the layout, while NO_HEADER_GONE
            // removes it.
            case NO_HEADER_INVISABLE:
                titleLayout.setVisibility(View.INVISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.INVISIBLE);
                addContactLayout.setVisibility(View.GONE);
                break;
            case NO_HEADER_GONE:
                titleLayout.setVisibility(View.GONE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    protected void hideDialPadHeader(){
        // Only the banner and smart-dialer headers fall back to the add-contact bar; the other
        // types stay as they are.
        switch (currentDialPadHeaderType){
            case SMART_DIALER:
            case BANNER:
                updateDialPadHeaderType(DialPadHeaderType.ADD_CONTACT_BAR);
                break;
            case ADD_CONTACT_BAR:
            default:
                // do nothing
        }
    }

    private void showBanner(){
        if (BannerManager.isBannerEnabled()) {
            ImageView banner = (ImageView) fragmentDialPadView.findViewById(R.id.banner_imageView);
            Drawable bannerDrawable = BannerManager.getBanner();
            // With no banner image the header switches to the add-contact bar through
            // hideDialPadHeader. That calls updateDialPadHeaderType again with a non-banner type,
            // so it goes no deeper.
            if (bannerDrawable == null) {
                hideDialPadHeader();
                return;
            }
            banner.setImageDrawable(bannerDrawable);

            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = getString(R.string.banner_redirect_url);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
    }

    protected void updateSmartDialer(String phoneNumber) {
		// The lookup is skipped entirely when DeviceUtils reports a version at or below 4.
		if (DeviceUtils.isCurrentVersionLowerOrEqualTo(4)) {
			return;
		}
        // A null or empty number cancels the pending lookup, drops old results and restores the
        // configured header, so no stale suggestion stays visible.
        if (phoneNumber == null || phoneNumber.equals("")) {
            if (updateSmartDialerTask != null) {
                updateSmartDialerTask.cancel(true);
                updateSmartDialerTask = null;
            }
            checkDialPadHeaderType();
            smartDialercontacts = null;
            updateDialPadHeaderType(null);
            return;
        }
		boolean isSmartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
        boolean isSmartDialerStyleOnly = PicoUtils.getStringBoolean(R.string.enable_smart_dialer_style_only);
		// In style-only mode no lookup is started, so the header keeps its last state.
		if (isSmartDialerEnabled && !isSmartDialerStyleOnly) {
			// Cancelling the older task stops its onPostExecute, so an older query cannot
			// overwrite the panel after a newer one starts.
			if (updateSmartDialerTask != null) {
				updateSmartDialerTask.cancel(true);
			}
			updateSmartDialerTask = new UpdateSmartDialerTask();
			updateSmartDialerTask.execute(phoneNumber);
		}
    }

    protected void setSmartDialerPanel(SyncContact contact, String phoneNumber) {

        TextView num = ((TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_count_tv));
        // Shows the match count capped at maxIndex, so 120 matches display "99"; an empty list
        // shows nothing.
        num.setText(smartDialercontacts.size() > 0 ? String.valueOf(smartDialercontacts.size() <= maxIndex ? smartDialercontacts.size() : maxIndex) : "");

        ImageView contactImage = ((ImageView) fragmentDialPadView.findViewById(R.id.smart_dialer_iv));
        // A photo array of one byte or less counts as no photo and gets the default picture; from
        // Ice Cream Sandwich on, a larger photo is used when one can be loaded.
        if (contact.getPhoto() != null && contact.getPhoto().length > 1) {
            byte[] photoBytes = contact.getPhoto();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            	byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
            	if (largePhoto != null){
            		photoBytes =  largePhoto;
            	}
            }
            BitmapDrawable contactBitmapDrawable = GUIUtils.resizeBitmapFromByte(photoBytes, contactImage.getBackground().getIntrinsicWidth(),
                    contactImage.getBackground().getIntrinsicHeight());

            Drawable contactDrawable = GUIUtils.optimaizeImageSize(getMVActivity(), contactBitmapDrawable);
            if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)){
                contactImage.setImageDrawable(GUIUtils.convertBitmapToDrawable(AndroidAdapter.getContext(), GUIUtils.getCroppedDrawable(contactDrawable)));
            }
            else{
                contactImage.setBackgroundDrawable(contactDrawable);
            }
        } else {
            contactImage.setImageDrawable(null);
            contactImage.setBackgroundResource(R.drawable.default_contact_list_picture);
        }

        TextView contactPhoneNumberTv = ((TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_phone_start_tv));
        
        List<SyncPhonesTable.SyncPhone> list = contact.getPhones();
        // A contact with no phones leaves the number, the name and contactPhoneNumber as they
        // were.
        if (list.isEmpty()){
            return;
        }
		// The first phone is the default; the first number that contains the typed digits replaces
		// it. With phones "031234" and "0529876" and typed "98", the second is shown.
		contactPhoneNumber = list.get(0).getNumber();
        for (SyncPhonesTable.SyncPhone sPhone : list){
            if (sPhone.getNumber().contains(phoneNumber)){
                contactPhoneNumber = sPhone.getNumber();
                break;
            }
        }
        TextWithHighlighting tmpContactPhone = new TextWithHighlighting(contactPhoneNumber);
        tmpContactPhone.setForeColor(getResources().getColor(R.color.smart_dialer_text_phone_selected_color));
        tmpContactPhone.setBackColor(getResources().getColor(R.color.smart_dialer_text_phone_background_selected_color));
        tmpContactPhone.setSearchText(phoneNumber);
        tmpContactPhone.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
        tmpContactPhone.highlightText();
        contactPhoneNumberTv.setText(tmpContactPhone.getSpanned());

        TextView contactNameTv = (TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_name_tv);
        String contactDisplayName = contact.displayName;
        String contactNormalizedDisplayName = CharacterConvertor.getInstance().getNumberFromString(contactDisplayName);
        // The typed digits are searched in the name string from CharacterConvertor's
        // getNumberFromString.
        int carrentIndex = contactNormalizedDisplayName.indexOf(phoneNumber);
        String tmpPhoneNumber = phoneNumber;
        // Each space in the display name is inserted at the same index into the converted name.
        // When it falls inside the matched span, it is also inserted into the search text, so the
        // match spans the gap. If the converted form is "2526" and "52" matches at 1, a space at
        // index 2 gives "25 26" and "5 2".
        for (int i = 0; i < contactDisplayName.length(); i++ ){
            String tmpCharAt = String.valueOf(contactDisplayName.charAt(i));
            if (tmpCharAt.equals(" ")){
                contactNormalizedDisplayName = contactNormalizedDisplayName.substring(0, i) + " " + contactNormalizedDisplayName.substring(i);
                if (i > carrentIndex && i < tmpPhoneNumber.length() + carrentIndex ){
                    tmpPhoneNumber = tmpPhoneNumber.substring(0, i - carrentIndex) + " " + tmpPhoneNumber.substring(i - carrentIndex);
                }
            }
        }

        TextWithHighlighting tmpContactName = new TextWithHighlighting(contactDisplayName, contactNormalizedDisplayName);
        tmpContactName.setForeColor(getResources().getColor(R.color.smart_dialer_text_name_selected_color));
        tmpContactName.setBackColor(getResources().getColor(R.color.smart_dialer_text_name_background_selected_color));
        tmpContactName.setSearchText(tmpPhoneNumber);
        tmpContactName.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
        tmpContactName.highlightText();
        contactNameTv.setText(tmpContactName.getSpanned());
    }

	/**
	 * Runs the contact lookup for one typed number off the UI thread, then updates the header on
	 * the UI thread. The query is kept in newPhoneNumber so onPostExecute can highlight it.
	 */
	protected class UpdateSmartDialerTask extends AsyncTask<String, Void, Void> {

		private String newPhoneNumber;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			// Any result shows the smart dialer with the first contact; no result falls back to
			// the configured header type.
			if (smartDialercontacts != null && !smartDialercontacts.isEmpty()) {
                updateDialPadHeaderType(DialPadHeaderType.SMART_DIALER);
                setSmartDialerPanel(smartDialercontacts.get(0), newPhoneNumber);
			} else {
                checkDialPadHeaderType();
                updateDialPadHeaderType(null);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				newPhoneNumber = params[0];
				List<SyncContact> startsWithContactsList = SyncContactsTable.getInstance().getSmartDialerContacts(newPhoneNumber);

                // Contacts whose name matches the number come first, followed by number matches
                // not already in that list, so no contact appears twice.
                smartDialercontacts = SyncContactsTable.getInstance().getContactsByNumberAsName(newPhoneNumber);
                startsWithContactsList.removeAll(smartDialercontacts);
                smartDialercontacts.addAll(startsWithContactsList);

				Log.d(TAG, "smart dialer results: " + smartDialercontacts.size());
				
				// More than 10 results clears the list, so the smart dialer only shows for narrow
				// matches; with 10 or fewer, contacts without phones are dropped because the panel
				// needs a phone to show.
				if (smartDialercontacts.size() <= 10){
					List<SyncContact> contactsToRemoveList = new ArrayList<SyncContact>();
					for (SyncContact syncContact : smartDialercontacts) {
						if (syncContact.getPhones().isEmpty()){
							contactsToRemoveList.add(syncContact);
						}
					}
					smartDialercontacts.removeAll(contactsToRemoveList);
				} else {
					smartDialercontacts.clear();
				}
			} catch (Throwable e) {
				smartDialercontacts = new ArrayList<SyncContact>();
			}
			return null;
		}
	}

	private void createCountriesPrefixList() {
		// Built from a string-array resource once, when initGUI runs.
		countriesPrefixList = CountriesPrefix.createCountriesPrefixList(AndroidAdapter.getContext().getResources().getStringArray(R.array.countries_prefix_list));
	}

	protected void showCountriesPrefix(String phoneNumber){
		// A configuration value of "0" turns flags off, and the views keep whatever state they
		// had.
		if ("0".equals(getString(R.string.enable_flags_countries))){
			return;
		}

		CountriesPrefix countriesPrefix = CountriesPrefix.checkCountryCode(countriesPrefixList, phoneNumber);

		if (countriesPrefix != null) {
			Log.d(TAG, "show country flag");
			countryImage.setVisibility(View.VISIBLE);
			countryName.setVisibility(View.VISIBLE);
			try {
				// The asset name is the upper-cased short name, so "il" reads "flags/IL.png"; a
				// missing or unreadable asset hides both views instead of showing a stale flag.
				String flagPath = "flags/" + countriesPrefix.getShortName().toUpperCase() + ".png";
				InputStream ims = getResources().getAssets().open(flagPath);
				BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeStream(ims));
				countryImage.setBackgroundDrawable(background);
				countryName.setText(countriesPrefix.getShortName());
			} catch (Exception e) {
				Log.e(TAG, "we don't have a flag of this country", e);
				countryImage.setVisibility(View.GONE);
				countryName.setVisibility(View.GONE);
			}
		} else {
			// No matching prefix hides the flag and the country name.
			countryImage.setVisibility(View.GONE);
			countryName.setVisibility(View.GONE);
		}
	}
}
