/*
 * Shows one contact's chosen phone number with the contact's other numbers listed below, and dials
 * the chosen number either on a tap or, when autodial is on, once a countdown ends. onCreate loads
 * the contact from the id extra, fills the screen through setPhones, starts the countdown thread
 * and animation if enabled, and starts device recognition. Spoken results arrive in the
 * recognition callback registered in onResume, and a matched home, work or mobile word re-runs
 * setPhones through handler to switch the number. currentPhone is the state read by the skip
 * button, row taps and the countdown's final call.
 */
package com.oblezo.android.pico.voca;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.vreModels.VREPhoneObject.DeviceType;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class DirectYourCallActivity extends BaseToolbarActivity {

	private final static String TAG = "DirectYourCallActivity";
	public static final String CONTACT_ID = "CONTACT_ID";
	// In milliseconds, one day is 86,400,000 ms
	private static final long MILLIS_IN_DAY = 60 * 60 * 24 * 1000;

	private SyncContact contact;

	private TextView switchTo;

	private TextView selectedNumberCounterText;

	private ImageView selectedNumberCounterAnim;

	private FrameLayout counterFramelayout;

	private TimeCounter counter;

	private SyncPhone currentPhone;

	private int PICTURE_SIZE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voca_direct_your_call);
		String id = getIntent().getStringExtra(CONTACT_ID);
		// The extra must be present and not the literal text "null"; otherwise only a debug log is
		// written and nothing is filled in. Long.parseLong throws NumberFormatException for a
		// non-numeric id.
		if (id != null && !id.equals("null")) {
			long contactId = Long.parseLong(id);
			// The contact found here is used below without a null check, so the id must name a
			// contact in SyncContactsTable.
			contact = SyncContactsTable.getInstance().getContactById(contactId);

			selectedNumberCounterAnim = (ImageView) findViewById(R.id.contact_screen_v2_counter_iv);
			selectedNumberCounterText = (TextView) findViewById(R.id.contact_screen_v2_counter_tv);
			counterFramelayout = (FrameLayout) findViewById(R.id.contact_screen_v2_counter_framelayout);

			switchTo = (TextView) findViewById(R.id.switch_to_text);
			((ImageView) findViewById(R.id.btn_end)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					stopCounter();
					stopAnimation();
					finish();
				}

			});
			((LinearLayout) findViewById(R.id.skip_layout)).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							// Skip dials whatever currentPhone holds at tap time, which
							// recognition or a row tap may have changed since the screen opened.
							call(currentPhone.getNumber());
						}
					});

			final TextView name = (TextView) findViewById(R.id.contact_name);
			name.setText(contact.getDisplayName());

			final ImageView image = (ImageView) findViewById(R.id.contact_image);
			showContactImage(image, ContactPhotoLoaderICS.getLargePhoto(contact.id));

			
			// The first fill prefers a phone whose type matches the enum name "MOBILE", ignoring
			// case; with none, the contact's first phone becomes current.
			setPhones(DeviceType.MOBILE.name());

			// With autodial off the countdown area is hidden and no counter thread starts, so
			// dialing waits for a tap.
			if (Prefs2.getBoolean(PF.VOCA_AUTODIAL)) {
				startListeningAnimation();
				setCounterGuiTimer();
			}
			else {
				counterFramelayout.setVisibility(View.GONE);
			}


			//start recognition
			VocanomManager.recognizeDevices();


		}
		else {
			Log.d(TAG, "id is null");
		}

	}

	@Override
	public void onResume() {
		// Set again on each resume so this screen's callback receives the results of the
		// recognition started in onCreate.
		AcNlpServiceConnection.getInstance().setRecognitionCallback(
				acNlpRecognitionCallback);
		super.onResume();
	}

	/**
	 * Localized labels that recognized text is compared against in getDetectedDevice; they are
	 * read when the activity instance is built.
	 */
	private final String homeDestination = AndroidAdapter.getContext()
			.getString(R.string.pab_phone_destination_home);
	private final String workDestination = AndroidAdapter.getContext()
			.getString(R.string.pab_phone_destination_work);
	private final String mobileDestination = AndroidAdapter.getContext()
			.getString(R.string.pab_phone_destination_mobile);

	IAcNlpRecognitionCallback acNlpRecognitionCallback = new IAcNlpRecognitionCallback() {

		@Override
		public void listening() {
			Log.d(TAG, "Listening");
		}

		@Override
		public void recognizedDevices(UICallbackError error, String devices) {
			// NONE means the text matched no label; recognition is then cancelled and the current
			// number stays as it is.
			final DeviceType deviceType = getDetectedDevice(devices);
			if (deviceType.equals(DeviceType.NONE)) {
				Log.d(TAG, "Device is none");
				if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
					VocanomManager.cancelRecognition();
				}
			}
			else {
				Log.d(
						TAG,
						"recognizedDevices() : starting looking for device: "
								+ deviceType + " in contact devices");
				// The switch is posted through handler instead of running inside the callback, so
				// the list and text views change on that handler's thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (AcNlpServiceConnection.getInstance()
								.isInRecognizeState()) {
							VocanomManager.cancelRecognition();
						}
						setPhones(deviceType.name());

					}
				});
			}

		}

		@Override
		public void recognizedDynamic(UICallbackError error,
				AcNlpRecognitionResult result) {
			// Do nothing for dynamic VRE
		}

		@Override
		public void recognizedContacts(UICallbackError error,
				AcNlpRecognitionResult result) {

		}

		@Override
		public void prepared(boolean prepared, UICallbackError error) {

		}

	};

	/**
	 * Exact, case-sensitive comparison with the three labels: if the work label were "Work", the
	 * text "work" would yield NONE. Null or empty text also yields NONE.
	 */
	private DeviceType getDetectedDevice(String deviceName) {
		if (deviceName != null && !deviceName.equals("")) {
			if (deviceName.equals(workDestination)) {
				return DeviceType.WORK;
			}
			if (deviceName.equals(mobileDestination)) {
				return DeviceType.MOBILE;
			}
			if (deviceName.equals(homeDestination)) {
				return DeviceType.HOME;
			}
		}

		return DeviceType.NONE;
	}

	
	/**
	 * The argument is matched against each phone's type, ignoring case, or against its exact
	 * number, so both a device name from recognition and a number from a row tap can pick a phone.
	 * The match becomes currentPhone and is removed from the local copy, so the list shows only
	 * the others; breaking right after the removal stops the for-each loop from going on over the
	 * changed list. Example: MOBILE 111 and HOME 222 with "HOME" give current 222 and a list
	 * holding 111.
	 */
	private void setPhones(String deviceType) {
		final List<SyncPhone> phones = new ArrayList<SyncPhone>();
		phones.addAll(contact.getPhones());
		// With a single phone there is nothing to switch to, so the hint is hidden.
		if (phones.size() == 1) {
			switchTo.setVisibility(View.GONE);
		}
		else {
			switchTo.setVisibility(View.VISIBLE);
		}
		for (SyncPhone phone : phones) {
			if (phone.getType().equalsIgnoreCase(deviceType) || phone.getNumber().equals(deviceType)){
				phones.remove(phone);
				currentPhone = phone;
				break;
			}
		}
		// With no earlier choice and no match, the first phone is taken; phones.get(0) throws when
		// the contact has no phones.
		if (currentPhone == null) {
			currentPhone = phones.get(0);
			phones.remove(0);
		}
		final ListView listView = (ListView) findViewById(R.id.listView);

		listView.setAdapter(new VocaDirectPhonesAdapter(this, phones));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				SyncPhone phone = phones.get(position);
				call(phone.getNumber());
			}
		});

		((TextView) findViewById(R.id.phone_type)).setText(currentPhone
				.getType());

		TextView numberText = (TextView) findViewById(R.id.phone_number);
		numberText.setText(currentPhone.getNumber());
		// This listener replaces the one set above: a row tap feeds that row's number back into
		// setPhones, which finds it by number and makes it current.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				SyncPhone currentPhone = phones.get(position);
				String number = currentPhone.getNumber();
				setPhones(number);
			}
		});
		
	}

	/**
	 * Any running counter is stopped first so only one countdown thread posts updates.
	 */
	private void setCounterGuiTimer() {
		stopCounter();
		counter = new TimeCounter(handler, selectedNumberCounterText);
		new Thread(counter).start();

	}


	private void stopCounter() {
		if (counter != null) {
			counter.stop();
		}
	}

	/**
	 * Counter and animation are stopped before dialing so neither keeps posting to the screen
	 * after finish().
	 */
	public void call(String number) {
		stopCounter();
		stopAnimation();
		PicoUtils.startCalling(this, number);
		finish();
	}

	private void startListeningAnimation() {

		// The counter image's background must be an AnimationDrawable from the layout; any other
		// drawable makes this cast throw ClassCastException.
		AnimationDrawable pressedAnimation = (AnimationDrawable) selectedNumberCounterAnim
				.getBackground();

		selectedNumberCounterAnim.setBackgroundDrawable(pressedAnimation);
		pressedAnimation.start();

	}

	private void stopAnimation() {
		// Posted through handler so the reset and stop run on that handler's thread wherever this
		// is called from; the counter text goes back to "0".
		handler.post(new Runnable() {

			@Override
			public void run() {
				selectedNumberCounterText.setText("" + 0);
				final AnimationDrawable animationDrawable = (AnimationDrawable) selectedNumberCounterAnim
						.getBackground();
				animationDrawable.stop();

			}

		});

	}

	/**
	 * Countdown on its own thread: each second it posts the remaining seconds, then posts a call
	 * to currentPhone. With VOCA_DURATION 3 the text shows 3, 2, 1 and the call is posted after
	 * the third sleep; with 0 or less the loop is skipped and the call is posted at once.
	 */
	private class TimeCounter implements Runnable {
		private Handler handler;

		private TextView selectedNumberCounterText;

		/**
		 * Set by stop() and checked both in the loop and inside each posted runnable, so updates
		 * already queued are dropped once stopped.
		 */
		private boolean stop;

		private int counterExpiredIntervalSec = Prefs2
				.getInt(PF.VOCA_DURATION);

		public TimeCounter(Handler handler, TextView selectedNumberCounterText) {
			this.handler = handler;
			this.selectedNumberCounterText = selectedNumberCounterText;
		}

		public void stop() {
			stop = true;
		}

		@Override
		public void run() {

			for (int i = 0; i < counterExpiredIntervalSec; i++) {

				if (stop) {
					return;
				}

				try {
					// Copied into a final local because the posted runnable captures it while i
					// keeps changing.
					final int second = i;

					handler.post(new Runnable() {

						@Override
						public void run() {
							if(stop)
								return;
							selectedNumberCounterText.setText(""
									+ (counterExpiredIntervalSec - second));

						}
					});

					Thread.sleep(1000);

				} catch (InterruptedException e) {
					Log.d(TAG, "stop counter thread");
					return;
				}

				Log.d(TAG, "expire counter: " + i);

			}
			// The final post also checks stop, so a stop() during the last sleep cancels the call.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (stop)
						return;
					call(currentPhone.getNumber());
					
				}
			});
		}
	}

	/**
	 * Photo bytes are resized to the view's measured size, optimized, cropped and turned into a
	 * drawable; without a photo the default contact picture is cropped instead.
	 */
	private void showContactImage(ImageView drawable, byte[] imageByte) {

		if (imageByte != null) {

			drawable.setImageDrawable(GUIUtils
					.convertBitmapToDrawable(this, GUIUtils
							.getCroppedDrawable(GUIUtils
									.optimaizeImageSize(this, GUIUtils
											.resizeBitmapFromByte(imageByte,
													drawable.getMeasuredWidth(),
													drawable.getMeasuredHeight())))));
		}
		else {

			drawable.setImageBitmap(GUIUtils
					.getCroppedBitmap(GUIUtils.convertResourceToBitmap(this,
							R.drawable.default_contact_info)));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Recognition is cancelled and the callback removed so results no longer reach this
		// destroyed screen.
		if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
			VocanomManager.cancelRecognition();
		}
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(
				acNlpRecognitionCallback);
		// Cleanup runs only when autodial started a counter; otherwise there is no thread to stop.
		if (Prefs2.getBoolean(PF.VOCA_AUTODIAL) && counter != null) {
			stopCounter();
			stopAnimation();
		}
		super.onDestroy();
	}
}
