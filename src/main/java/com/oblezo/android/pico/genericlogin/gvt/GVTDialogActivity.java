/*
 * Shows a web page with one or two buttons, chosen by the GVTDialogType in the launching intent,
 * and returns the user's answer to the caller. GVT_NO_USER loads the new-user page with a single
 * button that answers true. GVT_T_AND_C loads the terms page with accept (true) and reject (false)
 * buttons. Every answer, Back included, goes through returnValue, which puts the dialog type and
 * the boolean into a result intent and finishes the activity.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

public class GVTDialogActivity extends BaseToolbarActivity
{
	private final static String TAG = "GVTDialogActivity";
	
	public final static String GVT_DIALOG_TYPE 		= "gvt_dialog_type";
	public final static String GVT_DIALOG_RESULT 	= "gvt_dialog_result";
	
	public enum GVTDialogType
    {
		GVT_NO_USER,
		GVT_T_AND_C
    };
	
    /**
     * Read from the launching intent in initGUI, and echoed back in the result intent by
     * returnValue.
     */
    private GVTDialogType currentDialogType;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_dialog);
		initGUI();		
	}
	
	private void initGUI()
	{	
		Button buttonTmp1;
		Button buttonTmp2;
		
		Intent myIntent = getIntent();    
	    // The enum arrives as a Serializable extra, since Java enums are Serializable; the caller
	    // stores it with putExtra.
	    currentDialogType = (GVTDialogType)myIntent.getSerializableExtra(GVT_DIALOG_TYPE);
	    
		buttonTmp1 = (Button)findViewById(R.id.gvt_dialog_button_1);
		buttonTmp2 = (Button)findViewById(R.id.gvt_dialog_button_2);

		WebView webView = (WebView)findViewById(R.id.gvt_dialog_webView);
		
		// Keeps link navigation inside this WebView: each clicked URL is loaded here and true is
		// returned, so the link is not handed to another app.
		webView.setWebViewClient(new WebViewClient() 
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		        view.loadUrl(url);
		        return true;
		    }
		});
		
		switch (currentDialogType)
		{
			case GVT_NO_USER:
			{
				buttonTmp1.setOnClickListener(createNewGVTUserListener);
				buttonTmp1.setText(getString(R.string.gvt_no_user_activate_user_button));
				// The no-user page has a single action, so the second button is hidden; GONE also
				// frees its space in the layout.
				buttonTmp2.setVisibility(View.GONE);
				
				webView.loadUrl(getString(R.string.gvt_no_user_url));
			}
			break;
			case GVT_T_AND_C:
			{
				buttonTmp1.setOnClickListener(termsAndConditionsAcceptedListener);
				buttonTmp1.setText(getString(R.string.gvt_tc_accept_button));
				buttonTmp2.setOnClickListener(termsAndConditionsRejectedListener);
				buttonTmp2.setText(getString(R.string.gvt_tc_reject_button));
				
				webView.loadUrl(getString(R.string.gvt_tc_url));
			}
			break;
			default:  // should not happen...
			{
				Log.e(TAG, "error incorrect dialog type");
				finish();
			}
			break;
		}
	}
	
	View.OnClickListener createNewGVTUserListener = new View.OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	returnValue(true);
	    }
	};
	
	View.OnClickListener termsAndConditionsAcceptedListener = new View.OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	returnValue(true);
	    }
	};
	
	View.OnClickListener termsAndConditionsRejectedListener = new View.OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	returnValue(false);
	    }
	};
	
	private void returnValue (boolean value)
	{
		// The caller reads GVT_DIALOG_RESULT with a default of false; the result code set below is
		// GVT_T_AND_C whichever dialog type was shown.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(GVT_DIALOG_TYPE, currentDialogType);
		returnIntent.putExtra(GVT_DIALOG_RESULT, value);
		
		this.setResult(GVTCheckUserActivity.GVT_T_AND_C, returnIntent);
		
		finish();
	}
	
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back counts as a rejection: a false result is set and the activity is finished before
		// super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			returnValue(false);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
