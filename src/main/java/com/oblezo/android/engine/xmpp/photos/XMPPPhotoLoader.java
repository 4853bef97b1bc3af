/*
 * Answers the contact photo loader's XMPP requests by asking the contacts table for pictures of
 * the given ids, scoped to the local JID. The context, query and params are not used.
 */
package com.oblezo.android.engine.xmpp.photos;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMPPPhotoLoader implements ContactPhotoLoader.PhotoLoader {
	
	public static final String TYPE = "XMPP";
	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> xmppIds, String query,
			HashMap<String, List<String>> params) {
		return XMPPContactsTable.getInstance().getPictures(xmppIds, XMPPAdapter.getInstance().getLocalJid());
	}

}
