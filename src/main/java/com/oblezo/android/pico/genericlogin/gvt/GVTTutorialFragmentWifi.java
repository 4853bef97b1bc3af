/*
 * Shows the wifi page of the tutorial, inflating its layout for the pager's container without
 * attaching it. It reports its page number from GVTTutorialActivity.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblezo.android.pico.R;

/**
 * A page of the tutorial; the user swipes on to the next one.
 */
public class GVTTutorialFragmentWifi extends Fragment {

	public int getPageNumber(){
		return GVTTutorialActivity.WIFI_PAGE_NUMBER;
	}

	/**
	 * The public no-argument constructor lets the fragment manager recreate the page.
	 */
	public GVTTutorialFragmentWifi(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gvt_tutorial_fragment_wifi, container, false);
	}

}
