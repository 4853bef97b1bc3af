/*
 * Every screen adds itself to a static list on creation and removes itself on destruction, so
 * getLiveActivities gives a snapshot of the open screens. The options menu is captured in
 * onCreateOptionsMenu, and the menu helpers do nothing until then. The home button starts the
 * stored intent, if any, before finishing. setActionBarCustomLayout uses the support action bar
 * when there is one and otherwise inserts the layout at the top of the content.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the app's screens: an AppCompat activity with a custom action bar layout, menu helpers
 * and a handler for posting to the main thread. Every live screen is listed, so closing the
 * application can finish them all (except those that clear closeActivity to stay open).
 */
public class BaseActionBarActivity extends AppCompatActivity {

	/**
	 * Every access locks on the list itself. It holds a strong reference to each screen until that
	 * screen's onDestroy.
	 */
	private static final List<Activity> liveActivities = new ArrayList<Activity>();

	/** False keeps the screen open when the application closes its screens. */
	public boolean closeActivity = true;

	public Handler handler;

	private Menu menu;
	private Intent intentClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, and only if no handler is set, on the thread running
		// onCreate, so posted work runs on the main thread.
		if (handler == null) {
			handler = new Handler();
		}
		super.onCreate(savedInstanceState);
		synchronized (liveActivities) {
			liveActivities.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (liveActivities) {
			liveActivities.remove(this);
		}
		super.onDestroy();
	}

	/**
	 * The screens created and not yet destroyed, oldest first.
	 */
	public static List<Activity> getLiveActivities() {
		synchronized (liveActivities) {
			// A copy is returned, so callers can finish screens while iterating even as onDestroy
			// removes them from the list.
			return new ArrayList<Activity>(liveActivities);
		}
	}

	/**
	 * Shows the layout as the action bar's content, placed by the gravity; with homeAsUp the bar
	 * has the back arrow. Without an action bar the layout is put above the screen's content.
	 *
	 * @return the inflated layout
	 */
	public View setActionBarCustomLayout(int layoutId, int gravity, boolean homeAsUp) {
		// Inflated without a parent, so the layout params come from ActionBar.LayoutParams or from
		// addView.
		View customView = LayoutInflater.from(this).inflate(layoutId, null);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, gravity));
		} else {
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			// When the content already has a ViewGroup root, the layout becomes its first child.
			// Otherwise, when no content is set yet or the root is a single view, the layout
			// becomes the first child of the content frame.
			View root = content.getChildCount() > 0 ? content.getChildAt(0) : null;
			if (root instanceof ViewGroup) {
				((ViewGroup) root).addView(customView, 0);
			} else {
				content.addView(customView, 0);
			}
		}
		return customView;
	}

	/**
	 * The screen the home (back) button of the action bar opens instead of just closing this one.
	 */
	public void setIntentClass(Intent intent) {
		this.intentClass = intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (intentClass != null) {
				startActivity(intentClass);
			}
			// The screen finishes whether or not an intent was set, and returning true stops
			// further handling of home.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void clearMenu() {
		if (menu != null) {
			menu.clear();
		}
	}

	/**
	 * Adds to the existing items; call clearMenu first to replace them.
	 */
	public void inflateMenu(int menuId) {
		if (menu != null) {
			getMenuInflater().inflate(menuId, menu);
		}
	}

	public MenuItem getMenuItem(int itemId) {
		return menu == null ? null : menu.findItem(itemId);
	}
}
