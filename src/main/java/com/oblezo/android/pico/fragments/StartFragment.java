/*
 * Hosts one of two child screens, a dial pad or a vocabulary fragment, inside R.id.frame_layout,
 * and passes foreground and background events on to the current child. handleBundle picks the
 * child from a StartFragmentState serialized in the arguments. When the arguments carry none, it
 * uses the state stored in Prefs2. Each choice is written back to Prefs2.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.mvutil.Log;

import java.io.Serializable;

public class StartFragment extends BaseFragment {

	private static final String TAG = "StartFragment";

	/**
	 * The child last placed in frame_layout. It is null until handleBundle first builds one, and
	 * while it is null onForeground and onBackground do nothing.
	 */
	private BaseFragment currentFragment;
	private StartFragmentState currentFragmentState = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = initFragment(inflater, container, savedInstanceState, R.layout.start_fragment);
		handleBundle(getArguments());
		return v;
	}

	@Override
	public void handleBundle(Bundle arguments) {
		StartFragmentState fragmentState = null;
		if (arguments != null) {
			// A bundle carrying a RemoteUID is also handed to a live DialPadFragment. Processing
			// continues afterwards, so the child can still be replaced below.
			if (currentFragment != null && arguments.getString("RemoteUID") != null && currentFragment instanceof DialPadFragment)
				currentFragment.handleBundle(arguments);
			Serializable serial = arguments.getSerializable(STATE);
			if (serial != null)
				fragmentState = (StartFragmentState) serial;
		}
		Log.d(TAG, "fragmentState1: " + fragmentState);
		if (fragmentState == null)
			fragmentState = (StartFragmentState) Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE);
		Log.d(TAG, "fragmentState2: " + fragmentState);
		// Rebuilding is skipped only when the requested state is already current and frame_layout
		// still holds that same child instance. If back navigation has removed the child, the
		// identity check fails and the child is recreated.
		if (currentFragmentState == fragmentState && currentFragment != null
				&& currentFragment == getMVActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout))
			return;
		BaseFragment fragment = null;
		switch (fragmentState) {
		case VOCA:
			fragment = new VocaFragment();
			// Persisting the choice lets a later call without a state in its arguments reopen this
			// child.
			Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.VOCA);
			break;
		case DIALPAD:
			fragment = new DialPadFragment();
			Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.DIALPAD);
			break;
		default:
			break;
		}
		fragment.setArguments(arguments);
		currentFragment = fragment;
		// Replacing keeps a single child in the frame, and each switch is pushed onto the back
		// stack.
		getMVActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment, null).addToBackStack(null).commit();
		currentFragmentState = fragmentState;
	}

	@Override
	public void onForeground() {
		if (currentFragment != null)
			currentFragment.onForeground();
	}

	@Override
	public void onBackground() {
		if (currentFragment != null)
			currentFragment.onBackground();
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

	/**
	 * Argument key under which callers put a StartFragmentState.
	 */
	public static final String STATE = "state";
	public enum StartFragmentState {
		DIALPAD, VOCA
	}
}
