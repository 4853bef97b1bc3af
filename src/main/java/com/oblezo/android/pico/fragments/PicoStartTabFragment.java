/*
 * Hosts the main tabbed screen: a TabLayout bound to a ViewPager whose adapter builds its tab list
 * from the tab_order resource, dropping tabs whose feature flags are off. When a page is selected,
 * it hides the keyboard, calls onBackground on the previous page's fragment and onForeground on
 * the new one. Key presses and options-menu calls go to the current page's fragment.
 * handleTabChange moves to a tab by TabItem; a Bundle goes to an existing fragment through
 * handleBundle, or else is stored in the adapter and applied as arguments when getItem creates
 * that fragment. tabObjects is filled by the adapter constructor, so the adapter must exist before
 * any tab lookup.
 */
package com.oblezo.android.pico.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * PicoStartTabFragment contains the logic for tab layout.
 * <p>
 * The tabs shown and their order come from the tab_order resource array.
 * </p>
 */
public class PicoStartTabFragment extends BaseFragment
{
	private static final String        ARG_PARAM1             = "param1";
	private static final String        ARG_PARAM2             = "param2";
	private static final String        TAG                    = "PicoStartTabFragment";
	/**
	 * Key of the bundle extra read from the host activity's intent when jumping to the preferred
	 * first tab.
	 */
	private static final String        FRAGMENT_BUNDLE_EXTRA  = "FRAGMENT_BUNDLE_EXTRA";
	/**
	 * Pager position last handled by onPageSelected; -1 until the first selection, so no fragment
	 * gets onBackground then.
	 */
	private int                        oldPosition            = -1;

	private TabFragmentAdapter         tabFragmentAdapter;
	private ViewPager                  viewPager;
	private TabLayout                  tabLayout;
	/**
	 * Visible tabs in display order; a list index equals the pager position and the tab index.
	 */
	private ArrayList<TabObject>       tabObjects;

	private HashMap<TabItem, String>   availableTabs = new HashMap<>();

	public enum TabItem
	{
		DIALPAD,
		RECENT_CALLS,
		CONTACT_LIST,
		XMPP_RECENTS,
		SETTINGS,
		SMS,
		WEBVIEW,
	}

	/**
	 * Entry in tabObjects naming which page type sits at that position.
	 */
	public class TabObject
	{
		TabItem item;

		public TabObject(TabItem item)
		{
			this.item = item;
		}
	}

	/**
	 * Factory method
	 * 
	 * @return PicoStartTabFragment
	 */
	public static PicoStartTabFragment newInstance()
	{
		return new PicoStartTabFragment();
	}

