/*
 * Entry screen for the tutorial. If the stored customer id is activated, it starts
 * GVTLoginActivity in a new task and shows no layout. Otherwise it shows a three-page ViewPager of
 * tutorial fragments, with an indicator image that follows the selected page.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class GVTTutorialActivity extends FragmentActivity {

	/**
	 * The number of pages (wizard steps) to show.
	 */
	private static final int NUM_PAGES = 3;
	/**
	 * These are pager positions. getItem and onPageSelected both switch on them, so they must stay
	 * distinct and below NUM_PAGES.
	 */
	public static final int WIFI_PAGE_NUMBER = 0;
	public static final int PHONE_PAGE_NUMBER = 1;
	public static final int COMPUTER_PAGE_NUMBER = 2;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous
	 * and next wizard steps.
	 */
	private ViewPager mPager;
	
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The customer id is checked for null before isActivated is given it.
	    if (Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())) {
			Intent intent = new Intent(AndroidAdapter.getContext(), GVTLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	    }
	    else {
		    setContentView(R.layout.gvt_tutorial);
	
	        // Instantiate a ViewPager and a PagerAdapter.
	        mPager = (ViewPager) findViewById(R.id.pager);
	        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	        mPager.setAdapter(mPagerAdapter);
	        // Only onPageSelected changes this image, so before the first page change the
	        // indicator shows whatever the layout sets.
	        final ImageView pageNrIV = (ImageView)findViewById(R.id.gvt_tutorial_page);
	        // onPageSelected is the only callback that does anything. The scroll callbacks are
	        // left empty.
	        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {
				}
	
				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					Log.d("BBB", "page selected = " + position);
					switch (position) {
					case WIFI_PAGE_NUMBER:
						pageNrIV.setImageResource(R.drawable.page_1);
	
						break;
					case PHONE_PAGE_NUMBER:
						pageNrIV.setImageResource(R.drawable.page_2);
	
						break;
					case COMPUTER_PAGE_NUMBER:
						pageNrIV.setImageResource(R.drawable.page_3);
	
						break;
					default:
						break;
					}
				}
	        });
	    }
	}

	/**
	 * A simple pager adapter that represents the tutorial page fragments, in
	 * sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	    public ScreenSlidePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    /**
	     * The pager asks only for positions below getCount, which is 3, so default is just a
	     * fallback to the Wi-Fi page.
	     */
	    @Override
	    public Fragment getItem(int position) {
	    	switch (position) {
			case WIFI_PAGE_NUMBER:
		        return new GVTTutorialFragmentWifi();
			case PHONE_PAGE_NUMBER:
		        return new GVTTutorialFragmentPhone();
			case COMPUTER_PAGE_NUMBER:
		        return new GVTTutorialFragmentComputer();
			default:
		        return new GVTTutorialFragmentWifi();
			}
	    }
	
	    @Override
	    public int getCount() {
	        return NUM_PAGES;
	    }
	}
}
