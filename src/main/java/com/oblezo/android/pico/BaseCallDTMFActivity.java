/*
 * Shows an in-call keypad that sends DTMF digits to the call sessions and echoes them into a
 * read-only number field. Subclasses assign callingLayout and dialNumbersLayout, then call
 * createDtmfView to swap the calling view for the keypad and wire every key to one shared
 * listener, and closeDtmfView to swap back. Each click goes through dtmfListener. It maps the
 * clicked button to a display character, a local tone constant and a numeric DTMF code, and hands
 * them to dtmfButtonPressed, which appends the character, plays the tone and sends the code. The
 * dialNumbersLayoutEnable flag gates every key press.
 */
package com.oblezo.android.pico;

import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ui.StyledText;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

public class BaseCallDTMFActivity extends BaseToolbarActivity {

	private final static String TAG = "BaseCallDTMFActivity";

	/**
	 * When false, dtmfListener ignores every key press, so a subclass can freeze the keypad
	 * without hiding it.
	 */
	protected boolean dialNumbersLayoutEnable = true;
	/**
	 * Set true by createDtmfView and false by closeDtmfView, so it records which of the two
	 * layouts is showing.
	 */
	protected boolean dtmfVisible = false;
	/**
	 * callingLayout and dialNumbersLayout are never looked up in this class, so a subclass must
	 * assign both before createDtmfView or closeDtmfView runs.
	 */
	protected View callingLayout = null, dialNumbersLayout = null, back = null;
	protected EditText callToET = null;
	protected ImageButton button0 = null, button1 = null, button2 = null, button3 = null,
			button4 = null, button5 = null, button6 = null, button7 = null,
			button8 = null, button9 = null, buttonAsterisk = null, buttonPound = null;

