/*
 * Activity screen that creates a new device contact or edits an existing one. In add mode,
 * onCreate builds the form and then asks which account to save to; the chooser builds the form
 * again once an account is picked. In edit mode it loads the contact from the CONTACT_ID extra, or
 * first opens a contact picker whose result arrives with request code 233. initGUI loads or
 * creates the shared `contact` object, merges in an intent number and vCard data, and renders the
 * phone, email and address rows. Each row's text watcher and delete button write straight into
 * that object's lists. Save checks the fields, writes the contact on a background thread through
 * NativeContactInsertEdit and the sync tables, and finishes. A photo comes from the gallery or
 * camera, is resized and cropped, and ends up as JPEG bytes in pictureBytes; address rows can be
 * filled from a location broadcast that is reverse-geocoded.
 */
package com.oblezo.android.pico.upc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.location.MapsActivity;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AddContactActivity extends BaseToolbarActivity {

	public static final String TAG = "AddContactActivity";
	/**
	 * Intent extra keys read in onCreate and initGUI. IS_ADD defaults to true when absent, and
	 * CAMARA also defaults to true; it decides whether the picture row is shown.
	 */
	public static final String IS_ADD = "IS_ADD";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String NUMBER = "NUMBER";
	public static final String VCARD = "VCARD";
	public static final String CAMARA = "CAMARA";

	public static final int DIALOG_TYPE = 0;
	/**
	 * Request code shared by the gallery picker and the camera capture, so both results go through
	 * the same branch of onActivityResult.
	 */
	public static final int PIC_RESULT = 117;
	/**
	 * Request code of the crop activity that doCropPhoto starts.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 118;
	/**
	 * Request code for MapsActivity. onActivityResult has no branch for it; address text is set by
	 * the location broadcast receiver instead.
	 */
	private static final int LOCATION = 138;

	/**
	 * Maximum number of characters shown on a row's type button, applied through
	 * GUIUtils.fixStringFormat in fixCostumeType.
	 */
	private static final int maxLettersOnCustomType = 6;

	/**
	 * Address field whose location button was pressed last; the broadcast receiver writes the
	 * geocoded address into it.
	 */
	private EditText currentAddressForPicker;

	private TextView accountTv;

	/**
	 * Created only when isNewVersion is true, and every use below is guarded by that same flag.
	 */
	private AccountPico accountPico;

	/**
	 * Set by the account chooser. When true, the form hides the email and address headers, the
	 * last name, the picture row, the phone add button and the phone delete buttons.
	 */
	private boolean isSim = false;

	private boolean isAdd;
	/**
	 * Empty in add mode. In edit mode it holds the id from the intent or from the contact picker,
	 * and initGUI parses it to a long.
	 */
	private String contactId = "";

	private ImageView pictueIm;

	/**
	 * Where the crop output is written. When the crop returns no bitmap it also falls back to the
	 * result's data URI.
	 */
	private Uri croppedUri;
	private File croppedFile;

	/**
	 * The single contact object that all rows, type dialogs and save handlers read and change. It
	 * is null until initGUI loads or creates it.
	 */
	private NativeContactObject contact = null;

	/**
	 * Side length in pixels used both for resizing the displayed thumbnail and for the crop output
	 * size.
	 */
	private final int PICTURE_SIZE = 300;

	/**
	 * JPEG bytes of the chosen photo, passed to the add and edit writes. Null means no new photo.
	 */
	private byte[] pictureBytes;
	/**
	 * Number from the NUMBER extra. It is inserted once as the top phone row and then nulled so a
	 * second initGUI run cannot add it again.
	 */
	private String phoneNumberIntent = "";
	/**
	 * Guards the one-time merge of the intent number and vCard data, because initGUI can run more
	 * than once.
	 */
	boolean firstTimeFlag = true;

	/**
	 * True on platform versions above 4 according to DeviceUtils; it turns on account selection
	 * through AccountPico.
	 */
	private final boolean isNewVersion;

	{
		isNewVersion = !DeviceUtils.isCurrentVersionLowerOrEqualTo(4);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AndroidAdapter.getContext() == null) {
			AndroidAdapter.init(getApplicationContext(),false);
		}

		setContentView(R.layout.upc_add_contact);

		phoneNumberIntent = getIntent().getStringExtra(NUMBER);

		if (isNewVersion) {
			accountPico = new AccountPico(this);
		}

		if (!PermissionManager.getInstance()
				.checkPermission(PermissionManagerType.CONTACTS)) {
			finish();
		} else {

			accountTv = (TextView) findViewById(R.id.account_tv);
			isAdd = getIntent().getBooleanExtra(IS_ADD, true);

			if (isAdd) {
				initGUI();
				// The chooser's click handler calls initGUI again once an account is picked, so
				// the form is rebuilt with the chosen isSim. firstTimeFlag stops the intent number
				// and vCard from being merged twice.
				showPhoneSimDialog();
			} else {
				contactId = getIntent().getStringExtra(CONTACT_ID);

				if (contactId == null) {
					contactId = "";
					// The picker result arrives in onActivityResult under request code 233, which
					// sets contactId and then either calls initGUI or finishes.
					getPhoneNumberFromNativeContacts();
				} else {
					initGUI();
				}
			}
		}
		// Registered even when the activity is finishing for lack of permission, so the unregister
		// in onDestroy always has a receiver to match.
		registerLocationBroadcastReceiver();
	}

	@SuppressWarnings("deprecation")
	private void initGUI() {

		final EditText nameEt = (EditText) findViewById(R.id.contact_name_et);
		final EditText lastNameEt = (EditText) findViewById(R.id.contact_last_name_tv);
		final EditText companyEt = (EditText) findViewById(R.id.company_et);
		final EditText jobTitleEt = (EditText) findViewById(R.id.company_title_et);
		final EditText webEt = (EditText) findViewById(R.id.web_et);
		pictueIm = (ImageView) findViewById(R.id.contact_picture_iv);
		LinearLayout pictureLayout = (LinearLayout) findViewById(R.id.contact_picture_ll);
		Button saveButton = (Button) findViewById(R.id.save_button);
		Button cancelButton = (Button) findViewById(R.id.cancle_button);

		// The picture row is hidden when the CAMARA extra is false or when the SIM target is
		// chosen.
		boolean showPictue = getIntent().getBooleanExtra(CAMARA, true);

		ImageView phonePlusBtn = (ImageView) findViewById(R.id.phone_plus_btn);
		phonePlusBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				Log.d(TAG, "Phone btn clicked");

				// New rows go in at index 0 with type 1 and an empty number. The save check
				// rejects them while they are still empty.
				contact.getPhones().add(0, new NativePhoneNumber(1, ""));
				fillInPhones(contact.getPhones());
			}

		});
		// In SIM mode only phone rows remain, so the phone add button and the email and address
		// headers are hidden.
		if (isSim) {
			phonePlusBtn.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.email_header))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.address_header))
					.setVisibility(View.GONE);
		}

		ImageView emailPlusButton = (ImageView) findViewById(R.id.email_plus_btn);
		emailPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				// The email list is created lazily so the first added row has a list to go into.
				if (contact.getEmails() == null) {
					contact.setEmails(new ArrayList<NativeEmail>());
				}
				contact.getEmails().add(0, new NativeEmail(1, ""));
				fillInEmails(contact.getEmails());

			}
		});

		ImageView addressPlusButton = (ImageView) findViewById(R.id.address_plus_btn);
		addressPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				if (contact.getAddresses() == null) {
					contact.setAddresses(new ArrayList<NativeAddress>());
				}
				contact.getAddresses().add(0, new NativeAddress(1, ""));
				fillInAddresses(contact.getAddresses());

			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				finish();
			}
		});

		

		// An empty or non-numeric contactId leaves longId at -1, so no lookup is done. For
		// example, contactId "" throws NumberFormatException, the exception is ignored and longId
		// stays -1.
		long longId = -1;
		try {
			longId = Long.valueOf(contactId);
		} catch (Throwable e) {
		}
		if (longId != -1) {
			contact = NativeContactUtils.getContactById(longId);
		}
		// Edit mode needs a stored contact that has a display name; otherwise the screen closes.
		if (!isAdd && (contact == null || contact.getDisplayName() == null)) {
			finish();
			return;

		}
		// Add mode, or an id that no longer resolves: start from an empty contact whose id -1
		// marks it as not yet stored.
		if (contact == null) {
			contact = new NativeContactObject();
			contact.setContactId(-1);
			contact.setDisplayName("");
			contact.setPhotoId(-1);
		}

		Iterator<NativeAddress> it2 = contact.getAddresses().iterator();
		while (it2.hasNext()) {
			Log.d("aaa", "address: " + it2.next());
		}

		Log.d(TAG, "native contact id " + contact.getContactId());
		Log.d(TAG, "native contact raw id " + contact.getRawId());

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in this order: a first or last name must be given, no non-deleted
				// phone, email or address row may be empty, and, unless xmpp_phone_style is set,
				// at least one phone must remain. Each failure shows the same toast and keeps the
				// screen open.
				final String name = nameEt.getText().toString();
				final String lastName = lastNameEt.getText().toString();
				final String company = companyEt.getText().toString();
				final String jobTitle = jobTitleEt.getText().toString();
				final String web = webEt.getText().toString();

				// name or last name must be filled in
				if (name.equals("") && lastName.equals("")) {
					GUIUtils.createToast(
							AddContactActivity.this,
							getString(R.string.upc_fields_error));
					return;
				}

				// The name counts as changed only if the given or family name differs from the
				// stored value. For a blank contact the stored name may be null; equals then
				// returns false and the flag is set.
				if (!name.equals(contact.getNameGiven())
						|| !lastName.equals(contact.getNameFamily())) {
					contact.nameEdited = true;
				}

				for (NativePhoneNumber phone : contact.getPhones()) {
					if (phone.deleted == false && phone.getNumber() != null
							&& phone.getNumber().equals("")) {
						GUIUtils.createToast(
								AddContactActivity.this,
								getString(R.string.upc_fields_error));
						return;
					}
				}

				for (NativeEmail email : contact.getEmails()) {
					if (email.deleted == false && email.getEmail() != null
							&& email.getEmail().equals("")) {
						GUIUtils.createToast(
								AddContactActivity.this,
								getString(R.string.upc_fields_error));
						return;
					}
				}

				for (NativeAddress address : contact.getAddresses()) {
					if (address.deleted == false
							&& address.getFullAddress() != null
							&& address.getFullAddress().equals("")) {
						GUIUtils.createToast(
								AddContactActivity.this,
								getString(R.string.upc_fields_error));
						return;
					}
				}

				if (!(PicoUtils
						.getStringBoolean(R.string.xmpp_phone_style))) {
					// at least one phone row must remain
					int counter = 0;
					// Counts the deleted phone rows. If every row is deleted, or there are no rows
					// at all (0 equals size 0), the save is refused.
					for (NativePhoneNumber phoneNumber : contact.getPhones()) {
						if (phoneNumber.deleted) {
							counter++;
						}
					}
					if (counter == contact.getPhones().size()) {
						GUIUtils.createToast(
								AddContactActivity.this,
								getString(R.string.upc_fields_error));
						return;
					}
				}

				if (isAdd) { // check if user has contact with same name

					// Prompts when the contact's stored display name equals the entered first
					// name. Yes saves through editContact instead of the add path; No leaves the
					// form open.
					if (contact != null
							&& contact.getDisplayName() != null
							&& contact.getDisplayName().equals(name)) {
						GUIUtils.areYouSurePopup(
								AddContactActivity.this,
								getString(R.string.upc_contact_already_exist),
								getString(R.string.upc_add_contact_question),
								new GUIUtils.ExecuteAreYouSure() {

									@Override
									public void executeOnYes() {
										editContact(contact);
									}

									@Override
									public void executeOnNo() {
									}
								}, getString(R.string.upc_yes),
								getString(R.string.upc_no));
						return;
					}
				}

				if (isAdd) {// adding new contact

					// The insert runs off the UI thread and the activity finishes right away
					// without waiting, so rowId is used only inside this background code.
					new Thread(new Runnable() {

						@Override
						public void run() {
							long rowId = -1;
							String accountName = null;
							String accountType = null;

							// On older versions the account name and type stay null and are passed
							// to addContact as they are.
							if (isNewVersion) {
								accountName = accountPico.getName();
								accountType = accountPico.getType();
							}

							if (isSim) {
								final String phone = contact.getPhones()
										.get(0).getNumber();
							} else {
								contact.setNameGiven(name);
								contact.setNameFamily(lastName);
								contact.setCompany(company);
								contact.setCompanytitle(jobTitle);
								contact.setWeb(web);
								// The display name is the first name, a space and the last name;
								// for example "Ann" and "" give "Ann ".
								contact.setDisplayName(name + " " + lastName);

								rowId = NativeContactInsertEdit.addContact(
										contact, pictureBytes, accountName,
										accountType);
								Log.d("aaa", "adding contactId " + rowId);
								// The new row id is stored on the object before the object is
								// registered in SyncContactsTable.
								contact.setContactId(rowId);
								SyncContactsTable.getInstance().setNewContact(
										contact, rowId);
							}

						}
					}).start();

					

					GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
					finish();
				} else {// editing existing one
					// The fields are copied onto the shared object before editContact, which
					// writes it and closes the screen.
					contact.setNameGiven(name);
					contact.setNameFamily(lastName);
					contact.setDisplayName(name + " " + lastName);
					contact.setCompany(company);
					contact.setCompanytitle(jobTitle);
					contact.setWeb(web);

					editContact(contact);
				}
			}

		});

		// Tapping the photo opens the gallery or camera chooser.
		pictueIm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				galleryDialog();
			}
		});

		if (showPictue && !isSim) {
			pictureLayout.setVisibility(View.VISIBLE);
		} else {
			pictureLayout.setVisibility(View.GONE);
		}

		if (isSim) {
			lastNameEt.setVisibility(View.GONE);
		}

		if (contact != null) {
			nameEt.setText(contact.getNameGiven());
			lastNameEt.setText(contact.getNameFamily());
			companyEt.setText(contact.getCompany());
			jobTitleEt.setText(contact.getCompanytitle());
			webEt.setText(contact.getWeb());
		}

		// Makes sure the phones list is not null before the merge below and before fillInPhones.
		if (contact.getPhones() == null) {
			contact.setPhones(new ArrayList<NativePhoneNumber>());
		}

		// if user came from vcard
		final String s = getIntent().getStringExtra(VCARD);
		VCard vcard = null;
		if(s != null) {
			vcard = new VCard(s);
		}
		if (vcard != null && isAdd) {

			// The given name is preferred, and the family name is used only together with it.
			// Without a given name, the vCard display name fills the first-name field.
			if (vcard.getNameGiven() != null) {
				nameEt.setText(vcard.getNameGiven());

				if (vcard.getNameFamily() != null) {
					lastNameEt.setText(vcard.getNameFamily());
				}
			} else {
				nameEt.setText(vcard.getDisplayName());
			}
		}

		// Runs once, when there is an intent number, in add mode, or when a vCard came in.
		if (firstTimeFlag && (phoneNumberIntent != null && !phoneNumberIntent.equals("") || isAdd || vcard != null)) {
			Log.d(TAG, "Initgui adding new phone row");
			if (phoneNumberIntent != null && !phoneNumberIntent.equals("")) {
				contact.getPhones().add(0,
						new NativePhoneNumber(1, phoneNumberIntent));
				phoneNumberIntent = null;
			}

			if (vcard != null) {
				// Phones are merged by exact number string. A row with the same number takes the
				// vCard's type and label; otherwise a new row is added at the top. For example,
				// vCard 555 with type 2 against an existing 555 with type 1 leaves one row with
				// type 2.
				for (NativePhoneNumber phone : vcard.getPhones()) {
					NativePhoneNumber myPhone = null;
					for (NativePhoneNumber iphone : contact.getPhones()) {
						if (phone.getNumber().equals(iphone.getNumber())) {
							myPhone = iphone;
						}
					}
					if (myPhone == null) {
						NativePhoneNumber newNumber = new NativePhoneNumber(
								phone.getPhoneType(), phone.getNumber());
						newNumber.setTypeStr(phone.getTypeStr());
						contact.getPhones().add(0, newNumber);

					} else {
						myPhone.setPhoneType(phone.getPhoneType());
						myPhone.setTypeStr(phone.getTypeStr());
					}
				}

				// Emails are merged the same way, matched on the exact address string.
				for (NativeEmail email : vcard.getEmails()) {
					NativeEmail myMail = null;
					for (NativeEmail iEmail : contact.getEmails()) {
						if (email.getEmail().equals(iEmail.getEmail())) {
							myMail = iEmail;
						}
					}
					if (myMail == null) {
						NativeEmail newNumber = new NativeEmail(
								email.getEmailType(), email.getEmail());
						newNumber.setTypeStr(email.getTypeStr());
						contact.getEmails().add(0, newNumber);

					} else {
						myMail.setType(email.getEmailType());
						myMail.setTypeStr(email.getTypeStr());
					}
				}
			}
			firstTimeFlag = false;
		}

		// Snapshot of the numbers present when the form is built. editContact compares it with the
		// final rows to find the numbers that were removed.
		for (NativePhoneNumber phone : contact.getPhones()) {
			changedPhoneNumbers.add(phone.getNumber());
		}

		fillInPhones(contact.getPhones());
		fillInEmails(contact.getEmails());
		fillInAddresses(contact.getAddresses());

		if (contact != null) {
			// Preselects the contact's own account in AccountPico.
			if (isNewVersion) {
				accountPico.createAccount(contact.getAccountName(),
						contact.getAccountType());
			}

			// A photo longer than one byte counts as real and is resized to PICTURE_SIZE.
			// Otherwise the default image is rounded if round images are enabled.
			if (contact.getPhoto() != null && contact.getPhoto().length > 1) {
				BitmapDrawable d = GUIUtils.resizeBitmapFromByte(
						contact.getPhoto(), PICTURE_SIZE, PICTURE_SIZE);
				showContactImage(pictueIm, d);
			} else {
				if (PicoUtils
						.getStringBoolean(R.string.enable_round_contact_images)) {
					Bitmap resizedBitmap = GUIUtils
							.getCroppedDrawable(pictueIm.getDrawable());
					Drawable image = GUIUtils.convertBitmapToDrawable(this,
							resizedBitmap);
					pictueIm.setImageDrawable(image);
				}
			}
		}

		// Shows the stored account name, or the generic phone label when the contact has none.
		if (contact != null && contact.getAccountName() != null) {
			accountTv.setText(contact.getAccountName());
		} else {
			accountTv.setText(getString(R.string.upc_phone));
		}

	}

	/**
	 * Rebuilds the address list from scratch, with one upc_phone_row for each non-deleted address:
	 * a type button, a text field bound to the NativeAddress, a delete button and a map picker. It
	 * runs after every add or delete, so the views always match the list.
	 */
	private void fillInAddresses(final List<NativeAddress> addresses) {
		LinearLayout addressesLayout = (LinearLayout) findViewById(R.id.addresses_ll);
		addressesLayout.removeAllViews();

		for (int i = 0; i < addresses.size(); i++) {
			final NativeAddress address = addresses.get(i);
			if (!address.deleted) {

				LayoutInflater inflator = (LayoutInflater) AddContactActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View phoneView = inflator.inflate(
						BaseToolbarActivity.getCorrectLayout(R.layout.upc_phone_row), null);

				final Button typeTv = (Button) phoneView
						.findViewById(R.id.phone_type_tv);

				fixCostumeType(typeTv, address.getAddressTypeStr());

				typeTv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is looked up at click time, because rows may have been added
						// or removed since this view was built.
						showAddressesTypeDialog(typeTv, addresses.indexOf(address));
					}
				});

				final EditText numberTv = (EditText) phoneView
						.findViewById(R.id.phone_number_tv);
				numberTv.setText(address.getFullAddress());
				numberTv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				// Every keystroke writes the text back into the list entry and marks it edited.
				// The save handler reads these objects, not the views.
				numberTv.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						address.setFullAddress(s.toString());
						address.edited = true;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				if (i == addresses.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									numberTv.getWindowToken(), 0);
				}

				ImageButton minusBtn = (ImageButton) phoneView
						.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this,
								pictueIm);
						// Stored addresses (_id other than -1) are only marked deleted so the edit
						// can remove them. Unsaved ones are taken out of the list.
						address.deleted = true;
						if (address._id == -1) {
							addresses.remove(address);
						}
						fillInAddresses(contact.getAddresses());
					}

				});
				minusBtn.setVisibility(View.VISIBLE);

				ImageButton locationBtn = (ImageButton) phoneView
						.findViewById(R.id.location_picker);
				locationBtn.setVisibility(View.VISIBLE);
				locationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Remembers the target field before opening MapsActivity, so the location
						// receiver knows where to write.
						currentAddressForPicker = numberTv;
						Intent locationIntent = new Intent(
								AddContactActivity.this, MapsActivity.class);
						locationIntent.putExtra("addContact", true);

						startActivityForResult(locationIntent, LOCATION);
					}

				});

				addressesLayout.addView(phoneView);

			}
		}
	}

	/**
	 * Rebuilds the email rows in the same way as the address rows, but without the map button.
	 */
	private void fillInEmails(final List<NativeEmail> emails) {
		LinearLayout emailsLayout = (LinearLayout) findViewById(R.id.emails_ll);
		emailsLayout.removeAllViews();

		for (int i = 0; i < emails.size(); i++) {
			final NativeEmail email = emails.get(i);
			if (!email.deleted) {
				LayoutInflater inflator = (LayoutInflater) AddContactActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View phoneView = inflator.inflate(
						BaseToolbarActivity.getCorrectLayout(R.layout.upc_phone_row), null);

				final Button typeTv = (Button) phoneView
						.findViewById(R.id.phone_type_tv);

				fixCostumeType(typeTv, email.getEmailTypeStr());

				typeTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showEmailTypeDialog(typeTv, emails.indexOf(email));
					}
				});

				final EditText numberTv = (EditText) phoneView
						.findViewById(R.id.phone_number_tv);
				numberTv.setText(email.getEmail());
				numberTv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				numberTv.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Keeps the NativeEmail in step with the field and marks it edited for the
						// native write.
						email.setEmail(s.toString());
						email.edited = true;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				if (i == emails.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									numberTv.getWindowToken(), 0);
				}

				ImageButton minusBtn = (ImageButton) phoneView
						.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this,
								pictueIm);
						// A stored email is only marked deleted; one with _id -1 is removed from
						// the list.
						email.deleted = true;
						if (email._id == -1) {
							emails.remove(email);
						}
						fillInEmails(contact.getEmails());
					}
				});
				minusBtn.setVisibility(View.VISIBLE);
				emailsLayout.addView(phoneView);
			}
		}
	}

	/**
	 * Rebuilds the phone rows in the same way, with phone-number input.
	 */
	private void fillInPhones(final List<NativePhoneNumber> phones) {
		LinearLayout phonesLayout = (LinearLayout) findViewById(R.id.phones_ll);
		phonesLayout.removeAllViews();

		for (int i = 0; i < phones.size(); i++) {
			final NativePhoneNumber phone = phones.get(i);
			if (!phone.deleted) {
				LayoutInflater inflator = (LayoutInflater) AddContactActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View phoneView = inflator.inflate(
						BaseToolbarActivity.getCorrectLayout(R.layout.upc_phone_row), null);

				final Button typeTv = (Button) phoneView
						.findViewById(R.id.phone_type_tv);

				fixCostumeType(typeTv, phone.getPhoneTypeStr());

				typeTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhoneTypeDialog(
								typeTv, phones.indexOf(phone));
					}
				});

				final EditText numberTv = (EditText) phoneView
						.findViewById(R.id.phone_number_tv);
				numberTv.setText(phone.getNumber());
				numberTv.setInputType(InputType.TYPE_CLASS_PHONE);
				
				numberTv.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Keeps the NativePhoneNumber in step with the field; the save checks and
						// the editContact snapshot compare against this value.
						phone.setNumber(s.toString());
						phone.edited = true;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				if (i == phones.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									numberTv.getWindowToken(), 0);
				}

				ImageButton minusBtn = (ImageButton) phoneView
						.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this,
								pictueIm);
						phone.deleted = true;
						// Only unsaved phones (_id -1) are taken out of the list; stored ones
						// stay, marked deleted, so the edit can remove them.
						if (phone._id == -1) {
							phones.remove(phone);
						}
						fillInPhones(contact.getPhones());
					}
				});
				// Phone rows cannot be removed in SIM mode.
				if (isSim) {
					minusBtn.setVisibility(View.GONE);
				} else {
					minusBtn.setVisibility(View.VISIBLE);
				}

				phonesLayout.addView(phoneView);
			}
		}
	}

	/**
	 * Numbers captured in initGUI. editContact trims this list down to the numbers that are no
	 * longer on the contact.
	 */
	private List<String> changedPhoneNumbers = new ArrayList<String>();
	
	/**
	 * Runs the update on a background thread, sets ContactDetailsActivity.contactEdited and
	 * finishes at once. The thread clears the caller name in CallsTable for removed numbers,
	 * writes the native contact with pictureBytes, then reads it back. If the contact no longer
	 * resolves, its sync entry is marked deleted; otherwise the sync table and the CMMS records
	 * are updated.
	 */
	private void editContact(final NativeContactObject contact) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isSim) {

				} else {
					// numbers still on the contact are not treated as removed
					for(int i = changedPhoneNumbers.size()-1; i >= 0; i--) {
						String toeditphone = changedPhoneNumbers.get(i);
						for(NativePhoneNumber contactPhone : contact.getPhones()) {
							if(!contactPhone.deleted && contactPhone.getNumber().equals(toeditphone)) {
								changedPhoneNumbers.remove(i);
								break;
							}
						}	
					}
					Log.d("AddContactActivity", "changedPhoneNumbers: "+changedPhoneNumbers.size());
					for(String start : changedPhoneNumbers) {
						Log.d("AddContactActivity", "removed number: "+start);
						CallsTable.getInstance().editContactName("", start);
					}
					NativeContactInsertEdit.editContact(contact, pictureBytes);

					// Read back after the write; a missing or nameless result marks the old id as
					// deleted in SyncContactsTable.
					NativeContactObject nco = NativeContactUtils
							.getContactById(contact.getContactId());

					if (nco == null || nco.getDisplayName() == null) {
						Log.d(TAG, "creat new contact ID. old: "
								+ contact.getContactId());
						SyncContactsTable.getInstance().markAsDeleted(
								contact.getContactId());
					} else {
						Log.d("aaa", "editContact photo id "
								+ contact.getPhotoId());
						SyncContactsTable.getInstance().editContact(contact);
						CMMSAdderessBookRecords
								.getInstance()
								.editContact(
										SyncContactsTable
										.getInstance().getSyncByNative(contact));
					}

				}
			}

		}).start();

		GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
		ContactDetailsActivity.contactEdited = true;
		finish();
	}

	// show dialog to choose from phone or sim card
	private void showPhoneSimDialog() {
        // Without phone permission no chooser appears, and the form stays as built with the
        // default phone target.
        if (!PermissionManager.getInstance()
                .checkPermission(PermissionManagerType.PHONE))
        {
               return;
        }

		TelephonyManager tel = (TelephonyManager) AndroidAdapter.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tel.getSubscriberId() != null) {

		}
		// The entries are the phone label first, then one per AccountPico account, then cancel
		// last. With two accounts the length is 4: phone, account 0, account 1, cancel. On older
		// versions the length is fixed at 3.
		int accountlength;
		if (isNewVersion) {
			accountPico.setAccounts();
			accountlength = 2 + accountPico.getLength();
		} else {
			accountlength = 3;
		}

		final CharSequence[] items = new CharSequence[accountlength];
		final String selectPhone = getString(R.string.upc_phone);
		items[0] = selectPhone;

		if (isNewVersion) {
			for (int i = 0; i < accountPico.getLength(); i++) {
				int j = i + 1;
				items[j] = accountPico.getItem(i);
			}
		}
		final String upcCancel = getString(R.string.upc_cancel);
		items[items.length - 1] = upcCancel;
		AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
		builder.setTitle(getString(R.string.upc_save_contact_to));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				// An item maps back to an account as item minus 1, because slot 0 is the phone
				// entry. The cancel entry closes the activity.
				switch (item) {

				case 0:
					isSim = false;
					accountTv.setText(getString(R.string.upc_phone));
					break;

				case 1:
					if (false) {
						isSim = true;
						accountTv.setText(getString(R.string.upc_sim));

					} else if (items[item].equals(upcCancel)) {
						dialog.cancel();
						finish();
					} else {
						isSim = false;
						int accountNum = item - 1;
						if (isNewVersion) {
							accountPico.setAccount(accountNum);
							accountTv.setText(accountPico.getName());
						}

					}

					break;

				default:
					if (items[item].equals(upcCancel)) {
						dialog.cancel();
						finish();
					} else {
						isSim = false;
						int accountNum = item - 1;
						if (isNewVersion) {
							accountPico.setAccount(accountNum);
							accountTv.setText(accountPico.getName());
						}
					}
					break;
				}

				// Every choice in the list rebuilds the form through initGUI, so isSim and the
				// account label take effect.
				dialog.cancel();

				initGUI();
			}

		});

		AlertDialog alert = builder.create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes both the dialog and the screen, because no save target was picked.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					finish();
					return true;
				} else {

					return false; // pass on to be processed as normal
				}
			}
		});

		alert.show();
	}

	private void showPhoneTypeDialog(final Button phoneTypeBtn,
			final int indexOfPhone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
		builder.setTitle(getString(R.string.upc_phone));

		final String[] phoneTypeStrings = AndroidAdapter.getContext()
				.getResources().getStringArray(android.R.array.phoneTypes);

		builder.setItems(phoneTypeStrings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == phoneTypeStrings.length - 1) {// the last entry is the custom type
							showCustomDialog(phoneTypeBtn, indexOfPhone, 1);
						} else {
							contact.getPhones().get(indexOfPhone)
									.setPhoneType(which + 1);
							contact.getPhones().get(indexOfPhone).edited = true;
							contact.getPhones().get(indexOfPhone)
									.setTypeStr(null);
							phoneTypeBtn.setText(phoneTypeStrings[which]);
						}
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showEmailTypeDialog(final Button emailTypeBtn,
			final int indexOfEmail) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
		builder.setTitle(getString(R.string.upc_email));

		final String[] emailTypeStrings = AndroidAdapter.getContext()
				.getResources()
				.getStringArray(android.R.array.emailAddressTypes);

		builder.setItems(emailTypeStrings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == emailTypeStrings.length - 1) {// the last entry is the custom type
							showCustomDialog(emailTypeBtn, indexOfEmail, 2);
						} else {
							contact.getEmails().get(indexOfEmail)
									.setType(which + 1);
							contact.getEmails().get(indexOfEmail).edited = true;
							contact.getEmails().get(indexOfEmail)
									.setTypeStr(null);
							emailTypeBtn.setText(emailTypeStrings[which]);
						}
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Same mapping for postal address types, applied to the address at indexOfAddress.
	 */
	private void showAddressesTypeDialog(final Button addressTypeBtn, final int indexOfAddress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
		builder.setTitle(getString(R.string.upc_address));

		final String[] addressesTypeStrings = AndroidAdapter.getContext()
				.getResources()
				.getStringArray(android.R.array.postalAddressTypes);

		builder.setItems(addressesTypeStrings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == addressesTypeStrings.length - 1) {// the last entry is the custom type
							showCustomDialog(addressTypeBtn, indexOfAddress, 3);
						} else {
							contact.getAddresses().get(indexOfAddress)
									.setAddressType(which + 1);
							contact.getAddresses().get(indexOfAddress).edited = true;
							contact.getAddresses().get(indexOfAddress)
									.setTypeStr(null);
							addressTypeBtn.setText(addressesTypeStrings[which]);
						}
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	// rowType: 1 phone, 2 email, 3 address
	private void showCustomDialog(final Button typeButton, final int rowIndex,
			final int rowType) {

		// A custom label sets the row's numeric type to 0 and stores the text as typeStr. Empty
		// input just closes the dialog without changes.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_type_dialog);

		Button okButton = (Button) dialog.findViewById(R.id.ok_button);
		TextView title = (TextView) dialog.findViewById(R.id.type_tv);
		title.setText(getString(R.string.upc_custom_type));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText typeEt = (EditText) dialog
						.findViewById(R.id.type_et);
				final String type = typeEt.getText().toString();
				if (!type.isEmpty()) {
					// check limit amount of type size
					fixCostumeType(typeButton, type);

					if (rowType == 1) {
						contact.getPhones().get(rowIndex).edited = true;
						contact.getPhones().get(rowIndex).setTypeStr(type);
						contact.getPhones().get(rowIndex)
								.setPhoneType(0);
					}

					if (rowType == 2) {
						contact.getEmails().get(rowIndex).edited = true;
						contact.getEmails().get(rowIndex)
								.setType(0);
						contact.getEmails().get(rowIndex).setTypeStr(type);
					}

					if (rowType == 3) {
						contact.getAddresses().get(rowIndex).edited = true;
						contact.getAddresses().get(rowIndex).setTypeStr(type);
						contact.getAddresses().get(rowIndex)
								.setAddressType(0);
					}
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// check limit amount of type size
	private void fixCostumeType(final Button typeButton, final String type) {
		typeButton.setText(GUIUtils.fixStringFormat(type, maxLettersOnCustomType));
	}

	/**
	 * Opens the standalone native contact list and asks for a contact id back; request code 233 is
	 * handled in onActivityResult.
	 */
	private void getPhoneNumberFromNativeContacts() {
		Intent i = new Intent(this, ContactListStandAloneActivity.class);
		i.putExtra("contact_result_type", ContactListFragment.ResultType.CONTACT_ID);
		i.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString());
		startActivityForResult(i, 233);

	}

	/**
	 * Resized image URI set by ImageHandler; used when the crop returns no intent.
	 */
	Uri imageUri;

	/**
	 * Camera capture without an output URI. The PIC_RESULT branch accepts either a data URI or a
	 * bitmap in the "data" extra.
	 */
	private void takePicture() {
		Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePicture, PIC_RESULT);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		if (i != null) {
			if (requestCode == PHOTO_PICKED_WITH_DATA) {

				Bitmap photo = null;
				photo = (Bitmap) i.getParcelableExtra("data");
				if (photo != null) {
					showContactImage(pictueIm, new BitmapDrawable(
							AndroidAdapter.getContext().getResources(), photo));
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

					pictureBytes = stream.toByteArray();

				} else {
					if (croppedUri == null) {
						croppedUri = i.getData();
					}
					if(croppedUri!= null) {
						uriToImage(croppedUri);
					}
				}

			}

			if (requestCode == PIC_RESULT && i != null) {
				Bitmap photo = null;
				final Uri uri = i.getData();
				if (uri != null) {
					new ImageHandler(uri).execute();
				} else {
					photo = (Bitmap) i.getParcelableExtra("data");
					if (photo != null) {
						showContactImage(pictueIm, new BitmapDrawable(
								AndroidAdapter.getContext().getResources(),
								photo));
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

						pictureBytes = stream.toByteArray();

					}
				}

			}
			if (requestCode == 233) {

				// getLongExtra defaults to -1, which becomes "-1" and closes the screen.
				Long id2 = i.getLongExtra("contact_id", -1);
				contactId = String.valueOf(id2);

				if (contactId.equals("-1")) {
					finish();
				} else {
					initGUI();
				}

			}
		} else {
			if (requestCode == 233) {
				finish();
			} else if (requestCode == PHOTO_PICKED_WITH_DATA && imageUri != null) {
				uriToImage(imageUri);
			}

		}
	}

	private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
		String strAdd = "";
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(LATITUDE,
					LONGITUDE, 1);
			if (addresses != null) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");

				if (returnedAddress.getMaxAddressLineIndex() == 0) {
					strReturnedAddress.append(returnedAddress.getAddressLine(0));
				} else {
					for (int i = 0; i < returnedAddress
							.getMaxAddressLineIndex(); i++) {
						strReturnedAddress.append(
								returnedAddress.getAddressLine(i)).append(" ");
					}
				}
				strAdd = strReturnedAddress.toString();

			}
		} catch (Exception e) {
			strAdd = "";
		}
		return strAdd;

	}

	/**
	 * Reads the raw bytes, decodes them to show the photo, then replaces pictureBytes with a JPEG
	 * re-encoding of that bitmap. If the read returns null or no bytes, the image is left
	 * unchanged.
	 */
	private void uriToImage(final Uri uri) {
		pictureBytes = getBytes(uri);
		if (pictureBytes != null && pictureBytes.length > 0) {
			Bitmap photo = BitmapFactory.decodeByteArray(pictureBytes, 0,
					pictureBytes.length);
			showContactImage(pictueIm, new BitmapDrawable(AndroidAdapter
					.getContext().getResources(), photo));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			pictureBytes = stream.toByteArray();
		}
	}

	/**
	 * Failures while building or starting the crop are only logged, and the current photo is kept.
	 */
	protected void doCropPhoto(Uri uri) {
		try {
			
			Intent i = getCropImageIntent(uri);
			startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Log.e(TAG, "Cannot crop image", e);
		}
	}

	/**
	 * Deletes and recreates the empty crop target file, then builds a square crop request with a
	 * PICTURE_SIZE output. When PicoUtils.hasCropBug is false, the result is written to
	 * croppedUri; when it is true, the cropped bitmap comes back in the result's data extra.
	 * Returns null if the file cannot be created.
	 */
	public Intent getCropImageIntent(final Uri uri) {

		try {
			croppedFile = new File(CSUtils.getPathSent(this,
					ContentType.CROP2));
			if (croppedFile.exists()) {
				croppedFile.delete();
			}
			croppedFile.createNewFile();

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", PICTURE_SIZE);
			intent.putExtra("outputY", PICTURE_SIZE);
			PicoUtils.getLuncherType(this);

			if (!PicoUtils.hasCropBug(this)) {
				Log.d("aaa", "no crop bug");
				croppedUri = CSUtils.getUriByFile(this,
						croppedFile, ContentType.IMAGE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
			} else {
				Log.d("aaa", "with crop bug");
				intent.putExtra("return-data", true);
			}
			return intent;

		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Offers the gallery picker and the camera; both clear photoRemoved on the shared contact.
	 */
	private void galleryDialog() {

		final CharSequence[] items = { getString(R.string.contact_photo_image),
				getString(R.string.contact_photo_cam) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.contact_photo_title));
		builder.setIcon(getPopUpIcon());

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					getImage();
					contact.photoRemoved = false;
					break;
				case 1:
					takePicture();
					contact.photoRemoved = false;
					break;
				case 2:
					pictueIm.setBackground(null);
					contact.photoRemoved = true;
					pictureBytes = null;
					break;
				default:
					break;
				}
				dialog.cancel();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The gallery picker shares PIC_RESULT with the camera, so its content URI goes through
	 * ImageHandler and then the crop.
	 */
	private void getImage() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent,
				"Select Picture"), PIC_RESULT);
	}

	/**
	 * Copies the whole stream in 1 KB chunks; an IO failure returns null.
	 */
	public byte[] getBytes(Uri uri) {
		InputStream inputStream;
		try {
			inputStream = getContentResolver().openInputStream(uri);

			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			return byteBuffer.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Rounds the drawable when the enable_round_contact_images flag is set; otherwise shows it as
	 * it is.
	 */
	private void showContactImage(ImageView imageView, Drawable drawable) {
		Log.d(TAG, "showContactImage");
		if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
			imageView.setImageDrawable(GUIUtils.convertBitmapToDrawable(this,
					GUIUtils.getCroppedDrawable(drawable)));
		} else {
			imageView.setImageDrawable(drawable);
		}

	}

	@Override
	protected void onDestroy() {
		if (uri != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String AbsolutePath;
					AbsolutePath = CSUtils.getRealPathFromURI(
							AndroidAdapter.getContext(), uri, ContentType.IMAGE);
					if (AbsolutePath != null) {
						CSUtils.removePhotoFromGallery(AddContactActivity.this,
								AbsolutePath);
					}
				}
			}).start();
		}
		unregisterLocationBroadcastReceiver();
		System.gc();
		super.onDestroy();
	}

	Uri uri;

	BroadcastReceiver broadCastReceiver;

	/**
	 * Registers at most once per instance for the location action. Coordinates default to 0, and a
	 * 0,0 pair is ignored. Otherwise the address is geocoded on the receiver's thread and posted
	 * through handler to set the remembered field.
	 */
	public void registerLocationBroadcastReceiver() {
		if (broadCastReceiver == null) {
			broadCastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					Log.d("aaa", "onReceive");
					double lat = intent
							.getDoubleExtra("lat", 0);
					double lon = intent
							.getDoubleExtra("lon", 0);
					Log.d("aaa", "ll " + lat + " ," + lon);

					if (lat == 0 && lon == 0) {
						return;
					}
					final String address = getCompleteAddressString(lat, lon);

					if (currentAddressForPicker != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Log.d("aaa",
										"currentAddressForPicker.setText(address); "
												+ address);
								currentAddressForPicker.setText(address);
							}
						});
					}
				}
			};
			registerReceiver(broadCastReceiver, new IntentFilter("android.intent.action.mvlocation"));
		}
	}

	/**
	 * Unregisters only if a receiver was registered.
	 */
	public void unregisterLocationBroadcastReceiver() {
		if (broadCastReceiver != null) {
			unregisterReceiver(broadCastReceiver);
		}
	}

	/**
	 * Resizes the picked image in the background and stores the result in imageUri. Back on the UI
	 * thread, it starts the crop if the resize produced a URI.
	 */
	private class ImageHandler extends AsyncTask<Void, Void, Void> {
		public ImageHandler(final Uri uri) {
			this.uri = uri;
		}

		private Uri uri;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (uri != null) {
				doCropPhoto(uri);

			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			uri = CSUtils.resizeImageUriNoRotation(AddContactActivity.this,
					uri, true);
			
			imageUri = uri;
			return null;
		}
	}

}
