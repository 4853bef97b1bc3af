/*
 * Last tutorial page: it inflates its layout and wires the continue button to start
 * GVTLoginActivity in a new task.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public class GVTTutorialFragmentComputer extends Fragment {
	
	/**
	 * Matches the position at which GVTTutorialActivity's adapter creates this fragment.
	 */
	public int getPageNumber(){
		return GVTTutorialActivity.COMPUTER_PAGE_NUMBER;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment after a state
	 * restore.
	 */
	public GVTTutorialFragmentComputer(){
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.gvt_tutorial_fragment_computer, container, false);
		Button continueBtn = (Button)rootView.findViewById(R.id.gvt_tutorial_computer_next_btn);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Intent's context comes from AndroidAdapter, not from the hosting activity,
				// and the new-task flag is set with it.
				Intent intent = new Intent(AndroidAdapter.getContext(), GVTLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		return rootView;
	}

}
