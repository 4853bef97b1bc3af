/*
 * Gates entry to the portal on terms-and-conditions approval. If a stored approval flag is already
 * set, it goes straight to GVTPortalActivity. Otherwise it shows two buttons, and each one opens
 * GVTDialogActivity with a dialog type and a matching request code. When that dialog returns, only
 * a true answer to the terms request stores approval and moves on to the portal. Back closes the
 * whole application.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class GVTCheckUserActivity extends BaseToolbarActivity
{
	private final static String TAG = "GVTCheckUserActivity";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * pair with the two GVTDialogType values sent as intent extras.
	 */
	public final static int GVT_NO_USER = 1;
	public final static int GVT_T_AND_C = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_new_user);
		initGUI();		
	}
	
	private void initGUI()
	{	
		// When approval is already stored, the layout's buttons are never wired, because
		// startGVTPortalActivity finishes this activity straight away.
		if (Prefs.isTAndCApproved(""))
		{
			startGVTPortalActivity();
		}
		else 
		{
			Button createNewUerButton = (Button)findViewById(R.id.gvt_new_user_create_new_user_button);
			Button activateUerButton = (Button)findViewById(R.id.gvt_phone_number_selection_continue_button);
			
			createNewUerButton.setOnClickListener(createNewUerListener);
			activateUerButton.setOnClickListener(activateUerListener);
		}
	}	
	
	View.OnClickListener createNewUerListener = new View.OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	  		Intent myIntent = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
	  		myIntent.putExtra(GVTDialogActivity.GVT_DIALOG_TYPE, GVTDialogActivity.GVTDialogType.GVT_NO_USER);
			GVTCheckUserActivity.this.startActivityForResult(myIntent,GVT_NO_USER);
	    }
	};
	
	View.OnClickListener activateUerListener = new View.OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	  		Intent myIntent = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
	  		myIntent.putExtra(GVTDialogActivity.GVT_DIALOG_TYPE, GVTDialogActivity.GVTDialogType.GVT_T_AND_C);
			GVTCheckUserActivity.this.startActivityForResult(myIntent,GVT_T_AND_C);
	    }
	};
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy ()
	{		
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG,"onActivityResult requestCode:"+requestCode);
		Log.d(TAG,"onActivityResult resultCode:"+resultCode);
				
		boolean gvtResult = false;
		
		try 
		{
			// A null intent throws here and is caught, which leaves gvtResult false, so the portal
			// is not opened.
			gvtResult = intent.getBooleanExtra(GVTDialogActivity.GVT_DIALOG_RESULT,false);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		Log.d(TAG,"onActivityResult result:"+gvtResult);
		
		// Only the terms request code acts on the result; a GVT_NO_USER answer is logged and
		// otherwise ignored.
		switch (requestCode)
		{
			case GVT_T_AND_C:
			{
				if (gvtResult)
				{
					startGVTPortalActivity();
				}
			}
			break;
		}
	}
	
	private void startGVTPortalActivity ()
	{
		// Approval is stored before leaving, so the next onCreate takes the direct path in
		// initGUI; finish then removes this screen from the back stack.
		Prefs.setTAndCApproved("", true);
		startActivity(new Intent(GVTCheckUserActivity.this, GVTPortalActivity.class));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the application rather than only this screen; super.onKeyDown still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LogoutManager.closeApplication(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