	protected ImageButton dialnumber_backbutton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
	}

	/**
	 * Hides the calling layout and the call list (if the layout has one), shows the keypad and
	 * binds all twelve keys to dtmfListener. The number field is disabled so it fills only through
	 * key presses. The button fields must be set here before any click, because dtmfListener
	 * identifies keys by comparing against them.
	 */
	protected void createDtmfView()
	{

		dtmfVisible = true;
		callingLayout.setVisibility(View.GONE);
		LinearLayout linearLayoutCallList = (LinearLayout) findViewById(R.id.linearlayout_call_list);

		if (linearLayoutCallList != null)
		{
			linearLayoutCallList.setVisibility(View.GONE);
		}

		dialNumbersLayout.setVisibility(View.VISIBLE);
		callToET = (EditText) findViewById(R.id.dialnumber_number_et);
		callToET.setVisibility(View.VISIBLE);
		callToET.setEnabled(false);
		button1 = initdtmfButtons(R.id.dialnumber_1_number_ib, "1");
		button2 = initdtmfButtons(R.id.dialnumber_2_number_ib, "2");
		button3 = initdtmfButtons(R.id.dialnumber_3_number_ib, "3");
		button4 = initdtmfButtons(R.id.dialnumber_4_number_ib, "4");
		button5 = initdtmfButtons(R.id.dialnumber_5_number_ib, "5");
		button6 = initdtmfButtons(R.id.dialnumber_6_number_ib, "6");
		button7 = initdtmfButtons(R.id.dialnumber_7_number_ib, "7");
		button8 = initdtmfButtons(R.id.dialnumber_8_number_ib, "8");
		button9 = initdtmfButtons(R.id.dialnumber_9_number_ib, "9");
		buttonAsterisk = (ImageButton) findViewById(R.id.dialnumber_asterix_number_ib);
		buttonAsterisk.setOnClickListener(dtmfListener);
		button0 = (ImageButton) findViewById(R.id.dialnumber_0_number_ib);
		button0.setOnClickListener(dtmfListener);
		buttonPound = (ImageButton) findViewById(R.id.dialnumber_hash_number_ib);
		buttonPound.setOnClickListener(dtmfListener);
	}

	/**
	 * When the enable_dialpad_letters flag is on, labels a button with the digit in large type
	 * followed by the grey letters SyncContactManager returns for it. A non-numeric digit such as
	 * "*" fails parsing and leaves the label unchanged, and a null letter string is shown as
	 * empty.
	 */
	private void setDialerButtonText(View view, String digit)
	{
		if (!PicoUtils.getStringBoolean(R.string.enable_dialpad_letters)) {
			return;
		}
		int digitNumber = 0;

		try {
			digitNumber = Integer.parseInt(digit);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		String text = SyncContactManager.getInstance().getStringFromNumber(digitNumber);

		if (text == null) {
			text = "";
		}

		if (view != null) {
			((TextView) view).setText(getStyledText(String.valueOf(digitNumber), text));
		}
	}

	/**
	 * Overload that writes only the letter string for a digit into the view, or an empty string
	 * when none is found.
	 */
	private void setDialerButtonText(TextView view, int digit)
	{
		if (!PicoUtils.getStringBoolean(R.string.enable_dialpad_letters)) {
			return;
		}
		String text = SyncContactManager.getInstance().getStringFromNumber(digit);

		view.setText((text == null ? "" : text));
	}

	/**
	 * Builds a two-part label: the number at size 40, then two spaces and the letters at size 18
	 * in grey, so digit 2 with letters "ABC" reads "2  ABC".
	 */
	private Spanned getStyledText(String num, String of)
	{

		StyledText styledText = new StyledText();
		styledText.addStyledText(num, 40);
		styledText.addStyledText("  " + of, 18, Color.GRAY);

		return styledText.getSpanned();
	}

	/**
	 * Appends the digit to the field, plays the local tone, then sends sipPhoneConstant to the
	 * call engine. In a conference the code goes to every session returned by getSessions,
	 * otherwise only to the active session.
	 */
	private void dtmfButtonPressed(String digit, int twoPhoneDigit, int sipPhoneConstant)
	{

		editTextAppend(digit);
		GeneralUtils.playTone(twoPhoneDigit);

		if (MVPhoneCommands.isInConference())
		{

			for (String sessionId : MVPhoneCommands.getSessions())
			{
				MVPhoneCommands.sendDtmf(sessionId, sipPhoneConstant);
			}

		} else
		{

			MVPhoneCommands.sendDtmf(MVPhoneCommands.getActiveSessionID(),
					sipPhoneConstant);
		}
	}

	/**
	 * Looks up a keypad button by id and attaches the shared dtmfListener.
	 */
	private ImageButton initdtmfButtons(int buttonId, final String digit)
	{

		ImageButton button = (ImageButton) findViewById(buttonId);
		button.setOnClickListener(dtmfListener);

		return button;
	}

	/**
	 * Hides every child of the given button layout and replaces its background with the drawable
	 * named dialpad_button_ plus string, resolved by name through ResourceManager, so "5" gives
	 * dialpad_button_5.
	 */
	private void changeToSeconderyLayout(LinearLayout linearLayout, String string) {

		Log.d(TAG, "changeToSeconderyLayout: " + string);

		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			View v = linearLayout.getChildAt(i);
			v.setVisibility(View.GONE);
		}

		linearLayout.setBackgroundDrawable(getResources().getDrawable(
				ResourceManager.getInstance().getRDrawableValue(SECONDERY_DIALPAD_IMAGE_BASE_NAME + string)));
	}

	private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";


	/**
	 * Inserts text at the cursor of callToET. If a range is selected nothing is inserted, so a
	 * press never overwrites selected digits. A selection end of -1 (no cursor) becomes the text
	 * length, so for "12" with no cursor, "3" goes in at index 2 and gives "123". Any failure from
	 * replace is logged and swallowed.
	 */
	private void editTextAppend(String string)
	{

		Editable editable = callToET.getEditableText();
		int selectionStart = callToET.getSelectionStart();
		int selectionEnd = callToET.getSelectionEnd();

		int length = editable.length();

		if (selectionStart != selectionEnd) { /* Something is selected */

			Log.d(TAG,
					"append error, something selected " + selectionStart + ".." + selectionEnd);
			return;
		}

		if (selectionEnd == -1) { // append
			selectionEnd = length;
		}

		try {
			Log.d(TAG, "replace ix=" + selectionEnd);
			editable.replace(selectionEnd, selectionEnd, string);
		} catch (Throwable t) {
			Log.e(TAG, "append error", t);
		}
	}

	/**
	 * Shared click handler for all twelve keys. Buttons are matched by reference against the
	 * fields set in createDtmfView, and a view matching none of them does nothing. Digits 0 to 9
	 * send their own value as the code, while * sends 10 and # sends 11.
	 */
	View.OnClickListener dtmfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (dialNumbersLayoutEnable == false)
				return;

			// Prepares the tone generator before dtmfButtonPressed plays the tone.
			GeneralUtils.setToneGenerator(BaseCallDTMFActivity.this, -1, 0);

			if (v == button1) {
				dtmfButtonPressed("1", ToneGenerator.TONE_DTMF_1, 1);
			} else if (v == button2) {
				dtmfButtonPressed("2", ToneGenerator.TONE_DTMF_2, 2);
			} else if (v == button3) {
				dtmfButtonPressed("3", ToneGenerator.TONE_DTMF_3, 3);
			} else if (v == button4) {
				dtmfButtonPressed("4", ToneGenerator.TONE_DTMF_4, 4);
			} else if (v == button5) {
				dtmfButtonPressed("5", ToneGenerator.TONE_DTMF_5, 5);
			} else if (v == button6) {
				dtmfButtonPressed("6", ToneGenerator.TONE_DTMF_6, 6);
			} else if (v == button7) {
				dtmfButtonPressed("7", ToneGenerator.TONE_DTMF_7, 7);
			} else if (v == button8) {
				dtmfButtonPressed("8", ToneGenerator.TONE_DTMF_8, 8);
			} else if (v == button9) {
				dtmfButtonPressed("9", ToneGenerator.TONE_DTMF_9, 9);
			} else if (v == buttonAsterisk) {
				dtmfButtonPressed("*", 0, 10);
			} else if (v == button0) {
				dtmfButtonPressed("0", ToneGenerator.TONE_DTMF_0, 0);
			} else if (v == buttonPound) {
				dtmfButtonPressed("#", 0, 11);
			}
		}
	};

	/**
	 * Shows the calling layout again and hides the keypad; the button bindings stay in place for
	 * the next createDtmfView.
	 */
	protected void closeDtmfView()
	{

		dtmfVisible = false;
		callingLayout.setVisibility(View.VISIBLE);

		// hide dialpad
		dialNumbersLayout.setVisibility(View.GONE);
	}
}