	public PicoStartTabFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.picostart_tab_layout, null);

		tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
		if (!PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_indicator))
		{
			// A zero indicator height hides the selected-tab underline.
			tabLayout.setSelectedTabIndicatorHeight(0);
		}
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// The child fragment manager makes each page fragment belong to this fragment rather than
		// to the activity.
		tabFragmentAdapter = new TabFragmentAdapter(getChildFragmentManager());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				Log.d(TAG, "onPageSelected: " + position);

				InputMethodManager imm = (InputMethodManager) AndroidAdapter.getContext()
				        .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

				// The previous fragment can be null if the pager has not created or registered it.
				if (oldPosition != -1)
				{
					BaseFragment oldFragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(oldPosition);
					if (oldFragment != null)
						oldFragment.onBackground();
				}

				// Reads the pager's current item rather than position; normally both are the same
				// page.
				BaseFragment fragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager
				        .getCurrentItem());

				if (fragment != null)
				{
					fragment.onForeground();
				}

				oldPosition = viewPager.getCurrentItem();

				// Keeps the tab strip in step when the page changes by swiping.
				if (tabLayout != null && tabLayout.getTabAt(position) != null)
				{
					tabLayout.getTabAt(position).select();
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				Log.d(TAG, "onPageScrollStateChanged");
				Log.d(TAG, "State; " + state + " item " + viewPager.getCurrentItem());
				Log.d(TAG, "Selected tab position is: " + tabLayout.getSelectedTabPosition());

			}
		});

		viewPager.setAdapter(tabFragmentAdapter);

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);

		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabsFromPagerAdapter(tabFragmentAdapter);
		for (int i = 0; i < tabLayout.getTabCount(); i++)
		{
			// setupWithViewPager creates one tab per adapter page; each tab's content is then
			// replaced with the adapter's custom header view.
			tabLayout.getTabAt(i).setCustomView(tabFragmentAdapter.getTabView(tabLayout, i));
		}
		// A limit equal to the tab count keeps every created page alive, so getRegisteredFragment
		// can find off-screen tabs.
		viewPager.setOffscreenPageLimit(tabLayout.getTabCount());

		TabItem prefActivity = Prefs.getFirstActivityToDisplay();

		// The preference is read once and then reset to the first tab_order entry. For example, if
		// tab_order begins with DIALPAD, a requested SMS start applies only to this creation, and
		// later creations start at DIALPAD.
		Prefs.setFirstActivityToDisplay(TabItem.valueOf(getResources().getStringArray(R.array.tab_order)[0]));
		if (prefActivity != null)
		{
			handleTabChange(prefActivity, getMVActivity().getIntent().getBundleExtra(FRAGMENT_BUNDLE_EXTRA));
		}
		else
		{
			// Selecting tab 1 and then tab 0 makes a real selection change to tab 0 even if it was
			// already selected. This assumes at least two tabs.
			tabLayout.getTabAt(1).select();
			tabLayout.getTabAt(0).select();
		}

		return view;
	}

	/**
	 * Switches to the tab for item and hands bundle to that tab's fragment, now or when the
	 * fragment is created.
	 */
	public void handleTabChange(TabItem item, Bundle bundle)
	{
		BaseFragment fragment = null;
		int position = getTabPosition(item);

		Log.d(TAG, "setting item to position: " + item);
		// instanceof is also false for null, so an unregistered position falls through to the
		// pending-bundle path.
		if (tabFragmentAdapter.getRegisteredFragment(position) instanceof BaseFragment)
		{
			fragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(position);
		}
		if (fragment == null)
		{
			Log.d(TAG, "basefragment is null");
			// The bundle is stored first, so getItem can apply it as arguments when the fragment
			// is created. The tab toggle and setCurrentItem then bring the page up.
			tabFragmentAdapter.setBundle(position, bundle);
			tabLayout.getTabAt(1).select();
			tabLayout.getTabAt(0).select();
			viewPager.setCurrentItem(position);
		}
		else
		{
			Log.d(TAG, "basefragment is not null");
			viewPager.setCurrentItem(position);
			// An existing fragment gets the bundle only after the pager has moved to its page.
			fragment.handleBundle(bundle);
		}
	}

	/**
	 * Linear search of the visible tabs. If item is absent, for example filtered out by a flag, it
	 * returns tabObjects.size(): with four tabs and no SMS tab, an SMS lookup gives 4, one past
	 * the last position.
	 */
	private int getTabPosition(TabItem item)
	{
		int i = 0;
		for (TabObject object : tabObjects)
		{
			if (object.item == item)
			{
				break;
			}
			i++;
		}
		return i;
	}

	public boolean isCurrentTab(TabItem item)
	{
		return (getTabPosition(item) == viewPager.getCurrentItem());
	}

	/**
	 * Forwards the key to the current page's fragment but always returns false, whatever that
	 * fragment returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		BaseFragment fragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null)
		{
			fragment.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Returns the current fragment's menu, or the given menu unchanged when no fragment is
	 * registered yet.
	 */
	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu)
	{
		BaseFragment fragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null)
		{
			return fragment.onMyPrepareOptionsMenu(menu);
		}
		return menu;

	}


	/**
	 * Overrides Fragment.onOptionsItemSelected and routes the item to the current page fragment's
	 * onMyOptionsItemSelected; false when none is registered.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		com.oblezo.mvutil.Log.d(TAG, "item.getItemId()3: " + item.getItemId());
		BaseFragment fragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
		if (fragment != null)
		{
			return fragment.onMyOptionsItemSelected(item);

		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onForeground()
	 */
	@Override
	public void onForeground()
	{


	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onBackground()
	 */
	@Override
	public void onBackground()
	{

	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	public class TabFragmentAdapter extends SmartFragmentStatePagerAdapter
	{
		/**
		 * Pending arguments keyed by pager position, filled by setBundle and consumed once in
		 * getItem.
		 */
		private HashMap<Integer, Bundle> bundleList = new HashMap<>();
		public TabFragmentAdapter(FragmentManager fm)
		{
			super(fm);
			// Fills the outer tabObjects, so this constructor needs the fragment attached for
			// getResources(). TabItem.valueOf throws IllegalArgumentException for any tab_order
			// entry that is not an exact constant name.
			tabObjects = new ArrayList<>();
			String tabOrder[] = getResources().getStringArray(R.array.tab_order);

			for (String s : tabOrder)
			{
				TabItem item = TabItem.valueOf(s);

				switch (item)
				{
					// Dialpad, recent calls, contacts and settings tabs are always added when
					// listed.
					case DIALPAD:
						tabObjects.add(new TabObject(item));
						break;
					case RECENT_CALLS:
						tabObjects.add(new TabObject(item));
						break;
					case CONTACT_LIST:
						tabObjects.add(new TabObject(item));
						break;
					case SETTINGS:
						tabObjects.add(new TabObject(item));
						break;
					case WEBVIEW:
						if (PicoUtils.getStringBoolean(R.string.show_web_tab))
							tabObjects.add(new TabObject(item));
						break;
					case XMPP_RECENTS:
						if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && XMPPAdapter.isUIEnabled())
						{
							tabObjects.add(new TabObject(item));
						}
						break;
					case SMS:
						// The SMS tab appears when the login configuration has ESMS enabled or the
						// CMS SMS_ENABLE attribute is true.
						if ((LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null && LoginManager
						        .getClrw().getCc().isEsms())
						        || CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SMS_ENABLE))
						{
							tabObjects.add(new TabObject(item));
						}
						break;
					default:
						break;
				}
			}
		}

		@Override
		public Fragment getItem(int position)
		{
			// The position maps to a TabItem through the same list that getCount and getTabView
			// use, so pages and headers stay in the same order.
			TabObject object = tabObjects.get(position);
			Fragment fragment = null;
			Log.d("BBB", "getItem: " + position);

			switch (object.item)
			{
				case DIALPAD:
					fragment = new StartFragment();
					break;
				case RECENT_CALLS:
					fragment = new RecentCallsFragment();
					break;
				case CONTACT_LIST:
					fragment = new ContactListFragment();
					break;
				case SETTINGS:
					fragment = new SettingsFragment();
					break;
				case WEBVIEW:
					fragment = new WebViewFragment();
					break;
				case XMPP_RECENTS:
					fragment = new XMPPRecentChatsFragment();
					break;
				case SMS:
					fragment = new SmsFragment();
					break;
				default:
					break;
			}
			fragment.getId();
			Log.d(TAG, "fragment position = " + position);
			Log.d(TAG, "intentList size = " + bundleList.size());
			// Applies the pending bundle as arguments, or null when none was set, then removes it
			// so it is delivered only once.
			fragment.setArguments(bundleList.get(position));
			bundleList.remove(position);
			return fragment;
		}

		public int getCount()
		{
			return tabObjects.size();
		}

		/**
		 * Builds the header for a position from the matching fragment class's static getTabView.
		 */
		public View getTabView(final TabLayout tabLayout, int position)
		{
			TabObject object = tabObjects.get(position);
			View view = null;
			Log.d(TAG, "tabObject: " + position);
			switch (object.item)
			{
				case DIALPAD:
					view = DialPadFragment.getTabView(tabLayout);
					break;
				case RECENT_CALLS:
					view = RecentCallsFragment.getTabView(tabLayout);
					break;
				case CONTACT_LIST:
					view = ContactListFragment.getTabView(tabLayout);
					break;
				case SETTINGS:
					view = SettingsFragment.getTabView(tabLayout);
					break;
				case WEBVIEW:
					view = WebViewFragment.getTabView(tabLayout);
					break;
				case XMPP_RECENTS:
					view = XMPPRecentChatsFragment.getTabView(tabLayout);
					break;
				case SMS:
					view = SmsFragment.getTabView(tabLayout);
					break;
				default:
					break;
			}
			// Tags the header with its TabItem so the view can be matched to its tab type.
			view.setTag(object.item);
			return view;
		}

		/**
		 * A later call for the same position replaces any bundle not yet consumed.
		 */
		public void setBundle(int position,  Bundle bundle)
		{
			bundleList.put(position, bundle);
		}
	}
}
