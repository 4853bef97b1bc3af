/*
 * Fetches contacts' vCards on a background thread and saves the image hash, avatar and vCard flag.
 * It then refreshes the contact's cached picture and notifies the roster. Pending contacts wait in
 * downloadStack. The worker keeps draining it while downloadImagesthread still refers to the
 * worker itself, retrying failures until each contact's downloadPictureCounter runs out.
 */
package com.oblezo.android.engine.xmpp.photos;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.mvutil.Log;

import java.util.Stack;

public class XMPPPictureManager {

	private final static String TAG = "MVPicMan";
	/**
	 * Volatile so that the worker, which compares itself to this field on each outer pass, sees a
	 * value written by another thread.
	 */
	private volatile Thread downloadImagesthread;
	private XMPPAdapter xmppAdapter;

	public XMPPPictureManager(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	/**
	 * Used as a queue: the worker takes from index 0 and appends retries at the end.
	 */
	private Stack<XMPPContact> downloadStack = new Stack<XMPPContact>();

	public synchronized void startDownloadingImage(final XMPPContact userDetails) {
	}

	private void check(String jid) {
		for (int i = 0; i < downloadStack.size(); i++) {
			if (jid.equals(downloadStack.get(i).getJID())) {
				downloadStack.remove(i);
				Log.d(TAG, "switch picture: " + jid);
				return;
			}
		}
		Log.d(TAG, "push userdetails " + jid);
	}

	public void closePictureManagerThread() {
		
	}

	private void startDownloadingImagesThread() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread taskThread = Thread.currentThread();

				while (downloadImagesthread == taskThread) {
					// stack has item == redownload item from buffer
					while (downloadStack.size() > 0) {

						XMPPContact userDetails = downloadStack.get(0);
						downloadStack.remove(0);

						if (!downloadAndSaveImage(userDetails)) {
							Log.d(TAG,
									"vcard problem - push again userdetails "
											+ userDetails.getJID());

							// The counter drops before each attempt. A contact starting at 2
							// fails, falls to 1 and is re-queued; a second failure leaves 0 and it
							// is dropped.
							if (userDetails.downloadPictureCounter > 0)
								downloadStack.add(userDetails);
							
							else
								Log.d(TAG, "vcard problem - stop downloading - too much tries "
										+ userDetails.getJID());

						} else
							Log.d(
									TAG,
									"Download image finished for contact: "
											+ userDetails.getJID());
					}
					closePictureManagerThread();
				}
				Log.d(TAG, "Download images task finished");
			}
		};
		downloadImagesthread = new Thread(r);
		downloadImagesthread.start();
	}

	/**
	 * Returns false when downloadVcard fails or anything throws, including the roster lookup. It
	 * returns true only after the stores and the refresh calls have run.
	 */
	private boolean downloadAndSaveImage(XMPPContact userDetails) {
		try {
			userDetails.downloadPictureCounter--;
			if (userDetails.downloadVcard()) {
				String jid = userDetails.getJID();

				XMPPPresencesTable.getInstance().setImageHash(jid,
						userDetails.getImageHash());
				XMPPContactsTable.getInstance().setVcardTrue(jid);
				XMPPContactsTable.getInstance().setAvatar(jid,
						userDetails.avatar);
				// The picture cache is refreshed by the contact's roster record id parsed as a
				// long, and then the roster is told the contact changed.
				ContactPhotoLoader
						.updateContactPicture(Long.valueOf(xmppAdapter.getContactRoster()
								.getContact(userDetails.getJID()).recordId));
				xmppAdapter.getContactRoster().contactsChanged(jid);
			} else // vcard problem
				return false;

		} catch (Exception e) {
			Log.e(TAG, "Download image Error: ", e);
			return false;
		}

		return true;
	}
}
