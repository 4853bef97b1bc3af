/*
 * Treats the field's text as tags separated by commas and derives everything from the text on each
 * change, without tracking individual edits. A text watcher reparses the committed tags after
 * every change and compares them with the previous list to find a removal. It then reports the
 * removal, the text being typed and the full list. An editor action commits the typed tag by
 * appending a comma. Callbacks are posted to the handler when one is set; otherwise they run at
 * once.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field of comma separated tags (the recipients of a new message). The text after the last comma
 * is the tag being typed; Enter commits it. The callback hears of a committed tag, of the text
 * being typed, of a removed tag and of the committed tags after each change.
 */
public class TagEditText extends EditText {

	public interface Callback {
		void onEnter(String text);

		void onNewText(String str);

		void onRemoveText(String s, int index);

		void validateList(String[] arr);
	}

	private Handler handler;
	private Callback callback;
	/**
	 * The committed tags seen at the last change; textChanged compares against this list to find a
	 * removed tag.
	 */
	private List<String> tags = new ArrayList<String>();

	public TagEditText(Context context) {
		super(context);
		init();
	}

	public TagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TagEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnSearchTextChange(Callback callback) {
		this.callback = callback;
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				textChanged(s.toString());
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					commit();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * The typed tag is told to the callback, then closed with a comma.
	 */
	private void commit() {
		final String text = getText().toString();
		final String typed = getTypedText(text);
		// Blank or whitespace-only typed text is not committed, so Enter on "a," or "a, " does
		// nothing.
		if (typed.trim().length() == 0) {
			return;
		}
		if (callback != null) {
			callback.onEnter(typed);
		}
		// Appending the comma fires textChanged, which then sees the typed text as a new committed
		// tag, so "a,b" becomes tags a and b.
		setText(text + ",");
		setSelection(getText().length());
	}

	private static String getTypedText(String text) {
		int comma = text.lastIndexOf(',');
		return comma < 0 ? text : text.substring(comma + 1);
	}

	private static List<String> getCommittedTags(String text) {
		int comma = text.lastIndexOf(',');
		if (comma < 0) {
			return new ArrayList<String>();
		}
		// Only the text before the last comma counts, and the -1 limit keeps empty tags. For
		// example, "a,,b,c" gives "a", "" and "b", with "c" still being typed.
		return new ArrayList<String>(Arrays.asList(text.substring(0, comma).split(",", -1)));
	}

	private void textChanged(String text) {
		final List<String> newTags = getCommittedTags(text);
		final List<String> oldTags = tags;
		// The field is swapped now, but the posted runnable compares the lists captured here, so a
		// delayed post still reports this change.
		tags = newTags;
		final String typed = getTypedText(text);
		run(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					return;
				}
				if (newTags.size() < oldTags.size()) {
					int index = 0;
					// The removed tag is at the first position where the lists differ; when all
					// remaining tags match, it is the old last tag. With old "a,b,c" and new
					// "a,c", index stops at 1 and "b" is reported. Only one removal is reported
					// per change.
					while (index < newTags.size() && newTags.get(index).equals(oldTags.get(index))) {
						index++;
					}
					callback.onRemoveText(oldTags.get(index), index);
				}
				callback.onNewText(typed);
				callback.validateList(newTags.toArray(new String[newTags.size()]));
			}
		});
	}

	private void run(Runnable r) {
		if (handler != null) {
			handler.post(r);
		} else {
			r.run();
		}
	}
}
