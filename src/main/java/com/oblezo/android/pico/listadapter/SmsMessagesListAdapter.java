/*
 * Shows one conversation as a chat, with outgoing and incoming messages in separate row layouts.
 * getView picks the layout from the entry's outgoing flag and tags each row with a ViewType. A
 * recycled row is kept only when its tag matches the entry's direction and is re-inflated
 * otherwise. The row's time comes from getTimeStr, followed by the status for outgoing messages or
 * the sender name for incoming ones. A long press calls setDialog, whose two items copy the text
 * or remove the entry through SmsTable; the adapter's own list is left unchanged.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMessagesListAdapter extends BaseAdapter {

	private static final String TAG = "MesListAdp";
	/**
	 * This is the limit passed to fitTextView for the sender name on incoming rows.
	 */
	private static final int LIMIT_NAME_TEXT = 12;
	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();
	private final Context context;

	private enum ViewType {
		INCOMING, OUTGOING
	}

	public SmsMessagesListAdapter(Context context, List<SmsEntry> messageList) {
		this.context = context;
		this.messageList = messageList;
		
	}

	/**
	 * Both selectability methods return false for every position.
	 */
	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int index) {
		return messageList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final SmsEntry message = messageList.get(position);

		// A null entry is logged and no row is built for it.
		if (message == null) {
			Log.d(TAG, "Oops message is null");
			return null;
		}

		// An inflater is needed in both branches, because a recycled row of the wrong direction is
		// inflated again.
		LayoutInflater vi = LayoutInflater.from(context);
		if (view == null) {
			if (message.outgoing) {
				// Passing the parent with attachToRoot false gives the row the list's layout
				// params without adding it to the list.
				view = vi.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			} else {
				view = vi.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		} else {
			// A recycled row of the other direction needs a new layout
			ViewType tag = (ViewType) view.getTag();
			if (message.outgoing && tag == ViewType.INCOMING) {
				view = vi.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			} else if (!message.outgoing && tag == ViewType.OUTGOING) {
				view = vi.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		}

		// Both row layouts must contain the time and message views looked up here.
		TextView timeTextView = (TextView) view.findViewById(R.id.conversation_row_time_tv);
		String timeStr = getTimeStr(message.createTime);
		timeTextView.setText(timeStr);
		TextView message_tv = (TextView) view.findViewById(R.id.conversation_row_message_tv);

		if (message.outgoing) {
			message_tv.setText(message.message);
			// The received icon is hidden on outgoing rows; incoming rows leave it as their layout
			// defines it.
			ImageView receivedIcon = (ImageView) view.findViewById(R.id.recived_icon);
			receivedIcon.setVisibility(View.GONE);
			TextView itemStatus = (TextView) view.findViewById(R.id.conversation_row_status);
			String statusStr = SmsTable.getStatusString(message.status);
			itemStatus.setText(statusStr);
		} else {
			TextView contactNameTextView = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
			PicoUtils.fitTextView(contactNameTextView, message.getContactName(), LIMIT_NAME_TEXT);
			message_tv.setText(message.message);
		}

		// The listener is set on every bind, so the long press acts on the entry the row shows
		// now.
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setDialog(message);
				return true;
			}
		});
		return view;
	}

	/**
	 * Builds the label from the time of day. It adds the "yesterday" string when daysBetween gives
	 * 1, and the formatted date when it gives more. A message from three days ago yields date, ",
	 * " and time; a message from today, or a difference of zero or less, gets only the time.
	 */
	private String getTimeStr(long timeStamp) {
		Date date = new Date(timeStamp);
		String dateFormat = context.getString(R.string.date_format);

		long differDays = GeneralUtils.daysBetween(date, new Date(System.currentTimeMillis()));
		String time = GeneralUtils.getFormatedTime(context, date);

		String output = time;
		if (differDays == 1) {
			output = context.getString(R.string.yesterday) + ", " + output;

		} else if (differDays > 1) {
			output = GeneralUtils.getCurrentDate(context, date, dateFormat) + ", " + output;
		}
		return output;
	}

	private void setDialog(final SmsEntry message) {
		// The item order sets the indices the listener switches on: 0 copies and 1 deletes.
		final CharSequence[] items = { context.getString(R.string.copy), context.getString(R.string.delete) };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				switch (index) {
				case 0:
					PicoUtils.copyToClipBoard(message.message);
					break;
				case 1:
					// Only SmsTable is told to remove the entry; messageList is not changed here.
					SmsTable.getInstance().removeSms(message);
					break;
				default:
					break;

				}
				// The dialog is closed after either action, and after any other index.
				dialog.cancel();
			}
		});
		AlertDialog alrt = builder.create();
		alrt.show();
	}
}
