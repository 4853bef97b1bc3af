/*
 * Keeps one shared instance that links the app to a social network account through the CMMS API
 * and mirrors that network's contacts into local tables. Connecting saves the access token only
 * after the server accepts it, then starts a paged contact download; a failed connect or a
 * confirmed disconnect clears the social table and the token. Each downloaded contact becomes an
 * XMPP contact, named and pictured from a matching native phone contact when one exists, otherwise
 * from the social record. Background work runs in AsyncTasks whose onPostExecute reports to the
 * GUI listener or the change listeners.
 */
package com.oblezo.android.pico.social;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.SocialApplicationContact;
import com.ixlator.android.cmmsclient.data.SocialContactsResponse;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SocialManager {

	/**
	 * Passed as both width and height to the resize, before the image is stored as PNG bytes.
	 */
	private static final int PHOTO_SIZE = 50;
	private static final String TAG = "SocialManager";

	/**
	 * Marker values written into nativeEntryId for contacts made here: SOCIAL_XMPP when name and
	 * photo come from the social record, SOCIAL_NATIVE when they come from a matching native
	 * contact.
	 */
	private static final int SOCIAL_XMPP = -12345;
	private static final int SOCIAL_NATIVE = -54321;
	private static final int ERROR_RELOGIN = 21;

	private SocialGuiListener socialGuiListener;
	private String accessToken;
	/**
	 * Sent as the network name on every CmmsApi call; no code in this class changes it.
	 */
	private String socialType = "FACEBOOK";

	private static SocialManager instance;

	private final List<SocialChangedListener> socialChangedListeners = new ArrayList<SocialChangedListener>();

	public static interface SocialChangedListener {
		void socialChanged();
	}

	public void registerSocialChangedListener(SocialChangedListener l) {
		this.socialChangedListeners.add(l);
	}

	public void unregisterSocialChangedListener(SocialChangedListener l) {
		this.socialChangedListeners.remove(l);
	}

	/**
	 * Called after every contact download task finishes, whether the download succeeded or stopped
	 * early.
	 */
	private void socialChanged() {
		for(SocialChangedListener l : this.socialChangedListeners) l.socialChanged();
	}

	public String getSocialType() {
		return socialType;
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls get the same instance.
	 */
	public static synchronized SocialManager getInstance() {
		if(instance == null) {
			instance = new SocialManager();
		}
		return instance;
	}

	public void setLoginGuiListener(SocialGuiListener socialGuiListener) {
		this.socialGuiListener = socialGuiListener;
	}
	
	/**
	 * Reconnects with the token saved by an earlier successful connect; without a saved token
	 * nothing runs and no listener is told.
	 */
	public void runConnectSocialNetwork() {
		Log.d(TAG, "runSonnectSocialNetwork");
		accessToken = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
		if (accessToken != null)
			new ConnectSocialNetworkTask().execute();

	}

	/**
	 * The token is only held in the field here; ConnectSocialNetworkTask saves it to preferences
	 * only if the server accepts it.
	 */
	public void runConnectSocialNetwork(String accessToken) {
		Log.d(TAG, "runSonnectSocialNetwork");
		this.accessToken = accessToken;
		new ConnectSocialNetworkTask().execute();
	}

	public void runGetSocialContactsTask() {
		Log.d(TAG, "runGetSocialContactsTask");
		// The saved token only tells whether a connection exists; the task itself does not read
		// it.
		String accessToken = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
		if (accessToken != null){
			new GetSocialContactsTask().execute();
		}
	}

	public void runDisconnectSocialNetwork() {
		Log.d(TAG, "runDisconnectSocialNetwork");
		String accessToken = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
		if (accessToken != null){
			new DisconnectSocialNetwork().execute();
		}
		else
		{
			// With no saved token there is nothing to disconnect, so the GUI is told of success
			// with error code 0 at once.
			if (socialGuiListener != null){
				socialGuiListener.onDisconnectToSocial(true, 0);
			}
		}

	}

	private class ConnectSocialNetworkTask extends AsyncTask<Void, Void, Void> {

		private boolean res;
		/**
		 * Stays -1 unless the API throws a JsonManagerException, which supplies its own code; res
		 * stays false in that case.
		 */
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CmmsApi.connectSocialNetwork(socialType, accessToken);
				res = true;
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "ConnectSocialNetworkTask error code: " + errorCode, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "ConnectSocialNetworkTask: " + res);
			// On failure the stored social contacts and token are wiped, so a rejected token also
			// drops the account that was connected before.
			if(res) {
				Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, accessToken);
				runGetSocialContactsTask();
			} else {
				SocialContactsTable.getInstance().clear();
				Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
			}
			if (socialGuiListener != null)
				socialGuiListener.onConnectToSocial(res, errorCode);
		}
	}

	private class DisconnectSocialNetwork extends AsyncTask<Void, Void, Void> {

		private boolean res;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CmmsApi.disconnectSocialNetwork(socialType);
				res = true;
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "DisconnectSocialNetwork errorCode: " + errorCode, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "DisconnectSocialNetwork: " + res);
			// Local data are cleared only when the server confirms, so a failed disconnect keeps
			// the token and contacts.
			if(res) {
				SocialContactsTable.getInstance().clear();
				Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
			}
			if (socialGuiListener != null)
				socialGuiListener.onDisconnectToSocial(res, errorCode);
		}
	}

	/**
	 * Copies the server record into a local row field by field; the argument order must match the
	 * SocialContactDB constructor.
	 */
	private SocialContactDB getContactDB(SocialApplicationContact social) {
		return new SocialContactDB(
				social.getSocialContact().getSocialId(),
				social.getSocialContact().getSocialType(),
				social.getSocialContact().getFirstName(),
				social.getSocialContact().getLastName(),
				social.getSocialContact().getMiddleName(),
				social.getSocialContact().getEmailAddress(),
				social.getSocialContact().getImageUrl(),
				social.getUserId(),
				social.getPrimaryPhoneNumber(),
				social.isBlockCall(),
				social.isBlockChat(),
				social.getVisibilityStatus(),
				social.getUsername(),
				social.getUserGraphNodeId(),
				social.getSipUsername(),
				social.getXmppUsername());
	}

	/**
	 * Returns null for a null URL or a failed download, so setPhoto then receives null.
	 */
	private byte[] getPhoto(String url) {
		if(url != null) {
			byte[] thumbnail = PicoUtils.byteArrayFromURL(url);
			if (thumbnail == null)
				return null;
			Bitmap imageBitmap = GUIUtils.resizeBitmapFromByte(thumbnail, PHOTO_SIZE, PHOTO_SIZE).getBitmap();
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
			return blob.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Syncs by mark and sweep: all stored rows are marked old, fetched contacts are written back,
	 * and rows still reported old after the last page are unlinked and deleted. An exception or a
	 * null page returns early, skipping the sweep.
	 */
	private class GetSocialContactsTask extends AsyncTask<Void, Void, Void> {

		private SocialContactsResponse res;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				SocialContactsTable.getInstance().markAllAsOld();
				boolean done = false;
				int i = 0;
				while (!done) {
					// Pages of 100 are fetched by index starting at 0. A null response is a failed
					// page: the task ends as on an error, keeping the stored contacts.
					res = CmmsApi.getSocialContactsPaging(socialType, "APPLICATION", i, 100);
					if (res != null) {
						List<SocialApplicationContact> users = res.getApplicationUsers();
						for (SocialApplicationContact socialContact : users) {
							String socialId = socialContact.getSocialContact().getSocialId();
							String newImageUrl = socialContact.getSocialContact().getImageUrl();
							String oldImageUrl = SocialContactsTable.getInstance().getPhotoUrl(socialId);

							SocialContactDB socialContactDB = getContactDB(socialContact);
							long socialRecordId = SocialContactsTable.getInstance().setContact(socialContactDB);
							// The photo is downloaded only when none was stored or the URL
							// changed; stored and fetched "a.png" skips the download.
							if(oldImageUrl == null || !oldImageUrl.equals(newImageUrl)) {
								byte[] photo = getPhoto(newImageUrl);
								SocialContactsTable.getInstance().setPhoto(socialId, photo);
							}

							XMPPContact c;

							// check if there is NATIVE contact for this number
							SyncContact syncContact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDB.sipUsername);
							// The matching native contact gets this JID stored on it, linking the
							// two.
							if(syncContact != null) {
								c = new XMPPContact(socialContactDB.xmppUsername, syncContact.getDisplayName());
								c.cmmsData.nativeEntryId = SOCIAL_NATIVE;
								c.cmmsData.nativePhotoId = syncContact.photoId;
								SyncContactsTable.getInstance().setJid(syncContact.id, socialContactDB.xmppUsername);
							} else { // no native contact: use the social record and its photo
								c = new XMPPContact(socialContactDB.xmppUsername, socialContactDB.getName());
								c.cmmsData.nativeEntryId = SOCIAL_XMPP;
								long id = socialRecordId;
								
								// When setContact returns -1 the row id is read back by social id,
								// so the photo id still points at the social row.
								if(id == -1) {
									SocialContactDB sccTmp = SocialContactsTable.getInstance().getContactBysocialId(socialId);
									id = sccTmp.recordId;
								}
								c.cmmsData.nativePhotoId = id;
							}
							// Set in both branches, so every contact made here is flagged this
							// way.
							c.unknownContact = true;
							XMPPContactsTable.getInstance().setContact(c);
						}

						i++;
						// A short page ends the loop: 250 contacts load as pages 0, 1, 2 of 100,
						// 100 and 50; a full last page costs one more request, whose empty list
						// also ends it.
						if(users.size() < 100) {
							done = true;
						}
					} else {
						return null;
					}
				}
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetSocialContactsTask", e);
				return null;
			}

			for(SocialContactDB s : SocialContactsTable.getInstance().getOldContacts())
				removeContact(s);

			SocialContactsTable.getInstance().removeAllOld();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "getSocialContactsTask: " + res);
			socialChanged();
		}
	}

	public boolean isSocialXmppContact(XMPPContact contact) {
		return contact.cmmsData.nativeEntryId == SOCIAL_XMPP || contact.cmmsData.nativeEntryId == SOCIAL_NATIVE;
	}

	/**
	 * Only SOCIAL_XMPP contacts load photos from the social table; all others, SOCIAL_NATIVE
	 * included, use the native photo id.
	 */
	public String getPhotoIdType(XMPPContact contact) {
		if(contact.cmmsData.nativeEntryId == SOCIAL_XMPP) {
			return SocialPhotoLoader.TYPE;
		} else {
			return "NATIVE";
		}

	}

	/**
	 * A JID with no social row yields null, which the overload ignores.
	 */
	public void setContactInXMPP(String xmppUsername) {
		SocialContactDB socialContactDB = SocialContactsTable.getInstance().getContactByJid(xmppUsername);
		setContactInXMPP(socialContactDB);
	}

	/**
	 * Same linking as in the download task, but the photo id is the row's recordId; returns what
	 * XMPPContactsTable.setContact reports, or false for null.
	 */
	public boolean setContactInXMPP(SocialContactDB socialContactDB) {
		if(socialContactDB != null) {
			XMPPContact c;
			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDB.sipUsername);
			if(contact != null) {
				c = new XMPPContact(socialContactDB.xmppUsername, contact.getDisplayName());
				c.cmmsData.nativeEntryId = SOCIAL_NATIVE;
				c.cmmsData.nativePhotoId = contact.photoId;
				SyncContactsTable.getInstance().setJid(contact.id, socialContactDB.xmppUsername);
			} else {
				c = new XMPPContact(socialContactDB.xmppUsername, socialContactDB.getName());
				c.cmmsData.nativeEntryId = SOCIAL_XMPP;
				c.cmmsData.nativePhotoId = socialContactDB.recordId;
			}
			c.unknownContact = true;
			return XMPPContactsTable.getInstance().setContact(c);
		}
		return false;
	}

	/**
	 * Each number of the native contact that matches a social contact relinks that contact, so it
	 * takes the native name and photo.
	 */
	public void updateAddNativeContact(SyncContact contact) {
		for(SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
			SocialContactDB socialContact = SocialContactsTable.getInstance().getContactByPhoneNumber(phone.getNumber());
			setContactInXMPP(socialContact);
		}
	}

	public void updateRemoveNativeContact(long id) {
		for(NativePhoneNumber number : SyncPhonesTable.getInstance().getPhonesList(id)) {
			SocialContactDB socialContactDB = SocialContactsTable.getInstance().getContactByPhoneNumber(number.getNumber());
			// Only when the XMPP write succeeds are call log entries for that SIP username renamed
			// to the social name.
			if(setContactInXMPP(socialContactDB)) {
				CallsTable.getInstance().editContactName(socialContactDB.getName(), socialContactDB.sipUsername);		// Update call log table
			}
		}
	}

	public void refreshNativeContacts() {
		for(SocialContactDB socialContactDB : SocialContactsTable.getInstance().getContacts()) {
			setContactInXMPP(socialContactDB);
		}
	}

	/**
	 * The native contact's JID is cleared to an empty string only when an XMPP entry was actually
	 * removed.
	 */
	private void removeContact(SocialContactDB socialContactDB) {
		if(XMPPContactsTable.getInstance().removeSocialContact(socialContactDB.xmppUsername)) {
			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDB.sipUsername);
			if(contact != null) {
				SyncContactsTable.getInstance().setJid(contact.id, "");
			}
		}
	}

	/**
	 * Recomputes each stored row's E.164 number from its SIP username, keyed by social id.
	 */
	public void fixNumbersE164() {
		for(SocialContactDB socialContactDB : SocialContactsTable.getInstance().getContacts()) {
			SocialContactsTable.getInstance().setPhoneNumberE164(socialContactDB.socialId, socialContactDB.sipUsername);
		}
	}
}
