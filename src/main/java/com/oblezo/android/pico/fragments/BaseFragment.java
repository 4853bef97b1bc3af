/*
 * Abstract base for the app's page fragments: it creates a main-thread Handler, turns on this
 * fragment's options menu, and declares the hooks a host fragment calls: foreground and background
 * changes, key presses, and menu preparation and selection. It remembers the last host activity it
 * saw, in onAttach and onCreateView, so getMVActivity can still return an activity when
 * getActivity() gives null. It also offers two shared helpers: an add-or-edit-contact dialog that
 * launches AddContactActivity, and a static builder for icon-and-title tab header views.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.Log;

public abstract class BaseFragment extends Fragment
{
	private static final String TAG = "BaseFragment";
	/**
	 * Null until onCreate runs; it is created on the thread calling onCreate, so posted work runs
	 * there.
	 */
	public Handler handler;
	/**
	 * Last host activity captured in onAttach and onCreateView; returned by getMVActivity only
	 * when getActivity() is null.
	 */
	private FragmentActivity activity;

	/**
	 * PicoStartTabFragment calls onForeground on a page's fragment when that page becomes
	 * selected, and onBackground on the page that was selected before.
	 */
	abstract public void onForeground();
	abstract public void onBackground();
	abstract public boolean onKeyDown(int keyCode, KeyEvent event);
	abstract public boolean onMyOptionsItemSelected(MenuItem item);
	abstract public Menu onMyPrepareOptionsMenu(Menu menu);

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		handler = new Handler();
		// Both flags are needed for the framework to offer options-menu callbacks to this
		// fragment.
		setMenuVisibility(true);
		setHasOptionsMenu(true);
	}

	/**
	 * Helper for subclasses: inflates layoutID with no parent, hands the view and the same id to
	 * LayoutManager.layoutParser, and returns it. The result of super.onCreateView is ignored.
	 */
	public View initFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutID)
	{
		View view = inflater.inflate(layoutID, null);
		super.onCreateView(inflater, container, savedInstanceState);

		LayoutManager.layoutParser(view, layoutID);
		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = getMVActivity();
		Log.d(TAG, "onCreateView, activity: " + activity.getClass().getSimpleName());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Add contact option
	 *
	 * @param number
	 */
	public void addEditContact(final String number)
	{
		addEditContact(number, null);
	}

	/**
	 * 
	 * Add contact option
	 *
	 * @param number
	 * @param vcard
	 */
	public void addEditContact(final String number, final String vcard)
	{
		// The order is the contract with the click switch below: index 0 adds, 1 edits, 2 cancels.
		final CharSequence[] items = { getString(R.string.upc_add_contact_title),
		        getString(R.string.upc_edit_contact_title), getString(R.string.upc_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
		builder.setTitle(getString(R.string.add_to_contacts_title));
		builder.setIcon(BaseToolbarActivity.getPopUpIcon());
		// The intent and its fixed extras are built once, before the dialog is shown; only IS_ADD
		// is set later, from the chosen item.
		final Intent intent = new Intent(getMVActivity(), AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		intent.putExtra("NUMBER", number);
		// The one-argument overload passes null, so its intent carries no VCARD extra at all.
		if (vcard != null)
		{
			intent.putExtra("VCARD", vcard);
		}
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:
					intent.putExtra("IS_ADD", true);
					break;

				case 1:
					intent.putExtra("IS_ADD", false);
					break;

				// Cancel returns before startActivity, so no activity is launched.
				case 2:
					dialog.cancel();
					return;
				default:
					break;
				}
				startActivity(intent);

				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Get Tab View 
	 * @param tabLayout
	 * @param titleID
	 * @param drawableID
	 * @return
	 */
	public static View getTabView(TabLayout tabLayout, int titleID, int drawableID)
	{
		// Uses the application context from AndroidAdapter rather than a fragment, so it can be
		// called statically before any fragment exists.
		View v = LayoutInflater.from(AndroidAdapter.getContext()).inflate(R.layout.custom_tab, tabLayout, false);

		final TextView tv = (TextView) v.findViewById(R.id.tab_tv);
		String text = AndroidAdapter.getContext().getResources().getString(titleID);
		tv.setText(text);
		// When the tab_design_view flag is true, the title is hidden and the tab shows only its
		// icon.
		if (PicoUtils.getStringBoolean(R.string.tab_design_view))
		{
			tv.setVisibility(View.GONE);
		}
		ImageView iv = (ImageView) v.findViewById(R.id.tab_iv);
		iv.setImageResource(drawableID);
		return v;
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		this.activity = getMVActivity();
		Log.d(TAG, "onAttach, activity: " + this.activity.getClass().getSimpleName());
		Log.d(TAG, "fragment attached: " + this.getTag());
	}

	/**
	 * 
	 * Handle bundle if necessary
	 *
	 * @param bundle
	 */
	public void handleBundle(Bundle bundle)
	{
		// A null bundle is ignored; otherwise this base version only logs the "TEST" string, and
		// subclasses can override it to act on the bundle.
		if (bundle != null)
		{
			Log.d(TAG, "Test : " + bundle.getString("TEST"));
		}

	}

	public FragmentActivity getMVActivity()
	{
		FragmentActivity fragActivity = super.getActivity();

		if (fragActivity == null)
		{
			Log.d(TAG, "FragmentActivity null. get saved activity: " + activity);
			return activity;
		}

		return fragActivity;
	}
}
