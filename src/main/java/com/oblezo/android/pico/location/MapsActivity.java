package com.oblezo.android.pico.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * Picks a place: it starts at the device's last known location and can be changed by latitude and
 * longitude. The choice goes out in the "android.intent.action.mvlocation" broadcast ("lat",
 * "lon"), which the screen that opened it listens for.
 */
public class MapsActivity extends BaseToolbarActivity {

	private static final String TAG = "MapsActivity";
	public static final String ACTION_LOCATION = "android.intent.action.mvlocation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText latEt = new EditText(this);
		final EditText lonEt = new EditText(this);
		int numeric = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		latEt.setInputType(numeric);
		lonEt.setInputType(numeric);
		Location last = getLastKnownLocation();
		if (last != null) {
			latEt.setText(String.valueOf(last.getLatitude()));
			lonEt.setText(String.valueOf(last.getLongitude()));
		}
		Button choose = new Button(this);
		choose.setText(R.string.ok_button);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					double lat = Double.parseDouble(latEt.getText().toString());
					double lon = Double.parseDouble(lonEt.getText().toString());
					Intent intent = new Intent(ACTION_LOCATION);
					intent.setPackage(getPackageName());
					intent.putExtra("lat", lat);
					intent.putExtra("lon", lon);
					sendBroadcast(intent);
					finish();
				} catch (NumberFormatException e) {
					Log.d(TAG, "not a position");
				}
			}
		});
		layout.addView(latEt);
		layout.addView(lonEt);
		layout.addView(choose);
		setContentView(layout);
	}

	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Log.d(TAG, "no location permission");
			}
		}
		return best;
	}
}
