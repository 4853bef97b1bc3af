/*
 * Binds rows of a contact list in which each entry is either a contact or a null placeholder that
 * becomes a letter header. getView reuses or inflates a row through getHolder, then switches
 * between the contact layout and the header layout on the same view and rebinds its handlers.
 * Contact rows forward taps, long presses, context-menu requests and call-button taps to inherited
 * listeners with the row position. Header rows clear their tap and context-menu handlers and take
 * their letter from the contact in the next position.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.List;

public class ContactListAdapter extends BaseContactListAdapter {
	private final static String TAG = "ContactListAdapter";

	/**
	 * When true, getView attaches a tap handler to the row's call button; the button's visibility
	 * is not changed here.
	 */
	private boolean enableCallButton = false;

	/**
	 * A new PhotoLoderNative is created for each adapter and passed to the base class together
	 * with the ListView.
	 */
	public ContactListAdapter(Context context, List<SyncContact> list, int photoSize, boolean enableCallButton,ListView contactList) {
		super(context, list, photoSize,new PhotoLoderNative(),contactList);
		this.enableCallButton = enableCallButton;
	}
 
	/**
	 * Caches the row's child views on the row's tag, so a reused row skips findViewById; getHolder
	 * fills it once per inflated row.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView text;
		TextView textHeader;
		Button callButton;
		ImageView xmppIv;
		LinearLayout contactLayout;
		LinearLayout headerLayout;
		LinearLayout detailsLL;
		LinearLayout textHeaderLayout;
		LinearLayout contactDivider;
		ImageView lineIv;
	}

 
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{
		// Only the side effects of the base call are used here, because its returned view is
		// discarded.
		super.getView(position, convertView, viewGroup);
		View holder = getHolder(convertView,position);
		final ViewHolder cache = (ViewHolder) holder.getTag();
		// a null entry marks a letter header row
		boolean isHeader = currentContectList.get(position) == null;
		// A reused view may have held either kind of row, so its enabled state is set on every
		// bind: disabled for headers, enabled for contacts.
		holder.setEnabled(!isHeader);
		if (!isHeader){
			// Every visibility is set in both branches, because a recycled row may have shown the
			// other kind before and would otherwise keep that layout.
			cache.contactLayout.setVisibility(View.VISIBLE);
			cache.headerLayout.setVisibility(View.GONE);
			cache.contactDivider.setVisibility(View.VISIBLE);
			highLlightText(((SyncContact) currentContectList.get(position)).displayName, cache.text);
			mPhotoLoader.loadPhoto(cache.icon, Long.valueOf(((SyncContact) currentContectList.get(position)).photoId));
			// Handlers are installed again on each bind, so the captured position matches the
			// row's current position and not the one it had before it was recycled.
			holder.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					if (onCreateContextMenuListener != null) {
						onCreateContextMenuListener.onCreateContextMenu(menu, v, position);
					}
				}
			});
			if (enableCallButton) {
				cache.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callButtonClickListener != null) {
							// The call-button tap reuses the item-click callback with a null
							// AdapterView and id 0, so receivers can rely only on the view and the
							// position.
							callButtonClickListener.onItemClick(null, v, position, 0);
						}
					}
				});
			}
			String xmppJid = ((SyncContact) currentContectList.get(position)).xmppJid;
			// The XMPP marker uses INVISIBLE rather than GONE, so the row keeps the same spacing
			// whether or not a jid is set.
			if (xmppJid != null && !xmppJid.equals("")){
				cache.xmppIv.setVisibility(View.VISIBLE);
			}
			else{
				cache.xmppIv.setVisibility(View.INVISIBLE);
			}
			holder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap reaches the item listener only while contact permission is granted and
					// a listener is set; otherwise it is logged and dropped.
					if (PermissionManager.getInstance().checkPermission(
							PermissionManagerType.CONTACTS)
							&& onCreateItemClickListener != null) {
						onCreateItemClickListener.onItemClick(null, v,
								position, 0);
					} else {
						Log.e(TAG, "Contact permission disabled or null");
					}
				}
			});
			holder.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					showPopup((SyncContact) currentContectList.get(position));
					// Returning false leaves the long press unconsumed, so Android goes on to
					// build the context menu after the popup is shown.
					return false;
				}
			});
		}
		else{
			cache.contactLayout.setVisibility(View.GONE);
			cache.headerLayout.setVisibility(View.VISIBLE);
			cache.contactDivider.setVisibility(View.GONE);
			// Clearing these handlers keeps a recycled contact row from firing its old callbacks
			// once it shows a header.
			holder.setOnCreateContextMenuListener(null);
			holder.setOnClickListener(null);
			// The letter is the upper-cased first character of the next entry's name; for example,
			// a header before "maria" shows "M". The next entry must be a non-null contact with a
			// non-empty name.
			String letter = ((SyncContact) currentContectList.get(position+1)).displayName.substring(0,1).toUpperCase();
			cache.textHeader.setText(letter);
			// The string resource flag selects a drawable background with a visible line;
			// otherwise the header color resource is read as text.
			if (PicoUtils.getStringBoolean(R.string.show_contact_list_index_background)){
				cache.textHeaderLayout.setBackgroundResource(R.drawable.contact_list_index_background);
				cache.lineIv.setVisibility(View.VISIBLE);
			}
			else{
				String color = context.getString(R.color.contact_list_header);
				// "#0" selects a transparent background. Any other value must be a format
				// Color.parseColor accepts, or it throws IllegalArgumentException.
				if (!color.equals("#0")){
					cache.textHeaderLayout.setBackgroundColor(Color.parseColor(color));
				}
				else{
					cache.textHeaderLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				cache.lineIv.setVisibility(View.GONE);
			}
		}
	
		 
		return holder;
	}

	/**
	 * Returns convertView when one is given and relies on its tag to hold a ViewHolder. Otherwise
	 * it inflates the layout chosen by BaseToolbarActivity.getCorrectLayout and caches that
	 * layout's children on the new view.
	 */
	private View getHolder(View convertView,int pos){
		 View holder;
		 if (convertView == null) {
			 convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.contact_list_item), null);
			 final ViewHolder viewHolder = new ViewHolder();
			 viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			 viewHolder.callButton = (Button) convertView.findViewById(R.id.contact_list_row_call_btn);
			 viewHolder.xmppIv = (ImageView) convertView.findViewById(R.id.xmpp_contact_iv);
			 viewHolder.detailsLL = (LinearLayout) convertView.findViewById(R.id.contact_list_row_details_ll);
			 viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			 viewHolder.textHeader = (TextView) convertView.findViewById(R.id.text_header);
			 viewHolder.textHeaderLayout = (LinearLayout) convertView.findViewById(R.id.text_header_layout);
			 viewHolder.contactLayout = (LinearLayout) convertView.findViewById(R.id.contact_layout);
			 viewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header_layout);
			 viewHolder.lineIv = (ImageView) convertView.findViewById(R.id.line_header_layout);
			 viewHolder.contactDivider = (LinearLayout)convertView.findViewById(R.id.contact_list_divider);
			 convertView.setTag(viewHolder);
		 }
		 holder= convertView;
		return holder;
		
	}

	@Override
	public String getName(Object contact) {
		return ((SyncContact)contact).displayName;
	}

	/**
	 * These contacts offer no phone list: getPhones returns null and getSinglePhones returns an
	 * empty string.
	 */
	@Override
	public List<String> getPhones(Object contact) {
		return null;
	}

	@Override
	public String getSinglePhones(Object contact) {
		return "";
	}

}
