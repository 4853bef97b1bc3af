/*
 * Backs a ListView of conversation rows. Each XMPPContact in the list becomes a row showing its
 * name with search highlighting, the last message text, a date or time, an unread counter, a
 * delivery status icon and a photo. The list is held by reference and can be swapped through
 * setListItems, which also stores the filter used for highlighting. getView reuses recycled rows
 * and may fill an empty last-message text from the database. A tap on a row opens the
 * conversation, and a long press opens a dialog that deletes the conversation or leaves the group.
 */
package com.oblezo.android.pico.xmpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XMPPGeneralMessageListAdapter extends BaseAdapter
{
	private final Context context;
	/**
	 * Held by reference: the constructor and setListItems store the caller's list, so changes made
	 * through that list or through addItem, removeItem and clearList all show up here.
	 */
	private List<XMPPContact> messageList = new ArrayList<XMPPContact>();
	/**
	 * Search text set by setListItems; it is passed to fitTextView for name highlighting, and
	 * highLlightText treats null or empty as no highlighting.
	 */
	private String filter;
	private boolean highlightTextEnable;
	private final String typing;
	/**
	 * Static, so every instance shares it; each getView call overwrites it with the list's first
	 * visible position, and resetListPosition sets it to -1.
	 */
	public static int listPosition;
	private String dateStr;

	/**
	 * Today's date formatted with dateStr, computed once at construction; getView compares each
	 * message's formatted date against it.
	 */
	private String currentDate;

	private ListView listView;

	/**
	 * Read once from a string resource; it selects both the photo loader source and how getView
	 * picks each row's photo id and type.
	 */
	private boolean nativeContacts;

	private ContactPhotoLoader mPhotoLoader;

	/**
	 * Reads the feature flags and the date format once, and builds a photo loader whose source
	 * matches nativeContacts; the given context is used later to inflate rows, start activities
	 * and show dialogs.
	 */
	public XMPPGeneralMessageListAdapter(Context context, List<XMPPContact> messageList, ListView listView)
	{
		this.listView = listView;
		this.typing = context.getString(R.string.typing);
		highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		this.context = context;
		this.messageList = messageList;
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				R.drawable.default_contact_list_picture,
				nativeContacts ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader());
		dateStr = context.getString(R.string.date_format);
		currentDate = GeneralUtils.getCurrentDate(context, new Date(System.currentTimeMillis()), dateStr).toString();
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	/**
	 * Changes the list without calling notifyDataSetChanged, so the caller must notify the list
	 * view afterwards; removeItem and clearList behave the same way.
	 */
	public void addItem(XMPPContact contact)
	{
		messageList.add(contact);
	}

	public void removeItem(int position)
	{
		messageList.remove(position);
	}

	public void clearList()
	{
		this.messageList.clear();
	}

	/**
	 * A null list is ignored completely, so the old list and filter stay in place; otherwise both
	 * are replaced and the view refreshes.
	 */
	public void setListItems(List<XMPPContact> g, String filterList)
	{
		if (g != null)
		{
			this.filter = filterList;
			this.messageList = g;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return this.messageList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.messageList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is just the position, so ids shift when an item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Records the scroll position into the shared static every time a row is drawn.
		if (listView != null)
			listPosition = listView.getFirstVisiblePosition();
		final XMPPContact contact = this.messageList.get(position);
		View v = null;
		// Inflates a new row only when there is no recycled view; every field below is set on each
		// call because a recycled row still shows the previous contact's data.
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int corectLayout = BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_message_row);
			v = vi.inflate(corectLayout, null);
		}
		else
		{
			v = convertView;
		}

		TextView name = (TextView) v.findViewById(R.id.message_name_tv);
		TextView lastMessage = (TextView) v.findViewById(R.id.message_msg_tv);
		TextView time = (TextView) v.findViewById(R.id.message_date_tv);
		TextView unreadMessages = (TextView) v.findViewById(R.id.message_unread_tv);
		ImageView msgStatus = (ImageView) v.findViewById(R.id.recived_icon);

		PicoUtils.fitTextView(name, contact.getName(), 16, context, this.filter, highlightTextEnable,
				R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color, false);
		// An empty but non-null last text is filled from the database. The contact's last message
		// id leads to an attached item, and that item's type body string is stored back on the
		// contact, so later draws take the non-empty branch. A null text hides the message
		// details.
		if (contact.lastMsgText != null && contact.lastMsgText.equals(""))
		{
			int lastMessageId = XMPPMessagesTable.getInstance().getLastMessageId(contact.getJID());
			CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(lastMessageId);

			if (csObject != null && csObject.type != null)
			{
				contact.lastMsgText = csObject.type.getBodyStr();
				lastMessage.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				unreadMessages.setVisibility(View.VISIBLE);
				msgStatus.setVisibility(View.VISIBLE);
			}
			else
			{
				lastMessage.setVisibility(View.INVISIBLE);
				time.setVisibility(View.INVISIBLE);
				unreadMessages.setVisibility(View.INVISIBLE);
				msgStatus.setVisibility(View.INVISIBLE);
			}
		}
		else if (contact.lastMsgText != null && !contact.lastMsgText.equals(""))
		{
			lastMessage.setVisibility(View.VISIBLE);
			time.setVisibility(View.VISIBLE);
			unreadMessages.setVisibility(View.VISIBLE);
			msgStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			lastMessage.setVisibility(View.INVISIBLE);
			time.setVisibility(View.INVISIBLE);
			unreadMessages.setVisibility(View.INVISIBLE);
			msgStatus.setVisibility(View.INVISIBLE);

		}
		PicoUtils.fitTextView(lastMessage, contact.lastMsgText, 12);
		Date date = new Date(contact.lastMsgDate);
		String checkDate = GeneralUtils.getCurrentDate(context, date, dateStr).toString();
		// Example: a message from an earlier day formats to a string that differs from
		// currentDate, so the date is shown; a message from today matches, so only the time is
		// shown.
		if (!currentDate.equals(checkDate))
		{
			time.setText(checkDate);
		}
		else
		{
			time.setText(GeneralUtils.getFormatedTime(context, date));
		}
		// Runs after the branches above, so it decides the counter's final visibility: GONE at
		// zero, otherwise VISIBLE with text such as (3).
		if (contact.unreadMessages > 0)
		{
			unreadMessages.setText("(" + contact.unreadMessages + ")");
			unreadMessages.setVisibility(View.VISIBLE);
		}
		else
		{
			unreadMessages.setVisibility(View.GONE);
		}

		// Maps the status code to an icon; any other value leaves whatever image the recycled row
		// already had.
		switch (contact.lastMsgStatus)
		{
		case 0:
			msgStatus.setImageResource(R.drawable.ic_sending_failed);
			break;
		case 1:
			msgStatus.setImageResource(R.drawable.ic_sent_message);
			break;
		case 2:
			msgStatus.setImageResource(R.drawable.ic_sent_seen_message);
			break;
		case 3:
			msgStatus.setImageResource(R.drawable.ic_received_message);
			break;
		default:
			break;
		}

		ImageView mMPhotoView = (ImageView) v.findViewById(R.id.contact_image);
		long photoId;
		String type;
		// The photo id and type must match the loader chosen in the constructor: the cmms id with
		// a social or NATIVE type, or the record id with XMPP.
		if (nativeContacts)
		{
			photoId = contact.getCmmsPhotoId();
			type = SocialManager.getInstance().isSocialXmppContact(contact) ? SocialManager.getInstance().getPhotoIdType(
					contact) : "NATIVE";
		}
		else
		{
			photoId = contact.recordId;
			type = "XMPP";
		}

		// Groups get the group picture as the default resource; every other row passes -1.
		int defaultResource = -1;
		if (contact.isGroup)
		{
			defaultResource = R.drawable.img_group_picture;
		}

		mPhotoLoader.loadPhoto(mMPhotoView, photoId, type, defaultResource);

		// Listeners are set on every call, which replaces those of a recycled row; each handler
		// captures this row's final contact.
		v.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				context.startActivity(new Intent(context, XMPPConversationActivity.class).putExtra(
						"JID", contact.getJID()));
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				setDialog(contact);
				return true;
			}
		});

		return v;
	}

	private void setDialog(final XMPPContact contact)
	{
		// There is always exactly one option, labelled by whether the row is a group, so index 0
		// is the only case that acts.
		String options[] = null;
		if (contact.isGroup)
			options = new String[] { context.getString(R.string.leave_and_delete) };
		else
			options = new String[] { context.getString(R.string.delete) };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(options, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int which)
			{
				switch (which)
				{

				case 0:
					// Clears the unread count and refreshes the app badge with the total unread
					// count from the contacts table before anything is removed.
					XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(contact.jid);
					BadgeManager.setPackageBadge("ChatIntentActivity",
							XMPPContactsTable.getInstance().getUnreadMessagesCount());

					// Outside phone style, a group is left on the server first. The local muc row
					// and roster entry are removed only if leaving succeeds; otherwise a
					// connection error toast is shown and nothing is removed.
					if (contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
					{
						if (XMPPAdapter.getInstance().mvMucleaveRoom(contact.jid))
						{
							XMPPMucsTable.getInstance().removeMuc(contact.jid);
							XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
						}
						else
						{
							GUIUtils.createToast(context,
									context.getString(R.string.connection_error_title));
						}

					}
					else
					{
						// Non-groups, and groups in phone style, have their conversation deleted;
						// in phone style a group's contact and muc rows are removed as well.
						XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, true);
						if (contact.isGroup && PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
						{
							XMPPContactsTable.getInstance().removeContact(contact.jid);
							XMPPMucsTable.getInstance().removeMuc(contact.jid);
						}
					}
					break;
				default:
					break;
				}
				arg0.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean areAllItemsSelectable()
	{
		return false;
	}

	public boolean isSelectable(int position)
	{
		return false;
	}

	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}

	/**
	 * Highlights only when the feature is enabled and the filter is non-empty. Both search strings
	 * are lowercased, and matches get the search foreground and background colours; otherwise the
	 * plain text is set.
	 */
	protected void highLlightText(String text, String searchText, TextView nameTv)
	{
		if (highlightTextEnable && filter != null && !filter.equals(""))
		{
			TextWithHighlighting highlighting = new TextWithHighlighting(text, searchText.toLowerCase());
			highlighting.setForeColor(context.getResources().getColor(
					R.color.contacts_list_search_forground_color));
			highlighting.setBackColor(context.getResources().getColor(
					R.color.contacts_list_search_background_color));
			highlighting.setSearchText(filter.toLowerCase());
			highlighting.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
			highlighting.highlightText();
			nameTv.setText(highlighting.getSpanned());
		}
		else
		{
			nameTv.setText(text);
		}
	}

	/**
	 * Sets the shared position to -1; the next getView call overwrites it.
	 */
	public static void resetListPosition()
	{
		listPosition = -1;
	}

}
